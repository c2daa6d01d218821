/*
 * Tests the save window, continuing from the title, game over on time-out, and failed and damaged
 * saves. Every test starts and ends with the save slot files and the header file deleted, so slots
 * never carry over between tests. type is a key press and release. openSave sends Ctrl+S and waits
 * until the save event is at phase 1. saveTo moves down to a slot, saves, and returns to the title
 * with a second decide.
 */
package maze2;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import maze2.event.GameoverEvent;
import maze2.event.OpeningEvent;
import maze2.event.SaveEvent;
import useful.Useful;

class SaveTest {

	@BeforeEach
	@AfterEach
	void deleteSaves() {
		// Slots run from 0 to SAVE_MAX - 1; a missing file makes delete return false, and that is
		// ignored.
		for (int i = 0; i < SaveEvent.SAVE_MAX; i++) {
			new File("data/save" + i + ".dat").delete();
		}
		new File(SaveEvent.SAVE_HEADER_FILE).delete();
	}

	private static void type(int code) {
		press(code);
		release(code);
	}

	/** Ctrl+S, then the frames the save window takes to open. */
	private static void openSave() {
		key(KEY_PRESSED, VK_S, CTRL_DOWN_MASK);
		// The save window takes 11 frames to open.
		tick(11);
		assertEquals(1, field(topEvent(), "phase_"), "the save window is open");
	}

	/** Saves in the slot from a game and returns to the title. */
	private static void saveTo(int slot) {
		openSave();
		for (int i = 0; i < slot; i++) {
			type(VK_DOWN);
		}
		decide();
		decide();
	}

	private static int stackSize() {
		return ((List<?>) field(events(), "events_")).size();
	}

	private static int time() {
		return (Integer) field(game, "time_");
	}

	@Test
	void saveThenContinueFromTheTitle() throws Exception {
		newGame();
		walk(VK_RIGHT, 2); // takes item 1 on (4,2)
		walk(VK_LEFT, 1); // (3,2), facing left
		openSave();
		// The time is read once the window is open, since time stops during an event; the load
		// below must give back the same value.
		int time = time();
		type(VK_DOWN);
		decide();
		assertTrue(new File("data/save1.dat").isFile());
		// The header keeps one line per slot, and the line for slot 1 is now filled.
		assertTrue(Useful.getResourceStrs(SaveEvent.SAVE_HEADER_FILE)[1].startsWith("1,"));
		assertTrue((Boolean) field(topEvent(), "saveFinished_"));
		decide();
		assertTrue(topEvent() instanceof OpeningEvent);

		newGame();
		assertEquals(-1, game.getItemList().getItemNum(1), "a new game forgets item 1");
		type(VK_F12);
		decide();
		// From the title, decide and then down and decide reach 途中から.
		type(VK_DOWN);
		decide();
		assertEquals(2, field(topEvent(), "phase_"), "途中から lists the slots");
		assertEquals(1, field(topEvent(), "dataNo_"));
		// Z loads at once, so time_ is already back before any frame runs.
		type(VK_Z);
		assertEquals(time, time());
		tick(1);
		assertNull(topEvent());
		assertEquals(0, game.getMap().getFloor());
		assertEquals(1, game.getMap().getMapNo());
		assertEquals(3, partyX());
		assertEquals(2, partyY());
		// Dir 6 is the facing left after the last step of the walk, restored from the save.
		assertEquals(6, game.getParty().getDir());
		assertEquals(1, game.getItemList().getItemNum(1));
		Object frame = field(game.getItemList(), "itemListFrame_");
		assertEquals("x1", ((JLabel[]) field(frame, "useItemNumberLabels_"))[0].getText());
		assertTrue(events().isEventFlgOn(0x100));
		assertEquals(1, events().getEventFlg(3));
		assertEquals(0, game.getMap().getObject(4, 2), "item 1 stays taken");
		assertNull(game.getCharacters().get(4, 2));
	}

	@Test
	void timeOutPlaysGameOverAndReturnsToTheTitle() throws Exception {
		newGame();
		Field f = GameMaster.class.getDeclaredField("time_");
		f.setAccessible(true);
		onEdt(() -> {
			try {
				// time_ is set to 2 on the event thread, so no frame runs between the write and
				// the ticks.
				f.setInt(game, 2);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		tick(2); // the time runs out
		assertTrue(topEvent() instanceof GameoverEvent);
		decide();
		// The first decide comes before the blackout has finished, so it is ignored.
		assertTrue(topEvent() instanceof GameoverEvent, "decide waits for the blackout");
		tick(100);
		decide();
		assertTrue(topEvent() instanceof OpeningEvent);
		assertEquals("", applet.getStatusBar().getText());
	}

	@Test
	void headerKeepsTheOtherSlots() throws Exception {
		newGame();
		saveTo(0);
		String first = Useful.getResourceStrs(SaveEvent.SAVE_HEADER_FILE)[0];
		newGame();
		saveTo(2);
		String[] header = Useful.getResourceStrs(SaveEvent.SAVE_HEADER_FILE);
		assertEquals(first, header[0]);
		// Slot 1 was never saved, so its header line stays empty while slots 0 and 2 are both
		// kept.
		assertEquals("", header[1]);
		assertTrue(header[2].startsWith("1,"));
		boolean[] filled = new boolean[SaveEvent.SAVE_MAX];
		filled[0] = filled[2] = true;
		assertArrayEquals(filled, (boolean[]) field(topEvent(), "saveDataIndices_"));
		String[][] infos = (String[][]) field(topEvent(), "saveDataInfoStrs_");
		// The slot's info shows the floor as 1階 and the save date and time.
		assertEquals(" 1階", infos[2][0]);
		assertTrue(infos[2][1].startsWith("セーブ日時：20"));
	}

	@Test
	void failedSaveShowsItsMessageAndGoesBackToTheGame() {
		new File("data").mkdir();
		// A directory at the header's path keeps the header from being written.
		assertTrue(new File(SaveEvent.SAVE_HEADER_FILE).mkdir(), "the header cannot be written");
		newGame();
		openSave();
		decide();
		assertTrue((Boolean) field(topEvent(), "saveFailed_"));
		// saving_ stays true so that the failure message is painted in place of the slot list.
		assertTrue((Boolean) field(topEvent(), "saving_"), "the failure message is painted, not the slots");
		decide();
		tick(1);
		assertNull(topEvent(), "the next decide key closes the window");
		assertTrue((Boolean) field(game, "isInGame_"), "the game goes on");
	}

	@Test
	void damagedSaveShowsTheLoadError() throws Exception {
		newGame();
		saveTo(0);
		// Three bytes replace slot 0's file, so loading it fails.
		Files.write(new File("data/save0.dat").toPath(), new byte[] { 1, 2, 3 });
		// saveTo left the game at the title: decide, then down and decide open the slot list on
		// slot 0.
		decide();
		type(VK_DOWN);
		decide();
		// The load error is a JOptionPane dialog, which waits for input; sending Z with
		// invokeLater keeps this thread free to find and close it.
		SwingUtilities.invokeLater(() -> applet.dispatchEvent(
				new KeyEvent(applet, KEY_PRESSED, 0, 0, VK_Z, CHAR_UNDEFINED)));
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "ロードエラー".equals(((JDialog) w).getTitle())) {
					dialog = (JDialog) w;
				}
			}
		}
		assertNotNull(dialog, "the load error dialog");
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("セーブデータのロードに失敗しました", pane.getMessage());
		onEdt(dialog::dispose);
		tick(1);
		assertTrue(topEvent() instanceof OpeningEvent);
		assertEquals(1, field(topEvent(), "phase_"), "back to the choice");
		assertFalse((Boolean) field(game, "isInGame_"));
	}

	@Test
	void timeStopsDuringAnEventAndSaveCanBeCancelled() {
		newGame();
		// Clicks the first item of the ゲーム menu, セーブ.
		onEdt(() -> ((JFrame) SwingUtilities.getWindowAncestor(applet)).getJMenuBar().getMenu(0).getItem(0).doClick());
		tick(11);
		assertTrue(topEvent() instanceof SaveEvent, "ゲーム > セーブ");
		key(KEY_PRESSED, VK_S, CTRL_DOWN_MASK);
		// Ctrl+S while the save event is up pushes nothing more onto the stack.
		assertEquals(1, stackSize(), "no save over an event");
		int time = time();
		tick(80);
		// Eighty frames with the window open leave the time unchanged.
		assertEquals(time, time());
		type(VK_X);
		tick(12);
		assertNull(topEvent(), "the cancel key closes it");
		assertTrue(time() < time, "the time runs again");

		openSave();
		// Up from the first slot moves the cursor to キャンセル.
		type(VK_UP);
		decide();
		tick(11);
		assertNull(topEvent(), "キャンセル closes it");
		// Cancelling wrote nothing, so no header file exists.
		assertFalse(new File(SaveEvent.SAVE_HEADER_FILE).exists());

		openSave();
		type(VK_F12);
		assertTrue(topEvent() instanceof OpeningEvent, "F12 resets from the save window");
		// F12 replaces the save event, so only the opening event is on the stack.
		assertEquals(1, stackSize());
	}
}
