/*
 * Draws a ring of menu icons around a point and turns the ring one slot at a time. nextItem and
 * previousItem change the selection and shift every target angle by one slot at once. handleKey,
 * called once per frame, eases each current angle toward its target so the ring turns smoothly.
 * paint places the icons from the current angles, and reset puts angles, targets and selection
 * back to the starting layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RotaryMenu extends ImagePanel {
   private int frame = 0;
   private Image[] normalIcons = null;
   private Image[] selectedIcons = null;
   private String[] labels = null;
   private int selected = 0;
   private int[] targetAngles = null;
   private int[] angles = null;
   private Image[] backgroundIcons = null;

   public RotaryMenu(int x, int y, int size, Image[] normalIcons, Image[] selectedIcons, String[] labels, Image[] backgroundIcons) {
      this.x = x;
      this.y = y;
      this.height = this.width = size;
      this.normalIcons = normalIcons;
      this.selectedIcons = selectedIcons;
      this.labels = labels;
      this.backgroundIcons = backgroundIcons;
      this.targetAngles = new int[labels.length];
      this.angles = new int[labels.length];

      // Labels must be non-empty, or this division throws. With 4 labels the step is 90 and the
      // slots start at 270, 360, 450 and 540; angles are never reduced modulo 360.
      int step = 360 / labels.length;

      for (int i = 0; i < labels.length; ++i) {
         int angle = 270 + step * i;
         this.targetAngles[i] = angle;
         this.angles[i] = angle;
      }

   }

   public final void paint(Graphics g, int x, int y) {
      // The first background image is drawn twice, once anchored right and once mirrored and
      // anchored left, so the two halves meet at x.
      g.drawImage(this.backgroundIcons[0], x, y, Graphics.VCENTER | Graphics.RIGHT);
      GameUtil.drawImage(g, this.backgroundIcons[0], Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.LEFT);
      g.drawImage(this.backgroundIcons[1], x, y, Graphics.HCENTER | Graphics.VCENTER);

      for (int i = 0; i < this.labels.length; ++i) {
         // Each slot sits at width times the cos and sin of its current angle over 1024, measured
         // from (x, y). The selected slot draws its highlighted icon on that same spot.
         g.drawImage(this.backgroundIcons[2], x + this.width * GameUtil.cos(this.angles[i]) / 1024, y + this.width * GameUtil.sin(this.angles[i]) / 1024, Graphics.HCENTER | Graphics.VCENTER);
         if (this.selected == i) {
            g.drawImage(this.selectedIcons[i], x + this.width * GameUtil.cos(this.angles[i]) / 1024, y + this.width * GameUtil.sin(this.angles[i]) / 1024, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            g.drawImage(this.normalIcons[i], x + this.width * GameUtil.cos(this.angles[i]) / 1024, y + this.width * GameUtil.sin(this.angles[i]) / 1024, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   public final void nextItem() {
      this.selected = (this.selected + 1 + this.labels.length) % this.labels.length;
      int step = 360 / this.labels.length;

      for (int i = 0; i < this.angles.length; ++i) {
         // Only the targets move here; the visible angles catch up through handleKey. The ring
         // turns the opposite way from previousItem.
         this.targetAngles[i] -= step;
      }

   }

   public final void previousItem() {
      this.selected = (this.selected - 1 + this.labels.length) % this.labels.length;
      int step = 360 / this.labels.length;

      for (int i = 0; i < this.angles.length; ++i) {
         this.targetAngles[i] += step;
      }

   }

   public final boolean handleKey(int code, int heldKey) {
      for (int v = 0; v < this.angles.length; ++v) {
         if (this.angles[v] != this.targetAngles[v]) {
            // The angles ease toward their targets instead of jumping, so repeated calls animate
            // the rotation. The method never consumes a key and always returns false.
            this.angles[v] = GameUtil.easeToward(this.angles[v], this.targetAngles[v]);
         }
      }

      this.frame = (this.frame + 1) % 15;
      return false;
   }

   public final void reset() {
      int step = 360 / this.labels.length;

      for (int i = 0; i < this.labels.length; ++i) {
         this.angles[i] = this.targetAngles[i] = 270 + step * i;
      }

      this.selected = 0;
   }

   public final String getSelectedLabel() {
      return this.labels[this.selected];
   }
}
