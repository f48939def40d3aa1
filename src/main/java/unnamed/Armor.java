/*
 * Models an armor item loaded from a binary stream and turns its stats into coloured, localized
 * tooltip text. readFrom fills the base item fields through readBase and then this class's stats,
 * and both text builders read only those fields, so readFrom must run before their output means
 * anything. describe lists the stats of this armor alone, and describeChange compares them with a
 * previously held Armor. Both use the shared helpers statusName and appendSeparator together with
 * TextLoader.localize. Text between a "#RRGGBB" token and the next "#" is coloured.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defense, pool bonuses, dodge and a status-resist chance are public, while the five attribute
 * bonuses are private and reached through getters.
 */
final public class Armor  extends Item {
	/**
	 * Read with readByte, so it is signed and ranges from -128 to 127.
	 */
	public byte requiredLevel;
	public short defense	  		= 0;
	public short maxHp		  		= 0;
	public short maxMp		  		= 0;
	public byte dodge				= 0;
	public byte skillType			= 0;
	public byte skillChance			= 0;
	private short strength			= 0;	//力量
	private short constitution		= 0;	//根骨
	private short wisdom			= 0;	//悟性
	private short agility			= 0;	//身法
	private short luck;						//福缘

	public Armor(byte typeid) {
		super(typeid);
	}

	/**
	 * The read order is the stream layout and must not change. After the base fields come one
	 * byte, three shorts, three bytes and five shorts, which is 20 bytes in total.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		readBase(in);
		requiredLevel	= in.readByte();
		defense			= in.readShort();
		maxHp			= in.readShort();
		maxMp			= in.readShort();
		dodge			= in.readByte();
		skillType		= in.readByte();
		skillChance		= in.readByte();
		strength		= in.readShort();
		constitution	= in.readShort();
		wisdom			= in.readShort();
		agility			= in.readShort();
		luck			= in.readShort();
	}

	/**
	 * Only the type and id are written. All stat fields come from readFrom.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeShort(itemId);
	}

	public final short getStrength() {
		return strength;
	}


	public final short getConstitution() {
		return constitution;
	}

	public final short getWisdom() {
		return wisdom;
	}

	public final short getAgility() {
		return agility;
	}

	public final short getLuck() {
		return luck;
	}


	/**
	 * Each stat that applies adds one line of the form label, colour tag, value, "#", ",",
	 * newline. For example, defense 12 gives the localized defense label followed by
	 * "#24AB15+12#,\n".
	 */
	public final String describe() {
		StringBuffer info = new StringBuffer();		

		// A required level of zero counts as having no requirement, so no line is written.
		if (requiredLevel != 0) {
			info.append(TextLoader.localize("需要"));
			info.append(TextLoader.localize("等级"));
			info.append("#24AB15");
			info.append(requiredLevel);
			info.append("#");
			info.append(",");
			info.append("\n");
		}

		if (defense != 0) {
			info.append(TextLoader.localize("防御"));
			info.append("#24AB15");
			info.append("+");
			info.append(defense);
			info.append("#");
			info.append(",");
			info.append("\n");
		}

		if (maxHp != 0) {
			info.append(TextLoader.localize("生命最大值"));
			info.append("#24AB15");
			info.append("+");
			info.append(maxHp);
			info.append("#");
			info.append(",");
			info.append("\n");
		}

		if (maxMp != 0) {
			info.append(TextLoader.localize("内力最大值"));
			info.append("#24AB15");
			info.append("+");
			info.append(maxMp);
			info.append("#");
			info.append(",");
			info.append("\n");
		}

		// Dodge is the only stat here that shows negative values. -3 becomes "#ff0000-3#", and the
		// minus sign comes from the number itself, so no "+" is added.
		if (dodge != 0) {
			info.append(TextLoader.localize("闪躲"));
			if (dodge > 0) {
				info.append("#24AB15");
				info.append("+");
				info.append(dodge);
				info.append("#");
			}else {
				info.append("#ff0000");
				info.append(dodge);
				info.append("#");
			}
			
			info.append(",");
			info.append("\n");
		}

		// The resist line needs both a non-zero type and a non-zero chance. A type with a zero
		// chance shows nothing.
		if (skillType != 0 && skillChance != 0) {
			info.append("#24AB15");
			info.append(skillChance);
			info.append("%");
			info.append("#");
			info.append(TextLoader.localize("机率"));
			info.append(TextLoader.localize("防御"));
			info.append("#24AB15");
			info.append(statusName(skillType));
			info.append("#");
			info.append(TextLoader.localize("效果"));
			info.append(",");
			info.append("\n");
		}

		// The five attribute bonuses are shown only when positive, so zero and negative values are
		// both left out.
		if (strength > 0) {
			info.append(TextLoader.localize("增加"));
			info.append("#24AB15");
			info.append(strength);
			info.append(TextLoader.localize("点"));
			info.append("#");
			info.append(TextLoader.localize("力量"));
			info.append(",");
			info.append("\n");
		}

		if (constitution > 0) {
			info.append(TextLoader.localize("增加"));
			info.append("#24AB15");
			info.append(constitution);
			info.append(TextLoader.localize("点"));
			info.append("#");
			info.append(TextLoader.localize("根骨"));
			info.append(",");
			info.append("\n");
		}

		if (wisdom > 0) {
			info.append(TextLoader.localize("增加"));
			info.append("#24AB15");
			info.append(wisdom);
			info.append(TextLoader.localize("点"));
			info.append("#");
			info.append(TextLoader.localize("悟性"));
			info.append(",");
			info.append("\n");
		}

		if (agility > 0) {
			info.append(TextLoader.localize("增加"));
			info.append("#24AB15");
			info.append(agility);
			info.append(TextLoader.localize("点"));
			info.append("#");
			info.append(TextLoader.localize("身法"));
			info.append(",");
			info.append("\n");
		}

		if (luck > 0) {
			info.append(TextLoader.localize("增加"));
			info.append("#24AB15");
			info.append(luck);
			info.append(TextLoader.localize("点"));
			info.append("#");
			info.append(TextLoader.localize("福缘"));
			info.append(",");
			info.append("\n");
		}

		// The separator is appended even when no stat line was written, so an all-zero armor still
		// returns a non-empty string.
		appendSeparator(info);
		return info.toString();
	}

	/**
	 * With no old item this returns the plain description. Any non-null old item is cast to Armor,
	 * and the cast throws ClassCastException if it is another Item subclass.
	 */
	public final String describeChange(Item old) {
		if (old == null) {
			return describe();
		}
		
		Armor oldArmor		= (Armor)old;
		StringBuffer info	= new StringBuffer();

		// An equal id ends the comparison with only the no-upgrade notice, even if other
		// fields differ.
		if (itemId == oldArmor.itemId) {
			info.append(TextLoader.localize("装备没有增强!"));
			info.append("\n");
			return info.toString();
		}

		// Each stat that differs adds a line of the form label ":" old value, colour tag, "->",
		// new value, "#". For example, defense 10 to 15 gives ":10#24AB15->15#", and 15 to 10 uses
		// "#E05A15" instead.
		if (defense != oldArmor.defense) {
			info.append(TextLoader.localize("防御"));
			info.append(":");
			info.append(oldArmor.defense);
			if (defense > oldArmor.defense) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(defense);
			info.append("#");
			info.append("\n");
		}

		if (maxHp != oldArmor.maxHp) {
			info.append(TextLoader.localize("生命最大值"));
			info.append(TextLoader.localize("增加"));
			info.append(":");
			info.append(oldArmor.maxHp);
			if (maxHp > oldArmor.maxHp) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(maxHp);
			info.append("#");
			info.append("\n");
		}

		if (maxMp != oldArmor.maxMp) {
			info.append(TextLoader.localize("内力最大值"));
			info.append(TextLoader.localize("增加"));
			info.append(":");
			info.append(oldArmor.maxMp);
			if (maxMp > oldArmor.maxMp) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(maxMp);
			info.append("#");
			info.append("\n");
		}

		if (dodge != oldArmor.dodge) {
			info.append(TextLoader.localize("闪躲"));
			info.append(":");
			info.append(oldArmor.dodge);
			if (dodge > oldArmor.dodge) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(dodge);
			info.append("#");
			info.append("\n");
		}

		// The status-resist row is written in both branches. When the type changed, the new side
		// is always tagged "#24AB15", whether the change is a gain or a loss. When it is
		// unchanged, the row is written with no colour tag. A type of zero is shown as the
		// localized "无".
		if (skillType != oldArmor.skillType) {
			info.append(TextLoader.localize("状态"));
			info.append(TextLoader.localize("防御"));
			info.append(":");
			if (oldArmor.skillType != 0) {
				info.append(statusName(oldArmor.skillType));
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
			info.append(TextLoader.localize("状态"));
			info.append(TextLoader.localize("防御"));
			info.append(":");
			if (oldArmor.skillType != 0) {
				info.append(statusName(oldArmor.skillType));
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

		// The chance row carries "%" after both the old and the new value, as in
		// "20%#24AB15->30%#".
		if (skillChance != oldArmor.skillChance) {
			info.append(TextLoader.localize("机率"));
			info.append(":");
			info.append(oldArmor.skillChance);
			info.append("%");
			if (skillChance > oldArmor.skillChance) {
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

		if (strength != oldArmor.strength) {
			info.append(TextLoader.localize("力量"));
			info.append(":");
			info.append(oldArmor.strength);
			if (strength > oldArmor.strength) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(strength);
			info.append("#");
			info.append("\n");
		}

		if (constitution != oldArmor.constitution) {
			info.append(TextLoader.localize("根骨"));
			info.append(":");
			info.append(oldArmor.constitution);
			if (constitution > oldArmor.constitution) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(constitution);
			info.append("#");
			info.append("\n");
		}

		if (wisdom != oldArmor.wisdom) {
			info.append(TextLoader.localize("悟性"));
			info.append(":");
			info.append(oldArmor.wisdom);
			if (wisdom > oldArmor.wisdom) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(wisdom);
			info.append("#");
			info.append("\n");
		}

		if (agility != oldArmor.agility) {
			info.append(TextLoader.localize("身法"));
			info.append(":");
			info.append(oldArmor.agility);
			if (agility > oldArmor.agility) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(agility);
			info.append("#");
			info.append("\n");
		}

		if (luck != oldArmor.luck) {
			info.append(TextLoader.localize("福缘"));
			info.append(":");
			info.append(oldArmor.luck);
			if (luck > oldArmor.luck) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(luck);
			info.append("#");
			info.append("\n");
		}

		// A lower required level is coloured green: a higher one makes the item harder to use.
		if (requiredLevel != oldArmor.requiredLevel) {
			info.append(TextLoader.localize("要求等级"));
			info.append(":");
			info.append(oldArmor.requiredLevel);
			if (requiredLevel < oldArmor.requiredLevel) {
				info.append("#24AB15");
			}else {
				info.append("#E05A15");
			}
			info.append("->");
			info.append(requiredLevel);
			info.append("#");
			info.append("\n");
		}

		// As in describe, the separator closes the text even when no row before it differed.
		appendSeparator(info);
		return info.toString();
	}

}
