package game;

import static org.junit.Assert.*;

import java.util.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The in-world menu's status panel and its status and skills tabs show the party's values. */
public class MenuTest extends GameTest {
    /**
     * Uses the gift so both members carry real values, then checks the idle panel, every member's
     * status page and both heroes' skill lists.
     */
    @Test public void statusPanelAndTheStatusAndSkillsTabs() throws Exception {
        newGame();
        joinAndTakeTheGift(); // 金创药x3, 回春散, 还魂丹, money, potential, a level
        Object[] party = party();
        assertEquals(Arrays.asList(2, 0, 111), ints(party[0], "level", "exp", "expToNext")); // its 100 exp made a level, none left
        h.tap(Harness.SOFT_LEFT);
        waitTop("ItemCarousel");
        Object menu = top();
        // Painting is checked only once mpImage is set, so the test waits for it first.
        h.waitUntil("status panel shown", () -> h.get(h.get(menu, "detailPanel"), "mpImage") != null);

        List<Integer> bars = new ArrayList<>(), levels = new ArrayList<>();
        for (Object p : party) { // the idle panel: each member's exp, HP and MP bars and level, then the gold
            bars.addAll(ints(p, "exp", "expToNext", "hp", "maxHp", "mp", "maxMp"));
            levels.add(get(p, "level"));
        }
        bars.add(get(world(), "gold"));
        // The recorder lists numbers in drawing order, so this fixes both the values and their
        // order: member by member, then the gold.
        assertEquals(bars, paint(menu, "imageNumbers").numbers());
        assertEquals(levels, paint(menu, "imageBigNumbers").numbers());

        open(menu, 0); // 状态, one member at a time (6 goes to the next)
        Object status = ((Vector<?>) h.get(menu, "cards")).get(0);
        for (int i = 0; i < party.length; i++) {
            Object p = party[i];
            // A final copy of i for the lambda.
            int shown = i;
            // NUM6 at the end of each pass moves the page on; waiting on selected keeps every
            // paint on the intended member.
            h.waitUntil("member " + i, () -> (Integer) h.get(status, "selected") == shown);
            List<Integer> stats = ints(p, "exp", "expToNext");
            stats.addAll(calls(p, "getPowerTotal", "getComboRate", "getCritChance", "getCounterRate", "getAssistRate", // 攻击 连击 暴击 反击 辅助
                    "getStrengthPower", "getWisdomPower", "getConstitutionPower", "getAgilityPower", "getSpeed", "getFortunePower")); // 力量 悟性 根骨 身法 防御 福缘
            assertEquals(stats, paint(menu, "imageNumbers").numbers());
            assertEquals(Arrays.asList(get(p, "level")), paint(menu, "imageBigNumbers").numbers());
            assertTrue(paint(menu, "imageBigNumbers").texts.contains(text("潜能") + ": " + get(p, "potential")));
            h.tap(Harness.NUM6);
        }
        closeCard(menu);

        open(menu, 1); // 技能: the skills of one hero at a time, with level and exp %; the detail describes the selected one
        Object tab = ((Vector<?>) h.get(menu, "cards")).get(1);
        Object list = h.get(tab, "skillList");
        assertEquals(Arrays.asList("剑气(1级)", "调息(1级)"), h.get(list, "items"));
        assertEquals(Arrays.asList("0%", "0%"), h.get(list, "values"));
        Vector<?> skills = (Vector<?>) h.call(party[0], "getSkills");
        assertEquals(h.call(skills.get(0), "describe", party[0]), h.get(h.get(tab, "detailBox"), "text"));
        // NUM8 moves the list cursor down; it is tapped until the index reads 1.
        tapUntil("second skill", Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == 1);
        assertEquals(h.call(skills.get(1), "describe", party[0]), h.get(h.get(tab, "detailBox"), "text"));
        h.tap(Harness.NUM6);
        h.waitUntil("阿秀's skills", () -> (Integer) h.get(tab, "selectedHero") == 1);
        assertEquals(Arrays.asList("剑气(1级)"), h.get(list, "items"));
        closeCard(menu);
        closeWith("ItemCarousel", Harness.SOFT_RIGHT);
        assertNull(h.failure());
    }

    /** Moves the menu onto a tab card and opens it. */
    private void open(Object menu, int card) throws Exception {
        tapUntil("card " + card, Harness.NUM6, () -> (Integer) h.get(menu, "selectedIndex") == card);
        h.tap(Harness.NUM5);
        h.waitUntil("card open", () -> (Boolean) h.get(menu, "inDetail"));
        Thread.sleep(150); // its onShow runs after the flag is set
    }

    private void closeCard(Object menu) throws Exception {
        tapUntil("card closed", Harness.SOFT_RIGHT, () -> !(Boolean) h.get(menu, "inDetail"));
    }

    /**
     * Fields may be of any Number type; all are compared as int.
     */
    private int get(Object o, String field) throws Exception { return ((Number) h.get(o, field)).intValue(); }

    private List<Integer> ints(Object o, String... fields) throws Exception {
        List<Integer> values = new ArrayList<>();
        for (String f : fields) values.add(get(o, f));
        return values;
    }

    private List<Integer> calls(Object o, String... getters) throws Exception {
        List<Integer> values = new ArrayList<>();
        for (String g : getters) values.add(((Number) h.call(o, g)).intValue());
        return values;
    }

    /** Paints a screen, reading the numbers drawn with one of the game's digit strips (Resources.imageNumbers, imageBigNumbers). */
    private Recorder paint(Object screen, String strip) throws Exception {
        // The strip is fetched as the very Image the game draws with, because Recorder matches it
        // by identity.
        Recorder g = new Recorder((Image) h.getStatic("unnamed.Resources", strip));
        h.call(screen, "paint", g, 0, 0);
        return g;
    }

    /** Keeps the strings drawn, and reads back what GameUtil.drawNumber draws: one strip cell per digit, from the last leftwards. */
    private static final class Recorder extends J2SEDisplayGraphics {
        final Set<String> texts = new HashSet<>();
        private final Image strip;
        private final List<Integer> numbers = new ArrayList<>();
        private int lastX, lastY, value, scale;

        Recorder(Image strip) {
            this(new J2SEMutableImage(240, 320), strip);
        }

        private Recorder(J2SEMutableImage canvas, Image strip) {
            // Paints onto a 240x320 offscreen canvas, so the parent still draws as usual.
            super(((J2SEDisplayGraphics) canvas.getGraphics()).getGraphics(), canvas);
            this.strip = strip;
        }

        @Override public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
            // Only cells of the chosen strip are decoded; every other draw just paints.
            if (img != strip) return;
            // Cells are w wide and side by side, so the source x gives the index: with w = 8, sx =
            // 24 is cell 3.
            int digit = sx / w; // 10 is the minus sign, 12 the slash of "value / max"
            // A cell continues the open number only on the same row and exactly one cell left of
            // the previous one, since digits come last first.
            boolean next = scale > 0 && y == lastY && x == lastX - w;
            if (next && digit < 10) {
                // Example with w = 8: 105 draws 5 at x 40 (value 5, scale 10), 0 at 32 (5, 100),
                // then 1 at 24 (105, 1000).
                value += digit * scale;
                scale *= 10;
            } else if (next && digit == 10) {
                // A minus sign just left of the digits closes the number, negated.
                value = -value;
                end();
            } else {
                // Any other cell, or a digit out of line, closes the open number; only a digit
                // starts a new one, so a slash splits value and max into two numbers.
                end();
                if (digit < 10) { value = digit; scale = 10; }
            }
            // Kept for every strip cell, non-digits included.
            lastX = x;
            lastY = y;
        }

        @Override public void drawString(String text, int x, int y, int anchor) {
            super.drawString(text, x, y, anchor);
            texts.add(text);
        }

        private void end() {
            // Records only while a number is open and then resets, so a second call adds nothing.
            if (scale > 0) numbers.add(value);
            scale = 0;
        }

        List<Integer> numbers() {
            // Closes the last number, which no following cell has ended.
            end();
            return numbers;
        }
    }
}
