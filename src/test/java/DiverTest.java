import static org.junit.Assert.*;

import org.junit.Test;

public class DiverTest {

	@Test
	public void bubbleRisesToTheCeilingThenIsFinished() {
		Diver bubble = new Diver(24, 40);
		bubble.randomCoords(50, 168, 2, 5, 0);
		for (int y = 168 - 5; y > 40 - 5; y -= 5) {
			assertFalse(bubble.isFallenObject());
			bubble.update();
			assertEquals(y, bubble.coordY());
		}
		bubble.update();
		assertTrue(bubble.isFallenObject());
		assertEquals(38, bubble.coordY());
		assertEquals(2, bubble.numLevel());
	}

	@Test
	public void swayShrinksThreeTwoOneThenStopsAtTheOrigin() {
		Diver bubble = new Diver(24, 40);
		bubble.randomCoords(50, 168, 0, 5, 0);
		int[] sway = { -3, 0, 3, 0, -2, 0, 2, 0, -1, 0, 1, 0, -1, 0, 1, 0, 0, 0 };
		for (int i = 0; i < sway.length; i++) {
			bubble.update();
			assertEquals("update " + (i + 1), 50 + sway[i], bubble.coordX());
		}
	}
}
