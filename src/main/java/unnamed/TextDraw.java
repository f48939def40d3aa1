/*
 * Draws strings for the UI: plain centred text, or text with a one-pixel outline. The outline
 * comes from drawing the string four times in outlineColor, shifted left, right, down and up,
 * before the main colour goes on top. Null text draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextDraw {
  public static final void drawText(Graphics graphics, int color, String text, int x, int y) {
    if (text == null) {
      return;
    } else {
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }
  }

  public static final void drawOutlinedText(Graphics graphics, int outlineColor, int color, String text, int x, int y, int anchor) {
    if (text == null) {
      return;
    } else {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
    }
  }
}
