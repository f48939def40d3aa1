package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Sells inventory items at half price. The entries vector mirrors the list rows index for index,
 * which getSelectedItem relies on.
 */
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

  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    // blinkFrame cycles through 0 to 19.
    blinkFrame = ((blinkFrame + 1) % 20);
    GameUtil.drawFrame(paramGraphics, paramInt1 + 3 - 10, paramInt2 + height - 3 - description.height - 8, description.width + 20, description.height + 18);

    GameUtil.tileImage(paramGraphics, Resources.imageLogo, 0, paramInt1, paramInt2, width, GameUtil.fontHeight);

    TextDraw.drawOutlinedText(paramGraphics, 3149574, 13487565, new StringBuffer().append(TextLoader.localize("\u62e5\u6709\u91d1\u94b1:")).append(WorldScreen.instance.gold).toString(), paramInt1 + width / 2, paramInt2, 17);

    super.paintChildren(paramGraphics, paramInt1, paramInt2);
  }

  public final void layout()
  {
    int i = 3 + GameUtil.fontHeight;
    
    i += ColorBars.barCount;

    list.x = 3;
    list.y = i;
    list.width = (width - 6);
    list.height = (height - i - Marquee.gap - ColorBars.barCount);

    refresh();

    addChild(list);

    i += list.height;
    i += ColorBars.barCount;

    description.x = 3;
    description.y = i;
    description.width = (width - 6);
    description.height = Marquee.gap;

    updateDescription();
    addChild(description);
  }

  private void refresh()
  {
    list.clear();
    entries.removeAllElements();
    Object localObject = null;
    for (int i = 0; i < WorldScreen.instance.bag.length; i++)
    {
      localObject = WorldScreen.instance.bag[i];
      // Empty slots and items of type 10 or 7 never get a row, so they cannot be sold.
      if ((localObject == null) || (localObject == null) || (((Entry)localObject).item.type == 10) || (((Entry)localObject).item.type == 7))
        continue;
      entries.addElement(localObject);
      // The right column shows the halved unit price using integer division, then the owned count.
      // Price 15 with count 3 shows "7(3)".
      list.addItem(((Entry)localObject).item.getName(), new StringBuffer().append(((Entry)localObject).item.price / 2).append("(").append(((Entry)localObject).count).append(")").toString());
    }

    // The list is reset after rebuilding so the selection points into the new rows.
    list.reset();

    updateDescription();
  }

  private Entry getSelectedItem()
  {
    int i = list.getSelectedIndex();

    // Returns null when there are no entries or the index falls outside them.
    return (this.entries.size() == 0) || (i < 0) || (i >= this.entries.size()) ? null : (Entry)this.entries.elementAt(i);
  }

  private void updateDescription()
  {
    Entry localObject;
    if ((localObject = getSelectedItem()) == null)
    {
      this.description.setText(null);
      return;
    }

    this.description.setText(localObject.item.describe());
  }

  public final boolean handleKey(int paramInt1, int paramInt2)
  {
    description.update();

    switch (paramInt1)
    {
    case 50:
      this.list.selectPrevious();
      updateDescription();
      break;
    case 56:
      this.list.selectNext();
      updateDescription();
      break;
    case 53:
    {
      SellPanel localInventoryPanel = this;
      Entry localObject1;
      if ((localObject1 = localInventoryPanel.getSelectedItem()) == null)
        break;
      // Modal quantity picker: runs its own key and paint loop until sold or cancelled
      int j = (GameUtil.fontHeight + 2) * 3 + 6;
      int k = localInventoryPanel.owner.x + (localInventoryPanel.owner.width - 100) / 2;
      int m = localInventoryPanel.owner.y + (localInventoryPanel.owner.height - j) / 2;
      int total = 0;
      int quantityy = 0;
      int blink = 0;
      int spare = 0;
      Graphics localGraphics = GameScreen.screenGraphics;
      // This loop holds the calling thread. Only key -7 or a successful sale leaves it.
      while (true)
      {
        blink = (blink + 1) % 20;
        long l = System.currentTimeMillis();
        switch (GameScreen.takeKey())
        {
        case -7:
          return false;
        case 52:
          if (--quantityy < 0)
            quantityy = 0;
          // The code multiplies before dividing, so 3 items at price 15 give 22, not 3 times 7,
          // which is 21.
          total = quantityy * localObject1.item.price / 2;
          break;
        case 54:
          quantityy++;
          // The quantity stays between 0 and the owned count.
          if (quantityy > localObject1.count)
            quantityy = localObject1.count;
          total = quantityy * localObject1.item.price / 2;
          break;
        case 53:
        {
          int n = total;
          int i2 = quantityy;
          Entry localEntry = localObject1;
          SellPanel localInventoryPanel2 = localInventoryPanel;
          Object localObject2 = null;
          // Confirming a quantity of zero does nothing and keeps the picker open.
          if (i2 == 0)
          {
            localObject2 = Boolean.FALSE;
          }
          else
          {
            int i1;
            // A negative result is an error code that is shown as a message, and the picker stays
            // open.
            if ((i1 = WorldScreen.instance.removeItemStack(localEntry.item, i2)) < 0)
            {
              new MessagePopup(WorldScreen.errorText(i1), 2000L).runModal();

              localObject2 = Boolean.FALSE;
            }
            else
            {
              // Gold is credited only after removeItemStack returns a non-negative value.
              WorldScreen.instance.addGold(n);

              new MessagePopup(TextLoader.localize("\u5356\u51fa\u6210\u529f!"), 2000L).runModal();
              // The rows are rebuilt so they match the inventory after the sale.
              localInventoryPanel2.refresh();
              localObject2 = Boolean.TRUE;
            }

          }

          if (!((Boolean)localObject2).booleanValue())
            break;
          return false;
        }
        }

        int i = m + 3;
        GameUtil.drawBorder(localGraphics, k - 5, i - 7, 110, GameUtil.fontHeight * 3 + 20);

        TextDraw.drawOutlinedText(localGraphics, 0, 16777215, localObject1.item.getName(), k + 50, i, 17);

        i += GameUtil.fontHeight + 2;
        TextDraw.drawOutlinedText(localGraphics, 3218182, 16769131, new StringBuffer().append(total).append(" ").append(TextLoader.localize("\u4e24")).toString(), k + 50, i, 17);

        i += GameUtil.fontHeight + 2;
        i += GameUtil.fontHeight / 2 + 1;

        GameUtil.drawNumber(localGraphics, Resources.imageBackground, quantityy, k + 50, i, 3);

        // blink/4 moves the arrows outward by 0 to 4 pixels.
        GameUtil.drawImage(localGraphics, Resources.imageButton, 0, k + 3 + 5 - blink / 4, i, 6);

        GameUtil.drawImage(localGraphics, Resources.imageButton, 2, k + 100 - 3 - 5 + blink / 4, i, 10);

        GameScreen.instance.flushGraphics();

        // Aims for about 33 ms per frame and always sleeps at least 5 ms.
        GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - l)));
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
