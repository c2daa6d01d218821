package maze2;

import java.awt.event.KeyEvent;

/** Starts the game as main does in this working directory and presses Esc once it is up. */
public final class QuitByEscape {

	public static void main(String[] args) throws Exception {
		GameDriver.start();
		GameDriver.press(KeyEvent.VK_ESCAPE);
	}
}
