/*
 * Read-only list of learnable entries for one player. layout builds a status label for each entry,
 * sizes a list over a three-line detail marquee and fills both, and handleKey moves the selection
 * with keys 2 and 8. The screen keeps its own selectedIndex alongside the list box's selection,
 * wrapping it modulo the entry count, and updateDetail describes the entry at that index.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillLearnScreen extends BaseScreen {
   private ListBox choiceList;
   private Marquee detailText;
   private String[] statusLabels;
   private Player2 target;
   private Entry[] entries;
   private int selectedIndex;
   private int detailHeight;

   public SkillLearnScreen(String title, Player2 target, Entry[] entries) {
      super(title);
      this.choiceList = new ListBox();
      this.detailText = new Marquee();
      this.statusLabels = null;
      this.target = null;
      this.entries = null;
      int labelWidth = GameUtil.smallFont.stringWidth(TextLoader.localize("外经脉"));
      this.selectedIndex = 0;
      this.detailHeight = 0;
      this.target = target;
      this.entries = entries;
   }

   public final void paint(Graphics g, int left, int top) {
      GameUtil.drawFrame(g, left + 3 - 10, top + this.height - this.detailHeight - 10, this.width - 6 + 20, this.detailHeight + 16);
      super.paintChildren(g, left, top);
   }

   public final void layout() {
      this.statusLabels = new String[this.entries.length];

      for(int i = 0; i < this.entries.length; ++i) {
         // An entry the player already has shows a fixed label. Otherwise the label is built from
         // the entry's count and two fixed strings, then localized as a whole.
         if(this.target.hasLearned(this.entries[i].item)) {
            this.statusLabels[i] = TextLoader.localize("已习得");
         } else {
            this.statusLabels[i] = TextLoader.localize(this.entries[i].count + "级" + "习得");
         }
      }

      this.detailHeight = GameUtil.fontHeight * 3;
      this.choiceList.x = 3;
      this.choiceList.y = 3;
      this.choiceList.width = this.width - 6;
      // The list fills the space above the detail strip and the bar height. With a height of 200,
      // a font height of 12 and 2 bars, it is 200 - 36 - 3 - 2 = 159 pixels tall.
      this.choiceList.height = this.height - this.detailHeight - 3 - ColorBars.barCount;
      this.refreshList();
      super.addChild(this.choiceList);
      this.detailText.x = 3;
      // The detail text starts 2 pixels into the detail strip and is 6 pixels shorter than the
      // strip, so it sits inside the frame that paint draws.
      this.detailText.y = this.height - this.detailHeight + 2;
      this.detailText.width = this.width - 6;
      this.detailText.height = this.detailHeight - 6;
      super.addChild(this.detailText);
      this.updateDetail();
   }

   private void refreshList() {
      this.choiceList.clear();
      Object unusedRef = null;

      for(int i = 0; i < this.entries.length; ++i) {
         Entry entry = this.entries[i];
         this.choiceList.addItem(entry.item.getName(), this.statusLabels[i]);
      }

   }

   private void updateDetail() {
      Item item;
      // An entry whose item is null shows empty detail text.
      if((item = this.entries[this.selectedIndex].item) == null) {
         this.detailText.setText("");
      } else {
         this.detailText.setText(item.describe());
      }
   }

   public final boolean handleKey(int keyCode, int gameAction) {
      this.detailText.update();
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         // The index wraps around: at 0 with five entries, (0 - 1 + 5) % 5 = 4. The list box is
         // moved separately and is expected to stay in step with this index.
         this.selectedIndex = (this.selectedIndex - 1 + this.entries.length) % this.entries.length;
         this.choiceList.selectPrevious();
         this.updateDetail();
         break;
      case Canvas.KEY_NUM8:
         this.selectedIndex = (this.selectedIndex + 1 + this.entries.length) % this.entries.length;
         this.choiceList.selectNext();
         this.updateDetail();
      }

      return false;
   }

   public final void onShow() {
   }

   public final void onHide() {
   }
}
