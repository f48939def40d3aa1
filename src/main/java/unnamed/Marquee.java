/*
 * Rich-text widget that scrolls its text upward one pixel per scroll call and restarts from the
 * bottom once the whole text has passed the top. update scrolls only when the text is at least as
 * tall as the widget. setText counts lines at the current width, so width must be set before it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Marquee text widget
 *
 */
public final class Marquee extends Widget {
	public static int standardHeight = GameUtil.fontHeight * 3;

	private int offset = 0;

	private String text = null;
	private int lineCount = 0;

	public final void setText(String text) {
		this.text = text;
		lineCount = GameUtil.countRichTextLines(text, width);
		offset = 0;
	}

	public final void paint(Graphics g, int xofs, int yofs) {
		GameUtil.drawRichText(g, text, 0xFFDE00, yofs + offset, xofs + 3, yofs, width, height);
	}

	public final void scroll() {
		if (text == null) {
			return;
		}

		offset--;

		// Example: fontHeight 12 and 4 lines reset offset to height once it drops below -48.
		if (offset < -GameUtil.fontHeight * lineCount) {
			offset = height;
		}
	}

	public final void update() {
		if (lineCount * GameUtil.fontHeight < height) {
			return;
		}
		scroll();
	}
}
