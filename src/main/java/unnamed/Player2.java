/*
 * Holds one party member's stats, equipment, skills and battle status, and turns them into combat
 * numbers and a byte-level save record. A character is built either from a template stream by
 * load(), which replays slot growth and level-ups, or from a save record by restore(), which reads
 * back the totals that save() wrote. Base fields such as strength, baseHp and attackBase are
 * changed by levelUp, growSlot, addPassiveSkill and applyChange, and recalcStats has to run
 * afterwards to rebuild derived totals such as maxHp, powerTotal, speed2 and the rates. Battle
 * code reads those totals through calcDamage, rollAttackHit and the roll methods, while setState,
 * tickState and the cooldown methods track per-turn status.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Unit, whose tag, kind, frame, width and height fields this class reads and sets. tag
 * holds the same value as cardId and is also the index into the shared extraBytes array.
 */
public class Player2 extends Unit
{
    /**
     * Saved as an int. In this class only addPotential and applyChange code 6 change it.
     */
    public int potential;
    /**
     * One level per growth slot, indexed 0..4 as in growSlot's switch. Each entry starts at 0 and
     * is raised one step at a time, so that every step's bonuses are applied.
     */
    private byte[] slotLevels;
    public String name;
    private boolean inParty;
    private boolean ready;
    public byte level;
    private byte tier;
    /**
     * These are base stats without equipment. recalcStats adds equipment to copies of them and
     * stores the sums in the matching Power fields.
     */
    public short strength;
    public short constitution;
    public short wisdom;
    public short agility;
    public short fortune;
    /**
     * The hp base that slot 0 of growSlot raises. recalcStats adds armor maxHp to a copy of it
     * before deriving maxHp.
     */
    public int baseHp;
    public short baseMp;
    /**
     * The current hp, which recalcStats and the add and set methods keep within maxHp.
     */
    public int hp;
    private short mp;
    /**
     * The Power fields hold stat totals that include equipment. Only recalcStats writes them.
     */
    private short strengthPower;
    private short constitutionPower;
    private short wisdomPower;
    private short agilityPower;
    private short fortunePower;
    /**
     * Growth rows shared by every character, loaded on first use by growSlot.
     */
    public static Stats[] growthTable;
    /**
     * Each levelUp adds these amounts to the base stats, and each result is capped by its Config
     * maximum.
     */
    public short growthStrength;
    public short growthConstitution;
    private short growthWisdom;
    public short growthAgility;
    private short growthFortune;
    byte stance;
    public int maxHp;
    private byte mood;
    private short maxMp;
    /**
     * Exp toward the next level. levelUpWhileExp subtracts expToNext from it each time it levels.
     */
    public int exp;
    private short bonusEvasion;
    /**
     * Equals the strength total times 5 plus attackBase. calcDamage uses it as the attacker's
     * side.
     */
    private short powerTotal;
    /**
     * Equals defenseBase plus twice the agility total. calcDamage subtracts it from the attacker's
     * powerTotal, so it acts as the defender's reduction.
     */
    protected short speed2;
    /**
     * The bonus fields are the base values of the rates, raised by growSlot and addPassiveSkill.
     * recalcStats adds weapon or armor values to copies of them and stores the results in
     * comboRate, counterRate, critChance, evadeRate and assistRate.
     */
    private byte comboBonus;
    private short attackBase;
    private short critBase;
    private short defenseBase;
    private byte counterBonus;
    public short dodgeBase;
    private short assistBonus;
    /**
     * The percent chance that rollPreemptive uses for kinds other than 2. recalcStats does not
     * derive it.
     */
    protected short skillRate;
    protected byte comboRate;
    protected byte counterRate;
    private short critChance;
    private byte assistRate;
    private short evadeRate;
    /**
     * Seven entries indexed by 0 and by the constants weaponIndex through charmIndex (1..6). In
     * recalcStats only the armor in slot 3 writes one entry.
     */
    protected byte[] equipBonuses;
    /**
     * Fixed positions in equipBonuses, set once in the static block.
     */
    private static byte weaponIndex;
    private static byte armorIndex;
    private static byte accessoryIndex;
    public static byte ringIndex;
    public static byte amuletIndex;
    public static byte charmIndex;
    public static final byte[][] statTable;
    /**
     * Item categories in slot order. equip puts an item of category c into the slot whose entry
     * equals c, so category 1 goes to slot 0 and category 5 to slot 4.
     */
    public static final byte[] slotIds;
    /**
     * Its value of 127 is also the cooldown value that tickCooldowns never counts down.
     */
    public static byte unsetMarker;
    /**
     * Here only its length of 5 is used, to size equipped.
     */
    public static final byte[] slotCount;
    public static byte maxSlotLevel;
    private static int maxPotential;
    /**
     * Four bytes shared by all characters and indexed by tag in getStat and applyChange code 12.
     * Every save() writes all four, and every restore() overwrites them for every character.
     */
    private static byte[] extraBytes;
    /**
     * Set together with tag by load and restore. It is -1 until then.
     */
    public short cardId;
    /**
     * Indexed by slot. load fills it from item ids with no type check, while restore and
     * recalcStats cast each slot to the type that slot expects.
     */
    private Item[] equipped;
    public int expToNext;
    /**
     * Status code: 0 is none, 1 loses hp in getStateEffect, 2, 3 and 5 skip turns, 4 halves hit
     * chance, and isDown sets 5.
     */
    public int battleState;
    /**
     * Turns left for battleState. tickState clears the state when this count falls from a positive
     * value to 0.
     */
    public int stateTimer;
    /**
     * Six turn counters, floored at 0 by setCooldown and counted down by tickCooldowns.
     */
    public int[] cooldowns;
    public Image nameImage;
    /**
     * Holds Skill objects, each a template with a level and exp. traits holds Trait items. save
     * writes both vectors and restore rebuilds them.
     */
    private Vector skills;
    private Vector traits;
    
    /**
     * Creates a level-1 character with empty growth slots, no equipment, no skills and cardId -1.
     * The stats stay 0 until load or restore fills them.
     */
    public Player2() {
        super();
        this.potential = 0;
        this.slotLevels = new byte[5];
        this.name = "";
        this.inParty = false;
        this.ready = true;
        this.level = 1;
        this.tier = 0;
        this.strength = 0;
        this.constitution = 0;
        this.wisdom = 0;
        this.agility = 0;
        this.fortune = 0;
        this.baseHp = 0;
        this.baseMp = 0;
        this.hp = 0;
        this.mp = 0;
        this.strengthPower = 0;
        this.constitutionPower = 0;
        this.wisdomPower = 0;
        this.agilityPower = 0;
        this.fortunePower = 0;
        this.growthStrength = 0;
        this.growthConstitution = 0;
        this.growthWisdom = 0;
        this.growthAgility = 0;
        this.growthFortune = 0;
        this.stance = 0;
        this.maxHp = 0;
        this.mood = 0;
        this.maxMp = 0;
        this.exp = 0;
        this.bonusEvasion = 0;
        this.powerTotal = 0;
        this.speed2 = 0;
        this.comboBonus = 0;
        this.attackBase = 0;
        this.critBase = 0;
        this.defenseBase = 0;
        this.counterBonus = 0;
        this.dodgeBase = 0;
        this.assistBonus = 0;
        this.skillRate = 0;
        this.comboRate = 0;
        this.counterRate = 0;
        this.critChance = 0;
        this.assistRate = 0;
        this.evadeRate = 0;
        this.equipBonuses = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        this.cardId = -1;
        // Five equipment slots, one per slotCount entry.
        this.equipped = new Item[Player2.slotCount.length];
        this.expToNext = 0;
        this.battleState = 0;
        this.stateTimer = 0;
        this.cooldowns = new int[6];
        this.nameImage = null;
        this.skills = new Vector();
        this.traits = new Vector();
        this.width = 52;
        this.height = 73;
    }
    
    public final void setInParty(final boolean inParty) {
        this.inParty = inParty;
    }
    
    public final void setReady(final boolean ready) {
        this.ready = ready;
    }
    
    /**
     * Builds a character from a template record in this order: id, name, animation name, target
     * level, party flag, one item id per slot, five base stats, base hp and mp, expToNext, five
     * growth rates, five slot levels and five item ids. It expects a fresh object, because level,
     * slotLevels, skills and traits are not reset first.
     */
    public void load(final DataInputStream in) throws IOException {
        this.tag = (this.cardId = in.readShort());
        this.name = in.readUTF();
        this.setAnimName(in.readUTF());
        final byte targetLevel = in.readByte();
        this.inParty = in.readBoolean();
        for (int i = 0; i < this.equipped.length; ++i) {
            // Ids are resolved with no type check. A wrong item type surfaces later, when
            // recalcStats casts the slot.
            this.equipped[i] = Resources.getItem(in.readShort());
        }
        this.strength = in.readShort();
        this.constitution = in.readShort();
        this.wisdom = in.readShort();
        this.agility = in.readShort();
        this.fortune = in.readShort();
        // These values are read as shorts, so template values stay within the short range even
        // though baseHp and expToNext are ints.
        this.baseHp = in.readShort();
        this.baseMp = in.readShort();
        this.expToNext = in.readShort();
        this.growthStrength = in.readShort();
        this.growthConstitution = in.readShort();
        this.growthWisdom = in.readShort();
        this.growthAgility = in.readShort();
        this.growthFortune = in.readShort();
        // Slot levels are not copied directly. Each level is replayed through growSlot so that
        // every level's baseHp, mp, attack and dodgeBase bonuses and reward items are added.
        for (int j = 0; j < this.slotLevels.length; ++j) {
            final byte levels = in.readByte();
            for (int n = 0; n < levels; ++n) {
                this.growSlot(j);
            }
        }
        Item item = null;
        // There are always five item ids, whether or not they resolve. Category 8 becomes a
        // skill with level 1, category 9 is applied as a trait, and any other category is
        // ignored.
        for (int k = 0; k < 5; ++k) {
            if ((item = Resources.getItem(in.readShort())) != null) {
                if (item.type == 8) {
                    this.addSkill((ItemTemplate)item, 1);
                }
                if (item.type == 9) {
                    this.addPassiveSkill((Trait)item);
                }
            }
        }
        // Slot growth and traits have changed base fields. recalcStats turns them into totals
        // before resetHpMp fills hp and mp to the new maxima.
        this.recalcStats();
        this.resetHpMp();
        // levelUp runs targetLevel minus 1 times from the constructor's level 1. A template with
        // level 5 therefore gets four growth steps and ends at level 5, with hp refilled each
        // time.
        for (int l = 1; l < targetLevel; ++l) {
            this.levelUp();
        }
        this.setFacing(2);
    }
    
    /**
     * Serializes the character into a byte array, or returns null when writing throws. Stats are
     * stored as totals that already include slot growth and trait bonuses, so restore reads them
     * back directly instead of replaying growth.
     */
    public final byte[] save() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bos);
        try {
            // field order has to match restore()
            for (int i = 0; i < Player2.extraBytes.length; ++i) {
                out.writeByte((int)Player2.extraBytes[i]);
            }
            out.writeShort((int)this.tag);
            out.writeUTF(this.name);
            out.writeUTF(this.getAnimName());
            out.writeBoolean(this.inParty);
            out.writeBoolean(this.ready);
            out.writeByte((int)this.level);
            // The save layout uses wider types than load(). For example, baseHp and expToNext are
            // ints here but shorts in the template.
            out.writeInt(this.potential);
            out.writeInt(this.hp);
            out.writeShort((int)this.mp);
            out.writeInt(this.exp);
            out.writeInt(this.expToNext);
            out.writeInt(this.baseHp);
            out.writeShort((int)this.baseMp);
            out.writeInt(this.maxHp);
            out.writeShort((int)this.maxMp);
            out.writeShort((int)this.strength);
            out.writeShort((int)this.constitution);
            out.writeShort((int)this.wisdom);
            out.writeShort((int)this.agility);
            out.writeShort((int)this.fortune);
            out.writeShort((int)this.bonusEvasion);
            out.writeByte((int)this.stance);
            // Growth rates go out as single bytes, so a rate only comes back unchanged if it fits
            // a signed byte.
            out.writeByte((int)this.growthFortune);
            out.writeByte((int)this.growthStrength);
            out.writeByte((int)this.growthConstitution);
            out.writeByte((int)this.growthWisdom);
            out.writeByte((int)this.growthAgility);
            out.writeByte((int)this.comboBonus);
            out.writeShort((int)this.attackBase);
            out.writeShort((int)this.critBase);
            out.writeShort((int)this.defenseBase);
            out.writeByte((int)this.counterBonus);
            out.writeShort((int)this.dodgeBase);
            out.writeShort((int)this.assistBonus);
            for (int i = 0; i < this.slotLevels.length; ++i) {
                out.writeByte((int)this.slotLevels[i]);
            }
            // Each slot gets a presence flag and, when an item is present, the item's own writeTo
            // record. After the flag, restore reads a byte followed by a short id.
            for (int i = 0; i < this.equipped.length; ++i) {
                if (this.equipped[i] == null) {
                    out.writeBoolean(false);
                }
                else {
                    out.writeBoolean(true);
                    this.equipped[i].writeTo(out);
                }
            }
            // A one-byte count comes before the entries. restore reads entries only while that
            // count is positive.
            if (this.skills.size() == 0) {
                out.writeByte(0);
            }
            else {
                out.writeByte(this.skills.size());
                Skill skill = null;
                for (int i = 0; i < this.skills.size(); ++i) {
                    skill = (Skill)this.skills.elementAt(i);
                    skill.writeTo(out);
                }
            }
            if (this.traits.size() == 0) {
                out.writeByte(0);
            }
            else {
                out.writeByte(this.traits.size());
                Trait trait = null;
                for (int i = 0; i < this.traits.size(); ++i) {
                    trait = (Trait)this.traits.elementAt(i);
                    trait.writeTo(out);
                }
            }
            return bos.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // Both streams are closed whether the write succeeded or failed.
            GameUtil.closeOutput(bos);
            GameUtil.closeOutput(out);
        }
    }
    
    /**
     * Reads the save() layout in the same order. Any exception is printed and thrown on, so the
     * caller's read fails as a whole rather than using a half-restored character.
     */
    public final void restore(final DataInputStream in) {
        // Unlike load, nothing is replayed here. Level, base fields, totals, hp and mp are taken
        // as saved, and the final recalcStats only rebuilds derived values and lowers hp and mp if
        // they exceed the maxima.
        try {
            // Overwrites the shared extraBytes. When several characters are restored, the values
            // of the last one read remain.
            for (int i = 0; i < Player2.extraBytes.length; ++i) {
                Player2.extraBytes[i] = in.readByte();
            }
            this.tag = (this.cardId = in.readShort());
            this.name = in.readUTF();
            this.setAnimName(in.readUTF());
            this.inParty = in.readBoolean();
            this.ready = in.readBoolean();
            this.level = in.readByte();
            this.potential = in.readInt();
            this.hp = in.readInt();
            this.mp = in.readShort();
            this.exp = in.readInt();
            this.expToNext = in.readInt();
            this.baseHp = in.readInt();
            this.baseMp = in.readShort();
            this.maxHp = in.readInt();
            this.maxMp = in.readShort();
            this.strength = in.readShort();
            this.constitution = in.readShort();
            this.wisdom = in.readShort();
            this.agility = in.readShort();
            this.fortune = in.readShort();
            this.bonusEvasion = in.readShort();
            this.stance = in.readByte();
            this.growthFortune = in.readByte();
            this.growthStrength = in.readByte();
            this.growthConstitution = in.readByte();
            this.growthWisdom = in.readByte();
            this.growthAgility = in.readByte();
            this.comboBonus = in.readByte();
            this.attackBase = in.readShort();
            this.critBase = in.readShort();
            this.defenseBase = in.readShort();
            this.counterBonus = in.readByte();
            this.dodgeBase = in.readShort();
            this.assistBonus = in.readShort();
            // The levels are copied as stored. Their bonuses are already inside baseHp, baseMp,
            // attackBase, defenseBase, dodgeBase and the bonus fields read above, so growSlot is
            // not called.
            for (int j = 0; j < this.slotLevels.length; ++j) {
                this.slotLevels[j] = in.readByte();
            }
            for (int k = 0; k < this.equipped.length; ++k) {
                if (in.readBoolean()) {
                    // The byte before each id is read and discarded.
                    in.readByte();
                    // The cast depends on the slot: slot 0 must be a Weapon, the last slot a
                    // Weapon2, and the slots in between Armor. An id of another type throws
                    // ClassCastException.
                    if (k == 0) {
                        this.equipped[k] = (Weapon)Resources.getItem(in.readShort());
                    }
                    else if (k == this.equipped.length - 1) {
                        this.equipped[k] = (Weapon2)Resources.getItem(in.readShort());
                    }
                    else {
                        this.equipped[k] = (Armor)Resources.getItem(in.readShort());
                    }
                }
            }
            byte count;
            // Skills are appended to whatever the vector already holds, so restore expects a fresh
            // object. A skill whose template id does not resolve is dropped.
            if ((count = in.readByte()) > 0) {
                Skill skill = null;
                for (int l = 0; l < count; ++l) {
                    skill = new Skill();
                    if ((skill.template = Resources.getSkill(in.readShort())) == null) {
                        skill = null;
                    }
                    else {
                        skill.level = in.readByte();
                        skill.exp = in.readShort();
                    }
                    if (skill != null) {
                        this.skills.addElement(skill);
                    }
                }
            }
            // Traits go straight into the vector instead of through addPassiveSkill, so their stat
            // bonuses, already part of the saved fields, are not added a second time. As with
            // equipment, a byte before each id is discarded.
            if ((count = in.readByte()) > 0) {
                Trait trait = null;
                for (int n = 0; n < count; ++n) {
                    in.readByte();
                    if ((trait = Resources.getPassiveSkill(in.readShort())) != null) {
                        this.traits.addElement(trait);
                    }
                }
            }
            this.recalcStats();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
        }
    }
    
    /**
     * A slot outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    public final byte getSlotLevel(final int slot) {
        return this.slotLevels[slot];
    }
    
    /**
     * Returns the live array. Changes made by a caller alter this character without any
     * recalcStats.
     */
    public final byte[] getSlotLevels() {
        return this.slotLevels;
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    /**
     * Integer percentage: hp 45 of maxHp 150 gives 30. It divides by maxHp, so a maxHp of 0 throws
     * ArithmeticException.
     */
    public final int getHpPercent() {
        return this.hp * 100 / this.maxHp;
    }
    
    /**
     * Same integer percentage for mp. A maxMp of 0 throws ArithmeticException.
     */
    public final int getMpPercent() {
        return this.mp * 100 / this.maxMp;
    }
    
    public final void addHp(final int amount) {
        this.hp = GameUtil.clamp(amount + this.hp, this.maxHp);
    }
    
    /**
     * Returns the computed amount, not the change in hp after GameUtil.clamp against maxHp. For
     * example, maxHp 150 with percent 20 always returns 30.
     */
    public final int healByPercent(final int percent) {
        final int amount = this.maxHp * percent / 100;
        this.hp = GameUtil.clamp(amount + this.hp, this.maxHp);
        return amount;
    }
    
    /**
     * Works like healByPercent for mp. The clamped sum is cast back to short.
     */
    public final int addMpPercent(final int percent) {
        final int amount = this.maxMp * percent / 100;
        this.mp = (short)GameUtil.clamp(amount + this.mp, this.maxMp);
        return amount;
    }
    
    public final void addMp(final int amount) {
        this.mp = (short)GameUtil.clamp(amount + this.mp, this.maxMp);
    }
    
    public final void setHp(final int value) {
        this.hp = GameUtil.clamp(value, this.maxHp);
    }
    
    public final boolean isInParty() {
        return this.inParty;
    }
    
    public final boolean isReady() {
        return this.ready;
    }
    
    /**
     * The total is bounded by maxPotential (999999) and 0, unlike the unbounded change of code 6
     * in applyChange.
     */
    public final void addPotential(final int amount) {
        this.potential = GameUtil.addClamped(this.potential, amount, Player2.maxPotential, 0);
    }
    
    /**
     * Stat codes used by the script system: 0 level, 1 exp, 2 hp, 4 mp, 8 strengthPower, 7
     * fortunePower, 12 this character's extraBytes entry. Any other code reads as 0.
     */
    public final int getStat(final int code) {
        switch (code) {
            case 0: {
                return this.level;
            }
            case 1: {
                return this.exp;
            }
            case 2: {
                return this.hp;
            }
            case 4: {
                return this.mp;
            }
            case 8: {
                return this.strengthPower;
            }
            case 7: {
                return this.fortunePower;
            }
            case 12: {
                // tag must lie in 0..3, the length of extraBytes, or this throws
                // ArrayIndexOutOfBoundsException.
                return Player2.extraBytes[this.tag];
            }
            default: {
                return 0;
            }
        }
    }
    
    // mode 0 adds the value to the stat, mode 1 sets the stat to it
    public final void applyChange(final int code, final int mode, final int value) {
        // Other modes, a value of 0 and codes without a case do nothing. This means mode 1 cannot
        // set a stat to 0, and code 6 has no set form.
        switch (mode) {
            case 0: {
                if (value != 0) {
                    switch (code) {
                        case 0: {
                            // Each step runs the full levelUp, so growth rates apply and hp and mp
                            // are refilled. A negative value does nothing here.
                            for (int i = 0; i < value; ++i) {
                                this.levelUp();
                            }
                            break;
                        }
                        case 1: {
                            // The exp is added first. levelUpWhileExp then spends it on as many
                            // levels as it covers.
                            this.exp += value;
                            this.levelUpWhileExp();
                            break;
                        }
                        case 8: {
                            // strengthPower is the strength total, so the change goes to strength.
                            this.strength = (short)GameUtil.clamp(this.strength + value, Config.maxStrength);
                            this.recalcStats();
                            break;
                        }
                        case 6: {
                            // A change here skips the maxPotential bound that addPotential applies.
                            this.potential += value;
                            break;
                        }
                        case 12: {
                            Player2.extraBytes[this.tag] = (byte)GameUtil.clamp(Player2.extraBytes[this.tag] + value, Config.startKeys);
                            break;
                        }
                        case 2: {
                            this.addHp(value);
                            break;
                        }
                        case 4: {
                            this.addMp(value);
                            break;
                        }
                        case 7: {
                            // Code 7 changes fortune in both modes, while getStat(7) reads
                            // fortunePower.
                            this.fortune = (short)GameUtil.clamp(this.fortune + value, Config.maxFortune);
                            this.recalcStats();
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (value != 0) {
                    switch (code) {
                        case 0: {
                            // Sets level directly, without levelUp, so no stats grow and expToNext
                            // stays the same.
                            this.level = (byte)GameUtil.clamp(value, Config.maxHeroLevel);
                            break;
                        }
                        case 1: {
                            this.exp = value;
                            this.levelUpWhileExp();
                            break;
                        }
                        case 12: {
                            Player2.extraBytes[this.tag] = (byte)GameUtil.clamp(value, Config.startKeys);
                            break;
                        }
                        case 2: {
                            this.setHp(value);
                            break;
                        }
                        case 4: {
                            this.mp = (short)GameUtil.clamp(value, this.maxMp);
                            break;
                        }
                        case 8: {
                            this.strength = (short)GameUtil.clamp(value, Config.maxStrength);
                            this.recalcStats();
                            break;
                        }
                        case 7: {
                            this.fortune = (short)GameUtil.clamp(value, Config.maxFortune);
                            this.recalcStats();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * The threshold is subtracted before each level-up raises it. For example, exp 150 with
     * expToNext 100 becomes level+1, exp 50 and expToNext 111. The returned vector is always empty.
     */
    private Vector levelUpWhileExp() {
        final Vector<ItemTemplate> vector = new Vector<ItemTemplate>();
        // At Config.maxHeroLevel, levelUp changes nothing, but the loop still subtracts expToNext
        // until exp falls below it.
        while (this.exp >= this.expToNext) {
            this.exp -= this.expToNext;
            this.levelUp();
        }
        return vector;
    }
    
    /**
     * Damage starts at own powerTotal minus the target's speed. Kind 3 is floored at a quarter of
     * powerTotal. The result is then reduced for a higher-level target, multiplied by item
     * bonuses, scaled by a random 95..105 percent, and clamped.
     */
    public final int calcDamage(final Player2 target) {
        if (target == null) {
            return 0;
        }
        // For example, powerTotal 115 against a target speed of 60 gives 55. For kind 3, any
        // result under 115/4 = 28 is raised to 28.
        int damage = this.getPowerTotal() - target.getSpeed();
        if (this.kind == 3 && damage < this.getPowerTotal() / 4) {
            damage = this.getPowerTotal() / 4;
        }
        final byte level = target.level;
        final int percent = GameUtil.randomInRange(95, 105);
        final int gap = level - this.level;
        int reduced;
        if (gap > 0) {
            // The level gap is scaled by 6/100 and subtracted as a flat amount, so a gap of 20
            // removes 20*6/100 = 1.
            reduced = damage - gap * 6 / 100;
        }
        else {
            reduced = damage;
        }
        int result = reduced;
        // Passive 800 multiplies by 3/2 only while hp is under a fifth of maxHp. Passive 806 then
        // doubles the result, so with both a damage of 55 becomes 82 and then 164.
        if (this.hp < this.maxHp / 5 && this.hasLearned((Item)Resources.getPassiveSkill(800))) {
            result = reduced * 3 / 2;
        }
        if (this.hasLearned((Item)Resources.getPassiveSkill(806))) {
            result <<= 1;
        }
        // The random percent is applied last, after the bonuses, and the
        // Config.minDamage..maxDamage clamp comes after it. For example, 164 at 95 percent gives
        // 155 before the clamp.
        return Math.max(Config.minDamage, Math.min(Config.maxDamage, result * percent / 100));
    }
    
    /**
     * Returns the internal array itself.
     */
    public final Item[] getEquipped() {
        return this.equipped;
    }
    
    public final Item getEquipment(final byte slot) {
        return this.equipped[slot];
    }
    
    /**
     * Slot 4 is the slot that equip and unequip do not move through the bag.
     */
    public final Item getHiddenWeapon() {
        return this.equipped[4];
    }
    
    /**
     * Returns -6 for a missing or non-equippable entry and -99 when its category has no slot.
     * When the old item can't be taken off (the bag is full) nothing changes and -3 is returned.
     * Otherwise it returns 0.
     */
    public final int equip(final Entry entry) {
        if (entry == null || entry.item == null || !entry.item.isEquippable()) {
            return -6;
        }
        final byte category = entry.item.type;
        int slot = -1;
        // The first matching slotIds entry decides the slot. A category that matches no entry
        // leaves slot at -1 and gives -99.
        for (int i = 0; i < Player2.slotIds.length; ++i) {
            if (Player2.slotIds[i] == category) {
                slot = i;
                break;
            }
        }
        if (slot < 0 || slot >= this.equipped.length) {
            return -99;
        }
        // unequip returns 0 even when it refuses, so the slot is checked again to see whether the
        // old item really came off.
        this.unequip(slot);
        if (this.equipped[slot] != null) {
            return -3;
        }
        if (slot != 4) {
            // For slots 0..3, one unit of the item is taken from the bag. A slot-4 item is
            // equipped without being removed.
            WorldScreen.instance.removeItemStack(entry.item, 1);
        }
        this.equipped[slot] = entry.item;
        this.recalcStats();
        return 0;
    }
    
    /**
     * Always returns 0. With a full bag it shows the -3 error popup modally and leaves the item
     * on. Slot 4 is cleared without returning anything to the bag.
     */
    public final int unequip(final int slot) {
        if (this.equipped[slot] == null) {
            return 0;
        }
        if (slot != 4 && WorldScreen.instance.isBagFull()) {
            new MessagePopup(WorldScreen.errorText(-3), -1L).runModal();
            return 0;
        }
        if (slot != 4) {
            WorldScreen.instance.addItemStack(this.equipped[slot], 1);
        }
        this.equipped[slot] = null;
        this.recalcStats();
        return 0;
    }
    
    /**
     * Rebuilds every derived field from the base fields plus equipment. The base fields are copied
     * into locals first, so repeated calls give the same result and never add equipment twice.
     */
    public final void recalcStats() {
        int baseHp = this.baseHp;
        short baseMp = this.baseMp;
        short strength = this.strength;
        short constitution = this.constitution;
        short wisdom = this.wisdom;
        short agility = this.agility;
        short fortune = this.fortune;
        short attackBase = this.attackBase;
        short defenseBase = this.defenseBase;
        byte comboBonus = this.comboBonus;
        short critBase = this.critBase;
        byte counterBonus = this.counterBonus;
        short dodgeBase = this.dodgeBase;
        short assistBonus = this.assistBonus;
        Weapon weapon = null;
        Armor armor = null;
        // slot 0 holds the weapon; the last slot adds no stats here
        for (int i = 0; i < this.equipped.length - 1; ++i) {
            if (i == 0) {
                // The casts throw ClassCastException if slot 0 holds something that is not a
                // Weapon or if slots 1..3 hold something that is not Armor.
                if ((weapon = (Weapon)this.equipped[0]) != null) {
                    attackBase += weapon.getAttack();
                    strength += weapon.getStrength();
                    constitution += weapon.getConstitution();
                    wisdom += weapon.getWisdom();
                    agility += weapon.getAgility();
                    fortune += weapon.getFortune();
                    comboBonus += weapon.getCombo();
                    counterBonus += weapon.getCounter();
                    critBase += weapon.getCrit();
                }
            }
            else if ((armor = (Armor)this.equipped[i]) != null) {
                // Armor's getAgility adds to the agility total and getConstitution to the
                // constitution total. The derived stats below follow these totals.
                baseHp += armor.maxHp;
                baseMp += armor.maxMp;
                defenseBase += armor.defense;
                strength += armor.getStrength();
                constitution += armor.getConstitution();
                wisdom += armor.getWisdom();
                agility += armor.getAgility();
                fortune += armor.getLuck();
                dodgeBase += armor.dodge;
            }
        }
        // For example, baseHp 30 with constitution total 12 gives maxHp 150 and adds 60 to maxMp. hp
        // and mp are only clamped down, never raised.
        this.maxHp = baseHp + constitution * 10;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        this.maxMp = (short)(baseMp + constitution * 5);
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        // For example, a strength total of 20 and attackBase 15 give powerTotal 115.
        this.powerTotal = (short)(strength * 5 + attackBase);
        this.strengthPower = strength;
        this.constitutionPower = constitution;
        this.wisdomPower = wisdom;
        this.agilityPower = agility;
        this.fortunePower = fortune;
        // For example, defenseBase 10 and agility total 25 give speed 60.
        this.speed2 = (short)(defenseBase + (this.agilityPower << 1));
        this.comboRate = comboBonus;
        this.counterRate = counterBonus;
        // critBase plus weapon crit goes through a byte cast, so totals above 127 wrap.
        this.critChance = (byte)critBase;
        // The same byte cast applies to assistRate, so assistBonus totals above 127 wrap as well.
        this.assistRate = (byte)assistBonus;
        // For example, agility total 120 and dodgeBase 55 give 12+55-50=17. Negative results are
        // stored as 0. The byte cast wraps totals above 127.
        final byte rate = (byte)(this.agilityPower / 10 + dodgeBase - 50);
        if (rate >= 0) {
            this.evadeRate = (short)rate;
        }
        else {
            this.evadeRate = 0;
        }
        // Only slot 3's skillType writes equipBonuses, and it sets just one entry. The others are
        // cleared first, so a removed or swapped armor's chance does not stay.
        for (int j = 0; j < this.equipBonuses.length; ++j) {
            this.equipBonuses[j] = 0;
        }
        // The loop body runs once, for slot 3 only. skillType 1 fills index 0, types 2..7 fill
        // indices 1..6 through the index constants, and any other type leaves every entry at 0.
        for (int j = 3; j < 4; ++j) {
            if ((armor = (Armor)this.equipped[3]) != null) {
                switch (armor.skillType) {
                    case 1: {
                        this.equipBonuses[0] = armor.skillChance;
                        break;
                    }
                    case 2: {
                        this.equipBonuses[Player2.weaponIndex] = armor.skillChance;
                        break;
                    }
                    case 3: {
                        this.equipBonuses[Player2.armorIndex] = armor.skillChance;
                        break;
                    }
                    case 4: {
                        this.equipBonuses[Player2.accessoryIndex] = armor.skillChance;
                        break;
                    }
                    case 5: {
                        this.equipBonuses[Player2.ringIndex] = armor.skillChance;
                        break;
                    }
                    case 6: {
                        this.equipBonuses[Player2.amuletIndex] = armor.skillChance;
                        break;
                    }
                    case 7: {
                        this.equipBonuses[Player2.charmIndex] = armor.skillChance;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Paints the current animation frame, if there is one, and passes the size arguments on to it.
     */
    public final void draw(final Graphics g, final int width, final int height) {
        if (this.frame != null) {
            this.frame.paint(g, width, height);
        }
    }
    
    public final int getComboRate() {
        return this.comboRate;
    }
    
    public final int getCounterRate() {
        return this.counterRate;
    }
    
    /**
     * The index runs 0..6, with the same layout as equipBonuses.
     */
    public final int getEquipBonus(final int index) {
        return this.equipBonuses[index];
    }
    
    /**
     * Codes 1..3 read the entries at indices 1..3, code 4 reads index 0, and any other code gives
     * 0. Indices 4..6 can only be read through getEquipBonus.
     */
    public final int getSlotBonus(final int code) {
        switch (code) {
            case 1: {
                return this.equipBonuses[Player2.weaponIndex];
            }
            case 2: {
                return this.equipBonuses[Player2.armorIndex];
            }
            case 3: {
                return this.equipBonuses[Player2.accessoryIndex];
            }
            case 4: {
                return this.equipBonuses[0];
            }
            default: {
                return 0;
            }
        }
    }
    
    public final boolean rollCombo() {
        // Succeeds when the random draw below 100 is smaller than comboRate, so the rate works as
        // a percent. The other roll methods follow the same pattern.
        return GameUtil.randomBelow(100) < this.comboRate;
    }
    
    public boolean rollCritical() {
        // Rolls against critChance, which recalcStats derives from critBase plus the weapon's
        // crit.
        return GameUtil.randomBelow(100) < this.critChance;
    }
    
    public final boolean rollPreemptive() {
        // Kind 2 only succeeds while holding item 813, and then rolls against counterRate instead of
        // skillRate.
        if (this.kind == 2) {
            final Item item = Resources.getItem(813);
            if (item == null) {
                return false;
            }
            if (this.hasLearned(item) && GameUtil.randomBelow(100) < this.counterRate) {
                return true;
            }
            return false;
        }
        else {
            return GameUtil.randomBelow(100) < this.skillRate;
        }
    }
    
    public final boolean rollCounter() {
        // Uses the same counterRate that rollPreemptive uses for kind 2.
        return GameUtil.randomBelow(100) < this.counterRate;
    }
    
    /**
     * Does nothing at the level cap Config.maxHeroLevel. Otherwise each stat grows by its rate up
     * to its own Config cap, expToNext rises by 11 percent (1000 becomes 1110) up to
     * Config.maxExpToNext, and hp, mp, state and cooldowns are fully reset. Always returns null.
     */
    public final ItemTemplate levelUp() {
        if (this.level >= Config.maxHeroLevel) {
            return null;
        }
        ++this.level;
        this.strength = (short)Math.min(this.strength + this.growthStrength, Config.maxStrength);
        this.constitution = (short)Math.min(this.constitution + this.growthConstitution, Config.maxConstitution);
        this.wisdom = (short)Math.min(this.wisdom + this.growthWisdom, Config.maxWisdom);
        this.agility = (short)Math.min(this.agility + this.growthAgility, Config.maxAgility);
        this.fortune = (short)Math.min(this.fortune + this.growthFortune, Config.maxFortune);
        // Integer math: 11 percent of 50 is 5, so an expToNext of 50 becomes 55.
        this.expToNext = Math.min(this.expToNext + this.expToNext * 11 / 100, Config.maxExpToNext);
        this.recalcStats();
        // Each levelUp fully heals and clears status. load relies on this when it replays levels.
        this.resetHpMp();
        return null;
    }
    
    /**
     * Fills hp and mp to the current maxima and clears battle state and cooldowns. The maxima must
     * be up to date, so recalcStats has to run before this.
     */
    private void resetHpMp() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.clearState();
        this.clearCooldowns();
    }
    
    public final void setCooldown(final int index, final int turns) {
        // Negative turns are stored as 0.
        this.cooldowns[index] = Math.max(0, turns);
    }
    
    public final void tickCooldowns() {
        // Counts each positive cooldown down by one per call. A value of 127, equal to
        // unsetMarker, is held indefinitely.
        for (int i = 0; i < this.cooldowns.length; ++i) {
            if (this.cooldowns[i] > 0 && this.cooldowns[i] != 127) {
                this.cooldowns[i] = Math.max(0, this.cooldowns[i] - 1);
            }
        }
    }
    
    public final void setState(final int state, final int turns) {
        // When the current and new codes sum to 0, as with setState(0, n) on a character that has
        // no state, everything is cleared instead of stored. Otherwise the new code replaces the
        // old one, whatever it was.
        if (this.battleState + state == 0) {
            this.clearState();
            return;
        }
        this.battleState = state;
        this.stateTimer = Math.max(0, turns);
    }
    
    public final void tickState() {
        // A timer of 0 is never decremented, so a state stored with 0 turns stays until clearState
        // is called.
        if (this.stateTimer > 0 && --this.stateTimer == 0) {
            this.battleState = 0;
        }
    }
    
    public final int[] getStateEffect() {
        // Returns the effect code followed by the hp lost. State 1 takes 5 percent of maxHp per
        // call, for example 10 of 200. States 2..4 only report their code, and state 5 or an
        // expired timer gives two zeros.
        final int[] array = new int[2];
        if (this.stateTimer > 0 && this.battleState != 5) {
            switch (this.battleState) {
                case 1: {
                    final int dmg = this.maxHp * 5 / 100;
                    this.addHp(-dmg);
                    array[1] = dmg;
                    array[0] = 1;
                    break;
                }
                case 2: {
                    array[0] = 2;
                    break;
                }
                case 3: {
                    array[0] = 3;
                    break;
                }
                case 4: {
                    array[0] = 4;
                    break;
                }
                case 5: {
                    array[0] = 5;
                    break;
                }
            }
        }
        return array;
    }
    
    public final boolean isTurnSkipped() {
        // Checks battleState alone, not stateTimer, so the state 5 that isDown sets with a 0 timer
        // keeps skipping turns.
        return this.battleState == 2 || this.battleState == 3 || this.battleState == 5;
    }
    
    public final void clearState() {
        this.battleState = 0;
        this.stateTimer = 0;
    }
    
    public final void clearCooldowns() {
        for (int i = 0; i < this.cooldowns.length; ++i) {
            this.cooldowns[i] = 0;
        }
    }
    
    public final void resetStatus() {
        this.clearState();
        this.clearCooldowns();
    }
    
    public final boolean rollAssist() {
        return GameUtil.randomBelow(100) < this.assistRate;
    }
    
    public final byte getAssistRate() {
        return this.assistRate;
    }
    
    public final int getFortunePower() {
        return this.fortunePower;
    }
    
    public final int getConstitutionPower() {
        return this.constitutionPower;
    }
    
    /**
     * A null item counts as owned. Skills are matched by reference and traits by id.
     */
    public final boolean hasLearned(final Item item) {
        if (item == null) {
            return true;
        }
        for (int i = 0; i < this.skills.size(); ++i) {
            if (((Skill)this.skills.elementAt(i)).template == item) {
                return true;
            }
        }
        for (int j = 0; j < this.traits.size(); ++j) {
            if (((Trait)this.traits.elementAt(j)).getId() == item.getId()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the level of the first matching skill only, or 0 when none matches.
     */
    public final int getSkillLevel(final Item item) {
        if (item == null) {
            return 0;
        }
        final Vector skills = this.skills;
        Skill skill = null;
        for (int i = 0; i < skills.size(); ++i) {
            if ((skill = (Skill)skills.elementAt(i)).template == item) {
                return skill.level;
            }
        }
        return 0;
    }
    
    public final void addSkill(final ItemTemplate item, final int count) {
        if (item == null) {
            return;
        }
        // count becomes the skill's level. Nothing stops the same template from being added twice,
        // and getSkillLevel then reports the first copy.
        final Skill skill = new Skill();
        skill.template = item;
        skill.level = count;
        this.skills.addElement(skill);
    }
    
    public final void addPassiveSkill(final Trait trait) {
        // Bonuses go to base fields only, so the totals change only after the next recalcStats,
        // which load and growSlot both run. A trait added twice applies its bonus twice. Ids 802,
        // 803 and 804 each add 10 to assistBonus.
        if (trait == null) {
            return;
        }
        this.traits.addElement(trait);
        switch (trait.getId()) {
            case 801: {
                this.constitution += 50;
                break;
            }
            case 802: {
                this.assistBonus += 10;
                break;
            }
            case 803: {
                this.assistBonus += 10;
                break;
            }
            case 804: {
                this.assistBonus += 10;
                break;
            }
            case 809: {
                this.critBase += 20;
                break;
            }
            case 810: {
                this.agility += 20;
                break;
            }
            case 811: {
                this.wisdom += 20;
                break;
            }
            case 812: {
                this.wisdom += 15;
                break;
            }
            case 814: {
                this.counterBonus += 20;
                break;
            }
            case 820: {
                this.wisdom += 25;
                break;
            }
            case 821: {
                this.comboBonus += 20;
                break;
            }
        }
    }
    
    /**
     * Maps the keypad keys 6, 4, 8 and 2 to the directions 0..3 of Actor.shift. Every other key
     * maps to 4.
     */
    public static int keyToDirection(final int key) {
        switch (key) {
            case Canvas.KEY_NUM6: {
                return 0;
            }
            case Canvas.KEY_NUM4: {
                return 1;
            }
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 3;
            }
            default: {
                return 4;
            }
        }
    }
    
    /**
     * Not final, like getSpeed and getWisdomPower, so a subclass can change the values that
     * calcDamage reads.
     */
    public int getPowerTotal() {
        return this.powerTotal;
    }
    
    public int getSpeed() {
        return this.speed2;
    }
    
    public final int getStrengthPower() {
        return this.strengthPower;
    }
    
    public int getWisdomPower() {
        return this.wisdomPower;
    }
    
    public final int getAgilityPower() {
        return this.agilityPower;
    }
    
    public final int getCritChance() {
        return this.critChance;
    }
    
    public final int getEvadeRate() {
        return this.evadeRate;
    }
    
    public final int getHp() {
        return this.hp;
    }
    
    public final int getMp() {
        return this.mp;
    }
    
    public final int getMaxHp() {
        return this.maxHp;
    }
    
    public final short getMaxMp() {
        return this.maxMp;
    }
    
    public final int getExp() {
        return this.exp;
    }
    
    public static Vector filterEmpty(final Vector vector) {
        // Returns null for a null or empty vector, and otherwise the same vector instance.
        if (vector == null) {
            return null;
        }
        if (vector == null || vector.size() == 0) {
            return null;
        }
        final Vector vector2 = new Vector();
        for (int i = vector.size() - 1; i >= 0; --i) {
            vector.elementAt(i);
        }
        if (!vector2.isEmpty()) {
            for (int i = vector2.size() - 1; i >= 0; --i) {
                vector.removeElement((Entry)vector2.elementAt(i));
            }
        }
        return vector;
    }
    
    /**
     * Besides answering, this marks a character at 0 hp or less with state 5 and clears its
     * cooldowns.
     */
    public final boolean isDown() {
        if (this.hp <= 0) {
            this.clearState();
            this.clearCooldowns();
            this.battleState = 5;
            this.stateTimer = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Averages the non-null entries with integer division, so levels 5, 6 and 8 give 19/3 = 6. A
     * null array, no members or a total of 0 or less give 1.
     */
    public static int averageLevel(final Player2[] party) {
        if (party == null) {
            return 1;
        }
        int total = 0;
        int count = 0;
        for (int i = party.length - 1; i >= 0; --i) {
            if (party[i] != null) {
                total += party[i].level;
                ++count;
            }
        }
        if (count == 0 || total <= 0) {
            return 1;
        }
        return total / count;
    }
    
    public boolean rollAttackHit(final Player2 target) {
        if (target == null) {
            return false;
        }
        int hit = 0;
        // Kind 2 uses base 80 plus the weapon's hit. Other kinds use 100 minus the target's
        // evadeRate. The chance is then clamped to Config.minHitChance..maxHitChance, and an active
        // state 4 halves it.
        if (this.kind == 2) {
            hit = 80;
            final Weapon weapon = (Weapon)this.equipped[0];
            if (weapon != null) {
                hit += weapon.getHit();
            }
        }
        else {
            // For example, a target evadeRate of 17 gives 83 before the clamp. If 83 survives the
            // clamp, an active state 4 turns it into 41.
            hit = 100 - target.evadeRate;
        }
        int chance = Math.max(Math.min(hit, Config.maxHitChance), Config.minHitChance);
        if (this.battleState == 4 && this.stateTimer > 0) {
            chance /= 2;
        }
        return GameUtil.randomBelow(100) < chance;
    }
    
    public final Vector getSkills() {
        return this.skills;
    }
    
    public final Vector getPassiveSkills() {
        return this.traits;
    }
    
    public final Image loadHeadImage() {
        // Builds the resource path from tag, so tag 2 loads /headimg2.png.
        return GameUtil.loadImage("/headimg" + this.tag + ".png");
    }
    
    /**
     * Draws three label-and-bar rows for exp, hp and mp inside a band 50 high. The bars are 65
     * wide and start 52 to the right of x, and the level label and number are centered to their
     * right.
     */
    public final void drawStatusPanel(final Graphics g, final int x, final int y, final Image expImage, final Image hpImage, final Image mpImage, final Image levelImage) {
        final int barX = x + 1 + 51;
        final Image imageNumbers = Resources.imageNumbers;
        // Row height is 3 plus the digit image height plus one per hp color. Digits 7 high with 4
        // colors give 14, and gap = (50 - 42) / 4 = 2 then spaces the three rows evenly.
        final int rowHeight = 3 + imageNumbers.getHeight() + StatusScreen.hpColors.length;
        final int gap = (50 - rowHeight * 3) / 4;
        int rowY = y + gap;
        g.drawImage(expImage, barX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        StatusScreen.drawStatBar(g, imageNumbers, barX + expImage.getWidth(), rowY, 65, StatusScreen.expColors, this.exp, this.expToNext);
        rowY += gap + rowHeight;
        g.drawImage(hpImage, barX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        StatusScreen.drawStatBar(g, imageNumbers, barX + hpImage.getWidth(), rowY, 65, StatusScreen.hpColors, this.hp, this.maxHp);
        rowY += gap + rowHeight;
        g.drawImage(mpImage, barX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        StatusScreen.drawStatBar(g, imageNumbers, barX + mpImage.getWidth(), rowY, 65, StatusScreen.mpColors, this.mp, this.maxMp);
        // Centers the badge between the right end of the hp bar (barX plus the hp image width plus
        // 65) and x + 170.
        final int badgeX = x + 51 + 119 - (x + 51 + 119 - barX - 65 - hpImage.getWidth()) / 2;
        // Splits the height left in the 50-high band into three equal gaps around the level label
        // and the number.
        final int badgeGap = (50 - (levelImage.getHeight() + Resources.imageBigNumbers.getHeight())) / 3;
        final int badgeY = y + badgeGap;
        g.drawImage(levelImage, badgeX, badgeY, Graphics.HCENTER | Graphics.TOP);
        GameUtil.drawNumber(g, Resources.imageBigNumbers, this.level, badgeX, badgeY + (badgeGap + levelImage.getHeight()), Graphics.HCENTER | Graphics.TOP);
    }
    
    // raises one slot's level and applies the bonuses of its new level
    public final void growSlot(final int slot) {
        // Slots outside 0..4 are ignored.
        if (slot < 0 || slot >= this.slotLevels.length) {
            return;
        }
        // The check uses a strict greater-than, so a slot at maxSlotLevel (10) still grows once
        // more, to 11.
        if (this.slotLevels[slot] > Player2.maxSlotLevel) {
            return;
        }
        if (Player2.growthTable == null) {
            Player2.growthTable = MeridianPanel.loadGrowthTable();
        }
        // The level is raised before the lookup, so the row fetched belongs to the new level:
        // going from 0 to 1 applies the row for level 1.
        ++this.slotLevels[slot];
        final Stats row = MeridianPanel.findLevel(Player2.growthTable, slot, this.slotLevels[slot]);
        // Slot 0 adds hp and counter, slot 1 mp and combo, slot 2 attack only, slot 3 defense and
        // crit, and slot 4 dodge and assist. Gains go into base fields, and the byte casts on
        // slots 0 and 1 keep only the low 8 bits of the second gain.
        switch (slot) {
            case 0: {
                this.baseHp += row.getFirstGain();
                this.counterBonus += (byte)row.getSecondGain();
                break;
            }
            case 1: {
                this.baseMp += row.getFirstGain();
                this.comboBonus += (byte)row.getSecondGain();
                break;
            }
            case 2: {
                this.attackBase += row.getFirstGain();
                break;
            }
            case 3: {
                this.defenseBase += row.getFirstGain();
                this.critBase += row.getSecondGain();
                break;
            }
            case 4: {
                this.dodgeBase += row.getFirstGain();
                this.assistBonus += row.getSecondGain();
                break;
            }
        }
        // A positive getItemId value is an item id granted at this level, handled the same way
        // as the template items in load().
        if (row.getItemId() > 0) {
            final Item item = Resources.getItem(row.getItemId());
            if (item != null) {
                if (item.type == 8) {
                    this.addSkill((ItemTemplate)item, 1);
                }
                if (item.type == 9) {
                    this.addPassiveSkill((Trait)item);
                }
            }
        }
        // Each step ends with recalcStats, so load's replay of slot levels recomputes the totals
        // once per level.
        this.recalcStats();
    }
    
    static {
        // Sets the equipBonuses indices 1..6, the five slot categories, the cooldown marker 127, a
        // slot level cap of 10 and the potential cap of 999999. extraBytes starts as four zeros.
        Player2.growthTable = null;
        Player2.weaponIndex = 1;
        Player2.armorIndex = 2;
        Player2.accessoryIndex = 3;
        Player2.ringIndex = 4;
        Player2.amuletIndex = 5;
        Player2.charmIndex = 6;
        statTable = new byte[][] { { 3, 2, 1, 20, 50, 1, 1 }, { 2, 2, 2, 50, 20, 1, 2 }, { 1, 3, 2, 35, 35, 1, 3 } };
        slotIds = new byte[] { 1, 2, 3, 4, 5 };
        Player2.unsetMarker = 127;
        final byte[] array = { 0, 1, 2, 3, 4, 5 };
        final int[][] array3 = { { 24, 15 }, { 24, 15 }, { 24, 15 }, { 24, 15 }, { 24, 15 } };
        final int[][] array4 = { { 24, 28 }, { 24, 28 }, { 24, 28 }, { 24, 28 }, { 24, 28 } };
        final int[][] array5 = { { 19, 47 }, { 25, 46 }, { 18, 46 }, { 30, 43 }, { 17, 43 } };
        slotCount = new byte[] { 0, 1, 2, 3, 4 };
        Player2.maxSlotLevel = 10;
        Player2.maxPotential = 999999;
        Player2.extraBytes = new byte[] { 0, 0, 0, 0 };
    }
}
