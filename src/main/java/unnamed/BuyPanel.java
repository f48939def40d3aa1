package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Shop that lists the given item ids at full price. Entries are built in the constructor, and
 * layout adds one row per entry in the same order.
 */
public final class BuyPanel extends BaseScreen
{
  private ListBox list = new ListBox();
  private Vector entries = new Vector();
  private Marquee description = new Marquee();
  private int blinkFrame = 0;

  public BuyPanel(int[] paramArrayOfInt)
  {
    super(TextLoader.localize("\u8d2d\u4e70"));

    if (paramArrayOfInt != null)
    {
      Entry localEntry = null;
      Item localItem = null;

      for (int i = 0; i < paramArrayOfInt.length; i++)
      {
        // Unknown ids are skipped, so row indexes follow the resolved items, not the input array.
        localItem = Resources.getItem(paramArrayOfInt[i]);

        if (localItem == null)
          continue;
        localEntry = new Entry();
        localEntry.item = localItem;

        localEntry.count = 0;
        this.entries.addElement(localEntry);
      }
    }
  }

  public BuyPanel(int[] paramArrayOfInt, boolean paramBoolean)
  {
    super(TextLoader.localize("\u8d2d\u4e70"));

    if (paramArrayOfInt != null)
    {
      Entry localEntry = null;
      Item localItem = null;

      for (int i = 0; i < paramArrayOfInt.length; i++)
      {
        localItem = Resources.getItem(paramArrayOfInt[i]);

        if (localItem == null)
          continue;
        localEntry = new Entry();
        localEntry.item = localItem;

        localEntry.count = 0;
        this.entries.addElement(localEntry);
      }
    }
  }

  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    GameUtil.drawFrame(paramGraphics, paramInt1 + 3 - 10, paramInt2 + height - 3 - description.height - 8, description.width + 20, description.height + 18);

    this.blinkFrame = ((this.blinkFrame + 1) % 20);
    GameUtil.tileImage(paramGraphics, Resources.imageLogo, 0, paramInt1, paramInt2, width, GameUtil.fontHeight);

    TextDraw.drawOutlinedText(paramGraphics, 3149574, 13487565, new StringBuffer().append(TextLoader.localize("\u62e5\u6709\u91d1\u94b1:")).append(WorldScreen.instance.gold).toString(), paramInt1 + width / 2, paramInt2, 17);

    super.paintChildren(paramGraphics, paramInt1, paramInt2);
  }

  public final void layout()
  {
    int i = 3 + GameUtil.fontHeight;
    i += ColorBars.barCount;
    this.list.x = 3;
    this.list.y = i;
    this.list.width = (width - 6);
    this.list.height = (height - i - Marquee.gap - ColorBars.barCount);

    BuyPanel localInventoryPanel = this;

    Object localObject = null;

    for (int j = 0; j < localInventoryPanel.entries.size(); j++)
    {
      localObject = (Entry)localInventoryPanel.entries.elementAt(j);

      // The price column shows the full unit price.
      localInventoryPanel.list.addItem(((Entry)localObject).item.getName(), new StringBuffer().append("").append(((Entry)localObject).item.price).toString());
    }

    addChild(this.list);

    i += this.list.height;
    i += ColorBars.barCount;

    this.description.x = 3;
    this.description.y = i;
    this.description.width = (width - 6);
    this.description.height = Marquee.gap;

    updateDescription();
    addChild(this.description);
  }

  private Entry getSelectedItem()
  {
    int i = this.list.getSelectedIndex();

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
    this.description.update();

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
      Entry localObject1;
      if ((localObject1 = getSelectedItem()) == null)
        break;

      // Modal quantity picker: runs its own key and paint loop until bought or cancelled
      int j = (GameUtil.fontHeight + 2) * 3 + 6;
      int k = this.owner.x + (this.owner.width - 100) / 2;
      int m = this.owner.y + (this.owner.height - j) / 2;

      // Items of type 1 can be bought one at a time; all others up to 99.
      int maxQuantity = 99;
      if (localObject1.item.type == 1)
      {
        maxQuantity = 1;
      }

      int total = 0;
      long l = 0;
      int quantityy = 0;
      int blink = 0;
      int spare = 0;
      Graphics localGraphics = GameScreen.screenGraphics;
      while (true)
      {
        blink = (blink + 1) % 20;
        l = System.currentTimeMillis();

        switch (GameScreen.takeKey())
        {
        case -7:
          return false;
        case 52:
          if (--quantityy < 0)
            quantityy = 0;
          // The total is quantity times price, so 3 items at 40 cost 120.
          total = quantityy * localObject1.item.price;
          break;
        case 54:
          quantityy++;
          if (quantityy > maxQuantity)
            quantityy = maxQuantity;
          total = quantityy * localObject1.item.price;
          break;
        case 53:
        {
          int n = total;
          int i2 = quantityy;
          Entry localEntry = localObject1;
          Object localObject3 = null;
          // Zero quantity and too little gold both keep the picker open without buying.
          if (i2 == 0)
          {
            localObject3 = Boolean.FALSE;
          }
          else if (n > WorldScreen.instance.gold)
          {
            new MessagePopup(TextLoader.localize("\u94f6\u4e24\u4e0d\u8db3!"), 2000L).runModal();

            localObject3 = Boolean.FALSE;
          }
          else
          {
            Item localItem = localEntry.item;
            int i1;
            // Item checks run only after the gold check passes. A negative value is an error code
            // shown as a message.
            if ((i1 = WorldScreen.instance.addItemStack(localItem, i2)) < 0)
            {
              new MessagePopup(WorldScreen.errorText(i1), 2000L).runModal();

              localObject3 = Boolean.FALSE;
            }
            else
            {
              // Gold is deducted only after both checks pass.
              WorldScreen.instance.addGold(-n);

              new MessagePopup(TextLoader.localize("\u8d2d\u4e70\u6210\u529f!"), 2000L).runModal();
              localObject3 = Boolean.TRUE;
            }

          }

          if (!((Boolean)localObject3).booleanValue())
            break;
          // A successful purchase leaves the picker and returns false, so the panel stays open.
          return false;
        }
        }

        int i = m + 3;
        GameUtil.drawBorder(localGraphics, k - 8, i - 12, 100 + 16, j + 18);

        TextDraw.drawOutlinedText(localGraphics, 0, 16777215, localObject1.item.getName(), k + 50, i, 17);

        i += GameUtil.fontHeight + 2;
        TextDraw.drawOutlinedText(localGraphics, 3218182, 16769131, new StringBuffer().append(total).append(" ").append(TextLoader.localize("\u4e24")).toString(), k + 50, i, 17);

        i += GameUtil.fontHeight + 2;
        i += GameUtil.fontHeight / 2 + 1;

        // Quantity digits are drawn from imageFrame here; the sell picker uses imageBackground.
        GameUtil.drawNumber(localGraphics, Resources.imageFrame, quantityy, k + 50, i, 3);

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
