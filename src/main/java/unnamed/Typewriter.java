/*
 * Full-screen window that reveals wrapped text one character per tick, one page of
 * height/fontHeight lines at a time. After the last line, handleKey returns true on any nonzero
 * key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class Typewriter extends Window {
	private String[] lines = null;
	private int lineIndex = 0;
	private int charIndex = 0;
	private int linesPerPage = 0;

	public Typewriter(String text) {
		y = 0;
		x = 0;

		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;

		linesPerPage = height / GameUtil.fontHeight;

		if (text != null) {
			lines = GameUtil.wrapText(text, GameUtil.smallFont, width);
		}
	}

	public boolean handleKey(int key, int heldKey) {
		if (lines == null) {
			return true;
		}
		if (lineIndex >= lines.length) {
			return key != 0;
		}
		charIndex++;
		// An empty line also takes one tick: charIndex 1 is already past its length.
		if (charIndex >= lines[lineIndex].length()) {
			lineIndex++;
			charIndex = 0;
		}
		return false;
	}

	public void paint(Graphics g, int xofs, int yofs) {
		int y = yofs;
		int i = 0;

		if (lines == null) {
			return;
		}

		GameScreen.fillRect(g, 0, xofs, yofs, width, height);

		g.setColor(0xFFFFFF);

		i = lineIndex / linesPerPage * linesPerPage;

		for (int j = 0; j < linesPerPage; j++, y += GameUtil.fontHeight, i++) {
			if (i >= lines.length) {
				break;
			}
			if (i == lineIndex) {
				g.drawString(lines[i].substring(0, charIndex), xofs, y, Graphics.TOP | Graphics.LEFT);
				break;
			}

			g.drawString(lines[i], xofs, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
