/*
 * MIDlet entry point. The first startApp loads DeviceConfig, builds the GameCanvas and shows it.
 * Later starts and every pause forward to the canvas's showNotify and hideNotify.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.DeviceConfig;

public class GameMIDlet extends MIDlet {
	
	private static GameMIDlet instance;
	private GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}
	
	/**
	 * Uses the instance stored by the constructor. Any exception, including one from a null
	 * instance, makes it return false.
	 */
	public static boolean openUrl(String url) {
		boolean ok = false;
		try {
			ok = instance.platformRequest(url);
		} catch (Exception e) {}
		return ok;
	}
	
	public void destroyApp(boolean unconditional) {

	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void startApp() {
		if (canvas == null) {
			try {
				DeviceConfig.load();
				canvas = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(canvas);
				
			} catch (Exception e) {
				notifyDestroyed();
			}
			
		} else {
			canvas.showNotify();
		}
	}

}
