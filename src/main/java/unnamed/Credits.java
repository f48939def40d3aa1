/*
 * Full-screen credits window that scrolls rich text upward one pixel per tick. Above the text it
 * can show a still picture (mode 0) or an animation (mode 1) that is advanced each tick and given
 * a 128-pixel strip. handleKey returns true right away when there is no text or the key is -7.
 * Otherwise it returns true once the text has scrolled out, and for an animation only when
 * isFinished also holds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

/**
 * Credits screen widget
 *
 */
public final class Credits extends Window {
	private String text = null;
	private int lineCount = 0;
	private int scrollPos = 0;
	private byte mode = -1;
	private Animation animation = null;
	private Image picture = null;
	private int pictureHeight = 0;

	public Credits(String text, Animation pic) {
		this(text);
		if (pic != null) {
			mode = 1;
			animation = pic;
			pictureHeight = 128;
		}
	}

	public Credits(String text, Image pic) {
		this(text);
		if (pic != null) {
			mode = 0;
			picture = pic;
			pictureHeight = picture.getHeight();
		}
	}

	private Credits(String text) {
		x = 0;
		y = 0;

		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;

		// Starting scrollPos at the screen height puts the first line just below the bottom edge.
		scrollPos = height;

		this.text = text;
		lineCount = GameUtil.countRichTextLines(text, width);
	}

	public boolean handleKey(int key, int heldKey) {
		if (text == null) {
			return true;
		}
		if (key == -7) {
			return true;
		}
		if (mode == 1) {
			animation.advance();
		}
		// y appears on both sides and cancels out. Example: pictureHeight 128, fontHeight 16, 10
		// lines; scrolling ends once scrollPos drops below 128 - 160 = -32.
		if (y + scrollPos < y + pictureHeight - GameUtil.fontHeight * lineCount) {
			if (mode == 1) {
				return animation.isFinished();
			}
			return true;
		}
		scrollPos--;
		return false;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		if (text == null) {
			return;
		}

		GameScreen.fillRect(g, 0, xofs, yofs, width, height);

		switch (mode) {
		case 1:
			animation.paint(g, width / 2, 128);
			break;
		case 0:
			if (picture.getHeight() < height / 2) {
				g.drawImage(picture, width / 2, height / 4, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(picture, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
			}
			break;
		}

		// A picture shorter than half the screen is centred in the top quarter, so the text area
		// then starts at mid-screen rather than at the picture's height.
		int yBias = yofs + pictureHeight;
		if (picture != null) {
			if (picture.getHeight() < height / 2) {
				yBias = yofs + height / 2;
			}
		}

		GameUtil.drawRichText(g, text, 0xfffFFF, yofs + scrollPos, 0, yBias, width, height - yBias);
	}
}
