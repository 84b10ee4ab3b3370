/*
 * Tests Diver on its own: a bubble rising by its speed until it is finished, and a sideways sway
 * shrinking from 3 to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DiverTest {

	@Test
	public void bubbleRisesToTheCeilingThenIsFinished() {
		Diver bubble = new Diver(24, 40);
		bubble.configure(50, 168, 2, 5, 0);
		for (int y = 168 - 5; y > 40 - 5; y -= 5) {
			assertFalse(bubble.isFinished());
			bubble.update();
			assertEquals(y, bubble.getPosY());
		}
		bubble.update();
		assertTrue(bubble.isFinished());
		// From y 38, one more update leaves the bubble in place, marks it finished and keeps its
		// level.
		assertEquals(38, bubble.getPosY());
		assertEquals(2, bubble.getLevel());
	}

	@Test
	public void swayShrinksThreeTwoOneThenStopsAtTheOrigin() {
		Diver bubble = new Diver(24, 40);
		bubble.configure(50, 168, 0, 5, 0);
		int[] sway = { -3, 0, 3, 0, -2, 0, 2, 0, -1, 0, 1, 0, -1, 0, 1, 0, 0, 0 };
		for (int i = 0; i < sway.length; i++) {
			bubble.update();
			assertEquals("update " + (i + 1), 50 + sway[i], bubble.getPosX());
		}
	}
}
