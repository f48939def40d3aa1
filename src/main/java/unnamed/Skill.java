package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A learnt skill: a template plus level and exp. All level scaling happens here.
 */
public final class Skill
{
  public ItemTemplate template = null;
  public int exp = 0;
  public int level = 1;
  
  private int computeDamage()
  {
    // This is linear in level. Rate 120, growth 10 at level 3 gives 140 (percent).
    return this.template.damageRate + (this.level - 1) * this.template.damageGrowth;
  }
  
  private int computeHeal()
  {
    return this.template.healAmount + (this.level - 1) * this.template.healGrowth;
  }
  
  public final int computeCost()
  {
    // The multiplication happens before the division to keep precision. Cost 200, growth 15 at
    // level 3 gives 200*130/100 = 260.
    return this.template.baseCost * ((this.level - 1) * this.template.costGrowth + 100) / 100;
  }
  
  public final int computeMpCost()
  {
    return this.template.baseMp * (100 + (this.level - 1) * this.template.mpGrowth) / 100;
  }
  
  public final void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    // Level and exp are narrowed to a byte and a short when written.
    paramDataOutputStream.writeShort(this.template.itemId);
    paramDataOutputStream.writeByte(this.level);
    paramDataOutputStream.writeShort(this.exp);
  }
  
  /**
   * Returns [status code, amount, 0, 0, 0]. If both damage and heal apply, the heal amount
   * replaces the damage in slot 1.
   */
  public final int[] apply(Player2 attacker, Player2 defender, boolean paramBoolean)
  {
    byte b = 0;
    int k = 0;
    int i1 = 0;
    int[] result = { 0, 0, 0, 0, 0 };
    if ((defender == null) || (attacker == null)) {
      return result;
    }
    k = computeDamage();
    if (k > 0)
    {
      k = 0;
      // Cooldown slot 5, set by status codes 8 and 9, or a roll under the amulet bonus, leaves
      // base damage at 0.
      if ((defender.cooldowns[5] <= 0) && (GameUtil.randomBelow(100) >= defender.getEquipBonus(Player2.amuletIndex))) {
        // Power 50 at 140% gives 70. A divisor of 2 gives 35, the low-HP bonus makes it 52, and
        // item 806 doubles it to 104. The roll then scales it by 95..105%.
        k = attacker.getPowerTotal() * computeDamage() / 100;
      }
      k /= this.template.divisor;
      if ((attacker.getHp() < attacker.getMaxHp() / 5) && (attacker.hasItem((Item)Resources.getItemType(800)))) {
        k = k * 3 / 2;
      }
      if (attacker.hasItem((Item)Resources.getItemType(806))) {
        k <<= 1;
      }
      k = k * GameUtil.randomInRange(95, 105) / 100;
      
      // The clamp runs after the block, so a blocked hit still ends at no less than
      // Config.minLevel.
      k = Math.min(Config.maxDistance, k);
      k = Math.max(Config.minLevel, k);
      defender.addHp(-k);
      result[1] = k;
    }
    if ((this.template.hasStatusEffect()) && (paramBoolean)) {
      b = applyStatusEffect(defender, this);
    }
    result[0] = b;
    if (computeHeal() > 0)
    {
      i1 = computeHeal();
      
      i1 = Math.min(Config.maxDistance, i1);
      i1 = Math.max(Config.minLevel, i1);
      result[1] = i1;
      defender.addHp(i1);
    }
    return result;
  }
  
  /**
   * Returns 0 for no effect, 20 when the target is immune, 9 at 100+ amulet bonus, 6 on a miss,
   * and 100 for an unhandled code. On success it returns the effect code.
   */
  private static byte applyStatusEffect(Player2 paramPlayer2, Skill paramSkill)
  {
    if (paramSkill.template.statusEffect == 0) {
      return 0;
    }
    if ((paramPlayer2.stance == 2) && (paramPlayer2.hasItem((Item)Resources.getItemType(815)))) {
      return 20;
    }
    if ((paramPlayer2.stance == 3) && (GameUtil.randomBelow(100) < paramPlayer2.getEquipBonus(Player2.charmIndex))) {
      return 20;
    }
    if (paramPlayer2.getEquipBonus(Player2.amuletIndex) >= 100) {
      return 9;
    }
    switch (paramSkill.template.statusEffect)
    {
    case -1: 
    case -2: 
    case -3: 
    case -4: 
    case -5: 
      if (paramPlayer2.battleState == 0) {
        return 0;
      }
      // A cure -n matches only state n, because battleState + code must be 0. For example, -2
      // clears state 2.
      if (ItemTemplate.isTargetStatus(paramPlayer2, paramSkill.template.statusEffect))
      {
        paramPlayer2.clearState();
        return paramSkill.template.statusEffect;
      }
      return 6;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      // The shift binds looser than the minus, so this adds 2*(level-1). Rate 40 at level 4 gives
      // 46. The byte cast wraps sums above 127 to negative.
      if (GameUtil.randomBelow(100) <= (byte)(paramSkill.template.statusRate + (paramSkill.level - 1 << 1)) - paramPlayer2.getSlotBonus(paramSkill.template.statusEffect))
      {
        paramPlayer2.setState(paramSkill.template.statusEffect, paramSkill.template.duration);
        return paramSkill.template.statusEffect;
      }
      return 6;
    case 99: 
      paramPlayer2.clearState();
      return 99;
    case 8: 
      paramPlayer2.setCooldown(4, paramSkill.template.duration);
      paramPlayer2.setCooldown(5, paramSkill.template.duration);
      return paramSkill.template.statusEffect;
    case 9: 
      paramPlayer2.setCooldown(5, paramSkill.template.duration);
      return paramSkill.template.statusEffect;
    }
    return 100;
  }
  
  public final String describe(Player2 paramPlayer2)
  {
    int i = 0;
    StringBuffer localStringBuffer = new StringBuffer();
    
    if (computeDamage() != 0)
    {
      localStringBuffer.append(TextLoader.localize("造成"));
      localStringBuffer.append(Item.sideName((byte)1));
      localStringBuffer.append(Item.targetCountName(this.template.target));
      i = 1;
      localStringBuffer.append(computeDamage());
      localStringBuffer.append("%");
      localStringBuffer.append(TextLoader.localize("的"));
      localStringBuffer.append(TextLoader.localize("伤害"));
      localStringBuffer.append(",");
    }
    if (this.template.statusEffect != 0)
    {
      i = 1;
      localStringBuffer.append(TextLoader.localize("可使"));
      localStringBuffer.append(Item.sideName((byte)1));
      localStringBuffer.append(Item.targetCountName(this.template.target));
      localStringBuffer.append(Item.statusName(this.template.statusEffect));
      localStringBuffer.append(",");
      if (this.template.duration != 0)
      {
        localStringBuffer.append(TextLoader.localize("效果"));
        localStringBuffer.append(TextLoader.localize("持续"));
        localStringBuffer.append(this.template.duration);
        localStringBuffer.append(TextLoader.localize("回合"));
        localStringBuffer.append(",");
      }
    }
    if (computeHeal() != 0)
    {
      localStringBuffer.append(TextLoader.localize("回复"));
      if (i == 0) {
        if (this.template.target == 0)
        {
          localStringBuffer.append(Item.targetCountName(this.template.target));
        }
        else
        {
          localStringBuffer.append(Item.sideName((byte)0));
          localStringBuffer.append(Item.targetCountName(this.template.target));
        }
      }
      localStringBuffer.append(TextLoader.localize("生命"));
      localStringBuffer.append(computeHeal());
      localStringBuffer.append(TextLoader.localize("点"));
      localStringBuffer.append(",");
    }
    if (this.template.requiredWeapons > 0)
    {
      localStringBuffer.append(TextLoader.localize("使用此技能需要"));
      // The same item 806 that doubles damage in apply also doubles the listed requirement here.
      if (paramPlayer2.hasItem((Item)Resources.getItemType(806))) {
        localStringBuffer.append(this.template.requiredWeapons << 1);
      } else {
        localStringBuffer.append(this.template.requiredWeapons);
      }
      localStringBuffer.append(TextLoader.localize("个"));
      localStringBuffer.append(TextLoader.localize("暗器"));
      localStringBuffer.append(",");
    }
    Item.appendSeparator(localStringBuffer);
    
    return localStringBuffer.toString();
  }
}
