package game;

import java.util.Arrays;

import org.junit.After;

/** Drives the game the way a player does: through its keys, reading its state by name. */
public abstract class GameTest {
    protected Harness h;

    /**
     * h is null if the start itself failed; closing leaves the next test's start a clean JVM.
     */
    @After public void stop() { if (h != null) h.close(); }

    /** Starts the game (skipping the logos) and waits for the title menu. */
    protected void toTitle() throws Exception {
        h = Harness.start(Harness.gameJar());
        h.waitUntil("title menu", 30000, () -> {
            // NUM5 skips each logo, so the three logos take seconds rather than their full time.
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
        try {
            h.waitUntil(simpleName + " on top", 20000, () -> topIs(simpleName));
        } catch (AssertionError e) {
            // Adds what is on top now to the timeout message.
            throw new AssertionError(e.getMessage() + " (on top: " + top() + ")", e);
        }
    }

    /**
     * Labels go through the game's own localize, so they match the text it shows.
     */
    protected String text(String s) throws Exception { return (String) h.callStatic("unnamed.TextLoader", "localize", s); }

    /** Moves the title cursor onto the entry with this label and activates it. */
    protected void chooseOnTitle(String label) throws Exception {
        Object title = top();
        // indexOf gives -1 for a label not in the menu, and the wait then times out.
        int index = Arrays.asList((Object[]) h.getStatic("unnamed.TitleScreen", "menuItems")).indexOf(text(label));
        h.waitUntil("cursor on " + label, () -> {
            if ((Integer) h.get(title, "selectedIndex") == index) return true;
            h.tap(Harness.NUM6);
            Thread.sleep(60);
            return false;
        });
        h.tap(Harness.NUM5);
    }

    /** Waits for a screen of this kind on top, then taps a key until that screen has gone. */
    protected void closeWith(String simpleName, int key) throws Exception {
        waitTop(simpleName);
        Object screen = top();
        // Compared by identity, so a new screen of the same kind counts as this one closed.
        tapUntil(simpleName + " closed", key, () -> top() != screen);
    }

    /** Taps a key until the condition holds (a key is only read once the game loop gets to it). */
    protected void tapUntil(String what, int key, Harness.Condition c) throws Exception {
        h.waitUntil(what, 60000, () -> {
            // Tested before the tap, so nothing is tapped once the condition holds.
            if (c.test()) return true;
            h.tap(key);
            // The 120 ms gap lets the game loop read the tap before the condition is tested again.
            Thread.sleep(120);
            return c.test();
        });
    }

    /** The game's own thread (GameScreen.run), whose stack tells what the game is doing. */
    protected String gameStack() {
        // Found by its GameScreen.run frame; with no such thread the result is "", and every
        // contains check fails.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String text = Arrays.toString(stack);
            if (text.contains("game.GameScreen.run(")) return text;
        }
        return "";
    }

    /** The world waits for the player: no script, step, battle or menu is running. */
    protected boolean worldIdle() throws Exception {
        String stack = gameStack();
        // A running script, step or map load keeps the world busy even with WorldScreen on top.
        return topIs("WorldScreen") && !stack.contains("runScript(")
                && !stack.contains("walkHero(") && !stack.contains("loadWorld(");
    }

    protected Object world() throws Exception { return h.getStatic("unnamed.WorldScreen", "instance"); }

    protected Object leader() throws Exception { return ((Object[]) h.get(world(), "party"))[0]; }

    protected Object[] party() throws Exception { return (Object[]) h.get(world(), "party"); }

    protected int mapId() throws Exception { return (Integer) h.get(h.get(world(), "map"), "mapId"); }

    protected int gold() throws Exception { return (Integer) h.get(world(), "gold"); }

    protected int count(int itemId) throws Exception { return (Integer) h.call(world(), "countItemById", itemId); }

    /** Opens the in-world menu (left soft key) on card index and returns the menu (ItemCarousel). */
    protected Object openCard(int index) throws Exception {
        tapUntil("menu", Harness.SOFT_LEFT, () -> topIs("ItemCarousel"));
        Object menu = top();
        // NUM6 moves the card row one card on.
        tapUntil("card " + index, Harness.NUM6, () -> (Integer) h.get(menu, "selectedIndex") == index);
        tapUntil("card open", Harness.NUM5, () -> (Boolean) h.get(menu, "inDetail"));
        return menu;
    }

    protected Object card(Object menu, int index) throws Exception { return ((java.util.Vector<?>) h.get(menu, "cards")).get(index); }

    /** Moves a ScrollList on top onto this row and confirms it. */
    protected void choose(int row) throws Exception {
        waitTop("ScrollList");
        Object list = top();
        // Reads the selectedIndex field, unlike the label-matching choose in the subclasses.
        tapUntil("row " + row, Harness.NUM8, () -> (Integer) h.get(list, "selectedIndex") == row);
        tapUntil("chosen", Harness.NUM5, () -> top() != list);
    }

    protected int flag(int index) throws Exception { return (Integer) h.call(world(), "getFlag", index); }

    protected int[] tile() throws Exception {
        return new int[] {(Integer) h.call(leader(), "getTileX"), (Integer) h.call(leader(), "getTileY")};
    }

    /** A new game from the title, through the intro dialogs and the first visit's cutscene. */
    protected void newGame() throws Exception {
        toTitle();
        chooseOnTitle("初出茅庐");
        // NUM5 pages through the intro dialogs until the world is idle with flag 1 set.
        tapUntil("the world after the intro", Harness.NUM5, () -> world() != null && worldIdle() && flag(1) == 1);
    }

    /** 阿秀 joins, then the village head gives his gift (medicines, money, exp, potential). */
    protected void joinAndTakeTheGift() throws Exception {
        walkTo(12, 10);
        talk(Harness.NUM2);
        // The party grows to two once 阿秀 has joined.
        tapUntil("joined", Harness.NUM5, () -> worldIdle() && party().length == 2);
        walkTo(16, 10);
        talk(Harness.NUM2);
        tapUntil("gift", Harness.NUM5, () -> worldIdle() && flag(24) == 1);
    }

    /** Steps tile by tile (a held key walks on, so it is let go as each step starts). */
    protected void walk(int key, int target) throws Exception {
        // NUM4 and NUM6 change the x tile, NUM2 and NUM8 the y tile.
        int axis = key == Harness.NUM4 || key == Harness.NUM6 ? 0 : 1;
        while (tile()[axis] != target) {
            // A blocked step makes step's wait time out rather than loop for ever.
            step(key);
            h.waitUntil("step done", this::worldIdle);
        }
    }

    /** Starts one step in that direction. */
    protected void step(int key) throws Exception {
        // x and y change as soon as a move starts, before the tile does.
        int[] from = {(Integer) h.get(leader(), "x"), (Integer) h.get(leader(), "y")};
        h.press(key);
        try {
            h.waitUntil("a step", () -> (Integer) h.get(leader(), "x") != from[0] || (Integer) h.get(leader(), "y") != from[1]);
        } finally {
            // Released even on failure: a held direction keeps walking.
            h.release(key);
        }
    }

    protected void walkTo(int x, int y) throws Exception {
        // Moves along x first, then y; a blocked path fails.
        if (tile()[0] != x) walk(tile()[0] < x ? Harness.NUM6 : Harness.NUM4, x);
        if (tile()[1] != y) walk(tile()[1] < y ? Harness.NUM8 : Harness.NUM2, y);
    }

    /** Turns to face a direction without stepping (the tile there is taken) and presses 5. */
    protected void talk(int key) throws Exception {
        // NUM6 faces 0, NUM4 1, NUM8 2, any other key 3.
        int facing = key == Harness.NUM6 ? 0 : key == Harness.NUM4 ? 1 : key == Harness.NUM8 ? 2 : 3;
        h.press(key); // the world reads a held direction
        try {
            h.waitUntil("turned", () -> (Integer) h.call(leader(), "getFacing") == facing);
        } finally {
            h.release(key);
        }
        h.waitUntil("idle", this::worldIdle);
        h.tap(Harness.NUM5);
        // Waits for the script to start so the caller's next wait does not see the idle world
        // before it.
        h.waitUntil("script runs", () -> !worldIdle());
    }
}
