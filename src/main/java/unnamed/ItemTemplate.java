/*
 * Holds the stream-loaded definition of an active skill: targeting, damage and heal rates with
 * per-level growth, a status effect with its rate and duration, costs, an animation id and a
 * weapon requirement. readFrom fills the fields in one fixed order after the shared header. Skill
 * reads these fields to compute per-level values and apply effects. describe turns the base values
 * into one line of localized text. The static helpers compare a fighter's battleState with a cure
 * code and label effect codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemTemplate
  extends Item
{
  public byte side = 0;
  
  /**
   * Target count code passed to targetCountName; describe handles 0 apart from positive counts.
   */
  public byte target = 0;
  
  public short damageRate = 0;
  
  public short damageGrowth = 0;
  
  public short healAmount = 0;
  
  public short healGrowth = 0;
  
  /**
   * Status code that Skill.applyStatusEffect interprets: negative values cure, 1 to 5 inflict, 8
   * and 9 set cooldown slots, and -5 is what isRevive tests for.
   */
  public byte statusEffect = 0;
  
  public byte statusRate = 0;
  
  public byte duration = 0;
  
  public short baseCost = 0;
  
  public short costGrowth = 0;
  
  private short animId = 0;
  
  public short baseMp = 0;
  
  public short mpGrowth = 0;
  
  /**
   * Skill.apply divides damage by this value; it starts at 1 until the stream supplies one.
   */
  public byte divisor = 1;
  
  public byte requiredWeapons = 0;
  
  /**
   * This value is shared by every template. getSideIndex compares side against it.
   */
  public static byte playerSide = 1;
  
  public static final byte SKILL_TYPE = 8;
  
  public ItemTemplate(byte type)
  {
    super(type);
  }
  
  public final boolean isRevive()
  {
    if (this.statusEffect == -5) {
      return true;
    }
    return false;
  }
  
  public final boolean hasStatusEffect()
  {
    if (this.statusEffect != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns 0 when side matches the shared playerSide, and 1 for any other value.
   */
  public final byte getSideIndex()
  {
    if (this.side == playerSide) {
      return 0;
    }
    return 1;
  }
  
  public final byte getTarget()
  {
    return this.target;
  }
  
  public final void readFrom(DataInputStream in)
    throws IOException
  {
    super.readBase(in);
    this.side = in.readByte();
    
    this.target = in.readByte();
    
    this.damageRate = in.readShort();
    // The growth fields are read as single bytes even though they are held in shorts, so the
    // record mixes sizes: damageRate takes two bytes and damageGrowth one. Changing any read here
    // shifts every later field.
    this.damageGrowth = in.readByte();
    
    this.healAmount = in.readShort();
    this.healGrowth = in.readByte();
    
    this.statusEffect = in.readByte();
    this.statusRate = in.readByte();
    this.duration = in.readByte();
    
    this.baseCost = in.readShort();
    this.costGrowth = in.readShort();
    this.animId = in.readShort();
    
    this.baseMp = in.readShort();
    this.mpGrowth = in.readShort();
    this.divisor = in.readByte();
    
    this.requiredWeapons = in.readByte();
  }
  
  public final void writeTo(DataOutputStream out) {}
  
  public final String describe()
  {
    // Set once damage or a status has been described, so the heal part does not name its target a
    // second time.
    int targetNamed = 0;
    StringBuffer buffer = new StringBuffer();
    
    if (this.damageRate != 0)
    {
      buffer.append(TextLoader.localize("造成"));
      // Target 0 writes only the count label; any other target is prefixed with the label for side
      // 1.
      if (this.target == 0) {
        buffer.append(targetCountName(this.target));
      } else {
        buffer.append(sideName((byte)1));
        buffer.append(targetCountName(this.target));
      }
      targetNamed = 1;
      buffer.append(this.damageRate);
      buffer.append("%");
      buffer.append(TextLoader.localize("的"));
      buffer.append(TextLoader.localize("伤害"));
      buffer.append(",");
    }
    if (this.statusEffect != 0)
    {
      targetNamed = 1;
      buffer.append(TextLoader.localize("可使"));
      buffer.append(sideName((byte)1));
      buffer.append(targetCountName(this.target));
      buffer.append(statusName(this.statusEffect));
      buffer.append(",");
      if (this.duration != 0)
      {
        buffer.append(TextLoader.localize("效果"));
        buffer.append(TextLoader.localize("持续"));
        buffer.append(this.duration);
        buffer.append(TextLoader.localize("回合"));
        buffer.append(",");
      }
    }
    if (this.healAmount != 0)
    {
      buffer.append(TextLoader.localize("回复"));
      if (targetNamed == 0) {
        // Positive targets get the side 0 label plus the count; 0 and negative targets get one
        // fixed label.
        if (this.target > 0)
        {
          buffer.append(sideName((byte)0));
          buffer.append(targetCountName(this.target));
        }
        else
        {
          buffer.append(TextLoader.localize("单人自己"));
        }
      }
      buffer.append(TextLoader.localize("生命"));
      buffer.append(this.healAmount);
      buffer.append(TextLoader.localize("点"));
      buffer.append(",");
    }
    if (this.requiredWeapons > 0)
    {
      buffer.append(TextLoader.localize("使用此技能需要"));
      buffer.append(this.requiredWeapons);
      buffer.append(TextLoader.localize("个"));
      buffer.append(TextLoader.localize("暗器"));
      buffer.append(",");
    }
    // Turns the trailing comma of the last part into a period; an entry with no parts gives empty
    // text.
    appendSeparator(buffer);
    
    return buffer.toString();
  }
  
  public final short getAnimId()
  {
    return this.animId;
  }
  
  /**
   * True when battleState and status sum to zero, so a cure code matches the condition of the
   * opposite sign: status -3 matches battleState 3.
   */
  public static boolean isTargetStatus(Player2 target, byte status)
  {
    if (target.battleState + status == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Covers fewer codes than Item.statusName, gives 99 a different label and adds 98; unknown codes
   * produce error: followed by the number, such as error:7.
   */
  public static final String getEffectName(int code)
  {
    switch (code)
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
    case 20: 
      return TextLoader.localize("免疫");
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
      return TextLoader.localize("全解");
    case 98: 
      return TextLoader.localize("恢复");
    }
    return "error:" + code;
  }
}
