/*
 * Runs the whole game. It owns the map, party, characters, light, item list, mini map and event
 * stack, steps them once per frame in run, and paints them. Key presses become movement, talk,
 * item use or event input. While any event is on the stack, run only drives that event and the
 * world stands still. A game begins through initGameData or loadSaveData, which both clear
 * characters, set the floor, add the leader and load the map in _setupGame, then call _startGame;
 * reset ends every event and returns to the opening. Remaining time is counted in frames, and when
 * it runs out the game-over event starts.
 */
package maze2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import maze2.event.ArrowEvent;
import maze2.event.EndingEvent;
import maze2.event.GameEvent;
import maze2.event.KukuItemGetEvent;

/**
 * ゲーム全体の進行
 */
public final class GameMaster implements GameVariables {

	/**
	 * Time values are stored in frames, so seconds are multiplied by this.
	 */
	public static final int FPS = 40;
	/**
	 * 難易度ごとの制限時間 (分): 初心者, 通常, スペシャル
	 */
	private static final int[] TIME_LIMITS = { 30, 20, 10 };
	/**
	 * Character id of the party leader, looked up in chara.jobj by makeCharacter.
	 */
	private static final int LEADER = 0x20000001;

	private GameApplet applet_;
	private ItemList itemList_;
	private Party party_;
	private Light light_;
	private GameMap map_;
	private Characters characters_;
	private MiniMap miniMap_;
	private GameEvent event_;
	private ArrayList<ImageEffect> effects_ = new ArrayList<ImageEffect>();

	private int eyeX_, eyeY_;
	/**
	 * 残り時間 (フレーム数)
	 */
	private int time_;
	private boolean isInGame_;
	/**
	 * Set while reset runs, so a reset triggered from inside event end handling returns at once.
	 */
	private boolean isResetting_;
	/**
	 * 話しかけられて止まっているキャラクタ
	 */
	private GameCharacter talkCharacter_;

	private boolean showFloor_, showTimer_, showItemList_, showMiniMap_;
	private String scoreServer_, registerUserUrl_;

	public GameMaster() {
		itemList_ = new ItemList(this);
		party_ = new Party();
		party_.setWalkSpeedNumber(0);
		light_ = new Light();
		map_ = new GameMap();
		characters_ = new Characters();
		miniMap_ = new MiniMap();
		event_ = new GameEvent(this);
	}

	public void setApplet(GameApplet applet) {
		applet_ = applet;
		itemList_.setApplet(applet);
		event_.setApplet(applet);
	}

	public void initBeforeLoop() {
		itemList_.initBeforeLoop();
		reset();
	}

	/**
	 * 全イベントを終えてオープニングから
	 */
	public void reset() {
		// イベントの終了処理から呼ばれた時は二重に行わない
		if (isResetting_) {
			return;
		}
		isResetting_ = true;
		// Events are ended before the characters are cleared and the opening event 0x01000001 is
		// pushed, so no old event stays under the opening.
		event_.endAll();
		// endAll calls end(), not eventEnd(): a map change cut off here would leave it black
		miniMap_.setBlacked(false);
		isInGame_ = false;
		talkCharacter_ = null;
		_clearCharacters();
		itemList_.setVisible(false);
		miniMap_.setVisible(false);
		applet_.stopAllSounds();
		applet_.enableStatusBar(false);
		event_.setEvent(0x01000001);
		isResetting_ = false;
	}

	public void exit() {
		itemList_.flushImages();
		light_.flushImages();
	}

	public void initGameData(int difficulty) {
		event_.initialize();
		event_.setEventFlg(3, difficulty);
		itemList_.initialize();
		// Difficulty 0 gives 30 * 60 * 40 = 72000 frames.
		_setupGame(0, 1, TIME_LIMITS[difficulty] * 60 * FPS);
		// The start cell comes from the map just loaded by _setupGame, so this must follow it.
		party_.setCellXY(map_.getStartX(), map_.getStartY());
		_startGame();
	}

	public void loadSaveData(SaveData data) {
		event_.setEventFlgs(data.getEventFlg());
		itemList_.load(data);
		_setupGame(data.getFloor(), data.getMapNo(), data.getTime());
		party_.load(data);
		_startGame();
	}

	public SaveData getSaveData(int slot) {
		SaveData data = new SaveData();
		data.setFloor(map_.getFloor());
		data.setMapNo(map_.getMapNo());
		party_.save(data);
		itemList_.save(data);
		data.setEventFlg(event_.getEventFlgs());
		data.setTime(time_);
		return data;
	}

	/**
	 * 先頭キャラクタを作ってマップを用意する
	 */
	private void _setupGame(int floor, int mapNo, int time) {
		// Clearing comes first, so the old leader and map sprites are gone before the new leader
		// is made; setFloor must come before setupMap, since the map file is chosen by floor.
		_clearCharacters();
		map_.setFloor(floor);
		GameCharacter leader = characters_.makeCharacter(LEADER, applet_);
		party_.addPartyMember(leader);
		party_.setDir(leader.getDir());
		characters_.add(leader);
		setupMap(mapNo);
		light_.setMaxRadius();
		time_ = time;
	}

	/**
	 * マップのキャラクタ、パーティ、メッセージを消す
	 */
	private void _clearCharacters() {
		// Non-party sprites are marked and the party is reset before removeCharacters drops every
		// marked sprite.
		characters_.setRemovalNotPartyMember();
		party_.initialize();
		characters_.removeCharacters();
		effects_.clear();
	}

	private void _startGame() {
		isInGame_ = true;
		setEyeXY(party_.getX(), party_.getY());
		// The party mark is written only once the party cell is known, so it lands on the right
		// cell.
		event_.setPartyMark();
		miniMap_.update(party_.getCellX(), party_.getCellY());
		setShowItemList(showItemList_);
		setShowMiniMap(showMiniMap_);
		applet_.enableStatusBar(true);
		_updateStatusBar();
	}

	/**
	 * マップを読み、取ったアイテムと開けたドアを除いてキャラクタを置く
	 */
	public void setupMap(int mapNo) {
		map_.load(mapNo);
		for (int x = 0; x < map_.getWidth(); x++) {
			for (int y = 0; y < map_.getHeight(); y++) {
				// Items and doors whose flag (bits 8 to 19 of the id) is on were taken or opened
				// before. They are cleared from the grid here, before setup can make sprites for
				// them.
				if ((map_.isObjectItem(x, y) || map_.isDoor(x, y))
						&& event_.isEventFlgOn((map_.getObject(x, y) >> 8) & 0xfff)) {
					map_.setObject(0, x, y);
				}
			}
		}
		characters_.setup(map_, applet_);
		miniMap_.setup(map_);
		// Run last because the warp points come from the map just loaded.
		event_.takeNextOrigin();
	}

	/**
	 * 画面の中心 (272, 224) に見せる点
	 */
	public void setEyeXY(int x, int y) {
		eyeX_ = x;
		eyeY_ = y;
	}

	public void run() {
		// An event on the stack, or being outside a game, stops the world for this frame.
		if (event_.run() || !isInGame_) {
			return;
		}
		// A character held for talk is released on the first world frame after the events end.
		if (talkCharacter_ != null) {
			talkCharacter_.setInTalk(false);
			talkCharacter_ = null;
		}
		party_.setNextCell(this, characters_, event_, map_, true);
		party_.move(map_);
		characters_.move(map_, event_);
		// Drops sprites marked this frame, such as an item picked up during the party's move.
		characters_.removeCharacters();
		setEyeXY(party_.getX(), party_.getY());
		light_.fade();
		// When time reaches zero it is held at 0 and the game-over event is pushed, after which
		// run returns early while that event is on the stack.
		if (--time_ <= 0) {
			time_ = 0;
			event_.setEvent(0x01000003);
		}
		// Once per 40 frames, that is once a second, the status bar is refreshed.
		if (time_ % FPS == 0) {
			_updateStatusBar();
		}
		// Effects are all moved first, and ended ones are removed in a second pass.
		for (ImageEffect effect : effects_) {
			effect.move();
		}
		Iterator<ImageEffect> it = effects_.iterator();
		while (it.hasNext()) {
			if (it.next().isEnded()) {
				it.remove();
			}
		}
		miniMap_.update(party_.getCellX(), party_.getCellY());
	}

	public void paint(Graphics2D g) {
		// An event may ask for only itself to be painted, which hides the map.
		if (!event_.isPaintEventOnly()) {
			paintMapAndCharacters(g);
		}
		for (ImageEffect effect : effects_) {
			effect.paint(g, party_);
		}
		event_.paint(g);
	}

	/**
	 * マップ、キャラクタ、光の届く範囲
	 */
	public void paintMapAndCharacters(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, 544, 448);
		if (!isInGame_) {
			return;
		}
		map_.paint(g, eyeX_, eyeY_);
		characters_.paint(g, eyeX_, eyeY_);
		int x = party_.getDrawX();
		int y = party_.getDrawY();
		int r = light_.getRadiusLength();
		// After the light, four black rectangles cover everything outside the square of side 2r
		// around the party. For x 272, y 224 and r 100, only 172..372 by 124..324 stays uncovered.
		light_.paint(g, x, y);
		g.setColor(Color.black);
		g.fillRect(0, 0, 544, y - r);
		g.fillRect(0, y + r, 544, 448);
		g.fillRect(0, y - r, x - r, 2 * r);
		g.fillRect(x + r, y - r, 544, 2 * r);
	}

	private void _updateStatusBar() {
		if (!isInGame_) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (showFloor_) {
			sb.append(map_.getFloor() + 1).append("階  ");
		}
		if (showTimer_) {
			// 7200 frames give 180 seconds, shown as "TIME 03:00".
			int sec = time_ / FPS;
			sb.append(String.format("TIME %02d:%02d  ", sec / 60, sec % 60));
		}
		applet_.setStatusBarText(sb.toString());
	}

	public void dirKeyPressed(int dir, boolean pressed) {
		party_.setDir(dir, pressed);
		if (pressed) {
			event_.dirKeyPressed(dir);
		}
	}

	/**
	 * イベント中はイベントへ、そうでなければ正面のキャラクタに話しかける
	 */
	public void decideKeyPressed() {
		if (event_.isEventRunning()) {
			event_.decideKeyPressed();
			return;
		}
		if (!isInGame_) {
			return;
		}
		int dir = party_.getDir();
		// Directions are 0 up, 2 right, 4 down and 6 left; facing 2 from cell (5, 5) checks (6,
		// 5).
		int x = party_.getCellX() + (dir == 2 ? 1 : dir == 6 ? -1 : 0);
		int y = party_.getCellY() + (dir == 4 ? 1 : dir == 0 ? -1 : 0);
		GameCharacter chara = characters_.get(x, y);
		// Only kind 2 ids start a talk, so facing an item does nothing.
		if (chara == null || (chara.getNo() >>> 28) != 2) {
			return;
		}
		talkCharacter_ = chara;
		chara.setInTalk(true);
		if (chara.isDirChangeable()) {
			// Turns the character to face the party: facing 2 gives (2 + 4) % 8 = 6.
			chara.setDir((dir + 4) % 8);
		}
		// The character id itself is the event number, which GameEvent turns into a talk event.
		event_.setEvent(chara.getNo());
	}

	public void cancelKeyPressed() {
		event_.cancelKeyPressed();
	}

	/**
	 * 1〜9, 0 キーでアイテム 1〜10 を使う
	 */
	public void otherKeyPressed(int code) {
		if (KeyEvent.VK_1 <= code && code <= KeyEvent.VK_9) {
			// VK_1 to VK_9 are consecutive codes, so VK_3 gives 3.
			useItem(code - KeyEvent.VK_1 + 1);
		} else if (code == KeyEvent.VK_0) {
			useItem(10);
		}
	}

	/**
	 * 1:光を最大に 2:時間を3分延ばす 3:矢を射る
	 */
	public void useItem(int itemNo) {
		// Items can't be used outside a game, during an event, or without stock.
		if (!isInGame_ || event_.isEventRunning() || !itemList_.hasItem(itemNo)) {
			return;
		}
		switch (itemNo) {
		case 1:
			light_.setMaxRadius();
			break;
		case 2:
			// 3 * 60 * 40 = 7200 frames, that is three minutes.
			time_ += 3 * 60 * FPS;
			_updateStatusBar();
			break;
		case 3:
			event_.setEvent(new ArrowEvent(event_, applet_, party_.getDir(), party_.getX(), party_.getY(), eyeX_, eyeY_));
			break;
		default:
			// Other item numbers return here, so they are not used up.
			return;
		}
		// The item is taken only after its effect has been started.
		itemList_.subItem(itemNo);
	}

	/**
	 * アイテムを拾う (番号は id の下位8ビット、フラグは id の 8〜19 ビット)
	 */
	public void getItem(int id) {
		// For id 0x10012A05 the item is 5 and the flag is 0x12A, which setupMap later checks so
		// the item is not placed again.
		int itemNo = id & 0xff;
		itemList_.addItem(itemNo);
		event_.setEventFlg((id >> 8) & 0xfff, 1);
		String name = itemList_.getEventItemName(itemNo);
		effects_.add(new ImageEffect(name != null ? name : "Item Get!"));
		// Items 22 to 24 also push an event with index 0 to 2.
		if (22 <= itemNo && itemNo <= 24) {
			event_.setEvent(new KukuItemGetEvent(event_, applet_, party_.getDrawX(), party_.getDrawY(), itemNo - 22));
		}
	}

	/**
	 * 鍵を持っていればドアを開ける
	 */
	public boolean openDoor(int x, int y) {
		int id = map_.getObject(x, y);
		// The key item number is the door's low byte; the flag in bits 8 to 19 is set so setupMap
		// clears this door when the map is loaded again.
		int key = id & 0xff;
		if (!itemList_.hasItem(key)) {
			return false;
		}
		itemList_.subItem(key);
		event_.setEventFlg((id >> 8) & 0xfff, 1);
		map_.setObject(0, x, y);
		return true;
	}

	public void save() {
		if (isInGame_ && !event_.isEventRunning()) {
			event_.setEvent(0x0100000A);
		}
	}

	/**
	 * エンディングに並ぶ行 (個数 × 点数) の合計
	 */
	public int getScore() {
		int score = 0;
		for (int i = 0; i < EndingEvent.SCORE_ITEM_NOS.length; i++) {
			// Entry 107 counts titles rather than an item, and negative counts score 0; for
			// example, 3 of an entry worth 10 adds 30.
			int num = EndingEvent.SCORE_ITEM_NOS[i] == 107 ? itemList_.getTitleNum()
					: itemList_.getItemNum(EndingEvent.SCORE_ITEM_NOS[i]);
			score += Math.max(num, 0) * EndingEvent.ITEM_SCORE[i];
		}
		return score;
	}

	public GameMap getMap() {
		return map_;
	}

	public Party getParty() {
		return party_;
	}

	public Characters getCharacters() {
		return characters_;
	}

	public MiniMap getMiniMap() {
		return miniMap_;
	}

	public ItemList getItemList() {
		return itemList_;
	}

	public Light getLight() {
		return light_;
	}

	public void setShowFloor(boolean arg) {
		showFloor_ = arg;
		_updateStatusBar();
	}

	public boolean getShowFloor() {
		return showFloor_;
	}

	public void setShowTimer(boolean arg) {
		showTimer_ = arg;
		_updateStatusBar();
	}

	public boolean getShowTimer() {
		return showTimer_;
	}

	/**
	 * 窓はゲーム中だけ出し、フォーカスはゲーム画面に戻す
	 */
	public void setShowItemList(boolean arg) {
		showItemList_ = arg;
		// The setting is kept even outside a game, and _startGame applies it.
		if (isInGame_) {
			itemList_.setVisible(arg);
			// Focus is handed back to the applet later on the event thread, so key presses keep
			// going to the game after the window appears.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					applet_.requestFocus();
				}
			});
		}
	}

	public boolean getShowItemList() {
		return showItemList_;
	}

	public void setShowMiniMap(boolean arg) {
		showMiniMap_ = arg;
		if (isInGame_) {
			miniMap_.setVisible(arg);
		}
	}

	public boolean getShowMiniMap() {
		return showMiniMap_;
	}

	public void setItemListLocation(Point p) {
		itemList_.setLocation(p);
	}

	public Point getItemListLocation() {
		return itemList_.getLocation();
	}

	public void setMiniMapLocation(Point p) {
		miniMap_.setLocation(p);
	}

	public Point getMiniMapLocation() {
		return miniMap_.getLocation();
	}

	public void setWalkSpeedNumber(int num) {
		party_.setWalkSpeedNumber(num);
	}

	public int getWalkSpeedNumber() {
		return party_.getWalkSpeedNumber();
	}

	public void setScoreServer(String url) {
		scoreServer_ = url;
	}

	public String getScoreServer() {
		return scoreServer_;
	}

	public void setRegisterUserUrl(String url) {
		registerUserUrl_ = url;
	}

	public String getRegisterUserUrl() {
		return registerUserUrl_;
	}

	public void setTalkSpeed(int talkSpeed) {
		event_.setTalkSpeed(talkSpeed);
	}

}
