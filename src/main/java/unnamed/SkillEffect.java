/*
 * Holds the effects of one usable item: a status to apply or clear, HP and MP restoration, and
 * permanent stat increases, read from a stream after the base Item fields. applyEffect applies
 * these effects to one Player2 and returns four numbers: the status outcome, HP restored, MP
 * restored and the last permanent gain, each 0 when its part did not apply. describe builds the
 * item's multi-line description text from the same fields, one line for each nonzero effect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillEffect extends Item {
   /**
    * Signed status code interpreted by applyEffect; 0 means the item has no status part.
    */
   public byte state;
   /**
    * Passed to Item.scopeName when describe names the target.
    */
   public boolean singleTarget;
   /**
    * When false, describe adds a line saying no turn is used.
    */
   public boolean consumesTurn;
   /**
    * Field widths follow the stream layout in readFrom: shorts for the flat restores and
    * potential, and bytes for the percents and the other gains.
    */
   private short hpRestore = 0;
   private byte hpRestorePercent = 0;
   private short mpRestore = 0;
   private byte mpRestorePercent = 0;
   private short potentialGain = 0;
   private byte maxHpGain = 0;
   private byte maxMpGain = 0;
   private byte rootBoneGain = 0;
   private byte comprehensionGain = 0;
   private byte strengthGain = 0;
   private byte bodyArtGain = 0;

   public SkillEffect(byte kind) {
      super(kind);
   }

   /**
    * After the base fields, reads in a fixed order: turn flag, state, HP flat, HP percent, MP
    * flat, MP percent, target scope, potential, then six single-byte stat gains; the stream must
    * follow exactly this order.
    */
   public final void readFrom(DataInputStream stream) throws IOException {
      super.readBase(stream);
      this.consumesTurn = stream.readBoolean();
      this.state = stream.readByte();
      this.hpRestore = stream.readShort();
      this.hpRestorePercent = stream.readByte();
      this.mpRestore = stream.readShort();
      this.mpRestorePercent = stream.readByte();
      this.singleTarget = stream.readBoolean();
      this.potentialGain = stream.readShort();
      this.maxHpGain = stream.readByte();
      this.maxMpGain = stream.readByte();
      this.rootBoneGain = stream.readByte();
      this.comprehensionGain = stream.readByte();
      this.strengthGain = stream.readByte();
      this.bodyArtGain = stream.readByte();
   }

   /**
    * Writes only type and id, not the effect fields read by readFrom, so writeTo and readFrom are
    * not symmetric.
    */
   public final void writeTo(DataOutputStream stream) throws IOException {
      stream.writeByte(this.type);
      stream.writeShort(this.itemId);
   }

   public final int[] applyEffect(Player2 target) {
      // Slots: 0 status outcome, 1 HP, 2 MP, 3 permanent gain; a null target gets all zeros and
      // nothing changes.
      int[] result = new int[]{0, 0, 0, 0};
      if (target == null) {
         return result;
      } else {
         // Negative states clear the target's state, and only in battle and when
         // ItemTemplate.isTargetStatus allows it. States 1..5 are applied for two turns on a roll, 6
         // means the roll failed, 99 always clears, and any other nonzero state reports 100.
         if (this.state != 0) {
            byte outcome;
            switch(this.state) {
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
               // Example: state -2 on a target with battleState 0 yields 0; in battle with a
               // matching status, clearState runs and -2 is reported.
               if (target.battleState == 0) {
                  outcome = 0;
                  break;
               }

               if (!ItemTemplate.isTargetStatus(target, this.state)) {
                  outcome = 0;
                  break;
               }

               target.clearState();
               outcome = this.state;
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (GameUtil.randomBelow(100) <= 25) {
                  target.setState(this.state, 2);
                  outcome = this.state;
               } else {
                  outcome = 6;
               }
               break;
            case 99:
               target.clearState();
               outcome = 99;
               break;
            default:
               outcome = 100;
            }

            // Slot 0 stays 0 when the item has no status part.
            result[0] = outcome;
         }

         // A flat amount takes priority; the percent is used only when the flat value is not
         // positive. Slot 1 records the flat value, or whatever healByPercent returns.
         if (this.hpRestore > 0) {
            target.addHp(this.hpRestore);
            // Example: hpRestore 50 adds 50 and reports 50 even when a percent is also set.
            result[1] = this.hpRestore;
         } else if (this.hpRestorePercent > 0) {
            result[1] = target.healByPercent(this.hpRestorePercent);
         }

         if (this.mpRestore > 0) {
            target.addMp(this.mpRestore);
            result[2] = this.mpRestore;
         } else if (this.mpRestorePercent > 0) {
            result[2] = target.addMpPercent(this.mpRestorePercent);
         }

         // Each gain below overwrites result[3], so with several gains only the last applied one
         // is reported. The gain is added to the hero's potential (the meridian tab shows
         // and spends it).
         if (this.potentialGain > 0) {
            target.potential += this.potentialGain;
            result[3] = this.potentialGain;
         }

         if (this.maxHpGain > 0) {
            target.baseHp += this.maxHpGain;
            // recalcStats runs after each stat change so that derived values include it.
            target.recalcStats();
            result[3] = this.maxHpGain;
         }

         if (this.maxMpGain > 0) {
            target.baseMp += this.maxMpGain;
            target.recalcStats();
            result[3] = this.maxMpGain;
         }

         if (this.rootBoneGain > 0) {
            target.constitution += this.rootBoneGain;
            target.recalcStats();
            result[3] = this.rootBoneGain;
         }

         if (this.comprehensionGain > 0) {
            target.wisdom += this.comprehensionGain;
            target.recalcStats();
            result[3] = this.comprehensionGain;
         }

         if (this.strengthGain > 0) {
            target.strength += this.strengthGain;
            target.recalcStats();
            result[3] = this.strengthGain;
         }

         if (this.bodyArtGain > 0) {
            target.agility += this.bodyArtGain;
            target.recalcStats();
            result[3] = this.bodyArtGain;
         }

         return result;
      }
   }

   public final String describe() {
      StringBuffer buffer = new StringBuffer();
      // Type 10 is described by its name and the separator only.
      if (this.type == 10) {
         buffer.append(this.name);
         Item.appendSeparator(buffer);
         return buffer.toString();
      } else {
         // Status line: a localized prefix, side and scope, an extra word for state 99, then the
         // status name.
         if (this.state != 0) {
            buffer.append(TextLoader.localize("\u53ef\u4f7f"));
            buffer.append(Item.sideName((byte)0));
            buffer.append(Item.scopeName(this.singleTarget));
            if (this.state == 99) {
               buffer.append(TextLoader.localize("\u5f02\u5e38\u72b6\u6001"));
            }

            buffer.append(Item.statusName(this.state));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.hpRestore != 0 || this.hpRestorePercent != 0 || this.mpRestore != 0 || this.mpRestorePercent != 0) {
            buffer.append(TextLoader.localize("\u56de\u590d"));
            // Side and scope are appended here only when the status line has not already put the
            // side name into the buffer.
            if (buffer.toString().indexOf(Item.sideName((byte)0)) == -1) {
               buffer.append(Item.sideName((byte)0));
               buffer.append(Item.scopeName(this.singleTarget));
            }
         }

         // Each nonzero restore field adds its own line ending in a comma and a newline; percent
         // values get a literal % instead of the unit word.
         if (this.hpRestore != 0) {
            buffer.append(TextLoader.localize("\u751f\u547d"));
            buffer.append(this.hpRestore);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.hpRestorePercent != 0) {
            buffer.append(TextLoader.localize("\u751f\u547d"));
            buffer.append(this.hpRestorePercent);
            buffer.append("%");
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.mpRestore != 0) {
            buffer.append(TextLoader.localize("\u5185\u529b"));
            buffer.append(this.mpRestore);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.mpRestorePercent != 0) {
            buffer.append(TextLoader.localize("\u5185\u529b"));
            buffer.append(this.mpRestorePercent);
            buffer.append("%");
            buffer.append(",");
            buffer.append("\n");
         }

         if (!this.consumesTurn) {
            buffer.append(TextLoader.localize("\u4e0d\u6d88\u8017\u56de\u5408"));
            buffer.append(",");
            buffer.append("\n");
         }

         // One shared prefix comes before all the permanent gains; only positive gains count here
         // and below, as in applyEffect.
         if (this.potentialGain > 0 || this.maxHpGain > 0 || this.maxMpGain > 0 || this.rootBoneGain > 0 || this.strengthGain > 0 || this.comprehensionGain > 0 || this.bodyArtGain > 0) {
            buffer.append(TextLoader.localize("\u6c38\u4e45"));
            buffer.append(TextLoader.localize("\u589e\u52a0"));
            buffer.append(TextLoader.localize("\u6211\u65b9"));
            buffer.append(TextLoader.localize("\u5355\u4eba"));
         }

         if (this.potentialGain > 0) {
            buffer.append(this.potentialGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u6f5c\u80fd"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.maxHpGain > 0) {
            buffer.append(this.maxHpGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u751f\u547d\u6700\u5927\u503c"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.maxMpGain > 0) {
            buffer.append(this.maxMpGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u5185\u529b\u6700\u5927\u503c"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.rootBoneGain > 0) {
            buffer.append(this.rootBoneGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u6839\u9aa8"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.comprehensionGain > 0) {
            buffer.append(this.comprehensionGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u609f\u6027"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.strengthGain > 0) {
            buffer.append(this.strengthGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u529b\u91cf"));
            buffer.append(",");
            buffer.append("\n");
         }

         if (this.bodyArtGain > 0) {
            buffer.append(this.bodyArtGain);
            buffer.append(TextLoader.localize("\u70b9"));
            buffer.append(TextLoader.localize("\u8eab\u6cd5"));
            buffer.append(",");
            buffer.append("\n");
         }

         // The separator ends every description, the type-10 one included.
         Item.appendSeparator(buffer);
         return buffer.toString();
      }
   }
}
