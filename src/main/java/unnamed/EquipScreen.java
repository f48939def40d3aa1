/*
 * Shows the equipment of one party member: the hero sprite with arrows for switching heroes, one
 * row per equipment slot, six stat numbers, and a one-line description of the item in the selected
 * slot. handleKey moves the slot and hero cursors and runs a modal menu. Choosing to equip runs
 * its own key loop with a candidate list and a comparison dialog, and that loop repaints the
 * screen itself at about 30 frames a second. onShow must run before painting because drawStats
 * draws the icons it loads, and onHide drops them again.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EquipScreen extends BaseScreen
{
   /**
    * Height of one slot row. It starts at the font height and is raised in onShow to the first
    * slot icon's height if that is taller.
    */
   private int itemHeight = GameUtil.fontHeight;

   private Image[] slotIcons = null;
   private int rowHeight = 0;
   private int heroIndex = 0;
   private int slotIndex = 0;
   private Image atkIcon = null;
   private Image defIcon = null;
   private Image comboIcon = null;
   private Image critIcon = null;
   private Image fanIcon = null;
   private Image helpIcon = null;

   private RichTextLabel infoBox = new RichTextLabel();
   /**
    * Counter cycling 0 to 19. It sets the arrow offset in paint and also advances while the equip
    * list is open.
    */
   private int frame = 0;
   public Image background = null;

   private static int slotGap;
   private static String[] menuItems;

   static
   {
      // Slot rows and their gaps share 107 pixels. With 5 slots and a font height of 12, this
      // gives (107 - 60) / 5 = 9, rounded down by integer division.
      slotGap = (107 - Player2.slotCount.length*GameUtil.fontHeight) / Player2.slotCount.length;
      // handleKey recognises the chosen entry by comparing it against these same localized texts,
      // so both places must use identical strings.
      menuItems = new String[] {TextLoader.localize("装备"), TextLoader.localize("卸下"), TextLoader.localize("详细"), TextLoader.localize("返回")};
      String[] s = {TextLoader.localize("装备"), TextLoader.localize("详细"), TextLoader.localize("返回")};
   }

   public EquipScreen()
   {
      super(GameUtil.loadImage("/m_equip.png"), GameUtil.loadImage("/m_equip_s.png"));
   }

   public final void layout()
   {
      // The info box is one text row high and sits at the bottom with a 3-pixel margin on each
      // side; refreshInfo fills it at once.
      this.rowHeight = GameUtil.fontHeight;
      this.infoBox.x = 3;
      this.infoBox.y = this.height - this.rowHeight - 1;
      this.infoBox.width = this.width - 6;
      this.infoBox.height = this.rowHeight;
      addChild(this.infoBox);
      refreshInfo();
   }

   public final void paint(Graphics g, int offsetX, int offsetY)
   {
      // Nothing is drawn while the selected party entry is empty.
      Player2 member = WorldScreen.instance.party[this.heroIndex];
      if (member == null)
         return;
      int x = offsetX;
      int y = offsetY;
      Player2 hero;
      if ((hero = WorldScreen.instance.party[heroIndex]) != null)
      {
         // The arrows are pushed 5 pixels inward for the first 10 of every 20 frames, so they bob
         // while the screen repaints.
         frame = (frame + 1) % 20;
         int offset = frame < 10 ? 5 : 0;
         int drawY = y + 90 - GameUtil.fontHeight - 2;
         hero.draw(g, x + hero.width, drawY);
         // Arrows appear only when there is more than one party member to switch to.
         if (WorldScreen.instance.party.length > 1)
         {
            g.drawImage(Resources.imageArrows, 3 + x + offset, drawY, Graphics.BOTTOM|Graphics.LEFT);
            GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, 3 + x + 90 - offset, drawY, Graphics.BOTTOM|Graphics.RIGHT);
         }
      }
      // Slot rows sit to the right of the 90-pixel hero area and start one gap below the top.
      int slotX = offsetX + 90 + 1;
      int slotY = offsetY + slotGap + 3;
      int slotWidth = this.width - 90 - 2 - 3;
      Item[] equipped = member.getEquipped();
      for (int i = 0; i < Player2.slotCount.length; i++)
      {
         // The selected row is drawn 10 pixels further left and in its own text colour. An
         // equipped item shows its name centred in the row, and an empty slot shows its icon if
         // one is loaded.
         if (this.slotIndex == i)
         {
            GameUtil.drawRibbon(g, slotX - 10, slotY, slotWidth, this.itemHeight);
            g.setColor(16776960);
            if (equipped[i] != null)
            {
               g.drawString(equipped[i].getName(), slotX - 10 + slotWidth / 2 - GameUtil.smallFont.stringWidth(equipped[i].getName()) / 2, slotY, Graphics.TOP|Graphics.LEFT);
            }
            else if ((this.slotIcons != null) && (this.slotIcons[i] != null))
            {
               g.drawImage(this.slotIcons[i], slotX - 10, slotY, Graphics.TOP|Graphics.LEFT);
            }
         }
         else
         {
            GameUtil.drawRibbon(g, slotX, slotY, slotWidth, this.itemHeight);
            g.setColor(16777215);
            if (equipped[i] != null)
            {
               g.drawString(equipped[i].getName(), slotX + slotWidth / 2 - GameUtil.smallFont.stringWidth(equipped[i].getName()) / 2, slotY, Graphics.TOP|Graphics.LEFT);
            }
            else if ((this.slotIcons != null) && (this.slotIcons[i] != null))
            {
               g.drawImage(this.slotIcons[i], slotX, slotY, Graphics.TOP|Graphics.LEFT);
            }
         }
         slotY += this.itemHeight + slotGap;
      }
      // Stats, the info ribbon and then the children are drawn last, so they lie on top of the
      // slots.
      drawStats(g, member, offsetX, offsetY);
      GameUtil.drawRibbon(g, offsetX + 3, offsetY + this.height - this.infoBox.height, this.width - 6, this.infoBox.height);
      paintChildren(g, offsetX, offsetY);
   }

   /**
    * Lays six stats out in a grid of two columns and three rows. The left column starts 4 pixels
    * in and the right column at half the inner width. Each number is drawn just right of its icon,
    * centred on the icon's height. Rows are placed by adding the heights of the icons above them,
    * so every icon must be loaded.
    */
   private void drawStats(Graphics g, Player2 member, int offsetX, int offsetY)
   {
      if (member == null)
         return;
      int w = this.width - 8;
      GameUtil.drawFrame(g, offsetX - 7, offsetY + 124 - GameUtil.fontHeight, w + 20, this.height - 108 - GameUtil.fontHeight);
      int px = offsetX + 4;
      int py = offsetY + 134 - GameUtil.fontHeight - 2 + 1;
      g.drawImage(this.atkIcon, px, py, Graphics.TOP|Graphics.LEFT);
      px += this.atkIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getPowerTotal(), px, py + this.atkIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
      int py2 = offsetY + 134 - GameUtil.fontHeight - 2 + 1;
      px = offsetX + w / 2 + 4;
      g.drawImage(this.defIcon, px, py2, Graphics.TOP|Graphics.LEFT);
      px += this.defIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getSpeed(), px, py2 + this.defIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
      // The second row starts one attack-icon height lower.
      py2 = offsetY + 134 - GameUtil.fontHeight - 2 + 1 + this.atkIcon.getHeight();
      px = offsetX + 4;
      g.drawImage(this.comboIcon, px, py2, Graphics.TOP|Graphics.LEFT);
      px += this.comboIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getComboRate(), px, py2 + this.comboIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
      py2 = offsetY + 134 - GameUtil.fontHeight - 2 + 1 + this.atkIcon.getHeight();
      px = offsetX + w / 2 + 4;
      g.drawImage(this.critIcon, px, py2, Graphics.TOP|Graphics.LEFT);
      px += this.critIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getCritChance(), px, py2 + this.critIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
      // The third row adds the combo icon's height as well.
      py2 = offsetY + 134 - GameUtil.fontHeight - 2 + 1 + this.atkIcon.getHeight() + this.comboIcon.getHeight();
      px = offsetX + 4;
      g.drawImage(this.fanIcon, px, py2, Graphics.TOP|Graphics.LEFT);
      px += this.fanIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getCounterRate(), px, py2 + this.fanIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
      py2 = offsetY + 134 - GameUtil.fontHeight - 2 + 1 + this.atkIcon.getHeight() + this.comboIcon.getHeight();
      px = offsetX + w / 2 + 4;
      g.drawImage(this.helpIcon, px, py2, Graphics.TOP|Graphics.LEFT);
      px += this.helpIcon.getWidth();
      GameUtil.drawNumber(g, Resources.imageNumbers, member.getAssistRate(), px, py2 + this.helpIcon.getHeight() / 2, Graphics.VCENTER|Graphics.LEFT);
   }

   /**
    * Returns false for every key. The current hero is advanced once per key event before the key
    * is acted on.
    */
   public final boolean handleKey(int key, int heldKey)
   {
      Unit hero = WorldScreen.instance.party[this.heroIndex];
      hero.advance();
      switch (key)
      {
         // KEY_NUM5 opens the action menu, KEY_NUM2 and KEY_NUM8 move through the slots, and
         // KEY_NUM4 and KEY_NUM6 cycle through the heroes.
         case Canvas.KEY_NUM5:
            // The menu runs modally. Only a result of 0 acts on the selected text; any other
            // result leaves the screen as it was.
            ScrollList menu = new ScrollList(menuItems, 4, 1, true);
            menu.runModal();
            if (menu.getResult() == 0)
            {
               String choice = menu.getSelectedText();
               if (choice.equals(TextLoader.localize("装备")))
               {
                  Player2 member = WorldScreen.instance.party[this.heroIndex];
                  byte slot = Player2.slotIds[this.slotIndex];
                  // Candidates are the stacks that fit this member and slot. Empty stacks are
                  // filtered out, and if none are left a popup appears instead of a list.
                  Vector candidates = WorldScreen.instance.stacksFor(member, slot);
                  Vector filtered = null;
                  if ((filtered = Player2.filterEmpty(candidates)) == null || filtered.size() == 0)
                  {
                     new MessagePopup(TextLoader.localize("无可选装备!"), 2000).runModal();
                  }
                  else
                  {
                     ListBox listBox = new ListBox();
                     // Names are added in the same order as filtered, so a list index maps
                     // directly to an Entry in filtered.
                     for (int i = 0; i < filtered.size(); i++)
                     {
                        Entry candidate = (Entry)filtered.elementAt(i);
                        listBox.addItem(candidate.item.getName(), null);
                     }
                     // The list sits beside the hero area and is five rows high.
                     listBox.x = (this.owner.x + 90);
                     listBox.y = (this.owner.y + 20 + 3);
                     listBox.width = (this.width - 90 - 3);
                     listBox.height = GameUtil.fontHeight * 5;
                     // The initially selected candidate is shown at once, and text holds its
                     // comparison against the item now in the selected slot.
                     Entry chosen = (Entry)filtered.elementAt(listBox.getSelectedIndex());
                     showInfo(chosen.item);
                     String text = chosen.item.describeChange(selectedItem());
                     Graphics g = GameScreen.screenGraphics;
                     long frameStart = 0L;
                     int left = this.owner.x;
                     int top = this.owner.y + 20;

                     // browse the candidates until one is confirmed or the list is cancelled
                     selecting:
                     while (true)
                     {
                        // Each pass reads one key, handles it, repaints the whole screen and
                        // sleeps so that a pass takes about 33 ms. Work taking 10 ms sleeps 23 ms,
                        // and any pass over 28 ms still sleeps 5 ms.
                        int listKey = GameScreen.takeKey();
                        frameStart = System.currentTimeMillis();
                        int dialogKey;
                        switch (listKey)
                        {
                           case Canvas.KEY_NUM5:
                              // Select opens the comparison dialog over the screen. Whatever
                              // happens in the dialog, the list is left afterwards through break
                              // selecting.
                              Dialog2 dialog = new Dialog2(new StringBuffer().append(TextLoader.localize("装备")).append(TextLoader.localize("对比")).toString(), text);
                              Panel dialogPanel = new Panel(dialog, GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
                              dialogPanel.image = this.background;
                              dialogPanel.show();
                              long dialogStart = 0L;
                              while (true)
                              {
                                 dialogStart = System.currentTimeMillis();
                                 dialogKey = GameScreen.takeKey();
                                 // Both the soft key (-6) and the select key (KEY_NUM5) confirm.
                                 // The checks below may reject the item, and in that case the
                                 // dialog closes without equipping anything.
                                 if ((dialogKey == -6) || (dialogKey == Canvas.KEY_NUM5))
                                 {
                                    Item need;
                                    // A kind-5 item is refused unless the member already holds the
                                    // item named by its requiredSkillId. If that item id does not resolve,
                                    // nothing is required.
                                    if ((chosen.item.type == 5) && ((need = Resources.getItem(((Weapon2)chosen.item).requiredSkillId)) != null) && (!member.hasLearned(need)))
                                    {
                                       new MessagePopup(new StringBuffer().append(member.name).append(TextLoader.localize("未习得")).append(need.getName()).toString(), -1).runModal();
                                       dialogPanel.hide();
                                       break;
                                    }
                                    // Types 2 to 4 take the level from the armour requirement and
                                    // type 1 from the weapon. Any other type keeps 0 and always
                                    // passes. For example, a requirement of 10 refuses a level-9
                                    // member.
                                    byte reqLevel = 0;
                                    if ((chosen.item.type == 2) || (chosen.item.type == 3) || (chosen.item.type == 4))
                                       reqLevel = ((Armor)chosen.item).requiredLevel;
                                    if (chosen.item.type == 1)
                                       reqLevel = ((Weapon)chosen.item).getLevelReq();
                                    if (reqLevel > member.level)
                                    {
                                       new MessagePopup(new StringBuffer().append(member.name).append(TextLoader.localize("等级不够!")).toString(), -1).runModal();
                                       dialogPanel.hide();
                                       break;
                                    }
                                    // The entry is equipped only when both checks pass, and the
                                    // dialog then closes.
                                    member.equip(chosen);
                                    dialogPanel.hide();
                                    break;
                                 }
                                 else if (dialogKey == -7)
                                 {
                                    dialogPanel.hide();
                                    break;
                                 }
                                 else
                                 {
                                    // Other keys scroll the dialog text, then the dialog repaints
                                    // on the same 33 ms pacing as the list.
                                    if (dialogKey == Canvas.KEY_NUM2)
                                       dialog.textView.scrollUp();
                                    else if (dialogKey == Canvas.KEY_NUM8)
                                       dialog.textView.scrollDown();
                                    dialogPanel.paint(g);
                                    GameScreen.instance.flushGraphics();
                                    GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - dialogStart)));
                                 }
                              }
                              break selecting;
                           // -7 leaves the list without equipping anything.
                           case -7:
                              break selecting;
                           // Moving the selection refreshes both the info box and the comparison
                           // text, so the dialog always compares the highlighted candidate.
                           case Canvas.KEY_NUM2:
                              listBox.selectPrevious();
                              chosen = (Entry)filtered.elementAt(listBox.getSelectedIndex());
                              showInfo(chosen.item);
                              text = chosen.item.describeChange(selectedItem());
                              break;
                           case Canvas.KEY_NUM8:
                              listBox.selectNext();
                              chosen = (Entry)filtered.elementAt(listBox.getSelectedIndex());
                              showInfo(chosen.item);
                              text = chosen.item.describeChange(selectedItem());
                              break;
                           default:
                        }
                        // The member keeps animating while the list holds the screen.
                        member.advance();
                        // Redraws the background without its top 20 pixels, anchored at the
                        // bottom-right corner, before the hero, stats, list and info line are
                        // drawn over it.
                        if (this.background != null)
                           GameUtil.drawImageRegion(g, this.background, 0, 20, this.background.getWidth(), this.background.getHeight() - 20, Sprite.TRANS_NONE, left + this.width, top + this.height, Graphics.BOTTOM|Graphics.RIGHT);
                        Player2 current;
                        if ((current = WorldScreen.instance.party[this.heroIndex]) != null)
                        {
                           this.frame = ((this.frame + 1) % 20);
                           int drawY = top + 90 - GameUtil.fontHeight - 2;
                           current.draw(g, left + current.width, drawY);
                        }
                        drawStats(g, WorldScreen.instance.party[this.heroIndex], left, top);
                        listBox.paint(g, listBox.x, listBox.y);
                        GameUtil.drawRibbon(g, left + 3, top + this.height - this.infoBox.height, this.width - 6, this.infoBox.height);
                        paintChildren(g, left, top);
                        GameScreen.instance.flushGraphics();
                        GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                     }
                     // Once the list closes, the info box goes back to describing the item in the
                     // selected slot.
                     refreshInfo();
                  }
               }
               else if (choice.equals(TextLoader.localize("卸下")))
               {
                  // After removal, the info line is refreshed and becomes empty if the slot now
                  // holds nothing.
                  WorldScreen.instance.party[this.heroIndex].unequip(this.slotIndex);
                  refreshInfo();
               }
               else if (choice.equals(TextLoader.localize("详细")))
               {
                  Item it;
                  // Details opens a dialog only for an occupied slot; for an empty slot it does
                  // nothing.
                  if ((it = WorldScreen.instance.party[this.heroIndex].getEquipment((byte)this.slotIndex)) != null)
                  {
                     Dialog2 dialog = new Dialog2(it.getName(), it.describe());
                     Panel panel = new Panel(dialog, GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
                     panel.image = this.owner.image;
                     panel.runModal();
                  }
               }
            }
            break;
         case Canvas.KEY_NUM2:
            // Moves up with wrap-around: from slot 0 with 5 slots, (0 - 1 + 5) % 5 = 4.
            this.slotIndex = ((this.slotIndex - 1 + Player2.slotCount.length) % Player2.slotCount.length);
            refreshInfo();
            break;
         case Canvas.KEY_NUM8:
            // Moves down with wrap-around: from slot 4 with 5 slots, (4 + 1 + 5) % 5 = 0.
            this.slotIndex = ((this.slotIndex + 1 + Player2.slotCount.length) % Player2.slotCount.length);
            refreshInfo();
            break;
         case Canvas.KEY_NUM6:
            // Heroes cycle only when the party has more than one member. The new hero is turned to
            // facing 0 in its stand pose, and the info line is refreshed.
            if (WorldScreen.instance.party.length > 1)
            {
               this.heroIndex = ((this.heroIndex + 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length);
               onHeroSelected(this.heroIndex);
               refreshInfo();
            }
            break;
         case Canvas.KEY_NUM4:
            if (WorldScreen.instance.party.length > 1)
            {
               this.heroIndex = ((this.heroIndex - 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length);
               onHeroSelected(this.heroIndex);
               refreshInfo();
            }
      }
      return false;
   }

   private static void onHeroSelected(int heroIndex)
   {
      // Indices outside the party are ignored.
      if ((heroIndex < 0) || (heroIndex >= WorldScreen.instance.party.length))
         return;
      Unit u;
      (u = WorldScreen.instance.party[heroIndex]).setFacing(0);
      u.setStandAnim(true);
   }

   public final void onShow()
   {
      onHeroSelected(this.heroIndex);
      PackedResources pak = PackedResources.get("/i.pak");
      // Five slot icons are loaded from the pack as /i1.png to /i5.png, one per index.
      this.slotIcons = new Image[5];
      for (int i = 0; i < this.slotIcons.length; i++)
         this.slotIcons[i] = pak.getImage(new StringBuffer().append("/i").append(i + 1).append(".png").toString());
      // Row height becomes the larger of the first icon's height and the font height, e.g. 16 for
      // a 16-pixel icon with a 12-pixel font. Without that icon, it stays at the font height.
      this.itemHeight = ((this.slotIcons[0] == null) ? GameUtil.fontHeight : Math.max(this.slotIcons[0].getHeight(), GameUtil.fontHeight));
      this.atkIcon = pak.getImage("/atk.png");
      this.defIcon = pak.getImage("/def.png");
      this.comboIcon = pak.getImage("/cobomimg.png");
      this.critIcon = pak.getImage("/crit.png");
      this.fanIcon = pak.getImage("/fanimg.png");
      this.helpIcon = pak.getImage("/helpImage.png");
   }

   public final void onHide()
   {
      // Drops the images while the screen is hidden. paint then shows empty slots without icons,
      // and onShow must run again before drawStats.
      this.slotIcons = null;
      this.atkIcon = (this.defIcon = this.comboIcon = this.critIcon = this.fanIcon = this.helpIcon = null);
   }

   private void refreshInfo()
   {
      showInfo(selectedItem());
   }

   private Item selectedItem()
   {
      // Item in the slot under the cursor, looked up through Player2.slotCount. Both the info line
      // and the comparison text start from it.
      return WorldScreen.instance.party[this.heroIndex].getEquipment(Player2.slotCount[this.slotIndex]);
   }

   private void showInfo(Item it)
   {
      // A null item clears the info line.
      if (it == null)
         this.infoBox.setText("");
      else
         this.infoBox.setText(it.describe());
   }
}
