/*
 * Shows one party member's skills: active skills with their level and progress toward the next
 * level, then passive skills, with the highlighted skill's description in a one-line box below.
 * The party is drawn across the top, and the selected hero is flanked by two copies of a sprite
 * and plays its stand animation. Keys 4 and 6 change hero, and keys 2 and 8 move through the list.
 * onShow loads the sprite sheet and sets facing and animations, and onHide stops every animation
 * and drops the sheet, so paint depends on onShow having run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SkillPanel2 extends BaseScreen {
   /**
    * Index into WorldScreen.instance.party; the list and the detail text are built for this hero.
    */
   private int selectedHero = 0;
   private Image spriteSheet = null;
   private ListBox skillList = new ListBox();
   private RichTextLabel detailBox = new RichTextLabel();
   private int animFrame = 0;
   /**
    * One font line; the detail box is this tall, and the list leaves room for it.
    */
   private static int rowHeight = GameUtil.fontHeight;
   /**
    * A third of the usable width; each hero is drawn this far to the right of the previous one.
    */
   private int heroSpacing;
   private Player2[] heroes;

   static {
      String[] commandLabels = new String[]{TextLoader.localize("升级"), TextLoader.localize("返回")};
      String[] confirmLabels = new String[]{TextLoader.localize("是"), TextLoader.localize("否")};
   }

   public SkillPanel2() {
      super(GameUtil.loadImage("/m_skill.png"), GameUtil.loadImage("/m_skill_s.png"));
      String[] tabNames = new String[]{new StringBuffer().append(TextLoader.localize("主动")).append(TextLoader.localize("技能")).toString(), new StringBuffer().append(TextLoader.localize("被动")).append(TextLoader.localize("技能")).toString()};
      this.heroSpacing = 0;
      this.heroes = null;
   }

   public final void layout() {
      // The list starts 53 pixels plus the bar count down, below the hero row drawn at y + 50.
      int top = 53 + ColorBars.barCount;
      this.skillList.x = 3;
      this.skillList.y = top;
      this.skillList.width = this.width - 6;
      // Example: height 200, barCount 2 and fontHeight 12 make the list 200 - 55 - 2 - 12 = 131
      // tall, with the detail box at 55 + 131 + 2 - 3 = 185.
      this.skillList.height = this.height - top - ColorBars.barCount - rowHeight;
      this.fillList();
      this.addChild(this.skillList);
      int detailTop = top + this.skillList.height + ColorBars.barCount;
      this.detailBox.x = 3;
      this.detailBox.y = detailTop - 3;
      this.detailBox.width = this.width - 6;
      this.detailBox.height = rowHeight;
      this.addChild(this.detailBox);
      // Example: width 126 gives (126 - 3) / 3 = 41 pixels per hero slot.
      this.heroSpacing = (this.width - 3) / 3;
      this.updateDetail();
   }

   private void fillList() {
      this.skillList.clear();
      Player2 hero = WorldScreen.instance.party[this.selectedHero];
      Vector activeSkills = hero.getSkills();
      Vector passiveSkills = hero.getPassiveSkills();

      // Progress is the integer exp * 100 / computeCost(): exp 45 against a cost of 150 shows 30%;
      // at Config.maxSkillLevel or above, the progress reads --.
      for(int index = 0; index < activeSkills.size(); ++index) {
         Skill skill;
         if ((skill = (Skill)activeSkills.elementAt(index)) != null) {
            if (skill.level < Config.maxSkillLevel) {
               this.skillList.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("级")).append(")").toString(), new StringBuffer().append("").append(skill.exp * 100 / skill.computeCost()).append("%").toString());
            } else {
               this.skillList.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("级")).append(")").toString(), "--");
            }
         }
      }

      // Passive rows come after all active rows; updateDetail maps a row to a passive skill by
      // subtracting the active count.
      for(int index = 0; index < passiveSkills.size(); ++index) {
         Item passive;
         if ((passive = (Trait)passiveSkills.elementAt(index)) != null) {
            this.skillList.addItem(passive.getName(), TextLoader.localize("被动"));
         }
      }

   }

   private void refresh() {
      this.fillList();
      // Resets the selection after the rebuild, then shows the description for it.
      this.skillList.reset();
      this.updateDetail();
   }

   public final void onShow() {
      this.refresh();
      PackedResources archive;
      (archive = PackedResources.get("/i.pak")).getImage("/level.png");
      // sp.png from the i.pak archive becomes the sheet that paint draws beside the selected hero.
      this.spriteSheet = archive.getImage("/sp.png");
      // Shares the party array itself instead of copying it.
      this.heroes = WorldScreen.instance.party;

      for(int index = 0; index < this.heroes.length; ++index) {
         // Every hero faces direction 0, and only the selected hero plays its stand animation.
         this.heroes[index].setFacing(0);
         if (this.selectedHero == index) {
            this.heroes[index].setStandAnim(true);
         } else {
            this.heroes[index].setStandAnim(false);
         }
      }

   }

   public final void onHide() {
      // Stops every hero's stand animation and releases the sheet, so onShow must run again before
      // the next paint.
      for(int index = 0; index < this.heroes.length; ++index) {
         this.heroes[index].setStandAnim(false);
      }

      this.spriteSheet = null;
   }

   public final void paint(Graphics g, int x, int y) {
      this.animFrame = (this.animFrame + 1) % 20;

      for(int index = 0; index < this.heroes.length; ++index) {
         Unit unit = this.heroes[index];
         if (this.selectedHero == index) {
            // The sheet is drawn left-anchored at the start of the selected hero's slot and again
            // mirrored, right-anchored 53 pixels further on, centred at half the unit's height.
            GameUtil.drawImage(g, this.spriteSheet, Sprite.TRANS_NONE, x + 3 + this.heroSpacing * index, y + unit.height / 2, Graphics.VCENTER | Graphics.LEFT);
            GameUtil.drawImage(g, this.spriteSheet, Sprite.TRANS_MIRROR, x + 3 + this.heroSpacing * index + 50 + 3, y + unit.height / 2, Graphics.VCENTER | Graphics.RIGHT);
         }

         // Each hero is offset by half its width into its slot, at y + 50.
         this.heroes[index].draw(g, x + 3 + this.heroSpacing * index + unit.width / 2, y + 50);
      }

      // Frames the detail box at the bottom of the panel, 3 pixels in from the left.
      GameUtil.drawFrame(g, x + 3, y + this.height - 3 - this.detailBox.height, this.detailBox.width, this.detailBox.height);
      super.paintChildren(g, x, y);
   }

   private void updateDetail() {
      Vector activeSkills = WorldScreen.instance.party[this.selectedHero].getSkills();
      Vector passiveSkills = WorldScreen.instance.party[this.selectedHero].getPassiveSkills();
      int index;
      // Example: with 4 active skills, row 2 shows active skill 2 described for this hero, and row
      // 5 shows passive skill 1.
      if ((index = this.skillList.getSelectedIndex()) < activeSkills.size()) {
         if (activeSkills != null && activeSkills.size() != 0) {
            Skill skill;
            if ((skill = (Skill)activeSkills.elementAt(index)) == null) {
               return;
            }

            this.detailBox.setText(skill.describe(WorldScreen.instance.party[this.selectedHero]));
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
      // Every hero's animation advances once per key event, before the key is handled.
      for(int index = 0; index < this.heroes.length; ++index) {
         this.heroes[index].advance();
      }

      switch(key) {
      case Canvas.KEY_NUM2:
         this.skillList.selectPrevious();
         this.updateDetail();
         break;
      case Canvas.KEY_NUM4:
         if (WorldScreen.instance.party.length > 0) {
            this.heroes[this.selectedHero].setStandAnim(false);
            // Adding length before the modulo keeps the index non-negative when wrapping left. The
            // stand animation moves to the new hero.
            this.selectedHero = (this.selectedHero - 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
            this.refresh();
            this.refresh();
            this.heroes[this.selectedHero].setStandAnim(true);
         }
         break;
      case Canvas.KEY_NUM5:
         // Key 5 only clamps the list selection.
         this.skillList.clampSelection();
         break;
      case Canvas.KEY_NUM6:
         if (WorldScreen.instance.party.length > 0) {
            this.heroes[this.selectedHero].setStandAnim(false);
            // Wraps from the last hero back to 0 and moves the stand animation to the new hero.
            this.selectedHero = (this.selectedHero + 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
            this.refresh();
            this.heroes[this.selectedHero].setStandAnim(true);
         }
         break;
      case Canvas.KEY_NUM8:
         this.skillList.selectNext();
         this.updateDetail();
      }

      return false;
   }
}
