package game;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** The bag's medicine tab: use on one member or on all, details, discard. */
public class BagTest extends GameTest {
    @Test public void useMedicinesSeeDetailsDiscard() throws Exception {
        newGame();
        joinAndTakeTheGift(); // 金创药x3, 回春散, 还魂丹, money, potential, a level
        Object hero = party()[0], xiu = party()[1];
        h.call(hero, "setHp", 10); // both hurt
        h.call(xiu, "setHp", 10);

        Object menu = openCard(2);
        Object bag = card(menu, 2);
        Object list = h.get(bag, "itemList");
        h.waitUntil("medicines", () -> Arrays.asList("金创药", "回春散", "还魂丹").equals(h.get(list, "items")));
        assertEquals(Arrays.asList("3", "1", "1"), h.get(list, "values"));

        h.tap(Harness.NUM5); // 金创药 (one member): 使用, then the member
        choose("使用");
        choose("阿秀");
        h.waitUntil("used", () -> topIs("ItemCarousel"));
        // 阿秀 starts at 10 hp and 金创药 adds 50: 10 + 50 = 60, capped at her maximum.
        assertEquals(Math.min(60, maxHp(xiu)), h.call(xiu, "getHp"));
        assertEquals(10, h.call(hero, "getHp"));
        assertEquals(2, count("金创药"));
        // The list shows counts as strings, so one use turns "3" into "2".
        assertEquals("2", ((Vector<?>) h.get(list, "values")).get(0));

        select(list, 1); // 回春散 (the whole party), the last one: its stack goes
        h.tap(Harness.NUM5);
        choose("使用");
        choose("全部");
        h.waitUntil("used", () -> topIs("ItemCarousel"));
        // 回春散 adds 30 to each member: 阿秀 60 + 30 = 90, the hero 10 + 30 = 40, each capped.
        assertEquals(Math.min(90, maxHp(xiu)), h.call(xiu, "getHp"));
        assertEquals(Math.min(40, maxHp(hero)), h.call(hero, "getHp"));
        assertEquals(0, count("回春散"));
        assertEquals(Arrays.asList("金创药", "还魂丹"), h.get(list, "items"));

        select(list, 1); // 还魂丹: its details, then discard it
        // Taken before the discard, while the stack is still in the bag.
        Object pill = h.get(((Vector<?>) h.get(bag, "items")).get(1), "item");
        h.tap(Harness.NUM5);
        choose("详细");
        waitTop("Panel");
        Object details = h.get(top(), "content");
        assertEquals("还魂丹", h.get(details, "title"));
        assertEquals(h.call(pill, "describe"), h.get(details, "caption"));
        closeWith("Panel", Harness.SOFT_RIGHT);
        h.tap(Harness.NUM5);
        choose("丢弃");
        h.waitUntil("discarded", () -> topIs("ItemCarousel") && count("还魂丹") == 0);
        assertEquals(Arrays.asList("金创药"), h.get(list, "items"));
        assertNull(h.failure());
    }

    /**
     * The hp checks above cap the expected values with this.
     */
    private int maxHp(Object member) throws Exception { return (Integer) h.call(member, "getMaxHp"); }

    /** How many of the item of that name the bag holds. */
    private int count(String name) throws Exception {
        int count = 0;
        // Sums every stack of that name; null bag slots are empty and skipped.
        for (Object entry : (Object[]) h.get(world(), "bag"))
            if (entry != null && name.equals(h.call(h.get(entry, "item"), "getName"))) count += (Integer) h.get(entry, "count");
        return count;
    }

    private void select(Object list, int index) throws Exception {
        // Taps until the cursor reaches the row, however many taps that takes.
        tapUntil("row " + index, Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == index);
    }

    /** Moves the cursor of the ScrollList on top onto the entry that starts with this label, and picks it. */
    private void choose(String label) throws Exception {
        waitTop("ScrollList");
        Object menu = top();
        // A prefix match, so a row with text after the label still counts.
        tapUntil("cursor on " + label, Harness.NUM8, () -> ((String) h.call(menu, "getSelectedText")).startsWith(text(label)));
        // The pick shows as this menu leaving the top of the screen stack.
        tapUntil(label + " chosen", Harness.NUM5, () -> top() != menu);
    }
}
