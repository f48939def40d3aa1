/*
 * Shows a status screen for WorldScreen's party in up to three rows. Each row has the member's
 * animated portrait and the stats drawn by its drawStatusPanel, followed by the gold total and a
 * bobbing arrow when a second page exists. onShow must run before paint. It picks up the party,
 * turns every member to facing 0 with its stand animation, and loads five icons from the /i.pak
 * pack; onHide releases the icons again. page holds the index of the first member shown, 0 or 1,
 * and handleKey switches it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusPanel
        extends BaseScreen {
    private Player2[] party = null;
    private Image levelImage = null;
    private Image moneyImage = null;
    private Image expImage = null;
    private Image hpImage = null;
    private Image mpImage = null;
    private int offsetY = (0 + 5);
    private int offsetX = 0 + 5;
    /**
     * A value of 1 moves every row down by one member, so four members show as 0..2 or as 1..3.
     */
    private int page = 0;
    /**
     * Counts paints from 0 to 19 to make the arrow bob.
     */
    private int blinkTimer = 0;

    public StatusPanel() {
        super("");
    }

    public final void layout() {
        // Centres the 170-pixel-wide block of rows; example: width 240 gives offsetX 35.
        this.offsetX = (this.width - 170) / 2;
    }

    public final void onHide() {
        this.levelImage = null;
        this.moneyImage = null;
        this.expImage = null;
        this.hpImage = null;
        this.mpImage = null;
    }

    public final void onShow() {
        this.party = WorldScreen.instance.party;
        int index;
        for (index = 0; index < WorldScreen.instance.party.length; ++index) {
            this.party[index] = WorldScreen.instance.party[index];
        }

        Object unused = null;

        for (index = 0; index < this.party.length; ++index) {
            Unit member;
            (member = this.party[index]).setFacing(0);
            // With facing 0 and false, setStandAnim picks animation 1, mirrored.
            member.setStandAnim(false);
        }

        PackedResources pack = PackedResources.get("/i.pak");
        this.levelImage = pack.getImage("/level.png");
        this.moneyImage = pack.getImage("/money.png");
        this.expImage = pack.getImage("/exp.png");
        this.hpImage = pack.getImage("/hp.png");
        this.mpImage = pack.getImage("/mp.png");
    }

    public final void paint(Graphics g, int x, int y) {
        int left = x + this.offsetX;
        int top = y + this.offsetY;
        Object unused = null;

        // Portraits follow the rows of the page shown.
        int index;
        // Advances each shown member's animation once per paint. It then centres the sprite in its
        // row: rows are 51 pixels apart, and the sprite sits 13 pixels below the row top, offset
        // by half its size.
        for (index = this.page; index < Math.min(this.party.length, this.page + 3); ++index) {
            Player2 member;
            (member = this.party[index]).advance();
            member.draw(g, left + member.width / 2, top + 13 + member.height / 2 + (index - this.page) * 51);
        }

        int visibleCount = Math.min(3, WorldScreen.instance.party.length);

        int row;
        // Draws stat blocks for the same members as the portraits and moves top down 51 pixels per
        // row; visibleCount caps this at three members.
        for (row = this.page; row < visibleCount + this.page; top += 51) {
            WorldScreen.instance.party[row]
                    .drawStatusPanel(g, left, top, this.expImage, this.hpImage, this.mpImage, this.levelImage);
            ++row;
        }

        // Centres the gold line in the space below three 55-pixel rows; example: height 200 gives
        // 200 - (200 - 165) / 2, so y + 183.
        int moneyY = y + this.height - (this.height - 3 * (this.offsetY + 50)) / 2;

        g.drawImage(this.moneyImage, x + this.width / 2, moneyY, Graphics.VCENTER | Graphics.LEFT);
        // The gold value starts two pixels right of the money icon.
        GameUtil.drawNumber(g, Resources.imageNumbers, WorldScreen.instance.gold,
                x + this.width / 2 + this.moneyImage
                        .getWidth() + 2, moneyY,
                Graphics.VCENTER | Graphics.LEFT);
        this.blinkTimer = (this.blinkTimer + 1) % 20;
        // The arrow sits 5 pixels lower for 10 paints, then back up for 10.
        int bounce = this.blinkTimer < 10 ? 5 : 0;
        // On page 0 with four or more members, an arrow is drawn below the rows.
        if (WorldScreen.instance.party.length >= 4 &&
                this.page == 0) {
            GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR_ROT90, x + 90 + 3,
                    y + this.offsetY + 150 + 6 + bounce,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        // On page 1 a differently rotated arrow is drawn near the top instead.
        if (WorldScreen.instance.party.length >= 4 &&
                this.page == 1) {
            GameUtil
                    .drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR_ROT270, x + 90 + 3, y + 12 + bounce, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Key 2 shows the first page and 8 the second. The second page needs at least four members.
     * Returns false in all cases.
     */
    public final boolean handleKey(int keyCode, int action) {
        switch (keyCode) {

            case Canvas.KEY_NUM2:
                if (WorldScreen.instance.party.length > 1) {
                    this.page = 0;
                }
                break;
            case Canvas.KEY_NUM8:
                if (WorldScreen.instance.party.length > 1 &&
                        WorldScreen.instance.party.length >= 4) {
                    this.page = 1;
                }
        }

        return false;
    }
}
