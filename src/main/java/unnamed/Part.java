package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One drawable part made of several frames. Each has its own offset and transform, in parallel
 * arrays.
 */
public final class Part
{
  private Frame[] sprites = null;
  
  private byte[] spriteIndices = null;
  
  private byte[] offsetsX = null;
  
  private byte[] offsetsY = null;
  
  private byte[] flipModes = null;
  
  public final void draw(Graphics paramGraphics, int x, int y, boolean paramBoolean)
  {
    // A part read with count 0 keeps null arrays and draws nothing.
    if ((this.spriteIndices == null) || (this.sprites == null)) {
      return;
    } int i = 0;
    for (int j = 0; j < this.sprites.length; j++)
    {
      int k;
      if (paramBoolean) {
        // When mirrored, the frame is placed to the left of x. With x=100, offset 10 and width 20,
        // the unmirrored frame spans 110..130, and the mirrored one spans 70..90.
        k = x - this.offsetsX[j] - this.sprites[j].getFrameDimension(this.spriteIndices[j], this.flipModes[j]);
      } else {
        k = x + this.offsetsX[j];
      }
      this.sprites[j].drawFrame(paramGraphics, this.spriteIndices[j], k, y + this.offsetsY[j], paramBoolean, this.flipModes[j]);
    }
  }
  
  /**
   * Each record is 5 bytes: frame id, sheet index, x offset, y offset, flip code. The frame id is
   * turned into a table index now, so drawing needs no lookup.
   */
  public final void readSprites(DataInputStream paramDataInputStream, Animation2 paramAnimation2)
  {
    try {int i = GameUtil.toUnsignedShort(paramDataInputStream.readByte());
      if (i <= 0) {
        return;
      }
      int j = 0;
      this.spriteIndices = new byte[i];
      this.sprites = new Frame[i];
      this.offsetsX = new byte[i];
      this.offsetsY = new byte[i];
      this.flipModes = new byte[i];
      int m = 0;
      for (int n = 0; n < i; n++)
      {
        byte b1 = paramDataInputStream.readByte();
        short i1 = GameUtil.toUnsignedShort(paramDataInputStream.readByte());
        this.sprites[n] = paramAnimation2.getFrame(i1);
        // If the id is not found, this stores -1, and drawFrame then skips that frame.
        this.spriteIndices[n] = ((byte)this.sprites[n].indexOfFrame(b1));
        
        this.offsetsX[n] = paramDataInputStream.readByte();
        this.offsetsY[n] = paramDataInputStream.readByte();
        

        // map the stored flip code to a drawing transform
        switch (paramDataInputStream.readByte())
        {
        case 1: 
          this.flipModes[n] = 2;
          break;
        case 2: 
          this.flipModes[n] = 1;
          break;
        case 4: 
          this.flipModes[n] = 3;
          break;
        case 5: 
          this.flipModes[n] = 6;
          break;
        case 3: 
          this.flipModes[n] = 5;
          break;
        default: 
          this.flipModes[n] = 0;
        }
      }
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
}
