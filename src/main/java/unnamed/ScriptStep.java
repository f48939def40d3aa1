package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Image;

public final class ScriptStep {
    public int type;
    private Object target;
    private int amount;
    private int limit;
    public int mode;
    private int offset;
    public int ref;
    public int tileX;
    public int param;
    public int flag;
    private int stage;
    private ScriptStep[] children;
    private int childIndex;
    public String name;
    public String text;
    private int finished2;
    private ScriptStep parent;
    public static int targetIndex;
    public static WorldScreen world;
    private static String[] saveMenu;
    private static String[] shopMenu;

    /**
     * Every field starts at -1 or null. For some tags, -1 means the value was not given, as with
     * the tileX and offset checks for tag 14.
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
        this.finished2 = 2;
        this.parent = null;
        this.type = type;
	}
    
	/**
	 * This builds one step from the stream: a tag byte, then fields in a fixed order that depends
	 * on the tag. The order must match whatever wrote the data. An unknown tag or any exception
	 * returns null, and the stream is then left partway through a record.
	 */
	public static ScriptStep read(final DataInputStream dataInputStream, final ScriptStep parent) {
        if (dataInputStream == null) {
            return null;
        }
        try {
            final byte byte1 = dataInputStream.readByte();
            ScriptStep scriptStep = null;
            switch (byte1) {
            default: {
                return null;
            }
            case 35: {
                scriptStep = new ScriptStep(35);
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 34: {
                scriptStep = new ScriptStep(34);
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 38: {
                scriptStep = new ScriptStep(38);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                break;
            }
            case 25: {
                (scriptStep = new ScriptStep(25)).param = dataInputStream.readByte();
                // The child count here is an unsigned byte (0 to 255). Zero leaves children null.
                final int unsignedByte = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                if (unsignedByte > 0) {
                    scriptStep.children = new ScriptStep[unsignedByte];
                    for (int i = 0; i < unsignedByte; ++i) {
                        scriptStep.children[i] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            case 37: {
                scriptStep = new ScriptStep(37);
                scriptStep.param = dataInputStream.readByte();
                break;
            }
            case 15: {
                scriptStep = new ScriptStep(15);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 65: {
                scriptStep = new ScriptStep(65);
                scriptStep.param = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 40: {
                scriptStep = new ScriptStep(40);
                final short short1 = dataInputStream.readShort();
                // The values are item ids. When the count is zero or negative, target stays null.
                if (short1 > 0) {
                    final int[] target = new int[short1];
                    for (int j = 0; j < short1; ++j) {
                        target[j] = dataInputStream.readShort();
                    }
                    scriptStep.target = target;
                    break;
                }
                break;
            }
            case 17: {
                scriptStep = new ScriptStep(17);
                final short short2 = dataInputStream.readShort();
                // A count of 0 still gives an empty array here, not null. A negative count leaves
                // children null.
                if (short2 >= 0) {
                    scriptStep.children = new ScriptStep[short2];
                    for (int k = 0; k < short2; ++k) {
                        scriptStep.children[k] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            case 66: {
                scriptStep = new ScriptStep(66);
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 43: {
                scriptStep = new ScriptStep(43);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 55: {
                (scriptStep = new ScriptStep(55)).param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readInt();
                break;
            }
            case 57: {
                (scriptStep = new ScriptStep(57)).param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                break;
            }
            case 31: {
                scriptStep = new ScriptStep(31);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.limit = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                scriptStep.offset = dataInputStream.readByte();
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 67: {
                scriptStep = new ScriptStep(67);
                scriptStep.ref = dataInputStream.readShort();
                break;
            }
            case 6: {
                scriptStep = new ScriptStep(6);
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 8: {
                scriptStep = new ScriptStep(8);
                scriptStep.param = dataInputStream.readByte();
                break;
            }
            case 54: {
                (scriptStep = new ScriptStep(54)).param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                scriptStep.ref = dataInputStream.readByte();
                break;
            }
            case 16: {
                scriptStep = new ScriptStep(16);
                scriptStep.param = dataInputStream.readByte();
                // Only param 0 and param 1 carry extra fields. Any other value reads straight on
                // to mode.
                switch (scriptStep.param) {
                case 0: {
                    scriptStep.flag = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                    break;
                }
                case 1: {
                    scriptStep.ref = dataInputStream.readShort();
                    scriptStep.flag = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                    break;
                }
                }
                scriptStep.mode = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 19:
            case 20:
            case 27: {
                scriptStep = new ScriptStep((int)byte1);
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 72: {
                scriptStep = new ScriptStep(72);
                scriptStep.amount = dataInputStream.readByte();
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 36: {
                scriptStep = new ScriptStep(36);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readShort();
                break;
            }
            case 73: {
                scriptStep = new ScriptStep(73);
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.limit = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                break;
            }
            case 10: {
                scriptStep = new ScriptStep(10);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.offset = dataInputStream.readShort();
                scriptStep.amount = (dataInputStream.readBoolean() ? 1 : 0);
                scriptStep.limit = (dataInputStream.readBoolean() ? 1 : 0);
                final short short3 = dataInputStream.readShort();
                if (short3 > 0) {
                    scriptStep.children = new ScriptStep[short3];
                    for (int l = 0; l < short3; ++l) {
                        scriptStep.children[l] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            case 9: {
                (scriptStep = new ScriptStep(9)).amount = dataInputStream.readShort();
                scriptStep.limit = dataInputStream.readByte();
                // A limit of 0 means a destination given as a tile (mode, offset). Otherwise one
                // unsigned byte gives an actor id in ref.
                if (scriptStep.limit == 0) {
                    scriptStep.mode = dataInputStream.readShort();
                    scriptStep.offset = dataInputStream.readShort();
                    break;
                }
                scriptStep.ref = GameUtil.toUnsignedByte(dataInputStream.readByte());
                break;
            }
            case 32: {
                scriptStep = new ScriptStep(32);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 7: {
                scriptStep = new ScriptStep(7);
                scriptStep.param = dataInputStream.readByte();
                scriptStep.ref = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readInt();
                scriptStep.limit = dataInputStream.readInt();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.flag = dataInputStream.readByte();
                break;
            }
            case 69: {
                scriptStep = new ScriptStep(69);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.offset = dataInputStream.readShort();
                break;
            }
            case 12: {
                (scriptStep = new ScriptStep(12)).param = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readByte();
                break;
            }
            case 60: {
                (scriptStep = new ScriptStep(60)).param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                break;
            }
            case 53: {
                scriptStep = new ScriptStep(53);
                scriptStep.ref = dataInputStream.readShort();
                break;
            }
            case 14: {
                scriptStep = new ScriptStep(14);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.offset = dataInputStream.readShort();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                // The range fields are only present when mode is 1.
                if (scriptStep.mode == 1) {
                    scriptStep.amount = dataInputStream.readShort();
                    scriptStep.limit = dataInputStream.readShort();
                }
                scriptStep.name = dataInputStream.readUTF();
                break;
            }
            case 1: {
                (scriptStep = new ScriptStep(1)).name = dataInputStream.readUTF();
                // tileX is read unsigned (0 to 255), and serialize writes it back through
                // toSignedByte.
                scriptStep.tileX = GameUtil.toUnsignedByte((int)dataInputStream.readByte());
                scriptStep.ref = dataInputStream.readByte();
                // Bits 0 and 1 of ref say whether the optional text and param fields follow.
                // serialize writes the same layout.
                if ((scriptStep.ref & 0x1) != 0x0) {
                    scriptStep.text = dataInputStream.readUTF();
                }
                if ((scriptStep.ref & 0x2) != 0x0) {
                    scriptStep.param = dataInputStream.readByte();
                }
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                break;
            }
            case 2: {
                final ScriptStep scriptStep2 = new ScriptStep(2);
                final byte byte2 = dataInputStream.readByte();
                ScriptStep[] children = null;
                // The count is a signed byte, so values of 128 and above read as negative and give
                // no children.
                if (byte2 > 0) {
                    children = new ScriptStep[byte2];
                    for (int n = 0; n < byte2; ++n) {
                        children[n] = read(dataInputStream, scriptStep2);
                    }
                }
                scriptStep2.children = children;
                scriptStep = scriptStep2;
                break;
            }
            case 39: {
                (scriptStep = new ScriptStep(39)).name = dataInputStream.readUTF();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readShort();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.mode = dataInputStream.readByte();
                break;
            }
            case 42: {
                (scriptStep = new ScriptStep(42)).param = (byte)(dataInputStream.readBoolean() ? 1 : 0);
                break;
            }
            case 47: {
                scriptStep = new ScriptStep(47);
                break;
            }
            case 49: {
                (scriptStep = new ScriptStep(49)).name = dataInputStream.readUTF();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.children = readChildren(dataInputStream, scriptStep);
                break;
            }
            case 51: {
                scriptStep = new ScriptStep(51);
                break;
            }
            case 75: {
                scriptStep = new ScriptStep(75);
                break;
            }
            case 46: {
                scriptStep = new ScriptStep(46);
                break;
            }
            case 44: {
                scriptStep = new ScriptStep(44);
                break;
            }
            case 50: {
                scriptStep = new ScriptStep(50);
                break;
            }
            case 52: {
                scriptStep = new ScriptStep(52);
                break;
            }
            case 70: {
                scriptStep = new ScriptStep(70);
                break;
            }
            case 24: {
                scriptStep = new ScriptStep(24);
                break;
            }
            case 28: {
                scriptStep = new ScriptStep(28);
                break;
            }
            case 58: {
                scriptStep = new ScriptStep(58);
                break;
            }
            case 64: {
                scriptStep = new ScriptStep(64);
                scriptStep.param = dataInputStream.readByte();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.mode = dataInputStream.readByte();
                scriptStep.ref = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readByte();
                scriptStep.offset = dataInputStream.readByte();
                break;
            }
            case 48: {
                (scriptStep = new ScriptStep(48)).ref = dataInputStream.readShort();
                scriptStep.name = dataInputStream.readUTF();
                scriptStep.text = dataInputStream.readUTF();
                break;
            }
            case 62: {
                (scriptStep = new ScriptStep(62)).name = dataInputStream.readUTF();
                scriptStep.text = dataInputStream.readUTF();
                scriptStep.amount = dataInputStream.readByte();
                break;
            }
            case 26: {
                (scriptStep = new ScriptStep(26)).name = dataInputStream.readUTF();
                scriptStep.param = dataInputStream.readByte();
                break;
            }
            case 56: {
                scriptStep = new ScriptStep(56);
                break;
            }
            case 45: {
                scriptStep = new ScriptStep(45);
                break;
            }
            case 4: {
                scriptStep = new ScriptStep(4);
                // This count is a full int. Any positive value allocates an array of that size
                // before the children are read.
                final int int1 = dataInputStream.readInt();
                if (int1 > 0) {
                    scriptStep.children = new ScriptStep[int1];
                    for (int n2 = 0; n2 < int1; ++n2) {
                        scriptStep.children[n2] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            case 18: {
                scriptStep = new ScriptStep(18);
                final short short5 = dataInputStream.readShort();
                if (short5 >= 0) {
                    scriptStep.children = new ScriptStep[short5];
                    for (int n4 = 0; n4 < short5; ++n4) {
                        scriptStep.children[n4] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            case 74: {
                scriptStep = new ScriptStep(74);
                break;
            }
            case 71: {
                (scriptStep = new ScriptStep(71)).param = dataInputStream.readByte();
                break;
            }
            case 63: {
                (scriptStep = new ScriptStep(63)).param = dataInputStream.readByte();
                scriptStep.amount = (dataInputStream.readBoolean() ? 1 : 0);
                break;
            }
            case 68: {
                scriptStep = new ScriptStep(68);
                break;
            }
            case 5: {
                scriptStep = new ScriptStep(5);
                scriptStep.ref = dataInputStream.readShort();
                scriptStep.param = dataInputStream.readByte();
                scriptStep.amount = dataInputStream.readShort();
                scriptStep.flag = dataInputStream.readByte();
                scriptStep.tileX = dataInputStream.readShort();
                break;
            }
            case 3: {
                scriptStep = new ScriptStep(3);
                scriptStep.name = dataInputStream.readUTF();
                final short short4 = dataInputStream.readShort();
                if (short4 > 0) {
                    scriptStep.children = new ScriptStep[short4];
                    for (int n3 = 0; n3 < short4; ++n3) {
                        scriptStep.children[n3] = read(dataInputStream, scriptStep);
                    }
                    break;
                }
                break;
            }
            }
            // Parent links are set after the fields are read. The children read above were already
            // given this step as their parent.
            scriptStep.parent = parent;
            return scriptStep;
        }
        catch (Exception obj) {
            obj.printStackTrace();
            return null;
        }
    }

    /**
     * finished2 starts at 2, and only 1 counts as finished.
     */
    public final boolean isFinished() { return finished2 == 1; }

    /**
     * This reads a short count followed by that many steps. Zero or a negative count returns null
     * rather than an empty array.
     */
    private static ScriptStep[] readChildren(final DataInputStream dataInputStream, final ScriptStep scriptStep) {
        try {
            final short short1 = dataInputStream.readShort();
            if (short1 <= 0) {
                return null;
            }
            final ScriptStep[] array = new ScriptStep[short1];
            for (int i = 0; i < short1; ++i) {
                array[i] = read(dataInputStream, scriptStep);
            }
            return array;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Turns a path of direction bytes into one step per run of equal directions.
    private static ScriptStep[] fromRunLength(final byte[] array, final Actor actor, final int tileX) {
        if (array == null || array.length == 0) {
            return null;
        }
        if (actor == null) {
            return null;
        }
        final Vector vector = new Vector<ScriptStep>();
        ScriptStep e = null;
        int i = 0;
        short n = 0;
        while (i < array.length) {
            n = 1;
            final byte b = array[i];
            while (i + 1 < array.length && b == array[i + 1]) {
                ++i;
                ++n;
            }
            e = new ScriptStep(5);
            e.ref = actor.tag;
            e.param = b;
            e.amount = n;
            e.flag = b;
            e.tileX = tileX;
            ++i;
            vector.addElement(e);
        }
        if (vector.isEmpty()) {
            return null;
        }
        final ScriptStep[] array2 = new ScriptStep[vector.size()];
        vector.copyInto(array2);
        return array2;
    }

    private ScriptStep root() {
        ScriptStep scriptStep;
        // This follows parent links to the top. Steps placed in scripts have a null parent, so
        // they are their own root.
        for (scriptStep = this; scriptStep.parent != null; scriptStep = scriptStep.parent) {}
        return scriptStep;
    }

    public final void update(final int n) {
        // A finished step does nothing, so calling update again after it finishes is harmless.
        if (this.isFinished()) {
            return;
        }
        switch (this.type) {
        case 1: {
            if (this.stage == 0) {
                final Player2 findSprite2 = WorldScreen.instance.map.findSprite(this.tileX);
                // Bit 0 of ref means the text was read from the script. When it is clear, the
                // speaker's name is taken from the sprite named by tileX. Bit 1 plays the same
                // role for the portrait id in param.
                if ((this.ref & 0x1) == 0x0) {
                    this.text = ((findSprite2 == null) ? "" : findSprite2.name);
                }
                if ((this.ref & 0x2) == 0x0) {
                    this.param = ((findSprite2 == null) ? -1 : (int)findSprite2.cardId);
                }
                final Animation2 loadSheet2 = Animation2.load("h_r" + this.param);
                Animation animation2 = null;
                if (loadSheet2 != null) {
                    // Bit 2 (value 4) of flag picks the other variant of the portrait effect.
                    if ((this.flag & 0x4) != 0x0) {
                        animation2 = loadSheet2.getEffect(this.mode, true);
                    }
                    else {
                        animation2 = loadSheet2.getEffect(this.mode, false);
                    }
                    animation2.setLoops(-1);
                }
                final Dialog target = new Dialog(this.text, this.name, animation2, this.flag);
                target.show();
                ScriptStep.world.overlays.addElement(target);
                this.target = target;
                ++this.stage;
                // The speaker marker is only shown when the speaker exists, and it sits above the
                // sprite. advance is still called every frame either way.
                if (findSprite2 != null) {
                    ScriptStep.world.actors.addElement(Resources.screenManager);
                    Resources.screenManager.playWithLoop(1, -1);
                    Resources.screenManager.x = findSprite2.x - WorldScreen.instance.map.scrollX + 8 + WorldScreen.instance.map.centerX;
                    Resources.screenManager.y = findSprite2.y - 24 - WorldScreen.instance.map.scrollY + WorldScreen.instance.map.centerY;
                }
            }
            Resources.screenManager.advance();
            final Dialog dialog = (Dialog)this.target;
            // The dialog stays open until it accepts a key. Then the dialog and the marker are
            // removed together.
            if (dialog.handleKey(n, GameScreen.getPendingKey())) {
                dialog.hide();
                this.finished2 = 1;
                ScriptStep.world.overlays.removeElement(this.target);
                ScriptStep.world.actors.removeElement(Resources.screenManager);
            }
            return;
        }
        case 2: {
            this.updateChoice(n);
            return;
        }
        case 4:
        case 18:
        case 19:
        case 20: {
            if (this.runChildren(n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 5: {
            if (this.stage == 0) {
                final Player2 findSprite = WorldScreen.instance.map.findSprite(this.ref);
                if (findSprite == null) {
                    this.finished2 = 1;
                    return;
                }
                this.target = findSprite;
                // A speed of zero would divide by zero below, so it falls back to 4 pixels per
                // frame.
                if (this.tileX == 0) {
                    this.tileX = 4;
                }
                // This is the number of frames for the move: the distance in pixels (tiles times
                // 16) divided by the speed. Example: amount 3 and speed 4 give 48 / 4 = 12 frames.
                this.limit = (this.amount << 4) / this.tileX;
                findSprite.setFacing(this.flag);
                if (!findSprite.locked) {
                    findSprite.setStandAnim(true);
                }
            }
            final Player2 findSprite = (Player2)this.target;
            // This runs every frame, including the setup frame, so the sprite moves on the same
            // frame the step starts.
            findSprite.shift(this.param, this.tileX);
            ++this.stage;
            if (this.stage >= this.limit) {
                this.finished2 = 1;
                if (!findSprite.locked) {
                    findSprite.setFacing(this.flag);
                    findSprite.setStandAnim(false);
                }
            }
            return;
        }
        case 6: {
            final Player2 findSprite = WorldScreen.instance.map.findSprite(this.param);
            if (findSprite != null) {
                findSprite.setFacing(this.flag);
                findSprite.setStandAnim(false);
            }
            this.finished2 = 1;
            return;
        }
        case 7: {
            if (this.stage == 0) {
                final TileMap map = WorldScreen.instance.map;
                // When the low nibble of param is 2, the camera centres on a sprite. Any other
                // value treats amount and limit as a target tile.
                if ((this.param & 0xF) == 0x2) {
                    final Actor target2 = map.findSprite(this.tileX);
                    if (target2 != null) {
                        this.amount = target2.x + 8 - GameScreen.centerX;
                        this.limit = target2.y - 8 - GameScreen.centerY;
                    }
                    else {
                        this.amount = map.scrollX;
                        this.limit = map.scrollY;
                    }
                }
                else {
                    // This converts a tile to a scroll offset that puts the tile's centre on
                    // screen. Example: tile 10 gives 10 * 16 + 8 = 168, minus centerX.
                    this.amount = (this.amount << 4) + 8 - GameScreen.centerX;
                    this.limit = (this.limit << 4) + 8 - GameScreen.centerY;
                }
                Resources.defaultVolumeLevel = 2;
                // The target is clamped so the view never shows past the map edges. The left or
                // top edge wins, because the right-edge test is skipped once the value is clamped
                // to 0.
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
            final TileMap map2 = WorldScreen.instance.map;
            // The high nibble of param picks how the view travels: 1 eases by halving, 2 moves
            // toward the target using ref, and 3 jumps there. With any other value the scroll is
            // left alone, so the step ends only if the view is already on target.
            switch (this.param >> 4 & 0xF) {
            case 1: {
                map2.moveToCenter(this.amount, this.limit);
                break;
            }
            case 2: {
                map2.easeViewAxes(this.amount, this.limit, this.ref);
                break;
            }
            case 3: {
                map2.scrollX = this.amount;
                map2.scrollY = this.limit;
                break;
            }
            }
            if (map2.scrollY == this.limit && map2.scrollX == this.amount) {
                // Only the sprite-centred mode with flag 1 hands the camera to the sprite once it
                // arrives.
                if ((this.param & 0xF) == 0x2 && this.flag == 1) {
                    final Player2 findSprite = map2.findSprite(this.tileX);
                    if (findSprite != null) {
                        Resources.defaultVolumeLevel = 1;
                        Resources.soundManager = findSprite;
                    }
                }
                this.finished2 = 1;
            }
            return;
        }
        case 8: {
            this.finished2 = 1;
            final Player2 findSprite = WorldScreen.instance.map.findSprite(this.param);
            if (findSprite != null) {
                Resources.defaultVolumeLevel = 1;
                Resources.soundManager = findSprite;
            }
            return;
        }
        case 9: {
            // A different map id (not -1) switches maps. That ends the whole script through the
            // root, because the steps belong to the map being left.
            if (this.amount != -1 && this.amount != WorldScreen.instance.map.mapId) {
                if (this.limit == 0) {
                    WorldScreen.instance.setSpawnPoint(this.amount, this.mode, this.offset);
                }
                else {
                    WorldScreen.instance.setTargetObject(this.amount, this.ref);
                }
                this.root().finished2 = 1;
            }
            else if (this.limit == 0) {
                ScriptStep.world.party[0].x = this.mode << 4;
                ScriptStep.world.party[0].y = this.offset << 4;
            }
            else {
                final Actor target3 = WorldScreen.instance.map.findById(this.ref);
                if (target3 != null) {
                    ScriptStep.world.party[0].x = target3.getTileX() << 4;
                    ScriptStep.world.party[0].y = target3.getTileY() << 4;
                }
            }
            this.finished2 = 1;
            return;
        }
        case 10: {
            switch (this.stage) {
            case 0: {
                final Unit target4 = WorldScreen.instance.map.findSprite(this.ref);
                if (target4 != null && target4.getSheet() != null) {
                    this.target = target4;
                    target4.playWithLoop(this.tileX, this.param);
                    if (target4.getFrame() == null) {
                        this.finished2 = 1;
                        return;
                    }
                    if (this.amount == 1) {
                        target4.getFrame().setMirrored(true);
                    }
                    else {
                        target4.getFrame().setMirrored(false);
                    }
                    ++this.stage;
                    // A loop count of -1 never ends, so the step completes at once and leaves the
                    // animation playing.
                    if (this.param == -1) {
                        this.finished2 = 1;
                    }
                    break;
                }
                this.finished2 = 1;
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
            if (unit.isIdle()) {
                this.finished2 = 1;
                ++this.stage;
                // Unless limit is 1, the animation in offset is started looping once the one-shot
                // animation goes idle.
                if (this.limit != 1 && (unit.getFrame() == null || unit.getFrameCount() != -1)) {
                    unit.playWithLoop(this.offset, -1);
                }
            }
            return;
        }
        case 12: {
            switch (this.amount) {
            case 1: {
                ScriptStep.world.adjustFlag(this.param, GameUtil.toSignedByte(this.flag));
                break;
            }
            case 2: {
                ScriptStep.world.setFlag(this.param, GameUtil.toSignedByte(this.flag));
                break;
            }
            }
            this.finished2 = 1;
            return;
        }
        case 14: {
            this.finished2 = 1;
            final Companion target5 = WorldScreen.instance.map.findById(this.ref);
            if (target5 != null) {
                target5.visible = ((this.param & 0x1) != 0x0);
                target5.fixed = ((this.param >> 1 & 0x1) != 0x0);
                target5.visible2 = ((this.param >> 2 & 0x1) != 0x0);
                // The animation is only replaced when a non-empty name differs from the current
                // one.
                if (this.name != null && !this.name.equals("") && target5.getAnimName() != null && !target5.getAnimName().equals(this.name)) {
                    target5.clearSheet();
                    target5.setAnimName(this.name);
                }
                if (target5.visible) {
                    if (target5.getSheet() == null) {
                        target5.loadSheet();
                        if (target5.locked) {
                            target5.play(0);
                        }
                        else {
                            target5.setStandAnim(false);
                        }
                    }
                }
                else if (!target5.visible) {
                    target5.clearSheet();
                }
                // A value of -1 in tileX or offset keeps the current coordinate. Values are tiles,
                // and homeX and homeY record the same tile.
                if (this.tileX != -1) {
                    target5.x = this.tileX << 4;
                    target5.homeX = target5.x / 16;
                }
                if (this.offset != -1) {
                    target5.y = this.offset << 4;
                    target5.homeY = target5.y / 16;
                }
                // A flag of 4 keeps the current group and a mode of 2 keeps the current mode. Only
                // mode 1 takes the range from amount and limit.
                if (this.flag != 4) {
                    target5.groupId = this.flag;
                }
                if (this.mode != 2) {
                    target5.mode = this.mode;
                    if (this.mode == 1) {
                        target5.rangeX = (short)this.amount;
                        target5.rangeY = (short)this.limit;
                    }
                }
            }
            return;
        }
        case 15: {
            this.finished2 = 1;
            final Player2 findSprite = ScriptStep.world.getPlayer(this.ref);
            if (findSprite != null) {
                findSprite.applyChange(this.param, this.flag, this.tileX);
            }
            return;
        }
        case 16: {
            switch (this.stage) {
            case 0: {
                int n2 = -1;
                // param 0 compares a global stat. param 1 compares a player's stat, and a missing
                // player skips the block.
                switch (this.param) {
                case 0: {
                    n2 = ScriptStep.world.getFlag(this.flag);
                    break;
                }
                case 1: {
                    final Player2 findSprite = ScriptStep.world.getPlayer(this.ref);
                    if (findSprite == null) {
                        this.finished2 = 1;
                        return;
                    }
                    n2 = findSprite.getStat(this.flag);
                    break;
                }
                }
                final int n3 = this.mode;
                final int amount = this.amount;
                int n4 = 0;
                // mode 0 tests greater than, 1 tests equal and 2 tests less than. Any other mode
                // counts as false, so the children are skipped.
                switch (n3) {
                case 0: {
                    n4 = ((n2 > amount) ? 1 : 0);
                    break;
                }
                case 1: {
                    n4 = ((n2 == amount) ? 1 : 0);
                    break;
                }
                case 2: {
                    n4 = ((n2 < amount) ? 1 : 0);
                    break;
                }
                }
                if (n4 == 0) {
                    this.finished2 = 1;
                    return;
                }
                this.stage = 1;
                return;
            }
            case 1: {
                if (this.runChildren(n)) {
                    this.finished2 = 1;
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
            this.updateChildren(n);
            return;
        }
        case 24: {
            // This marks the topmost step finished, which ends the entire script, not just the
            // enclosing block.
            final ScriptStep root = this.root();
            root.finished2 = 1;
            this.finished2 = 1;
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
            this.finished2 = 1;
            return;
        }
        case 27: {
            if (this.runChildren(n)) {
                this.finished2 = 1;
            }
            return;
        }
        // This ends the parent and the grandparent as well. It needs at least two ancestors, or
        // the parent.parent access fails.
        case 28: {
            this.finished2 = 1;
            this.parent.finished2 = 1;
            this.parent.parent.finished2 = 1;
            return;
        }
        case 29: {
            this.finished2 = 1;
            return;
        }
        case 31: {
            if (this.stage == 0) {
                final int[] array = { this.ref, this.tileX, this.amount, this.limit };
                // The four ids go to Resources.loadEffects in the order ref, tileX, amount, limit,
                // matching the order they were read for tag 31.
                final Monster[] effects = Resources.loadEffects(array);
                if (effects != null) {
                    // Bit 0 of mode is handed to the battle. Bit 1, when set, lets the script go
                    // on after a battle result of 2.
                    final boolean b = (this.mode & 0x1) != 0x0;
                    final boolean b2 = (this.mode & 0x2) != 0x0;
                    final BattleScene battleScene = new BattleScene(effects, this.flag, this.offset, b);
                    battleScene.runModal();
                    if (!b2 && battleScene.battleResult == 2) {
                        ScriptStep.world.exitRequested = true;
                        // The break leaves the switch for the final line of update, so this step
                        // finishes as well as interrupting the world.
                        break;
                    }
                    // The amount field is reused to hold the outcome: 1 for battle result 1,
                    // otherwise 0. The next stage uses it to pick the branch.
                    this.amount = ((battleScene.battleResult == 1) ? 1 : 0);
                }
                else {
                    this.finished2 = 1;
                }
                ++this.stage;
                return;
            }
            // Stage 1 and later run the child of type 19 on a win and the child of type 20
            // otherwise.
            if (this.updateBranch(this.amount == 1, n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 32: {
            switch (this.stage) {
            case 0: {
                final TileMap map3 = WorldScreen.instance.map;
                final Player2 findSprite = map3.findSprite(this.ref);
                if (findSprite == null) {
                    this.finished2 = 1;
                }
                else {
                    final byte[] path = map3.findPath(findSprite.getTileX(), findSprite.getTileY(), this.tileX, this.amount);
                    if (path == null) {
                        findSprite.x = this.tileX << 4;
                        // The path search failed, so the sprite is placed directly on the goal
                        // tile, turned and stopped in one frame instead of walking.
                        findSprite.y = this.amount << 4;
                        findSprite.setFacing(this.param);
                        findSprite.setStandAnim(false);
                        this.finished2 = 1;
                    }
                    else {
                        this.target = findSprite;
                        // The path is turned into one movement child per straight run. The
                        // children then play one after another through runChildren in the next
                        // stage.
                        this.children = fromRunLength(path, findSprite, this.flag);
                    }
                }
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
            if (this.runChildren(n)) {
                ((Unit)this.target).setFacing(this.param);
                ((Unit)this.target).setStandAnim(false);
                this.finished2 = 1;
            }
            return;
        }
        case 34: {
            Resources.playMusic(this.param, this.flag, Resources.volumeIndex);
            this.finished2 = 1;
            return;
        }
        case 35: {
            this.moveUnit();
            return;
        }
        case 36: {
            ScriptStep.world.applyItemChange(this.ref, this.param, this.tileX);
            this.finished2 = 1;
            return;
        }
        case 37: {
            if (this.stage == 0) {
                ++this.stage;
                // stage is advanced before loading. If the entry is missing, the break finishes
                // the step and no load is tried again.
                final ScriptStep entry = WorldScreen.instance.map.loadEntry(this.param, ScriptStep.world);
                if (entry == null) {
                    break;
                }
                this.children = new ScriptStep[] { entry };
            }
            if (this.runChildren(n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 38: {
            final Companion companion = WorldScreen.instance.map.findById(ScriptStep.targetIndex);
            if (companion == null) {
                this.finished2 = 1;
                return;
            }
            switch (this.stage) {
            // Stages 0 and 1 start the container animation and return. The reward is handed out on
            // the next call.
            case 0:
            case 1: {
                companion.play(1);
                this.stage = 2;
                return;
            }
            case 2: {
                final StringBuffer sb = new StringBuffer();
                // A ref of -1 grants tileX gold. A ref of -2 grants tileX potential to every party
                // member. Any other value is an item id, and tileX is the count.
                if (this.ref == -1) {
                    ScriptStep.world.addGold(this.tileX);
                    sb.append(TextLoader.localize("\u5f97\u5230\u91d1\u94b1") + this.tileX);
                }
                else if (this.ref == -2) {
                    for (int i = 0; i < ScriptStep.world.party.length; ++i) {
                        ScriptStep.world.party[i].addGold(this.tileX);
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
                new MessagePopup(sb.toString(), 3000L).runModal();
                companion.visible2 = false;
                this.finished2 = 1;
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
                final Unit unit = new Unit(this.name);
                unit.loadSheet();
                unit.loadSheet();
                unit.playWithLoop(this.param, this.flag);
                if (unit.getFrame() == null) {
                    this.finished2 = 1;
                    return;
                }
                this.target = unit;
                ScriptStep.world.actors.addElement(unit);
                unit.visible = true;
                if (this.mode == 0) {
                    final TileMap map4 = WorldScreen.instance.map;
                    if (map4 == null) {
                        break;
                    }
                    // With mode 0, tileX and amount are map pixels and are shifted by the current
                    // scroll. With mode 1 they are screen coordinates. Other modes leave the unit
                    // at its default position.
                    unit.x = this.tileX - map4.scrollX;
                    unit.y = this.amount - map4.scrollY;
                }
                else if (this.mode == 1) {
                    unit.x = this.tileX;
                    unit.y = this.amount;
                }
                ++this.stage;
                return;
            }
            final Unit unit = (Unit)this.target;
            unit.advance();
            if (unit.isIdle()) {
                this.finished2 = 1;
                ScriptStep.world.actors.removeElement(unit);
                this.target = null;
            }
            return;
        }
        case 40: {
            this.finished2 = 1;
            final ScrollList list2 = new ScrollList(ScriptStep.shopMenu, 4, 1, true);
            list2.runModal();
            if (list2.getDelay() == 0) {
                final String selectedText = list2.getSelectedText();
                Panel dialogWindow;
                // Menu choices are matched by comparing the selected text with the same localized
                // strings used to build shopMenu.
                if (selectedText.equals(TextLoader.localize("\u8d2d\u4e70"))) {
                    if (this.target != null) {
                        // target holds the item ids read for tag 40. When no ids were read it is
                        // null, and choosing to buy does nothing.
                        final BuyPanel buyPanel = new BuyPanel((int[])this.target);
                        dialogWindow = new Panel(buyPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                        dialogWindow.image = GameUtil.loadImage("/bg.png");
                        ((Screen)dialogWindow).runModal();
                        return;
                    }
                }
                else if (selectedText.equals(TextLoader.localize("\u5356\u51fa"))) {
                    final SellPanel sellPanel = new SellPanel();
                    dialogWindow = new Panel(sellPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
                    dialogWindow.image = GameUtil.loadImage("/bg.png");
                    ((Screen)dialogWindow).runModal();
                }
            }
            return;
        }
        case 41: {
            this.finished2 = 1;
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
            if (this.updateBranch(this.amount == 0, n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 46: {
            ScriptStep.world.exitRequested = true;
            this.finished2 = 1;
            return;
        }
        case 48: {
            this.finished2 = 1;
            return;
        }
        case 49: {
            if (this.updateBranch(true, n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 50: {
            this.finished2 = 1;
            return;
        }
        case 51: {
            this.finished2 = 1;
            Resources.resourcesLoaded = true;
            return;
        }
        case 52: {
            this.finished2 = 1;
            Resources.resourcesLoaded = false;
            return;
        }
        case 53: {
            // This waits ref calls. The step counts up in stage and finishes on the call after
            // stage reaches ref, so ref 3 finishes on the fourth call.
            if (this.stage >= this.ref) {
                this.finished2 = 1;
                return;
            }
            ++this.stage;
            return;
        }
        case 54: {
            final Player2 findSprite = WorldScreen.instance.map.findSprite(this.param);
            if (this.stage == 0) {
                if (this.mode <= 0) {
                    this.finished2 = 1;
                    return;
                }
                if (findSprite == null) {
                    this.finished2 = 1;
                    return;
                }
                // The sprite makes mode * 4 turns in total, one turn every ref + 1 frames.
                // Example: mode 2 gives 8 turns.
                this.amount = this.mode << 2;
                this.tileX = 0;
            }
            if (this.tileX <= 0) {
                // Each turn rotates the current facing by flag, through Actor.rotate.
                findSprite.setFacing(Actor.rotate(findSprite.getFacing(), this.flag));
                findSprite.setStandAnim(false);
                this.tileX = this.ref;
                ++this.stage;
            }
            else {
                --this.tileX;
            }
            if (this.stage >= this.amount) {
                this.finished2 = 1;
            }
            return;
        }
        case 55: {
            this.finished2 = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 2;
                ScriptStep.world.map.effectHoldFrames = this.param;
                ScriptStep.world.map.effectFrames = this.flag;
                ScriptStep.world.map.effectParam = this.amount;
            }
            return;
        }
        case 56: {
            this.finished2 = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 0;
            }
            return;
        }
        case 57: {
            this.finished2 = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 1;
                ScriptStep.world.map.effectHoldFrames = this.param;
                ScriptStep.world.map.effectFrames = this.flag;
                ScriptStep.world.map.effectParam = this.mode;
            }
            return;
        }
        case 58: {
            this.finished2 = 1;
            if (ScriptStep.world.map != null) {
                ScriptStep.world.map.effectType = 0;
                // The graphics translation is reset to the origin, undoing any offset left by the
                // screen effect.
                GameScreen.screenGraphics.translate(-GameScreen.screenGraphics.getTranslateX(), -GameScreen.screenGraphics.getTranslateY());
            }
            return;
        }
        case 60: {
            Unit unit = WorldScreen.instance.map.findSprite(this.param);
            if (this.stage == 0) {
                if ((unit = WorldScreen.instance.map.findSprite(this.param)) == null) {
                    this.finished2 = 1;
                    return;
                }
                // The current animation id is saved so it can be restored when the blinking ends.
                this.amount = unit.animId;
                ++this.stage;
                this.ref = 0;
                this.tileX = 0;
            }
            // The sprite switches between no animation and the saved one every mode frames, flag
            // times in all. The saved animation is always played at the end.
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
                this.finished2 = 1;
            }
            return;
        }
        case 61: {
            this.finished2 = 1;
            return;
        }
        case 62: {
            switch (this.amount) {
            case 0: {
                final Image loadImage = GameUtil.loadImage("/" + this.text + ".png");
                final Credits credits = new Credits(this.name, loadImage);
                credits.runModal();
                break;
            }
            case 1: {
                final Animation2 load = Animation2.load(this.text);
                Animation effect = null;
                if (load != null && (effect = load.getEffect(0, false)) != null) {
                    effect.setLoops(0);
                }
                final Credits credits2 = new Credits(this.name, effect);
                credits2.runModal();
                break;
            }
            }
            this.finished2 = 1;
            return;
        }
        case 63: {
            this.finished2 = 1;
            return;
        }
        case 64: {
            if (this.stage == 0) {
                final TileMap map5 = WorldScreen.instance.map;
                final Player2 target6 = map5.findSprite(this.param);
                final Actor node = map5.findSprite(this.flag);
                if (target6 != null && node != null) {
                    this.target = target6;
                    int n5 = node.getTileX();
                    int n6 = node.getTileY();
                    switch (this.tileX) {
                    case 0: {
                        // tileX picks the side of the reference sprite: 0 is +x, 1 is -x, 2 is +y,
                        // 3 is -y. amount is the distance in tiles.
                        n5 += this.amount;
                        break;
                    }
                    case 1: {
                        n5 -= this.amount;
                        break;
                    }
                    case 2: {
                        n6 += this.amount;
                        break;
                    }
                    case 3: {
                        n6 -= this.amount;
                        break;
                    }
                    }
                    final byte[] path2 = map5.findPath(target6.getTileX(), target6.getTileY(), n5, n6);
                    if (path2 == null) {
                        target6.x = n5 << 4;
                        target6.y = n6 << 4;
                        target6.setFacing(this.mode);
                        target6.setStandAnim(false);
                        // An offset of 1 hides the mover when it arrives. A Companion (kind 1) is
                        // also fixed in place and has visible2 cleared.
                        if (this.offset == 1) {
                            target6.visible = false;
                            if (target6.kind == 1) {
                                ((Companion)target6).fixed = true;
                                ((Companion)target6).visible2 = false;
                            }
                        }
                        this.finished2 = 1;
                        return;
                    }
                    this.children = fromRunLength(path2, target6, this.ref);
                    ++this.stage;
                    return;
                }
                this.finished2 = 1;
                return;
            }
            if (this.runChildren(n)) {
                final Unit unit = (Unit)this.target;
                unit.setFacing(this.mode);
                unit.setStandAnim(false);
                if (this.offset == 1) {
                    unit.visible = false;
                    if (unit.kind == 1) {
                        ((Companion)unit).fixed = true;
                        ((Companion)unit).visible2 = false;
                    }
                }
                this.finished2 = 1;
            }
            return;
        }
        case 65: {
            if (this.stage == 0) {
                final Actor actor = WorldScreen.instance.map.findSprite(this.param);
                if (actor == null) {
                    this.finished2 = 1;
                    return;
                }
                final Unit face = new Unit("m_face");
                face.loadSheet();
                // If the sheet fails to load, the break finishes the step at the end of update,
                // and nothing is added to the actors.
                if (face.getSheet() == null) {
                    break;
                }
                ScriptStep.world.actors.addElement(face);
                this.target = face;
                face.playWithLoop(this.flag, 0);
                // The face effect is placed in screen space, 32 pixels above the actor and shifted
                // 8 pixels right, so it moves with the scroll.
                face.x = actor.x - WorldScreen.instance.map.scrollX + 8 + WorldScreen.instance.map.centerX;
                face.y = actor.y - 32 - WorldScreen.instance.map.scrollY + WorldScreen.instance.map.centerY;
                ++this.stage;
            }
            final Unit unit = (Unit)this.target;
            unit.advance();
            if (unit.isIdle()) {
                this.finished2 = 1;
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
            this.finished2 = 1;
            return;
        }
        case 68: {
            this.finished2 = 1;
            return;
        }
        case 69: {
            this.finished2 = 1;
            // The cost is checked as a negative change and the gain as a positive one. Both are
            // checked before either change is applied, so a failure changes nothing.
            final int n7 = -this.tileX;
            int checkBalance;
            if ((checkBalance = ScriptStep.world.changeItem(this.ref, n7)) < 0) {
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
            this.finished2 = 1;
            final ScrollList list = new ScrollList(ScriptStep.saveMenu, 4, 1, true);
            list.runModal();
            if (list.getDelay() == 0 && list.getSelectedText().equals(TextLoader.localize("\u5b58\u6863"))) {
                Resources.saveState(ScriptStep.world);
                final MessagePopup messagePopup2 = new MessagePopup(TextLoader.localize("\u5b58\u6863\u6210\u529f"), 2000L);
                messagePopup2.runModal();
            }
            return;
        }
        case 71: {
            this.finished2 = 1;
            return;
        }
        case 72: {
            if (this.stage == 0) {
                // ref 72 takes its branch when the random draw 0..99 is below amount, so amount is
                // the percent chance. The draw is made once, in stage 0, so the branch never
                // changes while it runs.
                final int limit = (GameUtil.randomBelow(100) < this.amount) ? 1 : 0;
                this.limit = limit;
                this.stage = 1;
            }
            if (this.updateBranch(this.limit == 1, n)) {
                this.finished2 = 1;
            }
            return;
        }
        case 73: {
            this.finished2 = 1;
            final Item item2;
            if ((item2 = Resources.getItem(this.amount)) != null) {
                final Player2 findSprite;
                // Category 8 items are applied as a timed effect with limit. Category 9 items are
                // applied as a consumable and the stats are recalculated.
                if (item2.type == 8 && (findSprite = ScriptStep.world.getPlayer(this.mode)) != null) {
                    findSprite.addEffect((ItemTemplate)item2, this.limit);
                }
                final Player2 findSprite2;
                if (item2.type == 9 && (findSprite2 = ScriptStep.world.getPlayer(this.mode)) != null) {
                    findSprite2.applyConsumable((Trait)item2);
                    findSprite2.recalcStats();
                }
            }
            return;
        }
        case 74: {
            this.finished2 = 1;
            return;
        }
        case 75: {
            WorldScreen.instance.exitRequested = true;
            this.finished2 = 1;
            return;
        }
        default: {
            break;
        }
        }
        // Unknown types, and cases that break out of the switch, end up here and finish.
        this.finished2 = 1;
    }

    /**
     * This runs the children in parallel: every child is updated each call, and the step ends when
     * all of them report finished.
     */
    private void updateChildren(final int n) {
        switch (this.stage) {
        case 0: {
            // Having no children counts as done immediately.
            if (this.children == null || this.children.length == 0) {
                this.finished2 = 1;
                return;
            }
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].update(n);
            }
            for (int j = 0; j < this.children.length; ++j) {
                if (!this.children[j].isFinished()) {
                    return;
                }
            }
            this.finished2 = 1;
            ++this.stage;
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * This needs exactly two children. It runs the one of type 19 when b is true and the one of
     * type 20 when b is false. Any other shape reports done.
     */
    private boolean updateBranch(final boolean b, final int n) {
        if (this.children != null && this.children.length == 2) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].type == 19 && b) {
                    this.children[i].update(n);
                    return this.children[i].isFinished();
                }
                if (this.children[i].type == 20 && !b) {
                    this.children[i].update(n);
                    return this.children[i].isFinished();
                }
            }
            return true;
        }
        return true;
    }

    private void syncGroup() {
        this.finished2 = 1;
        // A param of 1 turns party linking on. Followers are then snapped to the leader's pixel
        // position and facing.
        ScriptStep.world.followParty = (this.param == 1);
        if (ScriptStep.world.followParty) {
            for (int i = 1; i < ScriptStep.world.party.length; ++i) {
                final Player2 target;
                (target = ScriptStep.world.party[i]).x = ScriptStep.world.party[0].x;
                target.y = ScriptStep.world.party[0].y;
                target.setFacing(ScriptStep.world.party[0].getFacing());
                target.setStandAnim(false);
            }
        }
    }

    /**
     * This writes the tag 1 layout that read parses: tag, name, tileX, the ref bits, then text and
     * param only when the bits ask for them, then flag and mode. A null name or text is written as
     * an empty string.
     */
    public final byte[] serialize() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);
            String s;
            if (this.name == null) {
                s = "";
            }
            else {
                s = this.name;
            }
            dataOutputStream.writeUTF(s);
            dataOutputStream.writeByte(GameUtil.toSignedByte(this.tileX));
            dataOutputStream.writeByte(this.ref);
            if ((this.ref & 0x1) != 0x0) {
                String s2;
                if (this.text == null) {
                    s2 = "";
                }
                else {
                    s2 = this.text;
                }
                dataOutputStream.writeUTF(s2);
            }
            if ((this.ref & 0x2) != 0x0) {
                dataOutputStream.writeByte(this.param);
            }
            dataOutputStream.writeByte(this.flag);
            dataOutputStream.writeByte(this.mode);
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            throw ScriptStep.<RuntimeException>sneakyThrow(ex);
        }
        finally {
            // Both streams are closed whether or not the write succeeded.
            GameUtil.closeOutput(byteArrayOutputStream);
            GameUtil.closeOutput(dataOutputStream);
        }
    }

    private void moveUnit() {
        this.finished2 = 1;
        final Player2 target;
        if ((target = ScriptStep.world.getPlayer(this.param)) == null) {
            return;
        }
        // flag 0 adds the player to the party and flag 1 removes it. Other values return before
        // the party is touched.
        switch (this.flag) {
        case 0: {
            ScriptStep.world.addMember(target);
            break;
        }
        case 1: {
            ScriptStep.world.removeMember(target);
            break;
        }
        default: {
            return;
        }
        }
        // After any change to the party, followers are placed on the leader's tile, aligned to the
        // tile grid, and take the leader's facing.
        for (int i = 1; i < ScriptStep.world.party.length; ++i) {
            final Player2 target2;
            (target2 = ScriptStep.world.party[i]).x = ScriptStep.world.party[0].getTileX() << 4;
            target2.y = ScriptStep.world.party[0].getTileY() << 4;
            target2.setFacing(ScriptStep.world.party[0].getFacing());
            target2.setStandAnim(false);
        }
    }

    private void updateChoice(final int n) {
        switch (this.stage) {
        case 0: {
            if (this.children == null || this.children.length <= 0) {
                this.finished2 = 1;
                return;
            }
            // The children's names become the menu options.
            final String[] array = new String[this.children.length];
            for (int i = 0; i < this.children.length; ++i) {
                array[i] = this.children[i].name;
            }
            final ScrollList list = new ScrollList(array, 4, 0, false);
            list.runModal();
            final int selectedIndex = list.getSelectedIndex();
            final ScriptStep scriptStep2 = this;
            if (this.children != null && scriptStep2.children.length > 0) {
                // The chosen option's own children replace this step's children. Cancelling, or
                // any index out of range, leaves none, and runChildren then reports done.
                if (selectedIndex >= 0 && selectedIndex < scriptStep2.children.length) {
                    scriptStep2.children = scriptStep2.children[selectedIndex].children;
                }
                else {
                    scriptStep2.children = null;
                }
            }
            ++this.stage;
            return;
        }
        case 1: {
            if (this.runChildren(n)) {
                this.finished2 = 1;
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * This runs the children in order, one per call. A null child is skipped at the cost of one
     * call. It returns true when there are no children or the last child has just finished.
     */
    private boolean runChildren(final int n) {
        if (this.children != null && this.children.length != 0 && this.childIndex < this.children.length) {
            final ScriptStep scriptStep;
            if ((scriptStep = this.children[this.childIndex]) == null) {
                ++this.childIndex;
                return false;
            }
            scriptStep.update(n);
            if (scriptStep.isFinished()) {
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
     * Only type 1 children become active triggers. Their parent link is cleared, so root and the
     * parent-based endings stop at the trigger itself.
     */
    private void selectTriggers() {
        if (this.children != null) {
            final Vector vector = new Vector<ScriptStep>();
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].type == 1) {
                    vector.addElement(this.children[i]);
                }
            }
            if (vector.size() > 0) {
                ScriptStep.world.scripts = new ScriptStep[vector.size()];
                for (int j = 0; j < ScriptStep.world.scripts.length; ++j) {
                    ScriptStep.world.scripts[j] = (ScriptStep)vector.elementAt(j);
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
        this.finished2 = 1;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    static {
        ScriptStep.targetIndex = -1;
        ScriptStep.world = null;
        // The menu strings are localized once when the class loads. The same localize calls are
        // compared against the selection in update.
        ScriptStep.saveMenu = new String[] { TextLoader.localize("\u5b58\u6863"), TextLoader.localize("\u8fd4\u56de") };
        ScriptStep.shopMenu = new String[] { TextLoader.localize("\u8d2d\u4e70"), TextLoader.localize("\u5356\u51fa"), TextLoader.localize("\u79bb\u5f00") };
    }
}
