/*
 * Inventory page. layout places a list box above a detail marquee, and refreshItems refills the
 * list from the stacks WorldScreen.instance returns for the current tab. handleKey moves the
 * selection, switches tabs, or opens modal menus that use, inspect or discard the selected stack.
 * The items vector and the list box rows are kept in the same order, so the list's selected index
 * is used directly as an index into items, and each removal drops both. updateDetail reads that
 * shared index and is re-run after every change to the selection or the contents.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * Inventory screen with one tab per item category; the tab label string chooses which entry list
 * from WorldScreen.instance is shown.
 */
public final class ItemBagScreen extends BaseScreen {
   private ListBox itemList;
   private Vector items;
   private Marquee detailText;
   private static int detailHeight;
   private int tabIndex;
   private int tabWidth;
   private static final String[] tabNames;
   private static String[] useActionNames;
   private static String[] itemActionNames;

   public ItemBagScreen() {
      super(GameUtil.loadImage("/m_bag.png"), GameUtil.loadImage("/m_bag_s.png"));
      this.itemList = new ListBox();
      this.items = new Vector();
      this.detailText = new Marquee();
      this.tabIndex = 0;
      this.tabWidth = 0;
   }

   /**
    * refreshItems runs before the list is sized, so the entries exist before the list gets its
    * height; the detail box takes the detailHeight strip left below the list.
    */
   public final void layout() {
      int index = 0;
      // The top strip holds the tab names: one font line plus 3 pixels plus the bar height. With a
      // font height of 12 and 2 bars, the list starts at y = 17.
      int top = GameUtil.fontHeight + 3 + ColorBars.barCount;
      this.refreshItems();
      this.itemList.x = 3;
      this.itemList.y = top;
      this.itemList.width = this.width - 6;
      // The list ends one detailHeight (three font lines) plus the bar height above the bottom,
      // leaving room for the detail box.
      this.itemList.height = this.height - top - 3 - detailHeight - ColorBars.barCount;
      this.addChild(this.itemList);
      // The detail box starts one bar height below the list's bottom edge, matching the gap
      // reserved in the height sum above.
      top += this.itemList.height + ColorBars.barCount;
      this.detailText.x = 3;
      this.detailText.y = top;
      this.detailText.width = this.width - 6;
      this.detailText.height = detailHeight;
      this.addChild(this.detailText);
      this.updateDetail();
      // The inner width is split evenly over the three tabs and any remainder is dropped. A page
      // width of 176 gives (176 - 6) / 3 = 56 pixels per tab.
      this.tabWidth = (this.width - 6) / tabNames.length;
   }

   private void refreshItems() {
      // Clears the current vector and both list states before fetching. If the tab name matches
      // none of the three branches, items stays this emptied vector and the list shows no rows.
      this.items.removeAllElements();
      this.itemList.clear();
      this.itemList.reset();
      Object unusedRef = null;
      // The branch is chosen by comparing the tab's localized name rather than tabIndex, so the
      // order of tabNames can change without editing this chain.
      if(tabNames[this.tabIndex].equals(TextLoader.localize("\u836f"))) {
         this.items = WorldScreen.instance.consumableStacks();
      } else if(tabNames[this.tabIndex].equals(TextLoader.localize("\u88c5\u5907"))) {
         this.items = WorldScreen.instance.equippableStacks();
      } else if(tabNames[this.tabIndex].equals(TextLoader.localize("\u7279\u6b8a"))) {
         // Passes 10 to stacksOfType; only that tab's call takes an argument.
         this.items = WorldScreen.instance.stacksOfType(10);
      }

      // Each row shows the item name on the left and the stack count as the right-hand text, in
      // the same order as items.
      for(int i = 0; i < this.items.size(); ++i) {
         Entry entry = (Entry)this.items.elementAt(i);
         this.itemList.addItem(entry.item.getName(), String.valueOf(entry.count));
      }

      // The list was just reset, so the detail text is recomputed for the new selection, or
      // cleared when the tab is empty.
      this.updateDetail();
   }

   public final void paint(Graphics g, int left, int top) {
      GameUtil.drawRibbon(g, left, top + 3, this.width, GameUtil.fontHeight);
      int first = 0;
      int tabX = left + 3;

      // Inactive tabs are drawn in white first, then the active one is drawn in yellow on its own,
      // centred in its slot.
      for(int tab = first; tab < tabNames.length; ++tab) {
         // The active tab is skipped here so that it is drawn only once, in the highlight colour
         // below.
         if(tab != this.tabIndex) {
            g.setColor(16777215);
            g.drawString(tabNames[tab], tabX + this.tabWidth / 2, top + 3, Graphics.TOP|Graphics.HCENTER);
         }

         tabX += this.tabWidth;
      }

      g.setColor(16768512);
      // The x position is the centre of the active tab's slot. With left = 0, tabWidth = 56 and
      // tabIndex = 1, this is 3 + 56 + 28 = 87.
      g.drawString(tabNames[this.tabIndex], left + 3 + this.tabWidth * this.tabIndex + this.tabWidth / 2, top + 3, Graphics.TOP|Graphics.HCENTER);
      // The frame around the detail box extends 8 pixels past the page on each side and sits just
      // above the bottom edge.
      GameUtil.drawFrame(g, left - 8, top + this.height - this.detailText.height - 6 - 8, this.width + 16, this.detailText.height + 20);
      super.paintChildren(g, left, top);
   }

   public final boolean handleKey(int keyCode, int heldKey) {
      ScrollList actionMenu = null;
      String action = null;
      Entry entry = null;
      // The marquee is advanced on every key event before the key is handled, so it scrolls even
      // when no key matches.
      this.detailText.update();
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         this.itemList.selectPrevious();
         this.updateDetail();
         break;
      case Canvas.KEY_NUM4:
         // Moving left wraps around: from tab 0 with three tabs, (0 - 1 + 3) % 3 = 2.
         this.tabIndex = (this.tabIndex - 1 + tabNames.length) % tabNames.length;
         this.refreshItems();
         break;
      case Canvas.KEY_NUM5:
         // On an empty tab, the select key does nothing.
         if(this.items.size() != 0) {
            Object unusedMenu = null;
            if(tabNames[this.tabIndex].equals(TextLoader.localize("\u836f"))) {
               // The first tab gets the four-entry menu that includes the use action. The third
               // tab opens no menu at all, and any other tab gets the three-entry menu without
               // use.
               actionMenu = new ScrollList(useActionNames, 4, 1, true);
            } else {
               if(tabNames[this.tabIndex].equals(TextLoader.localize("\u7279\u6b8a"))) {
                  break;
               }

               actionMenu = new ScrollList(itemActionNames, 4, 1, true);
            }

            actionMenu.runModal();
            // A nonzero result counts as leaving the menu, and nothing else happens.
            if(actionMenu.getResult() != 0) {
               break;
            }

            action = actionMenu.getSelectedText();
            // The use action can only be reached from the first tab, because itemActionNames does
            // not contain that string.
            if(action.equals(TextLoader.localize("\u4f7f\u7528"))) {
               int selected = this.itemList.getSelectedIndex();
               entry = null;
               if(selected >= 0 && selected < this.items.size()) {
                  entry = (Entry)this.items.elementAt(selected);
               }

               Object unusedTarget = null;
               ScrollList targetMenu;
               // When singleTarget is false the only choice offered is the single "all" target;
               // otherwise one entry per party member shows HP and MP.
               if(!((SkillEffect)entry.item).singleTarget) {
                  targetMenu = new ScrollList(new String[]{TextLoader.localize("\u5168\u90e8")}, 4, 1, true);
               } else {
                  // Row i of the target menu describes party[i]; this order is what lets
                  // getSelectedIndex be used as a party index further down.
                  String[] targetNames = new String[WorldScreen.instance.party.length];

                  for(int i = 0; i < targetNames.length; ++i) {
                     Player2 member = WorldScreen.instance.party[i];
                     targetNames[i] = member.name + "\n";
                     targetNames[i] = targetNames[i] + TextLoader.localize("\u547d") + ":" + member.getHp() + "/" + member.getMaxHp() + "\n";
                     targetNames[i] = targetNames[i] + TextLoader.localize("\u6cd5") + ":" + member.getMp() + "/" + member.getMaxMp();
                  }

                  targetMenu = new ScrollList(targetNames, 4, 1, true);
               }

               targetMenu.runModal();
               // The count is decremented before the effect is applied. When the count reaches
               // zero, the stack leaves the list, items and the world, but the entry reference is
               // kept so its effect can still be applied.
               if(targetMenu.getResult() == 0) {
                  --entry.count;
                  if(entry.count > 0) {
                     this.itemList.setItem(selected, entry.item.getName(), String.valueOf(entry.count));
                  } else {
                     this.itemList.removeItem(selected);
                     this.items.removeElement(entry);
                     WorldScreen.instance.removeStack(entry);
                     this.updateDetail();
                  }

                  // The choice between all members and one member is made by comparing the
                  // selected text with the same localized string used to build the single-entry
                  // menu.
                  if(targetMenu.getSelectedText().equals(TextLoader.localize("\u5168\u90e8"))) {
                     for(int i = 0; i < WorldScreen.instance.party.length; ++i) {
                        Player2 member = WorldScreen.instance.party[i];
                        ((SkillEffect)entry.item).applyEffect(member);
                     }
                  } else {
                     Player2 target = WorldScreen.instance.party[targetMenu.getSelectedIndex()];
                     ((SkillEffect)entry.item).applyEffect(target);
                  }
               }
            } else if(action.equals(TextLoader.localize("\u4e22\u5f03"))) {
               this.discardSelected();
            } else if(action.equals(TextLoader.localize("\u8be6\u7ec6"))) {
               int selected = this.itemList.getSelectedIndex();
               entry = null;
               if(selected >= 0 && selected < this.items.size()) {
                  entry = (Entry)this.items.elementAt(selected);
               }

               // The description dialog is shown in a panel that reuses the owner's image as its
               // background and runs modally until it is closed.
               if(entry.item != null) {
                  Dialog2 info = new Dialog2(entry.item.getName(), entry.item.describe());
                  Panel panel = new Panel(info, GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
                  panel.image = this.owner.image;
                  panel.runModal();
               }
            }
         }
         break;
      case Canvas.KEY_NUM6:
         // Moving right wraps around: from tab 2, (2 + 1 + 3) % 3 = 0. Adding the length has no
         // effect in this direction.
         this.tabIndex = (this.tabIndex + 1 + tabNames.length) % tabNames.length;
         this.refreshItems();
         break;
      case Canvas.KEY_NUM8:
         this.itemList.selectNext();
         this.updateDetail();
      }

      // Every key path returns false, including tab switches and item use.
      return false;
   }

   /**
    * Removes the whole stack whatever its count, taking it from items, the world and the list, in
    * that order, before the detail text is refreshed.
    */
   private void discardSelected() {
      int selected = this.itemList.getSelectedIndex();
      if(selected >= 0 && selected < this.items.size()) {
         Entry entry = (Entry)this.items.elementAt(selected);
         this.items.removeElement(entry);
         WorldScreen.instance.removeStack(entry);
         this.itemList.removeItem(selected);
         this.updateDetail();
         // a discarded item of type 5 is also taken off whoever has it equipped in slot 4
         if(entry.item.type == 5) {
            for(int i = 0; i < WorldScreen.instance.party.length; ++i) {
               Player2 member = WorldScreen.instance.party[i];
               Item equipped = member.getEquipment((byte)4);
               // Equipment is matched by item id, so a member holding any item with that id in
               // slot 4 loses it.
               if(equipped != null && equipped.getId() == entry.item.getId()) {
                  member.unequip(4);
               }
            }
         }
      }

   }

   /**
    * An out-of-range selection, such as on an empty list, leaves entry null and blanks the detail
    * text.
    */
   private void updateDetail() {
      int selected = this.itemList.getSelectedIndex();
      Entry entry = null;
      if(selected >= 0 && selected < this.items.size()) {
         entry = (Entry)this.items.elementAt(selected);
      }

      if(entry != null) {
         this.detailText.setText(entry.item.describe());
      } else {
         this.detailText.setText("");
      }

   }

   public final void onShow() {
      // The list is rebuilt each time the page is shown, so changes made elsewhere to the world's
      // stacks are picked up.
      this.refreshItems();
   }

   public final void onHide() {
   }

   static {
      // Runs once at class load: the detail strip is three font lines tall, and the tab and action
      // names are localized at this point rather than at each use.
      detailHeight = GameUtil.fontHeight * 3;
      tabNames = new String[]{TextLoader.localize("\u836f"), TextLoader.localize("\u88c5\u5907"), TextLoader.localize("\u7279\u6b8a")};
      // The first tab's menu has four actions, including use. itemActionNames holds three, without
      // use, in a different order.
      useActionNames = new String[]{TextLoader.localize("\u4f7f\u7528"), TextLoader.localize("\u8be6\u7ec6"), TextLoader.localize("\u4e22\u5f03"), TextLoader.localize("\u8fd4\u56de")};
      itemActionNames = new String[]{TextLoader.localize("\u8be6\u7ec6"), TextLoader.localize("\u8fd4\u56de"), TextLoader.localize("\u4e22\u5f03")};
   }
}
