/*
 * Shows a save window over the game and writes the game state to one of SAVE_MAX slot files, plus
 * a header that lists each slot's floor and save time. run() animates the window open and closed
 * by changing height_, and the key handlers only act in the select phase. In that phase dataIdx_
 * runs from 0 to SAVE_MAX, and SAVE_MAX is the cancel row. getSaveDataInfos reads the header and
 * is also used by OpeningEvent to list slots, while loadSaveData reads a slot file back.
 * initialize() must fill saveDataInfos_ before a save, because _writeSaveHeader copies the other
 * slots' entries from it.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;

import jp.ne.sk_mine.util.GraphicsFuncs;
import jp.ne.sk_mine.util.StringFuncs;

import maze2.GameApplet;
import maze2.SaveData;

import useful.Useful;

/**
 * セーブイベント
 */
public final class SaveEvent extends EventBase{

  //セーブデータの最大数
  public static final int SAVE_MAX = 8;

  /**
   * The same relative path is read through Useful.getResourceStrs and written through
   * FileOutputStream.
   */
  public static final String SAVE_HEADER_FILE = "data/save_header.jobj";

  //フェーズ
  //   0:開く
  private static final int PHASE_OPEN = 0;
  //   1:選択
  private static final int PHASE_SELECT = 1;
  //   2:閉じる
  private static final int PHASE_CLOSE = 2;   

  //本体ウィンドウの幅の最大値
  private static final int WIDTH_MAX = 440;
  /**
   * Vertical distance between slot rows, shared by the text and the cursor.
   */
  private static final int ROW_HEIGHT = 30;
  //本体ウィンドウの高さの最大値
  private static final int HEIGHT_MAX = 360;

  /**
   * Left x of the slot list text.
   */
  private static final int BASE_X = 112;

  //セーブ番号
  private int dataIdx_;

  //フェーズ
  private int phase_;

  //高さ
  private int height_;

  //現在保存中か
  private boolean saving_;

  //保存処理が終了したかどうか
  private boolean saveFinished_;

  //保存処理に失敗した場合はtrue
  private boolean saveFailed_;

  //カーソルカウンタ
  private int cursorCount_;

  /**
   * Raw floor and date per slot as read from the header. Entries stay null where a slot could not
   * be parsed, and _writeSaveHeader then writes that slot as empty.
   */
  private String[][] saveDataInfos_;

  private String[][] saveDataInfoStrs_;

  /**
   * コンストラクタ
   * @param event
   * @param applet
   */
  public SaveEvent(GameEvent event, GameApplet applet) {
    super(0x0100000A, event, applet);
  }

  @Override
  public void initialize(){
    saveDataInfos_ = new String[SAVE_MAX][2];
    saveDataInfoStrs_ = new String[SAVE_MAX][2];
    getSaveDataInfos(saveDataInfos_, saveDataInfoStrs_, null);
  }

  /**
   * セーブデータのヘッダ情報をファイルから取得する
   * @param infos 詳細情報
   * @param infoStrs 情報(表示用)
   * @param indices データが存在する番号にtrueを設定する
   * @return 存在するデータの数
   */
  public int getSaveDataInfos(String[][] infos, String[][] infoStrs, boolean[] indices){
    int count = 0;
    //セーブヘッダファイルを読み込む
    int i = 0;
    try{
      String[] saveInfos = Useful.getResourceStrs(SAVE_HEADER_FILE);
      for(i = 0; i < SAVE_MAX; ++i){
        // A header entry holds a floor and a date separated by a comma.
        StringTokenizer token = new StringTokenizer(saveInfos[i], ",");
        //エラー対応
        if(token.countTokens() < 2 && infoStrs != null){
          //NG
          infoStrs[i][0] = "--階";
          infoStrs[i][1] = "セーブ日時：--";
        }else{
          //OK
          //      0:階層
          String info = token.nextToken();
          if(infos != null) infos[i][0] = info;
          if(infoStrs != null) infoStrs[i][0] = StringFuncs.getFilledString(info, 2, ' ') + "階";
          //      1:セーブ日時
          String date = token.nextToken();
          if(infos != null) infos[i][1] = date;
          if(infoStrs != null) infoStrs[i][1] = "セーブ日時：" + date;
          if(indices != null) indices[i] = true;
          // Only fully parsed slots are counted and marked in indices.
          ++count;
        }
      }
    }catch(Exception e){
      // Any exception raised while reading or parsing, such as the header holding fewer than
      // SAVE_MAX entries, blanks the display strings from the failing slot onward. Earlier slots
      // keep their values and their count.
      if(infoStrs != null){
        for(; i < SAVE_MAX; ++i){
          infoStrs[i][0] = "--階";
          infoStrs[i][1] = "セーブ日時：--";
        }
      }
    }
    return count;
  }

  /**
   * セーブデータをロードする
   * @param dataNo セーブデータ番号
   * @param infos ヘッダ情報
   * @return ロードしたセーブデータ(失敗時はnull)
   */
  public SaveData loadSaveData(int dataNo, String[][] infos){
    // Any exception while opening, reading or casting the slot file is logged as a warning and
    // yields null, which OpeningEvent treats as a load failure.
    SaveData saveData = null;
    try{
      FileInputStream in = new FileInputStream("data/save" + dataNo + ".dat");
      try{
        ObjectInputStream reader = new ObjectInputStream(in);
        saveData = (SaveData)reader.readObject();
        reader.close();
      }finally{
        in.close();
      }
    }catch(Exception e){
      LOGGER.logp(Level.WARNING, getClass().getSimpleName(), "loadSaveData()", e.getMessage());
    }
    return saveData;
  }

  /**
   * 決定キー処理
   */
  @Override
  public void decideKeyPressed(){
    if(phase_ == PHASE_SELECT){
      // dataIdx_ equal to SAVE_MAX is the cancel row, which just closes the window.
      if(dataIdx_ == SAVE_MAX){
        //キャンセル
        phase_ = PHASE_CLOSE;
      }else if(!saving_){
        //保存中
        saving_ = true;
        //セーブデータの内容を取得する
        SaveData saveData = game_.getSaveData(dataIdx_);
        try{
          //セーブヘッダを書き換える
          _writeSaveHeader(dataIdx_, saveData, saveDataInfos_);
          //指定番号に応じたセーブデータファイルを出力する
          FileOutputStream out = new FileOutputStream("data/save" + dataIdx_ + ".dat");
          try{
            ObjectOutputStream writer = new ObjectOutputStream(out);
            writer.writeObject(saveData);
            writer.close();
          }finally{
            out.close();
          }
          // saving_ also stays true after success, so the next decide key reaches the finished
          // branch.
          saveFinished_ = true;
        }catch(Exception e){
          // saving_ stays true, so the failure message is shown and the next decide key ends here.
          saveFailed_ = true;
          saveFinished_ = true;
        }
      }else if(saveFinished_){
        eventEnd();
        if(!saveFailed_){
          //保存に成功した場合のみゲームをリセットする
          game_.reset();
        }
      }
    }
  }

  /**
   * キャンセルキー処理
   */
  @Override
  public void cancelKeyPressed(){
    // Cancel is ignored once saving has begun, so the result message can only be left with the
    // decide key.
    if(phase_ != PHASE_CLOSE && !saving_){
      //イベントを閉じる
      phase_ = PHASE_CLOSE;
    }
  }

  /**
   * 方向キー処理(0:上 4:下)
   * @param dir
   */
  @Override
  public void dirKeyPressed(int dir){
    if(phase_ == PHASE_SELECT){
      switch(dir){
        case 0:
          // Up from 0 wraps to the cancel row SAVE_MAX, and down from SAVE_MAX wraps to 0, giving
          // SAVE_MAX+1 cursor positions.
          --dataIdx_;
          if(dataIdx_ < 0){
            dataIdx_ = SAVE_MAX;
          }
          applet_.playSound("select");
          break;
        case 4:
          ++dataIdx_;
          if(dataIdx_ > SAVE_MAX){
            dataIdx_ = 0;
          }
          applet_.playSound("select");
          break;
      }
    }
  }

  @Override
  public void run(){
    // Opening grows height_ by 36 per tick: after 10 ticks it is exactly 360, on the 11th it
    // reaches 396, is clamped to HEIGHT_MAX, and selection begins.
    if(phase_ == PHASE_OPEN){
      //開く
      height_ += 36;
      if(height_ > HEIGHT_MAX){
        //選択モードへ移行
        height_ = HEIGHT_MAX;
        phase_ = PHASE_SELECT;
      }
    }else if(phase_ == PHASE_CLOSE){
      //閉じる
      height_ -= 36;
      if(height_ < 0){
        eventEnd();
      }
    }
  }

  /**
   * セーブデータヘッダを書き換える
   * @param saveIdx セーブデータ番号
   */
  private static void _writeSaveHeader(final int saveIdx, final SaveData saveData, String[][] infos) throws IOException{
    // Builds every entry afresh. The chosen slot gets floor+1 and the current time, e.g. floor
    // index 4 is written as 5 followed by the date. Other slots copy their old floor and date, and
    // slots with no known floor are written empty.
    String[] saveInfos = new String[SAVE_MAX];
    StringBuffer buff = new StringBuffer(64);
    for(int i = 0; i < SAVE_MAX; ++i){
      if(i == saveIdx){
        //セーブ階層、セーブ日時を登録する
        if(saveData == null){
          //セーブデータがない
          buff.append("");
        }else{
          buff.append(saveData.getFloor() + 1).append(',').append(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
        }
      }else{
        if(infos[i][0] == null){
          //登録なし
          buff.append("");
        }else{
          //登録あり
          buff.append(infos[i][0]).append(',').append(infos[i][1]);
        }
      }
      saveInfos[i] = buff.toString();
      buff.delete(0, buff.length());
    }
    // The whole array is serialized as one object, replacing the previous header file.
    FileOutputStream file = new FileOutputStream(SAVE_HEADER_FILE);
    try{
      ObjectOutputStream out = new ObjectOutputStream(file);
      out.writeObject(saveInfos);
      out.close();
    }finally{
      file.close();
    }
  }

  @Override
  public void paint(Graphics graphics){
    if(isEnd()) return;
    //ウィンドウを描画する
    _drawWindow(graphics);
    if(phase_ == PHASE_SELECT){
      graphics.setColor(Color.white);
      graphics.setFont(EVENT_FONT);
      if(!saving_){
        // Layout: the title is at 64 and the hint at 94. Slot row i has its baseline at 143+30i,
        // and the cancel row is at 383, while the cursor uses the row top at 134+30i.
        int h = 64;
        GraphicsFuncs.drawCenteringString(graphics, "ゲームの状態を保存します", 272, h);
        graphics.setFont(new Font("Serif", Font.PLAIN, 14));
        GraphicsFuncs.drawCenteringString(graphics, "セーブ番号を選んで決定キーを押してください", 272, h + 30);
        graphics.setFont(new Font("Monospaced", Font.PLAIN, 14));

        //セーブ一覧
        for(int i = 0; i < SAVE_MAX; ++i){
          graphics.drawString("No. " + (i + 1) + "  " + saveDataInfoStrs_[i][0] + "  " + saveDataInfoStrs_[i][1], BASE_X, h + 70 + i * ROW_HEIGHT + 9);
        }
        graphics.drawString("キャンセル", BASE_X, h + 70 + SAVE_MAX * ROW_HEIGHT + 9);
        //選択カーソル
        int dy = h + 70 + dataIdx_ * ROW_HEIGHT;
        // cursorCount_ advances once per painted frame while the list is shown.
        _drawSelectMark(graphics, cursorCount_++, 82, dy);
      }else{
        // After decide, the list is replaced by the saving status, then by the success or failure
        // message.
        if(!saveFinished_){
          GraphicsFuncs.drawCenteringString(graphics, "セーブ中...", 272, 224);
        }else{
          if(saveFailed_){
            GraphicsFuncs.drawCenteringString(graphics, "セーブに失敗しました", 272, 224);
          }else{
            GraphicsFuncs.drawCenteringString(graphics, "セーブ完了", 272, 224 - 20);
            graphics.setFont(new Font("Serif", Font.PLAIN, 14));
            GraphicsFuncs.drawCenteringString(graphics, "何かキーを押すとタイトル画面に戻ります", 272, 224 + 20);
          }
        }
      }
    }
  }

  /**
   * ウィンドウを描画する
   * @param graphics
   */
  private void _drawWindow(Graphics graphics){

    // The window is 440 wide and centred at x 52, and it is centred vertically around y 224. At
    // full height 360 it spans y 44 to 404.
    int x = (544 - WIDTH_MAX) / 2;
    int y = 224 - height_ / 2;
    Graphics2D g2 = (Graphics2D)graphics;

    //外枠
    graphics.setColor(Color.white);
    graphics.drawRoundRect(x + 1, y + 1, WIDTH_MAX - 2, height_ - 2, 8, 8);
    graphics.drawRoundRect(x + 2, y + 2, WIDTH_MAX - 4, height_ - 4, 8, 8);
    graphics.drawRoundRect(x + 3, y + 2, WIDTH_MAX - 4, height_ - 4, 7, 7);
    graphics.drawRoundRect(x + 2, y + 2, WIDTH_MAX - 4, height_ - 4, 6, 6);

    //内部グラデーション
    g2.setPaint(new GradientPaint(7.0F, y + 3, new Color(0, 0xA0, 0), 7.0F, y + height_ - 3, new Color(0, 0x64, 0)));
    graphics.fillRoundRect(x + 3, y + 3, (WIDTH_MAX - 6), height_ - 6, 8, 8);

    //外枠
    graphics.setColor(Color.lightGray);
    graphics.drawRoundRect(x, y, WIDTH_MAX, height_, 8, 8);
    graphics.drawRoundRect(x + 3, y + 3, (WIDTH_MAX - 6), height_ - 6, 8, 8);

    // Clears the gradient paint set above.
    g2.setPaint(null);    
  }
}
