package maze2;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jp.ne.sk_mine.util.ui.BaseApplet;
import maze2.event.EventBase;
import maze2.event.GameEvent;

/**
 * Starts the game once per test JVM the way main does, then stops its timer so that the tests
 * step the same loop (myRun, then myPaint) on the event thread themselves.
 */
final class GameDriver {

	static GameApplet applet;
	static GameMaster game;
	private static final BufferedImage SCREEN = new BufferedImage(544, 448, BufferedImage.TYPE_INT_RGB);

	private GameDriver() {
	}

	static synchronized void start() {
		if (applet != null) {
			return;
		}
		GameApplet.main(new String[0]);
		onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().equals(GameApplet.GAME_TITLE)) {
					applet = (GameApplet) ((javax.swing.JFrame) f).getContentPane().getComponent(0);
				}
			}
			((Timer) field(applet, BaseApplet.class, "timer_")).stop();
		});
		game = (GameMaster) field(applet, GameApplet.class, "game_");
	}

	static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object field(Object o, String name) {
		return field(o, o.getClass(), name);
	}

	static void onEdt(Runnable r) {
		get(() -> {
			r.run();
			return null;
		});
	}

	static <T> T get(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (error.get() != null) {
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	/** n frames of the loop: myRun, then myPaint into an off-screen picture. */
	static void tick(int n) {
		onEdt(() -> {
			for (int i = 0; i < n; i++) {
				applet.myRun();
				applet.myPaint(SCREEN.createGraphics());
			}
		});
	}

	static void press(int code) {
		key(KeyEvent.KEY_PRESSED, code, 0);
	}

	static void release(int code) {
		key(KeyEvent.KEY_RELEASED, code, 0);
	}

	static void key(int type, int code, int modifiers) {
		onEdt(() -> applet.dispatchEvent(new KeyEvent(applet, type, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The up key (I) and the decide key (Z) as the player types them. */
	static void decide() {
		press(KeyEvent.VK_Z);
		release(KeyEvent.VK_Z);
		tick(1);
	}

	/** Holds a direction key for n cells at normal walk speed (8 frames a cell), then lets go. */
	static void walk(int code, int cells) {
		press(code);
		tick(8 * (cells - 1) + 1);
		release(code);
		tick(8);
	}

	/** F12, then through the title to a new game (通常モード). */
	static void newGame() {
		start();
		onEdt(() -> applet.menuProc(5));
		decide();
		decide();
		decide();
		tick(1);
	}

	static GameEvent events() {
		return (GameEvent) field(game, "event_");
	}

	/** The event on top of the stack, or null. */
	static EventBase topEvent() {
		java.util.List<?> list = (java.util.List<?>) field(events(), "events_");
		return list.isEmpty() ? null : (EventBase) list.get(list.size() - 1);
	}

	static int partyX() {
		return game.getParty().getCellX();
	}

	static int partyY() {
		return game.getParty().getCellY();
	}
}
