/*
 * Keeps the event flags and a stack of running events, whose top alone runs, paints and gets key
 * input. Events are pushed either by number through setEvent(int), which picks the event class
 * from the top hex digit, or directly as objects. Finished events are popped at the start of run.
 * It also places the party mark on the map and moves the party to warp points taken from the map.
 */
package maze2.event;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.logging.Level;

import maze2.GameApplet;
import maze2.GameMaster;
import maze2.GameVariables;

/**
 * イベントフラグ、実行中のイベントのスタック、マップのイベントセル
 */
public final class GameEvent implements GameVariables {

	/**
	 * 4096 flags, enough for every 12-bit flag number taken from bits 8 to 19 of an object id.
	 */
	private static final int FLG_NUM = 0x1000;
	/**
	 * リセットしても消えないフラグ (スペシャルモード)
	 */
	private static final int SPECIAL_FLG = 1;

	private int[] eventFlg_ = new int[FLG_NUM];
	private ArrayList<EventBase> events_ = new ArrayList<EventBase>();
	private GameMaster game_;
	private GameApplet applet_;
	private int talkSpeed_;
	/**
	 * 次のマップで置くワープ地点 (無ければ 0)
	 */
	private int nextOrigin_;

	public GameEvent(GameMaster game) {
		game_ = game;
	}

	public void setApplet(GameApplet applet) {
		applet_ = applet;
	}

	public GameMaster getGameMaster() {
		return game_;
	}

	public void setTalkSpeed(int talkSpeed) {
		talkSpeed_ = talkSpeed;
	}

	/**
	 * 新しいゲーム: フラグ1以外を消す
	 */
	public void initialize() {
		setEventFlgs(new int[FLG_NUM]);
	}

	public int getEventFlg(int no) {
		return eventFlg_[no];
	}

	public void setEventFlg(int no, int value) {
		eventFlg_[no] = value;
	}

	public boolean isEventFlgOn(int no) {
		return eventFlg_[no] != 0;
	}

	public int[] getEventFlgs() {
		return eventFlg_;
	}

	/**
	 * フラグ1はプログラムが動いている間は消えない
	 */
	public void setEventFlgs(int[] eventFlg) {
		// Flag 1 is kept if set, and the given array is copied so later flag changes don't write
		// into it.
		int special = eventFlg_[SPECIAL_FLG];
		eventFlg_ = eventFlg.clone();
		if (special != 0) {
			eventFlg_[SPECIAL_FLG] = special;
		}
	}

	/**
	 * 番号からイベントを作って一番上に置く
	 */
	public void setEvent(int no) {
		EventBase event;
		// Kind 0 holds fixed system events, 2 talk, 3 giving items and 4 map changes; anything
		// else is logged and ignored.
		switch (no >>> 28) {
		case 0:
			if (no == 0x01000001) {
				event = new OpeningEvent(this, applet_);
			} else if (no == 0x01000003) {
				event = new GameoverEvent(this, applet_);
			} else if (no == 0x01000004) {
				event = new EndingEvent(this, applet_);
			} else if (no == 0x0100000A) {
				event = new SaveEvent(this, applet_);
			} else {
				event = null;
			}
			break;
		case 2:
			event = new TalkEvent(no, this, applet_, talkSpeed_);
			break;
		case 3:
			event = new GiveItemEvent(no, this, applet_);
			break;
		case 4:
			event = new MapChangeEvent(no, this, applet_);
			break;
		default:
			event = null;
			break;
		}
		if (event == null) {
			LOGGER.logp(Level.WARNING, "GameEvent", "setEvent()", "unknown event " + Integer.toHexString(no));
			return;
		}
		setEvent(event);
	}

	public void setEvent(EventBase event) {
		events_.add(event);
		// The event is pushed before initialize, so isEventRunning is already true while it sets
		// itself up.
		event.initialize();
	}

	/**
	 * パーティの乗ったセルのイベント
	 */
	public void setEvent(int x, int y) {
		setEvent(game_.getMap().getEvent(x, y));
	}

	public boolean isEventCell(int x, int y) {
		return game_.getMap().getEvent(x, y) != 0;
	}

	public boolean isEventRunning() {
		return !events_.isEmpty();
	}

	/**
	 * 終わったイベントを上から外し、残った一番上のイベントを動かす
	 * @return イベントを動かしたなら true
	 */
	public boolean run() {
		// Popping goes from the top down, and the size check keeps the index valid if an end call
		// shrinks the list. Only the top is run; events below it wait.
		for (int i = events_.size() - 1; i >= 0; i--) {
			if (i < events_.size() && events_.get(i).isEnd()) {
				events_.remove(i).end();
			}
		}
		if (events_.isEmpty()) {
			return false;
		}
		_top().run();
		return true;
	}

	private EventBase _top() {
		return events_.get(events_.size() - 1);
	}

	public boolean isPaintEventOnly() {
		return isEventRunning() && _top().isPaintEventOnly();
	}

	public void paint(Graphics g) {
		if (isEventRunning()) {
			_top().paint(g);
		}
	}

	public void decideKeyPressed() {
		if (isEventRunning()) {
			_top().decideKeyPressed();
		}
	}

	public void cancelKeyPressed() {
		if (isEventRunning()) {
			_top().cancelKeyPressed();
		}
	}

	public void dirKeyPressed(int dir) {
		if (isEventRunning()) {
			_top().dirKeyPressed(dir);
		}
	}

	/**
	 * 全イベントを終える
	 */
	public void endAll() {
		// The stack is cleared before any end call, so end handlers see no running events; events
		// are ended top first.
		ArrayList<EventBase> events = new ArrayList<EventBase>(events_);
		events_.clear();
		for (int i = events.size() - 1; i >= 0; i--) {
			events.get(i).end();
		}
	}

	/**
	 * パーティのいるセルに印を付ける
	 */
	public void setPartyMark() {
		// 0x24000001 is a kind 2 id with the party bit set, so the map reports it as the party and
		// Characters.setup makes no sprite for it.
		game_.getMap().setObject(0x24000001, game_.getParty().getCellX(), game_.getParty().getCellY());
		game_.getParty().markPartyLocation(game_.getMap());
	}

	/**
	 * ワープ地点 no >> 8 にパーティを置く (now が false なら次の setupMap で)
	 */
	public void setPartyOriginAtNextMap(int no, boolean now) {
		// The event number shifted right by 8 gives the warp number.
		nextOrigin_ = no >> 8;
		if (now) {
			// The old mark is cleared only if still present, then the party moves at once.
			game_.getMap().removeCharacterObject(0x24000001, game_.getParty().getCellX(), game_.getParty().getCellY());
			takeNextOrigin();
		}
	}

	/**
	 * 予約されたワープ地点にパーティを置く
	 */
	public void takeNextOrigin() {
		// 0 means nothing is reserved, so warp number 0 can't be used this way.
		if (nextOrigin_ == 0) {
			return;
		}
		game_.getParty().setCellXY(game_.getMap().getWarpX(nextOrigin_), game_.getMap().getWarpY(nextOrigin_));
		// Cleared so the reservation is applied only once.
		nextOrigin_ = 0;
		setPartyMark();
		game_.setEyeXY(game_.getParty().getX(), game_.getParty().getY());
	}

}
