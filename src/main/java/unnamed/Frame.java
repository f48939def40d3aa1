package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet plus parallel per-frame tables of id, source x/y and size. Index i means the same
 * frame in every table.
 */
public final class Frame
{
  public String name = null;
  
  private Image image = null;
  
  private byte[] frameIds = null;
  
  private byte[] srcX = null;
  
  private byte[] srcY = null;
  
  private byte[] width = null;
  
  private byte[] height = null;
  
  public Frame(String paramString)
  {
    this.name = paramString;
  }
  
  public final void drawFrame(Graphics paramGraphics, byte paramByte, int x, int y, boolean paramBoolean, byte transform)
  {
    // An out-of-range index, including the -1 from indexOfFrame, draws nothing.
    if ((paramByte < 0) || (paramByte >= this.srcX.length)) {
      return;
    }
    // The stored bytes are read as unsigned values, so coordinates and sizes range 0..255.
    int i = GameUtil.toUnsignedByte(this.srcX[paramByte]);
    int j = GameUtil.toUnsignedByte(this.srcY[paramByte]);
    int k = GameUtil.toUnsignedByte(this.width[paramByte]);
    int m = GameUtil.toUnsignedByte(this.height[paramByte]);
    if (paramBoolean) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner.
      GameUtil.drawImageRegion(paramGraphics, this.image, i, j, k, m, GameUtil.oppositeDirection(transform), x, y, 20);
    } else {
      GameUtil.drawImageRegion(paramGraphics, this.image, i, j, k, m, transform, x, y, 20);
    }
  }
  
  /**
   * Maps a frame id to its table index. Returns -1 when there is no table or no match.
   */
  public final int indexOfFrame(byte paramByte)
  {
    if (this.frameIds == null) {
      return -1;
    }
    for (int i = 0; 
        i < this.frameIds.length; i++) {
      if (this.frameIds[i] == paramByte) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Layout is a one-byte count, then 5 bytes per frame (id, x, y, w, h), then the image. On
   * IOException the tables may be filled while the image stays null.
   */
  public final void readFrames(DataInputStream paramDataInputStream)
  {
    try
    {
      int i = GameUtil.toUnsignedShort(paramDataInputStream.readByte());
      if (i > 0)
      {
        this.frameIds = new byte[i];
        this.srcX = new byte[i];
        this.srcY = new byte[i];
        this.width = new byte[i];
        this.height = new byte[i];
        for (int j = 0; j < i; j++)
        {
          this.frameIds[j] = paramDataInputStream.readByte();
          this.srcX[j] = paramDataInputStream.readByte();
          this.srcY[j] = paramDataInputStream.readByte();
          this.width[j] = paramDataInputStream.readByte();
          this.height[j] = paramDataInputStream.readByte();
        }
      }
      this.image = Image.createImage(paramDataInputStream);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
  
  public final int getFrameDimension(int index, int transform)
  {
    if ((this.width == null) || (index < 0) || (index >= this.width.length)) {
      return 0;
    }
    // transforms 5 and 6 rotate the frame, so its height is the drawn width
    return transform == 5 ? GameUtil.toUnsignedByte(this.height[index]) : transform == 6 ? GameUtil.toUnsignedByte(this.height[index]) : GameUtil.toUnsignedByte(this.width[index]);
  }
}
