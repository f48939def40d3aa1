/*
 * Entry point: keeps static references to itself, used to exit, and to its Display, then creates,
 * shows and starts the game canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
	public static MainMIDlet app = null;
	private static Display display = null;

	public MainMIDlet() {
		MainMIDlet.app = this;
		MainMIDlet.display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) {}

	protected void pauseApp() {}

	protected void startApp() {
		// Stops a resume from creating a second canvas and game thread.
		if (GameScreen.instance == null) {
			display.setCurrent(GameScreen.instance = new GameScreen());
			new Thread(GameScreen.instance).start();
		}
	}
}
