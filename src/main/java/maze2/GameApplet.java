/*
 * Runs the maze game inside the base class's frame and loop: key presses become direction, decide
 * or cancel calls on a GameMaster, or numeric menu commands that all go through menuProc. The menu
 * bar's items carry those same numbers as action commands, and menuProc sets each item's check
 * state from the game or player state after changing it, so shortcuts and clicks stay in step.
 * Options come from a properties file in readOptionFile, which also moves the frame, and are
 * written back in exit before the game shuts down and the log handler is closed. main builds the
 * instance, starts it, then attaches the menu bar and status bar before showing the frame.
 */
package maze2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;

import jp.ne.sk_mine.util.ui.BaseApplet;

/**
 * Implementing ActionListener lets every menu item and menu send its events to actionPerformed
 * here.
 */
public final class GameApplet extends BaseApplet
		implements ActionListener, GameVariables  {
    //バージョン名
    public static final String GAME_TITLE = "Maze2";
    /**
     * VERSION and UP_DATE are only read when the version dialog is built in menuProc.
     */
    public static final String VERSION = "1.40";
    public static final String UP_DATE = "2013/06/05";
    /** The serialVersionUID */
    static final long serialVersionUID = 0L;
    // GAME_MENU
    private final byte MENUBAR_GAME = 0;
    private final byte MENU_RESET = 5;
    private final byte MENU_SAVE = 3;
    private final byte MENU_QUIT = 6;
    // OPTION_MENU
    private final byte MENUBAR_OPTION = 50;
    private final byte MENU_SOUND = 56;
    private final byte MENU_BGM = 57;
    private final byte MENU_SHOW_FLOOR = 55;
    private final byte MENU_SHOW_TIMER = 54;
    private final byte MENU_SHOW_ITEM = 58;
    private final byte MENU_SHOW_MAP = 59;
    private final byte MENU_WALK_SPEED = 60;
    private final byte MENU_WALK0 = 61;
    private final byte MENU_WALK1 = 62;
    private final byte MENU_TALK_SPEED = 63;
    private final byte MENU_TALK0 = 64;
    private final byte MENU_TALK1 = 65;
    private final byte MENU_TALK2 = 66;
    private final byte MENU_TALK3 = 67;
    private final byte MENU_KEY_SET = 68;
    // HELP_MENU
    private final byte MENUBAR_HELP = 100;
    private final byte MENU_VERSION = 101;
    
    /**
     * Built in the constructor; main adds it to the south edge of the frame.
     */
    private JLabel statusBar_;
    private GameMaster game_;
    private JMenuItem soundMenuItem_;
    private JMenuItem bgmMenuItem_;
    private JMenuItem showFloorMenuItem_;
    private JMenuItem showTimerMenuItem_;
    private JMenuItem showItemMenuItem_;
    private JMenuItem showMapMenuItem_;
    private JMenuItem walk0MenuItem_;
    private JMenuItem walk1MenuItem_;
    private JMenuItem talk0MenuItem_;
    private JMenuItem talk1MenuItem_;
    private JMenuItem talk2MenuItem_;
    private JMenuItem talk3MenuItem_;
    /**
     * Holds the talk speed last passed to setTalkSpeed. The radio items treat 0 to 3 as slow,
     * normal, fast and skip.
     */
    protected int talkSpeed_;
    
    /**
     * A relative path, so it resolves against the working directory; readOptionFile creates it
     * when it is absent.
     */
    private final String OPTION_FILE = "data/option.dat";
	
	/**
	 * Sets the loop rate from GameMaster.FPS before anything runs, and links the game back to this
	 * object so it can reach the frame and status bar. The status bar's preferred width of 544
	 * matches the width used in myInit and main.
	 */
	public GameApplet() {
		super();
        setRunFps(GameMaster.FPS);
        setResetKey(KeyEvent.VK_UNDEFINED);
		game_ = new GameMaster();
		game_.setApplet(this);

		statusBar_ = new JLabel("", SwingConstants.RIGHT);
		statusBar_.setOpaque(true);
		statusBar_.setPreferredSize(new Dimension(544, 28));
		statusBar_.setBorder(new SoftBevelBorder(1));
		statusBar_.setFont(new Font("Monospaced", Font.PLAIN, 14));
	}

	protected boolean gameKeyPressed(KeyEvent ke) {
        int code = ke.getKeyCode();
        int modifier = ke.getModifiers();
        if ((modifier & KeyEvent.CTRL_MASK ) != 0 ) {
            if (code == KeyEvent.VK_S ) {
                menuProc(MENU_SAVE);
            } else if (code == KeyEvent.VK_F1 ) {
                menuProc(MENU_TALK0);
            } else if (code == KeyEvent.VK_F2 ) {
                menuProc(MENU_TALK1);
            } else if (code == KeyEvent.VK_F3 ) {
                menuProc(MENU_TALK2);
            } else if (code == KeyEvent.VK_F4 ) {
                menuProc(MENU_TALK3);
            } else if (code == KeyEvent.VK_K ) {
                menuProc(MENU_KEY_SET);
            } else if (code == KeyEvent.VK_V ) {
                menuProc(MENU_VERSION);
            } 
            return true;
        } else if ((modifier & KeyEvent.ALT_MASK  ) != 0 ) {
            if (code == KeyEvent.VK_F1 ) {
                menuProc(MENU_WALK0);
            } else if (code == KeyEvent.VK_F2 ) {
                menuProc(MENU_WALK1);
            }
            return true;
        // 方向: 0=上, 4=下, 6=左, 2=右
        } else if (this.isUpKey(code) ) {
            game_.dirKeyPressed(0,true);
        } else if (this.isDownKey(code) ) {
            game_.dirKeyPressed(4,true);
		}
        else if (this.isLeftKey(code) ) {
        	game_.dirKeyPressed(6,true);
		}
        else if (this.isRightKey(code) ) {
        	game_.dirKeyPressed(2,true);
		}
        else if (this.isDecideKey(code) ) {
        	game_.decideKeyPressed();
		}
        else if (this.isCancelKey(code) ) {
        	game_.cancelKeyPressed();
		}
        else if (code == KeyEvent.VK_ESCAPE ) {
        	menuProc(MENU_QUIT);
		}
	    else if (code == KeyEvent.VK_F4 ) {
	      menuProc(MENU_SOUND);
	    }
	    else if (code == KeyEvent.VK_F5 ) {
	      menuProc(MENU_BGM);
	    }
        else if (code == KeyEvent.VK_F6 ) {
        	menuProc(MENU_SHOW_FLOOR);
		}
        else if (code == KeyEvent.VK_F7 ) {
        	menuProc(MENU_SHOW_TIMER);
		}
        else if (code == KeyEvent.VK_F8 ) {
        	menuProc(MENU_SHOW_ITEM);
		}
        else if (code == KeyEvent.VK_F9 ) {
        	menuProc(MENU_SHOW_MAP);
		}
        else if (code == KeyEvent.VK_F12 ) {
        	menuProc(MENU_RESET);
		}
		else {
			// Any unmatched key is forwarded to the game with its raw key code.
			game_.otherKeyPressed(code);
		}
		return true;
	}
	
	/**
	 * Only direction keys report a release, with false as the second argument. Decide, cancel and
	 * other keys send nothing on release.
	 */
	protected boolean gameKeyReleased(KeyEvent ke) {
        int code = ke.getKeyCode();
        if (this.isUpKey(code) ) {
            game_.dirKeyPressed(0,false);
        } else if (this.isDownKey(code) ) {
            game_.dirKeyPressed(4,false);
		}
        else if (this.isLeftKey(code) ) {
        	game_.dirKeyPressed(6,false);
		}
        else if (this.isRightKey(code) ) {
        	game_.dirKeyPressed(2,false);
		}
		return true;
	}

	/**
	 * Reads the options after the size is set. readOptionFile moves mFrame, so the frame must
	 * already exist when this runs.
	 */
	protected void myInit() {
		setSize(544,448);

		//オプションファイルの読み込み
		readOptionFile();
	}

	protected void myReset() {
	}

	protected void initBeforeLoop() {
		game_.initBeforeLoop();
	}
	
	/**
	 * Every item gets String.valueOf of its id as its action command and this object as its
	 * listener, so all choices reach menuProc through actionPerformed. Initial check states are
	 * read from the sound and BGM players, game_ and getTalkSpeed at call time, so the menu only
	 * reflects stored options if they were loaded before this runs. main calls it after
	 * startApplication.
	 */
	public void setupMenuBar(JMenuBar menuBar) {
		JMenu menu;
        JMenuItem item;
        
        //ゲームメニュー
        //セーブ
        item = new JMenuItem("セーブ");
        item.setActionCommand(String.valueOf(MENU_SAVE));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,KeyEvent.CTRL_DOWN_MASK));
        item.addActionListener(this);
        // The accelerators repeat the shortcuts that gameKeyPressed handles, so the menu shows the
        // same keys the game reacts to.
        JMenuItem saveMenuItem = item;
        //リセット
        item = new JMenuItem("リセット");
        item.setActionCommand(String.valueOf(MENU_RESET));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12,0));
        item.addActionListener(this);
        JMenuItem resetMenuItem = item;
        //終了
        item = new JMenuItem("終了");
        item.setActionCommand(String.valueOf(MENU_QUIT));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
        item.addActionListener(this);
        JMenuItem quitMenuItem = item;

        // The menu itself gets MENUBAR_GAME as its command; menuProc has no case for it.
        menu = new JMenu("ゲーム(G)");
        menu.setActionCommand(String.valueOf(MENUBAR_GAME));
        menu.addActionListener(this);
        menu.setMnemonic(KeyEvent.VK_G);
        menu.add(saveMenuItem);
        menu.add(resetMenuItem);
        menu.add(quitMenuItem);
		
        //オプションメニュー
        //効果音再生
        item = new JCheckBoxMenuItem("効果音",getSoundPlayer().isPlayable());
        item.setActionCommand(String.valueOf(MENU_SOUND));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,0));
        soundMenuItem_ = item;
        // BGM再生
        item = new JCheckBoxMenuItem("BGM",getBgmPlayer().isPlayable());
        item.setActionCommand(String.valueOf(MENU_BGM));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0));
        bgmMenuItem_ = item;
        // 階数表示
        item = new JCheckBoxMenuItem("階数表示",game_.getShowFloor());
        item.setActionCommand(String.valueOf(MENU_SHOW_FLOOR));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6,0));
        showFloorMenuItem_ = item;
        // タイマー表示
        item = new JCheckBoxMenuItem("タイマー表示",game_.getShowTimer());
        item.setActionCommand(String.valueOf(MENU_SHOW_TIMER));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,0));
        showTimerMenuItem_ = item;
        // アイテム一覧表示
        item = new JCheckBoxMenuItem("アイテム一覧表示",game_.getShowItemList());
        item.setActionCommand(String.valueOf(MENU_SHOW_ITEM));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8,0));
        showItemMenuItem_ = item;
        // ミニマップ表示
        item = new JCheckBoxMenuItem("ミニマップ表示",game_.getShowMiniMap());
        item.setActionCommand(String.valueOf(MENU_SHOW_MAP));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9,0));
        showMapMenuItem_ = item;
        // 移動速度
        // 通常
        item = new JRadioButtonMenuItem("通常",(game_.getWalkSpeedNumber() == 0));
        item.setActionCommand(String.valueOf(MENU_WALK0));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,KeyEvent.ALT_DOWN_MASK));
        walk0MenuItem_ = item;
        // 倍速
        item = new JRadioButtonMenuItem("倍速",(game_.getWalkSpeedNumber() == 1));
        item.setActionCommand(String.valueOf(MENU_WALK1));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,KeyEvent.ALT_DOWN_MASK));
        walk1MenuItem_ = item;
        
        // The group keeps exactly one speed item selected once either has been selected. If the
        // game's walk speed number is neither 0 nor 1, neither item starts selected.
        ButtonGroup group = new ButtonGroup();
        group.add(walk0MenuItem_);
        group.add(walk1MenuItem_);

        JMenu walkMenuItem = new JMenu("移動速度調整");
        walkMenuItem.setActionCommand(String.valueOf(MENU_WALK_SPEED));
        walkMenuItem.addActionListener(this);
        walkMenuItem.add(walk0MenuItem_);
        walkMenuItem.add(walk1MenuItem_);
        
        // 会話速度
        // ゆっくり
        item = new JRadioButtonMenuItem("ゆっくり",(getTalkSpeed() == 0));
        item.setActionCommand(String.valueOf(MENU_TALK0));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,KeyEvent.CTRL_DOWN_MASK));
        talk0MenuItem_ = item;
        // 普通
        item = new JRadioButtonMenuItem("普通",(getTalkSpeed() == 1));
        item.setActionCommand(String.valueOf(MENU_TALK1));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,KeyEvent.CTRL_DOWN_MASK));
        talk1MenuItem_ = item;
        // 速い
        item = new JRadioButtonMenuItem("速い",(getTalkSpeed() == 2));
        item.setActionCommand(String.valueOf(MENU_TALK2));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,KeyEvent.CTRL_DOWN_MASK));
        talk2MenuItem_ = item;
        // スキップ
        item = new JRadioButtonMenuItem("スキップ",(getTalkSpeed() == 3));
        item.setActionCommand(String.valueOf(MENU_TALK3));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,KeyEvent.CTRL_DOWN_MASK));
        talk3MenuItem_ = item;
        
        // The group clears the other three items whenever menuProc selects one of them.
        ButtonGroup talkGroup = new ButtonGroup();
        talkGroup.add(talk0MenuItem_);
        talkGroup.add(talk1MenuItem_);
        talkGroup.add(talk2MenuItem_);
        talkGroup.add(talk3MenuItem_);

        JMenu talkMenuItem = new JMenu("会話速度調整");
        talkMenuItem.setActionCommand(String.valueOf(MENU_TALK_SPEED));
        talkMenuItem.addActionListener(this);
        talkMenuItem.add(talk0MenuItem_);
        talkMenuItem.add(talk1MenuItem_);
        talkMenuItem.add(talk2MenuItem_);
        talkMenuItem.add(talk3MenuItem_);

        // キー設定
        item = new JMenuItem("キー設定");
        item.setActionCommand(String.valueOf(MENU_KEY_SET));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K,KeyEvent.CTRL_DOWN_MASK));
        JMenuItem keyMenuItem = item; 

        // Sound, BGM and the four display toggles come first, then the two speed submenus, then
        // key setup.
        JMenu optionMenu = new JMenu("オプション(B)");
        optionMenu.setActionCommand(String.valueOf(MENUBAR_OPTION));
        optionMenu.addActionListener(this);
        optionMenu.setMnemonic(KeyEvent.VK_B);
        optionMenu.add(soundMenuItem_);
        optionMenu.add(bgmMenuItem_);
        optionMenu.add(showFloorMenuItem_);
        optionMenu.add(showTimerMenuItem_);
        optionMenu.add(showItemMenuItem_);
        optionMenu.add(showMapMenuItem_);
        optionMenu.add(walkMenuItem);
        optionMenu.add(talkMenuItem);
        optionMenu.add(keyMenuItem);
        
        // ヘルプメニュー
        // バージョン情報
        item = new JMenuItem("バージョン情報");
        item.setActionCommand(String.valueOf(MENU_VERSION));
        item.addActionListener(this);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,KeyEvent.CTRL_DOWN_MASK));
	    JMenuItem versionMenuItem = item;

        // Holds the single version item, which builds its dialog text in menuProc.
        JMenu helpMenu = new JMenu("ヘルプ(H)");
        helpMenu.setActionCommand(String.valueOf(MENUBAR_HELP));
        helpMenu.addActionListener(this);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(versionMenuItem);
		
        // Menu order on the bar is game, option, help.
        menuBar.add(menu);
		menuBar.add(optionMenu);
        menuBar.add(helpMenu);
	}
	
	/**
	 * Called by the base loop on each frame; all game logic lives in GameMaster.run.
	 */
	protected void myRun() {
		game_.run();
	}
	
	/**
	 * Drawing is delegated as a whole to the game's paint.
	 */
	protected void myPaint(Graphics2D g2) {
		game_.paint(g2);
	}
	
	/**
	 * A command that is not a number, or any exception thrown inside menuProc, is logged as a
	 * warning and is not passed on to Swing.
	 */
	public void actionPerformed(ActionEvent ae) {
		try {
			menuProc(Integer.parseInt(ae.getActionCommand()));
		}
		catch(Exception e) {
			LOGGER.logp(Level.WARNING,"GameApplet","actionPerformed()","",e);
		}
	}

	/**
	 * Toggles flip the model first and then set the menu check from the model's new state, not
	 * from the event. This keeps keyboard shortcuts, which never touch the item, in step. For
	 * example, with sound on, F4 sets the player to not playable and clears the sound check. Radio
	 * cases select their own item, and the button group clears the others. Unknown ids fall
	 * through the switch and do nothing.
	 */
	public void menuProc(int type) {
        switch (type ) {
            case MENU_SAVE:
                game_.save();
                break;
            case MENU_RESET:
                game_.reset();
                break;
            case MENU_QUIT:
                quit();
                break;
            case MENU_SOUND:
                getSoundPlayer().setPlayable(!getSoundPlayer().isPlayable());
                soundMenuItem_.setSelected(getSoundPlayer().isPlayable());
                break;
            case MENU_BGM:
                getBgmPlayer().setPlayable(!getBgmPlayer().isPlayable());
                bgmMenuItem_.setSelected(getBgmPlayer().isPlayable());
                break;
            case MENU_SHOW_FLOOR:
                game_.setShowFloor(!game_.getShowFloor());
                showFloorMenuItem_.setSelected(game_.getShowFloor());
                break;
            case MENU_SHOW_TIMER:
                game_.setShowTimer(!game_.getShowTimer());
                showTimerMenuItem_.setSelected(game_.getShowTimer());
                break;
            case MENU_SHOW_ITEM:
                game_.setShowItemList(!game_.getShowItemList());
                showItemMenuItem_.setSelected(game_.getShowItemList());
                break;
            case MENU_SHOW_MAP:
              game_.setShowMiniMap(!game_.getShowMiniMap());
              showMapMenuItem_.setSelected(game_.getShowMiniMap());
              break;
            case MENU_WALK0:
              game_.setWalkSpeedNumber(0);
              walk0MenuItem_.setSelected(true);
              break;
            case MENU_WALK1:
              game_.setWalkSpeedNumber(1);
              walk1MenuItem_.setSelected(true);
              break;
            case MENU_TALK0:
            	setTalkSpeed(0);
            	talk0MenuItem_.setSelected(true);
            	break;
            case MENU_TALK1:
            	setTalkSpeed(1);
            	talk1MenuItem_.setSelected(true);
            	break;
            case MENU_TALK2:
            	setTalkSpeed(2);
            	talk2MenuItem_.setSelected(true);
            	break;
            case MENU_TALK3:
            	setTalkSpeed(3);
            	talk3MenuItem_.setSelected(true);
            	break;
            case MENU_KEY_SET:
            	// Opens the key settings dialog with the frame as owner and this object passed in.
            	new KeySetDialog(mFrame, this);
            	break;
            case MENU_VERSION:
                //バージョン情報の表示
            	StringBuffer sb = new StringBuffer();
            	sb.append("<html>");
            	sb.append("<body>");
            	sb.append("<font size=6 color=#0000dd>");
            	sb.append("<center>");
            	sb.append(GAME_TITLE);
            	sb.append("</font>");
            	sb.append("<BR>");
            	sb.append("<font size=5>");
            	sb.append("Ver");
            	sb.append(VERSION);
            	sb.append("</font>");
          		sb.append("&nbsp;&nbsp;");
           		sb.append("<font size=4>");
            	sb.append(UP_DATE);
            	sb.append("<br>");
            	sb.append("<br>");
            	sb.append("<font color=#000000>");
            	sb.append("Copyright Aozora Works 2005");
            	sb.append("<br>All rights reserved.");
            	sb.append("</font>");
            	sb.append("</center>");
            	sb.append("</body>");
            	sb.append("</html>");
            	JOptionPane.showMessageDialog(
                        mFrame,
            			sb.toString(),
             			"バージョン情報",
                        JOptionPane.INFORMATION_MESSAGE,
             			new ImageIcon("maze2/resource/image/icon.gif"));
            	break;
        }
    }
	/**
	 * Keeps the field and the game's talk speed in step. Both menuProc and readOptionFile set the
	 * speed only through here.
	 */
	public void setTalkSpeed(int talkSpeed) {
	    talkSpeed_ = talkSpeed;
	    game_.setTalkSpeed(talkSpeed);
	}
	public int getTalkSpeed() {
	    return talkSpeed_;
	}
	/**
	 * Shows a modal error box owned by the frame. readOptionFile uses it when the data directory
	 * cannot be made.
	 */
	public void showErrorDialog(String msg, String title) {
	    JOptionPane.showMessageDialog(
	      mFrame,
	      msg,
	      title,
	      JOptionPane.ERROR_MESSAGE);
	  }
	
	/**
	 * Makes sure the file exists, creating the data directory and an empty file if needed, and
	 * then loads it. Each option falls back to a default when its key is absent. With an empty
	 * file, sound, BGM and all four displays are on, walk speed is 0, talk speed is 2, the item
	 * list is at (0,0) and the mini map is at (0,250). Any exception stops the method at that
	 * point. Options read before it are applied, later ones keep their previous values, and the
	 * exception is only logged.
	 */
	public void readOptionFile() {
		try {
			//ファイル存在チェック
			File fp = new File(OPTION_FILE);
			if (!fp.exists()) {
				//ファイルが無い場合は作成
				//データディレクトリが無い場合は作成
				File di = new File("data/");
				if (!di.exists()) {
					// A failed mkdir shows a dialog but does not stop the method; any I/O error
					// that follows ends up in the catch at the bottom.
					if (!di.mkdir()) {
						LOGGER.logp(Level.WARNING,"GameApplet","readOptionFile()","failed to make data dir.");
						this.showErrorDialog("データディレクトリ作成に失敗しました", "エラー");
					}
				}
				fp.createNewFile();
			}
			Properties properties = new Properties();
			// The stream is closed in the finally block even when load throws.
			FileInputStream fis = new FileInputStream(OPTION_FILE);
			try {
		        properties.load(fis);
			} finally {
		        fis.close();
			}
	        boolean bData;
	        bData = Boolean.valueOf(properties.getProperty("SOUND","true")).booleanValue();
	        getSoundPlayer().setPlayable(bData);
	        bData = Boolean.valueOf(properties.getProperty("BGM","true")).booleanValue();
	        getBgmPlayer().setPlayable(bData);
	        int iData;
	        iData = Integer.parseInt(properties.getProperty("WALK_SPEED","0"));
	        game_.setWalkSpeedNumber(iData);
	        bData = Boolean.valueOf(properties.getProperty("SHOW_TIMER","true")).booleanValue();
	        game_.setShowTimer(bData);
	        bData = Boolean.valueOf(properties.getProperty("SHOW_FLOOR","true")).booleanValue();
	        game_.setShowFloor(bData);
	        bData = Boolean.valueOf(properties.getProperty("SHOW_ITEM","true")).booleanValue();
	        game_.setShowItemList(bData);
	        bData = Boolean.valueOf(properties.getProperty("SHOW_MAP","true")).booleanValue();
	        game_.setShowMiniMap(bData);
	        Point point = new Point(0,0);  
	        iData = Integer.parseInt(properties.getProperty("ITEM_LIST_X","0"));
	        point.x = iData;
	        iData = Integer.parseInt(properties.getProperty("ITEM_LIST_Y","0"));
	        point.y = iData;
	        game_.setItemListLocation(point);
	        point = new Point(0,0);
	        iData = Integer.parseInt(properties.getProperty("MINI_MAP_X","0"));
	        point.x = iData;
	        iData = Integer.parseInt(properties.getProperty("MINI_MAP_Y","250"));
	        point.y = iData;
	        game_.setMiniMapLocation(point);
	        iData = Integer.parseInt(properties.getProperty("TALK_SPEED","2"));
	        setTalkSpeed(iData);
	        //キー設定
	        String[] defa = {"I","K","J","L","Z","X"};
	        String[] keyName = {"KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_DECIDE", "KEY_CANCEL"};
	        for (int i = 0 ; i < keyName.length ; i++ ) {
		        // Only the first character of each value is used. An empty value makes charAt(0)
		        // throw, which skips every later option.
		        setKey(i,properties.getProperty(keyName[i],defa[i]).charAt(0));
	        }
	        // The default position centers a 554 by 532 area on the screen. On a 1920 by 1080
	        // screen this gives x = (1920-554)/2 = 683 and y = (1080-532)/2 = 274.
	        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	        int x = (size.width - 554)/2;
	        int y = (size.height - 532)/2;
	        String sx = String.valueOf(x);
	        String sy = String.valueOf(y);
	        int window_x;
	        int window_y;
	        window_x = Integer.parseInt(properties.getProperty("WINDOW_X",sx));
	        window_y = Integer.parseInt(properties.getProperty("WINDOW_Y",sy));
	        mFrame.setLocation(window_x,window_y);
	        // The score server and registration addresses fall back to built-in values when
	        // absent. uploadOptionFile writes back whatever the game holds.
	        game_.setScoreServer(properties.getProperty("SCORE_SERVER","http://score.example"));
	        game_.setRegisterUserUrl(properties.getProperty("REGISTER_USER_URL","http://score.example/cgi-bin/tool/admin_user.html"));
        }
		catch( Exception e) {
			LOGGER.logp(Level.WARNING,"GameApplet","readOptionFile()","",e);
        }
	}

	
	/**
	 * Loads the existing file first, so keys this class does not write survive, then overwrites
	 * the known keys and stores everything. If the file cannot be opened, the exception is logged
	 * and nothing is written.
	 */
	public void uploadOptionFile() {
		try{
			Properties properties = new Properties();
			FileInputStream fis = new FileInputStream(OPTION_FILE);
			try {
			    properties.load(fis);
			} finally {
			    fis.close();
			}
	        properties.setProperty("SOUND",String.valueOf(getSoundPlayer().isPlayable()));
	        properties.setProperty("BGM",String.valueOf(getBgmPlayer().isPlayable()));
	        properties.setProperty("TALK_SPEED",String.valueOf(getTalkSpeed()));
	        properties.setProperty("WALK_SPEED",String.valueOf(game_.getWalkSpeedNumber()));
	        properties.setProperty("SHOW_TIMER",String.valueOf(game_.getShowTimer()));
	        properties.setProperty("SHOW_FLOOR",String.valueOf(game_.getShowFloor()));
	        properties.setProperty("SHOW_ITEM",String.valueOf(game_.getShowItemList()));
	        properties.setProperty("SHOW_MAP",String.valueOf(game_.getShowMiniMap()));
	        Point point = game_.getItemListLocation();
	        properties.setProperty("ITEM_LIST_X",String.valueOf(point.x));
	        properties.setProperty("ITEM_LIST_Y",String.valueOf(point.y));
	        point = game_.getMiniMapLocation();
	        properties.setProperty("MINI_MAP_X",String.valueOf(point.x));
	        properties.setProperty("MINI_MAP_Y",String.valueOf(point.y));
	        //キー設定
	        String[] keyName = {"KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_DECIDE", "KEY_CANCEL"};
	        for (int i = 0 ; i < keyName.length ; i++ ) {
		        // Each key is written as a single character, which readOptionFile reads back with
		        // charAt(0).
		        properties.setProperty(keyName[i],String.valueOf((char)getKey(i)));
	        }
	        // Saving the frame's current position lets readOptionFile restore it on the next start
	        // in place of the centered default.
	        properties.setProperty("WINDOW_X",String.valueOf(mFrame.getX()));
	        properties.setProperty("WINDOW_Y",String.valueOf(mFrame.getY()));
	        // Properties rejects null values. A null from either getter therefore ends in the
	        // catch, and the file is left unwritten.
	        properties.setProperty("SCORE_SERVER",game_.getScoreServer());
	        properties.setProperty("REGISTER_USER_URL",game_.getRegisterUserUrl());
		    FileOutputStream out = new FileOutputStream(OPTION_FILE);
		    try {
		        // The quoted title is written as a comment line at the top of the file.
		        properties.store(out,"\"Maze2\" properties");
		    } finally {
		        out.close();
		    }
		}
        catch( Exception e) {
			LOGGER.logp(Level.WARNING,"GameApplet","uploadOptionFile()","",e);
        }
	}
	
	/**
	 * main adds this label to the frame. The game updates it through the setters below.
	 */
	public JLabel getStatusBar() {
		return statusBar_;
	}
	
	public void setStatusBarText(String s) {
		statusBar_.setText(s);
	}

	public void clearStatusBarText() {
		statusBar_.setText("");
	}
	
	/**
	 * An enabled bar is light gray. A disabled bar turns black and is also emptied.
	 */
	public void enableStatusBar(boolean enable) {
		statusBar_.setBackground(enable ? Color.lightGray : Color.black);
		if (!enable) {
		  statusBar_.setText("");
		}
	}

	/**
	 * The base class's quit path goes to exit, so ESC and the quit menu both save options.
	 */
	protected void myQuit() {
		exit();
	}
	
	/**
	 * Options are saved first, while game_ and the frame still hold current values, and only then
	 * is the game shut down.
	 */
	public void exit() {
		uploadOptionFile();
		game_.exit();
        // ログファイルのハンドラを閉じる
        LOGGER.getHandlers()[0].close();
	}
	
	/**
	 * Sets up logging to log/log.dat in append mode, so earlier runs are kept. If that fails, the
	 * trace is printed and startup continues without a file handler. Frame decoration and the
	 * control font are set before the applet and frame are created here.
	 */
	public static void main(String s[]) {
        JFrame.setDefaultLookAndFeelDecorated(true);
        try {
          File fp = new File("log/");
          if (!fp.exists()) {
            fp.mkdir();
          }
          Handler handler = new FileHandler("log/log.dat",true);
          handler.setFormatter(new SimpleFormatter());
          LOGGER.addHandler(handler);
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      System.setProperty("swing.plaf.metal.controlFont","Dialog-12");

        GameApplet gapp = new GameApplet();
        startApplication(GAME_TITLE,gapp,544,448);
		// メニュー設定が終わるまでフレームを隠す
		gapp.mFrame.setVisible(false);
		// メニューをヘビーウエイツにする
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// The combo box background is put into the UI defaults before the menus and any dialogs
		// are built.
		UIManager.put("ComboBox.background",Color.white);

		JMenuBar menuBar = new JMenuBar();
		gapp.setupMenuBar(menuBar);
		gapp.mFrame.setJMenuBar(menuBar);
	
        // BorderLayout.SOUTH places the 28-pixel status bar below the game area. pack then sizes
        // the frame from the preferred sizes, including this bar and the menu bar.
        gapp.mFrame.getContentPane().add(gapp.getStatusBar(), BorderLayout.SOUTH);
	
		gapp.mFrame.pack();
		gapp.mFrame.setVisible(true);
	}
}
