package game;

import org.junit.Test;

public class ExploreScratch {
    @Test public void explore() throws Exception {
        Harness h = Harness.start(Harness.gameJar());
        try {
            h.waitUntil("title", 30000, () -> { Object t = h.callStatic("unnamed.Screen", "top"); return t != null && t.getClass().getSimpleName().equals("TitleScreen"); });
            String last = "";
            for (int i = 0; i < 200; i++) {
                Object t = h.callStatic("unnamed.Screen", "top");
                String s = t == null ? "null" : t.getClass().getSimpleName();
                Object w = h.getStatic("unnamed.WorldScreen", "instance");
                String extra = "";
                if (w != null) {
                    Object map = h.get(w, "map");
                    Object[] party = (Object[]) h.get(w, "party");
                    if (map != null && party != null && party.length > 0) extra = " map=" + h.get(map, "mapId") + " tile=" + h.call(party[0], "getTileX") + "," + h.call(party[0], "getTileY");
                }
                if (!(s + extra).equals(last)) { System.out.println(i + ": " + s + extra + " failure=" + h.failure()); last = s + extra; }
                if (h.failure() != null) { h.failure().printStackTrace(); break; }
                h.tap(Harness.NUM5);
                Thread.sleep(300);
            }
        } finally { h.close(); }
    }
}
