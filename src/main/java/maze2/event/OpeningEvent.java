/*
 * Runs the title sequence as a small state machine keyed on phase_: each paint() call advances
 * count_, which drives a timed intro of fading FlowString texts and a title fade-in, and then
 * draws a start/continue menu, a save-slot list or a difficulty list. The key handlers move
 * between phases, and _setPhase resets count_ so each phase's animation starts from zero. run()
 * only moves FlowStrings that painting has created. initialize() must run before the menus,
 * because it fills slot availability from SaveEvent.getSaveDataInfos. Choosing a slot loads it
 * through SaveEvent, choosing a difficulty starts a new game, and both end the event.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import jp.ne.sk_mine.util.FlowString;
import jp.ne.sk_mine.util.GraphicsFuncs;
import jp.ne.sk_mine.util.image.ImageLoader;

import maze2.GameApplet;
import maze2.SaveData;

/**
 * オープンニングイベント
 */
public final class OpeningEvent extends EventBase{

  //イベントフェーズ
  private static final int PHASE_DEMO = 0;
  private static final int PHASE_SELECT_START = 1;
  private static final int PHASE_SELECT_DATA = 2;
  private static final int PHASE_SELECT_DIFFICULTY = 3;
  private static final int PHASE_LOADING = 99;

  //ゲーム開始の種類
  private static final int START = 0;
  private static final int CONTINUE = 1;

  //難易度の種類
  private static final int BEGINNER = 0;
  private static final int NORMAL = 1;
  private static final int SPECIAL = 2; //特殊モード

  //タイトルイメージ
  private Image titleImage_;

  //フェーズ
  private int phase_;

  //汎用カウンタ
  private int count_;
  /**
   * Flowing intro texts, moved by run() and painted from the top index down. Only slots 0 to 2 are
   * ever filled, and each scene nulls them when it ends.
   */
  private FlowString[] fs_ = new FlowString[12];

  //セーブデータ
  private boolean[] saveDataIndices_; //空チェック
  private boolean saveDataExists_; //一つでもデータがある場合はtrue
  /**
   * Raw floor and date strings per slot, handed back to SaveEvent.loadSaveData when a slot is
   * chosen.
   */
  private String[][] saveDataInfos_;
  /**
   * Display strings per slot, used as the rows of the slot list.
   */
  private String[][] saveDataInfoStrs_;

  //最初からor続き(0:最初から 1:途中から)
  private int startGame_;
  //データ番号(0-7)
  private int dataNo_;

  //選択難易度(0=BEGINNER/1=NORMAL/2=SPECIAL)
  private int difficulty_;

  /**
   * コンストラクタ
   * @param event
   * @param applet
   */
  public OpeningEvent(GameEvent event, GameApplet applet) {
    super(0x01000001, event, applet);

    // Stays set until a new game is started from the difficulty menu, where it is cleared.
    _setPaintEventOnly(true);
  }

  @Override
  public void initialize(){
    titleImage_ = ImageLoader.getInstance().loadImage("maze2/resource/image/title.png");
    phase_ = PHASE_DEMO;
    // NORMAL is the second row of the difficulty list, so the cursor opens there.
    difficulty_ = NORMAL;

    count_ = 0;
    //セーブデータが存在するかチェック
    saveDataIndices_ = new boolean[SaveEvent.SAVE_MAX];
    saveDataInfos_ = new String[SaveEvent.SAVE_MAX][2];
    saveDataInfoStrs_ = new String[SaveEvent.SAVE_MAX][2];
    SaveEvent saveEvent = new SaveEvent(event_, applet_);
    // The returned count is the number of header entries that held both a floor and a date.
    int count = saveEvent.getSaveDataInfos(saveDataInfos_, saveDataInfoStrs_, saveDataIndices_);
    saveDataExists_ = count > 0;
    // Places dataNo_ on the lowest filled slot so the slot cursor opens on loadable data. With no
    // saves it keeps its previous value.
    for(int i = 0; i < SaveEvent.SAVE_MAX; ++i){
      if(saveDataIndices_[i]){
        dataNo_ = i;
        break;
      }
    }
  }

  /**
   * ループ処理
   */
  @Override
  public void run(){
    // Which slots are filled is decided by _phaseDemo during painting; this only advances them.
    for(int i = fs_.length - 1; 0 <= i; --i){
      if(fs_[i] != null) fs_[i].move();
    }
  }

  /**
   * Every phase change restarts count_, which both the demo timeline and the cursor animations
   * read.
   */
  private void _setPhase(int phase){
    phase_ = phase;
    count_ = 0;
  }

  /**
   * 決定キー処理
   */
  @Override
  public void decideKeyPressed(){
    switch(phase_){
      case PHASE_DEMO:
        applet_.playSound("select");
        _setPhase(PHASE_SELECT_START);
        break;
      case PHASE_SELECT_START:
        applet_.playSound("select");
        // startGame_ can only be toggled to CONTINUE in dirKeyPressed while saveDataExists_ is
        // true.
        if(startGame_ == START){
          _setPhase(PHASE_SELECT_DIFFICULTY);
        }else if(startGame_ == CONTINUE){
          _setPhase(PHASE_SELECT_DATA);
        }
        break;
      case PHASE_SELECT_DATA:{
          // Switching to PHASE_LOADING first makes paint show the loading text. On failure, the
          // error dialog appears and the menu returns to the start choice.
          _setPhase(PHASE_LOADING);
          applet_.playSound("select");
          //指定番号のデータを読み込む
          SaveEvent saveEvent = new SaveEvent(event_, applet_);
          SaveData saveData = saveEvent.loadSaveData(dataNo_, saveDataInfos_);
          if(saveData == null){
            //読み込み失敗
            applet_.showErrorDialog("セーブデータのロードに失敗しました", "ロードエラー");
            _setPhase(PHASE_SELECT_START);
          }else{
            //読み込み成功
            game_.loadSaveData(saveData);
            eventEnd();
          }
        }
        break;
      case PHASE_SELECT_DIFFICULTY:
        //難易度が選択されたのでゲームを開始する
        _setPhase(PHASE_LOADING);
        applet_.stopAllSounds();
        applet_.playSound("select");
        // The cursor index 0, 1 or 2 is passed as the difficulty.
        game_.initGameData(difficulty_);
        eventEnd();
        _setPaintEventOnly(false);
        break;
    }
  }

  @Override
  public void cancelKeyPressed(){
    // Cancel steps back to the start choice from either submenu. In the demo and the start menu it
    // does nothing.
    switch(phase_){
      case PHASE_SELECT_DATA:
        _setPhase(PHASE_SELECT_START);
        break;
      case PHASE_SELECT_DIFFICULTY:
        _setPhase(PHASE_SELECT_START);
        break;
    }
  }

  /**
   * 方向キー処理(0:上 4:下)
   * @param dir
   */
  @Override
  public void dirKeyPressed(int dir){
    switch(phase_){
      case PHASE_SELECT_START:{
          applet_.playSound("select");
          switch(dir){
            case 0:
            case 4:
              if(saveDataExists_){
                //カーソルの場所を入れ替える
                startGame_ = (startGame_ == START) ? CONTINUE : START;
              }
              break;
          }
        }
        break;
      case PHASE_SELECT_DATA:{
          applet_.playSound("select");
          switch(dir){
            case 0:
              // Scans up to SAVE_MAX-1 other slots upward with wraparound, e.g. from slot 0 it
              // tries 7, 6, …, 1. If none is filled, dataNo_ stays put. Adding SAVE_MAX keeps the
              // left operand of % non-negative.
              for(int i = 1; i < SaveEvent.SAVE_MAX; ++i){
                //空でないデータを探す
                int index = (dataNo_ - i + SaveEvent.SAVE_MAX) % SaveEvent.SAVE_MAX;
                if(saveDataIndices_[index]){
                  dataNo_ = index;
                  break;
                }
              }
              break;
            case 4:
              // Same scan downward, e.g. from slot 7 it tries 0, 1, …, 6.
              for(int i = 1; i < SaveEvent.SAVE_MAX; ++i){
                //空でないデータを探す
                int index = (dataNo_ + i) % SaveEvent.SAVE_MAX;
                if(saveDataIndices_[index]){
                  dataNo_ = index;
                  break;
                }
              }
              break;
          }
        }
        break;
      case PHASE_SELECT_DIFFICULTY:{
          applet_.playSound("select");
          switch(dir){
            case 0:
              // Moving up from BEGINNER wraps to the last visible row: SPECIAL when event flag 1
              // is on, otherwise NORMAL.
              --difficulty_;
              if(difficulty_ < 0){
                //スペシャルモードのオープン条件をみたしたらスペシャルモードから
                difficulty_ = event_.isEventFlgOn(1) ? SPECIAL : NORMAL;
              }
              break;
            case 4:
              // Moving down past the last visible row wraps to BEGINNER, e.g. without the flag
              // NORMAL+1=2 exceeds NORMAL and becomes 0.
              ++difficulty_;
              if(difficulty_ > (event_.isEventFlgOn(1) ? SPECIAL : NORMAL)){
                difficulty_ = BEGINNER;
              }
              break;
          }
        }
        break;
    }
  }

  @Override
  public void paint(Graphics graphics){
    if(isEnd()) return;

    graphics.setColor(Color.black);
    // Clears the whole 544x448 area every frame. The 272,224 used for centred text below is its
    // middle.
    graphics.fillRect(0, 0, 544, 448);
    if(phase_ == PHASE_DEMO){
      _phaseDemo(graphics);
    }else if(phase_ == PHASE_SELECT_START){
      _phaseSelectStart(graphics);
    }else if(phase_ == PHASE_SELECT_DATA){
      _phaseSelectData(graphics);
    }else if(phase_ == PHASE_SELECT_DIFFICULTY){
      _phaseSelectDifficulty(graphics);
    }else if(phase_ == PHASE_LOADING){
      graphics.setColor(Color.white);
      graphics.setFont(EVENT_FONT);
      GraphicsFuncs.drawCenteringString(graphics, "Now loading...", 272, 224);
    }
  }

  /**
   * フェーズデータ選択
   * @param graphics
   */
  private void _phaseSelectData(Graphics graphics){
    graphics.drawImage(titleImage_, 122, 30, applet_);
    graphics.setColor(Color.white);
    graphics.setFont(new Font("Serif", Font.PLAIN, 18));

    //セーブデータ一覧を描画する
    StringBuffer saveBuff = new StringBuffer(64);
    for(int i = 0; i < SaveEvent.SAVE_MAX; ++i){
      if(saveDataIndices_[i]){
        graphics.setColor(Color.white);
      }else{
        graphics.setColor(Color.gray);
      }
      saveBuff.append("No.").append(i + 1).append("  ").append(saveDataInfoStrs_[i][0]).append("  ").append(saveDataInfoStrs_[i][1]);
      GraphicsFuncs.drawCenteringString(graphics, saveBuff.toString(), 272, 194 + i * 30);
      saveBuff.delete(0, saveBuff.length());
    }
    // The cursor sits at the row's y, e.g. slot 2 at 194+2*30=254.
    int y = 194 + dataNo_ * 30;
    _drawSelectMark(graphics, count_, 82, y);
    // count_ feeds _drawSelectMark; it advances by one per frame here and by two in the other two
    // menus.
    ++count_;
  }

  /**
   * フェーズ難易度選択
   * @param graphics
   */
  private void _phaseSelectDifficulty(Graphics graphics){
    graphics.drawImage(titleImage_, 122, 30, applet_);
    graphics.setColor(Color.white);
    graphics.setFont(EVENT_FONT);
    GraphicsFuncs.drawCenteringString(graphics, "初心者モード", 272, 224);
    GraphicsFuncs.drawCenteringString(graphics, "通常モード", 272, 224 + 40);
    if(event_.isEventFlgOn(1)){
      GraphicsFuncs.drawCenteringString(graphics, "スペシャルモード", 272, 224 + 80);
    }
    // Rows are 40 pixels apart, so difficulty_ 0, 1 and 2 map to y 224, 264 and 304.
    _drawSelectMark(graphics, count_, 172, 224 + difficulty_ * 40);
    count_ += 2;
  }

  /**
   * フェーズ最初からor続きから選択
   * @param graphics
   */
  private void _phaseSelectStart(Graphics graphics){
    graphics.drawImage(titleImage_, 122, 30, applet_);
    graphics.setColor(Color.white);
    graphics.setFont(EVENT_FONT);
    GraphicsFuncs.drawCenteringString(graphics, "最初から始める", 272, 224);
    //セーブデータがない場合はグレイアウトする
    if(!saveDataExists_){
      graphics.setColor(Color.gray);
    }
    GraphicsFuncs.drawCenteringString(graphics, "途中から始める", 272, 224 + 40);
    // The cursor is at y 224 for START and 264 for CONTINUE.
    _drawSelectMark(graphics, count_, 177, 224 + (startGame_ == START ? 0 : 40));
    count_ += 2;
  }

  /**
   * フェーズデモ
   * @param graphics
   */
  private void _phaseDemo(Graphics graphics){
    // count_ is the intro's frame clock: it rises once per paint, and each case below fires on
    // exactly one frame value. Nothing is drawn before frame 44.
    ++count_;
    if(count_ < 44) return;

    switch(count_){
      case 44:
        // Two copies of the credit start 40 pixels apart and move in opposite directions at 2 per
        // step.
        fs_[0] = new FlowString(new Font("Serif", Font.ITALIC, 30), "Kite presents", graphics, 292, 224, -2.0, 0.0, 10);
        fs_[0].setRGB(40, 40, 40);
        fs_[0].setRGBGrad(12, 12, 12);
        fs_[1] = new FlowString(new Font("Serif", Font.ITALIC, 30), "Kite presents", graphics, 252, 224, 2.0, 0.0, 10);
        fs_[1].setRGB(40, 40, 40);
        fs_[1].setRGBGrad(12, 12, 12);
        break;
      case 150:
        // The pair reverses at half speed with black set as the colour limit.
        fs_[0].setSpeed(1.0, 0.0);
        fs_[0].setRGBLim(0, 0, 0);
        fs_[1].setSpeed(-1.0, 0.0);
        fs_[1].setRGBLim(0, 0, 0);
        break;
      case 205:
        applet_.getBgmPlayer().play("opening");
        break;
      case 225:
        // Dropping the references stops both run() and this method from touching the credits.
        fs_[0] = fs_[1] = null;
        break;
      case 270:
        // The story lines sit at y 174 and 224. The third line joins at y 274 on frame 405.
        fs_[0] = new FlowString(new Font("Serif", Font.PLAIN, 20), "時の迷宮――そこは、時が止まる場所。", graphics, 272, 224 - 50);
        fs_[0].setRGBGrad(10, 10, 10);
        fs_[1] = new FlowString(new Font("Serif", Font.PLAIN, 20), "わずかに時が動くのは、１００年に１度。", graphics, 272, 224);
        fs_[1].setRGBGrad(10, 10, 10);
        break;
      case 405:
        fs_[2] = new FlowString(new Font("Serif", Font.PLAIN, 20), "今、その扉が開かれる――", graphics, 272, 224 + 50);
        fs_[2].setRGBGrad(10, 10, 10);
        break;
      case 540:
        // All three lines get a black limit at frame 540 and are discarded at frame 577.
        fs_[0].setRGBLim(0, 0, 0);
        fs_[1].setRGBLim(0, 0, 0);
        fs_[2].setRGBLim(0, 0, 0);
        break;
      case 577:
        fs_[0] = fs_[1] = fs_[2] = null;
        break;
      case 630: {
          // At frame 630 the menu takes over. Because _setPhase resets count_ to 0, the title
          // block below is skipped on this frame, so the image is drawn here.
          graphics.drawImage(titleImage_, 122, 30, applet_);
          _setPhase(PHASE_SELECT_START);
        }
        break;
    }

    // From frame 541 the title is drawn under a black overlay whose alpha falls by 10 per frame:
    // 245 at 541, 5 at 565, and clamped to 0 from 566. From 577 on the image is drawn plain.
    if(count_ > 540){
      //タイトルイメージを描画する
      graphics.drawImage(titleImage_, 122, 30, applet_);
      if(count_ < 577){
        //暗→明にアニメーションさせる
        int alpha = 255 - (count_ - 540) * 10;
        if(alpha < 0) alpha = 0;
        graphics.setColor(new Color(0, 0, 0, alpha));
        graphics.fillRect(122, 30, 302, 136);
      }
    }

    for(int i = fs_.length - 1; i >= 0; --i){
      if(fs_[i] != null){
        fs_[i].paint(graphics);
      }
    }
  }

  @Override
  public void flushImages(){
    // titleImage_ is null until initialize() has run.
    if(titleImage_ != null) titleImage_.flush();
  }
}
