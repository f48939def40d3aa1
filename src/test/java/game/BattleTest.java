package game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Battles, from the encounter box 草丛 and from the 武师's script: attack, skill, item, hidden
 * weapon, the battle shop and fleeing; victory with exp, level-ups, potential, money and drops; defeat.
 */
public class BattleTest extends GameTest {

    /**
     * Through Number, so any numeric field type reads the same.
     */
    private int num(Object obj, String field) throws Exception { return ((Number) h.get(obj, field)).intValue(); }

    /** Walks into the grass box at (20,14): the battle starts a step away. */
    private Object enterBox() throws Exception {
        walkTo(19, 12);
        // The step lands on (19,13), where the world puts the hero back once the battle ends.
        step(Harness.NUM8);
        waitTop("BattleScene");
        return top();
    }

    /** The hero waits on the command menu (no command, status or effect is running). */
    private boolean heroTurn() throws Exception {
        String stack = gameStack();
        // Read from the game thread's stack: a running command, turn status or effect means the
        // menu is not yet taking keys.
        return topIs("BattleScene") && stack.contains("BattleScene.battleTurn(") && !stack.contains("performCommand(")
                && !stack.contains("applyTurnStatus(") && !stack.contains("waitEffects(");
    }

    /** It is this hero's turn on the command menu. */
    private boolean turnOf(Object hero) throws Exception {
        if (!heroTurn()) return false;
        Object scene = top();
        // Compared by identity with the member whose turn it is in the turn order.
        return ((Object[]) h.get(scene, "turnOrder"))[(Integer) h.get(scene, "currentIndex")] == hero;
    }

    /** Turns the command menu to this label and performs it. */
    private void command(String label) throws Exception {
        // Long wait: monster turns and their effects run before the hero's turn comes back.
        h.waitUntil("the hero's turn", 60000, this::heroTurn);
        Object menu = h.get(top(), "battleMenu");
        // Compared with the localized label, as the menu shows it.
        tapUntil(label + " selected", Harness.NUM6, () -> text(label).equals(h.call(menu, "getSelectedLabel")));
        h.tap(Harness.NUM5);
    }

    /** Confirms the target the picker offers. */
    private void pickTarget() throws Exception {
        // Waits for the picker to open and then to close, so the next key is not read by it.
        h.waitUntil("target picker", () -> gameStack().contains("pickTargetsOf("));
        h.tap(Harness.NUM5);
        h.waitUntil("target taken", () -> !gameStack().contains("pickTargetsOf("));
    }

    /** Gives every hero turn to this command until the battle is over and the world is back. */
    private void fightWith(String label, Object scene) throws Exception {
        // One poll drives at most one action; the 180 s covers the whole fight.
        h.waitUntil("battle over", 180000, () -> {
            if (heroTurn()) {
                command(label);
                // Only 攻击 is followed by the target picker here.
                if (label.equals("攻击")) pickTarget();
            } else if (topIs("MessagePopup")) {
                h.tap(Harness.NUM5);
            }
            // Spaces the taps out so the game loop reads each one.
            Thread.sleep(100);
            // Over once no BattleScene frame is left on the game thread.
            return !gameStack().contains("BattleScene.");
        });
    }

    /** The 武师's duel: his dialog, then a message from the random branch, then the battle. */
    private Object startDuel() throws Exception {
        walkTo(18, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        // Whichever message the random branch shows, one tap closes it.
        closeWith("MessagePopup", Harness.NUM5);
        waitTop("BattleScene");
        return top();
    }

    /** Opens the panel of a command (技能, 物品, 商店) and selects the row for this item id. */
    private Object openPanel(String label, String rows, int itemId) throws Exception {
        command(label);
        waitTop("Panel");
        Object content = h.get(top(), "content");
        java.util.Vector<?> entries = (java.util.Vector<?>) h.get(content, rows);
        int row = -1;
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.get(i);
            // Skill rows hold their item under "template"; item and shop rows under "item".
            Object item = h.get(entry, entry.getClass().getSimpleName().equals("Skill") ? "template" : "item");
            // No break: if the id appears twice, the last row is taken.
            if (((Number) h.call(item, "getId")).intValue() == itemId) row = i;
        }
        assertTrue(label + " lists " + itemId, row >= 0);
        Object list = h.get(content, "list");
        // Copied into a final local for the lambda.
        int target = row;
        tapUntil("row " + row, Harness.NUM8, () -> (Integer) h.call(list, "getSelectedIndex") == target);
        return content;
    }

    private int monstersHp(Object[] monsters) throws Exception {
        int hp = 0;
        // Negative hp counts as 0, so an overkill does not make the sum drop further.
        for (Object m : monsters) hp += Math.max(0, (Integer) h.call(m, "getHp"));
        return hp;
    }

    /** In the world: 阿秀 joins, the village head's gift, 飞镖术 from the elder, the chest's 飞镖, equipped in the menu's 装备 card. */
    private void prepareForTheDuel() throws Exception {
        joinAndTakeTheGift();
        walkTo(14, 10);
        talk(Harness.NUM2);
        closeWith("Dialog", Harness.NUM5);
        waitTop("ScrollList");
        Object choices = top();
        tapUntil("学艺", Harness.NUM8, () -> text("学艺").equals(h.call(choices, "getSelectedText")));
        h.tap(Harness.NUM5);
        closeWith("MessagePopup", Harness.NUM5); // 学会了飞镖术
        h.waitUntil("idle", this::worldIdle);
        walkTo(10, 10);
        talk(Harness.NUM2); // the chest
        closeWith("MessagePopup", Harness.NUM5);
        h.waitUntil("idle", this::worldIdle);
        // The chest gives five 飞镖.
        assertEquals(5, count(20));

        Object equip = card(openCard(3), 3); // 装备
        // Slot 4 is the hidden weapon slot.
        tapUntil("the 暗器 slot", Harness.NUM8, () -> (Integer) h.get(equip, "slotIndex") == 4);
        h.tap(Harness.NUM5);
        closeWith("ScrollList", Harness.NUM5); // 装备
        // Nothing to poll between these taps; the pauses give the game loop time to read each key.
        Thread.sleep(300);
        h.tap(Harness.NUM5); // 飞镖 in the list
        Thread.sleep(300);
        h.tap(Harness.NUM5); // confirm the comparison
        h.waitUntil("飞镖 equipped", () -> h.call(leader(), "getHiddenWeapon") != null);
        tapUntil("menu closed", Harness.SOFT_RIGHT, this::worldIdle);
    }

    @Test public void boxBattleWonWithAttacks() throws Exception {
        newGame();
        Object hero = leader();
        assertEquals(1, h.call(hero, "getLevel"));
        // Level 1 needs 100 exp for the next level.
        assertEquals(100, num(hero, "expToNext"));
        int skills = ((java.util.Vector<?>) h.call(hero, "getSkills")).size();
        Object scene = enterBox();
        fightWith("攻击", scene);
        assertEquals(1, h.get(scene, "battleResult"));
        h.waitUntil("idle", this::worldIdle);
        // Two 山贼 of level 1: exp 2 * 30, doubled, is 120, so level 2 with 20 over. Potential (20 each)
        // and money (15 each) are then scaled by the level gap, -1/5 for the level-2 hero, and doubled.
        assertEquals(2, h.call(hero, "getLevel"));
        assertEquals(20, num(hero, "exp"));
        // Potential 2 * 20 = 40, less a fifth is 32, doubled 64; money 2 * 15 = 30, less a fifth
        // is 24, doubled 48.
        assertEquals(64, num(hero, "potential"));
        assertEquals(48, gold());
        assertEquals(2, count(3) + count(4)); // drop rate 150: one of table 1 (金创药, 回春散) each
        Object box = h.call(h.get(world(), "map"), "findById", 16);
        assertTrue((Boolean) h.get(box, "hidden")); // the box is spent
        assertArrayEquals(new int[] {19, 13}, tile()); // back where the battle began
        assertEquals(skills, ((java.util.Vector<?>) h.call(hero, "getSkills")).size()); // skills kept
        assertNull(h.failure());
    }

    @Test public void fleeFromTheBoxThenLoseTheDuel() throws Exception {
        newGame();
        Object hero = leader();
        int exp = num(hero, "exp");
        Object scene = enterBox();
        // fightWith keeps choosing 逃跑 on every turn until a try succeeds.
        fightWith("逃跑", scene); // about one try in two succeeds
        // As these tests read it: 1 after a win, 2 after a loss, 3 after a flight.
        assertEquals(3, h.get(scene, "battleResult"));
        h.waitUntil("idle", this::worldIdle);
        assertEquals(exp, num(hero, "exp"));
        // A flight brings no exp and no money.
        assertEquals(0, gold());

        h.call(hero, "setHp", 1); // one blow brings the hero down
        scene = startDuel();
        fightWith("攻击", scene);
        assertEquals(2, h.get(scene, "battleResult"));
        waitTop("Dialog"); // the lost branch goes on: 胜败乃兵家常事
        assertTrue(((String) h.get(top(), "message")).contains(text("胜败乃兵家常事")));
        closeWith("Dialog", Harness.NUM5);
        h.waitUntil("idle", this::worldIdle);
        assertEquals(1, h.call(hero, "getHp")); // back up with 1 hp
        assertEquals(0, num(hero, "battleState"));
        // A lost duel does not end the game.
        assertFalse((Boolean) h.get(world(), "exitRequested"));
        assertNull(h.failure());
    }

    /** 阿秀 spends her turns on 金创药 so that the monsters only take the leader's blows. */
    private void waitForTheLeader(Object hero, Object axiu) throws Exception {
        h.waitUntil("the leader's turn", 60000, () -> {
            if (turnOf(axiu)) {
                // Her turn goes to a 金创药 on a target, so she makes no attack.
                openPanel("物品", "items", 3);
                h.tap(Harness.NUM5);
                pickTarget();
            }
            return turnOf(hero);
        });
    }

    @Test public void duelWonWithShopItemSkillAndHiddenWeapon() throws Exception {
        newGame();
        prepareForTheDuel();
        Object hero = leader(), axiu = ((Object[]) h.get(world(), "party"))[1];
        // At 0 hp she is a fallen target for 还魂丹.
        h.call(axiu, "setHp", 0); // 阿秀 enters the duel down
        Object scene = startDuel();
        Object[] monsters = (Object[]) h.get(scene, "monsters");

        h.waitUntil("the leader's turn", 60000, () -> turnOf(hero));
        // Read on the leader's turn, before the shop changes either.
        int gold = gold(), potions = count(3);
        openPanel("商店", "entries", 3); // the battle shop: 金创药
        h.tap(Harness.NUM5);
        h.waitUntil("quantity picker", () -> gameStack().contains("BuyPanel.handleKey("));
        // One 金创药 for 10 money, as checked below.
        h.tap(Harness.NUM6);
        Thread.sleep(150);
        h.tap(Harness.NUM5);
        closeWith("MessagePopup", Harness.NUM5); // 购买成功!
        assertEquals(gold - 10, gold());
        assertEquals(potions + 1, count(3));
        closeWith("Panel", Harness.SOFT_RIGHT);
        // Buying does not use up the turn.
        h.waitUntil("the same turn goes on", () -> turnOf(hero));

        openPanel("物品", "items", 5); // 还魂丹 may target the fallen
        h.tap(Harness.NUM5);
        h.waitUntil("target picker", () -> gameStack().contains("pickTargetsOf("));
        h.tap(Harness.NUM8); // from the leader on to 阿秀
        Thread.sleep(200);
        h.tap(Harness.NUM5);
        // Revived at half the maximum, by integer division: a maximum of 75 gives 37.
        h.waitUntil("revived", () -> (Integer) h.call(axiu, "getHp") == (Integer) h.call(axiu, "getMaxHp") / 2);
        assertEquals(0, count(5));

        waitForTheLeader(hero, axiu);
        int hp = monstersHp(monsters);
        int mp = (Integer) h.call(hero, "getMp");
        Object skills = openPanel("技能", "skills", 100); // 剑气
        // The Skill object of the selected row, read for its cost and proficiency.
        Object skill = ((java.util.Vector<?>) h.get(skills, "skills")).get((Integer) h.call(h.get(skills, "list"), "getSelectedIndex"));
        int cost = (Integer) h.call(skill, "computeMpCost");
        h.tap(Harness.NUM5);
        pickTarget();
        // Waits for the next leader turn so the skill has resolved before mp and hp are read.
        waitForTheLeader(hero, axiu);
        assertEquals(mp - cost, (int) (Integer) h.call(hero, "getMp"));
        assertTrue(monstersHp(monsters) < hp);
        assertTrue(num(skill, "exp") > 0 || num(skill, "level") > 1); // proficiency

        hp = monstersHp(monsters);
        command("暗器");
        pickTarget();
        // Done once the hero's turn is back or the battle has ended.
        h.waitUntil("thrown", 60000, () -> heroTurn() || !gameStack().contains("BattleScene.battleTurn("));
        // A throw uses one of the five 飞镖 in the bag.
        assertEquals(4, count(20));
        assertTrue(monstersHp(monsters) < hp);

        fightWith("攻击", scene);
        assertEquals(1, h.get(scene, "battleResult"));
        waitTop("Dialog"); // the won branch: 好身手！
        // Read before the dialog closes; the duel's own reward of 50 follows it.
        int won = gold();
        closeWith("Dialog", Harness.NUM5);
        closeWith("MessagePopup", Harness.NUM5);
        h.waitUntil("idle", this::worldIdle);
        assertEquals(won + 50, gold());
        assertNull(h.failure());
    }
}
