package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Skill books (the 秘笈 card of the in-world menu), bought from the elder: 破风剑谱 (id 30: anyone may
 * learn it, needs 剑气 level 1 and 50 potential, teaches 破风剑 101) and 回气心法 (id 31: anyone, needs 调息
 * level 2 and no potential, teaches 回气 805). The refusals reached: not enough potential, prerequisite skill
 * missing, prerequisite level too low. "Already learnt" and "wrong owner" cannot be reached from the menu:
 * WorldScreen.usableStacks leaves such books out of the hero's list.
 */
public class SkillBookTest extends GameTest {
    /**
     * Ids of the two books and of the skill that book 30 teaches.
     */
    private static final int BOOK = 30, TAUGHT = 101, BOOK2 = 31;

    private void buyTheBooksFromTheElder() throws Exception {
        walkTo(14, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        choose(0); // 买卖
        choose(0); // 购买
        waitTop("Panel");
        Object list = h.get(h.get(top(), "content"), "list");
        // The books are rows 9 and 10 of the elder's buy list.
        buy(list, 9, BOOK);
        buy(list, 10, BOOK2);
        tapUntil("shop closed", Harness.SOFT_RIGHT, this::worldIdle);
    }

    private void buy(Object list, int row, int id) throws Exception {
        tapUntil("row " + row, Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == row);
        h.tap(Harness.NUM5); // the quantity picker runs its own loop
        h.waitUntil("picker", () -> gameStack().contains("BuyPanel.handleKey("));
        h.tap(Harness.NUM6);
        Thread.sleep(300);
        h.tap(Harness.NUM5);
        // The purchase counts as done when exactly one copy is owned, so neither book may be owned
        // beforehand.
        h.waitUntil("bought " + id, () -> (Integer) h.call(world(), "countItemById", id) == 1);
        closeWith("MessagePopup", Harness.NUM5);
        h.waitUntil("picker closed", () -> !gameStack().contains("BuyPanel.handleKey("));
    }

    private Object bookPanel() throws Exception {
        Object panel = card(openCard(4), 4); // 秘笈
        assertEquals("BookPanel", panel.getClass().getSimpleName());
        return panel;
    }

    /** 学习 on this book in the selected hero's list; returns the message shown. */
    private String learn(Object panel, int hero, int book) throws Exception {
        // Hero 0 is reached with 4, the other hero with 6.
        tapUntil("hero " + hero, hero == 0 ? Harness.NUM4 : Harness.NUM6, () -> (Integer) h.get(panel, "selectedIndex") == hero);
        Vector<?> books = (Vector<?>) h.get(panel, "skillItems");
        int row = -1;
        for (int i = 0; i < books.size(); i++)
            if (((Number) h.call(h.get(books.elementAt(i), "item"), "getId")).intValue() == book) row = i;
        assertTrue("book " + book + " listed", row >= 0);
        Object selector = h.get(panel, "selector");
        // The lambda needs an effectively final copy, because row is reassigned in the loop.
        int target = row;
        tapUntil("row " + row, Harness.NUM8, () -> (Integer) h.call(selector, "getSelectedIndex") == target);
        tapUntil("book menu", Harness.NUM5, () -> topIs("ScrollList"));
        choose(0); // 学习
        waitTop("MessagePopup");
        Object popup = top();
        String message = (String) h.get(popup, "text");
        // Waits until this particular popup is gone, not until any popup is on top.
        tapUntil("message closed", Harness.NUM5, () -> top() != popup);
        return message;
    }

    @Test public void learnABookOnlyWithItsPotentialAndPrerequisite() throws Exception {
        newGame();
        joinAndTakeTheGift();
        buyTheBooksFromTheElder();

        Object[] party = (Object[]) h.get(world(), "party");
        Object taught = h.callStatic("unnamed.Resources", "getItem", TAUGHT);
        // Read before learning, so the cost can be checked afterwards.
        int potential = (Integer) h.get(party[0], "potential");
        assertEquals(0, h.get(party[1], "potential"));
        Object panel = bookPanel();

        // 阿秀 has 0 potential and book 30 asks for 50. The refusal teaches nothing and takes no
        // potential.
        assertEquals("阿秀" + text("潜能不足!"), learn(panel, 1, BOOK));
        assertFalse((Boolean) h.call(party[1], "hasLearned", taught));
        assertEquals(0, h.get(party[1], "potential"));
        // 阿秀 lacks 调息 altogether, which book 31 needs at level 2.
        assertEquals("阿秀" + text("未习得") + "调息", learn(panel, 1, BOOK2));
        assertEquals("少侠" + text("的") + "调息" + text("等级不够!"), learn(panel, 0, BOOK2)); // his 调息 is level 1
        // Both books are still listed after the three refusals.
        assertEquals(2, ((Vector<?>) h.get(panel, "skillItems")).size()); // nothing learnt

        assertEquals("少侠" + text("学会了") + "破风剑", learn(panel, 0, BOOK));
        assertEquals(1, h.call(party[0], "getSkillLevel", taught));
        // Learning spends exactly the book's 50 potential.
        assertEquals(potential - 50, h.get(party[0], "potential"));
        Vector<?> left = (Vector<?>) h.get(panel, "skillItems"); // a learnt book is no longer listed
        assertEquals(1, left.size());
        assertEquals(BOOK2, ((Number) h.call(h.get(left.elementAt(0), "item"), "getId")).intValue());
        assertNull(h.failure());
    }
}
