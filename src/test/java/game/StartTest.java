/*
 * Starts the game jar in the harness and follows its start-up: the splash screen with its static
 * loading flag set, then the shared GameScreen instance showing the loading screen with a tip
 * chosen and not paused, then the title menu.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Splash logos, the loading screen with its progress and a tip, then the title menu. */
public class StartTest extends GameTest {
    @Test public void splashThenLoadingThenTitle() throws Exception {
        // The harness is started here directly, so the splash screen can be observed from its
        // first frame.
        h = Harness.start(Harness.gameJar());
        h.waitUntil("splash shown", () -> h.current().getClass().getName().equals("game.SplashScreen"));
        assertTrue((Boolean) h.getStatic("game.SplashScreen", "loading"));
        // Loading and reaching the title can take a while, so both of these waits allow 20000 ms.
        h.waitUntil("loading screen with a tip", 20000,
                () -> topIs("LoadScreen") && h.getStatic("game.GameScreen", "currentTip") != null);
        assertSame(h.getStatic("game.GameScreen", "instance"), h.current());
        assertFalse((Boolean) h.getStatic("game.GameScreen", "paused"));
        h.waitUntil("title menu", 20000, () -> topIs("TitleScreen"));
        assertNull(h.failure());
    }
}
