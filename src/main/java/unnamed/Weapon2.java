/*
 * Models a hidden-weapon item read from a binary stream after the base item fields, turning its
 * fields into tooltip text and applying its effect to a target in battle. describe and
 * describeChange build coloured, localized text in the same "#RRGGBB…#" format that other items
 * use. applyBattleEffect reads the same fields and changes the target Player2's hp, state and
 * cooldowns. It returns a two-int array that holds a status result code in slot 0 and the damage
 * dealt in slot 1. readFrom must have run first, because writeTo emits only the type and id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Hidden weapon (暗器) item, worn in equipment slot 4: an optional flat damage percent, an
 * optional status effect with its chance and duration, and an optional linked skill item shown in
 * the description.
 */
final public class Weapon2 extends Item {
	/**
	 * Treated as an item id: describe and describeChange resolve it with Resources.getItem, and
	 * zero means no linked item.
	 */
	public short requiredSkillId	  		= 0;
	private short attack			= 0;
	private byte skillType			= 0;
	private byte skillChance		= 0;
	/**
	 * Declared as an int but filled by readByte, so its value stays within -128 to 127.
	 */
	private int skillDuration		= 0;

	public Weapon2(byte typeid) {
		super(typeid);
	}

	/**
	 * The layout after the base fields is two shorts followed by three bytes, which is 7 bytes in
	 * total.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		readBase(in);
		requiredSkillId			= in.readShort();
		attack			= in.readShort();
		skillType		= in.readByte();
		skillChance		= in.readByte();
		skillDuration	= in.readByte();
	}

	/**
	 * Only the type and id are written. Every other field comes from readFrom, so writeTo and
	 * readFrom are not symmetric.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeShort(itemId);
	}

	public final String describe() {
		StringBuffer info = new StringBuffer();		

		if (attack != 0) {
			info.append(TextLoader.localize("造成"));
			info.append(sideName((byte)1));
			info.append("#24AB15");
			info.append(attack);
			info.append("%");
			info.append("#");
			info.append(TextLoader.localize("的"));
			info.append(TextLoader.localize("伤害"));
			info.append(",");
			info.append("\n");
		}
	
		// The status line is written only when type, chance and duration are all non-zero.
		if (skillType != 0 && skillChance != 0 && skillDuration != 0) {
			info.append("#24AB15");
			info.append(skillChance);
			info.append("%");
			info.append("#");
			info.append(TextLoader.localize("机率"));
			info.append(TextLoader.localize("造成"));
			info.append("#24AB15");
			info.append(statusName(skillType));
			info.append("#");
			info.append(",");

			info.append(TextLoader.localize("效果"));
			info.append(TextLoader.localize("持续"));
			info.append("#24AB15");
			info.append(skillDuration);
			info.append(TextLoader.localize("回合"));
			info.append("#");
			info.append(",");
			info.append("\n");
		}

		// If the id does not resolve to an item, the line is dropped without any notice.
		if (requiredSkillId != 0) {
			Item itemInfo = Resources.getItem(requiredSkillId);
			if (itemInfo != null) {
				info.append(TextLoader.localize("需要"));
				info.append(TextLoader.localize("学习"));
				info.append("#24AB15");
				info.append(itemInfo.getName());
				info.append("#");
				info.append(",");
				info.append("\n");
			}
		}

		appendSeparator(info);
		return info.toString();
	}

	public final String describeChange(Item old) {
		if (old == null) {
			return describe();
		}
		
		Weapon2 oldWeapon	= (Weapon2)old;
		StringBuffer info	= new StringBuffer();

		// An equal id is taken to mean no upgrade happened. Only the short notice is returned,
		// and no field is compared.
		if (itemId == oldWeapon.itemId) {
			info.append(TextLoader.localize("装备没有增强!"));
			info.append("\n");
			return info.toString();
		}

		// Old and new linked items are shown by their name field, and an id that does not resolve
		// is shown as the localized "无". The new side is tagged "#24AB15" whenever the id differs.
		if (requiredSkillId != oldWeapon.requiredSkillId) {
			Item oldSkillInfo = Resources.getItem(oldWeapon.requiredSkillId);
			Item skillInfo = Resources.getItem(requiredSkillId);

			info.append(TextLoader.localize("要求等级"));
			info.append(":");
			if (oldSkillInfo == null) {
				info.append(TextLoader.localize("无"));
			}else {
				info.append(oldSkillInfo.name);
			}
			info.append("#24AB15");
			info.append("->");
			if (skillInfo == null) {
				info.append(TextLoader.localize("无"));
			}else {
				info.append(skillInfo.name);
			}
			info.append("#");
			info.append("\n");
		}

		if (attack != oldWeapon.attack) {
			info.append(TextLoader.localize("攻击"));
			info.append(":");
			info.append(oldWeapon.attack);
			info.append("%");
			if (attack > oldWeapon.attack) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(attack);
			info.append("%");
			info.append("#");
			info.append("\n");
		}

		if (skillType != oldWeapon.skillType) {
			info.append(TextLoader.localize("辅助效果"));
			info.append(":");
			if (oldWeapon.skillType != 0) {
				info.append(statusName(oldWeapon.skillType));
			}else {
				info.append(TextLoader.localize("无"));
			}
			info.append("#24AB15");
			info.append("->");
			if (skillType != 0) {
				info.append(statusName(skillType));
			}else {
				info.append(TextLoader.localize("无"));
			}
			info.append("#");
			info.append("\n");
		}else {
			info.append(TextLoader.localize("辅助效果"));
			info.append(":");
			if (oldWeapon.skillType != 0) {
				info.append(statusName(oldWeapon.skillType));
			}else {
				info.append(TextLoader.localize("无"));
			}
			info.append("->");
			if (skillType != 0) {
				info.append(statusName(skillType));
			}else {
				info.append(TextLoader.localize("无"));
			}
			info.append("\n");
		}

		if (skillChance != oldWeapon.skillChance) {
			info.append(TextLoader.localize("辅助效果"));
			info.append(TextLoader.localize("机率"));
			info.append(":");
			info.append(oldWeapon.skillChance);
			info.append("%");
			if (skillChance > oldWeapon.skillChance) {
					info.append("#24AB15");
				}else {
					info.append("#E05A15");
				}
			info.append("->");
			info.append(skillChance);
			info.append("%");
			info.append("#");
			info.append("\n");
		}

		if (skillDuration != oldWeapon.skillDuration) {
			info.append(TextLoader.localize("持续"));
			info.append(TextLoader.localize("回合"));
			info.append(":");
			info.append(oldWeapon.skillDuration);
			if (skillDuration > oldWeapon.skillDuration) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(skillDuration);
			info.append("#");
			info.append("\n");
		}

		return info.toString();
	}

	/**
	 * Both slots start at zero, so a null player or monster produces {0, 0} and changes nothing.
	 */
	public final int[] applyBattleEffect(Player2 player, Player2 monster) {
		int[] effect = new int[2];
		effect[0]				= 0;
		effect[1]				= 0;
		if (monster == null || player == null) {
			return effect;
		}
	
		if (attack > 0) {
			int value = 0;
			// When this gate fails, value stays 0. The clamp further down then raises it to
			// Config.minDamage if that is above zero, so the monster still loses that much hp.
			if (monster.cooldowns[5] <= 0 && GameUtil.randomBelow(100) >= monster.getEquipBonus(Player2.ringIndex)) {
				// Each learned passive adds a flat 50 to the percent. For example, attack 30 with
				// two of them learned gives 130, and a power total of 200 then yields 200 * 130 /
				// 100 = 260.
				int percent = attack;
				
				if (player.hasLearned(Resources.getPassiveSkill(816))) {
					percent += 50;
				}
				if (player.hasLearned(Resources.getPassiveSkill(817))) {
					percent += 50;
				}
				if (player.hasLearned(Resources.getPassiveSkill(807))) {
					percent += 50;
				}
								
				value = player.getPowerTotal() * percent / 100;
			}			

			//当生命小于20%时，增加50%的伤害
			if (player.getHp() < player.getMaxHp() / 5) {
				if (player.hasLearned(Resources.getPassiveSkill(800))) {
					value = value * 3 / 2;
				}
			}			

			//伤害加倍
			if (player.hasLearned(Resources.getPassiveSkill(806))) {
				// The shift doubles the value, so 390 becomes 780. It runs after the low-hp step,
				// which lets the two multiply together.
				value <<= 1;
			}

			//最后乘以一个95%~105%的随机数！
			value = value * GameUtil.randomInRange(95, 105) / 100;

			//限制伤害值范围
			value = Math.min(Config.maxDamage, value);
			value = Math.max(Config.minDamage, value);

			// The clamped damage is applied as a negative hp change and also returned in slot 1.
			monster.addHp(-value);
			effect[1] = value;
		}

		
		
		if (skillType != 0) {
			// 计算附加状态, 结果代码写入effect[0]
			byte state;
			// A monster of kind 3 gets two separate rolls before the type is used: one against its
			// amulet bonus, giving code 9, and one against its slot bonus for this type, giving
			// code 20. If either roll succeeds, the switch is skipped.
			if (monster.kind == 3 && GameUtil.randomBelow(100) < monster.getEquipBonus(Player2.amuletIndex)) {
				state = 9;
			}
			else if (monster.kind == 3 && GameUtil.randomBelow(100) < monster.getSlotBonus(skillType)) {
				state = 20;
			}else {
				switch (skillType) {
					case -4:
					case -3:
					case -2:
					case -1:
						monster.clearState();
						state = 99;
						break;

					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						// The chance is reduced by the monster's slot bonus for this type, and the
						// comparison uses "<=". For example, a chance of 40 with a bonus of 10
						// succeeds on rolls up to 30 and otherwise reports code 6.
						if (GameUtil.randomBelow(100) <= skillChance - monster.getSlotBonus(skillType)) {
							monster.setState(skillType, skillDuration);
							state = skillType;
						}else {
							state = 6;
						}
						break;

					// Type 8 sets two cooldowns, 4 and 5, while type 9 sets only cooldown 5. Both
					// use the item's duration and report their own type as the code.
					case 8:
						monster.setCooldown(4, skillDuration);
						monster.setCooldown(5, skillDuration);
						state = skillType;
						break;

					case 9:
						monster.setCooldown(5, skillDuration);
						state = skillType;
						break;

					case 99:
						monster.clearState();
						state = 99;
						break;

					// Any other type changes nothing on the monster and reports 100.
					default:
						state = 100;
						break;
				}
			}

			effect[0] = state;
		}

		return effect;
	}

}
