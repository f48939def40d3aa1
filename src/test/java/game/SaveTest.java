package game;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Save at the save point (the stone on map 6, op 70), load through the system tab, and
 * continue the save from the title after the game restarts.
 */
public class SaveTest extends GameTest {
    /**
     * A fresh folder per test; the RMS files in it outlive the first game start.
     */
    @Rule public TemporaryFolder rms = new TemporaryFolder();

    /** Starts the game on a file RMS kept in this folder across starts, up to the title menu. */
    private void toTitle(File rmsDir) throws Exception {
        h = Harness.start(Harness.gameJar(), rmsDir);
        h.waitUntil("title menu", 30000, () -> {
            // Taps past the splash screen while waiting for the title.
            if (h.current() != null && h.current().getClass().getName().equals("game.SplashScreen")) h.tap(Harness.NUM5);
            return topIs("TitleScreen");
        });
    }

    /** Where the save left the game: map 6 at the stone, two in the party, the gift. */
    private void assertSavedState() throws Exception {
        assertEquals(6, mapId());
        assertArrayEquals(new int[] {8, 10}, tile());
        assertEquals(2, ((Object[]) h.get(world(), "party")).length);
        assertEquals(200, h.get(world(), "gold"));
        assertEquals(3, count(3));
        assertEquals(1, count(4));
        assertEquals(1, count(5));
        assertEquals(0, count(20));
        assertEquals(0, flag(22)); // the chest is still closed
    }

    @Test public void saveAtTheStoneLoadFromTheMenuAndContinueAfterRestart() throws Exception {
        File rmsDir = rms.newFolder();
        toTitle(rmsDir);
        chooseOnTitle("初出茅庐");
        tapUntil("the world after the intro", Harness.NUM5, () -> world() != null && worldIdle() && flag(1) == 1);
        joinAndTakeTheGift();
        // Taken before saving; continuing must bring back the same growth values.
        Object[] growth = {h.get(leader(), "growthAgility"), h.get(leader(), "growthFortune")};
        walkTo(8, 10);
        talk(Harness.NUM2); // the stone
        closeWith("Dialog", Harness.NUM5);
        waitTop("ScrollList");
        assertEquals(text("存档"), h.call(top(), "getSelectedText"));
        h.tap(Harness.NUM5);
        h.waitUntil("saved", () -> topIs("MessagePopup") && text("存档成功").equals(h.get(top(), "text")));
        h.waitUntil("idle", 10000, this::worldIdle);

        // Everything from here on comes after the save: the chest and its 5 darts, a walk away and
        // 150 gold spent (200 to 50); loading must undo it all.
        walkTo(10, 10);
        talk(Harness.NUM2); // the chest: 5 darts
        tapUntil("chest opened", Harness.NUM5, () -> worldIdle() && flag(22) == 1);
        assertEquals(5, count(20));
        walkTo(10, 14);
        h.call(world(), "addGold", -150);

        tapUntil("menu", Harness.SOFT_LEFT, () -> topIs("ItemCarousel"));
        Object carousel = top();
        // NUM4 moves the carousel left until card 6.
        tapUntil("system tab", Harness.NUM4, () -> (Integer) h.get(carousel, "selectedIndex") == 6);
        tapUntil("system tab open", Harness.NUM5, () -> (Boolean) h.get(carousel, "inDetail"));
        Object menu = h.get(((Vector<?>) h.get(carousel, "cards")).elementAt(6), "menu");
        tapUntil("读档", Harness.NUM8, () -> text("读档").equals(h.call(menu, "getSelectedItem")));
        h.tap(Harness.NUM5);
        closeWith("ScrollList", Harness.NUM5); // 好的
        // The walk ended on row 14, so row 10 means the saved position is back.
        h.waitUntil("loaded", 20000, () -> worldIdle() && tile()[1] == 10);
        assertSavedState();

        h.close(); // the game starts again on the same saves
        toTitle(rmsDir);
        assertEquals(0, h.get(top(), "selectedIndex")); // a save: the cursor starts on 再战江湖
        chooseOnTitle("再战江湖");
        h.waitUntil("continued", 30000, () -> world() != null && h.get(world(), "map") != null && worldIdle());
        assertSavedState();
        assertEquals(3, h.call(leader(), "getFacing")); // facing the stone
        assertArrayEquals(growth, new Object[] {h.get(leader(), "growthAgility"), h.get(leader(), "growthFortune")});

        // The save record as stored, read twice by LevelData.
        byte[] record = (byte[]) h.callStatic("unnamed.GameUtil", "loadRecord", "wqj");
        Object whole = h.callStatic("unnamed.LevelData", "read", new DataInputStream(new ByteArrayInputStream(record)));
        // LevelData.read has to keep reading on short reads; both reads must give the same maps.
        Object trickled = h.callStatic("unnamed.LevelData", "read", new DataInputStream(
                new FilterInputStream(new ByteArrayInputStream(record)) { // a byte a read, as a slow stream gives
                    @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
                }));
        assertNotNull(trickled);
        // Not empty, so the equality below cannot pass on two empty arrays.
        assertTrue(((byte[][]) h.get(whole, "savedMaps")).length > 0); // the stored map
        assertArrayEquals((byte[][]) h.get(whole, "savedMaps"), (byte[][]) h.get(trickled, "savedMaps"));

        Object map = h.get(world(), "map"); // a stored map whose first object is gone
        byte[] stored = (byte[]) h.call(map, "serialize");
        // Bytes 2 and 3 of the serialized map hold the first record's tag.
        stored[2] = 0;
        stored[3] = 99; // the first record's tag matches no object
        Object[] objects = (Object[]) h.get(map, "objects");
        Object last = objects[objects.length - 1];
        int facing = (Integer) h.call(last, "getFacing");
        // Turns the last object so only deserialize can restore it; (facing + 1) % 4 always
        // differs and stays in 0..3, e.g. 3 becomes 0.
        h.call(last, "setFacing", (facing + 1) % 4);
        h.call(map, "deserialize", stored);
        assertEquals(facing, h.call(last, "getFacing")); // the records after it still line up
        assertNull(h.failure());
    }
}
