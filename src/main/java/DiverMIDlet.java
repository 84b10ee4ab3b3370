/*
 * Shows a DiverCanvas and drives it from a java.util.Timer whose task calls canvas.tick(), so the
 * canvas advances on the timer's own thread. Cancelling the timer in destroyApp or salir stops the
 * ticks.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiverMIDlet extends MIDlet {
	private Display display = null;
	private TimerTask	timerTask = null;
	private Timer timer = null;

	private DiverCanvas canvas = null;

	public DiverMIDlet() {
		display = Display.getDisplay(this);
		canvas = new DiverCanvas( this );
	
		timerTask = new TimerTask()
		{
			public void run() {
				canvas.tick();
			}
		};
		timer = new Timer();
	}

	public void startApp() {
		display.setCurrent( canvas );
		// first tick after 1 ms, then every 50 ms; on a resume the task is already scheduled
		if (timerTask != null) timer.schedule(timerTask, 1, 50); 
		// A TimerTask cannot be scheduled twice, so clearing the reference makes later calls skip
		// scheduling.
		timerTask = null;
	}

	public void pauseApp() {}
	
	protected void destroyApp( boolean b ) {
		timer.cancel();
		display.setCurrent( null );
	}

	public void salir() {
		timer.cancel();
		destroyApp( true );
		notifyDestroyed();
	}
}
