package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: walking, blocked tiles, the party following, the name in front, map exits. */
public class WalkTest extends GameTest {
    @Test public void walkAroundTheVillageAndThroughTheExits() throws Exception {
        newGame();
        walkTo(14, 10);
        assertEquals("老者", h.get(world(), "hoverText")); // the elder stands in front
        h.press(Harness.NUM2); // he blocks the way
        Thread.sleep(400);
        h.release(Harness.NUM2);
        h.waitUntil("idle", this::worldIdle);
        assertArrayEquals(new int[] {14, 10}, tile());
        walkTo(12, 10);
        talk(Harness.NUM2); // 阿秀 joins
        tapUntil("joined", Harness.NUM5, () -> worldIdle() && ((Object[]) h.get(world(), "party")).length == 2);
        Object follower = ((Object[]) h.get(world(), "party"))[1];
        walkTo(12, 14);
        assertEquals(12, h.call(follower, "getTileX"));
        assertEquals(13, h.call(follower, "getTileY")); // one tile behind
        walkTo(1, 14);
        h.press(Harness.NUM4); // the map's edge is blocked
        Thread.sleep(400);
        h.release(Harness.NUM4);
        h.waitUntil("idle", this::worldIdle);
        assertArrayEquals(new int[] {1, 14}, tile());
        walkTo(14, 21);
        step(Harness.NUM8); // the exit south leads to map 7
        tapUntil("map 7", Harness.NUM5, () -> worldIdle() && mapId() == 7);
        assertArrayEquals(new int[] {12, 21}, tile());
        step(Harness.NUM8);
        tapUntil("back on map 6", Harness.NUM5, () -> worldIdle() && mapId() == 6);
        assertArrayEquals(new int[] {14, 21}, tile());
        assertNull(h.failure());
    }
}
