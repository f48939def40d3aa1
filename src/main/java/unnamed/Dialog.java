package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Dialog extends Window {
  private static int lineCount = 4;
  private String title = null;
  private Animation portrait = null;
  private int flags = 0;
  private int textY = 0;
  private int targetTextY = 0;
  private int titleWidth = 0;
  private static int titleHeight = GameUtil.fontHeight + 10;

  private String message = null;

  private boolean textFinished = false;

  private Image backgroundImage = null;

  public Dialog(String title, String message, Animation portrait, int flags) {
    if (title != null) {
      this.title = title;
      this.titleWidth = GameUtil.smallFont.stringWidth(title) + 15;
    }

    this.message = message;
    this.portrait = portrait;
    this.flags = flags;
    this.height = GameUtil.fontHeight * lineCount + 10;
    this.y = GameScreen.screenHeight - this.height;
    // textY is the top of the drawn text and targetTextY the top it scrolls to. Both start
    // equal, so no animation runs at first.
    this.targetTextY = this.textY = this.y + 5;
    this.width = GameScreen.screenWidth;
    this.backgroundImage = GameUtil.loadImage("/dialogbg.png");
  }

  public final boolean handleKey(int key, int heldKey) {
    if (this.portrait != null) {
      this.portrait.advance();
    }

    // While a scroll is still in progress, each key press eases it toward targetTextY and input is
    // ignored.
    if (this.targetTextY != this.textY) {
      this.textY = GameUtil.easeToward(this.textY, this.targetTextY);
      return false;
    } else if (key == Canvas.KEY_NUM5 || heldKey == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM8) {
      if (this.textFinished) {
        return true;
      } else {
        // scroll the text by one line
        this.targetTextY = this.textY - GameUtil.fontHeight;
        return false;
      }
    } else {
      return false;
    }
  }

  public final void paint(Graphics graphics, int left, int top) {
    this.drawBackground(graphics);
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.clipRect(left, top, this.width, this.height);
    // Flag 4 mirrors the layout: the background is anchored to the top right instead of the
    // top left, and the portrait and title move to the left side.
    if ((this.flags & 4) != 0) {
      GameUtil.drawImage(graphics, this.backgroundImage, Sprite.TRANS_NONE, left + this.width - 5, top + 5, Graphics.TOP | Graphics.RIGHT);
    } else {
      GameUtil.drawImage(graphics, this.backgroundImage, Sprite.TRANS_MIRROR, left + 5, top + 5, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    int textX = this.x + 9;
    // Without flag 8, the text is shifted right to make room for the portrait. The wrap width is
    // reduced by the same 93 pixels either way.
    if ((this.flags & 8) == 0) {
      textX += this.portrait == null ? 0 : 93;
    }

    int textWidth = this.width - 18;
    int portraitSpace = this.portrait == null ? 0 : 93;
    // drawRichText reports whether the whole message fit. That result decides whether the next key
    // closes the dialog.
    this.textFinished = GameUtil.drawRichText(graphics, this.message, 0, this.textY, textX, this.y + 5, textWidth - portraitSpace, this.height - 10);
    Window.drawFrame(graphics, left, top, this.width, this.height);
    if (this.portrait != null) {
      if ((this.flags & 4) != 0) {
        this.portrait.paint(graphics, this.x + 45 + 5, this.y + this.height - 5);
      } else {
        this.portrait.paint(graphics, this.x + this.width - 45 - 5, this.y + this.height - 5);
      }
    }

    if (this.title != null) {
      if ((this.flags & 4) != 0) {
        this.paintTitle(graphics, this.x, this.y - titleHeight);
      } else {
        this.paintTitle(graphics, this.x + this.width - this.titleWidth, this.y - titleHeight);
      }
    }

  }

  private void paintTitle(Graphics graphics, int left, int top) {
    int boxWidth = this.titleWidth;
    int boxHeight = titleHeight;
    if (this.portrait != null) {
      TextDraw.drawOutlinedText(graphics, colors[0], background, this.title, left + boxWidth / 2, top + boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
    } else {
      graphics.setColor(15397094);
      graphics.fillRect(left, top, boxWidth, boxHeight);
      GameUtil.drawNestedRects(graphics, Window.shadePalette, left, top, this.titleWidth, boxHeight);
      TextDraw.drawOutlinedText(graphics, colors[0], background, this.title, left + boxWidth / 2, top + boxHeight / 2 - GameUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }

  }

  /**
   * Dropping the portrait and the image lets them be garbage collected. A hidden dialog is not meant
   * to be painted again.
   */
  public final void hide() {
    super.hide();
    this.portrait = null;
    this.backgroundImage = null;
  }

  public final void show() {
    super.show();
    GameScreen.resetKeys();
  }
}
