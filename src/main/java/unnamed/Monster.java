package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Monster extends Player2
{
   private short attack = 0;
   private int dodge = 0;
   private int defense = 0;

   public byte reflectFlag = 0;

   public int expReward = 0;
   public int goldReward = 0;
   public int dropChance = -1;
   public int dropTableId = 0;
   public short potentialReward = 0;

   public Vector battleSkills = new Vector();
   public Vector skillUses = new Vector();

   public Monster()
   {
      this.kind = 3;
   }

   /**
    * Fields are read in a fixed binary order, so adding or reordering a read breaks every later
    * field. The short and byte read at the start are skipped on purpose.
    */
   public final void load(DataInputStream in)
      throws IOException
   {
      this.tag = in.readShort();
      this.name = in.readUTF();
      this.width = in.readShort();
      this.height = in.readShort();
      this.setAnimName(new StringBuffer().append("r").append(in.readShort()).toString());
      this.applyImmunities(in.readByte());
      this.comboRate = in.readByte();
      this.counterRate = in.readByte();
      this.skillRate = ((short)in.readByte());
      this.reflectFlag = in.readByte();
      in.readShort();
      in.readByte();
      this.level = in.readByte();
      this.hp = (this.maxHp = in.readInt());
      this.attack = in.readShort();
      this.expReward = in.readShort();
      this.goldReward = in.readShort();
      this.potentialReward = in.readShort();
      this.dropChance = in.readShort();
      this.dropTableId = in.readByte();
      byte skillCount = 0;
      // Each skill entry takes 4 bytes (a short id, a byte level and a byte use count). Entries
      // whose id is unknown, or whose use count is 0 or less, are still read but not kept, which
      // keeps the stream aligned.
      if ((skillCount = in.readByte()) > 0)
      {
         for (int i = 0; i < skillCount; i++)
         {
            short id = in.readShort();
            byte skillLevel = in.readByte();
            byte uses = in.readByte();
            new Skill();
            ItemTemplate template;
            if ((template = Resources.getSkill(id)) != null)
            {
               Skill skill = new Skill();
               skill.template = template;
               skill.level = skillLevel;
               if (uses > 0)
               {
                  this.battleSkills.addElement(skill);
                  this.skillUses.addElement(new Integer(uses));
               }
            }
         }
      }
      // Stats are clamped to the limits set in Config after loading. The caps only lower a value;
      // they never raise one.
      this.attack = (short)Math.min((int)this.attack, Config.maxMonsterAttack);
      this.speed2 = (short)Math.min((int)this.speed2, Config.maxMonsterSpeed);
      this.defense = (short)Math.min(this.defense, Config.maxWisdom);
      this.dodge = (short)Math.min(this.dodge, Config.maxAgility);
   }

   /**
    * Bit i of the mask sets bonus i to 100. For example, a mask of 5 (binary 101) sets bonuses 0
    * and 2. The mask arrives as a signed byte, so a negative value makes the % test fail for its
    * high bits.
    */
   private void applyImmunities(int enabled)
   {
      for (int i = 0; i < this.equipBonuses.length; i++)
         if ((enabled >> i) % 2 == 1)
            this.equipBonuses[i] = 100;
   }

   public final boolean rollAttackHit(Player2 target)
   {
      if (target == null)
         return false;

      // Targets of kind 3 are hit at 80 and kind 2 at 100 minus their evade rate; any other kind
      // starts at 0. The result is clamped to the Config hit chance range, then halved while state 4
      // is active.
      int hit = 0;
      if (target.kind == 3)
         hit = 80;
      else if (target.kind == 2)
         hit = 100 - target.getEvadeRate();
      hit = Math.max(Math.min(hit, Config.maxHitChance), Config.minHitChance);
      if ((this.battleState == 4) && (this.stateTimer > 0))
         hit /= 2;
      return GameUtil.randomBelow(100) < hit;
   }
   public final int getSpeed()
   {
      return this.speed2;
   }
   public final int getPowerTotal()
   {
      return this.attack;
   }
   public final int getWisdomPower()
   {
      return this.defense;
   }
   public final boolean rollCritical()
   {
      return GameUtil.randomBelow(100) < 5;
   }
}
