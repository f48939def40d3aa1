/*
 * Reads a tree of scripted event steps from a binary stream and runs them one update at a time.
 * read dispatches on a leading tag byte, stores the operands in the generic int and String fields,
 * reads child steps recursively and links each child to its parent. update is called repeatedly
 * with the current key. Each step moves through its stage counter and sets finished to 1 when it
 * is done, while container steps drive their children through runChildren, updateChildren,
 * updateBranch or updateChoice. Steps act on the shared static world, on WorldScreen.instance and
 * its map, and on Resources, so world must be assigned before any update runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one node of a script tree. The meaning of its generic fields depends on type,
 * and a value of -1 marks a field that the tag's layout did not set.
 */
public final class ScriptStep {
    /**
     * This is the tag byte read from the stream. update switches on it, and any type without a
     * case there simply finishes on its first update.
     */
    public int type;
    /**
     * For tag 40 this holds the int[] of shop item ids read from the stream. Other types store the
     * runtime object they act on here once they start, such as a Dialog, a Player2 or a Unit.
     */
    private Object target;
    /**
     * This is a per-type operand that several steps overwrite with working state. For example,
     * type 7 stores the target scroll X here, and type 31 stores 1 here when the battle is won.
     */
    private int amount;
    /**
     * This is a per-type operand. Type 5 replaces it with its frame count, and type 7 replaces it
     * with the target scroll Y.
     */
    private int limit;
    public int mode;
    private int offset;
    public int ref;
    public int tileX;
    public int param;
    public int flag;
    /**
     * This is a progress counter that starts at 0. Most multi-frame steps do their setup in stage
     * 0 and then advance. Types 5, 53 and 54 use it to count frames or turns.
     */
    private int stage;
    private ScriptStep[] children;
    /**
     * This is the index of the next child that runChildren will run. It is only ever incremented,
     * so a step runs its children through once.
     */
    private int childIndex;
    public String name;
    public String text;
    private int finished;
    /**
     * This is set by read to the enclosing step. root and type 28 walk it upward, and
     * selectTriggers clears it.
     */
    private ScriptStep parent;
    /**
     * Type 38 looks up the map object with this id, and gives a reward through it.
     */
    public static int runningScriptId;
    /**
     * This is the shared world that most steps read and change. It is null until it is assigned
     * from outside.
     */
    public static WorldScreen world;
    /**
     * These are the labels of the save menu used by type 70, localized once in the static
     * initializer.
     */
    private static String[] saveMenu;
    /**
     * These are the labels of the shop menu used by type 40. The first entry opens buying and the
     * second opens selling.
     */
    private static String[] shopMenu;

    /**
     * The constructor resets every operand to -1 and every reference to null before storing type.
     * Fields that a tag's layout does not read therefore keep -1, which update tests as "not set"
     * (type 14 checks tileX and offset this way).
     */
    private ScriptStep(int type) { this.type = -1;
        this.target = null;
        this.amount = -1;
        this.limit = -1;
        this.mode = -1;
        this.offset = -1;
        this.ref = -1;
        this.tileX = -1;
        this.param = -1;
        this.flag = -1;
        this.stage = 0;
        this.children = null;
        this.childIndex = 0;
        this.name = null;
        this.text = null;
        this.finished = 2;
        this.parent = null;
        this.type = type;
	}
    
	/**
	 * This returns null for a null stream, for an unknown tag, or when any exception occurs while
	 * reading (the stack trace is printed). Nested reads that fail leave null entries in a
	 * children array, which runChildren skips over.
	 */
	public static ScriptStep read(final DataInputStream in, final ScriptStep parent) {
        if (in == null) {
            return null;
        }
        try {
            final byte tag = in.readByte();
            ScriptStep step = null;
            switch (tag) {
            default: {
                return null;
            }
            // Tag 35 changes the party: param is a player id, and flag 0 adds that player while
            // flag 1 removes them (see changeMember).
            case 35: {
                step = new ScriptStep(35);
                step.param = in.readByte();
                step.flag = in.readByte();
                break;
            }
            // Tag 34 plays music. param and flag are passed to Resources.playMusic together with
            // the current volume index.
            case 34: {
                step = new ScriptStep(34);
                step.param = in.readByte();
                step.flag = in.readByte();
                break;
            }
            // Tag 38 is a reward: ref selects gold, potential or an item id, and tileX is the
            // amount. param is read to keep the stream aligned, but update does not use it.
            case 38: {
                step = new ScriptStep(38);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.param = in.readByte();
                break;
            }
            // Tag 25 reads an unsigned byte count from 0 to 255. A count of 0 leaves children
            // null. update has no case for 25, so the step finishes on its first update.
            case 25: {
                (step = new ScriptStep(25)).param = in.readByte();
                final int count = GameUtil.toUnsignedByte((int)in.readByte());
                if (count > 0) {
                    step.children = new ScriptStep[count];
                    for (int i = 0; i < count; ++i) {
                        step.children[i] = read(in, step);
                    }
                    break;
                }
                break;
            }
            // Tag 37 holds a script id, and update loads that script from the current map.
            case 37: {
                step = new ScriptStep(37);
                step.param = in.readByte();
                break;
            }
            // Tag 15 changes a player: ref selects the player, and param, flag and tileX are
            // passed to applyChange.
            case 15: {
                step = new ScriptStep(15);
                step.ref = in.readShort();
                step.param = in.readByte();
                step.tileX = in.readShort();
                step.flag = in.readByte();
                break;
            }
            // Tag 65 shows an emote: param is an unsigned sprite id, and flag is the animation
            // index played above that sprite.
            case 65: {
                step = new ScriptStep(65);
                step.param = GameUtil.toUnsignedByte((int)in.readByte());
                step.flag = in.readByte();
                break;
            }
            // Tag 40 is a shop with a short count of item ids. When the count is zero or negative,
            // target stays null and buying does nothing.
            case 40: {
                step = new ScriptStep(40);
                final short count = in.readShort();
                if (count > 0) {
                    final int[] target = new int[count];
                    for (int j = 0; j < count; ++j) {
                        target[j] = in.readShort();
                    }
                    step.target = target;
                    break;
                }
                break;
            }
            // Unlike most tags, tag 17 accepts a count of 0 and creates an empty array.
            // updateChildren finishes at once when it sees an empty array.
            case 17: {
                step = new ScriptStep(17);
                final short count = in.readShort();
                if (count >= 0) {
                    step.children = new ScriptStep[count];
                    for (int k = 0; k < count; ++k) {
                        step.children[k] = read(in, step);
                    }
                    break;
                }
                break;
            }
            // Tag 66 carries only children. update copies the children of type 1 into
            // world.scripts.
            case 66: {
                step = new ScriptStep(66);
                step.children = readChildren(in, step);
                break;
            }
            // Tag 43 changes an item: ref is the item and tileX the change. It is followed by a
            // type 19 and a type 20 child, one for each result.
            case 43: {
                step = new ScriptStep(43);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.children = readChildren(in, step);
                break;
            }
            // Tag 55 sets the map effect to kind 2. param is the hold frames, flag is the frame
            // count, and a full int parameter is stored in amount.
            case 55: {
                (step = new ScriptStep(55)).param = in.readByte();
                step.flag = in.readByte();
                step.amount = in.readInt();
                break;
            }
            case 57: {
                (step = new ScriptStep(57)).param = in.readByte();
                step.flag = in.readByte();
                step.mode = in.readByte();
                break;
            }
            // Tag 31 is a battle. ref, tileX, amount and limit are four monster ids. param and
            // offset go to BattleScene, and mode holds the escape and keep-on-loss bits. The
            // children are the branches for a win (19) and for any other result (20).
            case 31: {
                step = new ScriptStep(31);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.amount = in.readShort();
                step.limit = in.readShort();
                step.param = in.readByte();
                step.flag = in.readByte();
                step.mode = in.readByte();
                step.offset = in.readByte();
                step.children = readChildren(in, step);
                break;
            }
            case 67: {
                step = new ScriptStep(67);
                step.ref = in.readShort();
                break;
            }
            // Tag 6 turns sprite param to face flag.
            case 6: {
                step = new ScriptStep(6);
                step.param = in.readByte();
                step.flag = in.readByte();
                break;
            }
            // Tag 8 makes the camera follow sprite param.
            case 8: {
                step = new ScriptStep(8);
                step.param = in.readByte();
                break;
            }
            // Tag 54 spins sprite param. flag is the rotation passed to Actor.rotate, mode is the
            // number of full turns, and ref is the delay between turns.
            case 54: {
                (step = new ScriptStep(54)).param = in.readByte();
                step.flag = in.readByte();
                step.mode = in.readByte();
                step.ref = in.readByte();
                break;
            }
            // Tag 16 is a condition. Its layout depends on param: 0 reads an unsigned world flag
            // index, 1 reads a player id and an unsigned stat index, and any other value reads
            // neither. After that come the comparison mode, the short amount and the children to
            // run.
            case 16: {
                step = new ScriptStep(16);
                step.param = in.readByte();
                switch (step.param) {
                case 0: {
                    step.flag = GameUtil.toUnsignedByte((int)in.readByte());
                    break;
                }
                case 1: {
                    step.ref = in.readShort();
                    step.flag = GameUtil.toUnsignedByte((int)in.readByte());
                    break;
                }
                }
                // mode selects the comparison: 0 means greater than, 1 means equal and 2 means
                // less than.
                step.mode = in.readByte();
                step.amount = in.readShort();
                step.children = readChildren(in, step);
                break;
            }
            // Tags 19, 20 and 27 are plain sequences of children. 19 and 20 also serve as the true
            // and false branches of the branching steps.
            case 19:
            case 20:
            case 27: {
                step = new ScriptStep((int)tag);
                step.children = readChildren(in, step);
                break;
            }
            // Tag 72 is a random branch. amount is a byte percent chance, and the children are the
            // type 19 and type 20 branches.
            case 72: {
                step = new ScriptStep(72);
                step.amount = in.readByte();
                step.children = readChildren(in, step);
                break;
            }
            // Tag 36 is passed directly to world.applyItemChange as ref, param and tileX.
            case 36: {
                step = new ScriptStep(36);
                step.ref = in.readShort();
                step.param = in.readByte();
                step.tileX = in.readShort();
                break;
            }
            // Tag 73 grants a skill: amount is an item id, limit is passed to addSkill, and mode
            // is the player id.
            case 73: {
                step = new ScriptStep(73);
                step.amount = in.readShort();
                step.limit = in.readByte();
                step.mode = in.readByte();
                break;
            }
            // Tag 10 plays an animation. ref is the sprite, tileX the animation, param the loop
            // count and offset the animation that follows. The two booleans are stored as 1 or 0
            // in amount (mirror the frame) and in limit (skip the follow-up animation).
            case 10: {
                step = new ScriptStep(10);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.param = in.readByte();
                step.offset = in.readShort();
                step.amount = (in.readBoolean() ? 1 : 0);
                step.limit = (in.readBoolean() ? 1 : 0);
                final short count = in.readShort();
                if (count > 0) {
                    step.children = new ScriptStep[count];
                    for (int l = 0; l < count; ++l) {
                        step.children[l] = read(in, step);
                    }
                    break;
                }
                break;
            }
            // Tag 9 moves the party. amount is a map id. When limit is 0, mode and offset are the
            // destination tile. Otherwise ref is an unsigned byte object id to land on.
            case 9: {
                (step = new ScriptStep(9)).amount = in.readShort();
                step.limit = in.readByte();
                if (step.limit == 0) {
                    step.mode = in.readShort();
                    step.offset = in.readShort();
                    break;
                }
                step.ref = GameUtil.toUnsignedByte(in.readByte());
                break;
            }
            // Tag 32 walks a sprite along a found path. ref is the sprite, tileX and amount are
            // the goal tile, param is the final facing, and flag is the speed given to each
            // generated move.
            case 32: {
                step = new ScriptStep(32);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.amount = in.readShort();
                step.param = in.readByte();
                step.flag = in.readByte();
                break;
            }
            // Tag 7 moves the camera. The low nibble of param picks the target (2 means sprite
            // tileX, otherwise the tile amount and limit), the high nibble picks the motion, ref
            // is passed to easeViewAxes, and flag 1 follows the sprite afterwards.
            case 7: {
                step = new ScriptStep(7);
                step.param = in.readByte();
                step.ref = in.readByte();
                step.amount = in.readInt();
                step.limit = in.readInt();
                step.tileX = in.readShort();
                step.flag = in.readByte();
                break;
            }
            // Tag 69 is a trade: ref is the item paid, tileX its count, amount the item received,
            // and offset its count.
            case 69: {
                step = new ScriptStep(69);
                step.ref = in.readShort();
                step.tileX = in.readShort();
                step.amount = in.readShort();
                step.offset = in.readShort();
                break;
            }
            // Tag 12 changes a world flag. param is the unsigned flag index and flag is the value.
            // amount 1 adjusts the flag, 2 sets it, and any other value does nothing.
            case 12: {
                (step = new ScriptStep(12)).param = GameUtil.toUnsignedByte((int)in.readByte());
                step.flag = in.readByte();
                step.amount = in.readByte();
                break;
            }
            // Tag 60 makes sprite param blink. flag is the number of toggles, and mode is the
            // number of frames between toggles.
            case 60: {
                (step = new ScriptStep(60)).param = in.readByte();
                step.flag = in.readByte();
                step.mode = in.readByte();
                break;
            }
            // Tag 53 waits. ref is the length of the wait (see update).
            case 53: {
                step = new ScriptStep(53);
                step.ref = in.readShort();
                break;
            }
            // Tag 14 configures a map object. The two extra range shorts are present only when
            // mode is 1. The trailing name, when non-empty, replaces the object's animation name.
            case 14: {
                step = new ScriptStep(14);
                step.ref = in.readShort();
                step.param = in.readByte();
                step.tileX = in.readShort();
                step.offset = in.readShort();
                step.flag = in.readByte();
                step.mode = in.readByte();
                if (step.mode == 1) {
                    step.amount = in.readShort();
                    step.limit = in.readShort();
                }
                step.name = in.readUTF();
                break;
            }
            // Tag 1 is dialogue. ref is a bitmask: bit 0 means text is present in the stream and
            // bit 1 means a portrait id (param) is present. update fills whichever is missing from
            // the speaker sprite tileX.
            case 1: {
                (step = new ScriptStep(1)).name = in.readUTF();
                step.tileX = GameUtil.toUnsignedByte((int)in.readByte());
                step.ref = in.readByte();
                if ((step.ref & 0x1) != 0x0) {
                    step.text = in.readUTF();
                }
                if ((step.ref & 0x2) != 0x0) {
                    step.param = in.readByte();
                }
                step.flag = in.readByte();
                step.mode = in.readByte();
                break;
            }
            // Tag 2 is a menu choice. Each child is an option whose name is the label and whose
            // own children run when that option is picked.
            case 2: {
                final ScriptStep choice = new ScriptStep(2);
                final byte count = in.readByte();
                ScriptStep[] children = null;
                if (count > 0) {
                    children = new ScriptStep[count];
                    for (int i = 0; i < count; ++i) {
                        children[i] = read(in, choice);
                    }
                }
                choice.children = children;
                step = choice;
                break;
            }
            // Tag 39 plays a standalone animation: name is the sheet, param the animation, flag
            // the loop count, tileX and amount the position, and mode the coordinate kind.
            case 39: {
                (step = new ScriptStep(39)).name = in.readUTF();
                step.param = in.readByte();
                step.flag = in.readByte();
                step.tileX = in.readShort();
                step.amount = in.readShort();
                step.mode = in.readByte();
                break;
            }
            // Tag 42 stores the boolean as 1 or 0. 1 turns on party following.
            case 42: {
                (step = new ScriptStep(42)).param = (byte)(in.readBoolean() ? 1 : 0);
                break;
            }
            case 47: {
                step = new ScriptStep(47);
                break;
            }
            // Tag 49 reads a name and param that update does not use. It always runs its type 19
            // branch.
            case 49: {
                (step = new ScriptStep(49)).name = in.readUTF();
                step.param = in.readByte();
                step.children = readChildren(in, step);
                break;
            }
            case 51: {
                step = new ScriptStep(51);
                break;
            }
            case 75: {
                step = new ScriptStep(75);
                break;
            }
            case 46: {
                step = new ScriptStep(46);
                break;
            }
            case 44: {
                step = new ScriptStep(44);
                break;
            }
            case 50: {
                step = new ScriptStep(50);
                break;
            }
            case 52: {
                step = new ScriptStep(52);
                break;
            }
            case 70: {
                step = new ScriptStep(70);
                break;
            }
            case 24: {
                step = new ScriptStep(24);
                break;
            }
            case 28: {
                step = new ScriptStep(28);
                break;
            }
            case 58: {
                step = new ScriptStep(58);
                break;
            }
            // Tag 64 walks sprite param to a tile next to sprite flag. tileX is the side, amount
            // the distance, ref the speed, mode the final facing, and offset 1 hides the sprite on
            // arrival.
            case 64: {
                step = new ScriptStep(64);
                step.param = in.readByte();
                step.flag = in.readByte();
                step.mode = in.readByte();
                step.ref = in.readByte();
                step.tileX = in.readByte();
                step.amount = in.readByte();
                step.offset = in.readByte();
                break;
            }
            // Tag 48 reads a ref and two strings, but update only marks it finished.
            case 48: {
                (step = new ScriptStep(48)).ref = in.readShort();
                step.name = in.readUTF();
                step.text = in.readUTF();
                break;
            }
            // Tag 62 shows credits. name is the text, and text is the name of an image or
            // animation resource chosen by amount.
            case 62: {
                (step = new ScriptStep(62)).name = in.readUTF();
                step.text = in.readUTF();
                step.amount = in.readByte();
                break;
            }
            // Tag 26 shows the text in name, as a popup when param is 0 or as a typewriter when
            // param is 1.
            case 26: {
                (step = new ScriptStep(26)).name = in.readUTF();
                step.param = in.readByte();
                break;
            }
            case 56: {
                step = new ScriptStep(56);
                break;
            }
            case 45: {
                step = new ScriptStep(45);
                break;
            }
            // Tag 4 is a sequence whose child count is read as an int instead of a short.
            case 4: {
                step = new ScriptStep(4);
                final int count = in.readInt();
                if (count > 0) {
                    step.children = new ScriptStep[count];
                    for (int i = 0; i < count; ++i) {
                        step.children[i] = read(in, step);
                    }
                    break;
                }
                break;
            }
            // Like tag 17, tag 18 accepts a count of 0. update runs its children one after
            // another.
            case 18: {
                step = new ScriptStep(18);
                final short count = in.readShort();
                if (count >= 0) {
                    step.children = new ScriptStep[count];
                    for (int i = 0; i < count; ++i) {
                        step.children[i] = read(in, step);
                    }
                    break;
                }
                break;
            }
            case 74: {
                step = new ScriptStep(74);
                break;
            }
            case 71: {
                (step = new ScriptStep(71)).param = in.readByte();
                break;
            }
            case 63: {
                (step = new ScriptStep(63)).param = in.readByte();
                step.amount = (in.readBoolean() ? 1 : 0);
                break;
            }
            case 68: {
                step = new ScriptStep(68);
                break;
            }
            // Tag 5 moves a sprite in a straight line. ref is the sprite, param the direction,
            // amount the number of tiles, flag the facing and tileX the speed. fromRunLength
            // builds the same layout in memory.
            case 5: {
                step = new ScriptStep(5);
                step.ref = in.readShort();
                step.param = in.readByte();
                step.amount = in.readShort();
                step.flag = in.readByte();
                step.tileX = in.readShort();
                break;
            }
            // Tag 3 reads a name and children, but update has no case for it, so it finishes on
            // its first update.
            case 3: {
                step = new ScriptStep(3);
                step.name = in.readUTF();
                final short count = in.readShort();
                if (count > 0) {
                    step.children = new ScriptStep[count];
                    for (int i = 0; i < count; ++i) {
                        step.children[i] = read(in, step);
                    }
                    break;
                }
                break;
            }
            }
            // The parent is set only for recognized tags, because unknown tags have already
            // returned null.
            step.parent = parent;
            return step;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * finished starts at 2, and only 1 counts as finished.
     */
    public final boolean isFinished() { return finished == 1; }

    /**
     * This reads a short count and then that many steps, all parented to parent. A count of zero
     * or less returns null instead of an empty array, so callers see a null children field.
     */
    private static ScriptStep[] readChildren(final DataInputStream in, final ScriptStep parent) {
        try {
            final short count = in.readShort();
            if (count <= 0) {
                return null;
            }
            final ScriptStep[] children = new ScriptStep[count];
            for (int i = 0; i < count; ++i) {
                children[i] = read(in, parent);
            }
            return children;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Turns a path of direction bytes into one step per run of equal directions.
    private static ScriptStep[] fromRunLength(final byte[] path, final Actor actor, final int tileX) {
        // For example, the path {2,2,2,0} becomes two steps: direction 2 with amount 3, and then
        // direction 0 with amount 1. Each step is type 5 with ref set to the actor's tag, tileX as
        // the speed, and a null parent.
        if (path == null || path.length == 0) {
            return null;
        }
        if (actor == null) {
            return null;
        }
        final Vector list = new Vector<ScriptStep>();
        ScriptStep step = null;
        int i = 0;
        short count = 0;
        while (i < path.length) {
            count = 1;
            final byte direction = path[i];
            // The inner loop leaves i on the last byte of the run. The ++i after the step then
            // moves i to the start of the next run.
            while (i + 1 < path.length && direction == path[i + 1]) {
                ++i;
                ++count;
            }
            step = new ScriptStep(5);
            step.ref = actor.tag;
            step.param = direction;
            step.amount = count;
            step.flag = direction;
            step.tileX = tileX;
            ++i;
            list.addElement(step);
        }
        if (list.isEmpty()) {
            return null;
        }
        final ScriptStep[] steps = new ScriptStep[list.size()];
        list.copyInto(steps);
        return steps;
    }

    /**
     * Type 9 and type 24 use this to finish the top-level step, which ends the whole script it
     * belongs to.
     */
    private ScriptStep root() {
        ScriptStep step;
        // This follows parent links to the top. Steps placed in scripts have a null parent, so
        // they are their own root.
        for (step = this; step.parent != null; step = step.parent) {}
        return step;
    }

    /**
     * This is called once per frame with the current key. A finished step returns at once. Any
     * case that breaks out of the switch, as well as the default case for types without a case,
     * reaches the final line and is marked finished.
     */
    public final void update(final int key) {
        if (this.isFinished()) {
            return;
        }
        switch (this.type) {
        case 1: {
            // Stage 0 builds the dialog only once. Every later update only animates the marker and
            // passes keys to the dialog.
            if (this.stage == 0) {
                final Player2 speaker = WorldScreen.instance.map.findSprite(this.tileX);
                // When bit 0 of ref is clear, no text was read, so the speaker sprite's name is
                // used, or an empty string if no sprite has id tileX.
                if ((this.ref & 0x1) == 0x0) {
                    this.text = ((speaker == null) ? "" : speaker.name);
                }
                // When bit 1 of ref is clear, the portrait id is taken from the speaker's cardId,
                // or -1 if there is no speaker.
                if ((this.ref & 0x2) == 0x0) {
                    this.param = ((speaker == null) ? -1 : (int)speaker.cardId);
                }
                // The portrait sheet name is "h_r" followed by the portrait id.
                final Animation2 sheet = Animation2.load("h_r" + this.param);
                Animation portrait = null;
                if (sheet != null) {
                    // Bit 2 of flag selects the true variant of getAnimation for the portrait
                    // animation mode. A loop count of -1 is set on the result afterwards.
                    if ((this.flag & 0x4) != 0x0) {
                        portrait = sheet.getAnimation(this.mode, true);
                    }
                    else {
                        portrait = sheet.getAnimation(this.mode, false);
                    }
                    portrait.setLoops(-1);
                }
                final Dialog target = new Dialog(this.text, this.name, portrait, this.flag);
                target.show();
                ScriptStep.world.overlays.addElement(target);
                this.target = target;
                ++this.stage;
                // The shared speaker marker is placed only when a speaker exists. Its position is
                // converted from map pixels to screen pixels by subtracting the scroll and adding
                // the map's center offset, then moved 8 pixels right and 24 up.
                if (speaker != null) {
                    ScriptStep.world.actors.addElement(Resources.speakerMarker);
                    Resources.speakerMarker.playWithLoop(1, -1);
                    Resources.speakerMarker.x = speaker.x - WorldScreen.instance.map.scrollX + 8 + WorldScreen.instance.map.centerX;
                    Resources.speakerMarker.y = speaker.y - 24 - WorldScreen.instance.map.scrollY + WorldScreen.instance.map.centerY;
                }
            }
            Resources.speakerMarker.advance();
            final Dialog dialog = (Dialog)this.target;
            // The dialog sees both this frame's key and the pending key. When it reports done, the
            // step ends and the overlay and marker are removed from the world lists.
            if (dialog.handleKey(key, GameScreen.getPendingKey())) {
                dialog.hide();
                this.finished = 1;
                ScriptStep.world.overlays.removeElement(this.target);
                ScriptStep.world.actors.removeElement(Resources.speakerMarker);
            }
            return;
        }
        case 2: {
            this.updateChoice(key);
            return;
        }
        // These types run their children one at a time in order, and finish on the update in which
        // the last child finishes.
        case 4:
        case 18:
        case 19:
        case 20: {
            if (this.runChildren(key)) {
                this.finished = 1;
            }
            return;
        }
        case 5: {
            if (this.stage == 0) {
                final Player2 sprite = WorldScreen.instance.map.findSprite(this.ref);
                if (sprite == null) {
                    this.finished = 1;
                    return;
                }
                this.target = sprite;
                // A speed of 0 is replaced by 4 so that the division below never divides by zero.
                if (this.tileX == 0) {
                    this.tileX = 4;
                }
                // The frame count is tiles times 16 divided by speed. For example, 3 tiles at
                // speed 4 gives 48 / 4 = 12 updates, each of which calls shift once.
                this.limit = (this.amount << 4) / this.tileX;
                sprite.setFacing(this.flag);
                // A locked sprite keeps its current animation. Any other sprite switches to the
                // walking variant of its stand animation while it moves.
                if (!sprite.locked) {
                    sprite.setStandAnim(true);
                }
            }
            final Player2 sprite = (Player2)this.target;
            sprite.shift(this.param, this.tileX);
            ++this.stage;
            // After the last frame, the sprite is turned to flag and set back to its still stand
            // animation, unless it is locked.
            if (this.stage >= this.limit) {
                this.finished = 1;
                if (!sprite.locked) {
                    sprite.setFacing(this.flag);
                    sprite.setStandAnim(false);
                }
            }
            return;
        }
        case 6: {
            final Player2 sprite = WorldScreen.instance.map.findSprite(this.param);
            if (sprite != null) {
                sprite.setFacing(this.flag);
                sprite.setStandAnim(false);
            }
            this.finished = 1;
            return;
        }
        case 7: {
            if (this.stage == 0) {
                final TileMap map = WorldScreen.instance.map;
                // For a sprite target, the view is centered on the sprite, using x plus 8 and y
                // minus 8. If the sprite is missing, the view stays where it is.
                if ((this.param & 0xF) == 0x2) {
                    final Actor sprite = map.findSprite(this.tileX);
                    if (sprite != null) {
                        this.amount = sprite.x + 8 - GameScreen.centerX;
                        this.limit = sprite.y - 8 - GameScreen.centerY;
                    }
                    else {
                        this.amount = map.scrollX;
                        this.limit = map.scrollY;
                    }
                }
                else {
                    // Tile coordinates become the pixel position of the tile center minus the
                    // screen center. For example, tile 10 gives 10 * 16 + 8 - centerX.
                    this.amount = (this.amount << 4) + 8 - GameScreen.centerX;
                    this.limit = (this.limit << 4) + 8 - GameScreen.centerY;
                }
                // cameraMode 2 is set while the step runs. Types 7 and 8 set it back to 1 when
                // they give the camera a sprite to follow.
                Resources.cameraMode = 2;
                // The target is clamped so the view stays within the map. For example, with a map
                // 320 pixels wide and a screen 240 wide, a target of 150 becomes 80.
                if (this.amount < 0) {
                    this.amount = 0;
                }
                else if (this.amount + GameScreen.screenWidth > map.pixelWidth()) {
                    this.amount = map.pixelWidth() - GameScreen.screenWidth;
                }
                if (this.limit < 0) {
                    this.limit = 0;
                }
                else if (this.limit + GameScreen.screenHeight > map.pixelHeight()) {
                    this.limit = map.pixelHeight() - GameScreen.screenHeight;
                }
                ++this.stage;
            }
            final TileMap map = WorldScreen.instance.map;
            // The high nibble of param picks how the view travels: 1 eases by halving, 2 moves
            // toward the target using ref, and 3 jumps there. With any other value the scroll is
            // left alone, so the step ends only if the view is already on target.
            switch (this.param >> 4 & 0xF) {
            case 1: {
                map.easeViewTo(this.amount, this.limit);
                break;
            }
            case 2: {
                map.easeViewAxes(this.amount, this.limit, this.ref);
                break;
            }
            case 3: {
                map.scrollX = this.amount;
                map.scrollY = this.limit;
                break;
            }
            }
            // The step ends only when both scroll values equal the target. A motion that never
            // reaches the target keeps the step running.
            if (map.scrollY == this.limit && map.scrollX == this.amount) {
                // Only a sprite target with flag 1 hands the camera to that sprite after the move
                // ends.
                if ((this.param & 0xF) == 0x2 && this.flag == 1) {
                    final Player2 sprite = map.findSprite(this.tileX);
                    if (sprite != null) {
                        Resources.cameraMode = 1;
                        Resources.cameraTarget = sprite;
                    }
                }
                this.finished = 1;
            }
            return;
        }
        case 8: {
            this.finished = 1;
            final Player2 sprite = WorldScreen.instance.map.findSprite(this.param);
            if (sprite != null) {
                Resources.cameraMode = 1;
                Resources.cameraTarget = sprite;
            }
            return;
        }
        case 9: {
            // A map id other than -1 that differs from the current map starts a map change. The
            // root step is then finished so the rest of the script does not run on the old map.
            if (this.amount != -1 && this.amount != WorldScreen.instance.map.mapId) {
                if (this.limit == 0) {
                    WorldScreen.instance.setSpawnPoint(this.amount, this.mode, this.offset);
                }
                else {
                    WorldScreen.instance.setTargetObject(this.amount, this.ref);
                }
                this.root().finished = 1;
            }
            else if (this.limit == 0) {
                // When the map is the same, the leader is placed directly on the tile: mode and
                // offset are tile coordinates shifted left by 4, that is, multiplied by 16 pixels.
                ScriptStep.world.party[0].x = this.mode << 4;
                ScriptStep.world.party[0].y = this.offset << 4;
            }
            else {
                // Otherwise the leader lands on the tile of the map object with id ref. Nothing
                // moves if there is no such object.
                final Actor actor = WorldScreen.instance.map.findById(this.ref);
                if (actor != null) {
                    ScriptStep.world.party[0].x = actor.getTileX() << 4;
                    ScriptStep.world.party[0].y = actor.getTileY() << 4;
                }
            }
            this.finished = 1;
            return;
        }
        case 10: {
            switch (this.stage) {
            case 0: {
                final Unit unit = WorldScreen.instance.map.findSprite(this.ref);
                if (unit != null && unit.getSheet() != null) {
                    this.target = unit;
                    // tileX is the animation and param its loop count. A loop count of -1 finishes
                    // the step at once, because that animation never becomes idle.
                    unit.playWithLoop(this.tileX, this.param);
                    if (unit.getFrame() == null) {
                        this.finished = 1;
                        return;
                    }
                    // An amount of 1 means the mirror flag was true in the stream. Any other value
                    // draws the frame unmirrored.
                    if (this.amount == 1) {
                        unit.getFrame().setMirrored(true);
                    }
                    else {
                        unit.getFrame().setMirrored(false);
                    }
                    ++this.stage;
                    if (this.param == -1) {
                        this.finished = 1;
                    }
                    break;
                }
                this.finished = 1;
                return;
            }
            case 1: {
                break;
            }
            default: {
                return;
            }
            }
            final Unit unit = (Player2)this.target;
            // Stage 1 waits for the animation to become idle. Then, unless limit is 1, the
            // follow-up animation offset is started with endless looping, but only if the frame is
            // missing or the current loop count is not already -1.
            if (unit.isIdle()) {
                this.finished = 1;
                ++this.stage;
                if (this.limit != 1 && (unit.getFrame() == null || unit.getLoops() != -1)) {
                    unit.playWithLoop(this.offset, -1);
                }
            }
            return;
        }
        case 12: {
            switch (this.amount) {
            case 1: {
                // Both operations take the flag value converted to a signed byte.
                ScriptStep.world.adjustFlag(this.param, GameUtil.toSignedByte(this.flag));
                break;
            }
            case 2: {
                ScriptStep.world.setFlag(this.param, GameUtil.toSignedByte(this.flag));
                break;
            }
            }
            this.finished = 1;
            return;
        }
        case 14: {
            this.finished = 1;
            final Companion companion = WorldScreen.instance.map.findById(this.ref);
            if (companion != null) {
                // Bits 0, 1 and 2 of param set visible, fixed and active, in that order.
                companion.visible = ((this.param & 0x1) != 0x0);
                companion.fixed = ((this.param >> 1 & 0x1) != 0x0);
                companion.active = ((this.param >> 2 & 0x1) != 0x0);
                // The animation name changes only when a non-empty name differs from a name the
                // object already has. Clearing the sheet first makes the load below use the new
                // name.
                if (this.name != null && !this.name.equals("") && companion.getAnimName() != null && !companion.getAnimName().equals(this.name)) {
                    companion.clearSheet();
                    companion.setAnimName(this.name);
                }
                // A visible object without a sheet loads one and starts either animation 0 (when
                // locked) or its stand animation. An invisible object frees its sheet.
                if (companion.visible) {
                    if (companion.getSheet() == null) {
                        companion.loadSheet();
                        if (companion.locked) {
                            companion.play(0);
                        }
                        else {
                            companion.setStandAnim(false);
                        }
                    }
                }
                else if (!companion.visible) {
                    companion.clearSheet();
                }
                // The position is given in tiles, and -1 leaves that axis unchanged. The home tile
                // follows the new position. For example, tileX 5 gives x = 80 and homeX = 5.
                if (this.tileX != -1) {
                    companion.x = this.tileX << 4;
                    companion.homeX = companion.x / 16;
                }
                if (this.offset != -1) {
                    companion.y = this.offset << 4;
                    companion.homeY = companion.y / 16;
                }
                // A flag of 4 leaves the group id unchanged.
                if (this.flag != 4) {
                    companion.groupId = this.flag;
                }
                // A mode of 2 leaves the movement mode unchanged. Mode 1 also copies amount and
                // limit into the range fields, which were read only for that mode.
                if (this.mode != 2) {
                    companion.mode = this.mode;
                    if (this.mode == 1) {
                        companion.rangeX = (short)this.amount;
                        companion.rangeY = (short)this.limit;
                    }
                }
            }
            return;
        }
        case 15: {
            this.finished = 1;
            final Player2 player = ScriptStep.world.getPlayer(this.ref);
            if (player != null) {
                player.applyChange(this.param, this.flag, this.tileX);
            }
            return;
        }
        case 16: {
            switch (this.stage) {
            case 0: {
                // The condition is evaluated once, in stage 0. For a param other than 0 or 1, the
                // value stays -1.
                int value = -1;
                switch (this.param) {
                case 0: {
                    value = ScriptStep.world.getFlag(this.flag);
                    break;
                }
                case 1: {
                    final Player2 player = ScriptStep.world.getPlayer(this.ref);
                    if (player == null) {
                        this.finished = 1;
                        return;
                    }
                    value = player.getStat(this.flag);
                    break;
                }
                }
                final int amount = this.amount;
                int result = 0;
                // For example, value 5, amount 3 and mode 0 gives 5 > 3, so the children run. A
                // mode other than 0, 1 or 2 leaves result at 0, and the step ends without running
                // them.
                switch (this.mode) {
                case 0: {
                    result = ((value > amount) ? 1 : 0);
                    break;
                }
                case 1: {
                    result = ((value == amount) ? 1 : 0);
                    break;
                }
                case 2: {
                    result = ((value < amount) ? 1 : 0);
                    break;
                }
                }
                if (result == 0) {
                    this.finished = 1;
                    return;
                }
                this.stage = 1;
                return;
            }
            case 1: {
                if (this.runChildren(key)) {
                    this.finished = 1;
                }
                break;
            }
            default: {
                break;
            }
            }
            return;
        }
        case 17: {
            this.updateChildren(key);
            return;
        }
        case 24: {
            // This ends the whole script: the top-level step is marked finished, and so is this
            // step.
            final ScriptStep root = this.root();
            root.finished = 1;
            this.finished = 1;
            return;
        }
        case 26: {
            switch (this.param) {
            case 0: {
                final MessagePopup messagePopup = new MessagePopup(this.name, -1L);
                messagePopup.runModal();
                break;
            }
            case 1: {
                final Typewriter typewriter = new Typewriter(this.name);
                typewriter.runModal();
                break;
            }
            }
            this.finished = 1;
            return;
        }
        case 27: {
            if (this.runChildren(key)) {
                this.finished = 1;
            }
            return;
        }
        case 28: {
            this.finished = 1;
            // This marks this step, its parent and its parent's parent as finished, which leaves
            // two levels of nesting at once.
            this.parent.finished = 1;
            this.parent.parent.finished = 1;
            return;
        }
        case 29: {
            this.finished = 1;
            return;
        }
        case 31: {
            if (this.stage == 0) {
                final int[] ids = { this.ref, this.tileX, this.amount, this.limit };
                // The four ids go to Resources.loadMonsters in the order ref, tileX, amount, limit,
                // matching the order they were read for tag 31.
                final Monster[] monsters = Resources.loadMonsters(ids);
                if (monsters != null) {
                    // Bit 0 of mode allows escape. Bit 1 keeps the script running after a loss.
                    final boolean canEscape = (this.mode & 0x1) != 0x0;
                    final boolean keepOnLoss = (this.mode & 0x2) != 0x0;
                    final BattleScene battleScene = new BattleScene(monsters, this.flag, this.offset, canEscape);
                    // runModal runs the battle until it ends, so the outcome in battleResult can
                    // be read immediately afterwards.
                    battleScene.runModal();
                    // A battleResult of 2 without the keep bit requests that the world exit. The
                    // break then marks the step finished at the bottom of update.
                    if (!keepOnLoss && battleScene.battleResult == 2) {
                        ScriptStep.world.exitRequested = true;
                        break;
                    }
                    // amount now records the outcome. 1 means a win, which later selects the type
                    // 19 branch. Any other result selects type 20.
                    this.amount = ((battleScene.battleResult == 1) ? 1 : 0);
                }
                else {
                    this.finished = 1;
                }
                ++this.stage;
                return;
            }
            if (this.updateBranch(this.amount == 1, key)) {
                this.finished = 1;
            }
            return;
        }
        case 32: {
            switch (this.stage) {
            case 0: {
                final TileMap map = WorldScreen.instance.map;
                final Player2 sprite = map.findSprite(this.ref);
                if (sprite == null) {
                    this.finished = 1;
                }
                else {
                    // findPath returns the direction bytes from the sprite's tile to the goal
                    // tile, or null when it finds no path.
                    final byte[] path = map.findPath(sprite.getTileX(), sprite.getTileY(), this.tileX, this.amount);
                    // When there is no path, the sprite is placed on the goal tile and turned to
                    // face param, and the step finishes without walking.
                    if (path == null) {
                        sprite.x = this.tileX << 4;
                        sprite.y = this.amount << 4;
                        sprite.setFacing(this.param);
                        sprite.setStandAnim(false);
                        this.finished = 1;
                    }
                    else {
                        this.target = sprite;
                        // The path is turned into one straight move per run of equal directions,
                        // each with speed flag. runChildren then plays these moves in order.
                        this.children = fromRunLength(path, sprite, this.flag);
                    }
                }
                // The stage advances only when a walk was set up, so a finished step never enters
                // stage 1.
                if (!this.isFinished()) {
                    ++this.stage;
                    break;
                }
                return;
            }
            case 1: {
                break;
            }
            default: {
                return;
            }
            }
            // Once the last move finishes, the walker is turned to face param and set to its still
            // animation.
            if (this.runChildren(key)) {
                ((Unit)this.target).setFacing(this.param);
                ((Unit)this.target).setStandAnim(false);
                this.finished = 1;
            }
            return;
        }
        case 34: {
            Resources.playMusic(this.param, this.flag, Resources.volumeIndex);
            this.finished = 1;
            return;
        }
        case 35: {
            this.changeMember();
            return;
        }
        case 36: {
            ScriptStep.world.applyItemChange(this.ref, this.param, this.tileX);
            this.finished = 1;
            return;
        }
        case 37: {
            if (this.stage == 0) {
                // The stage is advanced before loading, so the script is loaded only once. A null
                // result breaks out of the switch, which finishes the step.
                ++this.stage;
                final ScriptStep entry = WorldScreen.instance.map.loadScript(this.param, ScriptStep.world);
                if (entry == null) {
                    break;
                }
                this.children = new ScriptStep[] { entry };
            }
            if (this.runChildren(key)) {
                this.finished = 1;
            }
            return;
        }
        case 38: {
            // The object is found by the id of the script that is currently running. If it is not
            // on the map, the step ends.
            final Companion companion = WorldScreen.instance.map.findById(ScriptStep.runningScriptId);
            if (companion == null) {
                this.finished = 1;
                return;
            }
            switch (this.stage) {
            case 0:
            // Stages 0 and 1 start animation 1 on the object. The reward is then given on the
            // following update.
            case 1: {
                companion.play(1);
                this.stage = 2;
                return;
            }
            case 2: {
                // The message starts with a localized text and then the amount. An unknown item id
                // shows a different localized text and gives nothing.
                final StringBuffer sb = new StringBuffer();
                // A ref of -1 grants tileX gold. A ref of -2 grants tileX potential to every party
                // member. Any other value is an item id, and tileX is the count.
                if (this.ref == -1) {
                    ScriptStep.world.addGold(this.tileX);
                    sb.append(TextLoader.localize("\u5f97\u5230\u91d1\u94b1") + this.tileX);
                }
                else if (this.ref == -2) {
                    for (int i = 0; i < ScriptStep.world.party.length; ++i) {
                        ScriptStep.world.party[i].addPotential(this.tileX);
                    }
                    sb.append(TextLoader.localize("\u5f97\u5230\u6f5c\u80fd") + this.tileX);
                }
                else {
                    final Item item = Resources.getItem(this.ref);
                    if (item == null) {
                        sb.append(TextLoader.localize("\u65e0"));
                    }
                    else {
                        ScriptStep.world.addItemStack(item, this.tileX);
                        sb.append(TextLoader.localize("\u5f97\u5230"));
                        sb.append(item.getName());
                        sb.append(this.tileX);
                        sb.append(TextLoader.localize("\u4e2a"));
                    }
                }
                // The popup is shown modally for 3000 ms. After that the object is made inactive
                // and the step ends.
                new MessagePopup(sb.toString(), 3000L).runModal();
                companion.active = false;
                this.finished = 1;
                break;
            }
            default: {
                break;
            }
            }
            return;
        }
        case 39: {
            if (this.stage == 0) {
                // The unit is created from the sheet named in name and plays animation param with
                // loop count flag. If there is no frame, the step ends before the unit is added to
                // the actor list.
                final Unit unit = new Unit(this.name);
                unit.loadSheet();
                unit.loadSheet();
                unit.playWithLoop(this.param, this.flag);
                if (unit.getFrame() == null) {
                    this.finished = 1;
                    return;
                }
                this.target = unit;
                ScriptStep.world.actors.addElement(unit);
                unit.visible = true;
                // Mode 0 treats tileX and amount as map pixels and subtracts the scroll. Mode 1
                // uses them as screen pixels. Any other mode leaves the unit's position unset.
                if (this.mode == 0) {
                    final TileMap map = WorldScreen.instance.map;
                    if (map == null) {
                        break;
                    }
                    unit.x = this.tileX - map.scrollX;
                    unit.y = this.amount - map.scrollY;
                }
                else if (this.mode == 1) {
                    unit.x = this.tileX;
                    unit.y = this.amount;
                }
                ++this.stage;
                return;
            }
            // Each later update advances the unit. Once it is idle, it is removed from the actor
            // list and target is cleared.
            final Unit unit = (Unit)this.target;
            unit.advance();
            if (unit.isIdle()) {
                this.finished = 1;
                ScriptStep.world.actors.removeElement(unit);
                this.target = null;
            }
            return;
        }
        case 40: {
            // The step is marked finished before the modal menu opens, so whatever the player
            // picks, this step ends.
            this.finished = 1;
            final ScrollList list = new ScrollList(ScriptStep.shopMenu, 4, 1, true);
            list.runModal();
            // A result of 0 means an entry was picked. The chosen label is compared with the
            // localized entries of shopMenu to decide which panel to open.
            if (list.getResult() == 0) {
                final String selectedText = list.getSelectedText();
                Panel dialogWindow;
                if (selectedText.equals(TextLoader.localize("\u8d2d\u4e70"))) {
                    // Buying needs the item id list from the stream. Without it, nothing opens.
                    if (this.target != null) {
                        final BuyPanel buyPanel = new BuyPanel((int[])this.target);
                        dialogWindow = new Panel(buyPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                        dialogWindow.image = GameUtil.loadImage("/bg.png");
                        dialogWindow.runModal();
                        return;
                    }
                }
                else if (selectedText.equals(TextLoader.localize("\u5356\u51fa"))) {
                    final SellPanel sellPanel = new SellPanel();
                    dialogWindow = new Panel(sellPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                    dialogWindow.image = GameUtil.loadImage("/bg.png");
                    dialogWindow.runModal();
                }
            }
            return;
        }
        case 41: {
            this.finished = 1;
            return;
        }
        case 42: {
            this.syncGroup();
            return;
        }
        case 43: {
            if (this.stage == 0) {
                // The value stored is the result of changeItem. Zero selects the type 19 branch
                // and anything else selects the type 20 branch.
                this.amount = ScriptStep.world.changeItem(this.ref, this.tileX);
                ++this.stage;
            }
            if (this.updateBranch(this.amount == 0, key)) {
                this.finished = 1;
            }
            return;
        }
        case 46: {
            ScriptStep.world.exitRequested = true;
            this.finished = 1;
            return;
        }
        case 48: {
            this.finished = 1;
            return;
        }
        case 49: {
            // The condition is always true, so only the type 19 child ever runs.
            if (this.updateBranch(true, key)) {
                this.finished = 1;
            }
            return;
        }
        case 50: {
            this.finished = 1;
            return;
        }
        case 51: {
            this.finished = 1;
            Resources.mapHidden = true;
            return;
        }
        case 52: {
            this.finished = 1;
            Resources.mapHidden = false;
            return;
        }
        case 53: {
            // The step waits ref + 1 updates. For example, with ref 3 the first three updates
            // raise stage to 3, and the fourth finishes the step. A ref of 0 or less finishes on
            // the first update.
            if (this.stage >= this.ref) {
                this.finished = 1;
                return;
            }
            ++this.stage;
            return;
        }
        case 54: {
            final Player2 sprite = WorldScreen.instance.map.findSprite(this.param);
            if (this.stage == 0) {
                // A turn count of zero or less, or a missing sprite, ends the step at once.
                if (this.mode <= 0) {
                    this.finished = 1;
                    return;
                }
                if (sprite == null) {
                    this.finished = 1;
                    return;
                }
                // Each full turn is four quarter turns. tileX is reused as a countdown, so the
                // first rotation happens immediately.
                this.amount = this.mode << 2;
                this.tileX = 0;
            }
            // The sprite rotates once, then waits ref updates before rotating again. For example,
            // mode 2 with ref 3 makes 8 rotations over about 32 updates.
            if (this.tileX <= 0) {
                sprite.setFacing(Actor.rotate(sprite.getFacing(), this.flag));
                sprite.setStandAnim(false);
                this.tileX = this.ref;
                ++this.stage;
            }
            else {
                --this.tileX;
            }
            if (this.stage >= this.amount) {
                this.finished = 1;
            }
            return;
        }
        case 55: {
            this.finished = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 2;
                // These values are read later by the map's effect drawing, so setting them here
                // only starts the effect.
                ScriptStep.world.map.effectHoldFrames = this.param;
                ScriptStep.world.map.effectFrames = this.flag;
                ScriptStep.world.map.effectParam = this.amount;
            }
            return;
        }
        case 56: {
            this.finished = 1;
            if (ScriptStep.world.map != null) {
                // Setting effect type 0 turns off the effect started by type 55 or 57.
                ScriptStep.world.map.effectType = 0;
            }
            return;
        }
        case 57: {
            this.finished = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 1;
                ScriptStep.world.map.effectHoldFrames = this.param;
                ScriptStep.world.map.effectFrames = this.flag;
                ScriptStep.world.map.effectParam = this.mode;
            }
            return;
        }
        case 58: {
            this.finished = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 0;
                // The graphics translation is also reset to the origin, which undoes any offset
                // the effect left in place.
                GameScreen.screenGraphics.translate(-GameScreen.screenGraphics.getTranslateX(), -GameScreen.screenGraphics.getTranslateY());
            }
            return;
        }
        case 60: {
            Unit unit = WorldScreen.instance.map.findSprite(this.param);
            if (this.stage == 0) {
                if ((unit = WorldScreen.instance.map.findSprite(this.param)) == null) {
                    this.finished = 1;
                    return;
                }
                // The sprite's current animation is saved in amount so it can be restored. ref
                // counts frames and tileX counts toggles.
                this.amount = unit.animId;
                ++this.stage;
                this.ref = 0;
                this.tileX = 0;
            }
            // Every mode updates, the sprite toggles between no animation (-1) and the saved one.
            // For example, mode 3 with flag 4 toggles 4 times, 3 updates apart, and then restores
            // the saved animation.
            if (this.tileX < this.flag) {
                ++this.ref;
                if (this.ref >= this.mode) {
                    this.ref = 0;
                    if (unit.getFrame() == null) {
                        unit.play(this.amount);
                    }
                    else {
                        unit.play(-1);
                    }
                    ++this.tileX;
                    return;
                }
            }
            else {
                unit.play(this.amount);
                this.finished = 1;
            }
            return;
        }
        case 61: {
            this.finished = 1;
            return;
        }
        case 62: {
            switch (this.amount) {
            case 0: {
                // Amount 0 loads the image "/" + text + ".png". Amount 1 loads the animation sheet
                // named text and plays its first animation once. Any other amount shows no
                // credits.
                final Image image = GameUtil.loadImage("/" + this.text + ".png");
                final Credits credits = new Credits(this.name, image);
                credits.runModal();
                break;
            }
            case 1: {
                final Animation2 sheet = Animation2.load(this.text);
                Animation effect = null;
                if (sheet != null && (effect = sheet.getAnimation(0, false)) != null) {
                    effect.setLoops(0);
                }
                final Credits credits = new Credits(this.name, effect);
                credits.runModal();
                break;
            }
            }
            this.finished = 1;
            return;
        }
        case 63: {
            this.finished = 1;
            return;
        }
        case 64: {
            if (this.stage == 0) {
                final TileMap map = WorldScreen.instance.map;
                final Player2 mover = map.findSprite(this.param);
                final Actor anchor = map.findSprite(this.flag);
                if (mover != null && anchor != null) {
                    this.target = mover;
                    // The goal is the anchor's tile, shifted by amount tiles to the side chosen by
                    // tileX: 0 means +x, 1 means -x, 2 means +y and 3 means -y. Any other value
                    // keeps the anchor's own tile.
                    int goalX = anchor.getTileX();
                    int goalY = anchor.getTileY();
                    switch (this.tileX) {
                    case 0: {
                        goalX += this.amount;
                        break;
                    }
                    case 1: {
                        goalX -= this.amount;
                        break;
                    }
                    case 2: {
                        goalY += this.amount;
                        break;
                    }
                    case 3: {
                        goalY -= this.amount;
                        break;
                    }
                    }
                    final byte[] path = map.findPath(mover.getTileX(), mover.getTileY(), goalX, goalY);
                    if (path == null) {
                        mover.x = goalX << 4;
                        mover.y = goalY << 4;
                        mover.setFacing(this.mode);
                        mover.setStandAnim(false);
                        // An offset of 1 hides the mover when it arrives. A Companion (kind 1) is
                        // also fixed in place and has active cleared.
                        if (this.offset == 1) {
                            mover.visible = false;
                            if (mover.kind == 1) {
                                ((Companion)mover).fixed = true;
                                ((Companion)mover).active = false;
                            }
                        }
                        this.finished = 1;
                        return;
                    }
                    // The path becomes straight moves with speed ref, which are run in stage 1
                    // through runChildren.
                    this.children = fromRunLength(path, mover, this.ref);
                    ++this.stage;
                    return;
                }
                this.finished = 1;
                return;
            }
            // Arrival gets the same handling as the no-path case: the final facing is set, and the
            // sprite is hidden when offset is 1.
            if (this.runChildren(key)) {
                final Unit unit = (Unit)this.target;
                unit.setFacing(this.mode);
                unit.setStandAnim(false);
                if (this.offset == 1) {
                    unit.visible = false;
                    if (unit.kind == 1) {
                        ((Companion)unit).fixed = true;
                        ((Companion)unit).active = false;
                    }
                }
                this.finished = 1;
            }
            return;
        }
        case 65: {
            if (this.stage == 0) {
                final Actor actor = WorldScreen.instance.map.findSprite(this.param);
                if (actor == null) {
                    this.finished = 1;
                    return;
                }
                // The emote sheet "m_face" is loaded for each emote. If it has no sheet, the break
                // ends the step.
                final Unit face = new Unit("m_face");
                face.loadSheet();
                if (face.getSheet() == null) {
                    break;
                }
                ScriptStep.world.actors.addElement(face);
                this.target = face;
                face.playWithLoop(this.flag, 0);
                // The face is placed in screen pixels: the actor's map position minus the scroll
                // plus the center offset, 8 pixels right and 32 up.
                face.x = actor.x - WorldScreen.instance.map.scrollX + 8 + WorldScreen.instance.map.centerX;
                face.y = actor.y - 32 - WorldScreen.instance.map.scrollY + WorldScreen.instance.map.centerY;
                ++this.stage;
            }
            final Unit unit = (Unit)this.target;
            unit.advance();
            // Once the animation is idle, the face is removed again, so each emote is used once.
            if (unit.isIdle()) {
                this.finished = 1;
                ScriptStep.world.actors.removeElement(this.target);
                this.target = null;
            }
            return;
        }
        case 66: {
            this.selectTriggers();
            return;
        }
        case 67: {
            // The morale change is passed to addClamped along with the bounds 1000 and 0.
            ScriptStep.world.stateFlags = (short)GameUtil.addClamped(ScriptStep.world.stateFlags, this.ref, 1000, 0);
            this.finished = 1;
            return;
        }
        case 68: {
            this.finished = 1;
            return;
        }
        case 69: {
            this.finished = 1;
            // The cost is checked as a negative change and the gain as a positive one. Both are
            // checked before either change is applied, so a failure changes nothing.
            int checkBalance;
            if ((checkBalance = ScriptStep.world.changeItem(this.ref, -this.tileX)) < 0) {
                new MessagePopup(WorldScreen.errorText(checkBalance), 2000L).runModal();
                return;
            }
            if ((checkBalance = ScriptStep.world.changeItem(this.amount, this.offset)) < 0) {
                new MessagePopup(WorldScreen.errorText(checkBalance), 2000L).runModal();
                return;
            }
            ScriptStep.world.applyItemChange(this.ref, 0, -this.tileX);
            ScriptStep.world.applyItemChange(this.amount, 0, this.offset);
            return;
        }
        case 70: {
            this.finished = 1;
            // The save menu works like the shop. Saving happens only when the picked label matches
            // the first localized menu entry. A short confirmation popup is shown afterwards.
            final ScrollList list = new ScrollList(ScriptStep.saveMenu, 4, 1, true);
            list.runModal();
            if (list.getResult() == 0 && list.getSelectedText().equals(TextLoader.localize("\u5b58\u6863"))) {
                Resources.saveState(ScriptStep.world);
                final MessagePopup messagePopup = new MessagePopup(TextLoader.localize("\u5b58\u6863\u6210\u529f"), 2000L);
                messagePopup.runModal();
            }
            return;
        }
        case 71: {
            this.finished = 1;
            return;
        }
        case 72: {
            if (this.stage == 0) {
                // ref 72 takes its branch when the random draw 0..99 is below amount, so amount is
                // the percent chance. The draw is made once, in stage 0, so the branch never
                // changes while it runs.
                this.limit = (GameUtil.randomBelow(100) < this.amount) ? 1 : 0;
                this.stage = 1;
            }
            if (this.updateBranch(this.limit == 1, key)) {
                this.finished = 1;
            }
            return;
        }
        case 73: {
            this.finished = 1;
            final Item item;
            if ((item = Resources.getItem(this.amount)) != null) {
                final Player2 player;
                // Type 8 items are added as skills with level limit, and type 9 items as passive
                // traits, after which stats are recalculated. Other item types, or a missing
                // player, change nothing.
                if (item.type == 8 && (player = ScriptStep.world.getPlayer(this.mode)) != null) {
                    player.addSkill((ItemTemplate)item, this.limit);
                }
                final Player2 recipient;
                if (item.type == 9 && (recipient = ScriptStep.world.getPlayer(this.mode)) != null) {
                    recipient.addPassiveSkill((Trait)item);
                    recipient.recalcStats();
                }
            }
            return;
        }
        case 74: {
            this.finished = 1;
            return;
        }
        case 75: {
            // This sets the exit flag on WorldScreen.instance, whereas type 46 sets it through
            // world.
            WorldScreen.instance.exitRequested = true;
            this.finished = 1;
            return;
        }
        default: {
            break;
        }
        }
        // Every case that breaks out of the switch ends here. So do types without a case, such as
        // 3, 25 and 44, which finish on their first update.
        this.finished = 1;
    }

    /**
     * This runs all children side by side: each one updates every frame until all of them are
     * finished. Children that are already done return at once from update. Null or empty children
     * finish the step immediately.
     */
    private void updateChildren(final int key) {
        switch (this.stage) {
        case 0: {
            if (this.children == null || this.children.length == 0) {
                this.finished = 1;
                return;
            }
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].update(key);
            }
            for (int j = 0; j < this.children.length; ++j) {
                if (!this.children[j].isFinished()) {
                    return;
                }
            }
            this.finished = 1;
            ++this.stage;
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * This needs exactly two children. It runs the one of type 19 when condition is true and the
     * one of type 20 when condition is false. Any other shape reports done.
     */
    private boolean updateBranch(final boolean condition, final int key) {
        // The first matching child in array order is run. If neither child matches the condition,
        // true is returned so the caller finishes.
        if (this.children != null && this.children.length == 2) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].type == 19 && condition) {
                    this.children[i].update(key);
                    return this.children[i].isFinished();
                }
                if (this.children[i].type == 20 && !condition) {
                    this.children[i].update(key);
                    return this.children[i].isFinished();
                }
            }
            return true;
        }
        return true;
    }

    /**
     * param 1 turns party following on and stacks every follower on the leader's exact pixel
     * position, facing the same way. Any other value turns following off and leaves positions as
     * they are.
     */
    private void syncGroup() {
        this.finished = 1;
        ScriptStep.world.followParty = (this.param == 1);
        if (ScriptStep.world.followParty) {
            for (int i = 1; i < ScriptStep.world.party.length; ++i) {
                final Player2 follower;
                (follower = ScriptStep.world.party[i]).x = ScriptStep.world.party[0].x;
                follower.y = ScriptStep.world.party[0].y;
                follower.setFacing(ScriptStep.world.party[0].getFacing());
                follower.setStandAnim(false);
            }
        }
    }

    /**
     * This writes tag byte 1 followed by the same field order that read expects for tag 1, so read
     * can rebuild a dialogue step from the bytes. Null strings are written as empty strings.
     */
    public final byte[] serialize() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(1);
            String savedName;
            if (this.name == null) {
                savedName = "";
            }
            else {
                savedName = this.name;
            }
            out.writeUTF(savedName);
            // tileX is stored as a signed byte, and read restores it as unsigned. For example, 200
            // goes out as -56 and comes back as 200.
            out.writeByte(GameUtil.toSignedByte(this.tileX));
            out.writeByte(this.ref);
            // text is written only when bit 0 of ref is set, and param only when bit 1 is set.
            // This mirrors the optional fields in read.
            if ((this.ref & 0x1) != 0x0) {
                String savedText;
                if (this.text == null) {
                    savedText = "";
                }
                else {
                    savedText = this.text;
                }
                out.writeUTF(savedText);
            }
            if ((this.ref & 0x2) != 0x0) {
                out.writeByte(this.param);
            }
            out.writeByte(this.flag);
            out.writeByte(this.mode);
            return bytes.toByteArray();
        }
        catch (IOException ex) {
            // The IOException is rethrown without wrapping, even though the method does not
            // declare it.
            throw ScriptStep.<RuntimeException>sneakyThrow(ex);
        }
        finally {
            // The finally block closes both streams whether the write succeeded or failed.
            GameUtil.closeOutput(bytes);
            GameUtil.closeOutput(out);
        }
    }

    /**
     * The step finishes even when the player id is unknown. Flags other than 0 and 1 return
     * without moving anyone.
     */
    private void changeMember() {
        this.finished = 1;
        final Player2 player;
        if ((player = ScriptStep.world.getPlayer(this.param)) == null) {
            return;
        }
        switch (this.flag) {
        case 0: {
            ScriptStep.world.addMember(player);
            break;
        }
        case 1: {
            ScriptStep.world.removeMember(player);
            break;
        }
        default: {
            return;
        }
        }
        // After the party changes, every follower is snapped to the leader's tile-aligned position
        // and facing. syncGroup uses the raw pixel position instead.
        for (int i = 1; i < ScriptStep.world.party.length; ++i) {
            final Player2 follower;
            (follower = ScriptStep.world.party[i]).x = ScriptStep.world.party[0].getTileX() << 4;
            follower.y = ScriptStep.world.party[0].getTileY() << 4;
            follower.setFacing(ScriptStep.world.party[0].getFacing());
            follower.setStandAnim(false);
        }
    }

    /**
     * Stage 0 shows the option names in a modal list and replaces this step's children with the
     * children of the picked option. Stage 1 then runs those children in order.
     */
    private void updateChoice(final int key) {
        switch (this.stage) {
        case 0: {
            if (this.children == null || this.children.length <= 0) {
                this.finished = 1;
                return;
            }
            final String[] options = new String[this.children.length];
            for (int i = 0; i < this.children.length; ++i) {
                options[i] = this.children[i].name;
            }
            final ScrollList list = new ScrollList(options, 4, 0, false);
            list.runModal();
            final int selectedIndex = list.getSelectedIndex();
            if (this.children != null && this.children.length > 0) {
                // An index outside the options, such as -1, clears children. runChildren then
                // returns true on the next update, and the choice ends without running anything.
                if (selectedIndex >= 0 && selectedIndex < this.children.length) {
                    this.children = this.children[selectedIndex].children;
                }
                else {
                    this.children = null;
                }
            }
            ++this.stage;
            return;
        }
        case 1: {
            if (this.runChildren(key)) {
                this.finished = 1;
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * This advances through children one per call and moves on only when the current child
     * finishes. It returns true on the call in which the last child finishes, or at once when
     * there are no children left. A null entry is skipped but takes one call.
     */
    private boolean runChildren(final int key) {
        if (this.children != null && this.children.length != 0 && this.childIndex < this.children.length) {
            final ScriptStep child;
            if ((child = this.children[this.childIndex]) == null) {
                ++this.childIndex;
                return false;
            }
            child.update(key);
            if (child.isFinished()) {
                ++this.childIndex;
                if (this.childIndex >= this.children.length) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only the type 1 children are kept as the world's active scripts, each with its parent
     * cleared. With no such children, world.scripts becomes null.
     */
    private void selectTriggers() {
        if (this.children != null) {
            final Vector triggers = new Vector<ScriptStep>();
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].type == 1) {
                    triggers.addElement(this.children[i]);
                }
            }
            if (triggers.size() > 0) {
                ScriptStep.world.scripts = new ScriptStep[triggers.size()];
                for (int j = 0; j < ScriptStep.world.scripts.length; ++j) {
                    ScriptStep.world.scripts[j] = (ScriptStep)triggers.elementAt(j);
                    ScriptStep.world.scripts[j].parent = null;
                }
            }
            else {
                ScriptStep.world.scripts = null;
            }
        }
        else {
            ScriptStep.world.scripts = null;
        }
        this.finished = 1;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is erased when compiled, so the cast does not check anything and the throwable reaches
        // the caller unchanged.
        throw (T)thrown;
    }

    static {
        // The menu labels are localized once, when the class loads. world stays null until it is
        // assigned from outside, and runningScriptId starts at -1.
        ScriptStep.runningScriptId = -1;
        ScriptStep.world = null;
        ScriptStep.saveMenu = new String[] { TextLoader.localize("\u5b58\u6863"), TextLoader.localize("\u8fd4\u56de") };
        ScriptStep.shopMenu = new String[] { TextLoader.localize("\u8d2d\u4e70"), TextLoader.localize("\u5356\u51fa"), TextLoader.localize("\u79bb\u5f00") };
    }
}
