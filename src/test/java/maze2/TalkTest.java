/*
 * Drives the game through GameDriver's key, tick and event-thread helpers to check talk events:
 * whose talk opens, which script and branch it runs, how fast letters appear, the はい/いいえ choice,
 * the king's item frame, and how wandering characters keep to their ground. Each test starts a new
 * game at talk speed 2 (Ctrl+F3), and the speed found before it is put back afterwards. The
 * helpers read the top event's fields (eventNo_, talk_, talkIdx_, waitsKeyPress_,
 * waitsSelectSwitch_) to see where a talk stands. pages() advances a talk by ticks and decide
 * presses, so tests can compare page counts and page text.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import maze2.event.EventBase;
import maze2.event.GiveItemEvent;
import maze2.event.TalkEvent;

class TalkTest {

	/**
	 * Used as a character number, as a map object and as the talk number the villager's talk opens
	 * with.
	 */
	private static final int VILLAGER = 0x20001002;
	private int savedSpeed;

	@BeforeEach
	void setUp() {
		newGame();
		// Read before talkSpeed(2) changes it, so restoreTalkSpeed gives back the speed in use
		// before the test.
		savedSpeed = applet.getTalkSpeed();
		talkSpeed(2);
	}

	@AfterEach
	void restoreTalkSpeed() {
		talkSpeed(savedSpeed);
	}

	/** Ctrl+F1 … F4: ゆっくり, 普通, 速い, スキップ. */
	static void talkSpeed(int speed) {
		// KeyEvent's F-key codes are consecutive, so speed 0 presses Ctrl+F1 (ゆっくり) and 3 presses
		// Ctrl+F4 (スキップ).
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F1 + speed, InputEvent.CTRL_DOWN_MASK);
	}

	/** Sets the party's cell as a warp does (its mark moves with it) and its direction. */
	static void moveParty(int x, int y, int dir) {
		Party p = game.getParty();
		// The party's cell is read before setCellXY changes it, so the object 0x24000001 is
		// removed from the cell the party leaves; setPartyMark then marks the new cell.
		game.getMap().removeCharacterObject(0x24000001, p.getCellX(), p.getCellY());
		p.setCellXY(x, y);
		p.setDir(dir);
		events().setPartyMark();
	}

	static void place(int x, int y, int dir) {
		// Runs moveParty on the event thread, where the game's state is changed; besideVillager
		// and the tests call moveParty directly only inside get or onEdt.
		onEdt(() -> moveParty(x, y, dir));
	}

	static int talkNo() {
		// Gives 0 when the top event is not a talk, including when there is no event at all.
		return topEvent() instanceof TalkEvent ? (Integer) field(topEvent(), EventBase.class, "eventNo_") : 0;
	}

	static boolean waiting() {
		// Reads the top event's fields, so this and script() are only called while a talk is on
		// top.
		return (Boolean) field(topEvent(), "waitsKeyPress_");
	}

	static String[] script() {
		return (String[]) field(topEvent(), "talk_");
	}

	/** Runs the talk on top to a choice or its end, deciding at each key wait; the lines waited on. */
	static List<String> pages() {
		List<String> lines = new ArrayList<>();
		// Stops when the talk ends, when it waits on a choice, or after 3000 steps, so a talk that
		// never ends fails the test instead of hanging it; each step is either one decide or one
		// tick.
		for (int i = 0; i < 3000 && topEvent() instanceof TalkEvent && !(Boolean) field(topEvent(), "waitsSelectSwitch_"); i++) {
			if (waiting()) {
				// The page recorded is the script entry at talkIdx_ at the moment the talk waits
				// for the key.
				lines.add(script()[(Integer) field(topEvent(), "talkIdx_")]);
				decide();
			} else {
				tick(1);
			}
		}
		return lines;
	}

	@SuppressWarnings("unchecked")
	static GameCharacter villager() {
		// Runs on the event thread; findFirst().get() throws when no character has the VILLAGER
		// number.
		return get(() -> ((List<GameCharacter>) field(game.getCharacters(), "characters_")).stream()
				.filter(c -> c.getNo() == VILLAGER).findFirst().get());
	}

	/** Puts the party on a free cell next to the villager, facing it; returns that direction. */
	static int besideVillager(GameCharacter v) {
		return get(() -> {
			// d 0, 2, 4, 6 put the party one cell below, left of, above and right of the villager,
			// facing it; for example d 2 puts it at (cellX - 1, cellY) facing 2. The first pass (d
			// < 8) skips the side the villager already faces, so a test can see it turn; the
			// second pass takes any free cell; -1 means all four neighbouring cells are taken.
			for (int d = 0; d < 16; d += 2) { // first a side it does not face yet
				int x = v.getCellX() - (d % 8 == 2 ? 1 : d % 8 == 6 ? -1 : 0);
				int y = v.getCellY() - (d % 8 == 4 ? 1 : d % 8 == 0 ? -1 : 0);
				if (game.getMap().getObject(x, y) == 0 && (d >= 8 || (d + 4) % 8 != v.getDir())) {
					moveParty(x, y, d % 8);
					return d % 8;
				}
			}
			return -1;
		});
	}

	/** Facing the king: talk, はい, then act on the item frame; returns the talk shown after it. */
	static int giveToKing(Consumer<Window> action) {
		// The first decide opens the talk, which runs one page to the choice; the second decide
		// answers はい; 20 ticks let the item frame come up.
		decide();
		assertEquals(1, pages().size());
		decide();
		tick(20);
		assertTrue(topEvent() instanceof GiveItemEvent, "はい opens the item frame on top of the talk");
		// The frame is found by its class's simple name among displayable windows, and the action
		// runs on the event thread.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isDisplayable() && w.getClass().getSimpleName().equals("EventItemListFrame")) {
					action.accept(w);
				}
			}
		});
		tick(1);
		// The answer's talk number is read before pages() runs that talk to its end.
		int no = talkNo();
		assertEquals(1, pages().size());
		assertNull(topEvent(), "the king's talk ends after the answer");
		return no;
	}

	static Consumer<Window> choose(String... names) {
		return w -> {
			// names must hold at least one entry per combo box; every test passes three.
			JComboBox<?>[] combos = (JComboBox<?>[]) field(w, "combos_");
			for (int i = 0; i < combos.length; i++) {
				combos[i].setSelectedItem(names[i]);
			}
			ok((Container) w).doClick();
		};
	}

	/**
	 * Searches depth first and returns the first button labelled OK, or null; a button's own
	 * children are not searched.
	 */
	static AbstractButton ok(Container c) {
		for (Component child : c.getComponents()) {
			AbstractButton b = child instanceof AbstractButton ? (AbstractButton) child
					: child instanceof Container ? ok((Container) child) : null;
			if (b != null && "OK".equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	@Test
	void talkToWanderingVillager() {
		// A fixed seed makes the villager's wandering the same on every run.
		GameVariables.RANDOM.setSeed(7);
		GameCharacter v = villager();
		int dir = besideVillager(v);
		decide();
		assertEquals(VILLAGER, talkNo());
		int x = v.getX(), y = v.getY();
		tick(30);
		// The opposite direction: for example, a party facing 2 expects the villager to face 6.
		assertEquals((dir + 4) % 8, v.getDir(), "the villager faces the leader");
		assertEquals(x, v.getX(), "and stands still while talking");
		assertEquals(y, v.getY());
		List<String> first = pages();
		assertEquals(2, first.size());
		assertTrue(first.get(0).contains("やあ"));
		assertEquals(1, events().getEventFlg(0x200));
		// Waits up to 1000 ticks for the villager to leave the pixel position it had during the
		// talk.
		for (int i = 0; i < 1000 && v.getX() == x && v.getY() == y; i++) {
			tick(1);
		}
		assertTrue(v.getX() != x || v.getY() != y, "the villager walks on after the talk");
		// The second talk takes the \?200 branch: one other page, then \E.
		besideVillager(v);
		decide();
		List<String> second = pages();
		assertEquals(1, second.size());
		assertTrue(second.get(0).contains("また会ったね"));
		assertNull(topEvent());
	}

	@Test
	void talkFileAndBlockComeFromTheId() {
		place(6, 3, 2);
		decide();
		assertEquals(0x22400001, talkNo());
		assertTrue(script()[0].startsWith("\\o立て札"), "a sign reads board.jobj");
		// Ends the sign's talk before the party moves to the target.
		pages();
		place(14, 7, 2);
		decide();
		assertTrue(script()[0].startsWith("\\o矢が的"), "a target reads switch.jobj");
	}

	@Test
	void lettersComeAtTheMenuTalkSpeed() {
		place(6, 3, 2);
		decide();
		// At 速い, 50 ticks are enough for the page to be printed and waiting; at ゆっくり, 150 ticks
		// are not.
		tick(50);
		assertTrue(waiting(), "速い: a letter a frame");
		pages();
		talkSpeed(0);
		decide();
		tick(150);
		assertFalse(waiting(), "ゆっくり: a letter every 8 frames");
		decide();
		tick(8);
		assertTrue(waiting(), "the decide key prints the rest of the page");
		pages();
		talkSpeed(3);
		decide();
		tick(30);
		assertNull(topEvent(), "スキップ runs through the key waits");
	}

	@Test
	void kingChoiceWithUpAndDown() {
		place(3, 10, 6);
		decide();
		pages();
		for (int code : new int[] { KeyEvent.VK_K, KeyEvent.VK_K, KeyEvent.VK_I }) {
			press(code);
			release(code);
		}
		decide();
		List<String> lines = pages();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).contains("そうか"), "いいえ: no items asked");
		assertNull(topEvent());
		assertEquals(0, events().getEventFlg(337));
	}

	@Test
	void giveHeroItemsToKing() {
		walk(KeyEvent.VK_L, 1);
		walk(KeyEvent.VK_K, 1);
		walk(KeyEvent.VK_L, 1);
		walk(KeyEvent.VK_K, 9);
		// Picking up the items in this order gives the event item order 31, 30, 29 checked below.
		walk(KeyEvent.VK_J, 3); // over items 31, 30, 29
		walk(KeyEvent.VK_I, 2);
		walk(KeyEvent.VK_L, 1);
		assertEquals(1, partyX());
		assertEquals(10, partyY(), "the king stops the party");
		ItemList items = game.getItemList();
		assertEquals(List.of(31, 30, 29), items.getEventItemOrder());
		// The right gifts lead to talk 0x20000403, set flag 337 to 3 and take all three items.
		assertEquals(0x20000403, giveToKing(choose("英雄の冠", "英雄の剣", "英雄のマント")));
		assertEquals(3, events().getEventFlg(337));
		assertFalse(items.hasItem(29) || items.hasItem(30) || items.hasItem(31));
	}

	@Test
	void wrongGiftsGetTheSameAnswer() {
		onEdt(() -> {
			for (int item = 29; item <= 31; item++) {
				game.getItemList().addItem(item);
			}
			moveParty(3, 10, 6);
		});
		// A wrong pick, an empty pick and a closed frame all lead to talk 0x20000402 and leave the
		// items.
		assertEquals(0x20000402, giveToKing(choose("英雄の剣", "英雄の剣", "英雄の冠")));
		assertEquals(2, events().getEventFlg(337));
		assertEquals(0x20000402, giveToKing(choose("英雄の剣", "何も選ばない", "英雄の冠")));
		assertEquals(0x20000402, giveToKing(w -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING))));
		for (int item = 29; item <= 31; item++) {
			assertEquals(1, game.getItemList().getItemNum(item), "nothing was taken");
		}
	}

	@Test
	void npcsKeepOutOfWallsEventCellsAndTheParty() {
		GameVariables.RANDOM.setSeed(3);
		// Adds a second villager at (10, 10), puts it on the map, and sets the party beside it at
		// (11, 11).
		GameCharacter npc = get(() -> {
			GameCharacter c = game.getCharacters().makeCharacter(VILLAGER, applet);
			c.setCellXY(10, 10);
			game.getMap().setObject(VILLAGER, 10, 10);
			game.getCharacters().add(c);
			moveParty(11, 11, 0);
			return c;
		});
		GameCharacter v = villager();
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < 3000; i++) {
			tick(1);
			// Pixel position / 32 is the cell the sprite is over; both that cell and the
			// character's own cell are checked against event cells.
			int x = npc.getX() / 32, y = npc.getY() / 32;
			// Packs the cell into one int, unique while y stays below 100.
			visited.add(x * 100 + y);
			String at = x + "," + y;
			assertTrue(8 <= x && x <= 12 && 9 <= y && y <= 12, "walls, door and aisle keep it in room D: " + at);
			assertFalse(events().isEventCell(x, y) || events().isEventCell(npc.getCellX(), npc.getCellY()), at);
			assertFalse(x == 11 && y == 11, "the party's cell");
			assertTrue(9 <= v.getX() / 32 && v.getX() / 32 <= 15 && v.getY() / 32 <= 5, "the villager stays in room B");
		}
		assertTrue(visited.size() >= 8, "it wandered");
		place(3, 10, 6);
		// From (3, 10) facing 6, one step with J must be blocked by the king.
		walk(KeyEvent.VK_J, 1);
		assertEquals(3, partyX(), "the party cannot walk into the king");
	}
}
