/*
 * Draws one one-pixel horizontal line per color in Window.palette, stacked downward, so the
 * widget's height equals the palette size. Each line starts 3 pixels in and spans width minus 7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBars extends Widget {
	private static int[] bars = Window.palette;
	public static final int barCount = bars.length;

	public ColorBars() {
		height = barCount;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		int barLength = width - 7;
		int startY = yofs;
		int startX = xofs + 3;

		// one horizontal line per color
		for (int i = 0; i < bars.length; i++) {
			g.setColor(bars[i]);
			g.drawLine(startX, startY + i, startX + barLength, startY + i);
		}
	}
}
