/*
 * Starts games from the title. It checks the opening demo, the difficulty choice and the time it
 * sets, walking against a wall, and how followers move behind the leader and leave the party.
 */
package maze2;

import static maze2.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import maze2.event.OpeningEvent;

class NewGameTest {

	@Test
	void openingDemoLeadsToTitleAndDifficulty() {
		start();
		onEdt(() -> applet.menuProc(5));
		assertTrue(topEvent() instanceof OpeningEvent);
		// After 700 frames the demo has reached phase 1; decide there goes to phase 3 with
		// difficulty 1 (通常) chosen.
		tick(700);
		assertEquals(1, field(topEvent(), "phase_"));
		decide();
		assertEquals(3, field(topEvent(), "phase_"));
		assertEquals(1, field(topEvent(), "difficulty_"));
		decide();
		tick(1);
		assertNull(topEvent());
		assertEquals(1, events().getEventFlg(3));
		int time = (Integer) field(game, "time_");
		// Twenty minutes is 20 × 60 × FPS frames. The bound allows up to three frames to have run
		// after the choice.
		assertTrue(20 * 60 * GameMaster.FPS - 3 <= time && time < 20 * 60 * GameMaster.FPS, "通常 is 20 minutes");
	}

	@Test
	void leaderWalksAndWallsStop() {
		newGame();
		assertEquals(0, game.getMap().getFloor());
		assertEquals(2, partyX());
		assertEquals(2, partyY());
		walk(KeyEvent.VK_RIGHT, 1);
		assertEquals(3, partyX());
		walk(KeyEvent.VK_I, 3);
		assertEquals(1, partyY(), "the wall on row 0 stops the leader");
		assertEquals(game.getParty().getX(), field(game, "eyeX_"));
		assertTrue(applet.getStatusBar().getText().startsWith("1階"));
	}

	@Test
	void membersFollowTheLeaderAndLeaveInOrder() {
		newGame();
		Party party = game.getParty();
		// Both characters are made, joined to the party and added to the world on the event
		// thread; setPartyXY then puts them behind the leader.
		GameCharacter[] members = get(() -> {
			GameCharacter[] m = { game.getCharacters().makeCharacter(0x20001002, applet),
					game.getCharacters().makeCharacter(0x20001001, applet) };
			for (GameCharacter c : m) {
				party.addPartyMember(c);
				game.getCharacters().add(c);
			}
			party.setPartyXY();
			return m;
		});
		assertEquals(3, party.getPartyNum(), "followers join the leader");
		walk(KeyEvent.VK_LEFT, 1);
		// After one step left and two down, each member stands one cell behind the one ahead, so
		// the last one is at (1,2).
		walk(KeyEvent.VK_K, 2);
		assertEquals(4, partyY());
		assertEquals(3, members[0].getCellY(), "each member steps where the one ahead was");
		assertEquals(2, members[1].getCellY());
		assertEquals(1, members[1].getCellX());

		assertSame(members[0], party.removePartyMember(members[0]));
		assertEquals(2, party.getPartyNum());
		// Once members[0] is removed, members[1] is compared with the leader; compareOrder on
		// members[0], no longer in the party, returns 0.
		assertEquals(1, party.compareOrder(members[1], ((GameCharacter[]) field(party, "party_"))[0]), "the last member moves up");
		assertEquals(0, party.compareOrder(members[0], members[1]));
	}
}
