/*
 * Shows a shop list built from item ids, with the player's gold on a ribbon at the top and a
 * scrolling description of the selected row below. Keys 2 and 8 move the selection and refresh the
 * description. Key 5 opens a modal quantity picker that runs its own input and drawing loop on the
 * shared screen graphics until a purchase succeeds or key -7 leaves it. A purchase checks gold
 * first, then adds the stack to the world inventory, and deducts the total only after that. The
 * entries vector and the list rows are filled in the same order, so a list index picks the
 * matching entry.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BuyPanel extends BaseScreen
{
  private ListBox list = new ListBox();
  private Vector entries = new Vector();
  private Marquee description = new Marquee();
  private int blinkFrame = 0;

  /**
   * Ids for which Resources.getItem returns null are skipped, so entries can be shorter than ids,
   * and a null array leaves the shop empty; each entry starts with count 0.
   */
  public BuyPanel(int[] ids)
  {
    super(TextLoader.localize("\u8d2d\u4e70"));

    if (ids != null)
    {
      Entry entry = null;
      Item item = null;

      for (int i = 0; i < ids.length; i++)
      {
        item = Resources.getItem(ids[i]);

        if (item == null)
          continue;
        entry = new Entry();
        entry.item = item;

        entry.count = 0;
        this.entries.addElement(entry);
      }
    }
  }

  /**
   * Fills entries exactly as the one-argument constructor does.
   */
  public BuyPanel(int[] ids, boolean inBattle)
  {
    super(TextLoader.localize("\u8d2d\u4e70"));

    if (ids != null)
    {
      Entry entry = null;
      Item item = null;

      for (int i = 0; i < ids.length; i++)
      {
        item = Resources.getItem(ids[i]);

        if (item == null)
          continue;
        entry = new Entry();
        entry.item = item;

        entry.count = 0;
        this.entries.addElement(entry);
      }
    }
  }

  public final void paint(Graphics g, int x, int y)
  {
    // Layout puts the description's bottom at height, so this frame starts 11 pixels above
    // description.y; since description.x is 3, x + 3 - 10 and the extra 20 width give it a
    // 10-pixel margin on each side.
    GameUtil.drawFrame(g, x + 3 - 10, y + height - 3 - description.height - 8, description.width + 20, description.height + 18);

    this.blinkFrame = ((this.blinkFrame + 1) % 20);
    GameUtil.tileImage(g, Resources.imageRibbonTile, Sprite.TRANS_NONE, x, y, width, GameUtil.fontHeight);

    // The gold total is centred on the ribbon tiled across the top row, one font height tall.
    TextDraw.drawOutlinedText(g, 3149574, 13487565, new StringBuffer().append(TextLoader.localize("\u62e5\u6709\u91d1\u94b1:")).append(WorldScreen.instance.gold).toString(), x + width / 2, y, Graphics.TOP|Graphics.HCENTER);

    super.paintChildren(g, x, y);
  }

  public final void layout()
  {
    // With height 200, fontHeight 12, barCount 2 and standardHeight 40, top becomes 17, the list
    // gets 200 - 17 - 40 - 2 = 141 pixels, and the description starts at 17 + 141 + 2 = 160 and
    // ends exactly at 200.
    int top = 3 + GameUtil.fontHeight;
    top += ColorBars.barCount;
    this.list.x = 3;
    this.list.y = top;
    this.list.width = (width - 6);
    this.list.height = (height - top - Marquee.standardHeight - ColorBars.barCount);

    Entry entry = null;

    for (int j = 0; j < this.entries.size(); j++)
    {
      entry = (Entry)this.entries.elementAt(j);

      // Each row shows the item name and its full unit price, appended in entries order so that
      // row index equals entry index.
      this.list.addItem(entry.item.getName(), new StringBuffer().append("").append(entry.item.price).toString());
    }

    addChild(this.list);

    top += this.list.height;
    top += ColorBars.barCount;

    this.description.x = 3;
    this.description.y = top;
    this.description.width = (width - 6);
    this.description.height = Marquee.standardHeight;

    // Shows the text of the entry selected at start, or clears it when the shop is empty.
    updateDescription();
    addChild(this.description);
  }

  private Entry getSelectedItem()
  {
    int index = this.list.getSelectedIndex();

    // Returns null when the shop is empty or the list index falls outside entries, so callers
    // never index past the vector.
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
    // The marquee advances one step on each call, whatever the key.
    this.description.update();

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
      if ((entry = getSelectedItem()) == null)
        break;

      // Modal quantity picker: runs its own key and paint loop until bought or cancelled
      int boxHeight = (GameUtil.fontHeight + 2) * 3 + 6;
      int boxX = this.owner.x + (this.owner.width - 100) / 2;
      int boxY = this.owner.y + (this.owner.height - boxHeight) / 2;

      // Items of type 1 can be bought one at a time; every other type caps at 99.
      int maxQuantity = 99;
      if (entry.item.type == 1)
      {
        maxQuantity = 1;
      }

      int total = 0;
      long frameStart = 0;
      int quantity = 0;
      int blink = 0;
      int spare = 0;
      Graphics g = GameScreen.screenGraphics;
      while (true)
      {
        blink = (blink + 1) % 20;
        frameStart = System.currentTimeMillis();

        // Key -7 leaves both the picker and handleKey without buying; like every other path here
        // it returns false.
        switch (GameScreen.takeKey())
        {
        case -7:
          return false;
        case Canvas.KEY_NUM4:
          // Quantity never drops below 0, and total is recomputed only when quantity changes:
          // price 30 and quantity 3 give 90.
          if (--quantity < 0)
            quantity = 0;
          total = quantity * entry.item.price;
          break;
        case Canvas.KEY_NUM6:
          quantity++;
          if (quantity > maxQuantity)
            quantity = maxQuantity;
          total = quantity * entry.item.price;
          break;
        case Canvas.KEY_NUM5:
        {
          Object bought = null;
          // Confirming zero, lacking gold, or a negative addItemStack result all set FALSE, which
          // breaks out of the inner switch and keeps the picker running.
          if (quantity == 0)
          {
            bought = Boolean.FALSE;
          }
          else if (total > WorldScreen.instance.gold)
          {
            new MessagePopup(TextLoader.localize("\u94f6\u4e24\u4e0d\u8db3!"), 2000L).runModal();

            bought = Boolean.FALSE;
          }
          else
          {
            Item item = entry.item;
            int result;
            if ((result = WorldScreen.instance.addItemStack(item, quantity)) < 0)
            {
              new MessagePopup(WorldScreen.errorText(result), 2000L).runModal();

              bought = Boolean.FALSE;
            }
            else
            {
              // Gold is deducted only after addItemStack succeeded, so a failed add leaves gold
              // untouched.
              WorldScreen.instance.addGold(-total);

              new MessagePopup(TextLoader.localize("\u8d2d\u4e70\u6210\u529f!"), 2000L).runModal();
              bought = Boolean.TRUE;
            }

          }

          if (!((Boolean)bought).booleanValue())
            break;
          return false;
        }
        }

        // The popup is redrawn every frame, centred on the owner: name, then total cost, then the
        // quantity between two arrows.
        int textY = boxY + 3;
        GameUtil.drawBorder(g, boxX - 8, textY - 12, 100 + 16, boxHeight + 18);

        TextDraw.drawOutlinedText(g, 0, 16777215, entry.item.getName(), boxX + 50, textY, Graphics.TOP|Graphics.HCENTER);

        textY += GameUtil.fontHeight + 2;
        TextDraw.drawOutlinedText(g, 3218182, 16769131, new StringBuffer().append(total).append(" ").append(TextLoader.localize("\u4e24")).toString(), boxX + 50, textY, Graphics.TOP|Graphics.HCENTER);

        textY += GameUtil.fontHeight + 2;
        textY += GameUtil.fontHeight / 2 + 1;

        // Quantity digits are drawn from imageBigNumbers here; the sell picker uses imageNumbers.
        GameUtil.drawNumber(g, Resources.imageBigNumbers, quantity, boxX + 50, textY, Graphics.HCENTER|Graphics.VCENTER);

        // blink / 4 runs from 0 to 4, so the arrows sway up to 4 pixels outward and back every 20
        // frames.
        GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_NONE, boxX + 3 + 5 - blink / 4, textY, Graphics.VCENTER|Graphics.LEFT);

        GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, boxX + 100 - 3 - 5 + blink / 4, textY, Graphics.VCENTER|Graphics.RIGHT);

        GameScreen.instance.flushGraphics();

        // Paces the loop at about 33 ms a frame: a frame that took 10 ms sleeps 23 ms, and one
        // that took 40 ms still sleeps the 5 ms minimum.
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
