package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Learnable entry with its prerequisites. Its text lists each requirement on its own line.
 */
public final class Talent
  extends Item
{
  public short ability = 0;
  
  public short requiredPrereq = 0;
  
  public short requiredLevel = 0;
  
  public short learnSkillId = 0;
  
  public short requiredPotential = 0;
  
  public Talent(byte paramByte)
  {
    super(paramByte);
  }
  
  public final void readFrom(DataInputStream paramDataInputStream)
    throws IOException
  {
    super.readBase(paramDataInputStream);
    // Ability is stored as a single signed byte.
    this.ability = paramDataInputStream.readByte();
    this.requiredPrereq = paramDataInputStream.readShort();
    this.requiredLevel = paramDataInputStream.readShort();
    this.learnSkillId = paramDataInputStream.readShort();
    this.requiredPotential = paramDataInputStream.readShort();
  }
  
  public final void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeByte(this.type);
    paramDataOutputStream.writeShort(this.itemId);
  }
  
  public final String describe()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    if (this.learnSkillId != 0)
    {
      localStringBuffer.append(TextLoader.localize("可习得技能"));
      
      Item localItem = Resources.getItem(this.learnSkillId);
      if (localItem != null)
      {
        localStringBuffer.append(localItem.getName());
        localStringBuffer.append(",");
        localStringBuffer.append("\n");
      }
    }
    if (this.requiredPrereq != 0)
    {
      localStringBuffer.append(TextLoader.localize("需要"));
      

      Item localItem1 = Resources.getItem(this.requiredPrereq);
      if (localItem1 != null)
      {
        // A type-8 prerequisite prints with the required level, and a type-9 one prints as
        // something to learn.
        if (localItem1.type == 8)
        {
          localStringBuffer.append(localItem1.getName());
          
          localStringBuffer.append(this.requiredLevel);
          localStringBuffer.append(TextLoader.localize("级"));
          localStringBuffer.append(",");
          localStringBuffer.append("\n");
        }
        if (localItem1.type == 9)
        {
          localStringBuffer.append(TextLoader.localize("学习"));
          localStringBuffer.append(localItem1.getName());
          localStringBuffer.append(",");
          localStringBuffer.append("\n");
        }
      }
    }
    if (this.requiredPotential != 0)
    {
      localStringBuffer.append(TextLoader.localize("需要"));
      localStringBuffer.append(this.requiredPotential);
      localStringBuffer.append(TextLoader.localize("点"));
      localStringBuffer.append(TextLoader.localize("潜能"));
      localStringBuffer.append(",");
      localStringBuffer.append("\n");
    }
    // Each part ends in ",\n", so appendSeparator turns the last one into a period.
    if (this.description.length() > 0)
    {
      localStringBuffer.append(this.description);
      localStringBuffer.append(",");
      localStringBuffer.append("\n");
    }
    appendSeparator(localStringBuffer);
    return localStringBuffer.toString();
  }
}
