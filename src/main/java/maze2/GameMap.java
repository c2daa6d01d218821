/*
 * Holds one map of a floor as a grid of int object ids, plus its event cells, warp points and
 * start cell, all read from a per-floor text resource by load. It also paints the visible wall and
 * door chips. The top hex digit of an id picks its kind, and every kind test here goes through
 * getObject, which treats each cell outside the grid as a wall. load must follow setFloor, since
 * it reads the file of floor_; it rebuilds the grid and tables each time and keeps the chip image
 * unless the stage changes.
 */
package maze2;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;

import jp.ne.sk_mine.util.image.ImageLoader;

import useful.Useful;

/**
 * マップ
 *
 * オブジェクトの番号は上位の16進1桁で種類が決まる。
 * 0:床 1:アイテム 2:キャラクタ 4:壁(下位8ビットがチップ) 5:ドア(下位8ビットが鍵アイテム)
 */
public final class GameMap implements GameVariables {

	private static final String MAP_DIR = "maze2/resource/map/";
	/**
	 * Kind 4 with chip 1: what '#' cells become, and what getObject returns outside the grid.
	 */
	private static final int WALL = 0x40000001;
	private static final int DOOR_CHIP = 2;

	private int floor_;
	private int mapNo_;
	private int stage_;
	private int width_, height_;
	/**
	 * Indexed [x][y].
	 */
	private int[][] object_ = new int[0][0];
	/**
	 * セルのイベント番号 (キーは y * width + x)
	 */
	private HashMap<Integer, Integer> events_ = new HashMap<Integer, Integer>();
	/**
	 * ワープ地点 (番号 → {x, y})
	 */
	private HashMap<Integer, int[]> warps_ = new HashMap<Integer, int[]>();
	private int startX_, startY_;
	private Image chipImage_;

	public void setFloor(int floor) {
		floor_ = floor;
	}

	public int getFloor() {
		return floor_;
	}

	public int getMapNo() {
		return mapNo_;
	}

	public int getWidth() {
		return width_;
	}

	public int getHeight() {
		return height_;
	}

	/**
	 * 階のステージ番号 (マップファイルの stage: 行)
	 */
	public int getStage(int floor) {
		try {
			String[] lines = _readFloor(floor);
			for (int i = 0; i < lines.length; i++) {
				// Each call re-reads the floor file and the first "stage:" line wins; a missing
				// line or a read or parse failure gives stage 0.
				if (lines[i].startsWith("stage:")) {
					return Integer.parseInt(lines[i].substring("stage:".length()).trim());
				}
			}
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, "GameMap", "getStage()", "floor " + floor, e);
		}
		return 0;
	}

	/**
	 * 今の階のマップを読み込む
	 */
	public void load(int mapNo) {
		mapNo_ = mapNo;
		events_.clear();
		warps_.clear();
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> others = new ArrayList<String>();
		try {
			String[] lines = _readFloor(floor_);
			int i = 0;
			// Skips to the "no:N" header; if none matches, i runs past the end and the map is left
			// 0 by 0.
			while (i < lines.length && !lines[i].trim().equals("no:" + mapNo)) {
				i++;
			}
			// The map block ends at the first blank line after the header.
			for (i++; i < lines.length && lines[i].trim().length() != 0; i++) {
				String line = lines[i].trim();
				// Any line made only of '#' and '.' is a grid row, so a comment line here needs
				// some other character to be taken as a comment.
				if (line.matches("[#.]+")) {
					rows.add(line);
				} else if (line.charAt(0) != '#') {
					others.add(line);
				}
			}
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, "GameMap", "load()", "floor " + floor_ + " map " + mapNo, e);
		}
		height_ = rows.size();
		// Width comes from the first row; a shorter later row leaves its missing cells as floor
		// (0), and a longer one is cut.
		width_ = height_ == 0 ? 0 : rows.get(0).length();
		object_ = new int[width_][height_];
		for (int y = 0; y < height_; y++) {
			for (int x = 0; x < width_ && x < rows.get(y).length(); x++) {
				object_[x][y] = rows.get(y).charAt(x) == '#' ? WALL : 0;
			}
		}
		// Directives run after the grid and width_ are set, because obj writes into object_ and
		// event keys use width_. The lines are "start x y", "obj id x y", "event x y no" and "warp
		// no x y", with id and event number in hex.
		for (String line : others) {
			StringTokenizer st = new StringTokenizer(line, " ");
			String kind = st.nextToken();
			if (kind.equals("start")) {
				startX_ = Integer.parseInt(st.nextToken());
				startY_ = Integer.parseInt(st.nextToken());
			} else if (kind.equals("obj")) {
				int id = Integer.parseInt(st.nextToken(), 16);
				int x = Integer.parseInt(st.nextToken());
				setObject(id, x, Integer.parseInt(st.nextToken()));
			} else if (kind.equals("event")) {
				int x = Integer.parseInt(st.nextToken());
				int y = Integer.parseInt(st.nextToken());
				// For example, with width 20 the cell (3, 2) gets key 2 * 20 + 3 = 43.
				events_.put(y * width_ + x, Integer.parseInt(st.nextToken(), 16));
			} else if (kind.equals("warp")) {
				int no = Integer.parseInt(st.nextToken());
				int x = Integer.parseInt(st.nextToken());
				warps_.put(no, new int[] { x, Integer.parseInt(st.nextToken()) });
			}
		}
		int stage = getStage(floor_);
		// The chip strip is reloaded only on the first load or when the stage number differs from
		// the last one.
		if (chipImage_ == null || stage != stage_) {
			stage_ = stage;
			chipImage_ = ImageLoader.getInstance().loadImage("maze2/resource/image/map" + stage + ".png");
		}
	}

	private String[] _readFloor(int floor) throws Exception {
		return Useful.getResourceStrs(getClass().getClassLoader(), MAP_DIR + floor + ".jobj");
	}

	private boolean _isInside(int x, int y) {
		return 0 <= x && x < width_ && 0 <= y && y < height_;
	}

	/**
	 * マップの外は壁
	 */
	public int getObject(int x, int y) {
		// Returning WALL outside lets movement and wall checks run at the edges without bounds
		// tests.
		return _isInside(x, y) ? object_[x][y] : WALL;
	}

	public void setObject(int id, int x, int y) {
		if (_isInside(x, y)) {
			object_[x][y] = id;
		}
	}

	/**
	 * セルが id を持つときだけ消す
	 */
	public void removeCharacterObject(int id, int x, int y) {
		// Clears the cell only if it still holds id, so a cell that has since been given another
		// object is left alone.
		if (getObject(x, y) == id) {
			setObject(0, x, y);
		}
	}

	private int _kind(int x, int y) {
		return getObject(x, y) >>> 28;
	}

	public boolean isObjectItem(int x, int y) {
		return _kind(x, y) == 1;
	}

	/**
	 * Kind 2 with bit 0x4000000 set is the party mark, such as 0x24000001.
	 */
	public boolean isObjectParty(int x, int y) {
		return _kind(x, y) == 2 && (getObject(x, y) & 0x4000000) != 0;
	}

	public boolean isDoor(int x, int y) {
		return _kind(x, y) == 5;
	}

	public boolean isMato(int x, int y) {
		return _kind(x, y) == 2 && (getObject(x, y) & 0x800000) != 0;
	}

	private boolean _isWall(int x, int y) {
		return _kind(x, y) == 4;
	}

	/**
	 * Only an exact 0 counts as walkable, so items, characters, doors and the party mark all
	 * block.
	 */
	public boolean isThroughable(int x, int y) {
		return getObject(x, y) == 0;
	}

	public boolean canArrowThrough(int x, int y) {
		return isThroughable(x, y) || isObjectItem(x, y) || isObjectParty(x, y);
	}

	/**
	 * dir と直角の両側が壁のセル (1マス幅の通路)
	 */
	public boolean isNarrowAisle(int x, int y, int dir) {
		// Directions 0 and 4 test the cells to the left and right; every other dir value tests the
		// cells above and below.
		if (dir == 0 || dir == 4) {
			return _isWall(x - 1, y) && _isWall(x + 1, y);
		}
		return _isWall(x, y - 1) && _isWall(x, y + 1);
	}

	/**
	 * セルのイベント番号 (無ければ 0)
	 */
	public int getEvent(int x, int y) {
		Integer no = _isInside(x, y) ? events_.get(y * width_ + x) : null;
		return no == null ? 0 : no.intValue();
	}

	public int getStartX() {
		return startX_;
	}

	public int getStartY() {
		return startY_;
	}

	public int getWarpX(int no) {
		return warps_.get(no)[0];
	}

	public int getWarpY(int no) {
		return warps_.get(no)[1];
	}

	/**
	 * 見えている範囲のチップを描く
	 */
	public void paint(Graphics g, int eyeX, int eyeY) {
		if (chipImage_ == null) {
			return;
		}
		// The view is 544 by 448 with the eye at its centre (272, 224) and 32-pixel cells; one
		// extra column and row on each side are drawn so partly visible cells are covered. For
		// eyeX 400, left is 128 / 32 - 1 = 3, columns 3 to 22 are drawn, and column 3 lands at dx
		// = 96 + 272 - 400 = -32.
		int left = (eyeX - 272) / 32 - 1;
		int top = (eyeY - 224) / 32 - 1;
		for (int x = Math.max(left, 0); x < width_ && x <= left + 19; x++) {
			for (int y = Math.max(top, 0); y < height_ && y <= top + 16; y++) {
				// Chips sit side by side in one 32-pixel-high strip: walls use their low byte,
				// doors use chip 2, and everything else uses chip 0.
				int chip = 0;
				if (_isWall(x, y)) {
					chip = object_[x][y] & 0xff;
				} else if (isDoor(x, y)) {
					chip = DOOR_CHIP;
				}
				int dx = x * 32 + 272 - eyeX;
				int dy = y * 32 + 224 - eyeY;
				g.drawImage(chipImage_, dx, dy, dx + 32, dy + 32, chip * 32, 0, chip * 32 + 32, 32, null);
			}
		}
	}

}
