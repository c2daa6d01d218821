/*
 * Checks the options file data/option.dat and the menus and key bindings around it. It covers
 * reading and writing the file, how its values reach the menus and game state, and the key-setting
 * dialog. The AfterEach hook empties the file, reads it to restore the defaults and writes those
 * back, so a test that changes options leaves the shared game as it found it. run starts
 * QuitByEscape in a separate JVM whose working directory is a temporary folder, so that program
 * writes its own option and log files there.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionTest {

	private static final String OPTION_FILE = "data/option.dat";

	@AfterEach
	void restoreDefaults() throws IOException {
		// An empty file stands for all defaults, as emptyAndMalformedOptionFiles checks.
		new FileWriter(OPTION_FILE).close();
		onEdt(() -> {
			applet.readOptionFile();
			applet.uploadOptionFile();
		});
	}

	private static Properties load(Path file) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			p.load(in);
		}
		return p;
	}

	private static void run(Path dir) throws Exception {
		// The child JVM uses this JVM's class path; inheritIO sends its output to the test log.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), QuitByEscape.class.getName())
				.directory(dir.toFile()).inheritIO().start();
		// Waits up to two minutes and requires exit code 0.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "Esc ends the program");
		assertEquals(0, p.exitValue());
	}

	@Test
	void windowMenusAndEscapeWritesOptions(@TempDir Path dir) throws Exception {
		start();
		JMenuBar bar = get(() -> ((javax.swing.JFrame) SwingUtilities.getWindowAncestor(applet)).getJMenuBar());
		assertEquals("ゲーム(G)", bar.getMenu(0).getText());
		assertEquals("オプション(B)", bar.getMenu(1).getText());
		assertEquals("ヘルプ(H)", bar.getMenu(2).getText());
		assertTrue(applet.getStatusBar().isShowing());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), bar.getMenu(0).getItem(0).getAccelerator(),
				"セーブ shows the Ctrl+S that the key handler takes");
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_DOWN_MASK), ((JMenuItem) field(applet, "talk1MenuItem_")).getAccelerator());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.ALT_DOWN_MASK), ((JMenuItem) field(applet, "walk1MenuItem_")).getAccelerator());

		run(dir);
		Path options = dir.resolve(OPTION_FILE);
		// The first run had no option file, so all 22 written keys come from the Esc exit.
		assertEquals(22, load(options).size(), "every option is written");
		assertTrue(Files.isRegularFile(dir.resolve("log/log.dat")), "main opens the log file");
		Properties p = load(options);
		// Two values are changed by hand; the second run must read them at start and write them
		// back unchanged at Esc.
		p.setProperty("TALK_SPEED", "0");
		p.setProperty("KEY_UP", "W");
		try (FileWriter out = new FileWriter(options.toFile())) {
			p.store(out, null);
		}
		run(dir);
		assertEquals("0", load(options).getProperty("TALK_SPEED"), "read at start, written back at Esc");
		assertEquals("W", load(options).getProperty("KEY_UP"));
	}

	@Test
	void optionKeysChangeMenusAndSurviveRestart() throws Exception {
		newGame();
		int[] keys = { KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9 };
		// F4 to F9 each turn one option off: sound, BGM, the item display, the status bar text,
		// the item window and the mini-map, as the asserts below show.
		for (int code : keys) {
			press(code);
		}
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F2, InputEvent.ALT_DOWN_MASK);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F1, InputEvent.CTRL_DOWN_MASK);
		// One second of frames lets the changes reach the status bar and the windows.
		tick(GameMaster.FPS);
		assertFalse(applet.getSoundPlayer().isPlayable());
		assertFalse(((JMenuItem) field(applet, "soundMenuItem_")).isSelected());
		assertFalse(applet.getBgmPlayer().isPlayable());
		assertFalse(((JMenuItem) field(applet, "showItemMenuItem_")).isSelected());
		assertEquals("", applet.getStatusBar().getText().trim(), "floor and timer hidden");
		assertFalse(((Window) field(game.getItemList(), "itemListFrame_")).isVisible());
		assertFalse(game.getMiniMap().isVisible());
		assertTrue(((JMenuItem) field(applet, "walk1MenuItem_")).isSelected());
		assertEquals(8, game.getParty().getWalkSpeed());
		assertTrue(((JMenuItem) field(applet, "talk0MenuItem_")).isSelected());
		assertEquals(0, field(events(), "talkSpeed_"));

		// The file is written first. The menuProc calls and setTalkSpeed(2) then change the state
		// away from it, so the read has to restore sound off, walk speed 1, talk speed 0 and the
		// mini-map off.
		onEdt(applet::uploadOptionFile);
		onEdt(() -> {
			applet.menuProc(56);
			applet.menuProc(61);
			applet.setTalkSpeed(2);
			applet.readOptionFile();
		});
		assertFalse(applet.getSoundPlayer().isPlayable(), "the same after a restart");
		assertEquals(1, game.getWalkSpeedNumber());
		assertEquals(0, applet.getTalkSpeed());
		assertFalse(game.getShowMiniMap());
	}

	@Test
	void emptyAndMalformedOptionFiles() throws Exception {
		start();
		new FileWriter(OPTION_FILE).close();
		onEdt(applet::readOptionFile);
		assertTrue(applet.getSoundPlayer().isPlayable());
		assertEquals(2, applet.getTalkSpeed());
		assertEquals('I', applet.getKey(0));
		assertEquals(0, game.getWalkSpeedNumber());

		try (FileWriter out = new FileWriter(OPTION_FILE)) {
			// WALK_SPEED=fast cannot be read, and reading stops there. SOUND before it is applied,
			// while TALK_SPEED and KEY_UP after it keep their defaults.
			out.write("SOUND=false\nWALK_SPEED=fast\nTALK_SPEED=0\nKEY_UP=W\n");
		}
		onEdt(applet::readOptionFile);
		assertFalse(applet.getSoundPlayer().isPlayable(), "read before the bad value");
		assertEquals(2, applet.getTalkSpeed(), "not read after it");
		assertEquals('I', applet.getKey(0));
		assertEquals(4, game.getParty().getWalkSpeed(), "the leader still walks");
	}

	@Test
	void keyDialogRefusesTheSameKeyTwice() throws Exception {
		newGame();
		// Ctrl+K is sent with invokeLater and the dialog is found by polling, so this thread never
		// waits on the event thread while the dialog is up.
		SwingUtilities.invokeLater(() -> applet.dispatchEvent(
				new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_K, KeyEvent.CHAR_UNDEFINED)));
		KeySetDialog dialog = (KeySetDialog) waitForWindow("キー設定");
		JComboBox<?>[] boxes = (JComboBox<?>[]) field(dialog, "keyCBox_");
		SwingUtilities.invokeLater(() -> {
			// 'K' - 'A' is K's index in the box; K is already the down key, so choosing it for up
			// is refused.
			boxes[0].setSelectedIndex('K' - 'A');
			dialog.actionPerformed(null);
		});
		Window error = waitForWindow("キーの重複");
		onEdt(error::dispose);
		assertTrue(dialog.isVisible(), "the dialog stays open");
		assertEquals('I', applet.getKey(0));

		onEdt(() -> {
			// W is free, so the dialog accepts it and closes.
			boxes[0].setSelectedIndex('W' - 'A');
			dialog.actionPerformed(null);
		});
		assertFalse(dialog.isDisplayable());
		walk(KeyEvent.VK_W, 1);
		assertEquals(1, partyY(), "W now walks up");
		onEdt(applet::uploadOptionFile);
		// Writing the options stores the new binding under KEY_UP.
		assertEquals("W", load(Path.of(OPTION_FILE)).getProperty("KEY_UP"));

		SwingUtilities.invokeLater(() -> applet.dispatchEvent(
				new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED)));
		Window version = waitForWindow("バージョン情報");
		onEdt(version::dispose);
	}

	/**
	 * Polls for a showing JDialog with this title, up to 200 times at 50 ms, about ten seconds.
	 */
	private static Window waitForWindow(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(title + " did not open");
	}
}
