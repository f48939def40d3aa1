/*
 * A learned skill instance: a shared ItemTemplate plus this owner's level and experience, from
 * which damage, heal and cost values scale. apply resolves one use against a defender, changes its
 * hp and status, and returns the outcome codes. describe builds text with the level-scaled
 * numbers. template must be set before any method runs, because each one reads it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Skill
{
  /**
   * Shared definition; every per-level figure is derived from its base and growth fields.
   */
  public ItemTemplate template = null;
  public int exp = 0;
  /**
   * Starts at 1, so level 1 uses the base values with no growth.
   */
  public int level = 1;
  
  private int computeDamage()
  {
    // Linear growth: damageRate 120 with damageGrowth 10 at level 4 gives 120 + 3 * 10 = 150.
    return this.template.damageRate + (this.level - 1) * this.template.damageGrowth;
  }
  
  private int computeHeal()
  {
    return this.template.healAmount + (this.level - 1) * this.template.healGrowth;
  }
  
  public final int computeCost()
  {
    // Cost grows by costGrowth percent for each level above 1: baseCost 50 with costGrowth 20 at
    // level 3 gives 50 * 140 / 100 = 70, with integer division truncating.
    return this.template.baseCost * ((this.level - 1) * this.template.costGrowth + 100) / 100;
  }
  
  public final int computeMpCost()
  {
    return this.template.baseMp * (100 + (this.level - 1) * this.template.mpGrowth) / 100;
  }
  
  /**
   * writeByte and writeShort keep only the low 8 and 16 bits of level and exp.
   */
  public final void writeTo(DataOutputStream out)
    throws IOException
  {
    out.writeShort(this.template.itemId);
    out.writeByte(this.level);
    out.writeShort(this.exp);
  }
  
  public final int[] apply(Player2 attacker, Player2 defender, boolean withStatus)
  {
    byte status = 0;
    int damage = 0;
    int heal = 0;
    // Slot 0 holds the status outcome code and slot 1 the damage or heal amount; the remaining
    // slots stay 0.
    int[] result = { 0, 0, 0, 0, 0 };
    if ((defender == null) || (attacker == null)) {
      return result;
    }
    damage = computeDamage();
    // This first computeDamage call only tests whether the skill deals damage; the amount is
    // rebuilt from zero below.
    if (damage > 0)
    {
      damage = 0;
      // Damage is dealt only when defender cooldown slot 5, the slot that status codes 8 and 9
      // set, has run out and a roll from randomBelow(100) is not below the amulet bonus.
      if ((defender.cooldowns[5] <= 0) && (GameUtil.randomBelow(100) >= defender.getEquipBonus(Player2.amuletIndex))) {
        // Power total 200 at rate 150 gives 300, and divisor 2 then gives 150.
        damage = attacker.getPowerTotal() * computeDamage() / 100;
      }
      damage /= this.template.divisor;
      // Below one fifth of max hp with passive 800 learned, damage rises by half, and passive 806
      // then doubles it: 150 becomes 225, then 450.
      if ((attacker.getHp() < attacker.getMaxHp() / 5) && (attacker.hasLearned(Resources.getPassiveSkill(800)))) {
        damage = damage * 3 / 2;
      }
      if (attacker.hasLearned(Resources.getPassiveSkill(806))) {
        damage <<= 1;
      }
      damage = damage * GameUtil.randomInRange(95, 105) / 100;
      
      // The clamp runs after the block, so a blocked hit still ends at no less than
      // Config.minDamage.
      damage = Math.min(Config.maxDamage, damage);
      damage = Math.max(Config.minDamage, damage);
      defender.addHp(-damage);
      result[1] = damage;
    }
    if ((this.template.hasStatusEffect()) && (withStatus)) {
      status = applyStatusEffect(defender, this);
    }
    result[0] = status;
    // Heal is applied after damage and overwrites result[1], so a skill that does both reports
    // only the heal.
    if (computeHeal() > 0)
    {
      heal = computeHeal();
      
      heal = Math.min(Config.maxDamage, heal);
      heal = Math.max(Config.minDamage, heal);
      result[1] = heal;
      defender.addHp(heal);
    }
    return result;
  }
  
  /**
   * Returns the outcome code: the status itself on success, 6 on a failed roll or a mismatched
   * cure, 20 when stance 2 with passive 815 or a stance 3 charm roll blocks it, 9 when the amulet
   * bonus reaches 100, 0 for a cure on battleState 0, and 100 for an unhandled code. The blocking
   * checks run before the switch, so they also stop cures and code 99.
   */
  private static byte applyStatusEffect(Player2 target, Skill skill)
  {
    if (skill.template.statusEffect == 0) {
      return 0;
    }
    if ((target.stance == 2) && (target.hasLearned(Resources.getPassiveSkill(815)))) {
      return 20;
    }
    if ((target.stance == 3) && (GameUtil.randomBelow(100) < target.getEquipBonus(Player2.charmIndex))) {
      return 20;
    }
    if (target.getEquipBonus(Player2.amuletIndex) >= 100) {
      return 9;
    }
    switch (skill.template.statusEffect)
    {
    case -1: 
    case -2: 
    case -3: 
    case -4: 
    case -5: 
      if (target.battleState == 0) {
        return 0;
      }
      if (ItemTemplate.isTargetStatus(target, skill.template.statusEffect))
      {
        target.clearState();
        return skill.template.statusEffect;
      }
      return 6;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      // The chance is statusRate plus 2 for each level above 1, cast to byte, minus the target's
      // slot bonus; rate 30 at level 3 against bonus 10 succeeds when the roll is at most 24.
      if (GameUtil.randomBelow(100) <= (byte)(skill.template.statusRate + (skill.level - 1 << 1)) - target.getSlotBonus(skill.template.statusEffect))
      {
        target.setState(skill.template.statusEffect, skill.template.duration);
        return skill.template.statusEffect;
      }
      return 6;
    case 99: 
      target.clearState();
      return 99;
    // Code 8 sets cooldown slots 4 and 5 for the duration, and code 9 sets only slot 5, the slot
    // apply checks before dealing damage.
    case 8: 
      target.setCooldown(4, skill.template.duration);
      target.setCooldown(5, skill.template.duration);
      return skill.template.statusEffect;
    case 9: 
      target.setCooldown(5, skill.template.duration);
      return skill.template.statusEffect;
    }
    return 100;
  }
  
  /**
   * Same layout as ItemTemplate.describe, but damage and heal are level-scaled, the damage target
   * always gets the side 1 prefix, and the weapon count doubles when the owner has learned passive
   * 806.
   */
  public final String describe(Player2 owner)
  {
    int targetNamed = 0;
    StringBuffer buffer = new StringBuffer();
    
    if (computeDamage() != 0)
    {
      buffer.append(TextLoader.localize("造成"));
      buffer.append(Item.sideName((byte)1));
      buffer.append(Item.targetCountName(this.template.target));
      targetNamed = 1;
      buffer.append(computeDamage());
      buffer.append("%");
      buffer.append(TextLoader.localize("的"));
      buffer.append(TextLoader.localize("伤害"));
      buffer.append(",");
    }
    if (this.template.statusEffect != 0)
    {
      targetNamed = 1;
      buffer.append(TextLoader.localize("可使"));
      buffer.append(Item.sideName((byte)1));
      buffer.append(Item.targetCountName(this.template.target));
      buffer.append(Item.statusName(this.template.statusEffect));
      buffer.append(",");
      if (this.template.duration != 0)
      {
        buffer.append(TextLoader.localize("效果"));
        buffer.append(TextLoader.localize("持续"));
        buffer.append(this.template.duration);
        buffer.append(TextLoader.localize("回合"));
        buffer.append(",");
      }
    }
    if (computeHeal() != 0)
    {
      buffer.append(TextLoader.localize("回复"));
      if (targetNamed == 0) {
        if (this.template.target == 0)
        {
          buffer.append(Item.targetCountName(this.template.target));
        }
        else
        {
          buffer.append(Item.sideName((byte)0));
          buffer.append(Item.targetCountName(this.template.target));
        }
      }
      buffer.append(TextLoader.localize("生命"));
      buffer.append(computeHeal());
      buffer.append(TextLoader.localize("点"));
      buffer.append(",");
    }
    if (this.template.requiredWeapons > 0)
    {
      buffer.append(TextLoader.localize("使用此技能需要"));
      if (owner.hasLearned(Resources.getPassiveSkill(806))) {
        buffer.append(this.template.requiredWeapons << 1);
      } else {
        buffer.append(this.template.requiredWeapons);
      }
      buffer.append(TextLoader.localize("个"));
      buffer.append(TextLoader.localize("暗器"));
      buffer.append(",");
    }
    Item.appendSeparator(buffer);
    
    return buffer.toString();
  }
}
