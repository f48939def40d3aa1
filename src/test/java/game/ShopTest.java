package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The elder's shop (买卖 -> 购买/卖出), buying and selling, with the money check. */
public class ShopTest extends GameTest {

    /** Talks to the elder, picks 买卖 and then the shop entry at this index (0 购买, 1 卖出); returns the panel's content. */
    private Object openShop(int entry) throws Exception {
        // The elder stands at (14,10). The shop is reached through the dialog and then the 买卖
        // entry of his list.
        walkTo(14, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        closeWith("ScrollList", Harness.NUM5); // 买卖
        waitTop("ScrollList");
        Object menu = top();
        // Moves the cursor with 8 until the wanted entry is selected, so the starting position of
        // the cursor does not matter.
        tapUntil("shop entry " + entry, Harness.NUM8, () -> (Integer) h.call(menu, "getSelectedIndex") == entry);
        h.tap(Harness.NUM5);
        waitTop("Panel");
        return h.get(top(), "content");
    }

    /** Selects the row, opens the quantity picker, sets the quantity with 6 and confirms with 5. */
    private void trade(Object panel, int row, int quantity) throws Exception {
        Object list = h.get(panel, "list");
        tapUntil("row " + row, Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == row);
        // The quantity picker runs its own loop inside the panel's handleKey, so it is open
        // exactly while that frame is on the game thread's stack.
        String picker = panel.getClass().getSimpleName() + ".handleKey(";
        h.tap(Harness.NUM5);
        h.waitUntil("quantity picker", () -> gameStack().contains(picker));
        for (int i = 0; i < quantity; i++) {
            h.tap(Harness.NUM6);
            // Gives the picker's loop time to take each tap before the next one.
            Thread.sleep(150);
        }
        h.tap(Harness.NUM5);
    }

    private String popupText() throws Exception {
        waitTop("MessagePopup");
        return (String) h.get(top(), "text");
    }

    /** Leaves the shop panel: -7 closes it, and the script ends. */
    private void leaveShop() throws Exception {
        closeWith("Panel", Harness.SOFT_RIGHT);
        h.waitUntil("idle", this::worldIdle);
    }

    @Test public void buyRefusedWithoutMoneyThenBuyAndSell() throws Exception {
        newGame();
        assertEquals(0, gold());
        Object buy = openShop(0);
        assertEquals("BuyPanel", buy.getClass().getSimpleName());
        // Row 2 costs 10 and the new game starts with 0, so the purchase is refused.
        trade(buy, 2, 1); // 金创药 at 10 with no money
        assertEquals(text("银两不足!"), popupText());
        closeWith("MessagePopup", Harness.NUM5);
        // A refused purchase leaves the picker open. It has to be left with the right soft key
        // before the shop can be closed.
        assertTrue(gameStack().contains("BuyPanel.handleKey(")); // the picker stays open
        assertEquals(0, count(3));
        h.tap(Harness.SOFT_RIGHT); // leaves the picker
        h.waitUntil("picker closed", () -> !gameStack().contains("BuyPanel.handleKey("));
        leaveShop();

        walkTo(16, 10); // the village head gives 200 and three 金创药
        talk(Harness.NUM2);
        // The gift arrives after some dialog pages. Keeps confirming until the world is idle again
        // with 200 in hand.
        tapUntil("gift taken", Harness.NUM5, () -> worldIdle() && gold() == 200);
        assertEquals(3, count(3));

        buy = openShop(0);
        // Asking for 3 still buys one: 200 - 150 leaves a price of 50, and only one 木剑 is counted.
        trade(buy, 0, 3); // 木剑: a weapon is bought one at a time
        assertEquals(text("购买成功!"), popupText());
        closeWith("MessagePopup", Harness.NUM5);
        assertEquals(150, gold());
        assertEquals(1, count(1));
        // Two at 10 each: 150 - 20 = 130 gold, and 3 + 2 = 5 in the bag.
        trade(buy, 2, 2); // 金创药 x2
        closeWith("MessagePopup", Harness.NUM5);
        assertEquals(130, gold());
        assertEquals(5, count(3));
        leaveShop();

        Object sell = openShop(1);
        assertEquals("SellPanel", sell.getClass().getSimpleName());
        java.util.Vector<?> rows = (java.util.Vector<?>) h.get(sell, "entries");
        // The sell list follows the inventory, so item 3 is looked up by id. The row stays -1 if
        // it is absent.
        int row = -1;
        for (int i = 0; i < rows.size(); i++)
            if (((Number) h.call(h.get(rows.get(i), "item"), "getId")).intValue() == 3) row = i;
        // Selling three of the five: 130 + 15 = 145 gold, and 2 are left.
        trade(sell, row, 3); // three at half price: 3 * 10 / 2
        assertEquals(text("卖出成功!"), popupText());
        closeWith("MessagePopup", Harness.NUM5);
        assertEquals(145, gold());
        assertEquals(2, count(3));
        leaveShop();
        assertNull(h.failure());
    }
}
