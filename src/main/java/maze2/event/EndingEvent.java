/*
 * Plays the game's ending as a chain of timed phases: whiteout, talk, blackout, staff roll, score
 * tally, a prompt asking whether to register the score, and a closing screen. run() advances
 * count_ and moves to the next phase when that phase's limit is reached, and paint() draws the
 * current phase from the same count_. _setPhase is the only method that changes phase_, and it
 * resets count_ to zero, so every timing in run() and paint() counts from the start of its phase.
 * The key handlers can skip the staff roll and the tally, switch the yes/no choice and open a
 * ScoreFrame for registration. end() hands over to game_.reset().
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.logging.Level;

import jp.ne.sk_mine.util.GraphicsFuncs;
import jp.ne.sk_mine.util.StringFuncs;
import jp.ne.sk_mine.util.image.ImageLoader;
import jp.ne.sk_mine.util.ui.ScoreFrame;

import maze2.GameApplet;

/** エンディングのイベント */
public final class EndingEvent extends EventBase {

  /**
   * Phase numbers follow display order, and run() and the key handlers only ever move from a phase
   * to one with a higher number.
   */
  private static final int PHASE_WHITEOUT      = 0;
  private static final int PHASE_TALK          = 1;
  private static final int PHASE_BLACKOUT      = 2;
  private static final int PHASE_STAFFROLL     = 3;
  private static final int PHASE_CALC_SCORE    = 4;
  private static final int PHASE_REGISTER_SCORE= 5;
  private static final int PHASE_END           = 6;

  /** スコア計算対象のアイテム番号 */
  public static final int[] SCORE_ITEM_NOS = new int[] { 16, 17, 18, 19, 20, 21, 22, 23, 24, 2, 107, };
  /**
   * ITEM_SCORE[i] is the points per item of SCORE_ITEM_NOS[i]; paint() indexes both arrays with
   * the same i, so they must stay the same length and in the same order. For example, three items
   * of the second entry show as "x3 = 1200".
   */
  public static final int[] ITEM_SCORE = new int[] { 100, 400, 800, 1200, 1500, 20000, 15000, 15000, 15000, 5000, 5000, };

  /** フェーズ */
  private int phase_;
  /** カウンタ */
  private int count_;
  /** 時間カウンタ */
  private double timeCnt_;
  /** イメージ */
  private Image image_;
  /** アイテムイメージ */
  private Image[] itemImages_;
  /** スコア */
  private int score_;
  /** 登録するか */
  private boolean registerScore_;
  /**
   * スコアフレーム
   */
  private ScoreFrame scoreFrame_;

  /** スコア登録用の文字テーブル */
  private final String charTable_ = ")}(8s=m~i/$qwHydaYhjCB 0Z7f?>nWg#DNb3tpJ^[{5|QvX;okzeLKuFSI46&-TO!1MGVPR2@%]l:U_r9EAcx";


  /**
   * コンストラクタ
   */
  public EndingEvent(GameEvent event, GameApplet applet) {
    super(0x01000004, event, applet);
  }
  
  /**
   * 初期化
   */
  public void initialize() {
    _setPhase(PHASE_WHITEOUT);
    applet_.stopAllSounds();
  }

  /**
   * 計算
   */
  public void run() {
    if (isEnd()) {
      return;
    }
    // count_ advances on two of every three calls, because each call where timeCnt_ reaches a
    // multiple of 3 returns early. The 3940-count staff roll therefore takes about 5910 calls to
    // run().
    timeCnt_++;
    if ((int)timeCnt_ % 3 == 0) {
      // ３回に１回は処理しない。
      return;
    }
    count_++;
    // 各フェーズに応じた処理
    switch (phase_) {
    case PHASE_WHITEOUT:
      if (count_ >= 62) {
        _setPhase(PHASE_TALK);
      }
      break;
    case PHASE_TALK:
      // Fires once, on the advance that reaches 49, and the extra increment moves count_ to 50
      // before the 90-count exit check below.
      if (count_ == 49) {
        // ここで白飛び
        ++count_;
        _setPaintEventOnly(true);
        event_.setEvent(0x20000002);
      }
      if (count_ >= 90) {
        _setPhase(PHASE_BLACKOUT);
      }
      break;
    case PHASE_BLACKOUT:
      if (count_ >= 11) {
        _setPhase(PHASE_STAFFROLL);
      }
      break;
    case PHASE_STAFFROLL:
      // The staff roll needs 50 black counts, a 150-count "Staff" title, a 20-count gap and eleven
      // 340-count credit slots: 50 + 170 + 11 × 340 = 3960 > 3940, so the last slot is cut short.
      // If this limit is raised past 4000, paint() computes idx 11, which has no picture and no
      // entry in its role table.
      if (count_ >= 3940) {
        _setPhase(PHASE_CALC_SCORE);
      }
      break;
    case PHASE_CALC_SCORE:
      // paint() switches to a still "Total" line from count 400, so the final 20 counts before the
      // prompt hold that screen.
      if (count_ >= 420) {
        _setPhase(PHASE_REGISTER_SCORE);
      }
      break;
    // There is no timed exit. This phase ends through finishScoreRegistration(), once the score
    // window has registered the score or was closed, or the decide key with "no" selected.
    case PHASE_REGISTER_SCORE:
      if (scoreFrame_ != null && scoreFrame_.isFinished()) {
        finishScoreRegistration();
      }
      break;
    case PHASE_END:
      if (count_ >= 250) {
        eventEnd();
      }
      break;
    }
  }
  
  /**
   * フェーズを設定します。
   * @param phase フェーズのナンバー
   */
  private void _setPhase(int phase) {
    phase_ = phase;
    count_ = 0;
    // Entering a phase is where its one-time setup runs, so skipping ahead with the decide key
    // still gets the music change, the score capture and the loading of item images.
    if (phase == PHASE_STAFFROLL) {
      // BGMをエンディングに
      applet_.getBgmPlayer().stop();
      applet_.getBgmPlayer().play("ending", false);
    } else if (phase == PHASE_CALC_SCORE) {
      // スコアを取得
      score_ = game_.getScore();
      // アイテムイメージの読込み
      if (image_ != null) {
        // image_ holds the last staff-roll picture at this point. It is flushed and then replaced
        // by the item sheet that _loadItemImages cuts the icons from.
        image_.flush();
      }
      image_ = ImageLoader.getInstance().loadImage("maze2/resource/image/item.png");
      _loadItemImages();
    } else if (phase == PHASE_REGISTER_SCORE) {
      // The prompt starts with "はい" selected, and paint() puts the mark at y 240.
      registerScore_ = true;
    }
  }
  /**
   * スコア登録が終わった時、呼び出されます。
   */
  public void finishScoreRegistration() {
    _setPhase(PHASE_END);
  }
  
  /**
   * 決定キーを押した時に呼ばれます。
   */
  public void decideKeyPressed() {
    // The decide key does nothing during whiteout, talk and blackout.
    if (phase_ == PHASE_STAFFROLL) {      // スタッフロール
      _setPhase(PHASE_CALC_SCORE);
    } else if (phase_ == PHASE_CALC_SCORE) {
      // スコア計算
      _setPhase(PHASE_REGISTER_SCORE);
    } else if (phase_ == PHASE_REGISTER_SCORE) {
      if (registerScore_) {
        // A new ScoreFrame is built only when none exists or the previous one has finished, so
        // repeated presses do not open a second window. It gets the server base URL, the
        // registration and ranking paths, the character table, score_ and event flag 3 as a
        // four-place string filled with '0'.
        if (scoreFrame_ == null || scoreFrame_.isFinished()) {
          scoreFrame_ = new ScoreFrame(
              game_.getScoreServer() + "/java/maze2/register_score.cgi",
              game_.getRegisterUserUrl(),
              charTable_,
              score_, StringFuncs.getFilledString(event_.getEventFlg(3), 4, '0'));
          scoreFrame_.setRankingUrl(game_.getScoreServer() + "/java/maze2/print_score.cgi");
          scoreFrame_.setup();
          scoreFrame_.setVisible(true);
        }
      } else {
        // With "いいえ" selected, the closing screen follows and no window is opened.
        _setPhase(PHASE_END);
      }
    } else if (phase_ == PHASE_END) {     // 終わり
      eventEnd();
    }
  }

  /**
   * 方向キーを押した時に呼ばれます。
   * @param dir 押されたキーの方向
   */
  public void dirKeyPressed(int dir) {
    // Only direction codes 0 and 4 act, and only in the prompt. There are just two choices, so
    // either direction flips between them.
    if (phase_ == PHASE_REGISTER_SCORE &&
        (dir == 0 || dir == 4)) {
      // 登録するか選択
      registerScore_ = !registerScore_;
      applet_.playSound("select");
    }
  }
  /**
   * アイテムのイメージをロードします。
   */
  private void _loadItemImages() {
    itemImages_ = new Image[SCORE_ITEM_NOS.length];
    for (int i = 0; i < itemImages_.length; i++) {
      // itemImages_[i] is cut from the item sheet for SCORE_ITEM_NOS[i], which keeps the icons in
      // the same order as the score tables.
      itemImages_[i] = itemList_.getItemImage(SCORE_ITEM_NOS[i], image_);
    }
    try {
      // The tally waits until the icons have loaded so they are drawn complete. A failure is only
      // logged, and the tally goes on.
      ImageLoader.getInstance().waitImageLoading(itemImages_);
    } catch (Exception e) {
      LOGGER.logp(Level.WARNING, "EndingEvent", "_loadItemImages()", e.getMessage());
    }
  }

  /**
   * 画像を表示
   */
  public void paint(Graphics graphics) {
    if (isEnd()) {
      return;
    }
    if (phase_ == PHASE_WHITEOUT) {   // 白くする
      Graphics2D g2 = (Graphics2D)graphics;
      // The whiteout lasts 62 counts, so paint sees at most count 61 and the alpha stays at or
      // below 61 × 4 = 244 before the talk phase paints solid white.
      g2.setColor(new Color(255, 255, 255, count_ * 4));
      g2.fillRect(0, 0, 544, 448);
    } else if (phase_ == PHASE_TALK) {
      graphics.setColor(Color.white);
      graphics.fillRect(0, 0, 544, 448);
    } else if (phase_ == PHASE_BLACKOUT) {    // 黒くする
      graphics.setColor(Color.white);
      graphics.fillRect(0, 0, 544, 448);
      Graphics2D g2 = (Graphics2D)graphics;
      // The blackout lasts 11 counts, so the black overlay reaches at most 10 × 20 = 200 alpha
      // over white before the staff roll starts on solid black.
      g2.setColor(new Color(0, 0, 0, count_ * 20));
      g2.fillRect(0, 0, 544, 448);
    } else if (phase_ == PHASE_STAFFROLL) {   // スタッフロール
      Graphics2D g2 = (Graphics2D)graphics;
      g2.setColor(Color.black);
      g2.fillRect(0, 0, 544, 448);
      if (count_ < 50) {
        return;
      }
      int t = count_ - 50;
      // The "Staff" title fades in over 30 counts (alpha 15 up to 247), holds until t 120, then
      // fades out to 23 at t 149. For t 150–169, pos is negative (t 150 gives pos -20 and idx 0),
      // so nothing is drawn.
      if (t < 150) {    // 最初の開け
        if (t < 30) {
          g2.setColor(new Color(255, 255, 255, 15 + t * 8));
        } else if (t < 120) {
          graphics.setColor(Color.white);
        } else {
          t -= 120;
          g2.setColor(new Color(255, 255, 255, 255 - t * 8));
        }
        graphics.setFont(new Font("Serif", Font.PLAIN, 26));
        GraphicsFuncs.drawCenteringString(graphics, "Staff", 272, 224);
      } else {
        // Credit slot idx starts at t = 170 + idx × 340, and pos is the position inside that slot;
        // for example, t 900 gives idx 2 and pos 50.
        int pos = (t - 170) % 340;
        int idx = (t - 170) / 340;
        // Each slot loads its picture once, at pos 0, and flushes the one before it.
        if (pos == 0) {
          if (image_ != null) {
            image_.flush();
          }
          String s;
          if (idx == 10) {
            if (event_.getEventFlg(336) == 0) {
              s = "ending10.png";
            } else {
              // In slot 10, when event flag 336 is non-zero, the file number becomes 8 plus event
              // flag 338.
              s = "ending" + (idx - 2 + event_.getEventFlg(338)) + ".png";
            }
          } else {
            s = "ending" + idx + ".png";
          }
          image_ = ImageLoader.getInstance().loadImage("maze2/resource/image/" + s);
        }
        // The picture shows only for pos 40–320. The black overlay fades from alpha 220 at pos 40
        // to 25 at pos 79, then rises from 5 at pos 280 to 245 at pos 320.
        if (pos < 40 || pos > 320) {
          return;
        }
        graphics.drawImage(image_, 97, 14, applet_);
        if (pos < 80) {
          g2.setColor(new Color(0, 0, 0, 220 - (pos - 40) * 5));
          graphics.fillRect(97, 14, 350, 350);
        } else if (pos >= 280) {
          g2.setColor(new Color(0, 0, 0, 5 + (pos - 280) * 6));
          graphics.fillRect(97, 14, 350, 350);
        }
        String[] ss = new String[] { "Director", "Planner", "Map", "Trap",
                                     "Designer", "Programmer", "Producer",
                                     "Scenario", "Character", "Adviser",
                                     "Special Thanks" };
        // The role title has gone by pos 295, and the name below goes with it because both are
        // drawn after this return.
        if (pos >= 295) {
          return;
        }
        if (pos < 80) {
          g2.setColor(new Color(255, 255, 255, 15 + (pos - 40) * 6));
          graphics.setFont(new Font("Serif", Font.BOLD, 26));
          GraphicsFuncs.drawCenteringString(graphics, ss[idx], 272, 374);
        } else if (pos < 280) {
          graphics.setColor(new Color(255, 255, 255));
          graphics.setFont(new Font("Serif", Font.BOLD, 26));
          GraphicsFuncs.drawCenteringString(graphics, ss[idx], 272, 374);
        } else {
          // The title fades from alpha 235 at pos 280 to 11 at pos 294. A second copy grows by 4
          // points and rises 2 pixels each count, which makes the title appear to zoom away.
          g2.setColor(new Color(255, 255, 255, 235 - (pos - 280) * 16));
          graphics.setFont(new Font("Serif", Font.BOLD, 26));
          GraphicsFuncs.drawCenteringString(graphics, ss[idx], 272, 374);
          graphics.setFont(new Font("Serif", Font.BOLD, 26 + (pos - 280) * 4));
          GraphicsFuncs.drawCenteringString(graphics, ss[idx], 272, 374 - (pos - 280) * 2);
        }
        String s;
        // The name line picks one string for slots 0–6, "You" for slot 10 and another string for
        // slots 7–9.
        if (idx < 7) {
          s = "Kaito";
        } else if (idx == 10){
          s = "You";
        } else {
          s = "Sora";
        }
        // The name has no color of its own, so it fades in and out with the color set for the role
        // title.
        graphics.setFont(new Font("Serif", Font.PLAIN, 22));
        GraphicsFuncs.drawCenteringString(graphics, s, 272, 404);
        if (pos >= 280) {
          graphics.setFont(new Font("Serif", Font.PLAIN, 22 + (pos - 280) * 6));
          GraphicsFuncs.drawCenteringString(graphics, s, 272, 404 + (pos - 280) * 2);
        }
      }
    } else if (phase_ == PHASE_CALC_SCORE) {    // スコア計算
      graphics.setColor(Color.black);
      graphics.fillRect(0, 0, 544, 448);
      Graphics2D g2 = (Graphics2D)graphics;
      // The first 30 counts are black. From count 400 only the total is drawn, so t below never
      // exceeds 369.
      if (count_ < 30) {
        return;
      }
      if (count_ >= 400) {
        graphics.setColor(Color.white);
        // スコア計算結果
        graphics.setFont(new Font("Serif", Font.PLAIN, 28));
        GraphicsFuncs.drawCenteringString(graphics, "Total    " + score_, 272, 370);
        return;
      }
      // The header fades in over t 0–39, holds until t 319 and fades out over t 320–369.
      int t = count_ - 30;
      if (t < 40) {   // 開け
        g2.setColor(new Color(255, 255, 255, 15 + t * 6));
      } else if (t < 320 && 40 <= t) {  // 表示
        graphics.setColor(Color.white);
      } else if (t < 370 && 320 <= t) { // 閉じ
        g2.setColor(new Color(255, 255, 255, 250 - (t - 320) * 5));
      }
      // Your Score
      graphics.setFont(new Font("Serif", Font.BOLD, 32));
      GraphicsFuncs.drawCenteringString(graphics, "Your Score", 272, 40);
      graphics.drawLine(192, 56, 352, 56);
      // 各アイテム
      t -= 70;
      if (t < 0) {
        return;
      }
      graphics.setColor(Color.white);
      graphics.setFont(new Font("Serif", Font.PLAIN, 18));
      for (int i = 0; i < SCORE_ITEM_NOS.length; i++) {
        // Items fill two columns, with rows 44 pixels apart; for example, i 3 is drawn at x 358, y
        // 152.
        final int y = 108 + i / 2 * 44;
        final int x = 86 + (i % 2 == 0 ? 0 : 272);
        graphics.drawImage(itemImages_[i], x, y - 32, applet_);
        // Item 107 uses the title count instead of an item count, and a negative count is shown as
        // 0.
        int num = SCORE_ITEM_NOS[i] == 107 ? itemList_.getTitleNum() : itemList_.getItemNum(SCORE_ITEM_NOS[i]);
        if (num < 0) {
          num = 0;
        }
        // Each line shows count times points. The Total below prints score_ from game_.getScore(),
        // the sum of these lines.
        graphics.drawString("x" + num + " = " + (num * ITEM_SCORE[i]), x + 37, y);
      }
      // A black mask over the item area fades out over the first 50 counts and back in over t
      // 250–299, so the rows appear and disappear smoothly.
      if (t < 50) {   // 開け
        g2.setColor(new Color(0, 0, 0, 250 - t * 5));
        graphics.fillRect(0, 70, 544, 310);
      } else if (t < 300 && 250 <= t) { // 閉じ
        g2.setColor(new Color(0, 0, 0, 5 + (t - 250) * 5));
        graphics.fillRect(0, 70, 544, 310);
      }
      //total
      t -= 40;
      if (t < 0) {
        return;
      }
      if (t < 40) {   // 開け
        g2.setColor(new Color(255, 255, 255, 15 + t * 6));
      } else {
        graphics.setColor(Color.white);
      }
      // スコア計算結果
      graphics.setFont(new Font("Serif", Font.PLAIN, 28));
      GraphicsFuncs.drawCenteringString(graphics, "Total    " + score_, 272, 370);
    } else if (phase_ == PHASE_REGISTER_SCORE) {      // 登録するか
      graphics.setColor(Color.black);
      graphics.fillRect(0, 0, 544, 448);
      graphics.setColor(Color.white);
      // スコア計算結果
      graphics.setFont(new Font("Serif", Font.PLAIN, 28));
      GraphicsFuncs.drawCenteringString(graphics, "Total    " + score_, 272, 370);
      graphics.setFont(new Font("Serif", Font.PLAIN, 22));
      GraphicsFuncs.drawCenteringString(graphics, "スコアランキングに登録しますか？", 272, 205);
      GraphicsFuncs.drawCenteringString(graphics, "はい", 272, 240);
      GraphicsFuncs.drawCenteringString(graphics, "いいえ", 272, 270);
      int x = 200;
      int y = registerScore_ ? 240 : 270;
      // The selection mark sits at x 200, beside "はい" at y 240 or "いいえ" at y 270, following
      // registerScore_.
      _drawSelectMark(graphics, count_, x, y);
    } else if (phase_ == PHASE_END) {     // 終わり
      graphics.setColor(Color.black);
      graphics.fillRect(0, 0, 544, 448);
      Graphics2D g2 = (Graphics2D)graphics;
      // The text fades in from alpha 35 to 251 over the first 55 ticks, and out again over the
      // last 55 before the phase ends at 250.
      if (count_ < 55) {
        g2.setColor(new Color(255, 255, 255, 35 + count_ * 4));
      } else if (count_ > 194) {
        int t = count_ - 194;
        g2.setColor(new Color(255, 255, 255, 255 - t * 4));
      } else {
        graphics.setColor(Color.white);
      }
      graphics.setFont(new Font("Serif", Font.ITALIC, 32));
      GraphicsFuncs.drawCenteringString(graphics, "The End", 272, 204);
      graphics.setFont(new Font("Serif", Font.ITALIC, 14));
      GraphicsFuncs.drawCenteringString(graphics, "(c) Kaito, 2005", 272, 244);
    }
  }
  
  /**
   * イベントの終了
   */
  public void end() {
    super.end();
    game_.reset();
  }

  /**
   * 画像をフラッシュします。
   */
  public void flushImages() {
    if (image_ != null) {
      image_.flush();
    }
    // itemImages_ is only filled on entering the tally, so it is still null if the images are
    // flushed before then.
    if (itemImages_ != null) {
      for (int i = 0; i < itemImages_.length; i++) {
        itemImages_[i].flush();
      }
    }
  }
}
