/*
 * Shows a boxed vertical list of text items, each wrapped into one or more rows, and lets the
 * player move a highlight with keys 2 and 8 and then confirm or cancel. The constructor wraps the
 * items, counts their rows and sizes the box, adding a scroll bar when the rows exceed the screen.
 * topIndex and topOffset mark the first visible row as an item and a row inside it.
 * scrollToSelection keeps them in step with selectedIndex after each move. confirm builds a
 * two-option list and runs it modally.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Window {
   /**
    * Rows that fit in the screen height less 36 pixels; the constructor uses the same limit to cap
    * the box height.
    */
   private int visibleRows = (GameScreen.screenHeight - 6 - 30) / GameUtil.fontHeight;
   private boolean selectable = true;
   private String[][] itemTexts = null;
   private int maxWidth = 0;
   private int totalRows = 0;
   private boolean scrollable = false;
   private int selectedIndex = 0;
   private int topIndex = 0;
   private int topOffset = 0;
   private int normalColor = 15133170;
   private int selectedColor = 16747824;

   /**
    * Returns true only if the dialog closed with result 0 and the first option was chosen; the
    * other option and cancel both return false.
    */
   public static boolean confirm(boolean interrupted) {
      String[] items = new String[]{TextLoader.localize("好的"), TextLoader.localize("不了")};
      ScrollList dialog = new ScrollList(items, 4, 1, true);
      dialog.runModal();
      // Checking the text as well as the result means only the first option counts, not any
      // confirmed choice.
      return dialog.getResult() == 0 && dialog.getSelectedText().equals(TextLoader.localize("好的"));
   }

   public ScrollList(String[] data, int maxVisible, int rightSoftKey, boolean selectable) {
      this.selectable = selectable;
      this.leftSoftKey = 4;
      this.rightSoftKey = rightSoftKey;
      this.border = 15517028;
      this.background = 8394768;
      int menuWidth = GameScreen.gameWidth - 60;
      // The text width leaves 6 pixels plus 5 on each side. The scroll-bar width is added only
      // later, so wrapping does not depend on it.
      this.maxWidth = menuWidth - 6 - 5 * 2;
      int total = 0;
      if (data != null) {
         this.itemTexts = new String[data.length][];

         for (int i = 0; i < data.length; ++i) {
            // An item may wrap into several rows, and totalRows counts rows, not items. Null data
            // leaves itemTexts null and the list empty.
            this.itemTexts[i] = GameUtil.wrapText(data[i], GameUtil.smallFont, this.maxWidth);
            total += this.itemTexts[i].length;
         }
      }

      this.totalRows = total;

      int menuHeight = 0;
      int maxRowsOnScreen = (GameScreen.screenHeight - 6 - 30) / GameUtil.fontHeight;

      if (total > maxRowsOnScreen) {
         menuHeight = maxRowsOnScreen * GameUtil.fontHeight + 6;
         this.scrollable = true;
         // The extra 10 pixels make room for the scroll bar that paint draws at the right edge.
         menuWidth += 10;
      } else {
         menuHeight = total * GameUtil.fontHeight + 6;
         this.scrollable = false;
      }

      this.x = (GameScreen.screenWidth - GameScreen.gameWidth + 30) - GameScreen.offsetX;
      this.y = (GameScreen.screenHeight - menuHeight) / 2;
      this.width = menuWidth;
      // The box is 28 pixels taller than its rows; paint starts the first row 18 pixels below y.
      this.height = menuHeight + 28;
   }

   public final void paint(Graphics g, int topLeftX, int topLeftY) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      g.clipRect(this.x, this.y, this.width, this.height);
      GameUtil.drawBorder(g, topLeftX, topLeftY, this.width - 1, this.height - 1);

      // An empty list draws only the border, and the clip must still be restored before returning.
      if (this.totalRows == 0) {
         g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
         return;
      }

      // The highlight covers every row of the selected item. It is drawn once, when that item's
      // first row is reached.
      int selectionHeight = GameUtil.fontHeight * this.itemTexts[this.selectedIndex].length;
      int rowsToDraw = Math.min(this.visibleRows, this.totalRows);
      int item = this.topIndex;
      int line = this.topOffset;

      // Rows are walked from (topIndex, topOffset), moving to row 0 of the next item after an
      // item's last row.
      for (int lineIndex = 0; lineIndex < rowsToDraw; ++lineIndex) {
         int drawY = this.y + 3 + lineIndex * GameUtil.fontHeight + 15;

         if (item == this.selectedIndex && line == 0) {
            g.setColor(8424105);
            g.fillRect(this.x + 9, drawY - 1, this.width - 19, selectionHeight + 2);
         }

         if (item == this.selectedIndex) {
            TextDraw.drawOutlinedText(g, 0, this.selectedColor, this.itemTexts[item][line], this.x + this.width / 2, drawY, Graphics.TOP | Graphics.HCENTER);
         } else {
            TextDraw.drawOutlinedText(g, 0, this.normalColor, this.itemTexts[item][line], this.x + this.width / 2, drawY, Graphics.TOP | Graphics.HCENTER);
         }

         ++line;

         if (line >= this.itemTexts[item].length) {
            line = 0;
            ++item;
         }
      }

      if (this.scrollable) {
         int firstRow = 0;
         int indexOfTopItem = this.topIndex;

         if (this.itemTexts != null && indexOfTopItem >= 0 && indexOfTopItem < this.itemTexts.length) {
            int rowCount = 0;

            // The scroll position is counted in rows. With items of 2, 1 and 3 rows, topIndex 2
            // and topOffset 1 give firstRow 4.
            for (int i = 0; i < indexOfTopItem; ++i) {
               rowCount += this.itemTexts[i].length;
            }

            firstRow = rowCount;
         }

         firstRow += topOffset;
         GameUtil.drawProgressBar(g, totalRows, firstRow, visibleRows, x + width - 6, y, height);
      }

      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   /**
    * -7 cancels by setting result 1, but only when the list is selectable; -6 or 5 confirms with
    * result 0; 2 and 8 move the selection.
    */
   public final boolean handleKey(int code, int heldKey) {
      switch (code) {
         case -7:
            if (this.selectable) {
               this.result = 1;
               return true;
            }
            break;
         case -6:
         case Canvas.KEY_NUM5:
            this.result = 0;
            return true;
         case Canvas.KEY_NUM2:
            this.selectPrevious();
            break;
         case Canvas.KEY_NUM8:
            this.selectNext();
            break;
      }

      return false;
   }

   private void scrollToSelection() {
      // This branch only scrolls forward, when the selection is at or below the top. A selection
      // above the top, or a top item that is partly scrolled off, is shown by making it the first
      // row.
      if (this.selectedIndex >= this.topIndex && (this.selectedIndex != this.topIndex || this.topOffset == 0)) {
         // rows from the first visible line through the last line of the selected item
         int rowsToEnd;
         int item = this.topIndex;

         if (item >= 0 && item < this.itemTexts.length && this.selectedIndex >= 0 && this.selectedIndex < this.itemTexts.length
               && this.topOffset >= 0 && this.topOffset < this.itemTexts[item].length) {
            int rows = this.itemTexts[item].length - this.topOffset;

            for (++item; item < this.selectedIndex; ++item) {
               rows += this.itemTexts[item].length;
            }

            // When the selected item is the top item, rows already counts its remaining lines.
            rowsToEnd = this.selectedIndex == this.topIndex ? rows : rows + this.itemTexts[this.selectedIndex].length;
         } else {
            // An inconsistent position yields -1, which counts as fitting, so nothing scrolls.
            rowsToEnd = -1;
         }

         if (rowsToEnd <= this.visibleRows) {
            return;
         }

         // scroll so that the end of the selected item sits on the last visible row
         int space = this.visibleRows;
         // This walks back from the selected item until visibleRows are filled. For example, with
         // 5 visible rows, items of 2 rows each and selection 2, it ends at topIndex 0 and
         // topOffset 1, showing row 1 of item 0 through item 2.
         this.topIndex = this.selectedIndex + 1;

         while (space > 0) {
            --this.topIndex;
            if (space < this.itemTexts[this.topIndex].length) {
               this.topOffset = this.itemTexts[this.topIndex].length - space;
               break;
            }

            space -= this.itemTexts[this.topIndex].length;
            this.topOffset = 0;
         }
      } else {
         this.topIndex = this.selectedIndex;
         this.topOffset = 0;
      }

   }

   public final void selectPrevious() {
      // Both moves wrap around, so itemTexts must be non-null and non-empty.
      this.selectedIndex = (this.selectedIndex - 1 + this.itemTexts.length) % this.itemTexts.length;
      this.scrollToSelection();
   }

   public final void selectNext() {
      // Wrapping from the last item to index 0 takes the else branch of scrollToSelection, which
      // resets the top to the first item.
      this.selectedIndex = (this.selectedIndex + 1) % this.itemTexts.length;
      this.scrollToSelection();
   }

   public final String getSelectedText() {
      if (this.itemTexts != null && this.selectedIndex >= 0 && this.selectedIndex < this.itemTexts.length) {
         StringBuffer text = new StringBuffer();

         // The wrapped rows are joined with no separator.
         for (int i = 0; i < this.itemTexts[this.selectedIndex].length; ++i) {
            text.append(this.itemTexts[this.selectedIndex][i]);
         }

         return text.toString();
      } else {
         return null;
      }
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }
}
