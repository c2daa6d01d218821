/*
 * Holds every character and item sprite on the current map in one list, including the party leader
 * added from outside. The game loop moves, paints and prunes this list each frame. setup turns the
 * map's item and character object ids into sprites, looking up image and behaviour rows in text
 * resources through _findData. Removal happens in two steps: delete(true) only marks a sprite, and
 * removeCharacters later drops every marked one, so lookups in between go through get, which skips
 * marked sprites.
 */
package maze2;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.event.GameEvent;

import useful.Useful;

/**
 * マップ上の全キャラクタ (パーティの先頭も含む)
 */
public final class Characters implements GameVariables {

	private static final String CHARACTER_DIR = "maze2/resource/character/";

	/**
	 * Kept in insertion order; paint sorts a copy, so this order stays the one used for movement
	 * and lookup.
	 */
	private ArrayList<GameCharacter> characters_ = new ArrayList<GameCharacter>();

	/**
	 * マップのオブジェクトからアイテムとキャラクタを作る (パーティの印は除く)
	 */
	public void setup(GameMap map, GameApplet applet) {
		for (int x = 0; x < map.getWidth(); x++) {
			for (int y = 0; y < map.getHeight(); y++) {
				int id = map.getObject(x, y);
				GameCharacter chara = null;
				// Items are keyed in item.jobj by the low byte only, so an id such as 0x10012A05
				// looks up row 5; columns 1 to 3 give the image and two numbers for
				// setImageForMap.
				if (map.isObjectItem(x, y)) {
					String[] data = _findData("item.jobj", id & 0xff);
					if (data != null) {
						chara = new GameCharacter(id, 0, 0, 1, false, 0, 0);
						chara.setImageForMap(data[1], Integer.parseInt(data[2]), Integer.parseInt(data[3]), applet);
					}
				} else if ((id >>> 28) == 2 && !map.isObjectParty(x, y)) {
					// The party mark also has kind 2 but is skipped here, because the leader is
					// added separately through add.
					chara = makeCharacter(id, applet);
				}
				if (chara != null) {
					chara.setCellXY(x, y);
					characters_.add(chara);
				}
			}
		}
	}

	/**
	 * chara.jobj の設定でキャラクタを作る (無ければ null)
	 */
	public GameCharacter makeCharacter(int id, GameApplet applet) {
		String[] data = _findData("chara.jobj", id);
		if (data == null) {
			return null;
		}
		// chara.jobj rows are keyed by the whole id, and columns 4 to 9 go to the constructor,
		// with column 7 read as a flag that is true only for "1".
		GameCharacter chara = new GameCharacter(id, Integer.parseInt(data[4]), Integer.parseInt(data[5]),
				Integer.parseInt(data[6]), data[7].equals("1"), Integer.parseInt(data[8]), Integer.parseInt(data[9]));
		chara.setImageForMap(data[1], Integer.parseInt(data[2]), Integer.parseInt(data[3]), applet);
		return chara;
	}

	/**
	 * 番号(16進)が no の行を空白で区切って返す
	 */
	private String[] _findData(String file, int no) {
		try {
			// The resource is read again on every call. Blank lines and lines starting with '#'
			// are skipped, the first space-separated token is parsed as hex and compared with no,
			// and the first match wins.
			String[] lines = Useful.getResourceStrs(getClass().getClassLoader(), CHARACTER_DIR + file);
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
					continue;
				}
				StringTokenizer st = new StringTokenizer(lines[i], " ");
				String[] data = new String[st.countTokens()];
				for (int j = 0; j < data.length; j++) {
					data[j] = st.nextToken();
				}
				// A first token that isn't hex throws, which ends the search at that line and
				// lands in the catch below.
				if (Integer.parseInt(data[0], 16) == no) {
					return data;
				}
			}
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, "Characters", "_findData()", file + " " + Integer.toHexString(no), e);
		}
		// Reached both when no row matched and after an exception, so a failed lookup logs one or
		// two warnings and yields null.
		LOGGER.logp(Level.WARNING, "Characters", "_findData()", Integer.toHexString(no) + " is not in " + file);
		return null;
	}

	public void add(GameCharacter chara) {
		characters_.add(chara);
	}

	/**
	 * パーティ以外を動かす
	 */
	public void move(GameMap map, GameEvent event) {
		// The party is moved by GameMaster through Party, so party members are skipped here.
		for (GameCharacter chara : characters_) {
			if (!chara.isPartyMember()) {
				chara.moveTo(map, event);
				chara.move(map);
			}
		}
	}

	/**
	 * 下にいるキャラクタほど後に描く
	 */
	public void paint(Graphics g, int eyeX, int eyeY) {
		// Sorting a copy by ascending y paints sprites lower on screen later, so they overlap the
		// ones above; the sort is stable, so sprites with equal y keep their list order.
		ArrayList<GameCharacter> list = new ArrayList<GameCharacter>(characters_);
		Collections.sort(list, new Comparator<GameCharacter>() {
			public int compare(GameCharacter a, GameCharacter b) {
				return Integer.compare(a.getY(), b.getY());
			}
		});
		for (GameCharacter chara : list) {
			chara.calcDrawXY(eyeX, eyeY);
			chara.paint(g);
		}
	}

	/**
	 * セルにいるキャラクタ (パーティ以外、いなければ null)
	 */
	public GameCharacter get(int x, int y) {
		for (GameCharacter chara : characters_) {
			// Marked sprites are skipped, so an item picked up this frame can't be found again
			// before removeCharacters runs.
			if (!chara.isPartyMember() && !chara.isRemoval() && chara.getCellX() == x && chara.getCellY() == y) {
				return chara;
			}
		}
		return null;
	}

	/**
	 * 拾ったアイテムを消す
	 */
	public void setRemoval(int x, int y) {
		GameCharacter chara = get(x, y);
		if (chara != null) {
			// Only marks the sprite; it stays in the list until removeCharacters.
			chara.delete(true);
		}
	}

	public void setRemovalNotPartyMember() {
		for (GameCharacter chara : characters_) {
			if (!chara.isPartyMember()) {
				chara.delete(true);
			}
		}
	}

	public void removeCharacters() {
		// The iterator's remove lets the list shrink while it is being walked.
		Iterator<GameCharacter> it = characters_.iterator();
		while (it.hasNext()) {
			if (it.next().isRemoval()) {
				it.remove();
			}
		}
	}

}
