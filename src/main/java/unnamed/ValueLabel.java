package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ValueLabel extends Actor {
    private int value = 0;
    private Image image = null;
    public int baseY = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int gravity = 0;
    private String text = null;

    /**
     * Text labels take kind 7. The image constructor below uses kind 5, which is what selects the
     * branch in draw.
     */
    public ValueLabel(String text, int color) {
        super((byte)7);
        this.text = text;
        this.value = color;
    }

    public ValueLabel(int value, Image image) {
        super((byte)5);
        this.value = value;
        this.image = image;
    }

    /**
     * Kind 5 draws the number with the digit image, or as plain black text without one. Kind 7
     * draws the outlined text, with value as its colour. Other kinds draw nothing.
     */
    public final void draw(Graphics g, int x, int y) {
        switch(this.kind) {
            case 4:
            default:
                break;
            case 5:
                if (this.image != null) {
                    GameUtil.drawNumber(g, this.image, this.value, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("").append(this.value).toString(), x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 7:
                if (this.text != null) {
                    TextDraw.drawOutlinedText(g, 0, this.value, this.text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
        }

    }
}
