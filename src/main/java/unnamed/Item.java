package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base for all loadable entries. Subclasses read this base record first, then their own fields.
 */
public abstract class Item
{
  private static byte[] attackTypes = { 1, 2, 3, 4, 5 };
  private static byte[] healTypes = { 6 };
  private static byte[] supportTypes = { 7 };
  protected short itemId = -1;
  
  public byte type = -1;
  
  protected String name = "";
  
  protected String description = "";
  
  public int price = 0;
  
  public Item(byte paramByte)
  {
    this.type = paramByte;
  }
  
  /**
   * Fixed order: id (short), name (UTF), description (UTF), price (short). All subclass readers
   * depend on it.
   */
  protected final void readBase(DataInputStream paramDataInputStream)
    throws IOException
  {
    this.itemId = paramDataInputStream.readShort();
    
    this.name = paramDataInputStream.readUTF();
    
    this.description = paramDataInputStream.readUTF();
    this.price = paramDataInputStream.readShort();
  }
  
  public abstract void readFrom(DataInputStream paramDataInputStream)
    throws IOException;
  
  public abstract void writeTo(DataOutputStream paramDataOutputStream)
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
  
  public final boolean isEquippable()
  {
    if (attackTypes == null) {
      return false;
    }
    for (int i = attackTypes.length - 1; i >= 0; i--)
    {
      if (this.type == 5) {
        return true;
      }
      if (this.type == attackTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean isUsable()
  {
    if (healTypes == null) {
      return false;
    }
    for (int i = healTypes.length - 1; i >= 0; i--) {
      if (this.type == healTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean isSpecial()
  {
    if (supportTypes == null) {
      return false;
    }
    for (int i = supportTypes.length - 1; i >= 0; i--) {
      if (this.type == supportTypes[i]) {
        return true;
      }
    }
    return false;
  }
  
  public String describeChange(Item paramItem)
  {
    return null;
  }
  
  /**
   * Unlisted codes fall through to the same text as 0.
   */
  public static final String statusName(int paramInt)
  {
    switch (paramInt)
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
  
  public static final String sideName(byte paramByte)
  {
    switch (paramByte)
    {
    case 0: 
      return TextLoader.localize("我方");
    case 1: 
      return TextLoader.localize("敌方");
    }
    return TextLoader.localize("我方");
  }
  
  /**
   * Counts 1..3 and any other unlisted count become the number followed by a suffix. 0 means self,
   * and 127 means everyone.
   */
  public static final String targetCountName(byte paramByte)
  {
    switch (paramByte)
    {
    case 1: 
    case 2: 
    case 3: 
      return paramByte + TextLoader.localize("人");
    case 0: 
      return TextLoader.localize("单人自己");
    case 127: 
      return TextLoader.localize("全体");
    }
    return paramByte + TextLoader.localize("人");
  }
  
  public static final String scopeName(boolean paramBoolean)
  {
    return paramBoolean ? TextLoader.localize("单人") : TextLoader.localize("全体");
  }
  
  // ends the text with a period, turning a trailing comma into one
  public static StringBuffer appendSeparator(StringBuffer paramStringBuffer)
  {
    // An empty buffer is left unchanged and null is returned, so callers use the buffer itself,
    // not the return value.
    if (paramStringBuffer.length() != 0)
    {
      char c = paramStringBuffer.charAt(paramStringBuffer.length() - 1);
      // One trailing newline is dropped first, so "a,\n" becomes "a." rather than "a,\n.".
      if ("\n".equals(String.valueOf(c)))
      {
        paramStringBuffer.deleteCharAt(paramStringBuffer.length() - 1);
        if (paramStringBuffer.length() == 0)
        {
          return paramStringBuffer;
        }
        c = paramStringBuffer.charAt(paramStringBuffer.length() - 1);
      }
      if (",".equals(String.valueOf(c)))
      {
        paramStringBuffer.setCharAt(paramStringBuffer.length() - 1, '.');
      }
      else if (!".".equals(String.valueOf(c)))
      {
        paramStringBuffer.append(".");
      }
      return paramStringBuffer;
    }
    return null;
  }
  
  public static String weaponName(int paramInt)
  {
    switch (paramInt)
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
