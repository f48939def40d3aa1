/*
 * Drives an actor's look from a sheet of animations: an id and a mirror flag pick an Animation
 * from the sheet, which advance steps and draw paints. The sheet comes either directly through
 * setSheet or by name through loadSheet, and no animation can start while it is null. A request
 * with the running animation's id and mirroring is ignored unless forced, so playing the current
 * animation does not restart it. Queued requests start one at a time, each after the running one
 * finishes, and syncFrame copies the running state into the saved fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {
    /**
     * When set, setStandAnim leaves the animation unchanged.
     */
    public boolean locked = false;
    /**
     * The name loadSheet passes to Animation2.load; setSheet keeps it equal to the sheet's name.
     */
    private String animName = "";
    private Animation2 sheet = null;
    public int animId = -1;
    protected Animation frame = null;
    public int savedAnimId = 0;
    public int savedFrameIndex = 0;
    public int savedLoops = -1;
    public boolean savedMirrored = false;
    /**
     * FIFO of {id, loops} pairs, filled by queueAnim and drained by advance.
     */
    public Vector animQueue = new Vector();

    protected Unit() {
        // Kind 2 with no sheet or name; the other constructors use kind 6.
        super((byte)2);
    }

    public Unit(Animation2 sheet) {
        super((byte)6);
        this.setSheet(sheet);
    }

    public Unit(String animName) {
        // Only records the name; loadSheet must run before any animation can play.
        super((byte)6);
        this.animName = animName;
    }

    public final void play(int id) {
        this.setFrameForced(id, 0, -1, false, false);
    }

    public final void playWithLoop(int id, int loops) {
        this.setFrameForced(id, 0, loops, false, false);
    }

    /**
     * Forces a reload even of the current id, starting at index 0 with loops 0.
     */
    public final void restart(int id) {
        this.setFrameForced(id, 0, 0, false, true);
    }

    public final void setFrame(int id, int startIndex, int loops, boolean mirrored) {
        this.setFrameForced(id, startIndex, loops, mirrored, false);
    }

    public final void setFrameForced(int id, int startIndex, int loops, boolean mirrored, boolean force) {
        // Without a sheet this does nothing and leaves any current frame in place.
        if (this.sheet != null && (this.frame == null || this.animId != id || this.frame.isMirrored() != mirrored || force)) {
            this.animId = id;
            // animId changes even when the sheet lacks that animation; frame then becomes null and
            // the unit draws nothing.
            this.frame = this.sheet.getAnimation(id, mirrored);
            if (this.frame != null) {
                this.frame.setMirrored(mirrored);
                this.frame.setFrameIndex(startIndex);
                this.frame.setLoops(loops);
            }
        }
    }

    public final void advance() {
        if (this.frame != null) {
            this.frame.advance();
            // The next queued request starts only once the current animation is finished; with a
            // null frame the queue is never read.
            if (this.isIdle() && this.animQueue.size() > 0) {
                int[] entry = (int[])this.animQueue.elementAt(0);
                this.animQueue.removeElementAt(0);
                this.playWithLoop(entry[0], entry[1]);
            }
        }

    }

    public void draw(Graphics g, int width, int height) {
        if (this.frame != null) {
            this.frame.paint(g, width, height);
        }

    }

    public final void loadSheet() {
        this.sheet = Animation2.load(this.animName);
    }

    public final boolean isIdle() {
        return this.frame == null || this.frame.isFinished();
    }

    public final void setStandAnim(boolean down) {
        if (!this.locked) {
            int anim = 0;
            boolean mirrored = false;
            // Facing picks a base id: 0 uses 4 mirrored, 1 uses 4, 2 uses 5, 3 uses 3, and no
            // facing uses 0.
            switch(this.facing) {
                case 0:
                    anim = 4;
                    mirrored = true;
                    break;
                case 1:
                    anim = 4;
                    break;
                case 2:
                    anim = 5;
                    break;
                case 3:
                    anim = 3;
                    break;
                default:
                    break;
            }

            // A false down subtracts 3. Example: facing 2 gives 5 when true and 2 when false,
            // while no facing gives -3 when false.
            anim = down ? anim : anim - 3;
            if (this.frame == null || this.animId != anim || mirrored != this.frame.isMirrored()) {
                this.setFrameForced(anim, 0, -1, mirrored, false);
            }
        }

    }

    public final void clearSheet() {
        this.sheet = null;
        // With frame null the unit reports idle and draws nothing until a sheet is set and a new
        // animation played.
        this.frame = null;
    }

    /**
     * Entries are played in order by advance, each via playWithLoop with id as the animation and
     * loops as the loop count.
     */
    public final void queueAnim(int id, int loops) {
        this.animQueue.addElement(new int[]{id, loops});
    }

    public final boolean isFrameDone() {
        // Reports the animation's hit frame; false with no frame.
        return this.frame != null && this.frame.isHitFrame() ? true : false;
    }

    public final int getFrameIndex() {
        return this.frame == null ? -1 : this.frame.getFrameIndex();
    }

    public final boolean isFrameFlipped() {
        return this.frame == null ? false : this.frame.isMirrored();
    }

    public final Animation getFrame() {
        return this.frame;
    }

    /**
     * Records the live animation in the saved-frame fields, which refreshObjects re-applies with
     * setFrame(savedAnimId, savedFrameIndex, savedLoops, savedMirrored).
     */
    public final void syncFrame() {
        this.savedAnimId = this.animId;
        this.savedFrameIndex = this.getFrameIndex();
        this.savedLoops = this.getLoops();
        this.savedMirrored = this.isFrameFlipped();
    }

    /**
     * Reports the loop count, or -1 with no frame.
     */
    public final int getLoops() {
        return this.frame == null ? -1 : this.frame.getLoops();
    }

    public final String getAnimName() {
        return this.animName;
    }

    public final void setAnimName(String name) {
        this.animName = name;
    }

    public final void setSheet(Animation2 sheet) {
        this.sheet = sheet;
        // Keeps animName in step, so a later loadSheet loads by this sheet's name.
        this.animName = sheet == null ? "" : sheet.getName();
    }

    public final Animation2 getSheet() {
        return this.sheet;
    }

    public final boolean hasFrame(int id) {
        // Checks only the unmirrored lookup of the id.
        return this.sheet != null && this.sheet.getAnimation(id, false) != null;
    }
}
