package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog extends Window {
  private static int margin = 4;
  private String title = null;
  private Animation button = null;
  private int flags = 0;
  private int targetX = 0;
  private int currentX = 0;
  private int titleWidth = 0;
  private static int titleHeight = GameUtil.fontHeight + 10;

  private String message = null;

  private boolean textFinished = false;

  private Image background2 = null;

  public Dialog(String title, String message, Animation button, int flags) {
    if (title != null) {
      this.title = title;
      this.titleWidth = GameUtil.smallFont.stringWidth(title) + 15;
    }

    this.message = message;
    this.button = button;
    this.flags = flags;
    this.height = GameUtil.fontHeight * margin + 10;
    this.y = GameScreen.screenHeight - this.height;
    // targetX and currentX hold the text scroll offset; their names do not mean a horizontal
    // position. Both start equal, so no animation runs at first.
    this.currentX = this.targetX = this.y + 5;
    this.width = GameScreen.screenWidth;
    this.background2 = GameUtil.loadImage("/dialogbg.png");
  }

  public final boolean handleKey(int key, int altKey) {
    if (this.button != null) {
      this.button.advance();
    }

    // While a scroll is still in progress, each key press eases it toward currentX and input is
    // ignored.
    if (this.currentX != this.targetX) {
      this.targetX = GameUtil.easeToward(this.targetX, this.currentX);
      return false;
    } else if (key == 53 || altKey == 48 || key == 56) {
      if (this.textFinished) {
        return true;
      } else {
        // scroll the text by one line
        this.currentX = this.targetX - GameUtil.fontHeight;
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
    // Flag 4 mirrors the layout: the background is anchored to the top right (24) instead of the
    // top left (20), and the button and title move to the left side.
    if ((this.flags & 4) != 0) {
      GameUtil.drawImage(graphics, this.background2, 0, left + this.width - 5, top + 5, 24);
    } else {
      GameUtil.drawImage(graphics, this.background2, 2, left + 5, top + 5, 20);
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    int textX = this.x + 9;
    // Without flag 8, the text is shifted right to make room for the button. The wrap width is
    // reduced by the same 93 pixels either way.
    if ((this.flags & 8) == 0) {
      textX += this.button == null ? 0 : 93;
    }

    int textWidth = this.width - 18;
    int buttonSpace = this.button == null ? 0 : 93;
    // drawRichText reports whether the whole message fit. That result decides whether the next key
    // closes the dialog.
    this.textFinished = GameUtil.drawRichText(graphics, this.message, 0, this.targetX, textX, this.y + 5, textWidth - buttonSpace, this.height - 10);
    Window.drawFrame(graphics, left, top, this.width, this.height);
    if (this.button != null) {
      if ((this.flags & 4) != 0) {
        this.button.paint(graphics, this.x + 45 + 5, this.y + this.height - 5);
      } else {
        this.button.paint(graphics, this.x + this.width - 45 - 5, this.y + this.height - 5);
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
    if (this.button != null) {
      TextDraw.drawOutlinedText(graphics, colors[0], background, this.title, left + boxWidth / 2, top + boxHeight / 2, 17);
    } else {
      graphics.setColor(15397094);
      graphics.fillRect(left, top, boxWidth, boxHeight);
      GameUtil.drawNestedRects(graphics, Window.shadePalette, left, top, this.titleWidth, boxHeight);
      TextDraw.drawOutlinedText(graphics, colors[0], background, this.title, left + boxWidth / 2, top + boxHeight / 2 - GameUtil.fontHeight / 2, 17);
    }

  }

  /**
   * Dropping the button and the image lets them be garbage collected. A hidden dialog is not meant
   * to be painted again.
   */
  public final void hide() {
    super.hide();
    this.button = null;
    this.background2 = null;
  }

  public final void show() {
    super.show();
    GameScreen.resetKeys();
  }
}
