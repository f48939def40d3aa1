package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A child of a BaseScreen. x and y are relative to the screen; paint gets the absolute position.
 */
public abstract class Widget {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;

	/**
	 * x and y here are absolute: the screen's position plus this widget's own x and y.
	 */
	public abstract void paint(Graphics g, int x, int y);
}
