/*
 * Shows a row of tabs, one for each added BaseScreen card, above a content area. The content area
 * shows a shared detail panel, or the selected card itself once that card is opened. addCard sizes
 * each card to sit below a 20-pixel header and recomputes the step used when the tabs must
 * overlap. While browsing, keys 4 and 6 move the tab highlight, keys 2 and 8 go to the detail
 * panel, and key 5 opens the highlighted card; the open card then receives keys until -7 returns
 * to browsing. show also calls onShow on the detail panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class ItemCarousel extends ImagePanel {
   /**
    * Tab width, a seventh of the game width, shared by every carousel.
    */
   private static int cardWidth = GameScreen.gameWidth / 7;
   private int selectedIndex = 0;
   /**
    * Horizontal distance between overlapping tabs; equal to the full width when there is one card.
    */
   private int stepOffset = 0;
   private Vector cards = new Vector();
   private BaseScreen detailPanel = null;
   /**
    * True while the selected card is open, taking keys and the content area.
    */
   private boolean inDetail = false;

   public ItemCarousel(BaseScreen panel, int x, int y, int width, int height) {
      int[] palette = new int[]{4200192, 13338880, 12018176};
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // The detail panel is sized and laid out like a card, below the 20-pixel header, and owned
      // by this carousel.
      this.detailPanel = panel;
      panel.headerHeight = 20;
      panel.width = this.width;
      panel.height = this.height - panel.headerHeight;
      panel.owner = this;
      panel.layout();
      this.kind = 2;
   }

   public final void addCard(BaseScreen card) {
      card.headerHeight = 20;
      card.width = this.width;
      card.height = this.height - card.headerHeight;
      card.owner = this;
      card.layout();
      this.cards.addElement(card);
      if (this.cards.size() == 1) {
         this.stepOffset = this.width;
      } else {
         // Example: width 140, cardWidth 20 and 4 cards give (140 - 20) / 3 = 40, so the tabs fit
         // side by side; with 8 cards the step is 17, below cardWidth, so the tabs overlap.
         this.stepOffset = (this.width - cardWidth) / (this.cards.size() - 1);
      }

   }

   public final void paint(Graphics g, int x, int y) {
      if (this.image != null) {
         g.setColor(2693133);
         g.fillRect(x, y, this.width, this.height);
         GameUtil.drawImageRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, x + this.width / 2, y + this.height / 2, Graphics.HCENTER|Graphics.VCENTER);
      } else {
         g.setColor(15517028);
         g.fillRect(x, y + 20, this.width, this.height - 20);
      }

      int left = x + 1;
      if (this.cards.size() != 0) {
         int count = this.cards.size();
         // cards overlap when they do not fit side by side
         if (this.stepOffset < cardWidth) {
            // Each tab's left edge is left + width - (count - 1 - index) * step - cardWidth, so
            // the last tab sits flush right; the selected tab is drawn last so it lies on top.
            for(int index = count - 1; index >= 0; --index) {
               if (this.selectedIndex != index) {
                  drawCard(g, (BaseScreen)this.cards.elementAt(index), left + this.width - (count - 1 - index) * this.stepOffset - cardWidth, y, cardWidth, false);
               }
            }

            drawCard(g, (BaseScreen)this.cards.elementAt(this.selectedIndex), left + this.width - (count - 1 - this.selectedIndex) * this.stepOffset - cardWidth, y, cardWidth, true);
         } else {
            for(int index = 0; index < count; ++index) {
               BaseScreen card = (BaseScreen)this.cards.elementAt(index);
               // Side by side, each tab starts cardWidth - 1 pixels after the previous one, so
               // neighbouring tabs share one border pixel.
               int cardX = left + index * (cardWidth - 1) + 3;
               if (this.selectedIndex == index) {
                  drawCard(g, card, cardX, y, cardWidth, true);
               } else {
                  drawCard(g, card, cardX, y, cardWidth, false);
               }
            }
         }
      }

      // The content area starts 20 pixels down, below the tab row.
      if (this.inDetail) {
         ((BaseScreen)this.cards.elementAt(this.selectedIndex)).paint(g, x, y + 20);
      } else if (this.detailPanel != null) {
         this.detailPanel.paint(g, x, y + 20);
      }

   }

   public final boolean handleKey(int key, int heldKey) {
      // Returns true with no cards, or on -7 while browsing; an open card returns its own result,
      // and every other path returns false.
      if (this.cards.size() == 0) {
         return true;
      } else {
         BaseScreen card = (BaseScreen)this.cards.elementAt(this.selectedIndex);
         if (key == -7 && !this.inDetail) {
            return true;
         } else {
            if (this.inDetail) {
               // -7 closes the open card: the card is hidden and the detail panel is shown again
               // before browsing resumes.
               if (key == -7) {
                  card.onHide();
                  this.detailPanel.onShow();
                  this.inDetail = false;
                  return false;
               }

               return card.handleKey(key, heldKey);
            }

            switch(key) {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
               this.detailPanel.handleKey(key, heldKey);
               break;
            case Canvas.KEY_NUM4:
               // Adding the size keeps the index non-negative when wrapping left from tab 0.
               this.selectedIndex = (this.selectedIndex - 1 + this.cards.size()) % this.cards.size();
               this.cards.elementAt(this.selectedIndex);
               break;
            case Canvas.KEY_NUM5:
               // The second-to-last tab opens only when world flag 20 equals 1; otherwise a popup
               // is shown and nothing changes.
               if (this.selectedIndex == this.cards.size() - 2 && ScriptStep.world.getFlag(20) != 1) {
                  new MessagePopup(TextLoader.localize("经脉系统尚未打开!"), -1L).runModal();
               } else {
                  // Opening hands the card the content area: the detail panel is hidden, the card
                  // is shown, and the colours switch to Window.accentPalette.
                  this.inDetail = true;
                  this.detailPanel.onHide();
                  card.onShow();
                  this.colors = Window.accentPalette;
               }
               break;
            case Canvas.KEY_NUM6:
               // Wraps from the last tab back to 0.
               this.selectedIndex = (this.selectedIndex + 1) % this.cards.size();
               this.cards.elementAt(this.selectedIndex);
            }

            return false;
         }
      }
   }

   private static void drawCard(Graphics g, BaseScreen card, int x, int y, int width, boolean selected) {
      if (card != null) {
         // Tabs are centred in their slot and vertically at y + 10, inside the 20-pixel header;
         // without images the title is drawn outlined, in a highlight colour when selected.
         int centerX = x + width / 2 + 1;
         if (selected) {
            if (card.normalImage != null) {
               g.drawImage(card.selectedImage, centerX - 1, y + 10, Graphics.HCENTER|Graphics.VCENTER);
            } else {
               TextDraw.drawOutlinedText(g, 0, 16768512, card.title, centerX, y + 10 - GameUtil.fontHeight / 2, Graphics.TOP|Graphics.HCENTER);
            }
         } else if (card.normalImage != null) {
            g.drawImage(card.normalImage, centerX - 1, y + 10, Graphics.HCENTER|Graphics.VCENTER);
         } else {
            TextDraw.drawOutlinedText(g, 0, 16777215, card.title, centerX, y + 10 - GameUtil.fontHeight / 2, Graphics.TOP|Graphics.HCENTER);
         }

      }
   }

   public final void show() {
      super.show();
      this.detailPanel.onShow();
   }
}
