package maze2;

import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;

/**
 * アイテム管理
 */
public final class ItemList implements GameVariables {

	/**
	 * アイテムの数
	 */
	public static final short ITEM_NUM = 123;

	/**
	 * 汎用アイテムの数
	 */
	public static final int GENERAL_ITEM_NUM = 24;
	/**
	 * イベントアイテムの数
	 */
	public static final int EVENT_ITEM_NUM = 82;
	/**
	 * 称号数
	 */
	public static final int TITLE_ITEM_NUM = 16;

	/**
	 * アイテムNo.
	 */
	public static final int GENERAL_ITEM_PTR = 0;
	/**
	 * Item numbers are 1-based: general 1..24, event 25..106, titles 107..122; arrays use itemNo -
	 * 1.
	 */
	public static final int EVENT_ITEM_PTR = GENERAL_ITEM_PTR + GENERAL_ITEM_NUM;
	public static final int TITLE_ITEM_PTR = EVENT_ITEM_PTR + EVENT_ITEM_NUM;

	/**
	 * アイテムの所持数
	 */
	private short[] itemNum_;

	private ArrayList<Integer> eventItemOrder_;

	private ItemListFrame itemListFrame_;

	/**
	 * コンストラクタ
	 */
	public ItemList(GameMaster gameMaster) {

		// Counts stay 0 until initialize() marks every item as never obtained.
		itemNum_ = new short[ITEM_NUM];
		itemListFrame_ = new ItemListFrame(gameMaster, this);
		eventItemOrder_ = new ArrayList<Integer>();

	}

	/**
	 * 初期化
	 */
	public void initialize() {

		for (int i = 0; i < ITEM_NUM; i++) {
			// -1 means never obtained; 0 means obtained and then used up.
			itemNum_[i] = -1;
		}
		eventItemOrder_.clear();
		
		itemListFrame_.initialize(itemNum_);

	}

	/**
	 * アイテムリストの領域に取得アイテムの画像を表示させる
	 */
	public void initBeforeLoop() {
		itemListFrame_.setItemImages();
	}

	/**
	 * アプレット設定
	 * @param applet
	 */
	public void setApplet(GameApplet applet) {
		itemListFrame_.setApplet(applet);
	}
	
	/**
	 * 表示設定
	 * @param arg 表示するかどうか
	 */
	public void setVisible(boolean arg){
		itemListFrame_.setVisible(arg);
	}

	/**
	 * アイテムを手に入れる
	 * @param itemNo アイテム番号
	 */
	public void addItem(int itemNo) {

		// The first acquisition lifts -1 to 0 so the count starts from 1.
		if (itemNum_[itemNo - 1] == -1) { itemNum_[itemNo - 1] = 0; }
		itemNum_[itemNo - 1]++;
		itemListFrame_.update(itemNo - 1, itemNum_[itemNo - 1]);
		// Only numbers 25..106 are recorded; each acquisition adds one entry, so duplicates are
		// kept in order.
		if (EVENT_ITEM_PTR + 1 <= itemNo && itemNo <= TITLE_ITEM_PTR) {
			eventItemOrder_.add(new Integer(itemNo));
		}

	}

	/**
	 * 所持しているアイテムを消す
	 * @param itemNo アイテム番号
	 */
	public void subItem(int itemNo) {
		if (itemNum_[itemNo - 1] <= 0) return;
		itemNum_[itemNo - 1]--;
		itemListFrame_.update(itemNo - 1, itemNum_[itemNo - 1]);
		// Passing an Integer calls remove(Object), dropping the first matching entry rather than
		// removing by index; items not in the list leave it unchanged.
		eventItemOrder_.remove(new Integer(itemNo));
	}

	/**
	 * アイテムを所持しているかどうかを返す
	 * @param itemNo アイテム番号
	 * @return アイテムを所持しているなら true、
	 *         アイテムを所持していないなら false
	 */
	public boolean hasItem(int itemNo) {
		// Both -1 and 0 count as not held.
		return (itemNum_[itemNo - 1] > 0);
	}

	/**
	 * アイテムの数を返す
	 * @param itemNo アイテム
	 * @return アイテムの数
	 */
	public int getItemNum(int itemNo) {
		// Only the low 8 bits select the item, so 0x105 reads item 5.
		return itemNum_[(itemNo & 0xff) - 1];
	}


	/**
	 * 称号数を返す
	 */
	public int getTitleNum(){
		int num = 0;
		for(int i = 0;i < TITLE_ITEM_NUM;i++){
			if(hasItem(TITLE_ITEM_PTR + i + 1)){
				num++;
			}
		}
		return num;
	}

	/**
	 * ウィンドウの場所を返す
	 */
	public Point getLocation(){
		return itemListFrame_.getLocation();
	}

	/**
	 * ウィンドウの場所を設定する
	 * @param p
	 */
	public void setLocation(Point p){
		itemListFrame_.setLocation(p);
	}

	/**
	 * データを保存
	 * @param saveData
	 */
	public void save(SaveData saveData) {

		saveData.setItemNum(itemNum_);
		saveData.setEventItemOrder(eventItemOrder_);

	}

	/**
	 * データを読み込む
	 * @param saveData
	 */
	public void load(SaveData saveData) {

		short[] itemNum = saveData.getItemNum();
		// The saved array needs at least ITEM_NUM entries.
		for (int i = (ITEM_NUM - 1); i >= 0; i--) {
			itemNum_[i] = itemNum[i];
		}
		// Takes the saved list in place of the current one.
		eventItemOrder_ = saveData.getEventItemOrder();
		// Refreshes the window so it shows the loaded counts.
		itemListFrame_.initialize(itemNum_);

	}

	/**
	 * アイテムイメージを取得
	 * @param index インデックス
	 * @param image イメージ
	 * @return イメージ
	 */
	public Image getItemImage(int index, Image image){
		return itemListFrame_.getItemImage(index, image);
	}

	/**
	 * アイテム名を返す
	 * @param itemNo
	 */
	public String getEventItemName(int itemNo) {

		// Names cover 25..103 only; any other number gives null.
		switch (itemNo) {

		case (25): // 名誉勲章
			return "名誉勲章";

		case (26): // 裏切りの剣
			return "裏切りの剣";

		case (27): // 魔法使いの杖
			return "魔法使いの杖";

		case (28): // 氷の瞳
			return "氷の瞳";

		case (29): // 英雄の剣
			return "英雄の剣";

		case (30): // 英雄のマント
			return "英雄のマント";

		case (31): // 英雄の冠
			return "英雄の冠";

		case (32): // 悪の心
			return "悪の心";

		case (33): // 大将のひげ
			return "大将のひげ";

		case (34): // 将軍のかぶと
			return "将軍のかぶと";

		case (35): // 設計図のメモ
			return "設計図のメモ";

		case (36): // 魔封じのインク
			return "魔封じのインク";

		case (37): // 封印のつぼ
			return "封印のつぼ";

		case (38): // 鉛の爪
			return "鉛の爪";

		case (39): // 猛毒の息
			return "猛毒の息";

		case (40): // 蛇の舌
			return "蛇の舌";

		case (41): // 白キノコ
			return "白キノコ";

		case (42): // 黄金の像
			return "黄金の像";

		case (43): // ダイヤモンド
			return "ダイヤモンド";

		case (44): // 灰キノコ
			return "灰キノコ";

		case (45): // 青銅の像
			return "青銅の像";

		case (46): // トパーズ
			return "トパーズ";

		case (47): // 赤キノコ
			return "赤キノコ";

		case (48): // 大理石の像
			return "大理石の像";

		case (49): // ルビー
			return "ルビー";

		case (50): // 黒キノコ
			return "黒キノコ";

		case (51): // 鋼鉄の像
			return "鋼鉄の像";

		case (52): // 黒真珠
			return "黒真珠";

		case (53): // 千年樹の葉
			return "千年樹の葉";

		case (54): // 幸せの人形
			return "幸せの人形";

		case (55): // おもちゃの剣
			return "おもちゃの剣";

		case (56): // 吸血草の葉
			return "吸血草の葉";

		case (57): // わら人形
			return "わら人形";

		case (58): // 暗殺者の剣
			return "暗殺者の剣";

		case (59): // 満月の石
			return "満月の石";

		case (60): // 金色の小瓶
			return "金色の小瓶";

		case (61): // 賢さの指輪
			return "賢さの指輪";

		case (62): // 狂彗星の石
			return "狂彗星の石";

		case (63): // 茶色の小瓶
			return "茶色の小瓶";

		case (64): // なまけものの指輪
			return "なまけものの指輪";

		case (65): // 銀のペンダント
			return "銀のペンダント";

		case (66): // おでかけバッグ
			return "おでかけバッグ";

		case (67): // 毛皮のコート
			return "毛皮のコート";

		case (68): // 羊
			return "羊";

		case (69): // リュック
			return "リュック";

		case (70): // ペットフード
			return "ペットフード";

		case (71): // 風船ガム
			return "風船ガム";

		case (72): // 合体ロボット
			return "合体ロボット";

		case (73): // お医者セット
			return "お医者セット";

		case (74): // ペロペロキャンディ
			return "ペロペロキャンディ";

		case (75): // ラジコンカー
			return "ラジコンカー";

		case (76): // お化粧セット
			return "お化粧セット";

		case (77): // 始まりの笛
			return "始まりの笛";

		case (78): // ますい針
			return "ますい針";

		case (79): // 古パイプ
			return "古パイプ";

		case (80): // 楽譜
			return "楽譜";

		case (81): // 毒針
			return "毒針";

		case (82): // 老眼鏡
			return "老眼鏡";

		case (83): // 懐中時計
			return "懐中時計";

		case (84): // コッペパン
			return "コッペパン";

		case (85): // くつひも
			return "くつひも";

		case (86): // ゆううつホイホイ
			return "ゆううつホイホイ";

		case (87): // 古いピアノ
			return "古いピアノ";

		case (88): // 子守唄
			return "子守唄";

		case (89): // あの日の思い出
			return "あの日の思い出";

		case (90): // 革張りの手帳
			return "革張りの手帳";

		case (91): // 金の延べ棒
			return "金の延べ棒";

		case (92): // 桜色の風
			return "桜色の風";

		case (93): // 鍵のかからない手錠
			return "鍵のかからない手錠";

		case (94): // 魔人の毒消し
			return "魔人の毒消し";

		case (95): // 紙風船
			return "紙風船";

		case (96): // 紙ヒコーキ
			return "紙ヒコーキ";

		case (97): // 若き心
			return "若き心";

		case (98): // 猫印のくつ下
			return "猫印のくつ下";

		case (99): // ショートケーキ
			return "ショートケーキ";

		case (100): // 竜のお守り
			return "竜のお守り";

		case (101): // 子猫印のスカーフ
			return "子猫印のスカーフ";

		case (102): // リンゴ
			return "リンゴ";

		case (103): // 虎のお守り
			return "虎のお守り";

		default:
			return null;

		}

	}

	/**
	 * 入手順に並んだイベントアイテムリストを返す
	 */
	public ArrayList<Integer> getEventItemOrder() {
		// This is the live list, so callers' changes alter the held order.
		return eventItemOrder_;
	}

	/**
	 *  画像開放
	 */
	public void flushImages() {
		itemListFrame_.flushImages();
	}


}
