/*
 * Lists the usable items that WorldScreen.instance.usableStacks returns for one party member at a
 * time, sorted by maximum level, with a scrolling description of the highlighted item below the
 * list. onShow copies the party and sizes the name columns, then refreshList rebuilds skillItems
 * and the selector together; the two must stay in the same order, because every lookup uses the
 * selector's row index as an index into skillItems. Keys 4 and 6 switch hero and rebuild the list,
 * and keys 2 and 8 move the highlight. Key 5 opens a menu whose first label runs a chain of
 * checks, then teaches the book's skill and deducts its potential cost.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class BookPanel extends BaseScreen {
   private ListBox selector = new ListBox();
   /**
    * Holds Entry objects in the same order as the selector's rows; refreshList replaces this
    * vector rather than refilling it.
    */
   private Vector skillItems = new Vector();
   private Marquee infoBox = new Marquee();
   /**
    * Three font lines tall, set in the static block; layout reserves this height for the info box
    * under the list.
    */
   private static int infoHeight;
   /**
    * Index into heroes of the hero whose items are listed; paint highlights the name in this
    * column.
    */
   private int selectedIndex = 0;
   private int columnWidth = 0;
   private Player2[] heroes = null;
   private static String[] menuLabels;

   public BookPanel() {
      super(GameUtil.loadImage("/m_book.png"), GameUtil.loadImage("/m_book_s.png"));
   }

   public final void layout() {
      // Example: with fontHeight 12 and barCount 2, top is 17, so the list gets height - 17 - 3 -
      // 36 - 2 and the info box starts one bar below the list's bottom.
      int top = GameUtil.fontHeight + 3 + ColorBars.barCount;
      this.selector.x = 3;
      this.selector.y = top;
      this.selector.width = this.width - 6;
      this.selector.height = this.height - top - 3 - infoHeight - ColorBars.barCount;
      this.addChild(this.selector);
      int infoTop = top + this.selector.height + ColorBars.barCount;
      this.infoBox.x = 3;
      this.infoBox.y = infoTop;
      this.infoBox.width = this.width - 6;
      this.infoBox.height = infoHeight;
      this.addChild(this.infoBox);
      // Before onShow, skillItems is empty, so this leaves the info text blank.
      this.updateInfo();
   }

   private void refreshList() {
      this.skillItems.removeAllElements();
      this.selector.clear();
      this.selector.reset();
      // usableStacks replaces the vector that was just cleared, so the null check below guards the
      // sort only; the later size() calls assume a non-null vector.
      this.skillItems = WorldScreen.instance.usableStacks(this.heroes[this.selectedIndex]);
      // bubble sort by ascending maximum level
      if (this.skillItems != null && this.skillItems.size() > 1) {
         for(int pass = 1; pass < this.skillItems.size(); ++pass) {
            for(int index = this.skillItems.size() - 1; index >= pass; --index) {
               Entry current = (Entry)this.skillItems.elementAt(index);
               Entry previous = (Entry)this.skillItems.elementAt(index - 1);
               if (current.item.getMaxLevel() < previous.item.getMaxLevel()) {
                  this.skillItems.setElementAt(current, index - 1);
                  this.skillItems.setElementAt(previous, index);
               }
            }
         }
      }

      // Rows are added only after sorting, so selector row i always names skillItems element i.
      for(int index = 0; index < this.skillItems.size(); ++index) {
         Entry entry = (Entry)this.skillItems.elementAt(index);
         this.selector.addItem(entry.item.getName(), null);
      }

      this.updateInfo();
   }

   public final void paint(Graphics g, int x, int y) {
      GameUtil.drawFrame(g, x, y + 3, this.width, GameUtil.fontHeight);
      int index = 0;
      int columnX = x + 3;

      // Draws each name except the selected one in white, centred in its column, and steps columnX
      // by one column width.
      for(; index < this.heroes.length; ++index) {
         if (index != this.selectedIndex) {
            g.setColor(16777215);
            g.drawString(this.heroes[index].name, columnX + this.columnWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
         }

         columnX += this.columnWidth;
      }

      // The selected name is drawn last in a highlight colour; with a column width of 40 and
      // selectedIndex 1, its centre is x + 3 + 40 + 20.
      g.setColor(16768512);
      g.drawString(this.heroes[this.selectedIndex].name, x + 3 + this.columnWidth * this.selectedIndex + this.columnWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
      GameUtil.drawBorder(g, x - 8, y + this.height - this.infoBox.height - 6 - 8, this.width + 16, this.infoBox.height + 20);
      super.paintChildren(g, x, y);
   }

   public final boolean handleKey(int key, int action) {
      // The marquee advances once per key event, before the key is handled.
      this.infoBox.update();
      switch(key) {
      case Canvas.KEY_NUM2:
         this.selector.selectPrevious();
         this.updateInfo();
         break;
      case Canvas.KEY_NUM4:
         // Adding heroes.length keeps the result non-negative: with 3 heroes, index 0 wraps to (0
         // - 1 + 3) % 3 = 2.
         this.selectedIndex = (this.selectedIndex - 1 + this.heroes.length) % this.heroes.length;
         this.refreshList();
         break;
      case Canvas.KEY_NUM5: {
         if (this.skillItems.size() != 0) {
            ScrollList menu;
            (menu = new ScrollList(menuLabels, 4, 1, true)).runModal();
            if (menu.getResult() == 0) {
               String choice;
               if ((choice = menu.getSelectedText()).equals(TextLoader.localize("\u5b66\u4e60"))) {
                  Player2 hero = this.heroes[this.selectedIndex];
                  int index = this.selector.getSelectedIndex();
                  Entry entry = null;
                  if (index >= 0 && index < this.skillItems.size()) {
                     entry = (Entry)this.skillItems.elementAt(index);
                  }

                  // The selected item is cast to a Talent, whose fields drive every check below.
                  Talent book = (Talent)entry.item;
                  Item taught;
                  // The checks run in this order, and each failure shows a popup and leaves
                  // potential untouched: unknown taught item, already learned, learner tag
                  // mismatch, too little potential, prerequisite not learned, prerequisite level
                  // too low.
                  if ((taught = Resources.getItem(book.learnSkillId)) == null) {
                     new MessagePopup(TextLoader.localize(hero.name + TextLoader.localize("\u5df2\u4e60\u5f97\u6b64\u79d8\u7b08!")), -1L).runModal();
                     break;
                  }

                  if (hero.hasLearned(taught)) {
                     new MessagePopup(TextLoader.localize(hero.name + TextLoader.localize("\u5df2\u4e60\u5f97\u6b64\u79d8\u7b08!")), -1L).runModal();
                     break;
                  }

                  // A book whose learnerTag equals Player2.unsetMarker suits any hero; otherwise
                  // the tag must match the hero's own.
                  if (book.learnerTag != Player2.unsetMarker && book.learnerTag != hero.tag) {
                     new MessagePopup(hero.name + TextLoader.localize("\u4e0d\u80fd\u5b66\u4e60\u6b64\u79d8\u7b08!"), -1L).runModal();
                     break;
                  }

                  // Example: a book that needs 30 potential is refused for a hero with 29 and
                  // accepted at 30, which leaves the hero with 0.
                  if (book.requiredPotential > hero.potential) {
                     new MessagePopup(hero.name + TextLoader.localize("\u6f5c\u80fd\u4e0d\u8db3!"), -1L).runModal();
                     break;
                  }

                  Item required = Resources.getItem(book.requiredPrereq);
                  if (!hero.hasLearned(required)) {
                     new MessagePopup(TextLoader.localize(hero.name + TextLoader.localize("\u672a\u4e60\u5f97") + required.getName()), -1L).runModal();
                     break;
                  }

                  if (hero.getSkillLevel(required) < book.requiredLevel) {
                     new MessagePopup(TextLoader.localize(hero.name + TextLoader.localize("\u7684") + required.getName() + TextLoader.localize("\u7b49\u7ea7\u4e0d\u591f!")), -1L).runModal();
                     break;
                  }

                  // Type 8 is added as a skill and type 9 as a trait with stats recalculated;
                  // other types are only reported.
                  hero.potential -= book.requiredPotential;
                  Item learned;
                  Item granted;
                  if ((granted = Resources.getItem(book.learnSkillId)) == null) {
                     learned = null;
                  } else {
                     if (granted.type == 8) {
                        hero.addSkill((ItemTemplate)granted, 1);
                     }

                     if (granted.type == 9) {
                        hero.addPassiveSkill((Trait)granted);
                        hero.recalcStats();
                     }

                     learned = granted;
                  }

                  new MessagePopup(hero.name + TextLoader.localize("\u5b66\u4f1a\u4e86") + learned.getName(), 2000L).runModal();
                  // Rebuilds skillItems and the selector after the skill is learned.
                  this.refreshList();
                  break;
               }

               // The second label opens the selected item's name and full description in a modal
               // panel that borrows the owner's image.
               if (choice.equals(TextLoader.localize("\u8be6\u7ec6"))) {
                  int index = this.selector.getSelectedIndex();
                  Entry entry = null;
                  if (index >= 0 && index < this.skillItems.size()) {
                     entry = (Entry)this.skillItems.elementAt(index);
                  }

                  if (entry.item != null) {
                     Dialog2 dialog = new Dialog2(entry.item.getName(), entry.item.describe());
                     Panel panel = new Panel(dialog, GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
                     panel.image = this.owner.image;
                     panel.runModal();
                  }
               }
            }
         }
         break;
      }
      case Canvas.KEY_NUM6:
         this.selectedIndex = (this.selectedIndex + 1 + this.heroes.length) % this.heroes.length;
         this.refreshList();
         break;
      case Canvas.KEY_NUM8:
         this.selector.selectNext();
         this.updateInfo();
      }

      return false;
   }

   private void updateInfo() {
      // Any selector index outside skillItems, including one left over from an empty list, blanks
      // the text.
      int index = this.selector.getSelectedIndex();
      Entry entry = null;
      if (index >= 0 && index < this.skillItems.size()) {
         entry = (Entry)this.skillItems.elementAt(index);
      }

      if (entry != null) {
         this.infoBox.setText(entry.item.describe());
      } else {
         this.infoBox.setText("");
      }
   }

   public final void onShow() {
      // Copies the party references into a fresh array, so replacing WorldScreen.instance.party
      // has no effect here until the next onShow.
      this.heroes = new Player2[WorldScreen.instance.party.length];

      for(int index = 0; index < this.heroes.length; ++index) {
         this.heroes[index] = WorldScreen.instance.party[index];
      }

      // Integer division: a width of 126 and 3 heroes give 40 pixels per column.
      this.columnWidth = (this.width - 6) / this.heroes.length;
      this.refreshList();
   }

   public final void onHide() {
   }

   static {
      // The info box height and the three menu labels; handleKey matches menu choices against
      // these same localized labels.
      infoHeight = GameUtil.fontHeight * 3;
      menuLabels = new String[]{TextLoader.localize("\u5b66\u4e60"), TextLoader.localize("\u8be6\u7ec6"), TextLoader.localize("\u8fd4\u56de")};
   }
}
