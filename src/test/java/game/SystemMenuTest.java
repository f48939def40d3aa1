/*
 * Tests the 系统 card of the in-world menu in one run on a new game. The elder's 任务 choice is taken
 * first, so that the quest log has an entry to replay and the save has one script to carry. The
 * test then saves on map 6, changes the volume and opens the help. It walks south to map 7, where
 * saving is refused and the earlier save stays as it was. It ends by going back to the title. The
 * carousel field is shared between the steps.
 */
package game;

import static org.junit.Assert.*;


import org.junit.Test;

/**
 * The system tab of the in-world menu (MainMenuScreen): the quest log, saving (refused on
 * a map that forbids it), music, help and back to the title.
 */
public class SystemMenuTest extends GameTest {
    /**
     * The carousel is kept so the test can later watch its inDetail flag while backing out of the
     * card.
     */
    private Object carousel;

    /** Opens the in-world menu on its last card, 系统, and returns that card's list. */
    private Object openSystemTab() throws Exception {
        // Card index 6 is the last card, 系统.
        carousel = openCard(6);
        return h.get(card(carousel, 6), "menu");
    }

    /**
     * Matches against text(label), so the label passed in is the key, not the text on screen.
     * Tapping 8 continues until that entry is selected, then 5 picks it.
     */
    private void choose(Object menu, String label) throws Exception {
        tapUntil(label, Harness.NUM8, () -> text(label).equals(h.call(menu, "getSelectedItem")));
        h.tap(Harness.NUM5);
    }

    /**
     * Returns null while nothing has been saved, as the check before the first save relies on.
     */
    private Object savedState() throws Exception { return h.callStatic("unnamed.Resources", "loadState"); }

    /**
     * The popup is never tapped here: the wait lasts until the message is shown and then until the
     * ItemCarousel is back on top.
     */
    private void waitPopup(String label) throws Exception {
        h.waitUntil(label, () -> topIs("MessagePopup") && text(label).equals(h.get(top(), "text")));
        h.waitUntil(label + " closed", () -> topIs("ItemCarousel"));
    }

    @Test public void questLogSaveMusicHelpRefusalOnMap7AndBackToTitle() throws Exception {
        newGame();
        walkTo(14, 10);
        talk(Harness.NUM2); // the elder
        closeWith("Dialog", Harness.NUM5);
        waitTop("ScrollList");
        // The elder's choice list reports its entry through getSelectedText, unlike the menu list,
        // which uses getSelectedItem.
        tapUntil("任务", Harness.NUM8, () -> text("任务").equals(h.call(top(), "getSelectedText")));
        closeWith("ScrollList", Harness.NUM5);
        closeWith("MessagePopup", Harness.NUM5); // 任务已记录
        h.waitUntil("idle", this::worldIdle);

        Object menu = openSystemTab();
        choose(menu, "任务"); // the elder's entry replays
        waitTop("Dialog");
        assertEquals("老者", h.get(top(), "title"));
        assertEquals("去南边的出口，到试炼之地见师父。", h.get(top(), "message"));
        closeWith("Dialog", Harness.NUM5);

        assertNull(savedState());
        choose(menu, "存档");
        closeWith("ScrollList", Harness.NUM5); // 好的
        waitPopup("存档成功!");
        Object saved = savedState();
        assertEquals(6, h.get(saved, "mapId"));
        // Exactly one script means the quest log entry recorded by the elder went into the save.
        assertEquals(1, ((Object[]) h.get(saved, "scripts")).length); // the quest log is saved

        choose(menu, "音乐");
        // The volume chooser runs its own loop inside showMusicMenu, so it is detected on the game
        // thread's stack, not as a top screen.
        h.waitUntil("volume chooser", () -> gameStack().contains("showMusicMenu("));
        h.tap(Harness.NUM6);
        Thread.sleep(200);
        h.tap(Harness.NUM5);
        // From the default index 0, one tap of 6 gives index 1.
        h.waitUntil("volume set to low", () -> (Integer) h.getStatic("unnamed.Resources", "volumeIndex") == 1);

        choose(menu, "无情剑详解");
        waitTop("Panel");
        String help = (String) h.get(h.get(h.get(top(), "content"), "textView"), "text");
        // Only the start is compared, because the help view may show further text after help.dat.
        assertTrue(help.startsWith((String) h.callStatic("unnamed.GameUtil", "readJoinedText", "/help.dat")));
        closeWith("Panel", Harness.SOFT_RIGHT);
        assertTrue(topIs("ItemCarousel"));

        // Backing out takes two stages: SOFT_RIGHT first leaves the card's detail view, and
        // further taps close the menu until the world is idle.
        tapUntil("card closed", Harness.SOFT_RIGHT, () -> !(Boolean) h.get(carousel, "inDetail"));
        tapUntil("menu closed", Harness.SOFT_RIGHT, this::worldIdle);
        walkTo(14, 21);
        step(Harness.NUM8); // to map 7, which forbids saving
        tapUntil("map 7", Harness.NUM5, () -> worldIdle() && (Integer) h.get(h.get(world(), "map"), "mapId") == 7);
        menu = openSystemTab();
        choose(menu, "存档");
        closeWith("ScrollList", Harness.NUM5);
        waitPopup("本地图无法存档!");
        // The refused save leaves the stored state from map 6 untouched.
        assertEquals(6, h.get(savedState(), "mapId")); // the save on map 6 is kept

        choose(menu, "返回标题");
        closeWith("ScrollList", Harness.NUM5);
        waitTop("TitleScreen");
        // Returning to the title must not end the program.
        assertFalse(h.destroyed());
        assertNull(h.failure());
    }
}
