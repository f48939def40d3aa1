/*
 * Window that hosts a BaseScreen beneath a 30-pixel title strip. The constructors size the content
 * to the panel minus that strip and make the panel its owner. paint draws the background, the
 * content's title centred in the strip, the content 30 pixels lower and then the frame. handleKey
 * closes on key -7 and otherwise passes the key to the content. show pushes the panel, then runs
 * the content's layout and onShow in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Panel extends ImagePanel {
	private BaseScreen content = null;
	private boolean framed = false;

	public Panel(BaseScreen content, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.content = content;
		// headerHeight 30 must match the 30-pixel offsets written directly in paint.
		content.headerHeight = 30;
		content.width = width;
		content.height = height - content.headerHeight;
		content.owner = this;
		this.border = 0xECC564;
		leftSoftKey = 4;
		rightSoftKey = 1;
	}

	public Panel(BaseScreen content, int width, int height) {
		x = 0;
		y = 0;
		this.width = width;
		this.height = height;

		this.content = content;
		content.headerHeight = 30;
		content.width = width;
		content.height = height - content.headerHeight;
		content.owner = this;
		this.border = 0xECC564;
		leftSoftKey = 4;
		rightSoftKey = 1;
		framed = true;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		// The clip covers only the background and is restored before the title, content and frame
		// are drawn, so those are not clipped to the panel.
		g.clipRect(xofs, yofs, width, height);

		if (image != null) {
			// The first constructor centres the image; the framed one fills the border color and
			// tiles the line image under the 30 pixel title strip.
			if (!framed) {
				GameUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, xofs + width / 2,
						yofs + height / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(border);
				g.fillRect(xofs, yofs, width, height);

				GameUtil.tileImage(g, lineImage, Sprite.TRANS_NONE, xofs + 3, yofs + 30 - 3, width - 6, lineImage.getHeight());
			}
		} else {
			g.setColor(0xEDEFE8);
			g.fillRect(xofs, yofs, width, height);
		}

		g.setClip(oldX, oldY, oldW, oldH);

		if (content != null) {
			// yofs + 15 - fontHeight/2 puts the text's middle at 15, the centre of the 30-pixel
			// strip.
			TextDraw.drawOutlinedText(g, 0, 0xfffFFF, content.title, width / 2 + xofs,
					yofs + 15 - GameUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);

			content.paint(g, xofs, yofs + 30);
			drawFrame(g, xofs, yofs, width, height);
		}
	}

	public boolean handleKey(int key, int heldKey) {
		if (content == null) {
			return true;
		}
		if (key == -7) {
			return true;
		}
		// The content's return value decides whether the panel closes.
		return content.handleKey(key, heldKey);
	}

	public void show() {
		super.show();
		if (content != null) {
			content.layout();
			content.onShow();
		}
	}
}
