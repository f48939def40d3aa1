/*
 * Abstract base for menu pages that carry either a title or a normal/selected image pair, plus a
 * width and height set from outside, and paint a list of child widgets. Subclasses place widgets
 * in layout and register them with addChild, and paintChildren then draws each one at the page
 * origin plus the widget's own x and y.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
   public String title = null;
   public Image normalImage = null;
   public Image selectedImage = null;
   public ImagePanel owner = null;
   private Vector children = new Vector();
   public int headerHeight = 0;
   public int width = 0;
   public int height = 0;

   public BaseScreen(String title) {
      this.title = title;
   }

   public BaseScreen(Image normalImage, Image selectedImage) {
      this.selectedImage = selectedImage;
      this.normalImage = normalImage;
   }

   public abstract void layout();

   public abstract void onShow();

   public abstract void onHide();

   public abstract void paint(Graphics g, int left, int top);

   public abstract boolean handleKey(int keyCode, int heldKey);

   /**
    * A null child is ignored; adding the same widget twice keeps both references, so it would be
    * painted twice.
    */
   public final void addChild(Widget child) {
      if(child != null) {
         this.children.addElement(child);
      }

   }

   protected final void paintChildren(Graphics g, int left, int top) {
      for(int i = 0; i < this.children.size(); ++i) {
         Widget child = (Widget)this.children.elementAt(i);
         // Child positions are relative to the page; a widget at x = 3 on a page painted at left =
         // 10 is drawn at 13.
         child.paint(g, left + child.x, top + child.y);
      }

   }
}
