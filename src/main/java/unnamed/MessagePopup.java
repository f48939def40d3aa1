/*
 * Builds a centred, bordered popup sized to its rich text and draws it; handleKey reports true on
 * a key press, or after the timeout counted from show().
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessagePopup extends Window {
    private String text = null;

    /**
     * -1 means no timeout, so only a key ends the popup.
     */
    private long timeout = -1;
    private long startTime = 0;

    public MessagePopup(String text, long timeout) {
        this.border = 6376761;
        this.timeout = timeout;
        this.text = text;

        // Width is the text width plus 12, capped at the screen width minus 60.
        int measuredW = GameScreen.screenWidth - 60;
        int textW = GameUtil.measureRichTextWidth(text) + 12;
        if (textW < measuredW) {
            measuredW = textW;
        }

        int measuredH = GameScreen.screenHeight - 30 - 6;
        int lines = GameUtil.countRichTextLines(text, measuredW - 12);
        // Only lines fitting in the screen height minus 36 count: with fontHeight 10 and
        // screenHeight 100, maxLines is 6, so 9 lines give 66.
        int maxLines = measuredH / GameUtil.fontHeight;
        if (lines > maxLines) {
            measuredH = maxLines * GameUtil.fontHeight + 6;
        } else {
            measuredH = lines * GameUtil.fontHeight + 6;
        }

        this.x = (GameScreen.screenWidth - measuredW) / 2;
        this.y = GameScreen.screenHeight / 2 - measuredH / 2;

        this.width = measuredW + 9;
        this.height = measuredH + 6;
    }

    public final void show() {
        super.show();
        // Before show runs, startTime is 0, so any timeout already counts as elapsed.
        this.startTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g, int left, int top) {
        GameUtil.drawBorder(g, this.x - 3, this.y - 4, this.width + 8, this.height + 7);
        int textY = this.y + 3 + 3;
        GameUtil.drawRichText(g, this.text, 0, textY, left + 9, textY, this.width - 12, this.height - 6);
    }

    public final boolean handleKey(int key, int heldKey) {
        // with no key pressed, the popup only closes once its timeout (if any) has elapsed
        if (key == 0 && heldKey != Canvas.KEY_NUM0) {
            if (this.timeout != -1 && this.startTime + this.timeout < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        // Any key press, or a held 0 key, closes the popup straight away.
        return true;
    }
}
