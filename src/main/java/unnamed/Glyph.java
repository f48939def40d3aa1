/*
 * Draws single cells from a sheet whose frames are laid out in rows of columns cells, with the
 * cell's bottom-left corner at the given point. Untransformed cells are copied as a region.
 * Otherwise the cell's rectangle is clipped, the whole sheet is drawn transformed and shifted so
 * the chosen cell falls inside the clip, and the old clip is restored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph {
	public TileMap owner = null;
	public String name = null;
	public Image image = null;
	public int firstFrame = 0;
	public int frameCount = 0;
	public int cellWidth = 0;
	public int cellHeight = 0;
	public int transform = 0;
	public int flags = 0;
	public String palette = "";
	public byte[] data = null;
	public int columns = 0;

	public Glyph(TileMap owner) {
		this.owner = owner;
	}

	public void drawCell(Graphics g, int frameIndex, int paletteIndex, int x, int y) {
		int ofsx = 0;
		int ofsy = 0;

		if (image == null) {
			return;
		}

		// The index is read as an unsigned byte, so -1 becomes 255 and is treated as an empty
		// cell.
		int index = GameUtil.toUnsignedByte(frameIndex);

		if (index == 0xFF || index >= frameCount) {
			return;
		}

		// The column offset is shifted left by 4, a fixed 16-pixel step, while the row offset uses
		// cellHeight. Example: columns 8 and index 10 give ofsx 2<<4 = 32 and ofsy 1*cellHeight.
		ofsx = index % columns << 4;
		ofsy = index / columns * this.cellHeight;

		int width = this.cellWidth;
		int height = this.cellHeight;
		if (transform == 0) {
			GameUtil.drawImageRegion(g, image, ofsx, ofsy, width, height, 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int oldX = g.getClipX();
			int oldY = g.getClipY();

			int oldW = g.getClipWidth();
			int oldH = g.getClipHeight();
			// clipRect intersects with the current clip, so the cell never reaches outside what
			// the caller already clipped.
			g.clipRect(x, y - height, width, height);

			GameUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x - ofsx, y - ofsy
					- height, Graphics.TOP | Graphics.LEFT);

			g.setClip(oldX, oldY, oldW, oldH);

		}
	}
}
