/*
 * Describes a learnable entry read from a stream: who may learn it, a prerequisite entry with a
 * level, the skill it grants and a potential cost. describe looks up the granted skill and the
 * prerequisite through Resources.getItem and writes one localized line for each requirement.
 * writeTo saves only the type and the id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Talent
  extends Item
{
  public short learnerTag = 0;
  
  public short requiredPrereq = 0;
  
  public short requiredLevel = 0;
  
  public short learnSkillId = 0;
  
  public short requiredPotential = 0;
  
  public Talent(byte type)
  {
    super(type);
  }
  
  public final void readFrom(DataInputStream in)
    throws IOException
  {
    super.readBase(in);
    // learnerTag is a single byte on the stream even though it is held in a short; the four fields
    // after it take two bytes each, in this order.
    this.learnerTag = in.readByte();
    this.requiredPrereq = in.readShort();
    this.requiredLevel = in.readShort();
    this.learnSkillId = in.readShort();
    this.requiredPotential = in.readShort();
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
    if (this.learnSkillId != 0)
    {
      buffer.append(TextLoader.localize("可习得技能"));
      
      // If the skill is not found, the leading label stays in the text with no name after it.
      Item skill = Resources.getItem(this.learnSkillId);
      if (skill != null)
      {
        buffer.append(skill.getName());
        buffer.append(",");
        buffer.append("\n");
      }
    }
    if (this.requiredPrereq != 0)
    {
      buffer.append(TextLoader.localize("需要"));
      

      Item prereq = Resources.getItem(this.requiredPrereq);
      if (prereq != null)
      {
        // A type 8 prerequisite (ItemTemplate.SKILL_TYPE) is shown with the required level, and
        // type 9 as a plain learning requirement; any other type adds nothing after the label.
        if (prereq.type == 8)
        {
          buffer.append(prereq.getName());
          
          buffer.append(this.requiredLevel);
          buffer.append(TextLoader.localize("级"));
          buffer.append(",");
          buffer.append("\n");
        }
        if (prereq.type == 9)
        {
          buffer.append(TextLoader.localize("学习"));
          buffer.append(prereq.getName());
          buffer.append(",");
          buffer.append("\n");
        }
      }
    }
    if (this.requiredPotential != 0)
    {
      buffer.append(TextLoader.localize("需要"));
      buffer.append(this.requiredPotential);
      buffer.append(TextLoader.localize("点"));
      buffer.append(TextLoader.localize("潜能"));
      buffer.append(",");
      buffer.append("\n");
    }
    if (this.description.length() > 0)
    {
      buffer.append(this.description);
      buffer.append(",");
      buffer.append("\n");
    }
    // Each part ends with a comma and a newline; appendSeparator drops the final newline and turns
    // that comma into a period.
    appendSeparator(buffer);
    return buffer.toString();
  }
}
