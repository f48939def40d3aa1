/*
 * Composes one drawing from several frame regions, each with its own sheet, offset and transform,
 * and draws them in stored order so later pieces cover earlier ones. readSprites loads the pieces
 * from a stream. It resolves each sheet id through the owning Animation2 and each frame id to an
 * index with Frame.indexOfFrame. draw then places every piece relative to a given point and
 * mirrors the x offsets when asked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Part
{
  /**
   * Parallel arrays indexed by piece; entry n of each array describes the same piece.
   */
  private Frame[] sprites = null;
  
  private byte[] spriteIndices = null;
  
  private byte[] offsetsX = null;
  
  private byte[] offsetsY = null;
  
  private byte[] flipModes = null;
  
  public final void draw(Graphics g, int x, int y, boolean mirrored)
  {
    if ((this.spriteIndices == null) || (this.sprites == null)) {
      return;
    }
    for (int j = 0; j < this.sprites.length; j++)
    {
      int left;
      if (mirrored) {
        // When mirrored, the offset is measured to the left of x and the piece's drawn width is
        // subtracted, so with x 100, offset 10 and width 20 the left edge is 70 instead of 110.
        left = x - this.offsetsX[j] - this.sprites[j].getFrameDimension(this.spriteIndices[j], this.flipModes[j]);
      } else {
        left = x + this.offsetsX[j];
      }
      // Only the x offset is mirrored; y offsets always add.
      this.sprites[j].drawFrame(g, this.spriteIndices[j], left, y + this.offsetsY[j], mirrored, this.flipModes[j]);
    }
  }
  
  public final void readSprites(DataInputStream in, Animation2 owner)
  {
    // Zero pieces leave every array null, and draw then returns at once.
    try {int count = GameUtil.toUnsignedShort(in.readByte());
      if (count <= 0) {
        return;
      }
      this.spriteIndices = new byte[count];
      this.sprites = new Frame[count];
      this.offsetsX = new byte[count];
      this.offsetsY = new byte[count];
      this.flipModes = new byte[count];
      for (int n = 0; n < count; n++)
      {
        byte frameId = in.readByte();
        short sheetId = GameUtil.toUnsignedShort(in.readByte());
        this.sprites[n] = owner.getFrame(sheetId);
        // An unknown frame id stores -1, which Frame.drawFrame skips and getFrameDimension treats
        // as width 0.
        this.spriteIndices[n] = ((byte)this.sprites[n].indexOfFrame(frameId));
        
        this.offsetsX[n] = in.readByte();
        this.offsetsY[n] = in.readByte();
        

        // map the stored flip code to a drawing transform
        switch (in.readByte())
        {
        case 1: 
          this.flipModes[n] = Sprite.TRANS_MIRROR;
          break;
        case 2: 
          this.flipModes[n] = Sprite.TRANS_MIRROR_ROT180;
          break;
        case 4: 
          this.flipModes[n] = Sprite.TRANS_ROT180;
          break;
        case 5: 
          this.flipModes[n] = Sprite.TRANS_ROT270;
          break;
        case 3: 
          this.flipModes[n] = Sprite.TRANS_ROT90;
          break;
        // Codes other than 1 to 5, including 0, mean no transform.
        default: 
          this.flipModes[n] = Sprite.TRANS_NONE;
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
