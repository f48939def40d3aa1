/*
 * Base class for rectangular screens, created with kind 5. tick takes one key pair from
 * GameScreen, hands it to handleKey, redraws, and returns handleKey's answer, so runModal stops
 * once that is true. The static drawFrame draws nested rectangles in the shadePalette colors, then
 * the one corner image at all four corners, transformed for each. It draws nothing until both
 * cornerImage and lineImage are set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public abstract class Window extends Screen {
	public static Image cornerImage = null;
	public static Image lineImage = null;

	public int width = 0;
	public int height = 0;

	/**
	 * Returned by getResult; starts at 1 unless a subclass sets it.
	 */
	protected int result = 1;

	private static int defaultBackground = 0xFFFDB0;
	private static int defaultBorder = 0xECC564;

	public int background = defaultBackground;
	public int border = defaultBorder;

	public static final int[] palette = {
			0x721400, 0x8A1C00, 0xB76200
	};

	public static final int[] accentPalette = { 0xFFDE00, 0xFFDE00, 0xFFDE00 };

	/**
	 * Assigned by reference, so colors starts as the same array object as palette.
	 */
	public int[] colors = palette;

	public static final int[] shadePalette = {
			0x451D0E, 0x451D0E, 0xEDEFE8, 0x451D0E, 0x9FA391,
	};

	public Window() {
		super(5);
	}

	public abstract boolean handleKey(int key, int heldKey);

	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (cornerImage == null || lineImage == null) {
			return;
		}

		GameUtil.drawNestedRects(g, shadePalette, x, y, width, height);

		// one corner image per frame corner, transformed
		GameUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);

		// Each corner is anchored to its own corner of the rectangle, and the transforms flip the
		// single image so the four corners mirror one another.
		GameUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_NONE, x + width, y, Graphics.TOP | Graphics.RIGHT);

		GameUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

		GameUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
	}

	protected final void drawBackground(Graphics g) {
		g.setColor(0xEAF0E6);
		g.fillRect(x, y, width, height);
	}

	public final boolean tick() {
		boolean done = handleKey(GameScreen.takeKey(), GameScreen.getPendingKey());

		redraw();
		return done;
	}

	public final int getResult() {
		return result;
	}
}
