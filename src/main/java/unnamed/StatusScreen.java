/*
 * Status page for one party member chosen by index. onShow loads the icon images from a packed
 * archive and onHide drops them, so paint depends on onShow having run first. paint draws a header
 * with the member's potential, sprite, blinking arrows, level and experience bar, then a column of
 * five combat values, then a framed two-column box of six base attributes. handleKey cycles the
 * selected member with keys 4 and 6 and calls advance on that member on every key event.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusScreen extends BaseScreen {
   /**
    * Index into WorldScreen.instance.party, shared by paint, handleKey and onShow.
    */
   private int selected = 0;
   private Image atkIcon = null;
   private Image cobomIcon = null;
   private Image critIcon = null;
   private Image fanIcon = null;
   private Image helpIcon = null;
   private Image strIcon = null;
   private Image vitIcon = null;
   private Image defIcon = null;
   private Image luckyIcon = null;
   private Image inteIcon = null;
   private Image speedIcon = null;
   private Image levelIcon = null;
   /**
    * Counts paint calls modulo 20 to drive the blinking of the side arrows.
    */
   private int frame = 0;
   /**
    * Three-colour gradients, one colour per pixel row of a bar drawn by drawStatBar.
    */
   public static final int[] hpColors = new int[]{16753834, 16735334, 16711824};
   public static final int[] mpColors = new int[]{10809855, 6086399, 49407};
   public static final int[] expColors = new int[]{16704620, 15779328, 15759104};
   private String label = TextLoader.localize("\u6f5c\u80fd");

   static {
      int[] colors = new int[]{16768512, 16768512, 16768512, 16768512};
   }

   public StatusScreen() {
      super(GameUtil.loadImage("/m_status.png"), GameUtil.loadImage("/m_status_s.png"));
   }

   public final void layout() {
   }

   public final void paint(Graphics g, int left, int top) {
      Player2 player;
      // If the selected slot is empty, nothing at all is drawn.
      if((player = WorldScreen.instance.party[this.selected]) == null) {
         return;
      }

      // header: portrait, blinking arrows, level and experience bar
      if(player != null) {
         TextDraw.drawOutlinedText(g, 3149574, 13487565, this.label + ": " + player.potential, left + 5, top + 5, Graphics.TOP | Graphics.LEFT);
         player.draw(g, left + player.width, top + player.height);
         if(WorldScreen.instance.party.length > 0) {
            this.frame = (this.frame + 1) % 20;
            // For frames 0 to 9 both arrows are shifted 5 pixels inward and for frames 10 to 19
            // they are not, so the arrows blink with a period of 20 paint calls.
            int arrowShift = this.frame < 10?5:0;
            int barY = top + player.height;
            if(WorldScreen.instance.party.length > 0) {
               g.drawImage(Resources.imageArrows, left + 3 + arrowShift, barY, Graphics.BOTTOM | Graphics.LEFT);
               // The right arrow is the same image mirrored, anchored at its right edge 93 pixels
               // from the left, minus the same shift.
               GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, left + 90 + 3 - arrowShift, barY, Graphics.BOTTOM | Graphics.RIGHT);
            }

            barY += 3;
            GameUtil.drawNumber(g, Resources.imageBigNumbers, player.getLevel(), left + 6 - this.levelIcon.getWidth() + 45, barY, Graphics.TOP | Graphics.LEFT);
            // Only the right half of the level icon is drawn. It is right-anchored at left + 45
            // plus half the icon width and vertically centred on the big digits.
            GameUtil.drawImageRegion(g, this.levelIcon, this.levelIcon.getWidth() / 2, 0, this.levelIcon.getWidth() / 2, this.levelIcon.getHeight(), Sprite.TRANS_NONE, left + 45 + this.levelIcon.getWidth() / 2, barY + Resources.imageBigNumbers.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            // The experience bar uses expColors at width 90, showing the value against expToNext.
            drawStatBar(g, Resources.imageNumbers, left + 3 + 2, barY + this.levelIcon.getHeight(), 90, expColors, player.getExp(), player.expToNext);
         }
      }

      // right column: combat values
      int column = left + 90 + 3 + (this.width - 90 - 6 - 65) / 2;
      int row = top + 10;
      if(player != null) {
         int iconX = column + 10;
         int iconY = row - 5;
         GameUtil.drawRibbon(g, iconX - 10, iconY, 70, GameUtil.fontHeight);
         g.drawImage(this.atkIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
         GameUtil.drawNumber(g, Resources.imageNumbers, player.getPowerTotal(), iconX + this.atkIcon.getWidth() + 5, iconY + this.atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
         // Rows are 22 pixels apart. Each value's position is taken from the attack icon's size,
         // so every icon in this column is assumed to be that size.
         iconY += 22;
         GameUtil.drawRibbon(g, iconX - 10, iconY, 70, GameUtil.fontHeight);
         g.drawImage(this.cobomIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
         GameUtil.drawNumber(g, Resources.imageNumbers, player.getComboRate(), iconX + this.atkIcon.getWidth() + 5, iconY + this.atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
         iconY += 22;
         GameUtil.drawRibbon(g, iconX - 10, iconY, 70, GameUtil.fontHeight);
         g.drawImage(this.critIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
         GameUtil.drawNumber(g, Resources.imageNumbers, player.getCritChance(), iconX + this.atkIcon.getWidth() + 5, iconY + this.atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
         iconY += 22;
         GameUtil.drawRibbon(g, iconX - 10, iconY, 70, GameUtil.fontHeight);
         g.drawImage(this.fanIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
         GameUtil.drawNumber(g, Resources.imageNumbers, player.getCounterRate(), iconX + this.atkIcon.getWidth() + 5, iconY + this.atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
         iconY += 22;
         GameUtil.drawRibbon(g, iconX - 10, iconY, 70, GameUtil.fontHeight);
         g.drawImage(this.helpIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
         GameUtil.drawNumber(g, Resources.imageNumbers, player.getAssistRate(), iconX + this.atkIcon.getWidth() + 5, iconY + this.atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      }

      // bottom box: base attributes in two columns
      int boxTop = top + 114;
      int boxLeft = left + 4;
      Player2 member = WorldScreen.instance.party[this.selected];
      int innerWidth = this.width - 8;
      GameUtil.drawFrame(g, boxLeft - 10, boxTop - 5, this.width + 8, 80);
      int iconX;
      // Left-column values sit a fixed 32 pixels after the icon, while right-column values follow
      // their own icon's width plus 2.
      int valueX = (iconX = boxLeft + 6) + 32;
      int unusedCount = 0;
      int rowY = boxTop + 1;
      rowY += 6;
      g.drawImage(this.strIcon, iconX, rowY, Graphics.TOP | Graphics.LEFT);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getStrengthPower(), valueX, rowY + this.strIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      // The right column starts halfway across the inner width, which is the page width minus 8.
      int rightX = boxLeft + innerWidth / 2;
      g.drawImage(this.inteIcon, rightX, rowY, Graphics.TOP | Graphics.LEFT);
      int rightValueX = rightX + (this.inteIcon.getWidth() + 2);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getWisdomPower(), rightValueX, rowY + this.inteIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      rowY += 20;
      g.drawImage(this.vitIcon, iconX, rowY, Graphics.TOP | Graphics.LEFT);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getConstitutionPower(), valueX, rowY + this.vitIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      rightX = boxLeft + innerWidth / 2;
      g.drawImage(this.speedIcon, rightX, rowY, Graphics.TOP | Graphics.LEFT);
      rightValueX = rightX + (this.speedIcon.getWidth() + 2);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getAgilityPower(), rightValueX, rowY + this.speedIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      // The third row is placed one speed-icon height plus 5 below the second, rather than the
      // fixed 20 used between the first two rows.
      int lastRowY = rowY + (this.speedIcon.getHeight() + 5);
      g.drawImage(this.defIcon, iconX, lastRowY, Graphics.TOP | Graphics.LEFT);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getSpeed(), valueX, lastRowY + this.defIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
      rightX = boxLeft + innerWidth / 2;
      g.drawImage(this.luckyIcon, rightX, lastRowY, Graphics.TOP | Graphics.LEFT);
      rightValueX = rightX + (this.luckyIcon.getWidth() + 2);
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getFortunePower(), rightValueX, lastRowY + this.critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
   }

   /**
    * Draws a black box as tall as the colour array plus 2, fills it with a gauge at value × 100 /
    * maxValue percent, and writes "value symbol max" beneath it at one quarter, one half and three
    * quarters of the width. For 45 of 180, the gauge shows 25. maxValue must be nonzero.
    */
   public static void drawStatBar(Graphics g, Image digits, int x, int y, int barWidth, int[] colors, int value, int maxValue) {
      g.setColor(0);
      g.fillRect(x, y, barWidth, colors.length + 2);
      ++y;
      GameUtil.drawHorizontalGauge(g, barWidth - 2, x + 1, y, value * 100 / maxValue, colors);
      y += colors.length + 2;
      GameUtil.drawNumber(g, digits, value, x + barWidth / 4, y, Graphics.TOP | Graphics.HCENTER);
      GameUtil.drawSymbol(g, digits, x + barWidth / 2, y, 17);
      GameUtil.drawNumber(g, digits, maxValue, x + barWidth * 3 / 4, y, Graphics.TOP | Graphics.HCENTER);
   }

   public final boolean handleKey(int keyCode, int gameAction) {
      switch(keyCode) {
      case Canvas.KEY_NUM4:
         if(WorldScreen.instance.party.length > 1) {
            // Moving left wraps around: at 0 with three members, (0 - 1 + 3) % 3 = 2. A party of
            // one never changes the selection.
            this.selected = (this.selected - 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
            this.selectMember(this.selected);
         }
         break;
      case Canvas.KEY_NUM6:
         if(WorldScreen.instance.party.length > 1) {
            this.selected = (this.selected + 1) % WorldScreen.instance.party.length;
            this.selectMember(this.selected);
         }
      }

      // Called on every key event, whether or not a key matched, so the shown member's animation
      // moves only as keys arrive.
      WorldScreen.instance.party[this.selected].advance();
      return false;
   }

   private void selectMember(int index) {
      // An out-of-range index or an empty party slot is ignored. Otherwise the member is switched
      // to its standing animation.
      if(index >= 0 && index < WorldScreen.instance.party.length) {
         Unit unit;
         if((unit = WorldScreen.instance.party[index]) != null) {
            unit.setStandAnim(true);
         }

      }
   }

   public final void onShow() {
      this.selectMember(this.selected);
      // All twelve icons come from one packed archive and are fetched again each time the page is
      // shown.
      PackedResources pack = PackedResources.get("/i.pak");
      this.atkIcon = pack.getImage("/atk.png");
      this.cobomIcon = pack.getImage("/cobomimg.png");
      this.critIcon = pack.getImage("/crit.png");
      this.fanIcon = pack.getImage("/fanimg.png");
      this.helpIcon = pack.getImage("/helpImage.png");
      this.strIcon = pack.getImage("/str.png");
      this.vitIcon = pack.getImage("/vitImage.png");
      this.defIcon = pack.getImage("/def.png");
      this.luckyIcon = pack.getImage("/luckyImage.png");
      this.inteIcon = pack.getImage("/inteImage.png");
      this.speedIcon = pack.getImage("/speedImage.png");
      this.levelIcon = pack.getImage("/level.png");
   }

   public final void onHide() {
      // Every icon reference is dropped when the page hides, so paint needs onShow to run again
      // before it can draw.
      this.atkIcon = null;
      this.cobomIcon = null;
      this.defIcon = null;
      this.luckyIcon = null;
      this.strIcon = null;
      this.speedIcon = null;
      this.inteIcon = null;
      this.critIcon = null;
      this.fanIcon = null;
      this.helpIcon = null;
      this.vitIcon = null;
      this.levelIcon = null;
   }
}
