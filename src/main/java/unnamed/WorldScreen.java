/*
 * Runs the world-map mode. It loads a map together with its saved state. It moves the party tile
 * by tile from keypad input, starts scripts, encounters and the menu carousel, and draws each
 * frame. loadWorld runs from show, from runScript when a script changes targetMap, and from tick
 * after the menu asks for a reload. It first stores the outgoing map's serialized blob in
 * savedMaps, keyed by the blob's first byte, and the map reads that blob back on a later visit.
 * The walking loop, the script loop and tick each draw and flush the shared screen graphics
 * themselves, and the walking and script loops pace frames at about 33 ms.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏屏幕主类，管理游戏的世界地图、角色、物品栏等核心游戏数据。
 * 负责管理地图加载、角色移动、对话、物品系统等核心逻辑。
 */
public final class WorldScreen extends Screen {

    /**
     * Every character known to the game. party is rebuilt from it through Resources.filterParty
     * whenever membership or the save changes, and getPlayer searches it by tag.
     */
    public Player2[] roster = null;
    /**
     * Members currently on the map. Index 0 is the leader: input moves it, the camera follows it
     * and spawn points place it. Followers trail it in array order.
     */
    public Player2[] party = null;

    /** 全局标记 */
    private byte[] flagBytes = new byte[256];

    /**
     * One serialized blob per visited map. The blob's first byte, read unsigned, is its map id, so
     * only ids 0 to 255 can be keyed. Null until the first map is stored, then grown one entry at
     * a time by storeCurrentMap.
     */
    private byte[][] savedMaps = null;
    /**
     * Bag of 100 slots, where a null slot is empty. The add, remove and set paths each act only on
     * the first slot holding a given item.
     */
    public Entry[] bag = new Entry[100];

    /**
     * Extra save data carried through toLevelData and restoreState without being read here.
     */
    private Vector extras = new Vector();

    /**
     * The loaded map. It is null before the first load and again between restoreState and the next
     * loadWorld.
     */
    public TileMap map = null;

    /** 地图加载使用的参数 */
    private int targetMap = -1;
    /**
     * 0 places the leader on tile spawnX, spawnY; 1 places it on the map object whose id is
     * targetObject.
     */
    private int spawnMode = 0;
    private int targetObject = -1;
    /**
     * Spawn tile coordinates, turned into pixels in loadWorld by a left shift of 4, that is times
     * 16.
     */
    private int spawnX = 0;
    private int spawnY = 0;
    /**
     * Extra actors drawn over the map by paint, from the last element to the first.
     */
    public Vector actors = new Vector();
    /**
     * Windows painted after everything else, from the first element, so later ones cover earlier
     * ones.
     */
    public Vector overlays = new Vector();
    public int gold = 0;

    public static WorldScreen instance = null;

    /**
     * When set while the menu carousel is open, tick reloads the world after the carousel closes
     * and then clears it.
     */
    public boolean reloadPending = false;

    /**
     * 脚本数据
     */
    public ScriptStep[] scripts = null;

    /**
     * 光标提示文本
     */
    private String hoverText = null;
    
    /**
     * 提示文本宽度
     */
    private int hoverTextWidth = 0;

    /**
     * 锁定标记
     */
    public boolean locked = false;

    /**
     * 状态位 (16 位)
     */
    public short stateFlags = 0;

    /**
     * Once set, tick returns true at once and runScript leaves its loop. A lost battle in walkHero
     * can set it.
     */
    public boolean exitRequested = false;

    /**
     * true=跟随 false=独立
     */
    public boolean followParty = true;

    public boolean skipFlag = false;

    /**
     * 成长路线的两个起始值，随存档保存
     */
    private byte startRateA = 0;
    private byte startRateB = 0;

    /**
     * Only records a tile spawn point. The map itself is built when show calls loadWorld.
     */
    public WorldScreen(int mapId, int tileX, int tileY) {
        super(1);
        setSpawnPoint(mapId, tileX, tileY);
        instance = this;
        leftSoftKey = 3;
    }

    /**
     * Switches to tile spawning. The new map is loaded only by the next loadWorld, which runScript
     * triggers when targetMap differs from the current map id.
     */
    public final void setSpawnPoint(int mapId, int tileX, int tileY) {
        spawnMode = 0;
        targetMap = mapId;
        spawnX = tileX;
        spawnY = tileY;
    }

    public final void setStartRates(byte rateA, byte rateB) {
        startRateA = rateA;
        startRateB = rateB;
    }

    /**
     * Switches to object spawning. The leader will stand on the object with this id, or at pixel
     * (0, 0) if the map has no such object.
     */
    public final void setTargetObject(int mapId, int objectId) {
        spawnMode = 1;
        targetMap = mapId;
        targetObject = objectId;
    }

    /**
     * Every show rebuilds the map from targetMap and the stored blobs.
     */
    public final void show() {
        super.show();
        loadWorld();
    }
    
    /**
     * Saves the live map's state so that a later visit restores it. An existing entry with the
     * same id is replaced, searching from the end. Otherwise the array is copied into one a slot
     * longer, with the blob last. Nothing is stored when there is no map or serialize returns
     * null.
     */
    public final void storeCurrentMap() {
        if (map == null) return;
        byte[] blob = map.serialize();
        if (blob == null) return;
        int blobMapId = GameUtil.toUnsignedByte(blob[0]);
        if (savedMaps != null) {
            for (int index = savedMaps.length - 1; index >= 0; index--) {
                if (GameUtil.toUnsignedByte(savedMaps[index][0]) != blobMapId) continue;
                savedMaps[index] = blob;
                return;
            }
        }
        if (savedMaps == null) {
            savedMaps = new byte[1][];
            savedMaps[0] = blob;
            return;
        }
        // Grows by exactly one slot. For example, three stored maps become a four-slot array with
        // the new blob at index 3.
        byte[][] grown = new byte[savedMaps.length + 1][];
        for (int index = 0; index < savedMaps.length; index++) {
            grown[index] = savedMaps[index];
        }
        grown[grown.length - 1] = blob;
        savedMaps = grown;
    }

    /**
     * Loads targetMap behind a wipe and a progress bar. Script -2 runs without redraw before the
     * wipe-out reveals the scene, and script -1 runs with redraw afterwards.
     */
    private void loadWorld() {
        byte[] blob;
        long startMillis = System.currentTimeMillis();
        GameScreen.pickTip();
        clearSoftKeys();
        GameUtil.wipeInRegion(GameScreen.screenGraphics, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Resources.mapHidden = false;
        hoverText = null;
        // Must come before map is cleared below, or the outgoing map's changes are lost. If the
        // target is the same map, the blob read back below is the one just stored.
        storeCurrentMap();
        GameScreen.showProgress(10);
        if (map != null) {
            map.unloadImages();
            map.leaveObjects();
            map = null;
        }
        // Releases the old map's images before the new tilesets are loaded.
        System.gc();
        GameUtil.sleep(200L);
        map = new TileMap(targetMap);
        map.load();
        GameScreen.showProgress(20);
        map.loadTilesets();
        GameScreen.showProgress(30);
        blob = getMapBlob(targetMap);
        // The blob is null for a map never stored, and deserialize receives it as is.
        map.deserialize(blob);
        GameScreen.showProgress(40);
        map.refreshObjects();
        GameScreen.showProgress(50);
        party[0].setStandAnim(false);
        if (spawnMode == 0) {
            // Tiles are 16 pixels, so tile (3, 5) puts the leader at pixel (48, 80).
            party[0].x = spawnX << 4;
            party[0].y = spawnY << 4;
        } else {
            Actor actor;
            if ((actor = map.findById(targetObject)) != null) {
                party[0].x = actor.x;
                party[0].y = actor.y;
            } else {
                party[0].x = 0;
                party[0].y = 0;
            }
        }
        GameScreen.showProgress(60);
        if (followParty) {
            // Followers start stacked on the leader. walkHero spreads them out, since each one
            // moves only when it is more than 16 px from the member ahead.
            for (int index = 1; index < party.length; index++) {
                party[index].setFacing(2);
                party[index].setStandAnim(false);
                party[index].x = party[0].x;
                party[index].y = party[0].y;
            }
        }
        // The camera follows the leader and is centred at once, so the first frame does not scroll
        // into place.
        Resources.cameraMode = 1;
        Resources.cameraTarget = party[0];
        map.centerOn(party[0]);
        GameScreen.showProgress(70);
        if (map != null && map.objects != null) {
            Companion[] objects = map.objects;
            for (int index = 0; index < objects.length; index++) {
                Companion companion;
                // Only active objects with boxType 2 are looked at. Those with value 4 set in the
                // top byte of boxId (bit 26) are made visible and fixed on every load, including
                // ones hidden after an earlier battle.
                if ((companion = objects[index]) == null || !companion.active || companion.boxType != 2) continue;
                if (((companion.boxId >> 24 & 4) != 0 ? 1 : 0) != 0) {
                    companion.fixed = true;
                    companion.hidden = false;
                    companion.visible = true;
                }
            }
        }
        GameScreen.showProgress(80);
        // Keys pressed during loading are dropped, so they neither move the hero nor reach the
        // load script.
        GameScreen.resetKeys();
        runScript(-2, false);
        GameScreen.showProgress(100);
        System.gc();
        GameUtil.sleep(200L);
        // Pads loading to at least two seconds from the start. If 1400 ms have passed, the sleep
        // is 600 ms; once loading passes two seconds, the argument is negative.
        GameUtil.sleep(startMillis + 2000L - System.currentTimeMillis());
        GameUtil.wipeOutSceneRegion(GameScreen.screenGraphics, instance, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.resetKeys();
        runScript(-1, true);
        GameScreen.resetKeys();
        // Set again because clearSoftKeys ran at the start of the load.
        leftSoftKey = 3;
        GameScreen.currentTip = null;
    }

    /**
     * One frame of free roaming. It returns true only when exitRequested is set, after clearing
     * keys. Otherwise it handles a held direction, then a pressed key, advances map objects and
     * draws.
     */
    public final boolean tick() {

        int trigger;
        int keyCode;
        if (exitRequested) {
            GameScreen.resetKeys();
            return true;
        }
        trigger = GameScreen.takeKey();
        keyCode = GameScreen.getPendingKey();
        // Keypad 2, 4, 6 and 8 map to directions 3, 1, 0 and 2. walkHero either turns the leader
        // or walks whole tiles before it returns.
        switch (keyCode) {
            case Canvas.KEY_NUM2:   walkHero(3); break;
            case Canvas.KEY_NUM4:   walkHero(1); break;
            case Canvas.KEY_NUM6:   walkHero(0); break;
            case Canvas.KEY_NUM8:   walkHero(2); break;
        }
        switch (trigger) {
            case Canvas.KEY_NUM5:
                int[] tilePos = party[0].getAdjacentTile();
                Companion companion;
                // Key 5 acts on the object on the tile the leader faces. The script runs for any
                // active object with groupId 1, and only an unlocked one whose animId is 0 to 3
                // first turns to face the leader.
                if ((companion = map.findObject(tilePos[0], tilePos[1], true)) != null && companion.active && companion.groupId == 1) {
                    if (!companion.locked && companion.animId >= 0 && companion.animId <= 3) {
                        companion.setFacing(Actor.opposite(party[0].getFacing()));
                        companion.setStandAnim(false);
                    }
                    runScript(companion.tag, true);
                }
                break;
            case -6:
                // Key code -6 opens the menu carousel. Party facings are saved first and put back,
                // with standing animations, after it closes.
                int[] savedFacing = new int[party.length];
                for (int index = 0; index < savedFacing.length; index++) {
                    savedFacing[index] = party[index].getFacing();
                }
                
                StatusPanel statusPanel = new StatusPanel();
                Image bg = GameUtil.loadImage("/bg.png");
                ItemCarousel carousel;
                
                (carousel = new ItemCarousel(statusPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight)).image = bg;
                
                // Cards are added in this order. The same background image goes to the carousel
                // and to the equip card.
                carousel.addCard(new StatusScreen());
                carousel.addCard(new SkillPanel2());
                carousel.addCard(new ItemBagScreen());
                EquipScreen equip = new EquipScreen();
                carousel.addCard(equip);
                equip.background = bg;

                carousel.addCard(new BookPanel());

                carousel.addCard(new MeridianPanel());
                
                carousel.addCard(new MainMenuScreen());
                
                carousel.runModal();

                int length;
                // Takes the smaller of the two lengths, since party can be rebuilt while the menu
                // is open.
                if (savedFacing.length > party.length) {
                    length = party.length;
                } else {
                    length = savedFacing.length;
                }
                for (int j = 0; j < length; j++) {
                    party[j].setFacing(savedFacing[j]);
                    party[j].setStandAnim(false);
                }

                // The reload runs only here, after the carousel has closed.
                if (reloadPending) {
                    loadWorld();
                    reloadPending = false;
                }
                break;
        }
        map.tickObjects();
        paint(GameScreen.screenGraphics, 0, 0);
        GameScreen.instance.flushGraphics();
        return false;
    }
    
    /**
     * Shows the name of a visible, active object on the tile the leader faces, and clears the hint
     * in every other case. It is called after turning and after each finished tile.
     */
    private void updateHover() {
        if (map == null) return;
        int[] tilePos = party[0].getAdjacentTile();
        Companion companion;
        if ((companion = map.objectAt(tilePos[0], tilePos[1])) != null && companion.visible && companion.active) {
            hoverText = companion.name;
            hoverTextWidth = GameUtil.smallFont.stringWidth(companion.name);
        } else {
            hoverText = null;
        }
    }

    /**
     * Walks the leader in the held direction. If the leader faces another way or cannot enter the
     * tile ahead, it only turns. Otherwise it moves 4 px per frame, so 4 frames make a tile, and
     * drags followers and redraws each frame. After each tile it checks encounters and triggers,
     * then keeps walking while the same direction is held and the next tile can be entered.
     */
    private void walkHero(int direction) {
        int count;
        Player2 leader;
        int startFacing;
        if ((startFacing = (leader = party[0]).getFacing()) != direction || !map.canEnter(leader)) {
            leader.setFacing(direction);
            leader.setStandAnim(false);
            updateHover();
        } else {
            leader.setStandAnim(true);
            // 每格 16 像素，每帧移动 4 像素
            int steps = 16;
            while (true) {
                long frameStart = System.currentTimeMillis();
                leader.shift(direction, 4);
                steps -= 4;
                if (followParty && party.length > 1) {
                    for (int index = 1; index < party.length; index++) {
                        // Each follower moves only when it is more than 16 px from the one ahead.
                        // It moves along that member's last-step direction, which is kept in
                        // lastStep, so the line traces the leader's path.
                        if (Actor.distance(party[index], party[index - 1]) > 16) {
                            party[index].setFacing(party[index - 1].lastStep);
                            party[index].setStandAnim(true);
                            party[index].shift(party[index].getFacing(), 4);
                        }
                    }
                }
                // The camera is updated before objects tick and the frame is drawn.
                map.followTarget();
                map.tickObjects();
                paint(GameScreen.screenGraphics, 0, 0);
                GameScreen.instance.flushGraphics();
                if (steps <= 0) {
                    updateHover();
                    // When a tile is finished, each member's current facing is stored in lastStep, so
                    // the next follower can copy it on the next step.
                    for (int index = 0; index < party.length; index++) {
                        party[index].lastStep = party[index].getFacing();
                    }
                    boolean moved = false;
                    // Acts only on the first active groupId 3 object, scanning from the end, that
                    // lies within 16 px of the leader on both axes. moved records whether a battle
                    // or a script ran.
                    boxCheck: {
                        Companion[] objects;
                        if ((objects = map.objects) != null) {
                            for (int index = objects.length - 1; index >= 0; index--) {
                                Companion companion;
                                if ((companion = objects[index]) == null || !companion.active || companion.groupId != 3
                                        || GameUtil.absDiff(party[0].x, companion.x) > 16 || GameUtil.absDiff(party[0].y, companion.y) > 16) continue;
                                Companion companion2 = companion;
                                if (companion2 != null && companion2.active) {
                                    if (companion2.boxType == 2 && companion2.visible && !companion2.hidden) {
                                        Monster[] monsters;
                                        if ((monsters = Resources.loadMonsters(companion2.monsterIds)) != null) {
                                            hoverText = null;
                                            BattleScene battle;
                                            (battle = new BattleScene(monsters, companion2.boxId & 0xFF, companion2.boxId >> 16 & 0xFF, (companion2.boxId >> 24 & 1) != 0)).runModal();
                                            companion2.visible = false;
                                            companion2.active = true;
                                            companion2.fixed = true;
                                            companion2.hidden = true;
                                            // Battle result 2 ends roaming unless bit 25 of boxId
                                            // is set.
                                            if (battle.battleResult == 2 && (companion2.boxId >> 24 & 2) == 0) {
                                                exitRequested = true;
                                            }
                                            moved = true;
                                            break boxCheck;
                                        }
                                        // When no monsters load, the box is passed over and moved
                                        // stays false, so the floor trigger below can still run.
                                        moved = false;
                                        break boxCheck;
                                    }
                                    // A boxType 1 object runs its script, and moved takes the
                                    // value runScript returns.
                                    moved = companion2.boxType == 1 ? runScript(companion2.tag, true) : false;
                                    break boxCheck;
                                }
                                moved = false;
                                break boxCheck;
                            }
                        }
                        moved = false;
                    }
                    Companion companion;
                    // Floor trigger: an active groupId 2 object on the leader's own tile runs its
                    // script when no box acted.
                    if (!moved && (companion = map.findObject(party[0].getTileX(), party[0].getTileY(), true)) != null && companion.active && companion.groupId == 2) {
                        runScript(companion.tag, true);
                    }
                    // Reads the key still held. The same direction with an enterable tile resets
                    // steps to 16 and keeps walking without stopping. Another direction turns the
                    // leader and ends the walk. A result of 4, or a blocked tile, ends it facing
                    // as before.
                    if ((count = Player2.keyToDirection(GameScreen.getPendingKey())) != 4 && (count != startFacing || map.canEnter(leader))) {
                        if (count == startFacing) {
                            steps = 16;
                            // Frames aim at 33 ms but always sleep at least 5 ms. A 20 ms frame
                            // sleeps 13 ms, and a 40 ms frame sleeps 5 ms.
                            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                            continue;
                        }
                        leader.setFacing(count);
                    }
                    // Only the members that walked are set back to standing.
                    count = followParty ? party.length : 1;
                    for (int index = 0; index < count; index++) {
                        party[index].setStandAnim(false);
                    }
                    return;
                }
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }
        }
    }

    public final void paint(Graphics g, int clipW, int clipH) {
        if (map != null) map.render(g);
        // A hint that is empty or only whitespace draws nothing.
        if (hoverText != null && hoverText.trim().length() != 0) {
            // The box is 12 px wider than the text and 6 px taller than a line. The border lies 5
            // px further out on each side horizontally and 7 px vertically.
            int boxW = this.hoverTextWidth + 12;
            int boxH = GameUtil.fontHeight + 6;
            int boxX = GameScreen.centerX - boxW / 2;
            // The hint box is centred on the screen and sits one twentieth of the way down.
            int boxY = GameScreen.screenHeight / 20 + 7;
            GameUtil.drawBorder(g, boxX - 5, boxY - 7, boxW + 10, boxH + 14);
            g.setColor(0);
            g.drawString(hoverText, boxX + 6, boxY + 3, Graphics.TOP | Graphics.LEFT);
        }
        for (int index = this.actors.size() - 1; index >= 0; index--) {
            Actor actor;
            (actor = (Actor) this.actors.elementAt(index)).draw(g, actor.x, actor.y);
        }
        for (int index = 0; index < this.overlays.size(); index++) {
            ((Window) this.overlays.elementAt(index)).paint(g);
        }
    }

    /**
     * Runs a map script to completion in a blocking loop of about 33 ms frames, feeding it each
     * taken key. It returns false without running when the map has no such script or the script is
     * already finished. If the script changed targetMap, the world reloads afterwards, even when
     * the loop ended early through exitRequested.
     */
    private boolean runScript(int scriptId, boolean redraw) {
        ScriptStep script;
        if ((script = map.loadScript(scriptId, this)) == null || script.isFinished()) return false;
        // Recorded in a static field when the script starts and not cleared here.
        ScriptStep.runningScriptId = scriptId;
        boolean ran = false;
        if (script != null) {
            this.hoverText = null;
            while (!script.isFinished()) {
                long startMillis = System.currentTimeMillis();
                script.update(GameScreen.takeKey());
                if (this.exitRequested) break;
                // Without redraw the screen keeps its last drawn frame and objects do not update,
                // as in the -2 load script that runs before the scene is shown.
                if (redraw) {
                    this.paint(GameScreen.screenGraphics, 0, 0);
                    this.map.updateObjects();
                    this.map.followTarget();
                }
                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - startMillis)));
            }
            ran = true;
        }
        if (map.mapId != targetMap) loadWorld();
        return ran;
    }
    
    /**
     * Builds a save record. Arrays and vectors are assigned by reference, so the record shares the
     * bag, flags, stored maps, roster and scripts with this screen.
     */
    public final LevelData toLevelData() {
        LevelData record;
        (record = new LevelData()).gold = this.gold;
        record.mapId = map.mapId;
        record.mapName = map.mapName;
        // The save record holds the leader's tile x, tile y and facing. restoreState reads them
        // back the same way.
        record.tileX  = party[0].getTileX();
        record.tileY = party[0].getTileY();
        record.facing = party[0].getFacing();
        record.saveTime = GameUtil.currentTimeText();
        // Only already-stored map blobs are saved here, so the caller stores the current map first.
        record.savedMaps = savedMaps;
        record.bag = this.bag;
        record.extras = this.extras;
        record.flagBytes = this.flagBytes;
        record.roster = this.roster;
        record.scripts = this.scripts;
        record.followParty =this.followParty;
        record.locked = this.locked;
        record.stateFlags = this.stateFlags;
        record.startRateA = this.startRateA;
        record.startRateB = this.startRateB;
        return record;
    }
    
    /**
     * 增加金钱
     * 结果限制在 0 与上限之间
     * 
     * @param amount 需要增加的数量，可以是负数
     */
    public final void addGold(int amount) {
        // Gold 50 plus -80 gives 0. The upper bound is Config.maxGold.
        this.gold = GameUtil.addClamped(this.gold, amount, Config.maxGold, 0);
    }

    /**
     * 根据地图编号获取地图二进制数据
     * @param mapId 地图编号
     * @return 地图数据，没有时返回 null
     */
    public final byte[] getMapBlob(int mapId) {
        // Returns the blob whose unsigned first byte equals the id, searching from the end, or
        // null when nothing is stored.
        if (savedMaps == null) return null;
        for (int index = savedMaps.length - 1; index >= 0; index--) {
            if (GameUtil.toUnsignedByte(savedMaps[index][0]) == mapId) {
                return savedMaps[index];
            }
        }
        return null;
    }
    
    /**
     * Loads sprite sheets for party members only.
     */
    private void loadSheets() {
        if (party == null) return;
        for (int index = 0; index < party.length; index++) {
            party[index].loadSheet();
        }
    }
    
    /**
     * Searches the whole roster, whether or not the character is in the party, and returns null
     * when no tag matches.
     */
    public final Player2 getPlayer(int tag) {
        Actor actor;
        if ((actor =  findActor(roster, tag)) != null) return (Player2)actor;
        return null;
    }
    
    /**
     * Linear search from the end, so with duplicate tags the last one wins. The array must hold no
     * null entries, since each tag is read directly.
     */
    public static Actor findActor(Actor[] actors, int tag) {
        if (actors == null) return null;
        for (int index = actors.length - 1; index >= 0; index--) {
            Actor actor;
            if ((actor = actors[index]).tag == tag) return actor;
        }
        return null;
    }

    /**
     * Tests whether a change could be made without keeping it, and returns 0 or the error code
     * from addItem or removeItem. Item id -1 stands for gold: only a withdrawal larger than gold
     * fails, with -10 (gold 30 and delta -50, for example). A zero delta succeeds.
     */
    public final int changeItem(int itemId, int delta) {
        if (itemId == -1) {
            if (delta < 0 && this.gold + delta < 0) return -10;
            return 0;
        }
        Item item = Resources.getItem(itemId);
        if (item == null) return -1;
        int debt = 0;
        // 先执行再撤销，只检查能否变更
        if (delta > 0) {
            // Adding 5 to a stack of 95 fails with -2 and leaves the bag alone. A successful trial
            // add is undone by removing the same amount.
            if ((debt = addItem(itemId, delta)) == 0) {
                removeItem(itemId, delta);
                return 0;
            }
            return debt;
        }
        if (delta < 0) {
            // The count is put back as it was: an add of 99 or more would be refused.
            int held = countItem(item);
            if ((debt = removeItem(itemId, -delta)) == 0) {
                applyItemChange(itemId, 1, held);
                return 0;
            }
            return debt;
        }
        return 0;
    }

    /**
     * 应用物品变更
     * 模式 0 增减数量（itemId 为 -1 时增减金钱），模式 1 直接设置数量
     * 
     * @param itemId 物品ID
     * @param mode 变更类型
     * @param amount 变更值
     */
    public final void applyItemChange(int itemId, int mode, int amount) {
        // Mode 1 sets the count of the first slot holding the item, or empties that slot at 0. If
        // the item is absent and the count is positive, it goes into the last empty slot seen; if
        // none is empty, nothing happens. Negative counts and unknown ids are ignored.
        switch (mode) {
            case 0:
                if (itemId == -1) {
                    this.gold = GameUtil.addClamped(this.gold, amount, Config.maxGold, 0);
                } else if (amount > 0) {
                    addItem(itemId, amount);
                } else if (amount < 0) {
                    removeItem(itemId, -amount);
                }
                break;
            case 1:
                int count = amount;
                Item item;
                if (count < 0 || (item = Resources.getItem(itemId)) == null) {
                    break;
                }
                int freeSlot = -1;
                for (int index = 0; index < this.bag.length; index++) {
                    if (this.bag[index] == null) {
                        freeSlot = index;
                        continue;
                    }
                    if (this.bag[index].item == item) {
                        if (count == 0) {
                            this.bag[index] = null;
                            return;
                        }
                        this.bag[index].count = count;
                        return;
                    }
                }
                if (freeSlot == -1 || count == 0) {
                    break;
                }
                this.bag[freeSlot] = new Entry(item, count);
                break;
            default:
                break;
        }
    }

    /**
     * Marks the member as in the party, loads its sheet, and replaces party with
     * Resources.filterParty(roster). Null is ignored.
     */
    public final void addMember(Player2 member) {
        if (member == null) return;
        // Adding a member who is already in the party is a no-op. The new member is ready only while
        // fewer than 3 party members are ready.
        if (member.isInParty()) return;
        int readyCount = 0;
        for (int index = 0; index < party.length; index++) {
            if (party[index].isReady()) readyCount++;
        }
        if (readyCount >= 3) {
            member.setReady(false);
        } else {
            member.setReady(true);
        }
        member.setInParty(true);
        member.loadSheet();
        member.setStandAnim(false);
        party = Resources.filterParty(roster);
    }
    
    /**
     * Reverses addMember: it clears the party mark and the sheet, then recomputes party from
     * roster. Null and non-members are ignored.
     */
    public final void removeMember(Player2 member) {
        if (member == null) return;
        if (!member.isInParty()) return;
        member.setInParty(false);
        member.clearSheet();
        party = Resources.filterParty(roster);
    }
    
    /**
     * 错误码描述函数
     * 
     * @param code 错误代码
     * @return 错误描述文本
     */
    public static final String errorText(int code) {
        // Codes -1 to -4 match those returned by the bag methods below. Any code not listed is
        // shown as decimal text, so -10 becomes "-10".
        switch (code) {
            case -1: return TextLoader.localize("物品为空");
            case -2: return TextLoader.localize("数量过多");
            case -3: return TextLoader.localize("背包已满");
            case -4: return TextLoader.localize("数量出错");
            case -5: return TextLoader.localize("等级不足");
            case -6: return TextLoader.localize("物品为空");
            default: return new StringBuffer().append("").append(code).toString();
        }
    }

    /**
     * 添加物品（通过ID）
     * 是添加物品的简化接口，内部调用addItemStack方法
     * 
     * @param itemId 要添加的物品ID
     * @param amount 要添加的数量
     * @return 操作结果代码，0表示成功，非0表示错误
     */
    public final int addItem(int itemId, int amount) {
        Item item;
        if ((item = Resources.getItem(itemId)) == null) return -1;
        return addItemStack(item, amount);
    }

    /**
     * 添加物品（通过物品对象）
     * 向背包添加指定数量的物品，可以处理已存在物品的堆叠和新物品的添加
     * 支持空位查找和容量限制检查
     * 
     * @param item 要添加的物品对象
     * @param amount 要添加的数量
     * @return 操作结果代码，0表示成功，非0表示错误
     */
    public final int addItemStack(Item item, int amount) {
        // A single add must be 1 to 98, and a stack may not pass 99. 95 + 4 gives 99 and succeeds,
        // while 95 + 5 fails with -2. Zero succeeds with no change.
        if (amount == 0) return 0;
        if (amount < 0) return -4;
        if (amount >= 99) return -2;
        if (item == null) return -1;
        int freeSlot = -1;
        // Scans all slots. A slot already holding the item is topped up in place; otherwise the
        // item goes into the last empty slot found.
        for (int index = 0; index < this.bag.length; index++) {
            if (this.bag[index] == null) {
                freeSlot = index;
            } else if (this.bag[index].item == item) {
                if (this.bag[index].count + amount > 99) return -2;
                this.bag[index].count += amount;
                return 0;
            }
        }
        if (freeSlot == -1) return -3;
        this.bag[freeSlot] = new Entry(item, amount);
        return 0;
    }
    
    /**
     * 检查背包是否已满
     * 
     * @return true表示背包已满，false表示还有空位
     */
    public final boolean isBagFull() {
        // True only when no slot is null.
        int emptyCount = 0;
        for (int index = this.bag.length - 1; index >= 0; index--) {
            if (this.bag[index] == null) {
                emptyCount++;
            }
        }
        if (emptyCount == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 移除物品（通过ID）
     * 从背包中移除指定数量的物品，是removeItemStack方法的简化接口
     * 
     * @param itemId 要移除的物品ID
     * @param amount 要移除的数量
     * @return 操作结果代码，0表示成功，非0表示错误
     */
    public final int removeItem(int itemId, int amount) {
        // An unknown id gives a null item, which removeItemStack reports as -1.
        Item item = Resources.getItem(itemId);
        return removeItemStack(item, amount);
    }
    
    /**
     * 移除物品（通过物品对象）
     * 从背包中移除指定数量的物品，处理物品数量减少和完全移除的逻辑
     * 
     * @param item 要移除的物品对象
     * @param amount 要移除的数量
     * @return 操作结果代码，0表示成功，非0表示错误
     */
    public final int removeItemStack(Item item, int amount) {
        // Only the first slot holding the item is used. Asking for more than it holds returns -2
        // and changes nothing, and a slot that reaches 0 is emptied.
        if (amount == 0) return 0;
        if (amount < 0) return -4;
        if (item == null) return -1;
        for (int index = 0; index < this.bag.length; index++) {
            if (this.bag[index] != null && this.bag[index].item == item) {
                if (this.bag[index].count < amount) return -2;
                this.bag[index].count -= amount;
                if (this.bag[index].count == 0) {
                    this.bag[index] = null;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * 移除背包中的指定堆叠
     * 
     * @param entry 背包条目
     * @return 0表示成功，非0表示错误
     */
    public final int removeStack(Entry entry) {
        // Matches by identity rather than by item, so only that exact entry is cleared. It returns
        // -2 when the entry is not in the bag.
        if (entry == null) return -1;
        for (int index = this.bag.length - 1; index >= 0; index--) {
            if (this.bag[index] == entry) {
                this.bag[index] = null;
                return 0;
            }
        }
        return -2;
    }

    /**
     * Reloads every character, rebuilds the party and loads its sheets, replacing the previous
     * roster objects.
     */
    public final void reloadResources() {
        roster = Resources.loadRoster();
        party = Resources.filterParty(roster);
        loadSheets();
    }

    /**
     * Copies a save record back in. map is set to null so that the next loadWorld stores no
     * outgoing map. The spawn is reset to the saved tile, and the world itself loads on the next
     * show. Every party member takes the saved leader facing.
     */
    public final void restoreState(LevelData record) {
        gold = record.gold;
        map = null;
        targetMap = record.mapId;
        spawnX = record.tileX;
        spawnY = record.tileY;
        spawnMode = 0;
        savedMaps = record.savedMaps;
        bag = record.bag;
        flagBytes = record.flagBytes;
        roster = record.roster;
        party = Resources.filterParty(roster);
        loadSheets();
        for (int index = 0; index < party.length; index++) {
            party[index].setFacing(record.facing);
            party[index].setStandAnim(false);
        }
        scripts = record.scripts;
        followParty = record.followParty;
        locked = record.locked;
        stateFlags = record.stateFlags;
        extras = record.extras;
        startRateA = (byte) record.startRateA;
        startRateB = (byte) record.startRateB;
    }

    /**
     * 获取全局标记变量
     */
    public final int getFlag(int index) {
        // Reads bytes as unsigned, giving 0 to 255. Out-of-range indexes read as 0.
        if (index < 0 || index > 255) return 0;
        return GameUtil.toUnsignedByte(flagBytes[index]);
    }

    /**
     * 设置系统标记
     */
    public final void setFlag(int index, byte value) {
        if (index < 0 || index >= flagBytes.length) return;
        flagBytes[index] = GameUtil.toSignedByte(value);
    }

    /**
     * 修改系统标记
     */
    public final void adjustFlag(int index, byte delta) {
        if (index < 0 || index >= flagBytes.length) return;
        // Clamps to -128..127 on the raw signed byte, while getFlag reads it unsigned. A flag at
        // 120 raised by 10 becomes 127; one read as 200 (stored as -56) raised by 10 reads 210.
        flagBytes[index] = (byte) GameUtil.addClamped(flagBytes[index], delta, 127, -128);
    }

    /**
     * 获取角色可用的指定类别物品栈
     */
    public final Vector stacksFor(Player2 p, int type) {
        // Entries of the given type with a positive count, from the last slot first. For type 1
        // the item is cast to Weapon and kept only when its weapon type equals the character's
        // tag.
        Vector vector = new Vector();
        for (int index = this.bag.length - 1; index >= 0; index--) {
            Entry entry;
            if ((entry = this.bag[index]) != null && entry != null && entry.item.type == type && entry.count > 0
                    && (entry.item.type != 1 || ((Weapon) entry.item).getWeaponType() == p.tag)) {
                vector.addElement(entry);
            }
        }
        return vector;
    }
    
    /**
     * 获取背包中指定类别的物品栈
     */
    public final Vector stacksOfType(int type) {
        // The same filter as stacksFor, without the per-character weapon test.
        Vector vector = new Vector();
        for (int index = this.bag.length - 1; index >= 0; index--) {
            Entry entry;
            if ((entry = this.bag[index]) != null && entry != null && entry.item.type == type && entry.count > 0) {
                vector.addElement(entry);
            }
        }
        return vector;
    }
    
    /**
     * 获取背包中可使用的物品栈
     */
    public final Vector consumableStacks() {
        // Every usable entry whatever its count, from the last slot first.
        Vector vector = new Vector();
        for (int index = this.bag.length - 1; index >= 0; index--) {
            Entry entry;
            if ((entry = this.bag[index]) != null &&  entry.item.isUsable()) {
                vector.addElement(entry);
            }
        }
        return vector;
    }

    /**
     * 获取背包中可装备的物品
     */
    public final Vector equippableStacks() {
        // Every equippable entry whatever its count, from the last slot first.
        Vector vector = new Vector();
        for (int index = this.bag.length - 1; index >= 0; index--) {
            Entry entry;
            if ((entry = bag[index]) != null && entry.item.isEquippable()) {
                vector.addElement(entry);
            }
        }
        return vector;
    }
    
    /**
     * 获取角色可使用的物品栈
     */
    public final Vector usableStacks(Player2 p) {
        // Keeps only skill books whose learnerTag is Player2.unsetMarker or this character's tag,
        // whose learnSkillId names a known item, and whose skill the character has not yet
        // learned.
        Vector vector = new Vector();
        for (int index = this.bag.length - 1; index >= 0; index--) {
            Item item;
            Entry entry;
            Talent trinket;
            if (((entry = this.bag[index]) == null || !entry.item.isSkillBook()
                    || ((trinket = (Talent) entry.item).learnerTag == Player2.unsetMarker || trinket.learnerTag == p.tag) && (item = Resources.getItem(trinket.learnSkillId)) != null && !p.hasLearned(item))
                    && entry != null && entry.item.isSkillBook()) {
                vector.addElement(entry);
            }
        }
        return vector;
    }
    
    /**
     * 获取指定物品数量
     */
    public final int countItem(Item item) {
        // Sums every slot holding the item, not only the first one.
        if (item == null) return 0;
        int total = 0;
        for (int index = 0; index < this.bag.length; index++) {
            if (this.bag[index] != null && this.bag[index].item == item) {
                total += this.bag[index].count;
            }
        }
        return total;
    }
    
    /**
     * 获取指定物品数量
     */
    public final int countItemById(int itemId) {
        // Unknown ids count as 0.
        Item item = Resources.getItem(itemId);
        if (item == null) return 0;
        return countItem(item);
    }
}
