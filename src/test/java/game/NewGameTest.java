/*
 * Starts a new game from the title and reads the intro dialogs. It then picks the second growth
 * path, declines it once at the confirm, and accepts it on the second try. Last it waits for map 6
 * and checks the hero's tile and two stats against the path's table row.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The intro dialogs, the growth path and its confirm, then map 6 at tile (14,12). */
public class NewGameTest extends GameTest {
    @Test public void introGrowthPathThenMap6() throws Exception {
        toTitle();
        chooseOnTitle("初出茅庐");
        closeWith("Dialog", Harness.NUM5);
        closeWith("Dialog", Harness.NUM5);
        // The title screen is back on top while startNewGame is still on the game stack, so the
        // growth-path choice is showing.
        h.waitUntil("growth paths", () -> topIs("TitleScreen") && gameStack().contains("startNewGame("));
        h.tap(Harness.NUM8); // 天资聪颖
        // The pause lets the cursor move before 5 confirms.
        Thread.sleep(200);
        h.tap(Harness.NUM5);
        closeWith("Dialog", Harness.NUM5); // its description
        waitTop("ScrollList");
        assertEquals(text("决定了"), h.call(top(), "getSelectedText"));
        h.tap(Harness.NUM8);
        Thread.sleep(200);
        assertEquals(text("再考虑一下"), h.call(top(), "getSelectedText"));
        closeWith("ScrollList", Harness.NUM5);
        h.waitUntil("growth paths again", () -> topIs("TitleScreen"));
        // Declining leaves the world without a map.
        assertNull(world().getClass().getName(), h.get(world(), "map"));
        h.tap(Harness.NUM5);
        closeWith("Dialog", Harness.NUM5);
        closeWith("ScrollList", Harness.NUM5); // 决定了
        closeWith("Dialog", Harness.NUM5);
        h.waitUntil("map 6", 30000, () -> world() != null && h.get(world(), "map") != null
                && (Integer) h.get(h.get(world(), "map"), "mapId") == 6 && gameStack().contains("runScript("));
        assertArrayEquals(new int[] {14, 12}, tile());
        Object hero = leader();
        // Row 1 matches the single NUM8 step from the first path.
        byte[] row = ((byte[][]) h.getStatic("unnamed.Player2", "statTable"))[1];
        assertEquals(row[3], ((Number) h.get(hero, "wisdom")).intValue());
        assertEquals(row[0], ((Number) h.get(hero, "growthStrength")).intValue());
        assertNull(h.failure());
    }
}
