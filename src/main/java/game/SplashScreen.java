package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;

/**
 * Shows the logos one after another, then hands the display back to the game screen.
 */
public final class SplashScreen extends Canvas implements Runnable {
	/**
	 * Read as a flag by other code; it turns false only after the game screen has been made
	 * current.
	 */
	public static boolean loading = true; //闪屏结束前为 true
	private static final String[] logoNames = { "logo0", "logo1", "logo2" };
	private Display display = null;
	private GameScreen next = null;
	private Image logo = null;
	private boolean skipped = false;

	public SplashScreen(MIDlet midlet, GameScreen next) {
		setFullScreenMode(true);
		this.next = next;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		new Thread(this).start();
	}

	public final void run() {
		for (int i = 0; i < logoNames.length; i++) {
			// A missing image leaves logo null, and the screen stays blank for that turn.
			logo = GameUtil.loadImage("/logo/" + logoNames[i] + ".png");
			// Reset for every logo, so a key pressed during one logo skips that logo only.
			skipped = false;
			repaint();
			// Each logo stays about two seconds, or until a key is pressed.
			for (int time = 0; time < 2000 && !skipped; time += 50) {
				GameUtil.sleep(50L);
			}
		}
		logo = null;
		// The game screen is unpaused and made current before loading drops, so code waiting on
		// loading finds it showing.
		GameScreen.paused = false;
		display.setCurrent(next);
		loading = false;
	}

	protected final void keyPressed(int keyCode) {
		skipped = true;
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (logo != null) {
			// Halving centres the image, e.g. a 240x320 canvas anchors it at (120,160).
			g.drawImage(logo, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
