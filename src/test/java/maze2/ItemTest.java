/*
 * Checks picking items up, using them, opening doors and item flags. It walks the party over the
 * first map of a new game and reads the item window and game state through reflection. Helpers
 * read the item window's labels and panels, the newest floating message, item counts and the time
 * left. click dispatches a mouse press straight to a use slot. A count of -1 means the item was
 * never held, and 0 means it has been used up.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import maze2.event.ArrowEvent;
import maze2.event.KukuItemGetEvent;

class ItemTest {

	/**
	 * The object value the party's own cell holds; after the party steps onto an item, that cell
	 * holds this value instead of the item.
	 */
	private static final int PARTY = 0x24000001;

	private static ItemListFrame frame() {
		return (ItemListFrame) field(game.getItemList(), "itemListFrame_");
	}

	private static String label(String labels, int i) {
		return ((JLabel[]) field(frame(), labels))[i].getText();
	}

	private static JPanel panel(String panels, int i) {
		return ((JPanel[]) field(frame(), panels))[i];
	}

	private static String lastMessage() {
		// The newest effect in the game's list carries the last message shown.
		List<?> effects = (List<?>) field(game, "effects_");
		return (String) field(effects.get(effects.size() - 1), "message_");
	}

	private static int count(int item) {
		return game.getItemList().getItemNum(item);
	}

	private static int time() {
		return (Integer) field(game, "time_");
	}

	/** A mouse press on use slot i of the item window, as a click there makes it. */
	private static void click(int i) {
		JPanel p = panel("useItemPanels_", i);
		// Only a press is sent, at (5,5) inside the slot with a click count of 1, and the use is
		// asserted right after it.
		onEdt(() -> p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
	}

	@Test
	void walkingOntoItemsPicksThemUp() {
		newGame();
		walk(KeyEvent.VK_RIGHT, 2);
		assertEquals(4, partyX());
		// The start is (2,2), so two cells right lands on item 1 at (4,2).
		assertEquals(1, count(1));
		assertEquals(PARTY, game.getMap().getObject(4, 2));
		assertNull(game.getCharacters().get(4, 2));
		assertEquals("Item Get!", lastMessage());
		assertTrue(panel("useItemPanels_", 0).isVisible());
		assertEquals("x1", label("useItemNumberLabels_", 0));
		walk(KeyEvent.VK_DOWN, 7);
		walk(KeyEvent.VK_RIGHT, 2);
		assertTrue(topEvent() instanceof KukuItemGetEvent);
		assertEquals(0, field(topEvent(), "zone_"));
		assertEquals("x1", label("scoreItemNumberLabels_", 6));
		// The score item's get event holds the stack for up to 110 frames before it empties.
		tick(110);
		assertNull(topEvent());
		assertEquals(6, partyX());
		walk(KeyEvent.VK_LEFT, 5);
		walk(KeyEvent.VK_DOWN, 3);
		assertEquals(1, count(29));
		assertEquals("英雄の剣", lastMessage());
		walk(KeyEvent.VK_RIGHT, 5);
		assertEquals(6, partyX());
		DefaultListModel<?> events = (DefaultListModel<?>) field(frame(), "eventItemListModel_");
		assertEquals(List.of("英雄の剣", "英雄のマント", "英雄の冠"), List.of(events.toArray()));
		assertTrue(panel("titleItemPanels_", 0).isVisible());
		assertFalse(panel("titleItemPanels_", 1).isVisible());
	}

	@Test
	void numberKeysAndWindowClicksUseItems() {
		newGame();
		walk(KeyEvent.VK_DOWN, 3);
		walk(KeyEvent.VK_UP, 3);
		walk(KeyEvent.VK_RIGHT, 4);
		assertEquals(2, count(3));
		// The light's radius shrinks as frames pass; item 1 sets it back to 288 on the key press
		// alone, with no tick.
		assertTrue(game.getLight().getRadiusLength() < 288, "the light has faded");
		press(KeyEvent.VK_1);
		assertEquals(288, game.getLight().getRadiusLength());
		assertEquals(0, count(1));
		assertEquals("x0", label("useItemNumberLabels_", 0));
		int t = time();
		press(KeyEvent.VK_2);
		// time_ counts frames, so item 2's three minutes add 3 × 60 × FPS.
		assertEquals(t + 3 * 60 * GameMaster.FPS, time());
		press(KeyEvent.VK_2);
		assertEquals(t + 3 * 60 * GameMaster.FPS, time(), "none left");
		press(KeyEvent.VK_3);
		assertTrue(topEvent() instanceof ArrowEvent);
		// dir_ 2 is the leader's facing after the walk right, the same value
		// doorRefusesWithoutItsKey reads when facing right.
		assertEquals(2, field(topEvent(), "dir_"));
		assertEquals(1, count(3));
		press(KeyEvent.VK_3);
		// Both key 3 and a click on slot 2 are refused while the first arrow is still on the
		// stack, so the count stays at 1.
		click(2);
		assertEquals(1, count(3), "no use while the arrow flies");
		tick(10);
		assertNull(topEvent());
		click(2);
		assertTrue(topEvent() instanceof ArrowEvent);
		assertEquals(0, count(3));
		tick(10);
		// With no arrows left, a click starts nothing.
		click(2);
		assertNull(topEvent());
	}

	@Test
	void keyOpensDoorAndItStaysOpen() {
		newGame();
		walk(KeyEvent.VK_RIGHT, 1);
		walk(KeyEvent.VK_DOWN, 2);
		walk(KeyEvent.VK_RIGHT, 3);
		assertEquals(1, count(11));
		walk(KeyEvent.VK_LEFT, 2);
		walk(KeyEvent.VK_DOWN, 3);
		walk(KeyEvent.VK_RIGHT, 8);
		walk(KeyEvent.VK_DOWN, 4);
		walk(KeyEvent.VK_RIGHT, 3);
		assertEquals(15, partyX());
		assertEquals(11, partyY());
		// Passing (13,11) used up key 11, and that cell is no longer a door.
		assertEquals(0, count(11));
		assertEquals(1, count(16));
		assertFalse(game.getMap().isDoor(13, 11));
		// Going to map 2 and back reloads map 1. The opened door and the item taken from (6,4)
		// keep their state, while the untaken item at (2,4) is placed again.
		changeMap(0x40000002);
		assertEquals(2, game.getMap().getMapNo());
		changeMap(0x40000001);
		assertEquals(1, game.getMap().getMapNo());
		assertFalse(game.getMap().isDoor(13, 11), "an opened door stays open");
		assertEquals(0, game.getMap().getObject(6, 4));
		assertNull(game.getCharacters().get(6, 4));
		assertTrue(game.getMap().isObjectItem(2, 4), "an item not taken comes back");
	}

	private static void changeMap(int no) {
		// Forty frames cover the fade out and in, after which the stack must be empty.
		onEdt(() -> events().setEvent(no));
		tick(40);
		assertNull(topEvent());
	}

	@Test
	void itemIsTheLowByteAndItsFlagKeepsItOffTheMap() {
		newGame();
		// The whole map value is passed; its low byte 0x6B is 107, the item counted below, and
		// event flag 0x109 is also turned on.
		onEdt(() -> game.getItem(0x1201096B));
		assertEquals(1, count(107));
		assertEquals(1, game.getItemList().getTitleNum());
		assertTrue(events().isEventFlgOn(0x109));
		// Reloading from the data getSaveData(0) builds redraws the map. The item at (6,12) stays
		// off because its flag is on, while the one at (6,9) is still there.
		onEdt(() -> game.loadSaveData(game.getSaveData(0)));
		assertEquals(0, game.getMap().getObject(6, 12));
		assertNull(game.getCharacters().get(6, 12));
		assertTrue(game.getMap().isObjectItem(6, 9));
		assertNotNull(game.getCharacters().get(6, 9));
	}

	@Test
	void doorRefusesWithoutItsKey() {
		newGame();
		onEdt(() -> {
			// A door is put right next to the start at (3,2). Key 11 is held once and then used,
			// leaving count 0, and key 12 is held instead.
			game.getMap().setObject(0x50010B0B, 3, 2);
			game.getItemList().addItem(11);
			game.getItemList().subItem(11);
			game.getItemList().addItem(12);
		});
		walk(KeyEvent.VK_RIGHT, 1);
		assertEquals(2, partyX());
		assertEquals(2, ((GameCharacter[]) field(game.getParty(), "party_"))[0].getDir(), "the leader faces the door");
		assertTrue(game.getMap().isDoor(3, 2));
		assertEquals(1, count(12));
		assertFalse(events().isEventFlgOn(0x10B));
	}

	@Test
	void useWithoutTheItemOrAtTheTitleChangesNothing() {
		newGame();
		int t = time();
		press(KeyEvent.VK_2);
		press(KeyEvent.VK_3);
		assertEquals(t, time());
		assertNull(topEvent());
		// Item 2 was never held, so key 2 had nothing to use.
		assertEquals(-1, count(2));
		onEdt(() -> game.getItemList().addItem(3));
		// menuProc(5) goes back to the title, as in newGame; item key 3 there leaves the arrow
		// unused.
		onEdt(() -> applet.menuProc(5));
		press(KeyEvent.VK_3);
		assertEquals(1, count(3));
		assertFalse(topEvent() instanceof ArrowEvent);
	}
}
