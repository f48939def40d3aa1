package game;

import java.util.Arrays;

import org.junit.After;

/** Drives the game the way a player does: through its keys, reading its state by name. */
public abstract class GameTest {
    protected Harness h;

    @After public void stop() { if (h != null) h.close(); }

    /** Starts the game (skipping the logos) and waits for the title menu. */
    protected void toTitle() throws Exception {
        h = Harness.start(Harness.gameJar());
        h.waitUntil("title menu", 30000, () -> {
            if (h.current() != null && h.current().getClass().getName().equals("game.SplashScreen")) h.tap(Harness.NUM5);
            return topIs("TitleScreen");
        });
    }

    protected Object top() throws Exception { return h.callStatic("unnamed.Screen", "top"); }

    protected boolean topIs(String simpleName) throws Exception {
        Object top = top();
        return top != null && top.getClass().getSimpleName().equals(simpleName);
    }

    protected void waitTop(String simpleName) throws Exception {
        h.waitUntil(simpleName + " on top", 20000, () -> topIs(simpleName));
    }

    protected String text(String s) throws Exception { return (String) h.callStatic("unnamed.TextLoader", "localize", s); }

    /** Moves the title cursor onto the entry with this label and activates it. */
    protected void chooseOnTitle(String label) throws Exception {
        Object title = top();
        int index = Arrays.asList((Object[]) h.getStatic("unnamed.TitleScreen", "menuItems")).indexOf(text(label));
        h.waitUntil("cursor on " + label, () -> {
            if ((Integer) h.get(title, "selectedIndex") == index) return true;
            h.tap(Harness.NUM6);
            Thread.sleep(60);
            return false;
        });
        h.tap(Harness.NUM5);
    }

    /** Taps a key until the condition holds (a key is only read once the game loop gets to it). */
    protected void tapUntil(String what, int key, Harness.Condition c) throws Exception {
        h.waitUntil(what, 30000, () -> {
            if (c.test()) return true;
            h.tap(key);
            Thread.sleep(120);
            return c.test();
        });
    }
}
