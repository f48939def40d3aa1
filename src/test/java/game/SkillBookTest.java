package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 16: skill books (the 秘笈 card of the in-world menu). The book 破风剑谱 (id 30: anyone may learn it,
 * needs 剑气 level 1 and 50 potential, teaches 破风剑 101) is bought from the elder. Of the refusals only
 * "not enough potential" can be reached with the shipped data (see the report of job 16).
 */
public class SkillBookTest extends GameTest {
    private static final int BOOK = 30, TAUGHT = 101;

    private void buyTheBookFromTheElder() throws Exception {
        walkTo(14, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        choose(0); // 买卖
        choose(0); // 购买
        waitTop("Panel");
        Object list = h.get(h.get(top(), "content"), "list");
        tapUntil("the book selected", Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == 9);
        h.tap(Harness.NUM5); // the quantity picker runs its own loop
        h.waitUntil("picker", () -> gameStack().contains("BuyPanel.handleKey("));
        h.tap(Harness.NUM6);
        Thread.sleep(300);
        h.tap(Harness.NUM5);
        h.waitUntil("bought", () -> (Integer) h.call(world(), "countItemById", BOOK) == 1);
        tapUntil("shop closed", Harness.SOFT_RIGHT, this::worldIdle);
    }

    private Object bookPanel() throws Exception {
        tapUntil("menu", Harness.SOFT_LEFT, () -> topIs("ItemCarousel"));
        Object carousel = top();
        tapUntil("秘笈 card", Harness.NUM6, () -> (Integer) h.get(carousel, "selectedIndex") == 4);
        tapUntil("card open", Harness.NUM5, () -> (Boolean) h.get(carousel, "inDetail"));
        Object panel = ((Vector<?>) h.get(carousel, "cards")).elementAt(4);
        assertEquals("BookPanel", panel.getClass().getSimpleName());
        return panel;
    }

    /** 学习 on the book listed for the selected hero; returns the message shown. */
    private String learn(Object panel, int hero) throws Exception {
        tapUntil("hero " + hero, hero == 0 ? Harness.NUM4 : Harness.NUM6, () -> (Integer) h.get(panel, "selectedIndex") == hero);
        Vector<?> books = (Vector<?>) h.get(panel, "skillItems");
        assertEquals(1, books.size());
        assertEquals(BOOK, ((Number) h.call(h.get(books.elementAt(0), "item"), "getId")).intValue());
        tapUntil("book menu", Harness.NUM5, () -> topIs("ScrollList"));
        choose(0); // 学习
        waitTop("MessagePopup");
        Object popup = top();
        String message = (String) h.get(popup, "text");
        tapUntil("message closed", Harness.NUM5, () -> top() != popup);
        return message;
    }

    @Test public void learnTheBookOnlyWithEnoughPotential() throws Exception {
        newGame();
        walkTo(12, 10);
        talk(Harness.NUM2); // 阿秀 joins, with no potential
        tapUntil("joined", Harness.NUM5, () -> worldIdle() && ((Object[]) h.get(world(), "party")).length == 2);
        walkTo(16, 10);
        talk(Harness.NUM2); // the village head's gift: money and 100 potential for 少侠
        tapUntil("gift", Harness.NUM5, () -> worldIdle() && flag(20) == 1);
        buyTheBookFromTheElder();

        Object[] party = (Object[]) h.get(world(), "party");
        Object taught = h.callStatic("unnamed.Resources", "getItem", TAUGHT);
        int potential = (Integer) h.get(party[0], "gold");
        assertEquals(0, h.get(party[1], "gold"));
        Object panel = bookPanel();

        assertEquals("阿秀" + text("潜能不足!"), learn(panel, 1));
        assertFalse((Boolean) h.call(party[1], "hasItem", taught));
        assertEquals(0, h.get(party[1], "gold"));

        assertEquals("少侠" + text("学会了") + "破风剑", learn(panel, 0));
        assertEquals(1, h.call(party[0], "getItemCount", taught));
        assertEquals(potential - 50, h.get(party[0], "gold"));
        assertEquals(0, ((Vector<?>) h.get(panel, "skillItems")).size()); // a learnt book is no longer listed
        assertNull(h.failure());
    }
}
