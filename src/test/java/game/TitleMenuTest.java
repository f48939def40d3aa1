/*
 * Checks each title-menu entry and pausing. Every test reaches the title through toTitle and picks
 * an entry with chooseOnTitle, then checks the screen it opens through reflection on the top
 * screen and on statics. Where a test ends on the title, back on a Panel, or with the program
 * destroyed, that end state is part of what it checks. The pause test needs the game thread to be
 * between frames before hideNotify is called.
 */
package game;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title menu's entries, and pausing. */
public class TitleMenuTest extends GameTest {

    /**
     * Waits for the Panel to be on top before reading its content, so callers can use it right
     * after picking an entry.
     */
    private Object panelContent() throws Exception {
        waitTop("Panel");
        return h.get(top(), "content");
    }

    @Test public void settingsSetMusicVolume() throws Exception {
        toTitle();
        chooseOnTitle("设置");
        assertEquals("SettingsMenu", panelContent().getClass().getSimpleName());
        // The volume starts at index 0, so the two taps of 6 below should leave it at 2.
        assertEquals(0, h.getStatic("unnamed.Resources", "volumeIndex"));
        h.tap(Harness.NUM5); // 音乐: the volume chooser
        // The sleeps give the chooser's loop time to take each key.
        Thread.sleep(200);
        h.tap(Harness.NUM6);
        Thread.sleep(200);
        h.tap(Harness.NUM6);
        Thread.sleep(200);
        h.tap(Harness.NUM5);
        h.waitUntil("volume set to mid", () -> (Integer) h.getStatic("unnamed.Resources", "volumeIndex") == 2);
        assertEquals(text("中"), h.callStatic("unnamed.Resources", "getLevelName", 2));
        Object menu = h.get(panelContent(), "menu");
        // In the settings menu, index 1 is 返回标题.
        tapUntil("返回标题 selected", Harness.NUM8, () -> (Integer) h.get(menu, "selected") == 1);
        // Tapping 5 continues until the title is on top, since a single tap may arrive before the
        // menu reads keys.
        tapUntil("back on the title", Harness.NUM5, () -> topIs("TitleScreen"));
        waitTop("TitleScreen");
        assertNull(h.failure());
    }

    @Test public void helpShowsBothTextsAndScrolls() throws Exception {
        toTitle();
        chooseOnTitle("无情剑详解");
        Object view = h.get(panelContent(), "textView");
        String shown = (String) h.get(view, "text");
        // The help shows help.dat, then a blank line, then help2.dat.
        assertTrue(shown.startsWith(h.callStatic("unnamed.GameUtil", "readJoinedText", "/help.dat") + "\n\n"));
        assertTrue(shown.endsWith((String) h.callStatic("unnamed.GameUtil", "readJoinedText", "/help2.dat")));
        // The key is held, not tapped, so that the view scrolls while it is down.
        h.press(Harness.NUM8);
        h.waitUntil("scrolled down", () -> (Integer) h.get(view, "scroll") > 0);
        h.release(Harness.NUM8);
        h.tap(Harness.SOFT_RIGHT);
        waitTop("TitleScreen");
        assertNull(h.failure());
    }

    @Test public void aboutShowsCredits() throws Exception {
        toTitle();
        chooseOnTitle("关于");
        Object content = panelContent();
        assertEquals(text("关于"), h.get(content, "title"));
        assertTrue(((String) h.get(h.get(content, "textView"), "text")).contains("Example Studio"));
        h.tap(Harness.SOFT_RIGHT);
        waitTop("TitleScreen");
    }

    @Test public void moreGamesRequestsTheAddressAndQuits() throws Exception {
        // The listener may add messages from another thread while the wait below streams the list,
        // which a copy-on-write list allows without locking.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> messages.add(text));
        toTitle();
        chooseOnTitle("更多游戏");
        // Choosing the entry shows up as a platform request message ending with the address, and
        // then the program ends.
        h.waitUntil("platform request", () -> messages.stream().anyMatch(m -> m.endsWith("http://games.example")));
        h.waitUntil("program quits", () -> h.destroyed());
    }

    @Test public void exitAsksThenShowsTheLastScreenAndQuits() throws Exception {
        toTitle();
        chooseOnTitle("退出江湖");
        Thread.sleep(200);
        // 否 on the left soft key leaves the confirmation and keeps the title and the program
        // running.
        h.tap(Harness.SOFT_LEFT); // 否: stay
        Thread.sleep(300);
        assertTrue(topIs("TitleScreen"));
        assertFalse(h.destroyed());
        chooseOnTitle("退出江湖");
        Thread.sleep(200);
        // 是 leads to a last screen, not straight to the end, so a further SOFT_RIGHT is needed to
        // quit.
        h.tap(Harness.SOFT_RIGHT); // 是: the last screen
        Thread.sleep(300);
        assertFalse(h.destroyed());
        h.tap(Harness.SOFT_RIGHT); // 退出
        h.waitUntil("program quits", () -> h.destroyed());
        assertNull(h.failure());
    }

    @Test public void continueWithoutSaveOffersNewGame() throws Exception {
        toTitle();
        // With no save, the cursor starts on the second entry.
        assertEquals(1, h.get(top(), "selectedIndex")); // no save: the cursor starts on the new game
        chooseOnTitle("再战江湖");
        // The two popups must come in this order: first the missing-save notice, then the offer of
        // a new game.
        h.waitUntil("no save", () -> topIs("MessagePopup") && text("无存档").equals(h.get(top(), "text")));
        h.waitUntil("offer", () -> topIs("MessagePopup") && text("是否开始新游戏?").equals(h.get(top(), "text")));
        waitTop("ScrollList");
        h.tap(Harness.NUM5); // 好的
        waitTop("Dialog"); // the new game's first intro dialog
        assertNotNull(h.getStatic("unnamed.WorldScreen", "instance"));
    }

    @Test public void pauseInBackgroundAndResumeWithFire() throws Exception {
        toTitle();
        Object screen = h.getStatic("game.GameScreen", "instance");
        // hideNotify draws on the screen's Graphics, which the game thread draws on too: going to
        // the background between two of its frames keeps the two from drawing at once.
        h.waitUntil("between frames", () -> gameStack().contains("GameUtil.sleep("));
        // hideNotify is called on the event thread, as the platform would call it.
        h.onEventThread(() -> h.call(screen, "hideNotify"));
        assertTrue((Boolean) h.getStatic("game.GameScreen", "paused"));
        // NUM5 alone does not resume, so the flag must still be set after it.
        h.tap(Harness.NUM5);
        Thread.sleep(200);
        assertTrue((Boolean) h.getStatic("game.GameScreen", "paused"));
        // SELECT, the fire key, is what clears the pause.
        h.tap(Harness.SELECT);
        h.waitUntil("resumed", () -> !(Boolean) h.getStatic("game.GameScreen", "paused"));
        // Opening an entry afterwards shows that the menu takes keys again.
        chooseOnTitle("关于");
        waitTop("Panel");
    }
}
