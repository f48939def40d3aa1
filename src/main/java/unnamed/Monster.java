package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Monster extends Player2
{
   private short attack = 0;
   private int dodge = 0;
   private int defense = 0;

   public byte element = 0;

   public int expReward = 0;
   public int goldReward = 0;
   public int dropChance = -1;
   public int level2 = 0;
   public short weight = 0;

   public Vector drops = new Vector();
   public Vector dropCounts = new Vector();

   public Monster()
   {
      this.kind = 3;
   }

   /**
    * Fields are read in a fixed binary order, so adding or reordering a read breaks every later
    * field. The short and byte read at the start are skipped on purpose.
    */
   public final void load(DataInputStream dis)
      throws IOException
   {
      DataInputStream dIn = dis;
      Monster monster = this;
      monster.tag = dIn.readShort();
      monster.name = dIn.readUTF();
      monster.width = dIn.readShort();
      monster.height = dIn.readShort();
      monster.setAnimName(new StringBuffer().append("r").append(dIn.readShort()).toString());
      monster.applyImmunities(dIn.readByte());
      monster.critRate = dIn.readByte();
      monster.dodgeRate = dIn.readByte();
      monster.skillRate = ((short)dIn.readByte());
      monster.element = dIn.readByte();
      dIn.readShort();
      dIn.readByte();
      monster.level = dIn.readByte();
      monster.hp = (monster.maxHp = dIn.readInt());
      monster.attack = dIn.readShort();
      monster.expReward = dIn.readShort();
      monster.goldReward = dIn.readShort();
      monster.weight = dIn.readShort();
      monster.dropChance = dIn.readShort();
      monster.level2 = dIn.readByte();
      byte dropNum = 0;
      // Each drop entry takes 4 bytes (a short id, a byte count and a byte rate). Entries whose id
      // is unknown, or whose rate is 0 or less, are still read but not kept, which keeps the
      // stream aligned.
      if ((dropNum = dIn.readByte()) > 0)
      {
         for (int i = 0; i < dropNum; i++)
         {
            short id = dIn.readShort();
            byte count = dIn.readByte();
            byte rate = dIn.readByte();
            new Skill();
            ItemTemplate temp;
            if ((temp = Resources.getSkill(id)) != null)
            {
               Skill si = new Skill();
               si.template = temp;
               si.level = count;
               if (rate > 0)
               {
                  monster.drops.addElement(si);
                  monster.dropCounts.addElement(new Integer(rate));
               }
            }
         }
      }
      // Stats are clamped to the limits set in Config after loading. The caps only lower a value;
      // they never raise one.
      monster.attack = (short)Math.min((int)monster.attack, Config.maxPoints);
      monster.speed2 = (short)Math.min((int)monster.speed2, Config.maxCount);
      monster.defense = (short)Math.min((int)monster.defense, Config.startEnergy);
      monster.dodge = (short)Math.min((int)monster.dodge, Config.startShield);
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

   public final boolean rollAttackHit(Player2 attacker)
   {
      if (attacker == null)
         return false;

      // Attackers of kind 3 hit at 80 and kind 2 hit at 100 minus luck; any other kind starts at
      // 0. The result is clamped to the Config rank range, then halved while state 4 is active.
      int hit = 0;
      if (attacker.kind == 3)
         hit = 80;
      else if (attacker.kind == 2)
         hit = 100 - attacker.getLuckRate();
      hit = Math.max(Math.min(hit, Config.maxRank), Config.minRank);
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
   public final boolean rollDodge()
   {
      return GameUtil.randomBelow(100) < 5;
   }
}
