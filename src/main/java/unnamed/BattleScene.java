/*
 * Runs a turn-based battle between the party held by WorldScreen and the array of monsters passed
 * in, drawing it and resolving every action. show() records the party's map state, puts heroes and
 * monsters into fixed screen slots, builds the draw list and a speed-sorted turn order and loads
 * the art; hide() restores the party and reloads the stored map. tick() is called repeatedly: each
 * call first checks for victory, defeat or a requested escape, otherwise plays one unit's turn
 * (monster AI or the hero command menu), and returns true once the battle is over with
 * battleResult set. The action methods run their own blocking frame loops, advancing units and
 * popups through updateAll() and redrawing through paint(). The static needsRedraw flag tells
 * paint() when to rebuild the bottom hero panel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/** 战斗场景 */
public final class BattleScene extends Screen
{
    /** 人物信息卡宽度 */
    private static final int CARD_W = 54;
    /** 人物信息卡中血条底色高度 */
    private static final int CARD_H = 23;

    /**
     * Horizontal gap so that three cards of CARD_W fit with four equal gaps. Example: a 240 px
     * wide screen gives (240 - 162) / 4 = 19, so cards start at x 19, 92 and 165. Like every
     * static layout value here, it is computed once when the class is initialised, from the screen
     * size at that moment.
     */
    private static int cardGap = (GameScreen.screenWidth - (CARD_W * 3)) / 4;
    /**
     * Column for heroes at seven tenths of the width, 168 on a 240 px screen; the middle hero slot
     * is pushed a further tenth to the right.
     */
    private static int heroX = ((GameScreen.screenWidth * 7) / 10);
    /**
     * Top y shared by the first hero slot and the first monster slot; both columns grow downward
     * from here.
     */
    private static int slotTop = 138;
    // 82 为画面下方人物信息栏高度
    private static int heroRowGap = ((GameScreen.screenHeight - slotTop) - 82) / 2;

    /**
     * Hero positions as {x, y}, indexed by party position. Example on a 240x320 screen: heroRowGap
     * is (320 - 138 - 82) / 2 = 50, giving (168,138), (192,188) and (168,238).
     */
    private static int[][] heroSlots = new int[][]
    {
        {
            heroX,
            slotTop
        },

        {
            heroX + (GameScreen.screenWidth / 10), slotTop + heroRowGap
        },

        {
            heroX,
            slotTop + (heroRowGap * 2)
        },
    };

    /**
     * Monster column at two fifths of the width, 96 on a 240 px screen.
     */
    private static int monsterX = ((GameScreen.screenWidth * 2) / 5);
    private static int monsterTop = slotTop;
    /**
     * The same span is split into three steps, giving four staggered monster rows. Slots alternate
     * between 1/5 of the screen width left of monsterX and monsterX itself.
     */
    private static int monsterRowGap = ((GameScreen.screenHeight - slotTop) - 82) / 3;

    /**
     * Example on a 240x320 screen: monsterRowGap is (320 - 138 - 82) / 3 = 33, so the four slots
     * are (48,138), (96,171), (48,204) and (96,237).
     */
    private static int[][] monsterSlots = new int[][]
    {
        {
            (monsterX - (GameScreen.screenWidth / 5)), monsterTop
        },

        {
            monsterX, (monsterTop + monsterRowGap)
        },

        {
            (monsterX - (GameScreen.screenWidth / 5)), ((monsterTop + (monsterRowGap * 2)))
        },

        {
            monsterX,
            (monsterTop + (monsterRowGap * 3))
        }
    };

    /** 战斗中商店出售的物品 */
    private static int[] shopItemIds = { 3, 8, 9, 14, 19, 24, 28, 35, 607, 608, 609, 610 };

    /** 原坐标 */
    private int[] anchor = new int[2];
    /**
     * These four arrays hold each party member's pre-battle animation name, animation id, frame
     * and flip; show() fills them by party index and hide() writes them back the same way.
     */
    private String[] animNames = null;
    private int[] animIds = null;
    private int[] frameIndexes = null;
    private boolean[] flips = null;
    /** 原方向 */
    private int facing = 2;
    /**
     * Monsters from the constructor; their array order picks their screen slot, and hide() sets
     * the field to null.
     */
    private Monster[] monsters = null;
    /**
     * Assigned the very array WorldScreen.instance.party, so hp, mp, exp and status changes made
     * here land on the live party.
     */
    private Player2[] heroes = null;
    /**
     * Head images loaded in show(), one per hero by party index, drawn on the bottom panel cards.
     */
    private Image[] portraits = null;
    /**
     * Name image of the hero whose turn is running; battleTurn() sets and clears it, and while set
     * paint() draws it at the right of the top bar and re-centres the status text.
     */
    private Image banner = null;
    /**
     * Arrow image drawn next to the units currently chosen in pickTargetsOf(), loaded from
     * battle.pak.
     */
    private Image pointerImage = null;
    /** 回合列表 */
    private Player2[] turnOrder = null;
    /** 回合编号 */
    private int currentIndex = -1;
    /** 场景 */
    private int stageId = 0;
    /**
     * Battle music id played in show(); savedMusic keeps what was playing before so hide() can
     * start it again.
     */
    private int musicId = 0;
    /** 音乐 */
    private int savedMusic = 0;
    /** 是否可以逃跑 */
    private boolean canEscape = true;
    /** 背景图片 */
    private Image bgImage = null;
    /** 背景条图片 */
    private Image panelBg = null;
    /** 效果图片 */
    private Animation2 hitEffect = null;
    /** 死亡效果 */
    private Animation2 dieEffect = null;
    /** 反弹效果 */
    private Animation2 reflectEffect = null;
    /** 反击效果 */
    private Animation2 counterEffect = null;
    /** 逃跑 */
    private boolean escapeRequested = false;
    /**
     * Outcome read after tick() returns true: 1 after a win, 2 after a loss, 3 after a successful
     * escape. It starts at 1 and only tick() changes it.
     */
    public int battleResult = 1;
    /** 连击数 */
    private int comboCount = 0;
    /** 数字提示信息List */
    private Vector floatingTexts = new Vector();
    /** 击中效果动画 */
    private Vector sprites = new Vector();
    /** 顶部文字 */
    private String statusText = null;
    /** 战斗菜单 */
    private RotaryMenu battleMenu = null;
    /** 状态图 */
    private Image[] stateIcons = null;
    /** 对话框背景 */
    private Image dialogBg = null;
    /** 需要刷新 */
    public static boolean needsRedraw = true;
    /** 战斗画面菜单 */
    private static String[] menuLabels = {
        TextLoader.localize("攻击"),
        TextLoader.localize("暗器"),
        TextLoader.localize("商店"),
        TextLoader.localize("逃跑"),
        TextLoader.localize("物品"),
        TextLoader.localize("技能")
    };
    /** 指针动画计数 */
    private int pointerFrame = 0;
    /** 绘制用人物链表头 */
    private Actor spriteHead = null;

    /**
     * Only keeps the arguments. Placement, image loading and music happen in show(), which has to
     * run before paint() or tick(), since both read the hero and monster arrays that show() sets
     * up.
     */
    public BattleScene(Monster[] monsters, int stageId, int musicId, boolean canEscape)
    {
        super(3);
        this.monsters = monsters;
        this.stageId = stageId;
        this.musicId = musicId;
        this.canEscape = canEscape;
    }

    /** 初始化处理 */
    public final void show()
    {
        super.show();
        // skipFlag stays set for the whole battle; tick() clears it when the battle finishes.
        WorldScreen.instance.skipFlag = true;
        long startTime = System.currentTimeMillis();

        // 清空键盘缓存
        GameScreen.resetKeys();
        // Keys are cleared before the wipe so that presses made during the transition do not reach
        // the battle menu.
        GameUtil.wipeInScreen(GameScreen.screenGraphics, GameScreen.instance);

        TileMap map = WorldScreen.instance.map;
        // The map is stored before anything else, so hide() can rebuild it later from
        // getMapBlob(map.mapId).
        WorldScreen.instance.storeCurrentMap();
        // 进度条10
        GameScreen.showProgress(10);
        map.loadTilesets();
        map.unloadImages();
        // 进度条20
        GameScreen.showProgress(20);

        // 记住队伍原来的状态
        Player2[] roster = WorldScreen.instance.party;
        // Only the lead hero's position and facing are kept; hide() puts every hero back at this
        // one point with this facing.
        anchor[0] = roster[0].x;
        anchor[1] = roster[0].y;
        facing = roster[0].getFacing();
        animIds = new int[roster.length];
        frameIndexes = new int[roster.length];
        flips = new boolean[roster.length];
        animNames = new String[roster.length];

        // Records each member's animation id, frame index, flip and sheet name before setSheet()
        // below swaps in the battle sheet, so hide() can reload and restore the world animation.
        for (int i = 0; i < roster.length; ++i)
        {
            Unit unit = roster[i];
            animIds[i] = unit.animId;
            frameIndexes[i] = unit.getFrameIndex();
            flips[i] = unit.isFrameFlipped();
            animNames[i] = unit.getAnimName();
        }

        // heroes is the player's own roster from WorldScreen.instance.party, and monsters is the
        // Monster array passed to the constructor.
        heroes = WorldScreen.instance.party;
        portraits = new Image[heroes.length];

        for (int i = 0; i < heroes.length; ++i)
        {
            Player2 hero = heroes[i];
            // Name image and head image are both keyed by hero.tag, and the battle sheet is loaded
            // under "r" + tag + "s".
            hero.nameImage = GameUtil.loadImage("/name" + hero.tag + ".png");
            portraits[i] = hero.loadHeadImage();
            // 战斗动画
            hero.setSheet(Animation2.load("r" + hero.tag + "s"));
            // Hero i goes to heroSlots[i]. Only three slots exist, so a roster of more than three
            // heroes has no position.
            hero.x = heroSlots[i][0];
            hero.y = heroSlots[i][1];
            // Every hero starts on frame 0 of animation 0 with facing 1; placeMonsters() gives
            // every monster facing 0.
            hero.setFrameForced(0, 0, -1, false, true);
            hero.setFacing(1);
            hero.syncFrame();
        }

        GameScreen.showProgress(30);
        // Order matters: slots are assigned first, then buildSpriteOrder() links all units into
        // the draw list, then buildTurnOrder() reads both arrays.
        placeMonsters();
        GameScreen.showProgress(40);
        buildSpriteOrder();
        GameScreen.showProgress(50);
        // 排序
        buildTurnOrder();
        GameScreen.showProgress(60);
        // 加载图片
        loadImages();
        GameScreen.showProgress(100);
        // 至少等待两秒
        GameUtil.sleep(startTime + 2000L - System.currentTimeMillis());
        // 记住当前音乐
        savedMusic = Resources.currentMusic;
        // 播放战斗BGM
        Resources.playMusic(musicId, -1, Resources.volumeIndex);
        // Forces paint() to draw the bottom hero panel on the first battle frame.
        needsRedraw = true;
        GameScreen.currentTip = null;
    }

    /**
     * Rebuilt at the start and again after each full round, so speed changes take effect the
     * following round. Downed units stay in the array and nextIndex() skips them; index counts the
     * units already placed, which is also the next free slot handed to addSorted().
     */
    private void buildTurnOrder()
    {
        turnOrder = new Player2[heroes.length + monsters.length];
        int index = 0;

        for (int i = 0; i < heroes.length; ++i, ++index)
        {
            addSorted(turnOrder, index, heroes[i]);
        }

        for (int i = 0; i < monsters.length; ++i, ++index)
        {
            addSorted(turnOrder, index, monsters[i]);
        }
    }

    /** 按速度从高到低插入 */
    private static void addSorted(Player2[] order, int count, Player2 unit)
    {
        // Inserts unit into the first count slots of order, keeping them sorted by getSpeed() from
        // high to low. Slower and equal units are shifted right by one. Equal speeds stay in
        // arrival order, so on a tie heroes (added first) act before the monsters. A null unit,
        // or a full array, leaves its slot empty.
        if ((count < order.length) && (unit != null))
        {
            // The first unit needs no comparison and goes straight into slot 0.
            if (count == 0)
            {
                order[0] = unit;
                return;
            }

            // Example with speeds: a hero at 5 gives [5]; a hero at 8 beats slot 0, so 5 shifts
            // right to give [8, 5]; a monster at 8 does not beat slot 0 but beats slot 1, giving
            // [hero 8, monster 8, 5].
            for (int i = 0; i < count; ++i)
            {
                if (unit.getSpeed() > order[i].getSpeed())
                {
                    // Shifts slots i to count - 1 one place right, walking down from the end so no
                    // entry is overwritten before it is copied; count is reused as the moving
                    // index.
                    for (; count > i; --count)
                    {
                        order[count] = order[count - 1];
                    }

                    order[i] = unit;
                    return;
                }
            }

            // No placed unit is slower, so the new unit goes after all of them.
            order[count] = unit;
        }
    }

    private void loadImages()
    {
        // 背景条图片
        panelBg = GameUtil.loadImage("/bg.png");
        // 背景图片
        bgImage = GameUtil.loadImage("/bg" + stageId + ".png");

        // A stage with no background image of its own falls back to bg0.
        if (bgImage == null)
        {
            bgImage = GameUtil.loadImage("/bg0.png");
        }

        hitEffect = Animation2.load("hit");
        dieEffect = Animation2.load("die");
        counterEffect = Animation2.load("counter");
        reflectEffect = Animation2.load("return");
        // 对话框背景
        dialogBg = GameUtil.loadImage("/dialogbg.png");
        PackedResources pack = PackedResources.get("/battle.pak");
        // 指针图
        pointerImage = pack.getImage("/pointer.png");
        // Six state icons, indexed directly by battleState in paint(), so a hero's battleState has
        // to stay within 0 to 5 there.
        stateIcons = new Image[6];

        for (int i = 0; i < stateIcons.length; ++i)
        {
            stateIcons[i] = pack.getImage("z" + i + ".png");
        }

        Image[] icons = new Image[6];
        Image[] selectedIcons = new Image[6];

        // Six normal and six selected icons, one pair for each of the six entries in menuLabels.
        for (int i = 0; i < icons.length; ++i)
        {
            icons[i] = pack.getImage("i" + i + ".png");
            selectedIcons[i] = pack.getImage("i" + i + "_s.png");
        }

        Image[] menuImages = new Image[3];

        for (int i = 0; i < menuImages.length; ++i)
        {
            menuImages[i] = pack.getImage("bm" + i + ".png");
        }

        // The menu is centred on the screen; its third argument is half the difference between the
        // height of the first menu image and the height of the first icon.
        battleMenu = new RotaryMenu(GameScreen.centerX, GameScreen.centerY, (menuImages[0].getHeight() - icons[0].getHeight()) / 2, icons, selectedIcons, menuLabels, menuImages);
    }

    private void placeMonsters()
    {
        for (int i = 0; i < monsters.length; ++i)
        {
            Monster monster = monsters[i];

            // 同名怪物共用动画
            for (int j = 0; j < i; ++j)
            {
                // A monster reuses the sheet of an earlier monster with the same animation name
                // instead of loading its own copy.
                if (monsters[j].getAnimName().equals(monster.getAnimName()))
                {
                    monster.setSheet(monsters[j].getSheet());
                }
            }

            // A monster that found no earlier namesake sheet loads its own.
            if (monster.getSheet() == null)
            {
                monster.loadSheet();
            }
            monster.play(0);
            // Monster i takes monsterSlots[i]. There are four slots.
            monster.x = monsterSlots[i][0];
            monster.y = monsterSlots[i][1];
            // Monsters face 0 while heroes face 1, so the two sides face each other across the
            // screen.
            monster.setFacing(0);
        }
    }

    /** 退出战斗，恢复地图 */
    public final void hide()
    {
        // Undoes show() in reverse: heroes are restored, the battle arrays dropped, the stored map
        // rebuilt, then the old music resumes.
        long startTime = System.currentTimeMillis();
        GameScreen.resetKeys();
        GameUtil.wipeInScreen(GameScreen.screenGraphics, GameScreen.instance);
        super.hide();
        GameScreen.showProgress(10);

        // heroes is the party array itself, so this walks the same members whose state show()
        // recorded.
        for (int i = 0; i < heroes.length; ++i)
        {
            Player2 hero = WorldScreen.instance.party[i];
            // Pending queued actions are dropped first so none of them plays on after the saved
            // frame is put back.
            hero.animQueue.removeAllElements();
            hero.setAnimName(animNames[i]);
            hero.loadSheet();
            hero.x = anchor[0];
            hero.y = anchor[1];
            hero.setFrameForced(animIds[i], frameIndexes[i], -1, flips[i], true);
            hero.setFacing(facing);
            hero.syncFrame();
            // Unlinks each hero from the draw list that buildSpriteOrder() built.
            hero.prev = null;
            hero.next = null;
            hero.nameImage = null;

            // Heroes reported by isDown() leave battle with 1 hp.
            if (hero.isDown())
            {
                hero.setHp(1);
            }

            hero.resetStatus();
        }

        GameScreen.showProgress(20);
        // After this tick() and paint() cannot be used until show() runs again, since both read
        // these arrays.
        heroes = null;
        monsters = null;
        GameScreen.showProgress(30);
        TileMap map = WorldScreen.instance.map;
        // Restores the map stored by storeCurrentMap() in show(), then reloads its tilesets and
        // refreshes its objects.
        map.deserialize(WorldScreen.instance.getMapBlob(map.mapId));
        GameScreen.showProgress(40);
        map.loadTilesets();
        GameScreen.showProgress(50);
        map.refreshObjects();
        GameScreen.showProgress(100);
        GameUtil.sleep(startTime + 2000L - System.currentTimeMillis());
        // Resumes the music that was playing when show() ran, after loading was padded to two
        // seconds.
        Resources.playMusic(savedMusic, -1, Resources.volumeIndex);
        GameUtil.wipeOutScene(GameScreen.screenGraphics, WorldScreen.instance, GameScreen.instance);
        GameScreen.currentTip = null;
    }

    public final void paint(Graphics g, int left, int top)
    {
        // 绘制背景
        if (bgImage != null)
        {
            // The background is cropped to the screen and to the band between the 47 px top bar
            // and the 82 px bottom bar, then drawn at (0, 47).
            GameUtil.drawImageRegion(g, bgImage, 0, 0, Math.min(bgImage.getWidth(), GameScreen.screenWidth), Math.min(bgImage.getHeight(), GameScreen.screenHeight - 47 - 82), Sprite.TRANS_NONE, 0, 47, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            GameScreen.fillRect(g, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 82);
        }

        paintTopBar(g, 0, 0, GameScreen.screenWidth, 47);
        // With a hero name image, the image is right-aligned 10 px from the right edge, centred on
        // y 23 in the 47 px bar, and the status text starts at half of the width left over;
        // otherwise the text starts 7 px left of the screen centre.
        if (banner != null)
        {
            g.drawImage(banner, GameScreen.screenWidth - 3 - 7, 23, Graphics.VCENTER | Graphics.RIGHT);
            TextDraw.drawText(GameScreen.screenGraphics, 2049024, statusText, (GameScreen.screenWidth - banner.getWidth()) / 2, 23 - GameUtil.fontHeight / 2);
        }
        else
        {
            TextDraw.drawText(GameScreen.screenGraphics, 2049024, statusText, GameScreen.centerX - 7, 23 - GameUtil.fontHeight / 2);
        }

        // When needsRedraw is false the panel is not repainted at all and the last drawn pixels
        // stay; action code sets the flag after damage or status changes so the cards get redrawn.
        if (needsRedraw)
        {
            // 画面下方人物信息
            int panelY = GameScreen.screenHeight - 82;
            paintTopBar(g, 0, panelY, GameScreen.screenWidth, 82);
            int cardX = cardGap;

            // One card per hero, stepping right by card width plus gap each time.
            for (int i = 0; i < heroes.length; ++i, cardX += CARD_W + cardGap)
            {
                int y = panelY + 5;
                Player2 hero = heroes[i];
                // centerX is the card's midpoint, 27 being half of CARD_W; the numbers and name
                // image are centred on it.
                int centerX = cardX + 27;
                // Cards index portraits by the same position as heroes. The status icon below
                // uses portrait height, so a null portrait is not handled there.
                Image portrait = i >= portraits.length ? null : portraits[i];

                // 绘制头像
                if (portrait != null)
                {
                    g.drawImage(portrait, centerX - 27 + 2, y, Graphics.TOP | Graphics.LEFT);
                }

                // 绘制状态图
                g.drawImage(stateIcons[hero.battleState], centerX + 27 - 2, y + portrait.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                y += 22;
                // 血条底色
                g.setColor(4471353);
                // Dark block, CARD_H high, that the gauges are drawn over.
                g.fillRect(cardX, y, CARD_W, CARD_H);
                // 当前生命
                y += 1;
                GameUtil.drawHorizontalGauge(g, 51, cardX + 1, y, hero.getHpPercent(), StatusScreen.hpColors);
                // 生命数字
                y += StatusScreen.hpColors.length;
                // drawSymbol() draws the separator centred on the card and returns its width;
                // current hp is right-aligned to its left edge and max hp left-aligned to its
                // right edge, so the pair stays centred.
                int slashWidth = GameUtil.drawSymbol(g, Resources.imageNumbers, centerX, y, Graphics.TOP | Graphics.HCENTER);
                GameUtil.drawNumber(g, Resources.imageNumbers, hero.getHp(), centerX - slashWidth / 2, y, Graphics.TOP | Graphics.RIGHT);
                GameUtil.drawNumber(g, Resources.imageNumbers, hero.getMaxHp(), centerX + slashWidth / 2, y, Graphics.TOP | Graphics.LEFT);
                y += Resources.imageNumbers.getHeight();
                // MP条
                GameUtil.drawHorizontalGauge(g, 51, cardX + 1, y, hero.getMpPercent(), StatusScreen.mpColors);
                // MP数字
                y += StatusScreen.hpColors.length;
                int mpSlashWidth = GameUtil.drawSymbol(g, Resources.imageNumbers, centerX, y, Graphics.TOP | Graphics.HCENTER);
                GameUtil.drawNumber(g, Resources.imageNumbers, hero.getMp(), centerX - mpSlashWidth / 2, y, Graphics.TOP | Graphics.RIGHT);
                GameUtil.drawNumber(g, Resources.imageNumbers, hero.getMaxMp(), centerX + mpSlashWidth / 2, y, Graphics.TOP | Graphics.LEFT);
                y += 15;

                if (hero.nameImage != null)
                {
                    g.drawImage(hero.nameImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // Cleared so that following frames leave the panel alone until someone sets the flag
            // again.
            needsRedraw = false;
        }

        // 刷新所有人物和文字
        for (Actor actor = spriteHead; actor != null; actor = actor.next)
        {
            // Walks the linked list from spriteHead; the order Actor.insertSorted() gave it
            // decides which unit is drawn over which.
            actor.draw(g, actor.x, actor.y);
        }

        paintTexts(g);
        paintSprites(g);

        // Shown only from the second hit on; comboCount goes back to 0 at the start of every
        // tick() and whenever a counterattack happens.
        if (comboCount > 1)
        {
            TextDraw.drawOutlinedText(g, 0, 16711680, comboCount + " " + TextLoader.localize("连击"), GameScreen.screenWidth, 47, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void paintSprites(Graphics g)
    {
        // Draws hit-effect units in the order they were added; updateSprites() removes each one
        // once it goes idle.
        for (int i = 0; i < sprites.size(); ++i)
        {
            Actor sprite = (Actor) sprites.elementAt(i);
            sprite.draw(g, sprite.x, sprite.y);
        }
    }

    private void paintTexts(Graphics g)
    {
        // Draws bouncing numbers and texts; updateFloats() removes each one once it comes to rest.
        for (int i = 0; i < floatingTexts.size(); ++i)
        {
            Actor label = (Actor) floatingTexts.elementAt(i);
            label.draw(g, label.x, label.y);
        }
    }

    /**
     * Fills the band, draws the mirrored dialog background clipped to it, restores the earlier
     * clip, then draws the frame on top.
     */
    private void paintTopBar(Graphics g, int x, int y, int width, int height)
    {
        // 底色
        g.setColor(15397094);
        g.fillRect(0, y, width, height);
        // The caller's clip is saved because clipRect() can only narrow it; setClip() afterwards
        // restores it for the drawing that follows.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(0, y, width, height);
        GameUtil.drawImage(g, dialogBg, Sprite.TRANS_MIRROR, 0, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // 边框
        Window.drawFrame(g, 0, y, width, height);
    }

    /**
     * Called repeatedly. Returns true when the battle has ended (win, loss or successful escape);
     * otherwise plays at most one unit's turn and returns false.
     */
    public final boolean tick()
    {
        // Combo count and panel refresh are reset on every call.
        comboCount = 0;
        needsRedraw = true;
        boolean finished;

        // The first branch means the monsters are all down and the player wins. The next branch
        // means the player's heroes are down, a loss. Victory is checked first, so if both sides
        // fall in the same turn the player wins.
        if (allDefeated(monsters))
        {
            statusText = TextLoader.localize("战斗胜利!");
            battleResult = 1;

            for (int i = 0; i < heroes.length; ++i)
            {
                heroes[i].restart(10);
            }

            waitForSprites(heroes);
            Resources.stopMusic();

            // Sums expReward over every monster in the battle.
            int expTotal = 0;

            for (int i = 0; i < monsters.length; ++i)
            {
                expTotal += monsters[i].expReward;
            }

            // Averages decide the scaling. Example with a total of 50: monsters 20 against heroes
            // 10 pass the 5-level margin and give 100; monsters 12 against heroes 10 give 2 * 50 /
            // 5 + 50 = 70; monsters 5 against heroes 10 give 0.
            int monsterLevel = Player2.averageLevel(monsters);
            int heroLevel = Player2.averageLevel(heroes);
            int exp;

            // 测定经验
            if (monsterLevel - 5 > heroLevel)
            {
                exp = expTotal << 1;
            }
            else
            {
                exp = (monsterLevel - heroLevel) * expTotal / 5 + expTotal;
            }

            // Doubled and floored at 0, so the examples above become 200, 140 and 0. Each standing
            // hero receives this full amount; it is not divided among them.
            int expGain = Math.max(0, exp << 1);
            (new MessagePopup(TextLoader.localize("经验值增加") + expGain, 2000L)).runModal();

            for (int i = 0; i < heroes.length; ++i)
            {
                Player2 hero = heroes[i];

                // Only heroes whose isDown() is false, those still standing, gain
                // experience. The while loop allows several level-ups from one gain and carries
                // the surplus over.
                if (!hero.isDown())
                {
                    hero.exp += expGain;

                    while (hero.exp >= hero.expToNext)
                    {
                        // Example: exp 90 plus a gain of 140 gives 230; with expToNext 100 the
                        // hero levels once and keeps 130, then the loop checks again against
                        // whatever expToNext is after levelUp().
                        hero.exp -= hero.expToNext;
                        hero.levelUp();
                        (new MessagePopup(hero.name + TextLoader.localize("升至了") + hero.getLevel() + TextLoader.localize("等级"), 2000L)).runModal();
                    }
                }
            }

            // 测定潜能
            int potential = calcPotentialGain();
            (new MessagePopup(TextLoader.localize("潜能增加 ") + potential, 2000L)).runModal();

            // Potential uses the same scaling as experience, from potentialReward; only heroes
            // still standing receive it.
            for (int i = 0; i < heroes.length; ++i)
            {
                Player2 hero = heroes[i];

                if (!hero.isDown())
                {
                    hero.addPotential(potential);
                }
            }

            // Gold is added to WorldScreen once for the party, not once per hero.
            int gold = calcGoldGain();
            (new MessagePopup(TextLoader.localize("金钱增加") + gold, 2000L)).runModal();
            WorldScreen.instance.addGold(gold);
            // Drops are rolled only when at least one of the three rewards was non-zero, and
            // rollDrops() may still return null.
            Item[] drops;

            // 测定物品掉落
            if ((potential != 0 || gold != 0 || expGain != 0) && (drops = rollDrops()) != null)
            {
                for (int i = 0; i < drops.length; ++i)
                {
                    Item item = drops[i];
                    String itemName = item.getName();
                    (new MessagePopup(TextLoader.localize("怪物掉落") + itemName, 2000L)).runModal();
                    // The drop is added to the bag. The return value is negative on failure and
                    // goes through WorldScreen.errorText. A failure is shown to the player but
                    // does not stop the loop over the remaining drops.
                    int result = WorldScreen.instance.addItemStack(item, 1);

                    if (result < 0)
                    {
                        (new MessagePopup(WorldScreen.errorText(result), 2000L)).runModal();
                    }
                }
            }

            // Heroes with passive skill 805 gain 5% of their current hp, rounded down: 200 becomes
            // 210 and 19 stays 19.
            Trait trait = Resources.getPassiveSkill(805);

            for (int i = 0; i < heroes.length; ++i)
            {
                Player2 hero = heroes[i];

                if (hero.hasLearned(trait))
                {
                    hero.setHp(hero.getHp() * 105 / 100);
                }
            }

            finished = true;
        }
        else if (allDefeated(heroes)) // 战败
        {
            statusText = TextLoader.localize("战斗失败!");
            // The loss text is left in statusText for paint() to show.
            battleResult = 2;
            finished = true;
        }
        else if (escapeRequested) // 逃跑
        {
            // The flag set by performCommand() is consumed here on the call after the hero chose
            // escape, before any further unit acts.
            escapeRequested = false;

            if (tryEscape())
            {
                // A failed escape has no further cost here; the call goes on to the next unit's
                // turn.
                battleResult = 3;
                (new MessagePopup(TextLoader.localize("逃跑成功"), 2000L)).runModal();
                finished = true;
            }
            else
            {
                (new MessagePopup(TextLoader.localize("逃跑失败"), 2000L)).runModal();
                finished = false;
            }
        }
        else
        {
            finished = false;
        }

        if (finished)
        {
            // 暗器用光则卸下
            for (int i = 0; i < heroes.length; ++i)
            {
                // Slot 4 holds the hidden weapon and countItem() counts the shared bag, so every
                // hero equipped with an item whose stack reached 0 has it removed.
                Player2 hero = heroes[i];
                Weapon2 weapon = (Weapon2) hero.getEquipment((byte) 4);

                if (weapon != null && WorldScreen.instance.countItem(weapon) == 0)
                {
                    hero.unequip(4);
                    (new MessagePopup(TextLoader.localize("暗器") + TextLoader.localize("耗光") + "," + hero.name + TextLoader.localize("卸下暗器!"), 2000L)).runModal();
                }
            }

            // Clears the flag set in show() before reporting the end of the battle.
            WorldScreen.instance.skipFlag = false;
            return true;
        }

        // Moves to the next standing unit after the last one that acted, wrapping around; from the
        // initial -1 the search starts at slot 0.
        currentIndex = nextIndex(turnOrder, currentIndex, false);

        if (currentIndex != -1 && currentIndex < turnOrder.length)
        {
            needsRedraw = true;
            Player2 actor = turnOrder[currentIndex];

            // kind 3 marks a monster and gets the AI below; any other kind goes to the command
            // menu in battleTurn().
            if (actor.kind == 3)
            {
                Monster monster = (Monster) actor;
                statusText = monster.name;

                // A status that skips the turn or downs the monster skips the AI, but the
                // end-of-turn ticks below still run.
                if (!applyTurnStatus(monster))
                {
                    // 判定技能
                    int skillIndex;

                    // A random slot among the monster's remaining skills, or -1 when it has none
                    // left.
                    if (monster.battleSkills.size() <= 0)
                    {
                        skillIndex = -1;
                    }
                    else
                    {
                        skillIndex = GameUtil.randomBelow(monster.battleSkills.size());
                    }

                    // 百分之六十的机会使用技能
                    if (skillIndex >= 0 && GameUtil.randomBelow(100) < 60 && (monster.battleState & 4) == 0)
                    {
                        // Reached only with a skill slot, a roll below 60 and bit value 4 of
                        // battleState clear; in every other case the monster makes a normal attack
                        // on a random standing hero.
                        Skill skill;

                        if (skillIndex >= 0 && skillIndex < monster.battleSkills.size() && monster.battleSkills.size() != 0)
                        {
                            // skillUses runs in parallel with battleSkills and holds the uses left for
                            // each skill. A skill is removed together with its counter when its
                            // last use is spent, so both vectors must keep the same order.
                            int uses = ((Integer) monster.skillUses.elementAt(skillIndex)).intValue();
                            skill = (Skill) monster.battleSkills.elementAt(skillIndex);

                            if (--uses <= 0)
                            {
                                if (skillIndex >= 0 && skillIndex < monster.battleSkills.size())
                                {
                                    monster.battleSkills.removeElementAt(skillIndex);
                                    monster.skillUses.removeElementAt(skillIndex);
                                }
                            }
                            else
                            {
                                monster.skillUses.setElementAt(new Integer(uses), skillIndex);
                            }
                        }
                        else
                        {
                            skill = null;
                        }

                        // getTarget() distinct standing heroes chosen at random, or every standing
                        // hero when that count reaches their number.
                        Player2[] targets = pickRandomN(heroes, skill.template.getTarget());

                        if (monster != null && targets != null && targets.length != 0 && skill != null)
                        {
                            statusText = skill.template.getName();

                            // A monster without frame 4 casts with attack frame 1 instead.
                            if (monster.hasFrame(4))
                            {
                                monster.restart(4);
                            }
                            else
                            {
                                monster.restart(1);
                            }

                            waitForSprite(monster);
                            monster.play(0);
                            refresh();
                            playSkillAnim(monster, skill, targets);
                            refresh();
                            statusText = null;
                        }
                    }
                    else
                    {
                        resolveMonsterAttack(monster, pickRandom(heroes), false);
                    }
                }

                // Waits until every popup and hit sprite is done before the monster's status and
                // cooldown counters tick.
                waitEffects();
                monster.tickState();
                monster.tickCooldowns();

                if (monster.isDown())
                {
                    monster.play(-1);
                }

                statusText = null;
            }
            else
            {
                battleTurn(actor);
            }

            // After the last slot has acted the order is rebuilt; currentIndex stays on the last
            // slot, so the next call wraps to slot 0 of the new order.
            if (currentIndex == turnOrder.length - 1)
            {
                buildTurnOrder();
            }
        }

        return false;
    }

    /** 回合开始时的状态处理，返回是否跳过本回合 */
    private boolean applyTurnStatus(Player2 unit)
    {
        // Runs only when the unit has a status with turns left. A skipped turn comes from
        // isTurnSkipped(). Returning true makes the caller skip the action menu or AI.
        if ((unit != null) && (unit.battleState != 0) && (unit.stateTimer != 0))
        {
            boolean skipTurn = unit.isTurnSkipped();
            // effects[1] is an amount shown as a big number, and effects[0] a code that
            // createEffectPopup() turns into text.
            int[] effects = unit.getStateEffect();
            ValueLabel label = null;

            if (effects[1] > 0)
            {
                label = createNumberPopup(effects[1], Resources.imageBigNumbers, unit.x, unit.y, unit.getFacing());
                floatingTexts.addElement(label);
            }

            if (effects[0] != 0)
            {
                // When the code has no text, the method returns skipTurn here, before the wait,
                // the confusion attack and the down check below.
                if ((label = createEffectPopup(effects[0], unit.x, unit.y)) == null)
                {
                    return skipTurn;
                }

                floatingTexts.addElement(label);
            }

            needsRedraw = true;

            // Runs frames until this label has bounced to rest and been removed, so the status
            // result is seen before the unit acts.
            if (label != null && (floatingTexts.contains(label) || sprites.contains(label)))
            {
                while (true)
                {
                    long frameStart = System.currentTimeMillis();
                    updateAll();
                    refresh();

                    if (!floatingTexts.contains(label) && !sprites.contains(label))
                    {
                        break;
                    }

                    // Frame pacing used by every loop here: sleep 33 ms minus the time already
                    // spent, but at least 5 ms. Example: a 10 ms frame sleeps 23 ms, a 40 ms frame
                    // sleeps 5 ms.
                    GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                }
            }

            // 混乱效果，随机攻击一方
            if (effects[0] == 2)
            {
                // Code 2 makes the unit attack a random standing unit of either side with even
                // odds, in confused mode, which skips the approach, the assist, pre-emptive
                // strikes, counters and combos.
                if (unit.kind == 3)
                {
                    if (GameUtil.randomMod(100) < 50)
                    {
                        resolveMonsterAttack((Monster) unit, pickRandom(monsters), true);
                    }
                    else
                    {
                        resolveMonsterAttack((Monster) unit, pickRandom(heroes), true);
                    }
                }
                else if (GameUtil.randomMod(100) < 50)
                {
                    resolveAttack(unit, pickRandom(heroes), true);
                }
                else
                {
                    resolveAttack(unit, pickRandom(monsters), true);
                }
            }

            // A status that downs the unit ends its turn: heroes play action 7, other units action
            // 3 with the die effect at their position.
            if (unit.isDown())
            {
                if (unit.kind == 2)
                {
                    unit.play(7);
                }
                else
                {
                    unit.play(3);
                    playAnimAt(dieEffect.getAnimation(0, false), unit.x, unit.y);
                }

                return true;
            }

            return skipTurn;
        }

        return false;
    }

    /**
     * Blocks, running updateAll() and refresh() every frame, until floatingTexts and sprites are
     * both empty; returns at once if they already are.
     */
    private void waitEffects()
    {
        if (floatingTexts.isEmpty() && sprites.isEmpty())
        {
            return;
        }

        while (true)
        {
            long frameStart = System.currentTimeMillis();
            updateAll();
            refresh();

            if (floatingTexts.isEmpty() && sprites.isEmpty())
            {
                return;
            }

            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
        }
    }

    private void battleTurn(Player2 unit)
    {
        // The top bar shows the hero's name and name image until the turn ends.
        statusText = unit.name;
        banner = unit.nameImage;

        if (!applyTurnStatus(unit))
        {
            // Each turn starts with the menu reset and the key buffer cleared, so keys pressed
            // earlier are not taken as commands.
            battleMenu.reset();
            statusText = battleMenu.getSelectedLabel();
            GameScreen.resetKeys();

            turn:
            while (true)
            {
                long frameStart = System.currentTimeMillis();

                // -7 resets the menu, 2 and 4 step back, 6 and 8 step forward, and 5 runs the
                // selected command; a command returning false leaves the hero in the menu to
                // choose again.
                switch (GameScreen.takeKey())
                {
                case -7:
                    battleMenu.reset();
                    statusText = battleMenu.getSelectedLabel();
                    break;
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    battleMenu.previousItem();
                    statusText = battleMenu.getSelectedLabel();
                    break;
                case Canvas.KEY_NUM5:
                    if (performCommand(battleMenu.getSelectedLabel(), unit))
                    {
                        break turn;
                    }
                    break;
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    battleMenu.nextItem();
                    statusText = battleMenu.getSelectedLabel();
                    break;
                default:
                    break;
                }

                // The whole scene is redrawn under the menu each frame, so popups and animations
                // keep moving while the player chooses.
                battleMenu.handleKey(0, 0);
                updateAll();
                paint(GameScreen.screenGraphics);
                battleMenu.paint(GameScreen.screenGraphics);
                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }
        }

        // 结束回合
        waitEffects();
        // Status and cooldown counters tick once per hero turn, also when a status skipped the
        // turn.
        unit.tickState();
        unit.tickCooldowns();
        statusText = null;
        banner = null;
    }

    /** 执行菜单命令，返回本回合是否结束 */
    private boolean performCommand(String command, Player2 unit)
    {
        // The return value says whether the turn is over. A null label ends it with no action.
        if (command == null)
        {
            return true;
        }

        // 攻击
        if (command.equals(TextLoader.localize("攻击")))
        {
            Player2[] picked;
            Monster target;

            // One monster is chosen; cancelling the choice returns false so the menu stays open.
            if ((picked = pickTargetsOf(monsters, false, 1)) != null && (target = (Monster) picked[0]) != null)
            {
                resolveAttack(unit, target, false);
                return true;
            }

            return false;
        }

        // 逃跑
        if (command.equals(TextLoader.localize("逃跑")))
        {
            if (canEscape)
            {
                // Escape is only flagged here; tick() rolls it on its next call.
                escapeRequested = true;
                return true;
            }

            (new MessagePopup(TextLoader.localize("无法逃跑"), 2000L)).runModal();
            return false;
        }

        // 技能
        if (command.equals(TextLoader.localize("技能")))
        {
            if (unit.battleState == 4)
            {
                (new MessagePopup(TextLoader.localize("盲目中,无法使用技能!"), 2000L)).runModal();
                return false;
            }

            SkillPanel skillPanel = new SkillPanel(unit);
            Panel panel = new Panel(skillPanel, GameScreen.offsetX, GameScreen.offsetY, 176, 208);
            panel.image = panelBg;
            panel.runModal();
            needsRedraw = true;
            Skill skill = skillPanel.getSelected();

            // Closing the skill panel without a choice keeps the hero in the menu.
            if (skill == null)
            {
                return false;
            }

            ItemTemplate template = skill.template;

            // requiredWeapons is the number of the equipped slot-4 item the skill uses up; with
            // passive skill 806 the bag must hold twice that. Example: a requirement of 3 needs 3
            // in the bag, or 6 with 806.
            if (skill.template.requiredWeapons != 0 && unit.getEquipment((byte) 4) == null)
            {
                (new MessagePopup(TextLoader.localize("该技能需要暗器,需要装备暗器才能使用!"), -1L)).runModal();
                return false;
            }

            if (skill.template.requiredWeapons != 0 && unit.getEquipment((byte) 4) != null)
            {
                if (WorldScreen.instance.countItemById(unit.getEquipment((byte) 4).getId()) < skill.template.requiredWeapons)
                {
                    (new MessagePopup(TextLoader.localize("该技能需要暗器,暗器数量不足!"), -1L)).runModal();
                    return false;
                }

                if (unit.hasLearned(Resources.getPassiveSkill(806)) && WorldScreen.instance.countItemById(unit.getEquipment((byte) 4).getId()) < skill.template.requiredWeapons << 1)
                {
                    (new MessagePopup(TextLoader.localize("该技能需要暗器,暗器数量不足!"), -1L)).runModal();
                    return false;
                }
            }

            // 判定范围
            Player2[] targets;

            // A self-type skill with target 0 targets only its user. Otherwise getSideIndex() 1
            // targets the monsters and anything else targets the heroes. getTarget() is passed as
            // the number of targets to pick.
            if (skill.template.type == ItemTemplate.SKILL_TYPE && skill.template.getTarget() == 0)
            {
                targets = new Player2[] { unit };
            }
            else
            {
                targets = pickTargetsOf(template.getSideIndex() == 1 ? monsters : heroes, template.isRevive(), template.getTarget());
            }

            if (targets == null)
            {
                return false;
            }

            // Costs are paid only after every check above has passed, so a refused or cancelled
            // skill costs nothing.
            int ammo = skill.template.requiredWeapons;
            int mpCost = skill.computeMpCost();

            // Item type 806 doubles both ammo and MP cost. MP is then cut to 8/10. Example: mpCost
            // 10 becomes 20 and then 16. The ammo check earlier already demanded twice the ammo
            // for this case.
            if (unit.hasLearned(Resources.getPassiveSkill(806)))
            {
                ammo <<= 1;
                mpCost <<= 1;
            }

            if (unit.hasLearned(Resources.getPassiveSkill(806)))
            {
                mpCost = (mpCost << 3) / 10;
            }

            if (ammo > 0)
            {
                // Ammo comes out of the shared bag by the equipped item's id, before the animation
                // plays.
                WorldScreen.instance.removeItem(unit.getEquipment((byte) 4).getId(), ammo);
            }

            unit.addMp(-mpCost);

            if (unit != null && targets.length != 0 && skill != null)
            {
                statusText = skill.template.getName();
                unit.restart(1);
                waitForSprite(unit);
                unit.play(0);
                refresh();
                playSkillAnim(unit, skill, targets);

                // 主角使用技能可增加熟练度
                if (unit.kind == 2)
                {
                    int gain;

                    // Proficiency gain rises by one for each 25 points of wisdom power, from 1
                    // below 25 to 10 at 225 and above. Example: 60 falls in the band below 75 and
                    // gives 3.
                    if (unit.getWisdomPower() < 25)
                    {
                        gain = 1;
                    }
                    else if (unit.getWisdomPower() < 50)
                    {
                        gain = 2;
                    }
                    else if (unit.getWisdomPower() < 75)
                    {
                        gain = 3;
                    }
                    else if (unit.getWisdomPower() < 100)
                    {
                        gain = 4;
                    }
                    else if (unit.getWisdomPower() < 125)
                    {
                        gain = 5;
                    }
                    else if (unit.getWisdomPower() < 150)
                    {
                        gain = 6;
                    }
                    else if (unit.getWisdomPower() < 175)
                    {
                        gain = 7;
                    }
                    else if (unit.getWisdomPower() < 200)
                    {
                        gain = 8;
                    }
                    else if (unit.getWisdomPower() < 225)
                    {
                        gain = 9;
                    }
                    else
                    {
                        gain = 10;
                    }

                    // Skill experience stops at level 10, and levelling also stops at
                    // Config.maxSkillLevel, whichever is lower. Experience resets to 0 on each
                    // level, so any surplus is dropped.
                    if (skill.level < 10)
                    {
                        skill.exp += gain;
                    }

                    if (skill.exp >= skill.computeCost() && skill.level < 10)
                    {
                        boolean leveled;

                        if (skill.level >= Config.maxSkillLevel)
                        {
                            leveled = false;
                        }
                        else
                        {
                            skill.level++;
                            skill.exp = 0;
                            leveled = true;
                        }

                        if (leveled)
                        {
                            (new MessagePopup(unit.name + TextLoader.localize("的") + skill.template.getName() + TextLoader.localize("升级"), 2000L)).runModal();
                        }
                    }
                }

                refresh();
                statusText = null;
            }

            return true;
        }

        // 物品
        if (command.equals(TextLoader.localize("物品")))
        {
            ItemPanel itemPanel = new ItemPanel();
            Panel panel = new Panel(itemPanel, GameScreen.offsetX, GameScreen.offsetY, 176, 208);
            panel.image = panelBg;
            panel.runModal();
            needsRedraw = true;
            SkillEffect item;
            Player2[] targets;

            // Items always target heroes: one if singleTarget, otherwise as many as there are
            // heroes, and state -5 lets downed heroes be chosen.
            if ((item = itemPanel.getSelected()) != null
                    && (targets = pickTargetsOf(heroes, item.state == -5, item.singleTarget ? 1 : heroes.length)) != null)
            {
                // The item is used up before the animation and before applyEffect(). The turn
                // ends only if item.consumesTurn says so.
                WorldScreen.instance.removeItemStack(item, 1);

                if (unit != null && targets.length != 0 && item != null)
                {
                    statusText = item.getName();
                    unit.restart(5);
                    waitForSprite(unit);
                    unit.play(0);
                    refresh();
                    playItemAnim(unit, item, targets);
                    refresh();
                    statusText = unit.name;
                }

                // A false consumesTurn keeps the menu loop running, so the same unit can act
                // again.
                return item.consumesTurn;
            }

            return false;
        }

        // 商店
        if (command.equals(TextLoader.localize("商店")))
        {
            // The battle shop offers the fixed shopItemIds list and never ends the turn.
            BuyPanel shop = new BuyPanel(shopItemIds, true);
            Panel panel = new Panel(shop, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
            panel.image = panelBg;
            panel.runModal();
            needsRedraw = true;
            return false;
        }

        // 暗器
        if (command.equals(TextLoader.localize("暗器")))
        {
            if (unit.battleState == 4)
            {
                (new MessagePopup(TextLoader.localize("盲目中,无法使用暗器!"), 2000L)).runModal();
                return false;
            }

            Weapon2 weapon;

            // getHiddenWeapon() gives the item to throw, and the shared bag has to hold at least
            // one of it.
            if ((weapon = (Weapon2) unit.getHiddenWeapon()) == null)
            {
                (new MessagePopup(TextLoader.localize("身上没有装备暗器,不能使用!"), -1L)).runModal();
                return false;
            }

            if (WorldScreen.instance.countItem(weapon) == 0)
            {
                (new MessagePopup(weapon.getName() + TextLoader.localize("的数量不够!"), -1L)).runModal();
                return false;
            }

            statusText = weapon.getName() + TextLoader.localize("剩余") + WorldScreen.instance.countItem(weapon) + TextLoader.localize("个");
            int targetCount = 1;

            // Passive skill 819 allows two targets and 818 all monsters; 818 is checked last, so
            // it wins when both are learned.
            if (unit.hasLearned(Resources.getPassiveSkill(819)))
            {
                targetCount = 2;
            }

            if (unit.hasLearned(Resources.getPassiveSkill(818)))
            {
                targetCount = monsters.length;
            }

            Player2[] picked;

            if ((picked = pickTargetsOf(monsters, false, targetCount)) == null)
            {
                return false;
            }

            // pickTargetsOf() returns Player2, but every candidate came from monsters, so each
            // cast holds.
            Monster[] targets = new Monster[picked.length];

            for (int i = 0; i < targets.length; ++i)
            {
                targets[i] = (Monster) picked[i];
            }

            int used = 1;

            if (unit.hasLearned(Resources.getPassiveSkill(806)))
            {
                used = 2;
            }

            // The thrown items leave the bag before the animation plays, as with skills.
            WorldScreen.instance.removeItemStack(weapon, used);

            if (unit != null && targets.length != 0 && weapon != null)
            {
                statusText = weapon.getName();
                unit.restart(4);
                waitForSprite(unit);
                unit.play(0);
                refresh();
                playHiddenWeaponAnim(unit, weapon, targets, false);
                refresh();
                statusText = null;
            }

            return true;
        }

        if (command.equals(TextLoader.localize("待机")))
        {
            return true;
        }

        return false;
    }

    /**
     * Plays the r101 throw effect over every target and applies weapon.applyBattleEffect() to each
     * target once per new hit frame. With assist set, each frame draws a reduced view of the
     * target, the user, popups and sprites instead of the full scene.
     */
    private void playHiddenWeaponAnim(Player2 user, Weapon2 weapon, Monster[] targets, boolean assist)
    {
        if ((user != null) && (weapon != null))
        {
            Animation2 animation = Animation2.load("r101");
            Animation effect = null;

            if (animation != null)
            {
                // The effect is mirrored when the user faces 0.
                effect = animation.getAnimation(0, user.getFacing() == 0);
                effect.setLoops(0);
            }

            int lastFrame = -1;

            while ((effect != null) && (!effect.isFinished()))
            {
                long frameStart = System.currentTimeMillis();
                updateAll();
                effect.advance();

                // lastFrame keeps a hit frame from counting again while its frame index stays
                // unchanged across several updates.
                if (effect.isHitFrame() && lastFrame != effect.getFrameIndex())
                {
                    ++comboCount;
                    needsRedraw = true;

                    for (int i = 0; i < targets.length; ++i)
                    {
                        Monster target = targets[i];

                        if (target.kind == 3)
                        {
                            target.restart(2);
                            target.queueAnim(0, -1);
                        }
                        else
                        {
                            target.restart(6);
                            target.queueAnim(0, -1);
                        }

                        lastFrame = effect.getFrameIndex();
                        Unit hit = new Unit(hitEffect);
                        hit.setFrame(0, 0, 0, target.getFacing() == 0);
                        hit.x = target.x;
                        hit.y = target.y - target.height / 2;
                        sprites.addElement(hit);
                        // result[0] is an effect code and result[1] an amount; a zero amount gives
                        // no number, and code 0 or 6 gives no text.
                        int[] result = weapon.applyBattleEffect(user, target);

                        if (result[1] != 0)
                        {
                            floatingTexts.addElement(createNumberPopup(result[1], Resources.imageBigNumbers, target.x, target.y, target.getFacing()));
                        }

                        if ((result[0] != 0) && (result[0] != 6))
                        {
                            floatingTexts.addElement(createEffectPopup(result[0], target.x, target.y));
                        }
                    }
                }

                Graphics g = GameScreen.screenGraphics;

                if (assist)
                {
                    for (int i = 0; i < targets.length; ++i)
                    {
                        Monster target = targets[i];
                        GameScreen.clearScreen(g);
                        target.draw(g, target.x, target.y);
                        user.draw(g, user.x, user.y);
                        paintTexts(g);
                        paintSprites(g);
                    }
                }
                else
                {
                    paint(g);
                }

                for (int i = 0; i < targets.length; ++i)
                {
                    effect.paint(g, targets[i].x, targets[i].y);
                }

                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            // 动画没有命中帧时直接结算
            if (lastFrame == -1)
            {
                // With no hit frames, each target takes one application afterwards; a negative
                // amount is shown as effect text instead of a number.
                for (int i = 0; i < targets.length; ++i)
                {
                    Monster target = targets[i];
                    int[] result = weapon.applyBattleEffect(user, target);
                    int damage = result[1];
                    ValueLabel label;

                    if (damage >= 0)
                    {
                        label = createNumberPopup(damage, Resources.imageBigNumbers, target.x, target.y, user.getFacing());
                    }
                    else
                    {
                        label = createEffectPopup(damage, target.x, target.y);
                    }

                    floatingTexts.addElement(label);
                }
            }

            // Downed targets: heroes queue action 7 and are waited on, monsters with frame 3 queue
            // it, and the rest play -1 with the die effect.
            for (int i = 0; i < targets.length; ++i)
            {
                Monster target = targets[i];

                if (target.isDown())
                {
                    if (target.kind == 2)
                    {
                        target.queueAnim(7, 0);
                        waitForSprite(target);
                    }
                    else if (target.hasFrame(3))
                    {
                        target.queueAnim(3, 0);
                    }
                    else
                    {
                        target.play(-1);
                        playAnimAt(dieEffect.getAnimation(0, false), target.x, target.y);
                    }
                }
                else
                {
                    // For a target isDown() reports false for, the queued idle action resets it.
                    targets[i].queueAnim(0, -1);
                }
            }
        }
    }

    /** 玩家选择目标 */
    private Player2[] pickTargetsOf(Player2[] candidates, boolean includeDead, int count)
    {
        // Interactive choice: the cursor starts on the first eligible unit, 2 and 8 move it, 5
        // confirms and -7 cancels with null. count consecutive eligible units from the cursor are
        // selected together.
        if (candidates == null)
        {
            return null;
        }

        int index;

        if ((index = nextIndex(candidates, -1, includeDead)) == -1)
        {
            return null;
        }

        Player2[] targets = pickTargets(candidates, index, count, includeDead);

        while (true)
        {
            long frameStart = System.currentTimeMillis();

            switch (GameScreen.takeKey())
            {
            case -7: // 返回
                return null;
            case Canvas.KEY_NUM2: // 上一个
            {
                int found = index;
                // Steps backwards with wraparound to the nearest eligible unit; if none qualifies
                // the cursor stays where it was. Example: length 4 at index 0 tries 3, 2, 1 and 0.
                int candidate = (index - 1 + candidates.length) % candidates.length;

                for (int i = 0; i < candidates.length; ++i)
                {
                    Player2 unit = candidates[candidate];

                    if (unit != null && (includeDead || !unit.isDown()))
                    {
                        found = candidate;
                        break;
                    }

                    candidate = (candidate - 1 + candidates.length) % candidates.length;
                }

                index = found;
                targets = pickTargets(candidates, index, count, includeDead);
                break;
            }
            case Canvas.KEY_NUM5: // 确定
                return targets;
            case Canvas.KEY_NUM8: // 下一个
                index = nextIndex(candidates, index, includeDead);
                targets = pickTargets(candidates, index, count, includeDead);
                break;
            default:
                break;
            }

            updateAll();
            paint(GameScreen.screenGraphics);

            if (targets != null)
            {
                for (int i = 0; i < targets.length; ++i)
                {
                    Graphics g = GameScreen.screenGraphics;
                    Player2 target = targets[i];
                    // pointerFrame cycles 0 to 19 and pointerFrame / 5 nudges the arrow by 0 to 3
                    // px; it steps once per drawn target, so it cycles faster with several
                    // targets.
                    pointerFrame = (pointerFrame + 1) % 20;

                    if (pointerImage != null && target != null)
                    {
                        // 指针
                        switch (target.kind)
                        {
                        // The arrow sits left of a hero, mirrored, and right of a monster, with
                        // its bottom at y - height / 2.
                        case 2:
                            GameUtil.drawImage(g, pointerImage, Sprite.TRANS_MIRROR, target.x - target.width / 2 + pointerFrame / 5, target.y - target.height / 2, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        case 3:
                            g.drawImage(pointerImage, target.x + target.width / 2 - pointerFrame / 5, target.y - target.height / 2, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        default:
                            break;
                        }

                        // 怪物血条
                        if (target.kind == 3)
                        {
                            // A 40 px bar starting 20 px left of the monster's x: the fill is 40 *
                            // percent / 100 - 2 wide inside a 39 by 6 outline. Example: 50% fills
                            // 18 px.
                            int barX = target.x - 20;
                            int barY = target.y - 7;
                            g.setColor(65280);
                            g.fillRect(barX + 1, barY + 1, 40 * target.getHpPercent() / 100 - 2, 5);
                            g.setColor(0);
                            g.drawRect(barX, barY, 39, 6);
                        }
                    }
                }
            }

            GameScreen.instance.flushGraphics();
            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
        }
    }

    /**
     * Walks from start with wraparound, collecting up to count eligible units, and returns null
     * when count is not positive or nothing qualifies. Example: length 3, start 2, count 2, all
     * standing gives units 2 and 0.
     */
    private static Player2[] pickTargets(Player2[] candidates, int start, int count, boolean includeDead)
    {
        if ((candidates != null) && (count > 0))
        {
            Vector picked = new Vector();
            int found = 0;

            for (int i = 0; i < candidates.length; ++i)
            {
                Player2 unit = candidates[start];

                if (includeDead || !unit.isDown())
                {
                    picked.addElement(unit);

                    if (++found == count)
                    {
                        break;
                    }
                }

                start = (start + 1) % candidates.length;
            }

            if (picked.size() == 0)
            {
                return null;
            }

            Player2[] result = new Player2[picked.size()];

            for (int i = 0; i < result.length; ++i)
            {
                result[i] = (Player2) picked.elementAt(i);
            }

            return result;
        }

        return null;
    }

    private static Player2 pickRandom(Player2[] candidates)
    {
        Vector alive;
        // Uniform random choice among standing units, or null when none stand.
        return (alive = aliveList(candidates)) != null && alive.size() != 0 ? (Player2) alive.elementAt(GameUtil.randomBelow(alive.size())) : null;
    }

    private static Player2[] pickRandomN(Player2[] candidates, int count)
    {
        Vector alive;

        if ((alive = aliveList(candidates)) != null && alive.size() != 0)
        {
            // Asking for at least as many as stand returns all of them; otherwise each pick is
            // removed as it is drawn, so no unit appears twice.
            if (count >= alive.size())
            {
                Player2[] result = new Player2[alive.size()];

                for (int i = 0; i < result.length; ++i)
                {
                    result[i] = (Player2) alive.elementAt(i);
                }

                return result;
            }

            Player2[] result = new Player2[count];

            for (int i = 0; i < result.length; ++i)
            {
                int index = GameUtil.randomBelow(alive.size());
                result[i] = (Player2) alive.elementAt(index);
                alive.removeElementAt(index);
            }

            return result;
        }

        return null;
    }

    private static Vector aliveList(Player2[] candidates)
    {
        // Null for a null or empty array; otherwise a Vector that can be empty.
        if (candidates != null && candidates.length != 0)
        {
            Vector alive = new Vector();

            for (int i = candidates.length - 1; i >= 0; --i)
            {
                // Collects units whose isDown() is false, those still standing. Walking
                // backwards puts the list in reverse array order; random picks do not depend on
                // that order.
                if (candidates[i] != null && !candidates[i].isDown())
                {
                    alive.addElement(candidates[i]);
                }
            }

            return alive;
        }

        return null;
    }

    /** 检测当前位置后面一个攻击对象 */
    private static int nextIndex(Player2[] candidates, int current, boolean includeDead)
    {
        if (candidates == null)
        {
            return -1;
        }

        // The search starts one past current and wraps. Example: length 3 with current 2 begins at
        // 0. When no unit qualifies, the loop comes back to its first slot and that index is
        // returned.
        int index = (current + 1) % candidates.length;

        for (int i = 0; i < candidates.length; ++i)
        {
            Player2 unit = candidates[index];

            if (includeDead || !unit.isDown())
            {
                return index;
            }

            index = (index + 1) % candidates.length;
        }

        return index;
    }

    private static boolean allDefeated(Player2[] units)
    {
        if (units == null)
        {
            return true;
        }

        for (int i = 0; i < units.length; ++i)
        {
            // This loop returns false as soon as isDown() is false for a unit, that is, as soon as
            // one unit is still standing, and a null array counts as all defeated.
            if (!units[i].isDown())
            {
                return false;
            }
        }

        return true;
    }

    private Item[] rollDrops()
    {
        // No drops at all when the lead hero's level is more than 5 above the monsters' average.
        if (heroes[0].getLevel() > Player2.averageLevel(monsters) + 5)
        {
            return null;
        }

        short[][] table = null;
        Vector drops = new Vector();

        for (int i = 0; i < monsters.length; ++i)
        {
            Monster monster = monsters[i];
            int rate = monster.dropChance;

            // The drop rate is cut for a weak lead hero. Below 35 it becomes one third; below 50
            // it becomes two thirds. It is then doubled, and doubled again with the world's
            // locked flag. Example: rate 30 with power 40 gives 20, chance 40, or 80 with the
            // flag. A chance of 100 or more always passes the <= test.
            if (WorldScreen.instance.party[0].getPowerTotal() < 35)
            {
                rate /= 3;
            }
            else if (WorldScreen.instance.party[0].getPowerTotal() < 50)
            {
                rate = (rate << 1) / 3;
            }

            int chance = rate << 1;

            if (WorldScreen.instance.locked)
            {
                chance <<= 1;
            }

            if (GameUtil.randomBelow(100) <= chance)
            {
                // The table is read at most once per call, and only after the first successful
                // roll; if it cannot be read, the method returns null.
                if (table == null)
                {
                    table = loadDropTable();
                }

                if (table == null)
                {
                    return null;
                }

                Vector items = findDropItems(monster.dropTableId, table);

                if (items != null && items.size() > 0)
                {
                    // One random item from the monster's table row per successful roll, so each
                    // monster adds at most one item.
                    drops.addElement(items.elementAt(GameUtil.randomBelow(items.size())));
                }
            }
        }

        if (drops.size() == 0)
        {
            return null;
        }

        Item[] result = new Item[drops.size()];

        for (int i = 0; i < result.length; ++i)
        {
            result[i] = (Item) drops.elementAt(i);
        }

        return result;
    }

    private static Vector findDropItems(int tableId, short[][] table)
    {
        if (table == null)
        {
            return null;
        }

        // The first row whose leading id matches is used; ids with no item are skipped, so the
        // result can be empty. Null when no row matches.
        for (int i = 0; i < table.length; ++i)
        {
            short[] row;

            if (((row = table[i]) != null) && (row.length != 0) && (row[0] == tableId))
            {
                Vector items = new Vector();

                for (int j = 1; j < row.length; ++j)
                {
                    Item item;

                    if ((item = Resources.findItem(row[j])) != null)
                    {
                        items.addElement(item);
                    }
                }

                return items;
            }
        }

        return null;
    }

    /** 读取掉落表，每行首个元素为表号 */
    private static short[][] loadDropTable()
    {
        byte[] data;

        if ((data = GameUtil.readResource("/d.dat")) == null)
        {
            return null;
        }

        // Layout: a short row count, then for each row a short table id, a signed byte item count
        // and that many short item ids. A count of zero or less gives a row holding only the id.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);

        try
        {
            short rowCount;

            // A row count of zero or less means there is no table.
            if ((rowCount = input.readShort()) <= 0)
            {
                return null;
            }

            short[][] table = new short[rowCount][];

            for (int i = 0; i < table.length; ++i)
            {
                short tableId = input.readShort();
                short itemCount;

                if ((itemCount = input.readByte()) <= 0)
                {
                    table[i] = new short[1];
                    table[i][0] = tableId;
                }
                else
                {
                    table[i] = new short[itemCount + 1];
                    table[i][0] = tableId;

                    for (int j = 1; j < table[i].length; ++j)
                    {
                        table[i][j] = input.readShort();
                    }
                }
            }

            return table;
        }
        catch (IOException e)
        {
            // Any read error, running out of data included, discards the whole table.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Both streams are closed on every path, including the early return for an empty
            // table.
            GameUtil.closeInput(byteStream);
            GameUtil.closeInput(input);
        }
    }

    /** 潜能增加量 */
    private int calcPotentialGain()
    {
        int total = 0;

        for (int i = 0; i < monsters.length; ++i)
        {
            total += monsters[i].potentialReward;
        }

        int monsterLevel = Player2.averageLevel(monsters);
        int heroLevel = Player2.averageLevel(heroes);
        int gain;

        // Same scaling as experience in tick(). Example: total 30, monsters 8 against heroes 10
        // give -2 * 30 / 5 + 30 = 18, returned doubled as 36.
        if (monsterLevel - 5 > heroLevel)
        {
            gain = total << 1;
        }
        else
        {
            gain = (monsterLevel - heroLevel) * total / 5 + total;
        }

        return Math.max(0, gain << 1);
    }

    /** 金钱增加量 */
    private int calcGoldGain()
    {
        int total = 0;

        for (int i = 0; i < monsters.length; ++i)
        {
            total += monsters[i].goldReward;
        }

        int monsterLevel = Player2.averageLevel(monsters);
        int heroLevel = Player2.averageLevel(heroes);

        // Gold is only reduced when the monsters' average is lower than the heroes', by one
        // fifth per level. It is never raised for the opposite gap, apart from the final doubling.
        // Example: levels 8 against 10 with total 100 give 60, returned as 120.
        if (monsterLevel < heroLevel)
        {
            total = (monsterLevel - heroLevel) * total / 5 + total;
        }

        return Math.max(0, total << 1);
    }

    /** 普通攻击 */
    private void resolveAttack(Player2 attacker, Player2 target, boolean confused)
    {
        // Full attack sequence: an optional ally hidden-weapon assist, the approach, a possible
        // pre-emptive counter, the main swing, reflection or counter, up to two extra combo swings
        // and the walk back. It blocks until all animations and popups have finished.
        if (attacker == null)
        {
            return;
        }

        int startX = attacker.x;
        int startY = attacker.y;
        Player2 helper = null;
        boolean helped = false;

        if (!confused)
        {
            // 寻找可以用暗器帮忙的队友
            for (int i = 0; i < heroes.length; ++i)
            {
                Player2 ally = heroes[i];

                // Finds the first other standing hero who passes rollAssist() and still has
                // hidden-weapon stock. That hero throws once before the attacker moves. Not done
                // for confused attacks.
                if (ally.tag != attacker.tag && !ally.isDown() && ally.rollAssist() && WorldScreen.instance.countItem(ally.getHiddenWeapon()) > 0)
                {
                    helped = true;
                    helper = ally;
                    break;
                }
            }

            if (helped && helper != null)
            {
                Weapon2 weapon = (Weapon2) helper.getHiddenWeapon();
                WorldScreen.instance.removeItemStack(weapon, 1);

                if (weapon != null)
                {
                    statusText = helper.name + "来帮忙";
                    playAnimAt(counterEffect.getAnimation(0, false), helper.x, helper.y - helper.height / 2);
                    helper.restart(4);
                    waitForSprite(helper);
                    helper.play(0);
                    refresh();
                    playHiddenWeaponAnim(helper, weapon, new Monster[] { (Monster) target }, true);
                    refresh();
                }
            }
        }

        // The assist throw may already have downed the target, in which case the attacker does not
        // move at all.
        if (target.isDown())
        {
            return;
        }

        if (!confused)
        {
            // Action 8 plays in place, then the attacker is placed beside the target: 70 px to its
            // right for hero tag 3, 50 px for everyone else.
            attacker.restart(8);
            waitForSprite(attacker);

            if (attacker.kind == 2 && attacker.tag == 3)
            {
                attacker.x = target.x + 70;
            }
            else
            {
                attacker.x = target.x + 50;
            }

            attacker.y = target.y;
        }

        // A critical always counts as a hit. The target's pre-emptive roll is made every time but
        // only used when not confused.
        boolean critical = attacker.rollCritical();
        boolean hit = attacker.rollAttackHit(target) || critical;
        boolean preemptive = target.rollPreemptive();

        // A pre-emptive counter hits before the attacker's swing. If that brings the attacker down
        // the attacker is put back and the attack ends.
        if (preemptive && !confused)
        {
            statusText = target.name + TextLoader.localize("的先制反击");
            playAnimAt(counterEffect.getAnimation(0, false), target.x + (target.getFacing() == 0 ? target.width / 2 : -target.width / 2), target.y - target.height / 2);
            target.restart(1);
            playAttackAnim(target, attacker, false, true);
            target.queueAnim(0, -1);

            if (attacker.isDown())
            {
                attacker.x = startX;
                attacker.y = startY;
                attacker.queueAnim(7, 0);
                refresh();
                waitEffects();
                waitForSprite(attacker);

                if (helped && helper != null)
                {
                    waitForSprite(helper);
                }

                return;
            }
        }

        attacker.restart(1);
        playAttackAnim(attacker, target, critical, hit);
        boolean countered = target.rollCounter();

        // Reflection needs a monster target with reflectFlag above 0, a hit and a target still
        // standing; the attacker loses what calcDamage() gives for its own hit on the target.
        if (!target.isDown() && hit && target.kind == 3 && ((Monster) target).reflectFlag > 0)
        {
            // 伤害反弹
            playAnimAt(reflectEffect.getAnimation(0, false), target.x + (target.getFacing() == 0 ? target.width / 2 : -target.width / 2), target.y - target.height / 2);
            attacker.restart(6);
            int damage = attacker.calcDamage(target);
            attacker.addHp(-damage);
            floatingTexts.addElement(createNumberPopup(damage, Resources.imageBigNumbers, attacker.x, attacker.y, attacker.getFacing()));

            if (!attacker.isDown())
            {
                attacker.queueAnim(0, -1);
            }
            else
            {
                attacker.queueAnim(7, 0);
            }

            needsRedraw = true;
            waitForSprite(attacker);
            waitEffects();
        }
        else if (countered && !target.isDown() && !confused)
        {
            // A counter resets the combo display, and the countered flag rules out the extra
            // swings below.
            comboCount = 0;
            statusText = target.name + TextLoader.localize("的反击");
            playAnimAt(counterEffect.getAnimation(0, false), target.x, target.y - target.height / 2);
            target.restart(1);
            playAttackAnim(target, attacker, false, true);
            waitEffects();
            target.queueAnim(0, -1);
            statusText = attacker.name;
        }

        // 连击
        if (!attacker.isDown() && attacker.rollCombo() && !confused && !countered && !target.isDown() && hit)
        {
            // Each extra swing needs a fresh combo roll, a standing target and a hit on the
            // previous swing; the swings play actions 2 and then 3.
            boolean secondCritical = attacker.rollCritical();
            boolean secondHit = attacker.rollAttackHit(target) || secondCritical;
            attacker.restart(2);
            playAttackAnim(attacker, target, secondCritical, secondHit);

            if (!attacker.isDown() && attacker.rollCombo() && !target.isDown() && secondHit)
            {
                boolean thirdCritical = attacker.rollCritical();
                boolean thirdHit = attacker.rollAttackHit(target) || thirdCritical;
                attacker.restart(3);
                playAttackAnim(attacker, target, thirdCritical, thirdHit);
            }
        }

        if (!confused && !attacker.isDown())
        {
            // Action 9, a move back to the starting point, then action 11 take a standing attacker
            // home; a downed one is simply placed there below.
            attacker.restart(9);
            waitForSprite(attacker);
            attacker.x = startX;
            attacker.y = startY;
            attacker.restart(11);
            waitForSprite(attacker);
        }

        if (!attacker.isDown())
        {
            attacker.queueAnim(0, -1);
        }
        else
        {
            attacker.queueAnim(7, 0);
            attacker.x = startX;
            attacker.y = startY;
        }

        // Final wait: popups, sprites and the attacker's and helper's queues all finish before the
        // turn moves on.
        refresh();
        waitEffects();
        waitForSprite(attacker);

        if (helped && helper != null)
        {
            waitForSprite(helper);
        }
    }

    /**
     * One immediate frame: full paint and flush, without advancing any unit or popup.
     */
    private void refresh()
    {
        paint(GameScreen.screenGraphics);
        GameScreen.instance.flushGraphics();
    }

    /** 怪物攻击 */
    private void resolveMonsterAttack(Monster monster, Player2 target, boolean confused)
    {
        // Monster version of resolveAttack(): no assist, no reflection and no critical for the
        // monster, which stands 50 px left of the target. The target's pre-emptive counter uses
        // the target's own critical roll.
        if (monster == null)
        {
            return;
        }

        int startX = monster.x;
        int startY = monster.y;

        if (!confused)
        {
            monster.x = target.x - 50;
            monster.y = target.y;
            paint(GameScreen.screenGraphics);
            GameScreen.instance.flushGraphics();
        }

        boolean hit = monster.rollAttackHit(target);
        boolean preemptive = target.rollPreemptive();
        boolean critical = target.rollCritical();

        if (preemptive && !confused)
        {
            statusText = target.name + TextLoader.localize("的先制反击");
            playAnimAt(counterEffect.getAnimation(0, false), target.x + (target.getFacing() == 0 ? target.width / 2 : -target.width / 2), target.y - target.height / 2);
            target.restart(1);
            playAttackAnim(target, monster, critical, hit);
            target.play(0);

            // If the pre-emptive counter downs the monster, its attack ends, matching the hero
            // path.
            if (monster.isDown())
            {
                return;
            }
        }

        monster.restart(1);
        playAttackAnim(monster, target, false, hit);
        boolean countered = target.rollCounter();

        if (!confused && countered && !target.isDown())
        {
            comboCount = 0;
            statusText = target.name + TextLoader.localize("的反击");
            playAnimAt(counterEffect.getAnimation(0, false), target.x, target.y - target.height / 2);
            target.restart(1);
            playAttackAnim(target, monster, false, true);
            waitEffects();
            target.play(0);
            refresh();
            statusText = monster.name;
        }

        // Up to two extra attacks, each needing a fresh combo roll, a standing target and a hit on
        // the previous attack.
        if (monster.rollCombo() && !confused && !target.isDown() && !countered && hit)
        {
            statusText = monster.name + TextLoader.localize("的连击");
            boolean secondHit = monster.rollAttackHit(target);
            monster.restart(1);
            playAttackAnim(monster, target, false, secondHit);

            if (monster.rollCombo() && !target.isDown() && secondHit)
            {
                statusText = monster.name + TextLoader.localize("的连击");
                boolean thirdHit = monster.rollAttackHit(target);
                monster.restart(1);
                playAttackAnim(monster, target, false, thirdHit);
            }

            statusText = monster.name;
        }

        if (!confused)
        {
            monster.x = startX;
            monster.y = startY;
        }

        // Only a standing monster returns to action 0; a downed one keeps the down action set
        // during the attack.
        if (!monster.isDown())
        {
            monster.play(0);
        }
    }

    /**
     * Bouncing number: launched upward at 8 px per update under gravity 1, drifting 1 px per
     * update to the right for facing 1 and to the left otherwise.
     */
    private static ValueLabel createNumberPopup(int value, Image digits, int x, int y, int facing)
    {
        ValueLabel label = new ValueLabel(value, digits);
        label.x = x;
        label.y = y;
        label.baseY = y;
        label.velocityY = -8;
        label.gravity = 1;

        if (facing == 1)
        {
            label.velocityX = 1;
        }
        else
        {
            label.velocityX = -1;
        }

        return label;
    }

    private static ValueLabel createEffectPopup(int code, int x, int y)
    {
        return createTextPopup(ItemTemplate.getEffectName(code), x, y);
    }

    private static ValueLabel createTextPopup(String text, int x, int y)
    {
        // Red text popup with the same upward launch and gravity as numbers; null text gives a
        // null label.
        if (text == null)
        {
            return null;
        }

        ValueLabel label = new ValueLabel(text, 16711680);
        label.x = x;
        label.y = y;
        label.baseY = y;
        label.velocityY = -8;
        label.gravity = 1;
        return label;
    }

    /**
     * Plays the attacker's current action until it is idle and turns each new finished frame into
     * a hit when hit is true; the frame's hit count splits the damage across those hits.
     */
    private void playAttackAnim(Player2 attacker, Player2 target, boolean critical, boolean hit)
    {
        if (attacker != null && target != null && !target.isDown())
        {
            int lastFrame = -1;
            int hitCount = attacker.getFrame().getHitCount();
            boolean statusTried = false;

            while (!attacker.isIdle())
            {
                long frameStart = System.currentTimeMillis();
                updateAll();

                if (attacker.isFrameDone() && lastFrame != attacker.getFrameIndex() && hit)
                {
                    comboCount++;
                    needsRedraw = true;

                    if (target.kind == 3)
                    {
                        target.restart(2);
                        target.queueAnim(0, -1);
                    }
                    else
                    {
                        target.restart(6);
                        target.queueAnim(0, -1);
                    }

                    lastFrame = attacker.getFrameIndex();
                    Unit hitSprite = new Unit(hitEffect);
                    hitSprite.restart(0);
                    hitSprite.x = target.x;
                    hitSprite.y = target.y - target.height / 2;
                    sprites.addElement(hitSprite);
                    int damage = attacker.calcDamage(target);
                    // 伤害平分到每一次命中
                    int perHit;

                    // Example: damage 25 with a critical and a hit count of 3 gives 50 / 3 = 16
                    // per hit, 48 in total; a share below 1 becomes 1.
                    if ((perHit = Math.max(1, (critical ? damage << 1 : damage) / hitCount)) > 0)
                    {
                        floatingTexts.addElement(createNumberPopup(perHit, Resources.imageBigNumbers, target.x, target.y, target.getFacing()));
                    }

                    Weapon weapon;

                    // Only heroes (kind 2) roll the status of their slot-0 weapon, and only once
                    // per attack, on the first hit.
                    if (attacker.kind == 2 && (weapon = (Weapon) attacker.getEquipment((byte) 0)) != null && weapon.getAssistEffect() != 0)
                    {
                        byte status = 0;

                        if (!statusTried)
                        {
                            status = weapon.rollStatus(target);
                            statusTried = true;
                        }

                        if (status != 0 && status != 6)
                        {
                            floatingTexts.addElement(createTextPopup(Item.statusName(status), target.x, target.y));
                        }
                    }

                    target.addHp(-perHit);
                }

                if (attacker.isFrameDone() && lastFrame == attacker.getFrameIndex() && !hit)
                {
                    floatingTexts.addElement(createTextPopup("失误 ", target.x, target.y));
                }

                Graphics g = GameScreen.screenGraphics;

                // A critical draws a reduced view: cleared screen with only the two units, popups
                // and sprites.
                if (critical)
                {
                    GameScreen.clearScreen(g);
                    target.draw(g, target.x, target.y);
                    attacker.draw(g, attacker.x, attacker.y);
                    paintTexts(g);
                    paintSprites(g);
                }
                else
                {
                    paint(g);
                }

                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            // 动画没有命中帧时直接结算
            if (lastFrame == -1)
            {
                if (hit)
                {
                    int damage = attacker.calcDamage(target);
                    int total = critical ? damage << 1 : damage;
                    floatingTexts.addElement(createNumberPopup(total, Resources.imageBigNumbers, target.x, target.y, target.getFacing()));
                    target.addHp(-total);
                    needsRedraw = true;
                }
                else
                {
                    floatingTexts.addElement(createTextPopup(TextLoader.localize("失误"), target.x, target.y));
                }
            }

            // A target reported by isDown() here gets its down handling. Heroes play action 7 and
            // are waited on, monsters with action 3 queue it, and other monsters play the die
            // effect.
            if (target.isDown())
            {
                if (target.kind == 2)
                {
                    target.queueAnim(7, 0);
                    waitForSprite(target);
                    return;
                }

                if (target.hasFrame(3))
                {
                    target.queueAnim(3, 0);
                    return;
                }

                target.play(-1);
                playAnimAt(dieEffect.getAnimation(0, false), target.x, target.y);
            }
        }
    }

    /**
     * Plays effect "r" + animId over every target. On each new hit frame skill.apply() runs once
     * per target; first is true only for the very first application, and at most one status popup
     * appears per frame.
     */
    private void playSkillAnim(Player2 user, Skill skill, Player2[] targets)
    {
        if ((user != null) && (skill != null) && (targets != null))
        {
            Animation2 animation = Animation2.load("r" + skill.template.getAnimId());
            Animation effect = null;

            if (animation != null)
            {
                effect = animation.getAnimation(0, user.getFacing() == 0);
                effect.setLoops(0);
            }

            int lastFrame = -1;
            boolean first = true;

            while ((effect != null) && (!effect.isFinished()))
            {
                long frameStart = System.currentTimeMillis();
                updateAll();
                effect.advance();
                boolean statusShown = false;

                if (effect.isHitFrame() && lastFrame != effect.getFrameIndex())
                {
                    ++comboCount;
                    needsRedraw = true;

                    for (int i = 0; i < targets.length; ++i)
                    {
                        Player2 target = targets[i];

                        if (target.kind == 3)
                        {
                            target.restart(2);
                            target.queueAnim(0, -1);
                        }
                        else
                        {
                            target.restart(6);
                            target.queueAnim(0, -1);
                        }

                        lastFrame = effect.getFrameIndex();
                        Unit hit = new Unit(hitEffect);
                        hit.setFrame(0, 0, 0, target.getFacing() == 0);
                        hit.x = target.x;
                        hit.y = target.y - target.height / 2;
                        sprites.addElement(hit);
                        int[] result = skill.apply(user, target, first);
                        first = false;

                        if (result[1] != 0)
                        {
                            floatingTexts.addElement(createNumberPopup(result[1], Resources.imageBigNumbers, target.x, target.y, target.getFacing()));
                        }

                        if ((result[0] != 0) && (result[0] != 6) && (!statusShown))
                        {
                            floatingTexts.addElement(createEffectPopup(result[0], target.x, target.y));
                            statusShown = true;
                        }
                    }
                }

                Graphics g = GameScreen.screenGraphics;
                paint(g);

                for (int i = 0; i < targets.length; ++i)
                {
                    effect.paint(g, targets[i].x, targets[i].y);
                }

                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            // 动画没有命中帧时直接结算
            if (lastFrame == -1)
            {
                // Without hit frames each target gets one apply with first set to true, and every
                // non-zero status code is shown.
                for (int i = 0; i < targets.length; ++i)
                {
                    Player2 target = targets[i];
                    int[] result = skill.apply(user, target, true);

                    if (result[1] != 0)
                    {
                        floatingTexts.addElement(createNumberPopup(result[1], Resources.imageBigNumbers, target.x, target.y, user.getFacing()));
                    }

                    if (result[0] != 0)
                    {
                        floatingTexts.addElement(createEffectPopup(result[0], target.x, target.y));
                    }
                }
            }

            for (int i = 0; i < targets.length; ++i)
            {
                Player2 target = targets[i];

                if (target.isDown())
                {
                    if (target.kind == 2)
                    {
                        target.queueAnim(7, 0);
                        waitForSprite(target);
                    }
                    else if (target.hasFrame(3))
                    {
                        target.queueAnim(3, 0);
                    }
                    else
                    {
                        target.play(-1);
                        playAnimAt(dieEffect.getAnimation(0, false), target.x, target.y);
                    }
                }
                else
                {
                    targets[i].queueAnim(0, -1);
                }
            }
        }
    }

    /**
     * Plays the r121 effect once over the targets, then applies item.applyEffect() to each target
     * and shows the results.
     */
    private void playItemAnim(Player2 user, SkillEffect item, Player2[] targets)
    {
        if ((user != null) && (item != null) && (targets != null))
        {
            Animation2 animation = Animation2.load("r121");
            Animation effect = null;

            if (animation != null)
            {
                effect = animation.getAnimation(0, false);
                effect.setLoops(0);
            }

            while ((effect != null) && (!effect.isFinished()))
            {
                long frameStart = System.currentTimeMillis();
                updateAll();
                effect.advance();
                Graphics g = GameScreen.screenGraphics;
                paint(g);

                for (int i = 0; i < targets.length; ++i)
                {
                    effect.paint(g, targets[i].x, targets[i].y);
                }

                GameScreen.instance.flushGraphics();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            for (int i = 0; i < targets.length; ++i)
            {
                Player2 target = targets[i];
                int[] result = item.applyEffect(target);
                ValueLabel label = null;

                if (result[0] != 0)
                {
                    label = createEffectPopup(result[0], target.x, target.y);
                    floatingTexts.addElement(label);
                }

                // result[1] and result[2] both positive show effect text 98 instead of numbers;
                // result[3] replaces either. label keeps only the last popup chosen among these,
                // which is then added.
                if (result[1] > 0 && result[2] > 0)
                {
                    label = createEffectPopup(98, target.x, target.y);
                }
                else
                {
                    if (result[1] > 0)
                    {
                        label = createNumberPopup(result[1], Resources.imageBigNumbers, target.x, target.y, user.getFacing());
                    }

                    if (result[2] > 0)
                    {
                        label = createNumberPopup(result[2], Resources.imageBigNumbers, target.x, target.y, user.getFacing());
                    }
                }

                if (result[3] > 0)
                {
                    label = createNumberPopup(result[3], Resources.imageBigNumbers, target.x, target.y, user.getFacing());
                }

                if (label != null)
                {
                    floatingTexts.addElement(label);
                }
            }

            needsRedraw = true;

            for (int i = 0; i < targets.length; ++i)
            {
                // Standing targets return to action 0; downed ones keep their current action.
                if (!targets[i].isDown())
                {
                    targets[i].queueAnim(0, -1);
                }
            }

            waitEffects();
        }
    }

    /**
     * Plays one pass of effect at (x, y) over the scene. Units, popups and sprites are not
     * advanced meanwhile, so the scene stays frozen underneath it.
     */
    private void playAnimAt(Animation effect, int x, int y)
    {
        if (effect == null)
        {
            return;
        }

        effect.setLoops(0);

        while (!effect.isFinished())
        {
            long frameStart = System.currentTimeMillis();
            effect.advance();
            paint(GameScreen.screenGraphics);
            effect.paint(GameScreen.screenGraphics, x, y);
            GameScreen.instance.flushGraphics();
            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
        }
    }

    private void waitForSprite(Player2 unit)
    {
        if (unit == null)
        {
            return;
        }

        // Waits on a single unit through the array form.
        waitForSprites(new Unit[] { unit });
    }

    /** 等待动画和附加效果全部结束 */
    private void waitForSprites(Unit[] units)
    {
        if (units != null && units.length != 0)
        {
            while (true)
            {
                boolean done = true;

                for (int i = units.length - 1; i >= 0; --i)
                {
                    Unit unit = units[i];

                    // A unit still counts as busy while its animation runs or its move queue is
                    // not empty. Null entries are ignored, and an empty or null array returns at
                    // once.
                    if (unit != null && (!unit.isIdle() || (unit.animQueue != null && !unit.animQueue.isEmpty())))
                    {
                        done = false;
                        break;
                    }
                }

                if (done)
                {
                    return;
                }

                // Each waiting frame advances everything and redraws, so the units being waited on
                // can actually finish.
                long frameStart = System.currentTimeMillis();
                updateAll();
                refresh();
                GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }
        }
    }

    /** 低帧率时每帧更新两次 */
    private void updateAll()
    {
        // Heroes, then monsters, then popups, then hit sprites; at 15 fps or below each of these
        // steps runs twice per frame.
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].advance();

            if (GameScreen.fps <= 15)
            {
                heroes[i].advance();
            }
        }

        for (int i = 0; i < monsters.length; i++)
        {
            monsters[i].advance();

            if (GameScreen.fps <= 15)
            {
                monsters[i].advance();
            }
        }

        updateFloats();

        if (GameScreen.fps <= 15)
        {
            updateFloats();
        }

        updateSprites();

        if (GameScreen.fps <= 15)
        {
            updateSprites();
        }
    }

    private void updateSprites()
    {
        // Finished sprites are collected first and removed after the loop, so removal does not
        // shift indexes during the walk.
        Vector finished = new Vector();

        for (int i = 0; i < sprites.size(); ++i)
        {
            Unit sprite = (Unit) sprites.elementAt(i);
            sprite.advance();

            if (sprite.isIdle())
            {
                finished.addElement(sprite);
            }
        }

        for (int i = 0; i < finished.size(); ++i)
        {
            sprites.removeElement(finished.elementAt(i));
        }
    }

    /** 数字弹跳，落地静止后移除 */
    private void updateFloats()
    {
        Vector settled = new Vector();

        for (int i = 0; i < floatingTexts.size(); ++i)
        {
            ValueLabel label = (ValueLabel) floatingTexts.elementAt(i);

            // Example from the -8 launch: the label rises 28 px and lands, rebounds at -3 to rise
            // 3 px and lands, then rebounds at -1, which gravity cancels in the next update, and
            // is removed there.
            if (label.y != label.baseY || label.velocityY != 0)
            {
                label.velocityY += label.gravity;
                label.x += label.velocityX;
                label.y += label.velocityY;

                if (label.y >= label.baseY)
                {
                    label.velocityY = -Math.abs(label.velocityY / 2);
                    label.y = label.baseY;
                }
            }

            if (label.velocityY == 0 && label.baseY == label.y)
            {
                settled.addElement(label);
            }
        }

        for (int i = 0; i < settled.size(); ++i)
        {
            floatingTexts.removeElement(settled.elementAt(i));
        }
    }

    private boolean tryEscape()
    {
        int monsterLevel = Player2.averageLevel(monsters);
        // Example: hero average 30 against monsters at 10 gives 50 - 20 * 5 / 100 = 49. Any hero
        // with passive skill 806 makes escape certain, checked before the roll.
        int chance = 50 - (Player2.averageLevel(heroes) - monsterLevel) * 5 / 100;

        for (int i = 0; i < heroes.length; i++)
        {
            if (heroes[i].hasLearned(Resources.getPassiveSkill(806)))
            {
                return true;
            }
        }

        if (GameUtil.randomMod(100) <= chance)
        {
            return true;
        }

        return false;
    }

    private void buildSpriteOrder()
    {
        // Assumes at least one hero. Each unit is merged in through Actor.insertSorted, which
        // returns the new list head.
        spriteHead = heroes[0];

        for (int i = 1; i < heroes.length; i++)
        {
            if (heroes[i] != null)
            {
                spriteHead = Actor.insertSorted(spriteHead, heroes[i]);
            }
        }

        for (int i = 0; i < monsters.length; i++)
        {
            if (monsters[i] != null)
            {
                spriteHead = Actor.insertSorted(spriteHead, monsters[i]);
            }
        }
    }
}
