/*
 * Shows the player's bag for selling, listing each sellable stack with half its item price and its
 * count, under a gold ribbon and above a scrolling description. refresh rebuilds the rows and the
 * entries vector together from WorldScreen.instance.bag, which keeps list index and entry index
 * aligned. Key 5 opens a modal quantity picker bounded by the stack's count. A confirmed sale
 * removes that many items, credits gold, shows a message and calls refresh so the list shows the
 * new counts before handleKey returns.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SellPanel extends BaseScreen
{
  private ListBox list = new ListBox();
  private Vector entries = new Vector();
  private Marquee description = new Marquee();
  private int blinkFrame = 0;

  public SellPanel()
  {
    super(TextLoader.localize("\u5356\u51fa"));
  }

  public final void paint(Graphics g, int x, int y)
  {
    blinkFrame = ((blinkFrame + 1) % 20);
    // As in the shop, this frame surrounds the description with a 10-pixel side margin, starting
    // 11 pixels above it.
    GameUtil.drawFrame(g, x + 3 - 10, y + height - 3 - description.height - 8, description.width + 20, description.height + 18);

    GameUtil.tileImage(g, Resources.imageRibbonTile, Sprite.TRANS_NONE, x, y, width, GameUtil.fontHeight);

    TextDraw.drawOutlinedText(g, 3149574, 13487565, new StringBuffer().append(TextLoader.localize("\u62e5\u6709\u91d1\u94b1:")).append(WorldScreen.instance.gold).toString(), x + width / 2, y, Graphics.TOP|Graphics.HCENTER);

    super.paintChildren(g, x, y);
  }

  public final void layout()
  {
    // Same vertical split as the shop: ribbon row, barCount gap, list, barCount gap, then a
    // description of standard height ending at height.
    int top = 3 + GameUtil.fontHeight;
    
    top += ColorBars.barCount;

    list.x = 3;
    list.y = top;
    list.width = (width - 6);
    list.height = (height - top - Marquee.standardHeight - ColorBars.barCount);

    // refresh fills the list before it is added as a child; the updateDescription call after the
    // description gets its bounds sets the text again.
    refresh();

    addChild(list);

    top += list.height;
    top += ColorBars.barCount;

    description.x = 3;
    description.y = top;
    description.width = (width - 6);
    description.height = Marquee.standardHeight;

    updateDescription();
    addChild(description);
  }

  private void refresh()
  {
    // Both collections are emptied first so they stay index-aligned when this runs again after a
    // sale.
    list.clear();
    entries.removeAllElements();
    Entry entry = null;
    for (int i = 0; i < WorldScreen.instance.bag.length; i++)
    {
      entry = WorldScreen.instance.bag[i];
      // Skips empty bag slots and items of types 10 and 7, so those never appear for sale.
      if ((entry == null) || (entry == null) || (entry.item.type == 10) || (entry.item.type == 7))
        continue;
      entries.addElement(entry);
      // The right column is half price then count with integer division: price 25 and count 3 show
      // 12(3).
      list.addItem(entry.item.getName(), new StringBuffer().append(entry.item.price / 2).append("(").append(entry.count).append(")").toString());
    }

    list.reset();

    updateDescription();
  }

  private Entry getSelectedItem()
  {
    int index = list.getSelectedIndex();

    // Returns null for an empty bag or an index outside entries, so the picker only opens on a
    // real stack.
    return (this.entries.size() == 0) || (index < 0) || (index >= this.entries.size()) ? null : (Entry)this.entries.elementAt(index);
  }

  private void updateDescription()
  {
    Entry entry;
    if ((entry = getSelectedItem()) == null)
    {
      this.description.setText(null);
      return;
    }

    this.description.setText(entry.item.describe());
  }

  public final boolean handleKey(int keyCode, int heldKey)
  {
    description.update();

    switch (keyCode)
    {
    case Canvas.KEY_NUM2:
      this.list.selectPrevious();
      updateDescription();
      break;
    case Canvas.KEY_NUM8:
      this.list.selectNext();
      updateDescription();
      break;
    case Canvas.KEY_NUM5:
    {
      Entry entry;
      if ((entry = this.getSelectedItem()) == null)
        break;
      // Modal quantity picker: runs its own key and paint loop until sold or cancelled
      int boxHeight = (GameUtil.fontHeight + 2) * 3 + 6;
      int boxX = this.owner.x + (this.owner.width - 100) / 2;
      int boxY = this.owner.y + (this.owner.height - boxHeight) / 2;
      int total = 0;
      int quantity = 0;
      int blink = 0;
      int spare = 0;
      Graphics g = GameScreen.screenGraphics;
      while (true)
      {
        blink = (blink + 1) % 20;
        long frameStart = System.currentTimeMillis();
        switch (GameScreen.takeKey())
        {
        case -7:
          return false;
        case Canvas.KEY_NUM4:
          if (--quantity < 0)
            quantity = 0;
          // total halves the full product, not the shown unit price: quantity 3 at price 25 gives
          // 75 / 2 = 37, while three times the shown 12 would be 36.
          total = quantity * entry.item.price / 2;
          break;
        case Canvas.KEY_NUM6:
          quantity++;
          // Quantity is capped at the stack's count and never falls below 0.
          if (quantity > entry.count)
            quantity = entry.count;
          total = quantity * entry.item.price / 2;
          break;
        case Canvas.KEY_NUM5:
        {
          Object sold = null;
          // Confirming zero or a negative removeItemStack result sets FALSE, which keeps the
          // picker open.
          if (quantity == 0)
          {
            sold = Boolean.FALSE;
          }
          else
          {
            int result;
            if ((result = WorldScreen.instance.removeItemStack(entry.item, quantity)) < 0)
            {
              new MessagePopup(WorldScreen.errorText(result), 2000L).runModal();

              sold = Boolean.FALSE;
            }
            else
            {
              // Gold is credited only after removeItemStack returns a non-negative value.
              WorldScreen.instance.addGold(total);

              new MessagePopup(TextLoader.localize("\u5356\u51fa\u6210\u529f!"), 2000L).runModal();
              // Rebuilds rows and entries after the removal so counts and emptied stacks match the
              // bag before returning.
              this.refresh();
              sold = Boolean.TRUE;
            }

          }

          if (!((Boolean)sold).booleanValue())
            break;
          return false;
        }
        }

        int textY = boxY + 3;
        // The border here is a fixed 110 pixels wide and three font heights plus 20 tall.
        GameUtil.drawBorder(g, boxX - 5, textY - 7, 110, GameUtil.fontHeight * 3 + 20);

        TextDraw.drawOutlinedText(g, 0, 16777215, entry.item.getName(), boxX + 50, textY, Graphics.TOP|Graphics.HCENTER);

        textY += GameUtil.fontHeight + 2;
        TextDraw.drawOutlinedText(g, 3218182, 16769131, new StringBuffer().append(total).append(" ").append(TextLoader.localize("\u4e24")).toString(), boxX + 50, textY, Graphics.TOP|Graphics.HCENTER);

        textY += GameUtil.fontHeight + 2;
        textY += GameUtil.fontHeight / 2 + 1;

        GameUtil.drawNumber(g, Resources.imageNumbers, quantity, boxX + 50, textY, Graphics.HCENTER|Graphics.VCENTER);

        GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_NONE, boxX + 3 + 5 - blink / 4, textY, Graphics.VCENTER|Graphics.LEFT);

        GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, boxX + 100 - 3 - 5 + blink / 4, textY, Graphics.VCENTER|Graphics.RIGHT);

        GameScreen.instance.flushGraphics();

        // About 33 ms a frame, with at least a 5 ms sleep.
        GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
      }
    }
    default:
      break;
    }
    return false;
  }

  public final void onShow()
  {
  }

  public final void onHide()
  {
  }
}
