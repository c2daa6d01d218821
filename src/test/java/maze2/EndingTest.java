/*
 * Drives a new game through the ending event with the shared GameDriver and reads the event's
 * phases through reflection. Those phases are the staff roll, the score, the register question and
 * The End, and then the game returns to the title. Both tests reach the staff roll through
 * toStaffRoll, which gives the party items, runs a stairs event and walks onto the ending's cell.
 * The ending talk turns event flag 1 on. The AfterEach hook clears that flag on the event thread
 * so that later tests in the same JVM start as a fresh game does.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jp.ne.sk_mine.util.ui.ScoreFrame;
import maze2.event.EndingEvent;
import maze2.event.OpeningEvent;
import maze2.event.TalkEvent;

class EndingTest {

	/** Flag 1 outlives reset while the program runs: leave the shared game as a new one has it. */
	@AfterEach
	void closeSpecialMode() {
		onEdt(() -> events().setEventFlg(1, 0));
	}

	/** A new game, the stairs to the ending's cell, the white-out and its talk: the staff roll. */
	static EndingEvent toStaffRoll() {
		newGame();
		onEdt(() -> {
			events().setEventFlg(1, 0);
			// The ending's score, asserted later as 11700, is made from these items; 16 is added
			// twice, so it is held twice.
			for (int item : new int[] { 16, 16, 20, 2, 107 }) {
				game.getItemList().addItem(item);
			}
			events().setEvent(0x420E0401); // stairs to floor 1 map 1, arriving on (14,4)
		});
		// Forty frames let the stairs' map change finish before the floor and cell are read.
		tick(40);
		assertEquals(1, game.getMap().getFloor());
		assertEquals(4, partyY());
		walk(KeyEvent.VK_I, 1);
		EndingEvent ending = (EndingEvent) topEvent();
		assertNotNull(ending, "the cell (14,3) starts the ending");

		tick(200);
		assertTrue(topEvent() instanceof TalkEvent, "white-out, then the talk");
		// At most 20 decide presses, 30 frames apart, so a talk that never ends fails the
		// assertSame below instead of hanging the test.
		for (int i = 0; i < 20 && topEvent() instanceof TalkEvent; i++) {
			decide();
			tick(30);
		}
		assertSame(ending, topEvent());
		assertTrue(events().isEventFlgOn(1), "the ending talk opens the special mode");

		tick(100);
		assertEquals(3, field(ending, "phase_"), "black, then the staff roll");
		return ending;
	}

	@Test
	void endingShowsScoreAndOpensSpecialMode() {
		EndingEvent ending = toStaffRoll();
		decide();
		assertEquals(4, field(ending, "phase_"), "decide skips the staff roll");
		// x2 = 200, x1 = 1500, x1 = 5000, title x1 = 5000; never-held items (count -1) add nothing
		assertEquals(11700, field(ending, "score_"));
		// Without input, 640 frames carry the score lines through to phase 5.
		tick(640);
		assertEquals(5, field(ending, "phase_"), "the score lines, then the register question");

		// K is the default down key; it moves the cursor from はい to いいえ.
		press(KeyEvent.VK_K);
		release(KeyEvent.VK_K);
		decide();
		assertEquals(6, field(ending, "phase_"), "いいえ: The End");
		assertNull(field(ending, "scoreFrame_"));
		decide();
		// One frame after the last decide lets the opening event reach the top of the stack.
		tick(1);
		assertTrue(topEvent() instanceof OpeningEvent, "back to the title");

		decide();
		decide();
		// The two decides pass the demo and the title; K then moves the difficulty from 1 (通常)
		// down to 2.
		press(KeyEvent.VK_K);
		release(KeyEvent.VK_K);
		assertEquals(2, field(topEvent(), "difficulty_"), "スペシャルモード is offered below 通常");
	}

	@Test
	void registeringOpensScoreWindowAndGoesOnOnceItCloses() {
		EndingEvent ending = toStaffRoll();
		decide();
		// The first decide skips the staff roll and the second skips the score lines.
		decide();
		assertEquals(5, field(ending, "phase_"), "decide also skips the score lines");
		decide();
		ScoreFrame frame = (ScoreFrame) field(ending, "scoreFrame_");
		assertTrue(frame.isShowing(), "はい opens the score window");
		tick(30);
		decide();
		assertEquals(5, field(ending, "phase_"), "the question stays while the window is open");
		assertSame(frame, field(ending, "scoreFrame_"), "no second window");

		// Closes the window the way its close button would, and the ending notices on the next two
		// frames.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		tick(2);
		assertEquals(6, field(ending, "phase_"), "closed: The End");
		assertFalse(frame.isDisplayable());
		tick(380);
		assertTrue(topEvent() instanceof OpeningEvent, "The End leads back to the title by itself");
	}
}
