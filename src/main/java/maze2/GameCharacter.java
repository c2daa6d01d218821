/*
 * Moves and draws one map character on a grid of 32-pixel cells, keeping its pixel position, its
 * current and previous cell, its speed, its facing and an animation counter. setImageForMap must
 * run before paint: it cuts frames from a sprite sheet that is cached per character number and
 * shared by all instances. Each tick, moveTo picks and reserves the next cell, but only when the
 * character stands at a cell center. move then advances the pixels and frees the old cell.
 * calcDrawXY then paint render the chosen frame.
 */
package maze2;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.HashMap;

import jp.ne.sk_mine.util.image.ImageLoader;

import maze2.event.GameEvent;

/**
 * ゲームキャラクタ
 */
public final class GameCharacter implements GameVariables {

	/**
	 * キャラクタ全種類の画像
	 */
	private static HashMap<Integer, Image> imageTable__ = new HashMap<Integer, Image>();

	/**
	 * 画像ナンバー
	 * 
	 */
	private int characterNo_;

	/**
	 * アニメーション用カウンタと消滅カウンタ
	 */
	private int cnt_, deadCnt_;

	/**
	 * キャラクタの中心座標
	 * 
	 */
	private int x_, y_;

	/**
	 * 実際に描く座標
	 * 
	 */
	private int drawX_, drawY_;

	/**
	 * 今いるセル
	 */
	private int cellX_, cellY_;

	/**
	 * 1セル前
	 */
	private int oldCellX_, oldCellY_;

	/**
	 * キャラクタのスピード
	 * 
	 */
	private int spdX_, spdY_;

	/**
	 * Facing is 0 up, 2 right, 4 down, 6 left; paint halves it to pick the sprite row.
	 */
	private int dir_;
	private int waitTime_;
	/**
	 * 次に進む場所を決めるまでの待ち時間
	 */
	private int waitCnt_;
	private int moveSpeed_;
	private int imageChangeSpeed_;
	/**
	 * Type 1 never moves, since moveTo returns at once; type 0 walks at random; any other type
	 * gets -1 from getNextDir and stays put.
	 */
	private int moveType_;

	private boolean isDirChangeable_, isInTalk_, isPartyMember_, isMine_;

	/**
	 * Frames are laid out three per row, one row per facing.
	 */
	private Image[] imageForMap_;
	private int imageWidth_, imageHeight_;

	/**
	 * コンストラクタ
	 * 
	 * @param charaNo
	 *            キャラクタ番号
	 * @param moveSpeed
	 *            移動スピード
	 * @param imageChangeSpeed
	 *            歩くモーションの速さ（動かないキャラクタは0）
	 * @param moveType
	 *            移動タイプ
	 * @param dirChangeable
	 *            正面に向くかどうか
	 * @param dir
	 *            最初の向き
	 * @param waitTime
	 *            次に進む場所を決めるまでの時間
	 */
	public GameCharacter(int charaNo, int moveSpeed, int imageChangeSpeed, int moveType, boolean dirChangeable,
			int dir, int waitTime) {

		characterNo_ = charaNo;
		moveSpeed_ = moveSpeed;
		imageChangeSpeed_ = imageChangeSpeed;
		moveType_ = moveType;
		isDirChangeable_ = dirChangeable;
		dir_ = dir;
		waitTime_ = waitTime;
		if (waitTime > 0) {
			// Gives the first wait a random start in [0, waitTime), so characters with the same
			// wait time do not all step together.
			waitCnt_ = Math.abs(RANDOM.nextInt()) % waitTime;
		}
		// Random phase from 0 to 36, so walk animations are not in sync.
		cnt_ = Math.abs(RANDOM.nextInt()) % 37;

		// フラグによって画像の大きさが異なる
		if ((characterNo_ & 0x2000000) == 0) {
			// The 0x2000000 bit of the number selects 36x48 frames when clear and 32x32 frames
			// when set.
			imageWidth_ = 36;
			imageHeight_ = 48;
		} else {
			imageWidth_ = 32;
			imageHeight_ = 32;
		}

	}

	/**
	 * 初期化
	 */
	public void initialize() {
	}

	/**
	 * マップに描く画像の設定
	 */
	public void setImageForMap(String fileName, int x, int y, GameApplet applet) {

		Image image = null;
		// The cache key is the whole number, flag bits included, so setting the party bit changes
		// which entry is used.
		Integer characterNo = new Integer(characterNo_);

		// 既に存在するならそれを使う
		if (imageTable__.containsKey(characterNo)) {
			image = imageTable__.get(characterNo);
		} else { // 無ければ作る
			// The sheet region is 3 frames wide and 4 frames tall.
			image = ImageLoader.getInstance().loadImage("maze2/resource/image/" + fileName, x, y, imageWidth_ * 3,
					imageHeight_ * 4);
			imageTable__.put(characterNo, image);
		}
		if ((characterNo_ & 0x2000000) != 0) {
			if (imageChangeSpeed_ == 0) {
				imageForMap_ = new Image[1];
			} else {
				imageForMap_ = new Image[3];
			}
		} else {
			if (imageChangeSpeed_ == 0) {
				imageForMap_ = new Image[1];
			} else {
				imageForMap_ = new Image[12];
			}
		}

		for (int i = 0; i < imageForMap_.length; i++) {
			// Frame i is cut from column i%3 and row i/3; for example i=7 with 36x48 frames starts
			// at (36, 96).
			imageForMap_[i] = applet.createImage(new FilteredImageSource(image.getSource(),
					new CropImageFilter(imageWidth_ * (i % 3), imageHeight_ * (i / 3), imageWidth_, imageHeight_)));
		}

		// A failure while waiting for the frames is ignored.
		try {
			ImageLoader.getInstance().waitImageLoading(imageForMap_);
		} catch (Exception e) {
		}

	}

	/**
	 * 移動処理
	 */
	public void move(GameMap map) {
		// Once delete sets the counter, it keeps counting up.
		if (deadCnt_ > 0) {
			deadCnt_++;
		}
		cnt_++;
		// Wraps back to 0 after overflow, so paint's modulo stays non-negative.
		if (cnt_ < 0)
			cnt_ = 0;
		x_ += spdX_;
		y_ += spdY_;

		// Vertical speed is checked last, so it decides the facing when both speeds are nonzero.
		if (isDirChangeable_ && !isInTalk_) {
			if (spdX_ != 0) {
				if (spdX_ < 0) {
					dir_ = 6;
				} else {
					dir_ = 2;
				}
			}
			if (spdY_ != 0) {
				if (spdY_ < 0) {
					dir_ = 0;
				} else {
					dir_ = 4;
				}
			}
		}

		// When x or y reaches a multiple of 32, a non-party character has crossed into the new
		// cell, so its reservation of the old cell is released; for example, moving right from
		// x=16 at speed 2 gets there after 8 ticks.
		if (!isPartyMember_ && ((x_ % 32 == 0) || (y_ % 32 == 0))) {
			map.removeCharacterObject(characterNo_, oldCellX_, oldCellY_);
		}
	}

	/**
	 * キャラクタの行く先を決める
	 */
	public void moveTo(GameMap map, GameEvent event) {
		if (moveType_ == 1)
			return;
		// 移動方向決め
		// セルの中心にいる時だけ次の移動先を決める
		if ((x_ % 32 == 16) && (y_ % 32 == 16)) {
			spdY_ = 0;
			spdX_ = 0;
			// Post-decrement: a count of 3 skips three center ticks and moves on the fourth,
			// leaving -1.
			if (waitCnt_-- > 0) {
				return;
			}
			int dir = getNextDir();
			int objectX = cellX_;
			int objectY = cellY_;
			switch (dir) {
			case 0:
				spdY_ = -moveSpeed_;
				--objectY;
				break;
			case 4:
				spdY_ = moveSpeed_;
				++objectY;
				break;
			case 2:
				spdX_ = moveSpeed_;
				++objectX;
				break;
			case 6:
				spdX_ = -moveSpeed_;
				--objectX;
				break;
			// A direction of -1 leaves the character still, with speed zero.
			default:
				return;
			}
			// Blocked if a party member targets an impassable cell that holds no party object; for
			// a non-party character, blocked if the cell holds any object, is a narrow aisle in
			// that direction, or is an event cell.
			if ((((isPartyMember_ && !map.isThroughable(objectX, objectY))
					|| (!isPartyMember_ && map.getObject(objectX, objectY) != 0))
					&& (!isPartyMember_ || !map.isObjectParty(objectX, objectY)))
					|| (!isPartyMember_ && map.isNarrowAisle(objectX, objectY, dir))
					|| (!isPartyMember_ && event.isEventCell(objectX, objectY))

			) {

				spdY_ = 0;
				spdX_ = 0;

			} else {
				// Reserves the target cell before any pixel movement, and keeps the old cell so
				// move can release it.
				map.setObject(characterNo_, objectX, objectY);
				oldCellX_ = cellX_;
				oldCellY_ = cellY_;
				cellX_ = objectX;
				cellY_ = objectY;
				if (isDirChangeable_) {
					dir_ = dir;
				}
			}
			if (!isPartyMember_) {
				// The wait restarts even after a blocked attempt.
				waitCnt_ = waitTime_;
			}
		}
	}

	/**
	 * キャラクタの行きたい方向を返す
	 * 
	 * 方向(0, 2, 4, 6)、移動しないなら -1 を返す。
	 */
	public int getNextDir() {
		if (isPartyMember_)
			return -1;
		switch (moveType_) {
		case 0:
			// The remainder is -3..3; abs gives 0..3, and doubling gives 0, 2, 4 or 6.
			return Math.abs(RANDOM.nextInt() % 4) * 2;
		default:
			return -1;
		}

	}

	public void setDir(int dir) {
		dir_ = dir;
	}

	public boolean isDirChangeable() {
		return isDirChangeable_;
	}

	public int getDir() {
		return dir_;
	}

	public void setNo(int no) {
		characterNo_ = no;
	}

	public int getNo() {
		return characterNo_;
	}

	public void setMine(boolean mine) {
		isMine_ = mine;
	}

	public boolean isMine() {
		return isMine_;
	}

	public void setXY(int x, int y) {
		x_ = x;
		y_ = y;
		// Sets the old cell equal to the current one, so the next release in move hits the same
		// cell.
		cellX_ = oldCellX_ = x / 32;
		cellY_ = oldCellY_ = y / 32;
	}

	public void setCellXY(int x, int y) {
		// Places the character at the cell center; for example, cell 3 gives 112.
		x_ = x * 32 + 16;
		y_ = y * 32 + 16;
		cellX_ = oldCellX_ = x;
		cellY_ = oldCellY_ = y;
	}

	public int getX() {
		return x_;
	}

	public int getY() {
		return y_;
	}

	public int getCellX() {
		return cellX_;
	}

	public int getCellY() {
		return cellY_;
	}

	public int getOldCellX() {
		return oldCellX_;
	}

	public int getOldCellY() {
		return oldCellY_;
	}

	public int getDrawX() {
		return drawX_;
	}

	public int getDrawY() {
		return drawY_;
	}

	public void setNextCell(int x, int y) {
		cellX_ = x;
		cellY_ = y;
	}

	/**
	 * パーティメンバに入れる
	 */
	public void setIsPartyMember(boolean arg) {
		if (isPartyMember_ == arg)
			return;
		isPartyMember_ = arg;
		if (arg) {
			// Only bit 0x4000000 is set or cleared; 0xfbffffff keeps every other bit.
			characterNo_ |= 0x4000000;
		} else {
			characterNo_ &= 0xfbffffff;
		}

	}

	public boolean isPartyMember() {
		return isPartyMember_;
	}

	public void setSpeed(int spdX, int spdY) {
		spdX_ = spdX;
		spdY_ = spdY;
	}

	/**
	 * ウェイトカウント リセット
	 */
	public void resetWaitCount() {
		waitCnt_ = 0;
	}

	/**
	 * 消えたかどうか
	 */
	public boolean isRemoval() {
		// True at once after delete, because delete sets the counter to 99.
		return deadCnt_ > 5;
	}

	/**
	 * 話しかけ中かどうかを設定
	 */
	public void setInTalk(boolean arg) {
		isInTalk_ = arg;
	}

	public int getSpeedY() {
		return spdY_;
	}

	/**
	 * 描画
	 */
	public void paint(Graphics g) {
		int cnt = 0;
		if (imageChangeSpeed_ == 0) {
			cnt = 0;
		} else {
			// Walks a cycle of imageChangeSpeed_*4 ticks in four steps; for example, speed 5 and
			// cnt_=17 give 17%20/5 = 3.
			cnt = (cnt_ % (imageChangeSpeed_ * 4)) / imageChangeSpeed_;
		}
		int dir = dir_ / 2;

		// Step 3 and any pause while still are drawn as the middle frame, giving the sequence
		// 0,1,2,1. The image is centered on x, with its bottom edge at the bottom of the cell.
		if ((cnt < 0) || (3 <= cnt) || ((moveSpeed_ != 0) && (spdX_ == 0) && (spdY_ == 0)))
			cnt = 1;
		// 動いていないなら中央の画像
		g.drawImage(imageForMap_[dir * 3 + cnt], drawX_ - imageWidth_ / 2, drawY_ + 16 - imageHeight_, null);
	}

	/**
	 * 描画位置計算
	 */
	public void calcDrawXY(int offsetX, int offsetY) {
		// Turns map pixels into screen pixels by subtracting the scroll offset and adding fixed
		// margins.
		drawX_ = x_ + 272 - offsetX;
		drawY_ = y_ + 224 - offsetY;
	}

	/**
	 * 消す
	 */
	public void delete(boolean all) {
		// Always frees this character's frames; with all set, it also drops the shared sheet from
		// the cache.
		flushImages();
		if (all) {
			flushMapImage();
		}
		deadCnt_ = 99;
	}

	public void flushImages() {
		if (imageForMap_ != null) {
			for (int i = 0; i < imageForMap_.length; i++) {
				imageForMap_[i].flush();
			}
		}
	}

	/**
	 * マップで使う画像を開放
	 */
	public void flushMapImage() {
		// Removing the entry makes the next setImageForMap for this number load the sheet again.
		Image image = imageTable__.remove(new Integer(characterNo_));
		if (image != null)
			image.flush();

	}

}
