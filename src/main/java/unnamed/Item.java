/*
 * Base of the data-file entries that carry an id, name, description and price, plus static helpers
 * that turn codes into localized labels and end description text with a period. Subclasses read
 * their own record by calling readBase first and then their extra fields. The type byte given to
 * the constructor decides which category tests succeed. The describe methods of ItemTemplate,
 * Skill, Talent and Trait2 build text from the label helpers and finish it with appendSeparator.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Item
{
  /**
   * Type codes for each category test; isEquippable, isUsable and isSkillBook scan these tables
   * for the item's type.
   */
  private static byte[] equipTypes = { 1, 2, 3, 4, 5 };
  private static byte[] usableTypes = { 6 };
  private static byte[] specialTypes = { 7 };
  /**
   * Stays -1 until readBase assigns an id from the stream.
   */
  protected short itemId = -1;
  
  public byte type = -1;
  
  protected String name = "";
  
  protected String description = "";
  
  public int price = 0;
  
  public Item(byte type)
  {
    this.type = type;
  }
  
  /**
   * Fixed order: id (short), name (UTF), description (UTF), price (short). All subclass readers
   * depend on it.
   */
  protected final void readBase(DataInputStream in)
    throws IOException
  {
    this.itemId = in.readShort();
    
    this.name = in.readUTF();
    
    this.description = in.readUTF();
    this.price = in.readShort();
  }
  
  public abstract void readFrom(DataInputStream in)
    throws IOException;
  
  public abstract void writeTo(DataOutputStream out)
    throws IOException;
  
  public String describe()
  {
    return this.description;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final short getId()
  {
    return this.itemId;
  }
  
  public final int getMaxLevel()
  {
    return this.price;
  }
  
  /**
   * Returns true when type is one of 1 to 5: type 3 matches the third table entry, while type 6
   * matches none and gives false.
   */
  public final boolean isEquippable()
  {
    if (equipTypes == null) {
      return false;
    }
    for (int i = equipTypes.length - 1; i >= 0; i--)
    {
      if (this.type == 5) {
        return true;
      }
      if (this.type == equipTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean isUsable()
  {
    if (usableTypes == null) {
      return false;
    }
    for (int i = usableTypes.length - 1; i >= 0; i--) {
      if (this.type == usableTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean isSkillBook()
  {
    if (specialTypes == null) {
      return false;
    }
    for (int i = specialTypes.length - 1; i >= 0; i--) {
      if (this.type == specialTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public String describeChange(Item other)
  {
    return null;
  }
  
  /**
   * Maps a status code to its localized label, and unlisted codes such as 7 fall back to the same
   * label as 0. Negative codes are the cure outcomes that Skill.applyStatusEffect returns, and 100
   * is what it returns when no case matches.
   */
  public static final String statusName(int status)
  {
    switch (status)
    {
    case 1: 
      return TextLoader.localize("中毒");
    case 2: 
      return TextLoader.localize("混乱");
    case 3: 
      return TextLoader.localize("点穴");
    case 4: 
      return TextLoader.localize("盲目");
    case 5: 
      return TextLoader.localize("气绝");
    case 6: 
      return TextLoader.localize("失误 ");
    case 8: 
      return TextLoader.localize("物攻免疫");
    case 9: 
      return TextLoader.localize("法攻免疫");
    case 10: 
      return TextLoader.localize("免疫所有异常状态");
    case 11: 
      return TextLoader.localize("攻增");
    case 12: 
      return TextLoader.localize("防增");
    case 13: 
      return TextLoader.localize("速增");
    case 14: 
      return TextLoader.localize("仙增");
    case 20: 
      return TextLoader.localize("免疫");
    case 0: 
      return TextLoader.localize("正常");
    case -5: 
      return TextLoader.localize("复活");
    case -4: 
      return TextLoader.localize("明目");
    case -3: 
      return TextLoader.localize("解穴");
    case -2: 
      return TextLoader.localize("解乱");
    case -1: 
      return TextLoader.localize("解毒");
    case 99: 
      return TextLoader.localize("恢复");
    case 100: 
      return TextLoader.localize("状态:未知错误99!");
    }
    return TextLoader.localize("正常");
  }
  
  /**
   * Side 0 and any unknown value give the same label; only 1 differs.
   */
  public static final String sideName(byte side)
  {
    switch (side)
    {
    case 0: 
      return TextLoader.localize("我方");
    case 1: 
      return TextLoader.localize("敌方");
    }
    return TextLoader.localize("我方");
  }
  
  /**
   * Counts 1 to 3 and any other unlisted count are written as the number followed by a localized
   * unit, so 5 gives "5" plus that unit; 0 and 127 have labels of their own.
   */
  public static final String targetCountName(byte count)
  {
    switch (count)
    {
    case 1: 
    case 2: 
    case 3: 
      return count + TextLoader.localize("人");
    case 0: 
      return TextLoader.localize("单人自己");
    case 127: 
      return TextLoader.localize("全体");
    }
    return count + TextLoader.localize("人");
  }
  
  public static final String scopeName(boolean single)
  {
    return single ? TextLoader.localize("单人") : TextLoader.localize("全体");
  }
  
  // ends the text with a period, turning a trailing comma into one
  public static StringBuffer appendSeparator(StringBuffer buffer)
  {
    // An empty buffer returns null instead of the buffer; the callers here ignore the return value
    // and keep their own reference.
    if (buffer.length() != 0)
    {
      char c = buffer.charAt(buffer.length() - 1);
      // A single trailing newline is dropped first so the punctuation check sees the text before
      // it: "a,\n" becomes "a.".
      if ("\n".equals(String.valueOf(c)))
      {
        buffer.deleteCharAt(buffer.length() - 1);
        // If the newline was the only character, the buffer, now empty, is returned unchanged.
        if (buffer.length() == 0)
        {
          return buffer;
        }
        c = buffer.charAt(buffer.length() - 1);
      }
      if (",".equals(String.valueOf(c)))
      {
        buffer.setCharAt(buffer.length() - 1, '.');
      }
      else if (!".".equals(String.valueOf(c)))
      {
        buffer.append(".");
      }
      return buffer;
    }
    return null;
  }
  
  /**
   * Unknown weapon codes return the literal text ERROR rather than a localized string.
   */
  public static String weaponName(int weaponType)
  {
    switch (weaponType)
    {
    case 0: 
      return TextLoader.localize("长剑");
    case 1: 
      return TextLoader.localize("短剑");
    case 2: 
      return TextLoader.localize("双刀");
    case 3: 
      return TextLoader.localize("鞭");
    }
    return "ERROR";
  }
}
