/*
 * An Item subclass with no fields of its own: it reads only the shared header and saves its type
 * byte followed by its id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Trait
  extends Item
{
  public Trait(byte type)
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
}
