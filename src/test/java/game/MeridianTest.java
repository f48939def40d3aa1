package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Meridians (the 经脉 card of the in-world menu): locked until the village head sets flag 20,
 * then upgrading a meridian with potential (and the refusal without it), and the details list.
 */
public class MeridianTest extends GameTest {
    /**
     * Taps NUM5 on card 5; whether the card then opens depends on flag 20, so callers check that
     * themselves.
     */
    private Object meridianCard() throws Exception {
        tapUntil("menu", Harness.SOFT_LEFT, () -> topIs("ItemCarousel"));
        Object carousel = top();
        tapUntil("经脉 card", Harness.NUM6, () -> (Integer) h.get(carousel, "selectedIndex") == 5);
        h.tap(Harness.NUM5);
        return carousel;
    }

    private String closePopup() throws Exception {
        waitTop("MessagePopup");
        Object popup = top();
        String message = (String) h.get(popup, "text");
        // Waits until this popup, by identity, is gone, so a popup shown next is not taken for it.
        tapUntil("message closed", Harness.NUM5, () -> top() != popup);
        return message;
    }

    /** 升级 on the selected meridian, through the comparison and the confirmation; returns the comparison. */
    private String upgrade() throws Exception {
        tapUntil("meridian menu", Harness.NUM5, () -> topIs("ScrollList"));
        choose(0); // 升级
        waitTop("Panel");
        // Read before confirming; it lists each value as before -> after.
        String comparison = (String) h.get(h.get(top(), "content"), "caption");
        // NUM5 on the comparison shows the cost as a popup, then a 好的 confirmation list.
        tapUntil("cost shown", Harness.NUM5, () -> topIs("MessagePopup"));
        closePopup();
        choose(0); // 好的
        return comparison;
    }

    @Test public void lockedUntilTheVillageHeadThenUpgradeAndDetails() throws Exception {
        newGame();
        Object locked = meridianCard();
        assertEquals(text("经脉系统尚未打开!"), closePopup());
        // While locked, the card stays closed.
        assertFalse((Boolean) h.get(locked, "inDetail"));
        tapUntil("menu closed", Harness.SOFT_RIGHT, this::worldIdle);

        joinAndTakeTheGift();

        Object hero = leader();
        // Values before the upgrade, to compare against.
        int potential = (Integer) h.get(hero, "potential"), maxHp = (Integer) h.call(hero, "getMaxHp");
        int hp = (Integer) h.call(hero, "getHp"), counter = (Integer) h.call(hero, "getCounterRate");
        Object carousel = meridianCard();
        h.waitUntil("card open", () -> (Boolean) h.get(carousel, "inDetail"));
        Object panel = ((Vector<?>) h.get(carousel, "cards")).elementAt(5);
        assertEquals("MeridianPanel", panel.getClass().getSimpleName());
        h.waitUntil("hero shown", () -> h.get(panel, "current") == hero);
        assertEquals(hp, h.call(hero, "getHp")); // showing a hero leaves its life alone
        assertEquals(4, h.get(hero, "animId")); // and shows it walking to the right, as the other cards do

        // 任脉 level 1 (mai.dat: 10 potential, +5 max life, +1 counter rate)
        String comparison = upgrade();
        // Example: a max life of 120 reads 生命最大值: 120#ff0000 -> 125.
        assertTrue(comparison, comparison.contains(text("生命最大值") + ": " + maxHp + "#ff0000 -> " + (maxHp + 5)));
        // The upgrade lands after the confirmation closes, so wait for slot 0's level.
        h.waitUntil("upgraded", () -> ((Number) h.call(hero, "getSlotLevel", 0)).intValue() == 1);
        assertEquals(potential - 10, h.get(hero, "potential"));
        assertEquals(maxHp + 5, h.call(hero, "getMaxHp"));
        assertEquals(counter + 1, h.call(hero, "getCounterRate"));

        Object second = ((Object[]) h.get(world(), "party"))[1];
        tapUntil("阿秀", Harness.NUM6, () -> h.get(panel, "current") == second);
        upgrade();
        // The same upgrade is refused for 阿秀, and her level stays 0.
        assertEquals(text("潜能不足!"), closePopup());
        assertEquals(0, ((Number) h.call(second, "getSlotLevel", 0)).intValue());

        // 带脉 teaches 强身 (810) at level 3
        tapUntil("带脉", Harness.NUM8, () -> (Integer) h.get(panel, "selectedMeridian") == 2);
        tapUntil("meridian menu", Harness.NUM5, () -> topIs("ScrollList"));
        choose(1); // 详细
        waitTop("Panel");
        Object details = h.get(top(), "content");
        assertEquals("SkillLearnScreen", details.getClass().getSimpleName());
        Object[] entries = (Object[]) h.get(details, "entries");
        assertEquals(1, entries.length);
        assertEquals(810, ((Number) h.call(h.get(entries[0], "item"), "getId")).intValue());
        // count holds the meridian level that teaches the skill.
        assertEquals(3, h.get(entries[0], "count"));
        assertEquals(text("3级习得"), ((String[]) h.get(details, "statusLabels"))[0]);
        tapUntil("details closed", Harness.SOFT_RIGHT, () -> topIs("ItemCarousel"));
        assertNull(h.failure());
    }
}
