package game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Talking and scripts. Dialogs, choices, the first visit's cutscene, flags and their
 * conditions, the chest, the gift (items, gold, hero stats), the trade and its item check,
 * learning a skill, the quest log; party join and leave, the credits and the game's end; game over.
 */
public class ScriptTest extends GameTest {
    /**
     * Looks up a map object by its tag.
     */
    private Object object(int tag) throws Exception { return h.call(h.get(world(), "map"), "findById", tag); }

    private int partySize() throws Exception { return ((Object[]) h.get(world(), "party")).length; }

    /** Waits for a dialog (or a message) on top, checks its text and closes it with 5. */
    private void read(String screen, String field, String expected) throws Exception {
        waitTop(screen);
        assertEquals(expected, h.get(top(), field));
        // Only dialogs carry a portrait, so only they get the layout check.
        if (screen.equals("Dialog")) assertTextBesidePortrait();
        closeWith(screen, Harness.NUM5);
    }

    /** A dialog with a portrait keeps its text off it: portrait left (flag 4) or text left (flag 8), not both or neither. */
    private void assertTextBesidePortrait() throws Exception {
        // Keeps bits 4 and 8 only: 12 would be both sides, 0 neither.
        int layout = (Integer) h.get(top(), "flags") & 12;
        if (h.get(top(), "portrait") != null) assertTrue("dialog layout " + layout, layout == 4 || layout == 8);
    }

    /** Picks the entry of the talk's choice menu (a ScrollList) with this label. */
    private void choose(String label) throws Exception {
        waitTop("ScrollList");
        Object list = top();
        // label.equals keeps a null selection from throwing.
        tapUntil(label, Harness.NUM8, () -> label.equals(h.call(list, "getSelectedText")));
        closeWith("ScrollList", Harness.NUM5);
    }

    /** Talks to the elder (above) and picks one entry of his menu. */
    private void askElder(String label) throws Exception {
        talk(Harness.NUM2);
        read("Dialog", "message", "年轻人，有什么需要？");
        choose(label);
    }

    private void idle() throws Exception { h.waitUntil("idle", this::worldIdle); }

    @Test public void talkThroughTheVillage() throws Exception {
        newGame();
        assertTrue((Boolean) h.get(world(), "followParty")); // the cutscene's follow mode
        assertFalse((Boolean) h.get(object(20), "visible")); // the passer-by left again

        walkTo(16, 10); // the village head: a gift once, a stat change and a level test
        Object hero = leader();
        // Stat 0 is the level; stat 1, checked below, is its exp.
        int level = (Integer) h.call(hero, "getStat", 0);
        talk(Harness.NUM2);
        read("Dialog", "message", "这些东西你拿着。我再教你打通经脉的法门。");
        // The gift's popup comes first; the level test's popup follows.
        closeWith("MessagePopup", Harness.NUM5);
        read("MessagePopup", "text", "等级提升了！"); // the level test is true
        idle();
        // The gift's counts: three of item 3, one each of items 4 and 5.
        assertArrayEquals(new int[] {3, 1, 1}, new int[] {count(3), count(4), count(5)});
        assertEquals(200, h.get(world(), "gold"));
        assertEquals(level + 1, h.call(hero, "getStat", 0)); // exp 100 of 100: one level
        assertEquals(0, h.call(hero, "getStat", 1));
        assertEquals(100, h.get(hero, "potential"));
        assertEquals(1, flag(20)); // the meridians are open
        assertEquals(1, flag(24));
        talk(Harness.NUM2); // the second time only the flag's branch runs
        read("Dialog", "message", "好好修炼经脉吧。");
        idle();
        assertEquals(3, count(3));
        // The gift is not handed out again: counts and gold are unchanged.
        assertEquals(200, h.get(world(), "gold"));

        walkTo(14, 10); // the elder's menu
        askElder("交换"); // has two potions: the trade
        read("MessagePopup", "text", "用两瓶金创药换到了信物");
        idle();
        // The trade took two of item 3 (3 to 1) and gave one item 40.
        assertEquals(1, count(3));
        assertEquals(1, count(40));
        askElder("交换"); // one potion left: refused
        read("MessagePopup", "text", "要两瓶金创药才能换信物");
        idle();
        assertEquals(1, count(3));
        assertEquals(1, count(40));
        askElder("学艺");
        read("MessagePopup", "text", "学会了飞镖术，可以装备飞镖了");
        idle();
        // Learning is checked on the hero with the item 102 object.
        assertTrue((Boolean) h.call(hero, "hasLearned", h.callStatic("unnamed.Resources", "getItem", 102)));
        assertEquals(1, flag(23));
        askElder("任务");
        read("MessagePopup", "text", "任务已记录（菜单-系统-任务）");
        idle();
        // The quest log is the world's scripts array, holding one quest after asking.
        Object[] quests = (Object[]) h.get(world(), "scripts");
        assertEquals(1, quests.length);
        assertEquals("去南边的出口，到试炼之地见师父。", h.get(quests[0], "name"));

        walkTo(10, 10); // the chest
        talk(Harness.NUM2);
        read("MessagePopup", "text", "得到飞镖5个");
        idle();
        assertEquals(5, count(20));
        assertEquals(1, flag(22));
        assertFalse((Boolean) h.get(object(12), "active")); // opened: no longer talks
        assertNull(h.failure());
    }

    /** What script ops hand on: the item check, the set count and the attack stat change. */
    @Test public void itemChecksCountsAndStatChanges() throws Exception {
        newGame();
        // Mode 1 sets the count: 99 of item 3.
        h.call(world(), "applyItemChange", 3, 1, 99); // a full stack of 金创药
        assertEquals(0, h.call(world(), "changeItem", 3, -99)); // the check finds them all
        assertEquals(99, count(3)); // and leaves them
        h.call(world(), "applyItemChange", 12, 1, 0); // 布鞋 set to none, with none held
        // Setting a count to 0 must leave no entry with count 0; empty slots are null.
        for (Object entry : (Object[]) h.get(world(), "bag"))
            assertTrue(entry == null || (Integer) h.get(entry, "count") > 0);
        Object hero = leader();
        int attack = (Integer) h.call(hero, "getStat", 8);
        // Mode 0 adds: stat 8 gains 5.
        h.call(hero, "applyChange", 8, 0, 5);
        assertEquals(attack + 5, h.call(hero, "getStat", 8));
        assertNull(h.failure());
    }

    @Test public void companionJoinsThenLeavesAtTheEnd() throws Exception {
        newGame();
        walkTo(12, 10);
        talk(Harness.NUM2);
        read("Dialog", "message", "我也想出去闯荡，带上我吧！");
        read("MessagePopup", "text", "阿秀加入了队伍");
        idle();
        assertEquals(2, partySize());
        assertEquals("阿秀", h.get(((Object[]) h.get(world(), "party"))[1], "name"));
        assertEquals(1, flag(21));
        assertFalse((Boolean) h.get(object(11), "visible")); // no longer stands in the village

        walkTo(14, 21);
        step(Harness.NUM8); // to the trial ground
        tapUntil("map 7", Harness.NUM5, () -> worldIdle() && mapId() == 7);
        walkTo(12, 16);
        talk(Harness.NUM2); // the master
        read("Dialog", "message", "你终于来了。修行之路到此告一段落。");
        waitTop("Dialog");
        assertEquals("阿秀", h.get(top(), "title"));
        assertTextBesidePortrait();
        closeWith("Dialog", Harness.NUM5);
        // Her leaving is applied before the message is closed.
        waitTop("MessagePopup");
        assertEquals(1, partySize()); // she left
        read("MessagePopup", "text", "阿秀离开了队伍");
        waitTop("Credits");
        assertEquals("剧终\n\n感谢游玩", h.get(top(), "text"));
        assertNotNull(h.get(top(), "picture")); // /logo/last.png
        closeWith("Credits", Harness.SOFT_RIGHT);
        waitTop("TitleScreen"); // the game has ended
        // The title alone is not the end: no WorldScreen frame may remain in gameStack().
        h.waitUntil("title loop", () -> !gameStack().contains("WorldScreen"));
        assertNull(h.failure());
    }

    @Test public void fallingIntoTheHoleIsGameOver() throws Exception {
        newGame();
        walkTo(14, 21);
        step(Harness.NUM8);
        tapUntil("map 7", Harness.NUM5, () -> worldIdle() && mapId() == 7);
        walkTo(7, 21);
        step(Harness.NUM4); // onto the hole
        read("MessagePopup", "text", "你跌入了深渊……");
        waitTop("TitleScreen");
        h.waitUntil("title loop", () -> !gameStack().contains("WorldScreen"));
        assertNull(h.failure());
    }
}
