/*
 * Base of every event on the GameEvent stack. The stack calls initialize once when the event is
 * pushed, then run and paint each frame while it is on top, and forwards key presses to it. An
 * event finishes by calling eventEnd; the stack then removes it on its next run and calls end,
 * which by default only calls flushImages. The constructor copies references to the game's shared
 * parts so subclasses can use them directly.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;

import maze2.Characters;
import maze2.GameApplet;
import maze2.GameMap;
import maze2.GameMaster;
import maze2.GameVariables;
import maze2.ItemList;
import maze2.Light;
import maze2.MiniMap;
import maze2.Party;

/**
 * イベントの基底クラス
 */
public abstract class EventBase implements GameVariables {

	protected int eventNo_;
	protected GameEvent event_;
	protected GameApplet applet_;
	protected GameMaster game_;
	protected GameMap map_;
	protected Party party_;
	protected Characters characters_;
	protected MiniMap miniMap_;
	protected ItemList itemList_;
	protected Light light_;
	protected boolean isEnd_;
	/**
	 * true の間はマップを描かずイベントだけを描く
	 */
	private boolean isPaintEventOnly_;

	/**
	 * Leaves every reference null, so subclasses using it must set what they need themselves.
	 */
	public EventBase() {
	}

	public EventBase(int eventNo, GameEvent event, GameApplet applet) {
		eventNo_ = eventNo;
		event_ = event;
		applet_ = applet;
		game_ = event.getGameMaster();
		map_ = game_.getMap();
		party_ = game_.getParty();
		characters_ = game_.getCharacters();
		miniMap_ = game_.getMiniMap();
		itemList_ = game_.getItemList();
		light_ = game_.getLight();
	}

	public abstract void initialize();

	public abstract void run();

	public abstract void paint(Graphics g);

	public void decideKeyPressed() {
	}

	public void cancelKeyPressed() {
	}

	public void dirKeyPressed(int dir) {
	}

	public void flushImages() {
	}

	public void eventEnd() {
		isEnd_ = true;
	}

	public boolean isEnd() {
		return isEnd_;
	}

	/**
	 * スタックから外れる時に呼ばれる
	 */
	public void end() {
		flushImages();
	}

	protected void _setPaintEventOnly(boolean arg) {
		isPaintEventOnly_ = arg;
	}

	public boolean isPaintEventOnly() {
		return isPaintEventOnly_;
	}

	/**
	 * 選択カーソル (count で明るさが変わる右向きの三角)
	 */
	protected void _drawSelectMark(Graphics g, int count, int x, int y) {
		// Brightness rises and falls over 140 counts between 170 and 240: count 100 is folded to
		// 40, plus 170 gives 210.
		int gray = count % 140;
		if (gray >= 70) {
			gray = 140 - gray;
		}
		gray += 170;
		g.setColor(new Color(gray, gray, gray));
		// A right-pointing triangle 14 wide and 16 high, tipped at (x + 14, y).
		g.fillPolygon(new int[] { x, x + 14, x }, new int[] { y - 8, y, y + 8 }, 3);
	}

}
