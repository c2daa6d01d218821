/*
 * Plain serializable snapshot of a game: floor and map number, party cell and facing, item counts
 * and event item order, event flags and remaining time. GameMaster fills it in getSaveData and
 * reads it back in loadSaveData, while the party and item list write and read their own fields.
 */
package maze2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * セーブデータ
 */
public final class SaveData implements Serializable {

	/**
	 * Fixed, so saved data stays readable as long as the fields keep their names and types.
	 */
	static final long serialVersionUID = 0L;

	private int floor_;
	private int mapNo_;
	private int partyCellX_, partyCellY_;
	private int partyDir_;
	private short[] itemNum_;
	private ArrayList<Integer> eventItemOrder_;
	/**
	 * Event flag values, one per flag number.
	 */
	private int[] eventFlg_;
	/**
	 * 残り時間 (フレーム数)
	 */
	private int time_;

	public void setFloor(int floor) {
		floor_ = floor;
	}

	public int getFloor() {
		return floor_;
	}

	public void setMapNo(int mapNo) {
		mapNo_ = mapNo;
	}

	public int getMapNo() {
		return mapNo_;
	}

	public void setPartyCellXY(int x, int y) {
		partyCellX_ = x;
		partyCellY_ = y;
	}

	public int getPartyCellX() {
		return partyCellX_;
	}

	public int getPartyCellY() {
		return partyCellY_;
	}

	public void setPartyDir(int dir) {
		partyDir_ = dir;
	}

	public int getPartyDir() {
		return partyDir_;
	}

	public void setItemNum(short[] itemNum) {
		itemNum_ = itemNum;
	}

	public short[] getItemNum() {
		return itemNum_;
	}

	public void setEventItemOrder(ArrayList<Integer> eventItemOrder) {
		eventItemOrder_ = eventItemOrder;
	}

	public ArrayList<Integer> getEventItemOrder() {
		return eventItemOrder_;
	}

	public void setEventFlg(int[] eventFlg) {
		eventFlg_ = eventFlg;
	}

	public int[] getEventFlg() {
		return eventFlg_;
	}

	public void setTime(int time) {
		time_ = time;
	}

	public int getTime() {
		return time_;
	}

}
