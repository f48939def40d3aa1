package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialises as type and id only, like Trait2.
 */
public final class Trait
  extends Item
{
  public Trait(byte paramByte)
  {
    super(paramByte);
  }
  
  public final void readFrom(DataInputStream paramDataInputStream)
    throws IOException
  {
    super.readBase(paramDataInputStream);
  }
  
  public final void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeByte(this.type);
    paramDataOutputStream.writeShort(this.itemId);
  }
}
