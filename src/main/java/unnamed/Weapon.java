package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Weapon item. Stats are read from the item data stream, and describe/describeChange build tooltip
 * text in which "#RRGGBB" opens a colour run and a lone "#" closes it.
 */
public final class Weapon extends Item {
    private byte levelReq;
    private byte weaponType;
    private short attack;
    private short power;
    private short insight;
    private short spirit;
    private short body;
    private short fortune;
    private byte combo;
    private byte crit;
    private byte counter;
    private byte dodge;
    private byte hit;
    private byte assistEffect;
    private byte assistChance;

    public Weapon(byte kind) {
        super(kind);
        levelReq = 0;
        attack = 0;
        power = 0;
        insight = 0;
        spirit = 0;
        body = 0;
        combo = 0;
        crit = 0;
        counter = 0;
        dodge = 0;
        hit = 0;
        assistEffect = 0;
        assistChance = 0;
    }

    /**
     * Field order must match the data layout exactly: base item fields, then levelReq, type, six
     * shorts, then seven bytes.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        super.readBase(dis);
        levelReq = dis.readByte();
        // A level requirement of zero or below is raised to 1, so describe always prints the level
        // line.
        if (levelReq < 1)
            levelReq = 1;
        weaponType = dis.readByte();
        attack = dis.readShort();
        power = dis.readShort();
        insight = dis.readShort();
        spirit = dis.readShort();
        body = dis.readShort();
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

    public final short getPower() {
        return power;
    }

    public final short getInsight() {
        return insight;
    }

    public final short getSpirit() {
        return spirit;
    }

    public final short getBody() {
        return body;
    }

    public final short getFortune() {
        return fortune;
    }

    public final short getHit() {
        return (short)hit;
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
     * Builds one line per stat that is set. Green is used for bonuses and orange-red for
     * penalties.
     */
    public final String describe() {
        StringBuffer stringbuffer = new StringBuffer();
        if (levelReq != 0) {
            stringbuffer.append(TextLoader.localize("\u9700\u8981"));
            stringbuffer.append(TextLoader.localize("\u7b49\u7ea7"));
            stringbuffer.append(levelReq);
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (attack != 0) {
            stringbuffer.append(TextLoader.localize("\u653b\u51fb"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(attack);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        // Power, insight, spirit and fortune are listed only when positive, so their inner
        // negative branches never run; body is listed for any non-zero value and can show the
        // penalty colour.
        if (power > 0) {
            stringbuffer.append(TextLoader.localize("\u529b\u91cf"));
            if (power > 0) {
                stringbuffer.append("#24AB15");
                stringbuffer.append("+");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append(power);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (insight > 0) {
            stringbuffer.append(TextLoader.localize("\u6839\u9aa8"));
            if (insight > 0) {
                stringbuffer.append("#24AB15");
                stringbuffer.append("+");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append(insight);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (spirit > 0) {
            stringbuffer.append(TextLoader.localize("\u609f\u6027"));
            if (spirit > 0) {
                stringbuffer.append("#24AB15");
                stringbuffer.append("+");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append(spirit);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (body != 0) {
            stringbuffer.append(TextLoader.localize("\u8eab\u6cd5"));
            if (body > 0) {
                stringbuffer.append("#24AB15");
                stringbuffer.append("+");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append(body);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (fortune > 0) {
            stringbuffer.append(TextLoader.localize("\u798f\u7f18"));
            if (fortune > 0) {
                stringbuffer.append("#24AB15");
                stringbuffer.append("+");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append(fortune);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        // Combo and crit values are followed by "%". Note that the "%" sits inside the colour run,
        // before the closing "#".
        if (combo != 0) {
            stringbuffer.append(TextLoader.localize("\u8fde\u51fb"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(combo);
            stringbuffer.append("%");
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (crit != 0) {
            stringbuffer.append(TextLoader.localize("\u66b4\u51fb"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(crit);
            stringbuffer.append("%");
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (counter != 0) {
            stringbuffer.append(TextLoader.localize("\u53cd\u51fb"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(counter);
            stringbuffer.append("%");
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (dodge != 0) {
            stringbuffer.append(TextLoader.localize("\u95ea\u8eb2"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(dodge);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        if (hit != 0) {
            stringbuffer.append(TextLoader.localize("\u547d\u4e2d"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("+");
            stringbuffer.append(hit);
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        // The assist line appears only when both the effect and its chance are non-zero, e.g.
        // chance 15 shows "15%" followed by the effect name.
        if (assistEffect != 0 && assistChance != 0) {
            stringbuffer.append("#24AB15");
            stringbuffer.append(assistChance);
            stringbuffer.append("%");
            stringbuffer.append("#");
            stringbuffer.append(TextLoader.localize("\u673a\u7387"));
            stringbuffer.append(TextLoader.localize("\u9020\u6210"));
            stringbuffer.append(TextLoader.localize("\u654c\u65b9"));
            stringbuffer.append("#24AB15");
            stringbuffer.append(Item.statusName((int)assistEffect));
            stringbuffer.append("#");
            stringbuffer.append(",");
            stringbuffer.append("\n");
        }
        stringbuffer.append(TextLoader.localize("\u6b66\u5668\u7c7b\u578b"));
        stringbuffer.append(": ");
        stringbuffer.append(Item.weaponName(weaponType));
        Item.appendSeparator(stringbuffer);
        return stringbuffer.toString();
    }

    /**
     * Comparing this weapon to the other weapon, give the
     * player some feedback about changing!
     */
    public final String describeChange(Item item) {
        if (item == null)
            return describe();
        Weapon weapon = (Weapon)item;
        StringBuffer stringbuffer = new StringBuffer();
        // The same item id counts as no change, and no stat lines are produced.
        if (itemId == weapon.itemId) {
            stringbuffer.append(TextLoader.localize("\u88c5\u5907\u6ca1\u6709\u589e\u5f3a!"));
            stringbuffer.append("\n");
            return stringbuffer.toString();
        }
        if (attack != weapon.attack) {
            stringbuffer.append(TextLoader.localize("\u653b\u51fb"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.attack);
            // Green when this weapon's value is higher; any lower value, including a lower level
            // requirement, is coloured as worse.
            if (attack > weapon.attack) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(attack);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (power != weapon.power) {
            stringbuffer.append(TextLoader.localize("\u529b\u91cf"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.power);
            if (power > weapon.power)
                stringbuffer.append("#24AB15");
            else
                stringbuffer.append("#E05A15");
            stringbuffer.append("->");
            stringbuffer.append(power);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (insight != weapon.insight) {
            stringbuffer.append(TextLoader.localize("\u6839\u9aa8"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.insight);
            if (insight > weapon.insight) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(insight);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (spirit != weapon.spirit) {
            stringbuffer.append(TextLoader.localize("\u609f\u6027"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.spirit);
            if (spirit > weapon.spirit) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(spirit);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (body != weapon.body) {
            stringbuffer.append(TextLoader.localize("\u8eab\u6cd5"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.body);
            if (body > weapon.body) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(body);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (fortune != weapon.fortune) {
            stringbuffer.append(TextLoader.localize("\u798f\u7f18"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.fortune);
            if (fortune > weapon.fortune) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(fortune);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (combo != weapon.combo) {
            stringbuffer.append(TextLoader.localize("\u8fde\u51fb"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.combo);
            if (combo > weapon.combo) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(combo);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (crit != weapon.crit) {
            stringbuffer.append(TextLoader.localize("\u66b4\u51fb"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.crit);
            if (crit > weapon.crit) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(crit);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (counter != weapon.counter) {
            stringbuffer.append(TextLoader.localize("\u53cd\u51fb"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.counter);
            if (counter > weapon.counter) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(counter);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (dodge != weapon.dodge) {
            stringbuffer.append(TextLoader.localize("\u95ea\u8eb2"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.dodge);
            if (dodge > weapon.dodge) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(dodge);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (hit != weapon.hit) {
            stringbuffer.append(TextLoader.localize("\u547d\u4e2d"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.hit);
            if (hit > weapon.hit) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(hit);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        // The assist effect line is always shown, even when unchanged. The colour is applied only
        // when it differs.
        if (assistEffect != weapon.assistEffect) {
            stringbuffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            stringbuffer.append(":");
            if (weapon.assistEffect != 0)
                stringbuffer.append(Item.statusName((int)weapon.assistEffect));
            else
                stringbuffer.append(TextLoader.localize("\u65e0"));
            stringbuffer.append("#24AB15");
            stringbuffer.append("->");
            if (assistEffect != 0)
                stringbuffer.append(Item.statusName((int)assistEffect));
            else
                stringbuffer.append(TextLoader.localize("\u65e0"));
            stringbuffer.append("#");
            stringbuffer.append("\n");
        } else {
            stringbuffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            stringbuffer.append(":");
            if (weapon.assistEffect != 0)
                stringbuffer.append(Item.statusName((int)weapon.assistEffect));
            else
                stringbuffer.append(TextLoader.localize("\u65e0"));
            stringbuffer.append("->");
            if (assistEffect != 0)
                stringbuffer.append(Item.statusName((int)assistEffect));
            else
                stringbuffer.append(TextLoader.localize("\u65e0"));
            stringbuffer.append("\n");
        }
        if (assistChance != weapon.assistChance) {
            stringbuffer.append(TextLoader.localize("\u8f85\u52a9\u6548\u679c"));
            stringbuffer.append(TextLoader.localize("\u673a\u7387"));
            stringbuffer.append(":");
            // "%" is printed before the number here, e.g. "%10->%20", unlike in describe.
            stringbuffer.append("%");
            stringbuffer.append(weapon.assistChance);
            if (assistChance > weapon.assistChance) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append("%");
            stringbuffer.append(assistChance);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        if (levelReq != weapon.levelReq) {
            stringbuffer.append(TextLoader.localize("\u8981\u6c42\u7b49\u7ea7"));
            stringbuffer.append(":");
            stringbuffer.append(weapon.levelReq);
            // A lower required level is the improvement.
            if (levelReq < weapon.levelReq) {
                stringbuffer.append("#24AB15");
            } else {
                stringbuffer.append("#E05A15");
            }
            stringbuffer.append("->");
            stringbuffer.append(levelReq);
            stringbuffer.append("#");
            stringbuffer.append("\n");
        }
        return stringbuffer.toString();
    }

    /**
     * Picks the action code for an attack with this weapon. Checks run in priority order: no
     * assist effect, stance 2 with item 0x32f, stance 3 charm roll, and amulet bonus of 100 or more.
     */
    public final byte chooseAction(Player2 player2) {
        if (assistEffect == 0)
            return 0;
        if (player2.stance == 2 && player2.hasItem((Item)Resources.getItemType(0x32f)))
            return 20;
        if (player2.stance == 3 && GameUtil.randomBelow(100) < player2.getEquipBonus(Player2.charmIndex))
            return 20;
        if (player2.getEquipBonus(Player2.amuletIndex) >= 100)
            return 9;
        if (assistEffect != 0) {
            switch (assistEffect) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // The player's slot bonus lowers the success threshold. For example, chance 30
                // with bonus 10 succeeds on a roll of 0 to 20 and returns code 6 above that.
                if (GameUtil.randomBelow(100) > (short)assistChance - player2.getSlotBonus(assistEffect)) 
                    return 6;
                // On success the state for effect 1 to 5 is set with value 2, and the effect code
                // itself is returned.
                player2.setState(assistEffect, 2);
                return assistEffect;

            case 99:
                player2.clearState();
                return 99;
            }
            // Any unlisted non-zero effect returns 100.
            return 100;
        }
        return 6;
    }
}
