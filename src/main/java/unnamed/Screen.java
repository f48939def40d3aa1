package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * Base for any and all screens
 *
 */
public abstract class Screen {
	/**
	 * Shared by all screens; the top of the stack is the one shown last and still not hidden.
	 */
	private static Stack screens = new Stack();
	
	// window kinds
	protected int kind = -1;

	public int leftSoftKey = 0;
	public int rightSoftKey = 0;

	// screen position
	public int x = 0;
	public int y = 0;

	public Screen(int type) {
		this.kind = type;
	}
	
	/**
	 * Make the window visible
	 */
	public void show() {
		screens.push(this);
		GameScreen.resetKeys();
	}

	/**
	 * Hide the window
	 */
	public void hide() {
		// Removes this screen wherever it sits, then repaints what remains so the area it covered
		// is redrawn at once.
		screens.removeElement(this);
		paintStack(GameScreen.screenGraphics);
		GameScreen.instance.flushGraphics();
	}

	/**
	 * Pump one input/render tick
	 * 
	 * @return true when the screen is done
	 */
	public abstract boolean tick();

	/**
	 * Paint this window
	 */
	public abstract void paint(Graphics g, int xofs, int yofs);

	public final void paint(Graphics g) {
		paint(g, x, y);
	}

	/**
	 * modal event loop
	 */
	public final void runModal() {
		show();
		for (;;) {
			long t0 = System.currentTimeMillis();
			if (tick()) {
				break;
			}
			long dt = System.currentTimeMillis() - t0;
			// Aims at about 30 ticks per second: 1000 / 30 = 33 ms, so a 10 ms tick sleeps 23 ms;
			// never sleeps under 5 ms.
			GameUtil.sleep(Math.max(5, 1000 / 30 - dt));
		}
		hide();
	}

	/**
	 * Redraw the window
	 */
	public final void redraw() {
		paint(GameScreen.screenGraphics);
		GameScreen.instance.flushGraphics();
	}

	/**
	 * Paint the window stack
	 */
	public static void paintStack(Graphics g) {
		if (screens.isEmpty())
			return;

		Screen w = null;
		int i = 0;

		// find the base window
		for (i = screens.size() - 1; i >= 0; i--) {
			w = (Screen) screens.elementAt(i);
			if (w.kind == 3 || w.kind == 1 || w.kind == 4 || w.kind == 2) {
				break;
			}
		}

		// No such screen on the stack means nothing is painted.
		if (i < 0) {
			return;
		}

		// paint up the stack until the top
		for (; i < screens.size(); i++) {
			w = (Screen) screens.elementAt(i);
			w.paint(g);
		}
	}

	/**
	 * Draw a soft-key icon
	 */
	public static void drawSoftKeyIcon(Graphics g, int index, int x, int y, int anchor) {		
		switch(index) {
		case 1:
		case 2:
			g.drawImage(Resources.imageReturnKey, x, y, anchor);
			break;
		case 3:
			g.drawImage(Resources.imageMenuKey, x, y, anchor);
			break;
		case 4:
			g.drawImage(Resources.imageOkKey, x, y, anchor);
			break;
		}
	}

	/**
	 * Get the top window in the stack
	 */
	public static Screen top() {
		// Returns null when no screen is showing.
		if (screens.isEmpty())
			return null;
		return (Screen) screens.peek();
	}

	public final void clearSoftKeys() {
		leftSoftKey = 0;
		rightSoftKey = 0;
	}
}
