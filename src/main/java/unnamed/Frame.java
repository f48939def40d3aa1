/*
 * Holds one sprite sheet image plus a table of rectangular regions keyed by a byte id, and draws a
 * region chosen by its table index. readFrames fills the table and the image from a stream and has
 * to run before the other methods give results. Part resolves ids to indices with indexOfFrame,
 * then passes those indices to drawFrame and getFrameDimension.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Frame
{
  public String name = null;
  
  private Image image = null;
  
  /**
   * Parallel arrays: entry i of frameIds, srcX, srcY, width and height describes one region, and
   * readFrames gives all five the same length when the count is nonzero.
   */
  private byte[] frameIds = null;
  
  private byte[] srcX = null;
  
  private byte[] srcY = null;
  
  private byte[] width = null;
  
  private byte[] height = null;
  
  public Frame(String name)
  {
    this.name = name;
  }
  
  public final void drawFrame(Graphics g, byte index, int x, int y, boolean mirrored, byte transform)
  {
    // An index of -1, which indexOfFrame returns for an unknown id, draws nothing.
    if ((index < 0) || (index >= this.srcX.length)) {
      return;
    }
    // Each stored byte is widened through GameUtil.toUnsignedByte before it is used as a pixel
    // coordinate or size.
    int sx = GameUtil.toUnsignedByte(this.srcX[index]);
    int sy = GameUtil.toUnsignedByte(this.srcY[index]);
    int w = GameUtil.toUnsignedByte(this.width[index]);
    int h = GameUtil.toUnsignedByte(this.height[index]);
    // The mirrored case only swaps the transform through GameUtil.mirroredTransform; the
    // horizontal shift for mirroring is left to the caller, as Part.draw does.
    if (mirrored) {
      // x and y are the top-left corner.
      GameUtil.drawImageRegion(g, this.image, sx, sy, w, h, GameUtil.mirroredTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      GameUtil.drawImageRegion(g, this.image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Linear search that returns the position of the first matching id, or -1 when none matches or
   * no frames were read; with duplicate ids the earlier entry wins.
   */
  public final int indexOfFrame(byte id)
  {
    if (this.frameIds == null) {
      return -1;
    }
    for (int i = 0; 
        i < this.frameIds.length; i++) {
      if (this.frameIds[i] == id) {
        return i;
      }
    }
    return -1;
  }
  
  public final void readFrames(DataInputStream in)
  {
    try
    {
      // A count of 0 leaves all five arrays null, but the image is still read.
      int count = GameUtil.toUnsignedShort(in.readByte());
      if (count > 0)
      {
        this.frameIds = new byte[count];
        this.srcX = new byte[count];
        this.srcY = new byte[count];
        this.width = new byte[count];
        this.height = new byte[count];
        for (int j = 0; j < count; j++)
        {
          this.frameIds[j] = in.readByte();
          this.srcX[j] = in.readByte();
          this.srcY[j] = in.readByte();
          this.width[j] = in.readByte();
          this.height[j] = in.readByte();
        }
      }
      // The image data follows the region table directly in the same stream, so the table must be
      // consumed first.
      this.image = Image.createImage(in);
    }
    catch (IOException e)
    {
      // A read failure is only printed, so arrays allocated before the failure can stay partly
      // filled.
      e.printStackTrace();
    }
  }
  
  public final int getFrameDimension(int index, int transform)
  {
    // Returns 0 for an index outside the table or when no frames were read; Part.draw subtracts
    // this value to place mirrored pieces.
    if ((this.width == null) || (index < 0) || (index >= this.width.length)) {
      return 0;
    }
    // these transforms rotate the frame, so its height is the drawn width
    return transform == Sprite.TRANS_ROT90 ? GameUtil.toUnsignedByte(this.height[index]) : transform == Sprite.TRANS_ROT270 ? GameUtil.toUnsignedByte(this.height[index]) : GameUtil.toUnsignedByte(this.width[index]);
  }
}
