/*
 * Lists the inventory stacks returned by WorldScreen.stacksOfType(6), each row showing name and
 * count, with a 40-pixel description box below that follows the selection. Key 5 stores the
 * selected stack's item, cast to SkillEffect, for getSelected and returns true. Key -7 also
 * returns true but leaves the stored selection as it was.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ItemPanel extends BaseScreen
{
  private Vector items = null;

  private ListBox list = new ListBox();
  private Marquee description = new Marquee();
  private SkillEffect selected = null;

  public ItemPanel()
  {
    super(TextLoader.localize("\u7269\u54c1"));
    items = WorldScreen.instance.stacksOfType(6);
  }

  public final SkillEffect getSelected()
  {
    // Stays null until key 5 is pressed on a non-empty list.
    return selected;
  }

  public final void paint(Graphics g, int x, int y)
  {
    GameUtil.drawFrame(g, x - 5, y + list.height - 5, width + 10, description.height + 20);

    super.paintChildren(g, x, y);
  }

  private void updateDescription()
  {
    // With no stacks the description keeps whatever text it already had.
    if (items.size() > 0)
    {
      Entry entry = (Entry)items.elementAt(list.getSelectedIndex());
      description.setText(entry.item.describe());
    }
  }

  public final void layout()
  {
    list.x = 3;
    list.y = 3;
    list.width = (width - 6);
    // Leaves room for the 40-pixel description, a barCount gap between list and description, and
    // 3-pixel margins top and bottom.
    list.height = (height - 6 - ColorBars.barCount - 40);

    Object unused = null;
    for (int i = 0; i < items.size(); i++)
    {
      Entry entry = (Entry)items.elementAt(i);

      list.addItem(entry.item.getName(), new StringBuffer().append("").append(entry.count).toString());
    }

    addChild(list);
    int top = 3 + list.height;
    int spare = 0;
    
    top += ColorBars.barCount;

    description.x = 3;
    description.y = top;
    description.width = (width - 6);
    description.height = 40;

    addChild(description);

    updateDescription();
  }

  public final boolean handleKey(int key, int heldKey)
  {
    // The description advances one scroll step on every key, even for keys that are ignored.
    description.update();

    switch (key)
    {
    case -7:
      return true;
    case Canvas.KEY_NUM2:
      list.selectPrevious();
      updateDescription();

      break;
    case Canvas.KEY_NUM8:
      list.selectNext();
      updateDescription();

      break;
    case Canvas.KEY_NUM5:
      // With an empty list this case falls through to default and returns false.
      if (items.size() > 0)
      {
        selected = (SkillEffect)((Entry)items.elementAt(list.getSelectedIndex())).item;
        return true;
      }

    default:
      return false;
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
