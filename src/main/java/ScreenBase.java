import javax.microedition.lcdui.Canvas;

/**
 * Base of the game's canvas: a full-screen Canvas, since the game draws its own soft-key labels
 * and reads the soft keys itself.
 */
public abstract class ScreenBase extends Canvas {

	public ScreenBase() {
		setFullScreenMode(true);
	}
}
