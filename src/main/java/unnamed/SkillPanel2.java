package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen listing the selected hero's active skills with level and exp percentage, followed by
 * passive charms.
 */
public final class SkillPanel2 extends BaseScreen {
   private int selectedTab = 0;
   private Image spriteSheet = null;
   private ListBox skillList = new ListBox();
   private RichTextLabel detailBox = new RichTextLabel();
   private int animFrame = 0;
   private static int rowHeight = GameUtil.fontHeight;
   private int rowSpacing;
   private Player2[] skills;

   static {
      String[] commandLabels = new String[]{TextLoader.localize("升级"), TextLoader.localize("返回")};
      String[] confirmLabels = new String[]{TextLoader.localize("是"), TextLoader.localize("否")};
   }

   public SkillPanel2() {
      super(GameUtil.loadImage("/m_skill.png"), GameUtil.loadImage("/m_skill_s.png"));
      String[] tabNames = new String[]{new StringBuffer().append(TextLoader.localize("主动")).append(TextLoader.localize("技能")).toString(), new StringBuffer().append(TextLoader.localize("被动")).append(TextLoader.localize("技能")).toString()};
      this.rowSpacing = 0;
      this.skills = null;
   }

   public final void layout() {
      int top = 53 + ColorBars.barCount;
      this.skillList.x = 3;
      this.skillList.y = top;
      this.skillList.width = this.width - 6;
      this.skillList.height = this.height - top - ColorBars.barCount - rowHeight;
      this.fillList();
      this.addChild(this.skillList);
      int detailTop = top + this.skillList.height + ColorBars.barCount;
      this.detailBox.x = 3;
      this.detailBox.y = detailTop - 3;
      this.detailBox.width = this.width - 6;
      this.detailBox.height = rowHeight;
      this.addChild(this.detailBox);
      // Each hero sprite gets a third of the width; paint offsets the heroes by this spacing.
      this.rowSpacing = (this.width - 3) / 3;
      this.updateDetail();
   }

   private void fillList() {
      this.skillList.clear();
      Player2 hero = WorldScreen.instance.party[this.selectedTab];
      Vector activeSkills = hero.getEffects();
      Vector passiveSkills = hero.getConsumables();

      for(int index = 0; index < activeSkills.size(); ++index) {
         Skill skill;
         if ((skill = (Skill)activeSkills.elementAt(index)) != null) {
            // Skills at max level show "--" in place of an exp percentage. For example, exp 30
            // with a max of 120 shows 25%.
            if (skill.level < Config.maxLevel) {
               this.skillList.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("级")).append(")").toString(), new StringBuffer().append("").append(skill.exp * 100 / skill.computeCost()).append("%").toString());
            } else {
               this.skillList.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("级")).append(")").toString(), "--");
            }
         }
      }

      for(int index = 0; index < passiveSkills.size(); ++index) {
         Item passive;
         if ((passive = (Trait)passiveSkills.elementAt(index)) != null) {
            this.skillList.addItem(passive.getName(), TextLoader.localize("被动"));
         }
      }

   }

   private void refresh() {
      this.fillList();
      this.skillList.reset();
      this.updateDetail();
   }

   public final void onShow() {
      this.refresh();
      PackedResources archive;
      (archive = PackedResources.get("/i.pak")).getImage("/level.png");
      this.spriteSheet = archive.getImage("/sp.png");
      this.skills = WorldScreen.instance.party;

      for(int index = 0; index < this.skills.length; ++index) {
         this.skills[index].setFacing(0);
         if (this.selectedTab == index) {
            this.skills[index].setStandAnim(true);
         } else {
            this.skills[index].setStandAnim(false);
         }
      }

   }

   public final void onHide() {
      for(int index = 0; index < this.skills.length; ++index) {
         this.skills[index].setStandAnim(false);
      }

      this.spriteSheet = null;
   }

   public final void paint(Graphics g, int x, int y) {
      // Counter cycles 0..19 on every paint.
      this.animFrame = (this.animFrame + 1) % 20;

      for(int index = 0; index < this.skills.length; ++index) {
         Unit unit = this.skills[index];
         if (this.selectedTab == index) {
            GameUtil.drawImage(g, this.spriteSheet, 0, x + 3 + this.rowSpacing * index, y + unit.height / 2, 6);
            GameUtil.drawImage(g, this.spriteSheet, 2, x + 3 + this.rowSpacing * index + 50 + 3, y + unit.height / 2, 10);
         }

         this.skills[index].draw(g, x + 3 + this.rowSpacing * index + unit.width / 2, y + 50);
      }

      GameUtil.drawFrame(g, x + 3, y + this.height - 3 - this.detailBox.height, this.detailBox.width, this.detailBox.height);
      super.paintChildren(g, x, y);
   }

   private void updateDetail() {
      Vector activeSkills = WorldScreen.instance.party[this.selectedTab].getEffects();
      Vector passiveSkills = WorldScreen.instance.party[this.selectedTab].getConsumables();
      int index;
      // List indices below the active count map to skills; the rest map to passives offset by that
      // count, following fillList's order.
      if ((index = this.skillList.getSelectedIndex()) < activeSkills.size()) {
         if (activeSkills != null && activeSkills.size() != 0) {
            Skill skill;
            if ((skill = (Skill)activeSkills.elementAt(index)) == null) {
               return;
            }

            this.detailBox.setText(skill.describe(WorldScreen.instance.party[this.selectedTab]));
         }
      } else if (passiveSkills != null && passiveSkills.size() != 0) {
         Item passive;
         if ((passive = (Item)passiveSkills.elementAt(index - activeSkills.size())) == null) {
            return;
         }

         this.detailBox.setText(passive.describe());
      }

   }

   public final boolean handleKey(int key, int action) {
      for(int index = 0; index < this.skills.length; ++index) {
         this.skills[index].advance();
      }

      switch(key) {
      case 50:
         this.skillList.selectPrevious();
         this.updateDetail();
         break;
      case 52:
         if (WorldScreen.instance.party.length > 0) {
            this.skills[this.selectedTab].setStandAnim(false);
            // Adding length before the modulo keeps the tab non-negative when wrapping left. The
            // stand animation moves to the new hero.
            this.selectedTab = (this.selectedTab - 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
            this.refresh();
            this.refresh();
            this.skills[this.selectedTab].setStandAnim(true);
         }
         break;
      case 53:
         this.skillList.clampSelection();
         break;
      case 54:
         if (WorldScreen.instance.party.length > 0) {
            this.skills[this.selectedTab].setStandAnim(false);
            this.selectedTab = (this.selectedTab + 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
            this.refresh();
            this.skills[this.selectedTab].setStandAnim(true);
         }
         break;
      case 56:
         this.skillList.selectNext();
         this.updateDetail();
      }

      return false;
   }
}
