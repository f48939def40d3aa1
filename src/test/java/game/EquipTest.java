package game;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Equipping from the bag after the before/after comparison and its checks; unequipping. */
public class EquipTest extends GameTest {
    @Test public void unequipThenEquipFromTheBagAfterTheComparison() throws Exception {
        newGame();
        Object hero = leader();
        // Slot 0 is the weapon.
        Object sword = equipped(hero, 0); // 木剑
        assertEquals("木剑", h.call(sword, "getName"));
        int attack = (Integer) h.call(hero, "getPowerTotal");
        openEquip(0);

        h.tap(Harness.NUM5); // the weapon slot
        choose("卸下");
        h.waitUntil("unequipped", () -> equipped(hero, 0) == null);
        assertEquals(1, count("木剑")); // back in the bag
        // Without the sword the power total drops.
        assertTrue((Integer) h.call(hero, "getPowerTotal") < attack);

        h.tap(Harness.NUM5);
        choose("装备"); // the list of the bag's weapons for this hero
        // With nothing worn, the comparison shows the sword's own description.
        assertEquals(h.call(sword, "describe"), comparison()); // nothing worn: the sword's own values
        h.tap(Harness.NUM5);
        h.waitUntil("equipped", () -> topIs("ItemCarousel") && equipped(hero, 0) == sword);
        assertEquals(0, count("木剑")); // taken from the bag
        assertEquals(attack, h.call(hero, "getPowerTotal"));
        assertNull(h.failure());
    }

    /**
     * The hidden weapon (飞镖) needs its skill (飞镖术); it stays in the bag, and discarding it there takes it off.
     * The armour 护腕 (bought from the elder) needs level 3, above the leader's.
     */
    @Test public void equipNeedsTheSkillAndTheLevel() throws Exception {
        newGame();
        Object hero = leader();
        walkTo(10, 10);
        talk(Harness.NUM2); // the chest: 飞镖x5
        // Keeps tapping through the chest's messages until all five 飞镖 are in the bag.
        tapUntil("chest", Harness.NUM5, () -> worldIdle() && count("飞镖") == 5);
        Object menu = openEquip(4);
        h.tap(Harness.NUM5);
        choose("装备");
        comparison();
        h.tap(Harness.NUM5);
        waitTop("MessagePopup");
        // Only the middle part goes through localization; the prefix and the skill name do not.
        assertEquals("少侠" + text("未习得") + "飞镖术", h.get(top(), "text"));
        closeWith("MessagePopup", Harness.NUM5);
        assertNull(equipped(hero, 4));
        closeCard(menu);
        closeWith("ItemCarousel", Harness.SOFT_RIGHT);
        h.waitUntil("idle", this::worldIdle);

        walkTo(16, 10);
        talk(Harness.NUM2); // the village head's gift: money and a level
        tapUntil("gift", Harness.NUM5, () -> worldIdle() && flag(20) == 1);
        buyArmourFromTheElder();
        walkTo(14, 10);
        talk(Harness.NUM2); // the elder teaches 飞镖术
        closeWith("Dialog", Harness.NUM5);
        choose("学艺");
        tapUntil("learnt", Harness.NUM5, () -> worldIdle() && flag(23) == 1);
        Object menu2 = openEquip(4);
        h.tap(Harness.NUM5);
        choose("装备");
        comparison();
        h.tap(Harness.NUM5);
        h.waitUntil("equipped", () -> topIs("ItemCarousel") && equipped(hero, 4) != null);
        assertEquals("飞镖", h.call(equipped(hero, 4), "getName"));
        // Equipping the hidden weapon leaves its stack in the bag, unlike the sword's.
        assertEquals(5, count("飞镖")); // not taken from the bag

        h.tap(Harness.NUM5); // again: compared with the one worn
        choose("装备");
        // The same item as the one worn gives this text, ending in a newline.
        assertEquals(text("装备没有增强!") + "\n", comparison());
        h.tap(Harness.SOFT_RIGHT);
        // Waits until the candidate list has stopped reading keys, so the next NUM2 reaches the
        // equip card.
        h.waitUntil("comparison closed", () -> topIs("ItemCarousel") && !gameStack().contains("EquipScreen.handleKey("));

        // NUM2 moves the equip card's slot cursor; slot 2 takes the 护腕.
        tapUntil("slot 2", Harness.NUM2, () -> (Integer) h.get(card(menu2, 3), "slotIndex") == 2);
        h.tap(Harness.NUM5);
        choose("装备");
        comparison(); // 护腕
        h.tap(Harness.NUM5);
        waitTop("MessagePopup");
        assertEquals("少侠" + text("等级不够!"), h.get(top(), "text"));
        // Level 2 from the gift, still below the 护腕's 3.
        assertEquals(2, ((Number) h.get(hero, "level")).intValue()); // one level from the gift
        closeWith("MessagePopup", Harness.NUM5);
        assertNull(equipped(hero, 2));
        assertEquals(1, count("护腕"));

        closeCard(menu2); // the bag's equipment tab: discarding the 飞镖 takes it off
        // NUM4 moves the menu back to card 2, the bag.
        tapUntil("bag card", Harness.NUM4, () -> (Integer) h.get(menu2, "selectedIndex") == 2);
        h.tap(Harness.NUM5);
        h.waitUntil("bag open", () -> (Boolean) h.get(menu2, "inDetail"));
        Object list = h.get(card(menu2, 2), "itemList");
        // NUM6 moves to the next tab; the wait confirms the equipment tab lists 飞镖.
        h.tap(Harness.NUM6);
        h.waitUntil("equipment tab", () -> ((Vector<?>) h.get(list, "items")).contains("飞镖"));
        tapUntil("飞镖", Harness.NUM8, () -> "飞镖".equals(h.call(list, "getSelectedItem")));
        h.tap(Harness.NUM5);
        choose("丢弃");
        h.waitUntil("discarded", () -> count("飞镖") == 0);
        // Discarding the worn 飞镖 also empties its slot.
        assertNull(equipped(hero, 4));
        assertNull(h.failure());
    }

    /** At the elder's shop (买卖 -> 购买), buys one 护腕 (row 6). */
    private void buyArmourFromTheElder() throws Exception {
        walkTo(14, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        choose("买卖");
        choose("购买");
        waitTop("Panel");
        Object list = h.get(h.get(top(), "content"), "list");
        // Row 6 of the elder's shop is the 护腕.
        tapUntil("row 6", Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == 6);
        h.tap(Harness.NUM5); // the quantity picker runs its own loop
        // The picker's handleKey frame must be up before keys are sent, or they go to the list
        // behind it.
        h.waitUntil("picker", () -> gameStack().contains("BuyPanel.handleKey("));
        h.tap(Harness.NUM6);
        // No state to poll between these taps, so a pause lets the picker read NUM6.
        Thread.sleep(300);
        h.tap(Harness.NUM5);
        h.waitUntil("bought", () -> count("护腕") == 1);
        closeWith("MessagePopup", Harness.NUM5);
        tapUntil("shop closed", Harness.SOFT_RIGHT, this::worldIdle);
    }

    /**
     * Indexed by slot, 0 weapon to 4 hidden weapon; null when the slot is empty.
     */
    private Object equipped(Object member, int slot) throws Exception { return ((Object[]) h.call(member, "getEquipped"))[slot]; }

    /** Opens the menu's equip card on the leader's slot (0 weapon .. 4 hidden weapon). */
    private Object openEquip(int slot) throws Exception {
        Object menu = openCard(3);
        tapUntil("slot " + slot, Harness.NUM2, () -> (Integer) h.get(card(menu, 3), "slotIndex") == slot);
        return menu;
    }

    private void closeCard(Object menu) throws Exception {
        // Right soft key until the card is folded back to the card row.
        tapUntil("card closed", Harness.SOFT_RIGHT, () -> !(Boolean) h.get(menu, "inDetail"));
    }

    /** In the list of candidates, picks the first one and returns the text of its comparison. */
    private String comparison() throws Exception {
        // The candidate list is itself an ItemCarousel; the EquipScreen.handleKey frame tells it
        // from the menu.
        h.waitUntil("candidates", () -> topIs("ItemCarousel") && gameStack().contains("EquipScreen.handleKey("));
        h.tap(Harness.NUM5);
        waitTop("Panel");
        return (String) h.get(h.get(top(), "content"), "caption");
    }

    /** How many of the item of that name the bag holds. */
    private int count(String name) throws Exception {
        // Sums every stack of that name; null bag slots are empty and skipped.
        int count = 0;
        for (Object entry : (Object[]) h.get(world(), "bag"))
            if (entry != null && name.equals(h.call(h.get(entry, "item"), "getName"))) count += (Integer) h.get(entry, "count");
        return count;
    }

    /** Moves the cursor of the ScrollList on top onto the entry that starts with this label, and picks it. */
    private void choose(String label) throws Exception {
        waitTop("ScrollList");
        Object list = top();
        // A prefix match, so a row with text after the label still counts.
        tapUntil("cursor on " + label, Harness.NUM8, () -> ((String) h.call(list, "getSelectedText")).startsWith(text(label)));
        tapUntil(label + " chosen", Harness.NUM5, () -> top() != list);
    }
}
