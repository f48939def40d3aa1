/*
 * Titled dialog screen that shows its caption in one ScrollTextView. layout places the view 6
 * pixels in from the sides and 3 pixels from the top, then sets its text. handleKey switches on
 * heldKey, not key: -7 closes, 2 scrolls up and 8 scrolls down.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text dialog widget
 *
 */
public final class Dialog2 extends BaseScreen {
	private String caption = null;

	public ScrollTextView textView = new ScrollTextView();

	public Dialog2(String title, String caption) {
		super(title);
		this.caption = caption;
		textView.color = 0;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		paintChildren(g, xofs, yofs);
	}

	public void layout() {
		textView.x = 6;
		textView.y = 3;
		textView.width = width - 12;
		textView.height = height - 12;
		textView.setText(caption);
		addChild(textView);
	}

	public boolean handleKey(int key, int heldKey) {
		switch (heldKey) {
		// Returns true to close the dialog; 2 and 8 scroll.
		case -7:
			return true;
		case Canvas.KEY_NUM2:
			textView.scrollUp();
			break;
		case Canvas.KEY_NUM8:
			textView.scrollDown();
			break;
		}
		return false;
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
