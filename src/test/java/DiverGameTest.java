/*
 * Each test drives the game through key presses and its own calls to canvas.tick(), reading and
 * writing the canvas's private fields by reflection. launch and start reach the menu. play starts
 * a game with spawning held off. place and fallStep put objects in lanes and advance them one fall
 * step. record reads a stored int back from the record store. The class-level setup points
 * user.home at a new empty directory, so state kept under it starts empty for the run.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the game through DiverMIDlet started in MicroEmulator's Headless mode. The MIDlet's
 * own timer is stopped once the menu is reached, and the tests call tick() themselves.
 */
public class DiverGameTest {
	private DiverMIDlet midlet;
	private DiverCanvas canvas;

	@BeforeClass
	public static void freshHome() throws Exception {
		// createTempFile only reserves a unique name; deleting the file and recreating that name
		// as a directory gives an empty home.
		File home = File.createTempFile("diver", "home");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	private void start(String rms) throws Exception {
		// Cancelling the timer leaves every tick to the test, and the short sleep lets a tick
		// already running finish before fields are read.
		launch(rms);
		((Timer) field(midlet, "timer").get(midlet)).cancel();
		Thread.sleep(60);
	}

	/** Starts the MIDlet and waits for the menu, with its own timer still running. */
	private void launch(String rms) throws Exception {
		// The best-score test relies on the "file" store keeping its records between two starts,
		// while "memory" starts empty.
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "DiverMIDlet"});
		midlet = (DiverMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = null;
		// This polls up to 500 times at 10 ms each, about 5 s, until the canvas is current and
		// showing screen 1, the menu; the assert after the loop fails if that never happens.
		for (int i = 0; i < 500 && (canvas == null || num("screen") != 1); i++) {
			Thread.sleep(10);
			canvas = (DiverCanvas) Display.getDisplay(midlet).getCurrent();
		}
		assertEquals(1, num("screen"));
	}

	private void newGame() throws Exception {
		start("memory");
		play();
	}

	/** NEW GAME from the menu's highlighted first choice. */
	private void play() throws Exception {
		// FIRE picks the highlighted option, which must be NEW GAME at this point.
		act(Canvas.FIRE);
		// no new object falls in the lanes unless a test places it
		set("latencyTime", 1000000);
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object get(String name) throws Exception {
		return field(canvas, name).get(canvas);
	}

	private int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	private void set(String name, int value) throws Exception {
		field(canvas, name).setInt(canvas, value);
	}

	private void act(int gameAction) {
		// Converting a game action to this device's key code keeps the tests independent of the
		// emulator's key layout.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	/**
	 * The y value is taken from INT_IMAGE_INITIAL_Y, so tests use playfield coordinates: 70 puts
	 * an object at the diver, and 104 lets it pass the diver.
	 */
	private void place(int lane, int slot, int type, int y) throws Exception {
		((int[][]) get("typeOfTool"))[lane][slot] = type;
		((int[][]) get("Y_OBJECT"))[lane][slot] = num("INT_IMAGE_INITIAL_Y") + y;
	}

	private void fallStep() throws Exception {
		set("lastTime", 0);
		canvas.tick();
	}

	/** Places an object at the diver's height in its lane, then lets it be caught and released. */
	private void catchObject(int type) throws Exception {
		// The object goes into the diver's own lane. The first step brings it onto the diver, and
		// the second completes the catch.
		int lane = num("numColumn");
		place(lane, 0, type, 70);
		fallStep();
		assertEquals(lane, num("posRow"));
		fallStep();
	}

	private int record(int id) throws Exception {
		// Each record holds one big-endian int; record 1 is the best score.
		byte[] data = ((RecordStore) get("recordStore")).getRecord(id);
		return new DataInputStream(new ByteArrayInputStream(data)).readInt();
	}

	@Test
	public void startLoadsOpensTheStoreAndEndsOnTheMenu() throws Exception {
		// launch keeps the timer running because this test reads only startup values.
		launch("memory");
		// the platform pauses the MIDlet and resumes it: startApp runs again
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals(100, num("taskbarProgress"));
		// The 128-pixel playfield is centred on the screen.
		assertEquals((canvas.getWidth() - 128) / 2, num("INT_IMAGE_INITIAL_X"));
		assertEquals((canvas.getHeight() - 128) / 2, num("INT_IMAGE_INITIAL_Y"));
		assertEquals(2, num("numOptions"));
		RecordStore store = (RecordStore) get("recordStore");
		assertEquals("diver", store.getName());
		assertEquals(2, store.getNumRecords());
		assertEquals(0, record(1));
		assertEquals(1, store.getRecordSize(2));
	}

	@Test
	public void menuHighlightWrapsAndChoosesHelpOrNewGame() throws Exception {
		start("memory");
		act(Canvas.UP);
		assertEquals(1, num("optionClicked"));
		// KEY_NUM8 and KEY_NUM2 move the highlight down and up, wrapping between the two options.
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals(0, num("optionClicked"));
		canvas.keyPressed(Canvas.KEY_NUM2);
		assertEquals(1, num("optionClicked"));
		// On the menu, -6 chooses the highlighted option (here HELP), and -7 leaves help for the
		// menu.
		canvas.keyPressed(-6);
		assertEquals(2, num("screen"));
		assertEquals(0, num("currentHelpScreen"));
		canvas.keyPressed(-7);
		// DOWN wraps from option 1 to 0, and KEY_NUM5 chooses NEW GAME.
		act(Canvas.DOWN);
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(3, num("screen"));
		assertEquals(3, num("lives"));
		assertEquals(0, num("points"));
		assertEquals(54, num("oxygenLevel"));
	}

	@Test
	public void helpPagesWrapAndStarPoundStarTurnsBubblesIntoLetters() throws Exception {
		start("memory");
		act(Canvas.DOWN);
		act(Canvas.FIRE);
		assertEquals(2, num("screen"));
		// There are three help pages: 6, 8 and 5 each advance, wrapping from 2 to 0, while 4 and
		// UP go back.
		int[] next = { Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5 };
		for (int i = 0; i < 3; i++) {
			canvas.keyPressed(next[i]);
			assertEquals((i + 1) % 3, num("currentHelpScreen"));
		}
		canvas.keyPressed(Canvas.KEY_NUM4);
		assertEquals(2, num("currentHelpScreen"));
		act(Canvas.UP);
		assertEquals(1, num("currentHelpScreen"));

		// The broken sequence leaves levelInit at 0. Only a clean star, pound, star afterwards
		// turns the bubbles into letters.
		int[] wrongRow = { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_STAR };
		for (int i = 0; i < wrongRow.length; i++) canvas.keyPressed(wrongRow[i]);
		assertEquals(0, num("levelInit"));
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.tick();
		// After two more ticks, every bubble keeps its letter and sits 2 above tools[0]'s earlier
		// height.
		Diver[] tools = (Diver[]) get("tools");
		int bottom = tools[0].getPosY();
		for (int i = 0; i < tools.length; i++) assertEquals(i + 4, tools[i].getLevel());
		canvas.tick();
		canvas.tick();
		for (int i = 0; i < tools.length; i++) {
			assertEquals(i + 4, tools[i].getLevel());
			assertEquals(bottom - 2, tools[i].getPosY());
		}
		canvas.keyPressed(-7);
		assertEquals(1, num("screen"));
	}

	@Test
	public void diverMovesBetweenLanesCatchesToolsAndDifficultyFollowsPoints() throws Exception {
		newGame();
		// The diver starts in middle lane 1 of 0..2. An extra LEFT at 0 or RIGHT at 2 is ignored.
		assertEquals(1, num("numColumn"));
		act(Canvas.LEFT);
		canvas.keyPressed(Canvas.KEY_NUM4);
		assertEquals(0, num("numColumn"));
		canvas.keyPressed(Canvas.KEY_NUM6);
		act(Canvas.RIGHT);
		act(Canvas.RIGHT);
		assertEquals(2, num("numColumn"));

		// Type 0 at y 70 in lane 2 moves to 76 on the first step without scoring, and the catch
		// lands on the second step, clearing the slot to -1.
		place(2, 0, 0, 70);
		fallStep();
		assertEquals(0, num("points"));
		assertEquals(3, num("diverFrameOffset"));
		assertEquals(num("INT_IMAGE_INITIAL_Y") + 76, ((int[][]) get("Y_OBJECT"))[2][0]);
		fallStep();
		assertEquals(1, num("points"));
		assertEquals(-1, ((int[][]) get("typeOfTool"))[2][0]);

		// A type 3 object scores on its first step, and bestPoints follows points up.
		place(2, 0, 3, 70);
		fallStep();
		act(Canvas.LEFT);
		assertEquals(2, num("points"));
		assertEquals(2, num("bestPoints"));

		set("points", 244);
		catchObject(0);
		assertEquals(3, num("fallenObjectSpeed"));
		assertEquals(30, num("fallDelay"));
		assertEquals(70, num("levelProbability"));
		set("points", 289);
		catchObject(1);
		assertEquals(5, num("fallenObjectSpeed"));
		assertEquals(5, num("fallDelay"));
		assertEquals(95, num("levelProbability"));
	}

	@Test
	public void missedToolCostsALifeAndPointsBringLivesBack() throws Exception {
		newGame();
		// A type 4 object and a type 2 tool both pass the diver in lane 0, but only one life is
		// lost.
		place(0, 0, 4, 104);
		place(0, 1, 2, 104);
		fallStep();
		assertEquals(2, num("lives"));
		set("points", 99);
		catchObject(0);
		assertEquals(3, num("lives"));
		assertEquals(1, num("blinkingLives"));
		set("lives", 2);
		set("points", 499);
		catchObject(0);
		assertEquals(3, num("lives"));
		set("lives", 1);
		set("points", 1999);
		catchObject(0);
		assertEquals(3, num("lives"));
		assertEquals(2, num("blinkingLives"));
	}

	@Test
	public void bubblesUseOxygenATankRefillsItAndNoneLeftEndsTheGame() throws Exception {
		newGame();
		// the other bubbles hang still, so one respawn at a time decides each step
		Diver[] bubbles = (Diver[]) get("bubbles");
		// Speed 0 holds bubbles 1 and up still at y 70, so only bubble 0 moves.
		for (int i = 1; i < bubbles.length; i++) bubbles[i].configure(0, num("INT_IMAGE_INITIAL_Y") + 70, 0, 0, 0);
		set("oxygenLevel", 2);
		set("oxygenCounter", 1);
		// With oxygenCounter at 1, the next respawn takes one unit and resets the counter to 3.
		// The 2000-tick cap ends the loop if that never happens.
		for (int i = 0; i < 2000 && num("oxygenLevel") == 2; i++) canvas.tick();
		assertEquals(1, num("oxygenLevel"));
		assertEquals(3, num("oxygenCounter"));
		// Catching type 5 refills oxygen to 54.
		catchObject(5);
		assertEquals(54, num("oxygenLevel"));
		set("oxygenLevel", 1);
		set("oxygenCounter", 1);
		// From level 1, the next drop reaches 0 and switches to screen 4, game over.
		for (int i = 0; i < 2000 && num("screen") == 3; i++) canvas.tick();
		assertEquals(4, num("screen"));
		assertEquals(0, num("oxygenLevel"));
	}

	@Test
	public void threeMissedToolsOrACaughtBombEndTheGame() throws Exception {
		newGame();
		// Three missed tools take all three lives in one step, and -7 from game over returns to
		// the two-option menu.
		for (int slot = 0; slot < 3; slot++) place(0, slot, slot, 104);
		fallStep();
		assertEquals(0, num("lives"));
		assertEquals(4, num("screen"));
		canvas.keyPressed(-7);
		assertEquals(1, num("screen"));
		assertEquals(2, num("numOptions"));

		play();
		// Catching type 4 ends the new game at once, with no lives lost.
		catchObject(4);
		assertEquals(4, num("screen"));
		assertEquals(3, num("lives"));
	}

	@Test
	public void softKeysPauseAndTheMenuContinuesTheSameGame() throws Exception {
		newGame();
		set("points", 7);
		// -6 toggles pause. While paused, lane keys, repeated keys and fall steps change nothing.
		canvas.keyPressed(-6);
		assertTrue((Boolean) get("gamePaused"));
		act(Canvas.LEFT);
		canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(1, num("numColumn"));
		place(1, 0, 0, 20);
		fallStep();
		assertEquals(num("INT_IMAGE_INITIAL_Y") + 20, ((int[][]) get("Y_OBJECT"))[1][0]);
		canvas.keyPressed(-6);
		assertFalse((Boolean) get("gamePaused"));

		// -7 during a game opens a three-option menu whose first option continues the same game,
		// unpaused, with its points.
		canvas.keyPressed(-7);
		assertEquals(1, num("screen"));
		assertEquals(3, num("numOptions"));
		act(Canvas.FIRE);
		assertEquals(3, num("screen"));
		assertFalse((Boolean) get("gamePaused"));
		assertEquals(7, num("points"));

		// hideNotify also pauses the game. The second option, reached with DOWN, starts a new game
		// with points reset.
		canvas.hideNotify();
		assertTrue((Boolean) get("gamePaused"));
		canvas.keyPressed(-7);
		act(Canvas.DOWN);
		act(Canvas.FIRE);
		assertEquals(3, num("screen"));
		assertEquals(0, num("points"));
	}

	@Test
	public void bestScoreIsWrittenAndShownOnTheNextStart() throws Exception {
		start("file");
		play();
		// Catching type 0 and then type 4 ends a game at 1 point, which is stored in record 1. The
		// two -7 presses leave game over and then exit.
		catchObject(0);
		catchObject(4);
		assertEquals(4, num("screen"));
		assertEquals(1, record(1));
		canvas.keyPressed(-7);
		canvas.keyPressed(-7);

		start("file");
		assertEquals(1, num("bestPoints"));
		act(Canvas.FIRE);
		assertEquals(1, num("bestPoints"));
		assertEquals(0, num("points"));
	}

	@Test
	public void exitClosesTheStoreAndEndsTheMidlet() throws Exception {
		start("memory");
		canvas.keyPressed(-7);
		// After exit the MIDlet has no context, and any call on the closed store throws
		// RecordStoreNotOpenException.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		try {
			((RecordStore) get("recordStore")).getNumRecords();
			fail("record store still open");
		} catch (RecordStoreNotOpenException e) {
		}
	}
}
