import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
		File home = File.createTempFile("diver", "home");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	private void start(String rms) throws Exception {
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "DiverMIDlet"});
		midlet = (DiverMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = null;
		for (int i = 0; i < 500 && (canvas == null || num("screen") != 1); i++) {
			Thread.sleep(10);
			canvas = (DiverCanvas) Display.getDisplay(midlet).getCurrent();
		}
		assertEquals(1, num("screen"));
		((Timer) field(midlet, "timer").get(midlet)).cancel();
		Thread.sleep(60);
	}

	private void newGame() throws Exception {
		start("memory");
		act(Canvas.FIRE);
		// no new object falls in the lanes unless a test places it
		set("latencyTime", 1000000);
	}

	private static Field field(Object o, String name) throws Exception {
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
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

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
		int lane = num("numColumn");
		place(lane, 0, type, 70);
		fallStep();
		assertEquals(lane, num("posRow"));
		fallStep();
	}

	private int record(int id) throws Exception {
		byte[] data = ((RecordStore) get("recordStore")).getRecord(id);
		return new DataInputStream(new ByteArrayInputStream(data)).readInt();
	}

	@Test
	public void startLoadsOpensTheStoreAndEndsOnTheMenu() throws Exception {
		start("memory");
		assertEquals(100, num("taskbarProgress"));
		assertEquals((canvas.getWidth() - 128) / 2, num("INT_IMAGE_INITIAL_X"));
		assertEquals((canvas.getHeight() - 128) / 2, num("INT_IMAGE_INITIAL_Y"));
		assertEquals(2, num("numOptions"));
		RecordStore store = (RecordStore) get("recordStore");
		assertEquals("diver", store.getName());
		assertEquals(2, store.getNumRecords());
		assertEquals(0, record(1));
		assertEquals(1, store.getRecordSize(2));
	}
}
