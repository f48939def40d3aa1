/*
 * An Item subclass that reads only the shared header and saves its type byte and id. Its
 * description text is returned ending in a period, or as empty text when there is no description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Trait2
  extends Item
{
  public Trait2(byte type)
  {
    super(type);
  }
  
  public final void readFrom(DataInputStream in)
    throws IOException
  {
    super.readBase(in);
  }
  
  public final void writeTo(DataOutputStream out)
    throws IOException
  {
    out.writeByte(this.type);
    out.writeShort(this.itemId);
  }
  
  public final String describe()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.description);
    appendSeparator(buffer);
    return buffer.toString();
  }
}
