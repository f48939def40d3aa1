package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text dialog widget
 *
 */
public final class Dialog2 extends BaseScreen {
	private String caption = null;

	public ScrollTextView button = new ScrollTextView();

	public Dialog2(String title, String caption) {
		super(title);
		this.caption = caption;
		button.color = 0;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		paintChildren(g, xofs, yofs);
	}

	public void layout() {
		button.x = 6;
		button.y = 3;
		// Leaves a 6 pixel margin on each side; the height keeps 3 above and 9 below.
		button.width = width - 12;
		button.height = height - 12;
		button.setText(caption);
		// Each call adds the view again, so layout is expected once per show.
		addChild(button);
	}

	public boolean handleKey(int key, int k) {
		switch (k) {
		// Returns true to close the dialog; 50 and 56 scroll.
		case -7:
			return true;
		case 50:
			button.scrollUp();
			break;
		case 56:
			button.scrollDown();
			break;
		}
		return false;
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
