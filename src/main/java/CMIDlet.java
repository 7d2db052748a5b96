/*
 * Starts the game only when LTSMS.sendSMS returns true, otherwise exits; one static canvas is
 * created and shown.
 */
import com.letang.channel.LTSMS;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	private static GameCanvas canvas;
	public static CMIDlet instance;

	public CMIDlet() {
		instance = this;
	}

	public void startApp() {
		if (!LTSMS.sendSMS(this)) {
			notifyDestroyed();
			return;
		}
		// startApp runs again after pauseApp, so reusing the canvas keeps game state across a
		// resume.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(instance).setCurrent(canvas);
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
		canvas = null;
	}
}
