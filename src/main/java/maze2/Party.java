/*
 * Walks a party of up to four characters over a grid of 32-pixel cells. setDir records the pressed
 * keys, and setNextCell acts only when the party's pixel position is at a cell centre: it can
 * start an event, or pick a direction, check the target cell, collect items, open doors and hand
 * out speeds. move then adds those speeds each frame. Followers each chase the member ahead of
 * them. The isEventDone_ flag makes an event cell fire once, and it is armed again only after the
 * party has moved.
 */
package maze2;

import maze2.event.GameEvent;

/** ・Ｐａｒｔｙ */
public final class Party
	implements GameVariables
{
	// ・キャラクタの基本スピード
	private static final int BASE_SPEED	= 4;

	/**
	 * Number of filled slots; slots 0 to partyNum_-1 hold members, and slot 0 is the leader whose
	 * position the others follow.
	 */
	private	int partyNum_;
	// ・パーティー
	private	GameCharacter[] party_;
	// ・パーティーの位置
	private	int x_, y_;
	// ・パーティーの方向
	private int	dir_;
	// ・パーティーの速度
	private	int spdX_, spdY_;
	// ・現在のいる場所（セル）
	private	int cellX_, cellY_;
	// ・前いた場所（セル）
	private	int oldCellX_, oldCellY_;
	// ・歩く速さ
	private	int walkSpeed_ = BASE_SPEED;
	// ・ユーザーの操作
	private	boolean up_, down_, left_, right_;
	// ・優先する入力方向（上下左右）
	private	int pri_;
	// ・イベントの処理が終わったか
	private	boolean isEventDone_;

	public Party()
	{
		// The leader and up to three followers; addPartyMember refuses an add once all are filled.
		party_ = new GameCharacter[4];
	}
	
	/**
	 * Pixel position, speed, direction and walk speed are kept as they were, so setXY or setCellXY
	 * must place the party again before it moves.
	 */
	public void initialize()
	{
		// 予約された方向は無し
		pri_ = -1;
		// イベントの処理を終えられる準備をしておく
		isEventDone_ = true;
		// マップの原点（左上）に置く
		cellX_ = 0;
		cellY_ = 0;
		// パーティメンバーを解放する
		for(int i = 0; i < partyNum_; i++)
		{
			if(party_[i] != null)
			{
				party_[i].delete(true);
			}
		}
		// Slots are not nulled; addPartyMember overwrites them by index.
		partyNum_ = 0;
	}

	//キャラを動かします
	public void move(GameMap map)
	{
		// ・パーティーの位置に速度を加える
		x_ += spdX_;
		// Because isEventDone_ is re-armed only while moving, an event that stopped the party
		// cannot fire again at that cell until the party has stepped off it.
		y_ += spdY_;
		// ・パーティーを移動する
		for(int i = 0; i < partyNum_; ++i) party_[i].move(map);
		// ・もし移動したなら
		if(spdX_ != 0 || spdY_ != 0)
		{
			// ・イベントの準備をする
			isEventDone_ = true;
		}
	}

	public void setNextCell(GameMaster master, Characters characters, GameEvent event,
							GameMap map, boolean markParty)
	{
		// ・セル内での位置
		int tx = x_ % 32;
		int ty = y_ % 32;

		//１セルきざみで移動
		// 32の倍数の場合
		if(tx == 0 || ty == 0)
		{
			// The mark leaves the previous cell once either axis reaches a cell edge; e.g. walking
			// right from x 16 at speed 4 gives 20, 24, 28, 32, and tx is 0 at the fourth step.
			map.removeCharacterObject(0x24000001, oldCellX_, oldCellY_);
		}

		// セルの中心か判定する
		if(tx != 16 || ty != 16) return;

		// ・イベントの範囲内にいるかチェックする
		if(event.isEventCell(cellX_, cellY_) && isEventDone_)
		{
			// Clearing the flag stops the same cell from firing again on the next frame while the
			// party stands still.
			isEventDone_ = false;
			// ・速度を０にする
			spdY_ = 0;
			spdX_ = 0;

			for(int i = 0; i < partyNum_; i++)
			{
				party_[i].setSpeed(0, 0);
			}
			// ・イベントを設定する
			event.setEvent(cellX_, cellY_);
			return;
		}

		// 移動中の場合はいったん停止する
		if(spdX_ != 0 || spdY_ != 0)
		{
			// 速度を初期化
			spdY_ = 0;
			// The party stops at every cell centre, so a new direction is chosen for each cell and
			// it stays put when no key is held.
			spdX_ = 0;

			for(int i = 0; i < partyNum_; i++)
			{
				party_[i].setSpeed(0, 0);
			}
		}

		//動く方向を決める
		int dir = _getNextDir();

		// 進む方向が無い場合、処理しない
		if(dir == -1) return;	//待機

		//次に移動するセル
		int nx = cellX_;
		int ny = cellY_;

		// Direction codes are 0 up, 2 right, 4 down, 6 left, with y growing downward.
		switch(dir)
		{
		case 0:
			spdY_ = -walkSpeed_; ny--;
			break;
		case 2:
			spdX_ = walkSpeed_; nx++;
			break;
		case 4:
			spdY_ = walkSpeed_; ny++;
			break;
		case 6:
			spdX_ = -walkSpeed_; nx--;
			break;
		default:
			// ・想定外の方向は処理しない
			return;
		}

		dir_ = dir;
		// The leader turns toward the chosen direction even when the move is then blocked.
		party_[0].setDir(dir_);

		//次に移動できるかどうか判断する
		if(map.isThroughable(nx, ny) || map.isObjectParty(nx, ny)
				||  map.isObjectItem(nx, ny) || map.isDoor(nx, ny))
		{
			//パーティ以外のオブジェクト
			if(map.isObjectItem(nx, ny))
			{
				// The item is collected and its removal queued before the party enters the cell.
				master.getItem(map.getObject(nx, ny));
				characters.setRemoval(nx, ny);
			}
			//ドア
			if(map.isDoor(nx, ny))
			{
				//ドアを開けることができた場合だけ処理を進める
				if(!master.openDoor(nx, ny))
				{
					// A door that will not open blocks the move; the cell stays the same and the
					// next centre check tries again.
					spdY_ = 0;
					spdX_ = 0;
					return;
				}
			}

			// ・前のセルの位置を記憶する
			oldCellX_ = cellX_;
			oldCellY_ = cellY_;

			// ・次のセルの位置を設定する
			cellX_= nx;
			cellY_= ny;
			
			// Only the leader gets the speed directly; followers get theirs from the position
			// comparison in _setPartyMemberNextCell.
			party_[0].setSpeed(spdX_, spdY_);

			//パーティモード時にメンバーの次のセルを設定する
			if(partyNum_ > 1)
			{
				//メンバーの次のセルを設定する
				_setPartyMemberNextCell();
			
				//パーティ位置を記録する
				if(markParty)
				{
					markPartyLocation(map);
				}
			}

			// The new cell is marked here; the old cell's mark is cleared later at the cell edge.
			map.setObject(0x24000001, cellX_, cellY_);
			
		} else
		{
			// ・移動しない
			spdY_ = 0;
			spdX_ = 0;
		}
	}

	/**
	 * The most recently pressed direction wins. Releasing it drops the priority only if it is the
	 * current one, and _getNextDir then falls back to a fixed order.
	 */
	public void setDir(int dir, boolean pushed)
	{
		if(pushed)
		{
			pri_ = dir;
		} else if(pri_ == dir)
		{
			pri_ = -1;
		}
		switch(dir)
		{
		case 0:
			up_ = pushed; break;
		case 4:
			down_ = pushed; break;
		case 6:
			left_ = pushed; break;
		case 2:
			right_ = pushed; break;
		default:
			break;
		}
	}

	/**
	 * ・パーティーメンバーの位置にマーキング
	 */
	public void markPartyLocation(GameMap map)
	{
		for(int i = 1; i < partyNum_; i++)
		{
			// Only followers are marked here, each under its own number; the leader's cell is
			// marked in setNextCell.
			map.setObject(party_[i].getNo(), party_[i].getCellX(), party_[i].getCellY());
		}
	}

	public void removePartyMark(GameMap map)
	{
		for(int i = 1; i < partyNum_; i++)
		{
			map.removeCharacterObject(party_[i].getNo(), party_[i].getCellX(), party_[i].getCellY());
			// A follower in mid-step may still be marked on either its current or its old cell, so
			// both are cleared.
			map.removeCharacterObject(party_[i].getNo(), party_[i].getOldCellX(), party_[i].getOldCellY());
		}
	}

	/**
	 * ・次にこの方向に行くという方向を返す
	 */
	private int _getNextDir()
	{
		// E.g. holding up and then pressing left gives 6; releasing left resets pri_, so up_ gives
		// 0.
		if(pri_ != -1) return pri_;

		if(up_) return 0;
		else if(down_) return 4;
		else if(left_) return 6;
		else if(right_) return 2;

		return -1;
	}

	public void resetInput()
	{
		right_ = false;
		left_ = false;
		down_ = false;
		up_ = false;
		pri_ = -1;
	}

	public void setWalkSpeedNumber(int num)
	{
		// Any nonzero number gives 8. Both 4 and 8 divide 16, so centres are hit exactly: from 16
		// at speed 8 the positions are 24, 32, 40, 48.
		walkSpeed_ = num == 0 ? BASE_SPEED : 8;
	}

	public int getWalkSpeedNumber()
	{
		// Any speed other than 4 reports 1.
		return walkSpeed_ == BASE_SPEED ? 0 : 1;
	}

	public int getWalkSpeed()
	{
		return walkSpeed_;
	}

	public int getPartyNum()
	{
		return partyNum_;
	}
	
	public void setDir(int dir)
	{
		// Stores the direction only; the leader's own facing is set separately, as load does.
		dir_ = dir;
	}

	public int getDir()
	{
		return dir_;
	}

	//パーティメンバーを先頭の位置と向きに合わせる
	public void setPartyXY()
	{
		//パーティ
		int x = party_[0].getX();
		int y = party_[0].getY();
		int dir = party_[0].getDir();

		for(int i = 1; i < partyNum_; i++)
		{
			party_[i].setDir(dir);
			party_[i].setXY(x, y);
		}
	}

	//パーティーメンバーのアニメーション
	private void _setPartyMemberNextCell()
	{
		// Each follower moves one cell toward the member ahead, with the x difference checked
		// first; e.g. follower at (16,16) and member ahead at (48,16) gives speed +walkSpeed_,
		// cell +1, direction 2.
		for(int i = 1; i < partyNum_; i++)
		{
			int x = party_[i].getX(), y = party_[i].getY();
			int cx = party_[i].getCellX(), cy = party_[i].getCellY();
			int px = party_[i-1].getX(), py = party_[i-1].getY();
			int dir;

			int spdX = 0, spdY = 0;

			if(x < px)			//右へ移動
			{
				spdX = walkSpeed_; cx++;
				dir = 2;
			} else if(x > px)	//左
			{
				spdX = -walkSpeed_; cx--;
				dir = 6;
			} else if(y < py)	//下
			{
				spdY = walkSpeed_; cy++;
				dir = 4;
			} else if(y > py)	//上
			{
				spdY = -walkSpeed_; cy--;
				dir = 0;
			}
			else continue;		//同じ座標の場合はキャラクタを進めない

			party_[i].setDir(dir);
			party_[i].setSpeed(spdX, spdY);
			//次のマスを設定する
			party_[i].setNextCell(cx, cy);
		}
	}

	/**
	 * Returns the new member's index; when the party is full it returns the count instead and
	 * leaves the character unchanged.
	 */
	public int addPartyMember(GameCharacter chara)
	{
		// パーティが満員の場合
		if(partyNum_ == party_.length)
		{
			System.err.println("Error: party is full.");
			return partyNum_;
		}
		// パーティメンバーとして追加する
		chara.setIsPartyMember(true);
		chara.resetWaitCount();
		party_[partyNum_] = chara;
		return partyNum_++;
	}

	public GameCharacter removePartyMember(GameCharacter chara)
	{
		// ・追加されているか検索する
		for(int i = 0; i < partyNum_; i++)
		{
			// もし見つかったらば
			if(party_[i] == chara)
			{
				// メンバーをひとり削除する
				partyNum_--;
				// 配列を先詰めする
				for(int j = i; j < partyNum_ && party_[j+1] != null; ++j)
				{
					party_[j] = party_[j+1];
					party_[j+1] = null;
				}
				chara.setIsPartyMember(false);
				return chara;
			}
		}
		// Null when the character is not in the party.
		return null;
	}

	public int compareOrder(GameCharacter chara1, GameCharacter chara2)
	{
		// Returns -1 when chara1 stands ahead of chara2, 1 when behind, and 0 when either is
		// absent or both are the same.
		int order1 = -1, order2 = -1;
		for(int i = 0; i < partyNum_; ++i)
		{
			if(party_[i] == chara1) order1 = i;
			if(party_[i] == chara2) order2 = i;
		}
		if(order1 == -1 || order2 == -1 || order1 == order2) return 0;
		return order1 > order2 ? 1 : -1;
	}

	public int getX()
	{
		return x_;
	}

	public int getY()
	{
		return y_;
	}

	public int getCellX()
	{
		return cellX_;
	}

	public int getCellY()
	{
		return cellY_;
	}

	public void setXY(int x, int y)
	{
		x_ = x;
		y_ = y;
		// The cell comes from the pixel by integer division, e.g. (80,48) gives cell (2,1); the
		// old cell is set the same so the edge removal clears the current mark.
		cellX_ = oldCellX_ = x_ / 32;
		cellY_ = oldCellY_ = y_ / 32;
		// A leader must already be in slot 0.
		party_[0].setXY(x, y);
		setPartyXY();
	}

	public void setCellXY(int cellX, int cellY)
	{
		// Cell (2,1) becomes (80,48), the cell centre that setNextCell waits for.
		setXY(cellX * 32 + 16, cellY * 32 + 16);
	}

	public int getDrawX()
	{
		return party_[0] != null ? party_[0].getDrawX() : -1;
	}
	
	public int getDrawY()
	{
		return party_[0] != null ? party_[0].getDrawY() : -1;
	}

	public void save(SaveData data)
	{
		// Only the cell and direction are stored, so load always puts the party back at a cell
		// centre.
		data.setPartyCellXY(cellX_, cellY_);
		data.setPartyDir(dir_);
	}
	
	public void load(SaveData data)
	{
		setCellXY(data.getPartyCellX(), data.getPartyCellY());
		setDir(data.getPartyDir());
		if(party_[0] != null)
		{
			party_[0].setDir(data.getPartyDir());
		}
	}

	public void flushImages()
	{
	}
	
}
