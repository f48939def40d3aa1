/*
 * Lists a character's skills with their level and MP cost and lets key 5 pick one the character
 * can afford, storing it for getSelected. The description shows the selected skill's text as
 * computed for that character. When the character has learned passive skill 806, both the listed
 * cost and the affordability check use double the cost.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SkillPanel extends BaseScreen
{
  private Vector skills = null;

  private ListBox list = new ListBox();
  private Marquee description = new Marquee();
  private Skill selected = null;

  private Player2 character = null;

  public SkillPanel(Player2 character)
  {
    super(TextLoader.localize("\u6280\u80fd"));
    this.character = character;
    // A null character leaves skills null.
    if (character != null)
    {
      skills = character.getSkills();
    }
  }

  public final Skill getSelected()
  {
    return selected;
  }

  public final void paint(Graphics g, int x, int y)
  {
    GameUtil.drawFrame(g, x - 5, y + list.height - 5, width + 10, description.height + 20);

    super.paintChildren(g, x, y);
  }

  private void updateDescription()
  {
    if (skills.size() > 0)
    {
      // Rows were added in skills order, so the list index is used directly as the skill index.
      Skill skill = (Skill)skills.elementAt(list.getSelectedIndex());
      description.setText(skill.describe(character));
    }
  }

  public final void layout()
  {
    list.x = 3;
    list.y = 3;
    list.width = (width - 6);
    list.height = (height - 6 - ColorBars.barCount - 40);

    Object unused = null;
    for (int i = 0; i < skills.size(); i++)
    {
      Skill skill = (Skill)skills.elementAt(i);
      Item item = Resources.getPassiveSkill(806);

      // Holding item 806 doubles the shown MP cost
      if (character.hasLearned(item))
      {
        // The row reads name, then level in parentheses with a localized suffix, and the MP cost
        // on the right.
        list.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("\u7ea7")).append(")").toString(), new StringBuffer().append("").append(skill.computeMpCost() << 1).toString());
      }
      else
      {
        list.addItem(new StringBuffer().append(skill.template.getName()).append("(").append(skill.level).append(TextLoader.localize("\u7ea7")).append(")").toString(), new StringBuffer().append("").append(skill.computeMpCost()).toString());
      }

    }

    addChild(list);

    int descriptionY = 3 + list.height;
    
    int spare = 0;
    
    descriptionY += ColorBars.barCount;

    description.x = 3;
    description.y = descriptionY;
    description.width = (width - 6);
    description.height = 40;

    addChild(description);

    updateDescription();
  }

  public final boolean handleKey(int key, int action)
  {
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
      if (skills.size() > 0)
      {
        Skill skill = (Skill)skills.elementAt(list.getSelectedIndex());
        // The base cost is checked first, then the doubled cost when 806 is learned: cost 10 with
        // 15 MP passes the first check but fails the second, since 20 > 15.
        if (skill.computeMpCost() > character.getMp())
        {
          new MessagePopup(TextLoader.localize("\u5185\u529b\u4e0d\u8db3!"), 2000L).runModal();
          return false;
        }
        if (character.hasLearned(Resources.getPassiveSkill(806)))
        {
          if (skill.computeMpCost() << 1 > character.getMp())
          {
            new MessagePopup(TextLoader.localize("\u5185\u529b\u4e0d\u8db3!"), 2000L).runModal();
            return false;
          }
        }

        // selected is set only when both checks pass; key -7 also returns true but keeps the
        // earlier value.
        selected = skill;
        return true;
      }

    // With no skills, key 5 falls through to here and returns false.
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
