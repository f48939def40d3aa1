/*
 * Weapon stats sit on top of Item's base fields: readFrom reads them from a stream right after
 * Item.readBase, and the getters, describe, describeChange and rollStatus then read the stored
 * values. describe and describeChange build display text in which a coloured span opens with a hex
 * colour marker and closes with '#'; one marker is used when a value is a gain and a different one
 * when it is a loss. rollStatus combines the assist effect and chance with the target player's
 * stance, learned skills and equipment bonuses to pick an action code, and it may set or clear
 * state on that player. The fields are private with no setters, so once readFrom returns a Weapon
 * can be described and rolled against repeatedly without changing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Weapon extends Item {
    /**
     * Required level; readFrom raises any stored value below 1 to 1.
     */
    private byte levelReq;
    /**
     * Index passed to Item.weaponName when describe prints the closing weapon-type line.
     */
    private byte weaponType;
    private short attack;
    private short strength;
    private short constitution;
    private short wisdom;
    private short agility;
    private short fortune;
    /**
     * Byte-sized stats, so each holds -128 to 127 as read from the stream.
     */
    private byte combo;
    private byte crit;
    private byte counter;
    private byte dodge;
    private byte hit;
    /**
     * An assistEffect of 0 means no effect: describe skips the assist line, describeChange prints
     * the localized none text, and rollStatus returns 0 at once. assistChance is a percentage that
     * rollStatus compares against a roll of randomBelow(100).
     */
    private byte assistEffect;
    private byte assistChance;

    /**
     * The kind goes straight to Item. weaponType and fortune are not assigned here and keep Java's
     * default of 0 until readFrom runs.
     */
    public Weapon(byte kind) {
        super(kind);
        levelReq = 0;
        attack = 0;
        strength = 0;
        constitution = 0;
        wisdom = 0;
        agility = 0;
        combo = 0;
        crit = 0;
        counter = 0;
        dodge = 0;
        hit = 0;
        assistEffect = 0;
        assistChance = 0;
    }

    /**
     * Reads must follow the stored record exactly: Item's base fields first, then two bytes, six
     * shorts and seven bytes. Reordering or dropping any read shifts every later field.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        super.readBase(dis);
        levelReq = dis.readByte();
        // Bytes are signed, so a stored 0x00 and a stored 0xFF (read as -1) both become 1, while
        // values 1 to 127 are kept.
        if (levelReq < 1)
            levelReq = 1;
        weaponType = dis.readByte();
        attack = dis.readShort();
        strength = dis.readShort();
        constitution = dis.readShort();
        wisdom = dis.readShort();
        agility = dis.readShort();
        fortune = dis.readShort();
        combo = dis.readByte();
        crit = dis.readByte();
        counter = dis.readByte();
        dodge = dis.readByte();
        hit = dis.readByte();
        assistEffect = dis.readByte();
        assistChance = dis.readByte();
    }

    /**
     * Only type and id are written; the stats are not saved with the item.
     */
    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeShort(itemId);
    }

    public final byte getWeaponType() {
        return weaponType;
    }

    public final byte getLevelReq() {
        return levelReq;
    }

    public final short getAttack() {
        return attack;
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

    public final short getFortune() {
        return fortune;
    }

    public final short getHit() {
        return hit;
    }

    public final byte getCombo() {
        return combo;
    }

    public final byte getCrit() {
        return crit;
    }

    public final byte getCounter() {
        return counter;
    }

    public final byte getAssistEffect() {
        return assistEffect;
    }

    /**
     * Each shown stat becomes one entry ending in a comma and a newline, with the gain marker
     * wrapping the signed value, and stats equal to zero are left out. For example, attack 12 and
     * crit 5 give the attack label, marker, +12 and #, then the crit label, marker, +5% and #,
     * each on its own line, before the weapon-type line.
     */
    public final String describe() {
        StringBuffer buffer = new StringBuffer();
        // After readFrom, levelReq is at least 1, so this entry appears for every loaded weapon;
        // only a weapon that was constructed but never read skips it.
        if (levelReq != 0) {
            buffer.append(TextLoader.localize("\u9700\u8981"));
            buffer.append(TextLoader.localize("\u7b49\u7ea7"));
            buffer.append(levelReq);
            buffer.append(",");
            buffer.append("\n");
        }
        if (attack != 0) {
            buffer.append(TextLoader.localize("\u653b\u51fb"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(attack);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        // Strength, constitution, wisdom and fortune are listed only when positive, so their inner
        // negative branches never run; agility is listed for any non-zero value and can show the
        // penalty colour.
        if (strength > 0) {
            buffer.append(TextLoader.localize("\u529b\u91cf"));
            if (strength > 0) {
                buffer.append("#24AB15");
                buffer.append("+");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append(strength);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (constitution > 0) {
            buffer.append(TextLoader.localize("\u6839\u9aa8"));
            if (constitution > 0) {
                buffer.append("#24AB15");
                buffer.append("+");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append(constitution);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (wisdom > 0) {
            buffer.append(TextLoader.localize("\u609f\u6027"));
            if (wisdom > 0) {
                buffer.append("#24AB15");
                buffer.append("+");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append(wisdom);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (agility != 0) {
            buffer.append(TextLoader.localize("\u8eab\u6cd5"));
            if (agility > 0) {
                buffer.append("#24AB15");
                buffer.append("+");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append(agility);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (fortune > 0) {
            buffer.append(TextLoader.localize("\u798f\u7f18"));
            if (fortune > 0) {
                buffer.append("#24AB15");
                buffer.append("+");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append(fortune);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        // combo, crit and counter entries add a percent sign after the value; dodge and hit
        // entries have the same shape but no percent sign.
        if (combo != 0) {
            buffer.append(TextLoader.localize("\u8fde\u51fb"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(combo);
            buffer.append("%");
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (crit != 0) {
            buffer.append(TextLoader.localize("\u66b4\u51fb"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(crit);
            buffer.append("%");
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (counter != 0) {
            buffer.append(TextLoader.localize("\u53cd\u51fb"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(counter);
            buffer.append("%");
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (dodge != 0) {
            buffer.append(TextLoader.localize("\u95ea\u8eb2"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(dodge);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        if (hit != 0) {
            buffer.append(TextLoader.localize("\u547d\u4e2d"));
            buffer.append("#24AB15");
            buffer.append("+");
            buffer.append(hit);
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        // Shown only when both an effect and a chance are set. The chance is printed first as a
        // percentage, then localized text, then the effect's name from Item.statusName.
        if (assistEffect != 0 && assistChance != 0) {
            buffer.append("#24AB15");
            buffer.append(assistChance);
            buffer.append("%");
            buffer.append("#");
            buffer.append(TextLoader.localize("\u673a\u7387"));
            buffer.append(TextLoader.localize("\u9020\u6210"));
            buffer.append(TextLoader.localize("\u654c\u65b9"));
            buffer.append("#24AB15");
            buffer.append(Item.statusName(assistEffect));
            buffer.append("#");
            buffer.append(",");
            buffer.append("\n");
        }
        // The weapon-type line is always appended, even when no stat entries were, and
        // Item.appendSeparator finishes the text.
        buffer.append(TextLoader.localize("\u6b66\u5668\u7c7b\u578b"));
        buffer.append(": ");
        buffer.append(Item.weaponName(weaponType));
        Item.appendSeparator(buffer);
        return buffer.toString();
    }

    /**
     * Comparing this weapon to the other weapon, give the
     * player some feedback about changing!
     */
    public final String describeChange(Item item) {
        // With nothing to compare against, the full description is returned instead of a
        // comparison.
        if (item == null)
            return describe();
        // The argument must be a Weapon; any other Item subclass makes this cast throw
        // ClassCastException.
        Weapon weapon = (Weapon)item;
        StringBuffer buffer = new StringBuffer();
        // Equal item ids are treated as the same weapon, so only the localized no-change message
        // is returned and no stats are compared.
        if (itemId == weapon.itemId) {
            buffer.append(TextLoader.localize("\u88c5\u5907\u6ca1\u6709\u589e\u5f3a!"));
            buffer.append("\n");
            return buffer.toString();
        }
        // Each differing stat is printed as label, colon, the other weapon's value, a marker, '->'
        // and this weapon's value, closed by '#'. The gain marker is chosen when this weapon's
        // value is higher, so attack 15 against 10 gives '10', the gain marker, '->15#'. Equal
        // values produce no line.
        if (attack != weapon.attack) {
            buffer.append(TextLoader.localize("\u653b\u51fb"));
            buffer.append(":");
            buffer.append(weapon.attack);
            if (attack > weapon.attack) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(attack);
            buffer.append("#");
            buffer.append("\n");
        }
        if (strength != weapon.strength) {
            buffer.append(TextLoader.localize("\u529b\u91cf"));
            buffer.append(":");
            buffer.append(weapon.strength);
            if (strength > weapon.strength)
                buffer.append("#24AB15");
            else
                buffer.append("#E05A15");
            buffer.append("->");
            buffer.append(strength);
            buffer.append("#");
            buffer.append("\n");
        }
        if (constitution != weapon.constitution) {
            buffer.append(TextLoader.localize("\u6839\u9aa8"));
            buffer.append(":");
            buffer.append(weapon.constitution);
            if (constitution > weapon.constitution) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(constitution);
            buffer.append("#");
            buffer.append("\n");
        }
        if (wisdom != weapon.wisdom) {
            buffer.append(TextLoader.localize("\u609f\u6027"));
            buffer.append(":");
            buffer.append(weapon.wisdom);
            if (wisdom > weapon.wisdom) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(wisdom);
            buffer.append("#");
            buffer.append("\n");
        }
        if (agility != weapon.agility) {
            buffer.append(TextLoader.localize("\u8eab\u6cd5"));
            buffer.append(":");
            buffer.append(weapon.agility);
            if (agility > weapon.agility) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(agility);
            buffer.append("#");
            buffer.append("\n");
        }
        if (fortune != weapon.fortune) {
            buffer.append(TextLoader.localize("\u798f\u7f18"));
            buffer.append(":");
            buffer.append(weapon.fortune);
            if (fortune > weapon.fortune) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(fortune);
            buffer.append("#");
            buffer.append("\n");
        }
        if (combo != weapon.combo) {
            buffer.append(TextLoader.localize("\u8fde\u51fb"));
            buffer.append(":");
            buffer.append(weapon.combo);
            if (combo > weapon.combo) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(combo);
            buffer.append("#");
            buffer.append("\n");
        }
        if (crit != weapon.crit) {
            buffer.append(TextLoader.localize("\u66b4\u51fb"));
            buffer.append(":");
            buffer.append(weapon.crit);
            if (crit > weapon.crit) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(crit);
            buffer.append("#");
            buffer.append("\n");
        }
        if (counter != weapon.counter) {
            buffer.append(TextLoader.localize("\u53cd\u51fb"));
            buffer.append(":");
            buffer.append(weapon.counter);
            if (counter > weapon.counter) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(counter);
            buffer.append("#");
            buffer.append("\n");
        }
        if (dodge != weapon.dodge) {
            buffer.append(TextLoader.localize("\u95ea\u8eb2"));
            buffer.append(":");
            buffer.append(weapon.dodge);
            if (dodge > weapon.dodge) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(dodge);
            buffer.append("#");
            buffer.append("\n");
        }
        if (hit != weapon.hit) {
            buffer.append(TextLoader.localize("\u547d\u4e2d"));
            buffer.append(":");
            buffer.append(weapon.hit);
            if (hit > weapon.hit) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(hit);
            buffer.append("#");
            buffer.append("\n");
        }
        // Unlike the numeric stats, the assist-effect line is written whether or not the effect
        // changed. The two branches differ only in whether the new value is wrapped in the gain
        // marker, and each starts with the other weapon's effect name or the none text.
        if (assistEffect != weapon.assistEffect) {
            buffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            buffer.append(":");
            if (weapon.assistEffect != 0)
                buffer.append(Item.statusName(weapon.assistEffect));
            else
                buffer.append(TextLoader.localize("\u65e0"));
            buffer.append("#24AB15");
            buffer.append("->");
            if (assistEffect != 0)
                buffer.append(Item.statusName(assistEffect));
            else
                buffer.append(TextLoader.localize("\u65e0"));
            buffer.append("#");
            buffer.append("\n");
        } else {
            buffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            buffer.append(":");
            if (weapon.assistEffect != 0)
                buffer.append(Item.statusName(weapon.assistEffect));
            else
                buffer.append(TextLoader.localize("\u65e0"));
            buffer.append("->");
            if (assistEffect != 0)
                buffer.append(Item.statusName(assistEffect));
            else
                buffer.append(TextLoader.localize("\u65e0"));
            buffer.append("\n");
        }
        // Here the percent sign comes before each chance value, so chances 10 and 25 print as %10,
        // the gain marker, ->%25#.
        if (assistChance != weapon.assistChance) {
            buffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            buffer.append(TextLoader.localize("\u673a\u7387"));
            buffer.append(":");
            buffer.append("%");
            buffer.append(weapon.assistChance);
            if (assistChance > weapon.assistChance) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append("%");
            buffer.append(assistChance);
            buffer.append("#");
            buffer.append("\n");
        }
        if (levelReq != weapon.levelReq) {
            buffer.append(TextLoader.localize("\u8981\u6c42\u7b49\u7ea7"));
            buffer.append(":");
            buffer.append(weapon.levelReq);
            // A lower required level is the improvement.
            if (levelReq < weapon.levelReq) {
                buffer.append("#24AB15");
            } else {
                buffer.append("#E05A15");
            }
            buffer.append("->");
            buffer.append(levelReq);
            buffer.append("#");
            buffer.append("\n");
        }
        // When the ids differ but every compared value matches, the text still holds the
        // assist-effect line, because that line is written in both branches.
        return buffer.toString();
    }

    /**
     * Picks the action code for an attack with this weapon. Checks run in priority order: no
     * assist effect, stance 2 with item 0x32f, stance 3 charm roll, and amulet bonus of 100 or more.
     */
    public final byte rollStatus(Player2 target) {
        // A weapon with no assist effect returns here and leaves the target untouched.
        if (assistEffect == 0)
            return 0;
        // The stance checks run before the effect roll, so a target in stance 2 that has learned
        // the passive skill from Resources.getPassiveSkill(0x32f) gets 20 whatever assistChance
        // is.
        if (target.stance == 2 && target.hasLearned(Resources.getPassiveSkill(0x32f)))
            return 20;
        // In stance 3 the charm equip bonus acts as a percentage: with a bonus of 30, a roll below
        // 30 returns 20 and any other roll falls through to the amulet check.
        if (target.stance == 3 && GameUtil.randomBelow(100) < target.getEquipBonus(Player2.charmIndex))
            return 20;
        // An amulet bonus of 100 or more yields 9 without any roll, but only after both stance
        // checks have failed.
        if (target.getEquipBonus(Player2.amuletIndex) >= 100)
            return 9;
        if (assistEffect != 0) {
            switch (assistEffect) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // The target's slot bonus for this effect lowers the effective chance. With
                // assistChance 40 and a bonus of 15 the threshold is 25, so a roll above 25
                // returns 6 and leaves the target's state unchanged, while a roll of 25 or less
                // applies the effect.
                if (GameUtil.randomBelow(100) > assistChance - target.getSlotBonus(assistEffect)) 
                    return 6;
                // On success the effect id itself is stored on the target through setState and is
                // also returned as the action code.
                target.setState(assistEffect, 2);
                return assistEffect;

            // Effect 99 skips the roll and clears the target's state through clearState.
            case 99:
                target.clearState();
                return 99;
            }
            // Any other non-zero effect value, such as 6 or 50, returns 100 without touching the
            // target.
            return 100;
        }
        return 6;
    }
}
