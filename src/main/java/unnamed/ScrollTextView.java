/*
 * Scrollable rich-text widget. setText caches the wrapped line count for the width minus a 6-pixel
 * bar margin, scrollUp and scrollDown move a whole-line offset, and paint draws the text shifted
 * up by that offset, adding a progress bar when the lines overflow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollTextView extends Widget {
   private int scroll = 0;
   public int color = 4601904;
   private String text = null;
   private int lineCount = 0;

   public final void setText(String text) {
      this.text = text;
      // The line count depends on the width, so width must be set before setText is called.
      this.lineCount = GameUtil.countRichTextLines(text, this.width - 6);
   }

   public final void scrollUp() {
      if(this.scroll > 0) {
         --this.scroll;
      }

   }

   public final void scrollDown() {
      if(this.text == null) {
         return;
      } else {
         int visibleLines = this.height / GameUtil.fontHeight;
         // Scrolling stops once the last line is visible. With a height of 48 and a font height of
         // 12, four lines fit, so 10 lines allow scroll values up to 6.
         if(this.scroll + visibleLines < this.lineCount) {
            ++this.scroll;
         }

      }
   }

   public final void paint(Graphics g, int left, int top) {
      if(this.text == null) {
         return;
      } else {
         int visibleLines;
         // A widget shorter than one font line paints nothing.
         if((visibleLines = this.height / GameUtil.fontHeight) == 0) {
            return;
         } else {
            boolean needsBar = visibleLines < this.lineCount;
            GameUtil.drawRichText(g, this.text, this.color, top - this.scroll * GameUtil.fontHeight, left, top, this.width - 6, this.height);
            if(needsBar) {
               GameUtil.drawProgressBar(g, this.lineCount, this.scroll, visibleLines, left + this.width - 6, top, this.height);
            }

         }
      }
   }
}
