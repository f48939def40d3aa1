package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialises as type and id only. Its text is the base description.
 */
public final class Trait2
  extends Item
{
  public Trait2(byte paramByte)
  {
    super(paramByte);
  }
  
  public final void readFrom(DataInputStream paramDataInputStream)
    throws IOException
  {
    super.readBase(paramDataInputStream);
  }
  
  /**
   * Writes only type and id, not the full record that readFrom consumes. This output cannot be
   * read back with readFrom.
   */
  public final void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeByte(this.type);
    paramDataOutputStream.writeShort(this.itemId);
  }
  
  public final String describe()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(this.description);
    appendSeparator(localStringBuffer);
    return localStringBuffer.toString();
  }
}
