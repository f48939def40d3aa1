/*
 * A Window that carries one public image, which ItemCarousel paints as its background.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImagePanel extends Window {
   public Image image = null;
}
