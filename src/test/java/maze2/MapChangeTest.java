/*
 * Covers the ways the party leaves a cell: event cells that change the map, stairs to another
 * floor, warp cells, and arrows that hit a target or a wall. It also covers the mini-map's
 * contents and its saved place. place moves the party without walking. miniMapCells paints the
 * mini-map window off screen and turns its lit pixels into a count of cells. endTalk presses
 * decide until the top event is no longer a talk.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import maze2.event.ArrowEvent;
import maze2.event.EventBase;
import maze2.event.MapChangeEvent;
import maze2.event.TalkEvent;

class MapChangeTest {

	/**
	 * The object value that marks the party's cell on the map.
	 */
	private static final int MARK = 0x24000001;

	/** Puts the party on a cell without walking, its old mark cleared, and runs a frame. */
	private static void place(int x, int y) {
		onEdt(() -> {
			// The mark is removed at the current cell before setCellXY moves the party; after the
			// move, partyX and partyY would name the new cell.
			game.getMap().removeCharacterObject(MARK, partyX(), partyY());
			game.getParty().setCellXY(x, y);
			events().setPartyMark();
		});
		tick(1);
	}

	/** The cells the mini-map window shows (9x9 pixels each on a 17x14 map; 0 when black). */
	private static int miniMapCells() {
		return get(() -> {
			BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.createGraphics();
			game.getMiniMap().getContentPane().getComponent(0).paint(g);
			g.dispose();
			int lit = 0;
			for (int x = 0; x < 160; x++) {
				for (int y = 0; y < 160; y++) {
					lit += (img.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
				}
			}
			// Each cell is 9 × 9 = 81 pixels, so two lit cells give 162 lit pixels, and 162 / 81 =
			// 2.
			return lit / 81;
		});
	}

	private static int eventNo(EventBase e) {
		return (Integer) field(e, EventBase.class, "eventNo_");
	}

	private static void endTalk() {
		// At most 30 rounds. Twenty frames before each decide let the text show first.
		for (int i = 0; i < 30 && topEvent() instanceof TalkEvent; i++) {
			tick(20);
			decide();
		}
		tick(40);
	}

	@Test
	void eventCellChangesToMapTwoOnTheSameCell() {
		newGame();
		place(9, 9);
		assertEquals(2, miniMapCells(), "start cell and (9,9)");
		walk(KeyEvent.VK_J, 1);
		assertTrue(topEvent() instanceof MapChangeEvent);
		assertEquals(1, game.getMap().getMapNo(), "fading out");
		assertEquals(0, miniMapCells(), "black while the map fades");
		// the fade runs in paint, which Swing may also call: count no exact frames
		for (int i = 0; i < 20 && game.getMap().getMapNo() == 1; i++) {
			tick(1);
		}
		assertTrue(topEvent() instanceof MapChangeEvent, "fading in; no stage talk on floor 0 (stage 1)");
		assertEquals(2, game.getMap().getMapNo());
		assertEquals(0, game.getMap().getFloor());
		assertEquals(8, partyX());
		assertEquals(9, partyY());
		assertEquals(MARK, game.getMap().getObject(8, 9));
		assertEquals(0, miniMapCells());
		tick(20);
		// Twenty more frames finish the fade-in.
		assertNull(topEvent(), "faded in; arriving on map 2's event cell fires nothing");
		tick(1);
		// One more frame paints the arrival cell, the only cell lit on map 2.
		assertEquals(1, miniMapCells(), "the mini-map starts afresh on map 2");
	}

	@Test
	void resetDuringTheFadeLeavesNoBlackMiniMap() {
		newGame();
		place(9, 9);
		walk(KeyEvent.VK_J, 1);
		assertTrue(topEvent() instanceof MapChangeEvent);
		// The reset comes while MapChangeEvent is still fading out.
		newGame();
		assertEquals(1, miniMapCells(), "the new game's mini-map shows the start cell");
	}

	@Test
	void stairsGoToTheNumberedFloorAndCellAndStageThreeTalks() {
		newGame();
		place(8, 11);
		// K steps down onto the stairs, and 14 frames let the floor change before the floor and
		// cell are read.
		walk(KeyEvent.VK_K, 1);
		tick(14);
		assertEquals(1, game.getMap().getFloor());
		assertEquals(1, game.getMap().getMapNo());
		assertEquals(3, partyX());
		assertEquals(2, partyY());
		tick(60);
		assertNull(topEvent());
		// Floor index 1 shows as 2階 in the status bar.
		assertTrue(applet.getStatusBar().getText().startsWith("2階"), applet.getStatusBar().getText());
		// floor 1 is stage 3: its stairs back show switch talk 0060 before the map fades in
		place(2, 1);
		walk(KeyEvent.VK_J, 1);
		tick(14);
		assertTrue(topEvent() instanceof TalkEvent);
		assertEquals(0x20800060, eventNo(topEvent()));
		endTalk();
		assertNull(topEvent());
		assertEquals(0, game.getMap().getFloor());
		assertEquals(10, partyX());
		assertEquals(10, partyY());
	}

	@Test
	void warpCellMovesThePartyAtOnce() {
		newGame();
		place(10, 11);
		// The sound is stopped first, so the name_ read after the walk comes from the warp.
		onEdt(() -> applet.getSoundPlayer().stop());
		walk(KeyEvent.VK_K, 1);
		assertEquals(1, partyX());
		assertEquals(1, partyY());
		assertEquals(0, game.getMap().getObject(10, 12), "the old mark is cleared");
		assertEquals(MARK, game.getMap().getObject(1, 1));
		assertEquals("warp", field(applet.getSoundPlayer(), "name_"));
		tick(1);
		assertNull(topEvent(), "a warp does not fade");
	}

	@Test
	void arrowHitsTheTargetAndStartsItsSwitchTalk() {
		newGame();
		onEdt(() -> game.getItemList().addItem(3));
		place(10, 7);
		// L steps right to (11,7), which turns the leader to face the target.
		walk(KeyEvent.VK_L, 1);
		assertEquals(11, partyX());
		press(KeyEvent.VK_3);
		release(KeyEvent.VK_3);
		assertTrue(topEvent() instanceof ArrowEvent);
		assertEquals(0, game.getItemList().getItemNum(3));
		// Ten frames are enough for the arrow to reach the target.
		tick(10);
		assertTrue(topEvent() instanceof TalkEvent);
		assertEquals(0x20800001, eventNo(topEvent()));
		endTalk();
		assertNull(topEvent());
	}

	@Test
	void arrowFliesOverItemsAndStopsAtAWall() {
		newGame();
		onEdt(() -> game.getItemList().addItem(3));
		// Dir 4 is the start facing; the arrow flies down column 2 from (2,2) and passes over the
		// items on (2,4) and (2,5).
		assertEquals(4, game.getParty().getDir());
		press(KeyEvent.VK_3);
		release(KeyEvent.VK_3);
		EventBase arrow = topEvent();
		assertTrue(arrow instanceof ArrowEvent);
		tick(12);
		assertNull(topEvent(), "no talk");
		// y_ is in pixels with 32 per cell, so any y_ from 192 to 223 is row 6.
		assertEquals(6, (Integer) field(arrow, "y_") / 32, "stopped at the wall (2,6)");
		assertTrue(game.getMap().isObjectItem(2, 4));
		assertTrue(game.getMap().isObjectItem(2, 5));
	}

	@Test
	void miniMapKeepsItsPlaceInTheOptions() throws InterruptedException {
		newGame();
		// F9 hides the mini-map.
		press(KeyEvent.VK_F9);
		assertFalse(game.getMiniMap().isVisible(), "hidden, so its place is not left to the display");
		Point old = game.getMiniMapLocation();
		onEdt(() -> {
			game.setMiniMapLocation(new Point(123, 321));
			applet.uploadOptionFile();
			game.setMiniMapLocation(old);
			applet.readOptionFile();
		});
		// The window system reports each move back later, so the move to old may land after the read.
		for (int i = 0; i < 100 && !new Point(123, 321).equals(game.getMiniMapLocation()); i++) {
			Thread.sleep(20);
		}
		assertEquals(new Point(123, 321), game.getMiniMapLocation(), "read back from data/option.dat");
		// Restores the old place, shows the mini-map again with F9 and rewrites the options, so
		// later tests see the defaults.
		onEdt(() -> game.setMiniMapLocation(old));
		press(KeyEvent.VK_F9);
		onEdt(() -> applet.uploadOptionFile());
	}
}
