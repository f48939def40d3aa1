/*
 * Runs the game's title menu. show() loads the two title images, reads the MIDlet version and
 * starts the title music. Each tick() call reads one key, moves the selection or activates the
 * entry, and repaints the whole screen. Only the selected entry is drawn, between two copies of an
 * image that drift outward. Activating an entry opens a nested modal screen (a world, a text panel
 * or settings) or runs a blocking exit prompt. A new game first runs a growth-path chooser that
 * writes a stat row into the first party member. The starting flag makes paint draw only the
 * background while that chooser runs.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Screen {
    private String appVersion = "null";
    private Image titleImage = null;
    private Image taImage = null;
    private int selectedIndex = 0;
    private int animTick = 0;
    /**
     * Menu line sits four fifths of the way down the screen (shift by 2 multiplies by 4), e.g. a
     * 320-pixel-high screen gives 256.
     */
    private int menuY = (GameScreen.screenHeight << 2) / 5;
    /**
     * Height of the gradient band. The band is drawn one line taller than this because its loop
     * includes both ends.
     */
    private int menuItemHeight = GameUtil.fontHeight + 2;
    /**
     * Resolved once when the class loads. activateSelected picks an action by comparing the
     * selected text, not its index, so localized entries must stay distinct; if two matched, the
     * earlier branch in its if-chain would always win.
     */
    private static String[] menuItems = {
        TextLoader.localize("\u518d\u6218\u6c5f\u6e56"), 
        TextLoader.localize("\u521d\u51fa\u8305\u5e90"),//初出茅庐
        TextLoader.localize("\u66f4\u591a\u6e38\u620f"), 
        TextLoader.localize("\u8bbe\u7f6e"), 
        TextLoader.localize("\u65e0\u60c5\u5251\u8be6\u89e3"), 
        TextLoader.localize("\u5173\u4e8e"), 
        TextLoader.localize("\u9000\u51fa\u6c5f\u6e56")
    };
    
    private static String welcomeText = TextLoader.localize("\u6b22\u8fce\u8d4f\u73a9,\u62c9\u9614\u6e38\u620f\u5348\u65f6\u4e09\u523b\u5de5\u4f5c\u5ba4\u7684\u6700\u65b0\u529b\u4f5c<<\u60c5\u7f18\u5251\u5ba2\u4e4b\u65e0\u60c5\u5251>>!");
    private static String introText = TextLoader.localize("\u5728\u6e38\u620f\u7684\u5f00\u59cb\u65f6\u671f,\u4f60\u53ef\u51b3\u5b9a\u4e3b\u89d2\u7684\u6210\u957f\u65b9\u5411,\u4e0d\u540c\u7684\u6210\u957f\u65b9\u5411,\u4e3b\u89d2\u7684\u6218\u6597\u7b56\u7565\u5c06\u5b8c\u5168\u4e0d\u4e00\u6837\u54e6!");
    private static String growthPrefix = TextLoader.localize("\u4f60\u9009\u62e9\u7684\u6210\u957f\u65b9\u5411\u662f");
    private static String adventureSuffix = TextLoader.localize(", \u5192\u9669\u9a6c\u4e0a\u5f00\u59cb\u4e86!");
    /**
     * Only index 0 commits the growth choice. Any other answer returns to the growth list.
     */
    private static String[] confirmOptions = {
        TextLoader.localize("\u51b3\u5b9a\u4e86"), 
        TextLoader.localize("\u518d\u8003\u8651\u4e00\u4e0b")
    };

    /**
     * The list position chosen here also selects the row of Player2.statTable, so the rows of that
     * table must follow the order of this array.
     */
    private static String[] growthNames = {
        TextLoader.localize("\u5e78\u8fd0\u7684\u5ba0\u513f"), 
        TextLoader.localize("\u5929\u8d44\u806a\u9896"), 
        TextLoader.localize("\u5e73\u5e73\u5eb8\u5eb8")
    };
    
    /**
     * Shown by matching the chosen growth name, so entry i belongs to growthNames[i].
     */
    private static String[] talentDescriptions = {
        TextLoader.localize("\u53d7\u5e78\u8fd0\u4e4b\u795e\u795d\u798f\u7684\u4ed6,\u6709\u7740\u76f8\u5f53\u53ef\u89c2\u7684\u798f\u7f18\u6307\u6570,\u6b66\u6797\u7edd\u5b66\u76f8\u5f53\u5bb9\u6613\u5f97\u5230.\u53ef\u60dc\u5929\u8d44\u7565\u504f\u4f4e,\u5b66\u4e60\u529f\u592b\u8981\u6bd4\u522b\u4eba\u591a\u51fa\u534a\u5206\u529b(\u609f\u602720,\u798f\u7f1850).\u5e78\u8fd0\u7684\u5ba0\u513f\u7b49\u7ea7\u63d0\u5347\u65f6\u5c06\u83b7\u5f973\u70b9\u529b\u91cf,2\u70b9\u6839\u9aa8,1\u70b9\u8eab\u6cd5,"),
        TextLoader.localize("\u81ea\u5c0f\u624d\u667a\u8fc7\u4eba\u7684\u4ed6,\u5b66\u4e60\u8d77\u6765\u4e8b\u534a\u529f\u500d.\u53ef\u60dc\u5e78\u8fd0\u6307\u6570\u76f8\u5bf9\u6bd4\u8f83\u4f4e,\u5f97\u5230\u6b66\u6797\u7edd\u5b66\u7684\u673a\u4f1a\u4e5f\u76f8\u5bf9\u6bd4\u8f83\u5c11(\u609f\u602750,\u798f\u7f1820).\u5929\u8d44\u806a\u9896\u7684\u4ed6\u7b49\u7ea7\u63d0\u5347\u65f6\u5c06\u83b7\u5f97\u529b\u91cf,\u6839\u9aa8,\u8eab\u6cd5\u54042\u70b9."),
        TextLoader.localize("\u81ea\u51fa\u5a18\u80ce,\u65e2\u4e0d\u7b97\u9e3f\u8fd0\u5f53\u5934,\u4e5f\u4e0d\u9709\u795e\u7f20\u8eab,\u5b66\u4e60\u80fd\u529b\u4ea6\u5e73\u5e73\u5eb8\u5eb8,\u8bf4\u597d\u4e0d\u7b97\u597d,\u8bf4\u5dee\u4e0d\u7b97\u5dee(\u609f\u602735,\u798f\u7f1835).\u5e73\u5e73\u5eb8\u5eb8\u7684\u4ed6\u7b49\u7ea7\u63d0\u5347\u65f6\u5c06\u83b7\u5f971\u70b9\u529b\u91cf,3\u70b9\u6839\u9aa8,2\u70b9\u8eab\u6cd5.")
    };
    
    /**
     * Set only by startNewGame, for the whole growth-path dialog sequence, and cleared just before
     * it returns with a committed choice.
     */
    private boolean starting = false;

    public TitleScreen() {
        super(2);
    }

    /**
     * The x and y arguments are ignored; everything is placed from GameScreen's screen dimensions.
     */
    public final void paint(Graphics graphics, int x, int y) {
        GameScreen.fillBackground(graphics, 0);
        if(this.starting) {
            return;
        }
        if(this.titleImage != null) {
            graphics.drawImage(this.titleImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        int top = this.menuY - this.menuItemHeight / 2;
        int width = GameScreen.screenWidth;
        int rows = this.menuItemHeight;
        Graphics lineGraphics = graphics;
        int lineWidth = width;
        int lineTop = top;
        // vertical gradient behind the menu line, stops once the end colour is reached
        int color = 4982791;
        int sentinel = 1181958;
        if(rows != 0) {
            // Steps are hundredths of a channel per row, spread over the band height. Example with
            // rows = 10: redStep = -580, so at row 10 red is 76 - 58 = 18, green 8 + 1 = 9 and
            // blue 7 - 1 = 6. That is 0x120906, the sentinel. Heights that do not divide 5800
            // evenly truncate and may end one step short of it.
            int redStep = -5800 / rows;
            int greenStep = 100 / rows;
            int blueStep = -100 / rows;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            for(int row = 0; row <= rows; row++) {
                lineGraphics.setColor(color);
                lineGraphics.drawLine(0, lineTop + row, lineWidth, lineTop + row);
                if(color != sentinel) {
                    // Integer division truncates toward zero, so the red channel falls in whole
                    // steps, e.g. -5.8 per row becomes -5 at row 1.
                    int red = 76 + row * redStep / 100;
                    if(red > 255) {
                        red = 255;
                    } else if(red < 0) {
                        red = 0;
                    }
                    int green = 8 + row * greenStep / 100;
                    if(green > 255) {
                        green = 255;
                    } else if(green < 0) {
                        green = 0;
                    }
                    int blue = 7 + row * blueStep / 100;
                    if(blue > 255) {
                        blue = 255;
                    } else if(blue < 0) {
                        blue = 0;
                    }
                    color = (red << 16) + (green << 8) + blue;
                }
            }
        }
        graphics.setColor(16641217);
        // Index 2, the entry that makes a platform request, is drawn in pure red instead of the
        // default text colour.
        if(TextLoader.localize("\u66f4\u591a\u6e38\u620f").equals(menuItems[this.selectedIndex])) {
            graphics.setColor(16711680);
        }
        // The text's top edge lines up with the top of the gradient band.
        graphics.drawString(menuItems[this.selectedIndex], GameScreen.centerX, this.menuY - this.menuItemHeight / 2, Graphics.TOP | Graphics.HCENTER);
        // Counts 0 to 19 across paints, so animTick / 5 is 0 to 3. The side images move outward by
        // up to 3 pixels and then snap back every 20 frames.
        this.animTick = (this.animTick + 1) % 20;
        // The same image is drawn plain and mirrored, 60 pixels either side of the centre.
        GameUtil.drawImage(graphics, this.taImage, Sprite.TRANS_NONE, GameScreen.centerX - 60 - this.animTick / 5, this.menuY, Graphics.VCENTER | Graphics.HCENTER);
        GameUtil.drawImage(graphics, this.taImage, Sprite.TRANS_MIRROR, GameScreen.centerX + 60 + this.animTick / 5, this.menuY, Graphics.VCENTER | Graphics.HCENTER);
        TextDraw.drawOutlinedText(graphics, 1902345, 16777215, "\u00a9 2009 Example Soft", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        // Shows the MIDlet-Version property in the top-left corner. The value is null until show()
        // runs.
        TextDraw.drawOutlinedText(graphics, 0, 255 << 16, this.appVersion, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Preselects index 1 (the new-game branch) when no saved state loads, otherwise index 0
     * (continue from save).
     */
    public final void show() {
        super.show();
        if(Resources.loadState() == null) {
            this.selectedIndex = 1;
        } else {
            this.selectedIndex = 0;
        }
        this.titleImage = GameUtil.loadImage("/title.png");
        this.taImage = GameUtil.loadImage("/ta.png");
        this.appVersion = MainMIDlet.app.getAppProperty("MIDlet-Version");
        // Same image and music loading as loadTitleImages, which runs after a nested world screen
        // closes.
        Resources.playMusic(0, -1, Resources.volumeIndex);
    }

    /**
     * Returns true only when activateSelected reports a confirmed exit. Every call repaints and
     * flushes, whether or not a key was pressed.
     */
    public final boolean tick() {
        int key = GameScreen.takeKey();
        boolean result = false;
        switch(key) {
            // Key code -6 and the 5 key both activate the selected entry.
            case -6: // '\uFFFA'
            case Canvas.KEY_NUM5:
                result = this.activateSelected();
                break;

            case Canvas.KEY_NUM4:
                // Adding the length keeps the result non-negative before the modulo, so stepping
                // left from 0 wraps to 6 with seven entries.
                this.selectedIndex = (this.selectedIndex - 1 + menuItems.length) % menuItems.length;
                break;

            case Canvas.KEY_NUM6:
                // Stepping right from the last entry wraps to 0, e.g. (6 + 1 + 7) % 7 = 0.
                this.selectedIndex = (this.selectedIndex + 1 + menuItems.length) % menuItems.length;
                break;
        }
        this.paint(GameScreen.screenGraphics, 0, 0);
        GameScreen.instance.flushGraphics();
        return result;
    }

    /**
     * Runs the action for the selected entry and blocks until it finishes. Returns true only from
     * the exit entry after confirmExit agrees; every other path returns false.
     */
    private boolean activateSelected() {
        String choice;
        if((choice = menuItems[this.selectedIndex]).equals(TextLoader.localize("\u521d\u51fa\u8305\u5e90"))) {
            Resources.loadState();
            // Order matters. startNewGame runs while the title images are still held. They are
            // released only for the world's modal run, then reloaded along with the title music.
            WorldScreen world = new WorldScreen(6, 14, 12);
            world.reloadResources();
            this.startNewGame(world);
            this.releaseImages();
            world.runModal();
            this.loadTitleImages();
        } else if(choice.equals(TextLoader.localize("\u518d\u6218\u6c5f\u6e56"))) {
            LevelData save;
            // With no save, two timed messages are shown, and a new game starts only if
            // ScrollList.confirm returns true. Otherwise control returns to the menu.
            if((save = Resources.loadState()) == null) {
                (new MessagePopup(TextLoader.localize("\u65e0\u5b58\u6863"), 2000L)).runModal();
                (new MessagePopup(TextLoader.localize("\u662f\u5426\u5f00\u59cb\u65b0\u6e38\u620f?"), 2000L)).runModal();
                if(ScrollList.confirm(true)) {
                    Resources.loadState();
                    WorldScreen world = new WorldScreen(6, 14, 12);
                    world.reloadResources();
                    this.startNewGame(world);
                    this.releaseImages();
                    world.runModal();
                    this.loadTitleImages();
                }
            } else {
                this.releaseImages();
                // The constructor arguments are placeholders; restoreState supplies the real state
                // before the world runs.
                WorldScreen world = new WorldScreen(1, 1, 1);
                world.restoreState(save);
                world.runModal();
                this.loadTitleImages();
            }
        } else {
            if(choice.equals(TextLoader.localize("\u9000\u51fa\u6c5f\u6e56"))) {
                if(confirmExit()) {
                    return true;
                }
            } else if(choice.equals(TextLoader.localize("\u5173\u4e8e"))) {
                // Text panel: a Dialog2 holding a fixed text, wrapped in a full-screen Panel and
                // run modally. The help and settings branches below use the same pattern.
                Dialog2 dialog = new Dialog2(TextLoader.localize("\u5173\u4e8e"), "#ff0000\u60c5\u7f18\u5251\u5ba2\u4e4b\u65e0\u60c5\u5251# \nExample Soft\u51fa\u54c1\nExample Agency\u4ee3\u7406\u53d1\u884c\n\u00a9 2009 Example Soft\n\n\u90ae\u7bb1: contact@mail.example\n\u7535\u8bdd: 010-00000000\n\n\u5236\u4f5c\u7fa4:\nExample Studio\n\u9879\u76ee\u8d1f\u8d23:Alex\n\u6e38\u620f\u7b56\u5212:Blake\n\u4e3b\u7a0b\u5e8f:Alex\n\u7a0b\u5e8f:Casey\n\u4eba\u7269\u52a8\u753b:Drew\n\u5730\u56fe\u5236\u4f5c:Ellis\n\u6280\u80fd\u6548\u679c:Finn\n\u6e38\u620f\u754c\u9762:Ellis\n\u8d28\u91cf\u76d1\u63a7:Gray,Harper");
                Screen scene = new Panel(dialog, GameScreen.screenWidth, GameScreen.screenHeight);
                scene.leftSoftKey = 0;
                scene.runModal();
            } else if(choice.equals(TextLoader.localize("\u65e0\u60c5\u5251\u8be6\u89e3"))) {
                String helpPart = GameUtil.readJoinedText("/help.dat");
                // Help text is two resource files joined by a blank line.
                String helpText = (new StringBuffer()).append(helpPart).append("\n\n").append(GameUtil.readJoinedText("/help2.dat")).toString();
                Dialog2 dialog = new Dialog2(TextLoader.localize("\u5e2e\u52a9"), helpText);
                Screen scene = new Panel(dialog, GameScreen.screenWidth, GameScreen.screenHeight);
                scene.leftSoftKey = 0;
                scene.runModal();
            } else if(choice.equals(TextLoader.localize("\u8bbe\u7f6e"))) {
                SettingsMenu menu = new SettingsMenu();
                Screen scene = new Panel(menu, GameScreen.screenWidth, GameScreen.screenHeight);
                scene.leftSoftKey = 0;
                scene.runModal();
            } else if(choice.equals(TextLoader.localize("\u66f4\u591a\u6e38\u620f"))) {
                // If platformRequest throws, notifyDestroyed is skipped and the menu stays. The
                // exception is discarded.
                try {
                    MainMIDlet.app.platformRequest("http://games.example");
                    MainMIDlet.app.notifyDestroyed();
                } catch(Exception e) {}
            }
        }
        return false;
    }

    /**
     * Blocking prompt loop, about one frame per 33 ms. Key -6 returns false. Key -7 switches to a
     * second screen that also loops until a key ends it. Any other key just redraws the prompt.
     */
    private static boolean confirmExit() {
        long lastTime = 0L;
        while(true) {
            long frameStart = System.currentTimeMillis();
            switch(GameScreen.takeKey()) {
                case -7: // '\uFFF9'
                    // This inner loop leaves only through its returns, so control never falls
                    // through into case -6. Both keys on this screen return true, and -6 first
                    // attempts a platform request.
                    do
                    {
                        Image logo = GameUtil.loadImage("/logo/last.png");
                        long logoFrameStart = System.currentTimeMillis();
                        switch(GameScreen.takeKey()) {
                            case -7: // '\uFFF9'
                                return true;

                            case -6: // '\uFFFA'
                                try {
                                    MainMIDlet.app.platformRequest("http://games.example");
                                } catch(Exception e) {
                                }
                                return true;

                            default:
                                break;
                        }
                        GameScreen.clearScreen(GameScreen.screenGraphics);
                        GameScreen.screenGraphics.drawImage(logo, GameScreen.screenWidth / 2 - logo.getWidth() / 2, GameScreen.screenHeight / 2 - logo.getHeight() / 2, 0);
                        GameScreen.screenGraphics.setColor(16777215);
                        GameScreen.screenGraphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameUtil.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        GameScreen.screenGraphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        GameScreen.screenGraphics.drawString("wap.games.example", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + GameUtil.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        // The soft-key labels go in the bottom corners.
                        GameScreen.screenGraphics.drawString("\u786e\u8ba4", 0, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        GameScreen.screenGraphics.drawString("\u9000\u51fa", GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        GameScreen.instance.flushGraphics();
                        // Sleeps for the rest of a 33 ms frame but at least 5 ms, e.g. a 20 ms
                        // frame sleeps 13 ms and a 40 ms frame sleeps 5 ms.
                        GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - logoFrameStart)));
                    } while(true);

                case -6: // '\uFFFA'
                    return false;
            }
            GameScreen.clearScreen(GameScreen.screenGraphics);
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.drawString("\u786e\u5b9a\u9000\u51fa?", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            GameScreen.screenGraphics.drawString("\u5426", 0, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            GameScreen.screenGraphics.drawString("\u662f", GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            GameScreen.instance.flushGraphics();
            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
        }
    }

    /**
     * Runs the growth-path chooser for a new world and returns only after a choice is committed;
     * there is no way out without choosing.
     */
    private void startNewGame(WorldScreen world) {
        this.starting = true;
        // redraw() repaints with starting set, so only the background shows behind the dialogs.
        this.redraw();
        // If the animation set cannot be loaded, effect stays null and the dialogs get a null
        // animation.
        Animation2 atlas = Animation2.load("h_r0");
        Animation effect = null;
        if(atlas != null) {
            (effect = atlas.getAnimation(0, true)).setLoops(-1);
        }
        (new Dialog(TextLoader.localize("\u6c88\u98de"), welcomeText, effect, 36)).runModal();
        (new Dialog(TextLoader.localize("\u6c88\u98de"), introText, effect, 36)).runModal();
        // Keys 2 and 8 move the list. Key 5 shows the selected path's description and then asks
        // for confirmation.
        ScrollList growthList = new ScrollList(growthNames, 4, 0, false);
        long lastTime = 0L;
        int unused = 0;
        while(true) {
            long frameStart = System.currentTimeMillis();
            int key = GameScreen.takeKey();
            unused = 0;
            ScrollList confirmList;
            switch(key) {
                default:
                    break;

                case Canvas.KEY_NUM2:
                    growthList.selectPrevious();
                    break;
                case Canvas.KEY_NUM8:
                    growthList.selectNext();
                    break;
                case Canvas.KEY_NUM5:
                    // Clears the screen so the list is not left behind the description dialog.
                    GameScreen.clearScreen(GameScreen.screenGraphics);
                    GameScreen.instance.flushGraphics();
                    String choice;
                    // Chosen by text, so a localized name matching none of the three skips the
                    // description, but the confirmation still runs.
                    if((choice = growthList.getSelectedText()).equals(TextLoader.localize("\u5e78\u8fd0\u7684\u5ba0\u513f"))) {
                        (new Dialog(TextLoader.localize("\u6c88\u98de"), talentDescriptions[0], effect, 36)).runModal();
                    } else if(choice.equals(TextLoader.localize("\u5929\u8d44\u806a\u9896"))) {
                        (new Dialog(TextLoader.localize("\u6c88\u98de"), talentDescriptions[1], effect, 36)).runModal();
                    } else if(choice.equals(TextLoader.localize("\u5e73\u5e73\u5eb8\u5eb8"))) {
                        (new Dialog(TextLoader.localize("\u6c88\u98de"), talentDescriptions[2], effect, 36)).runModal();
                    }
                    (confirmList = new ScrollList(confirmOptions, 4, 0, false)).runModal();
                    if(confirmList.getSelectedText().equals(confirmOptions[0])) {
                        // Row of Player2.statTable at the list index: columns 0 to 4 go into the
                        // first party member's growth, wisdom and fortune fields, and columns 5
                        // and 6 go to setStartRates. recalcStats runs only after all five fields
                        // are written.
                        world.party[0].growthStrength = (short) Player2.statTable[growthList.getSelectedIndex()][0];
                        world.party[0].growthConstitution = (short) Player2.statTable[growthList.getSelectedIndex()][1];
                        world.party[0].growthAgility = (short) Player2.statTable[growthList.getSelectedIndex()][2];
                        world.party[0].wisdom = (short) Player2.statTable[growthList.getSelectedIndex()][3];
                        world.party[0].fortune = (short) Player2.statTable[growthList.getSelectedIndex()][4];
                        world.party[0].recalcStats();
                        world.setStartRates(Player2.statTable[growthList.getSelectedIndex()][5], Player2.statTable[growthList.getSelectedIndex()][6]);
                        (new Dialog(TextLoader.localize("\u6c88\u98de"), (new StringBuffer()).append(growthPrefix).append("#990033").append(growthNames[growthList.getSelectedIndex()]).append("#").append(adventureSuffix).toString(), effect, 36)).runModal();
                        // Cleared before returning so the next paint draws the menu again.
                        this.starting = false;
                        return;
                    }
                    break;
            }
            growthList.paint(GameScreen.screenGraphics);
            GameScreen.instance.flushGraphics();
            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
        }
    }

    /**
     * Reloads what releaseImages dropped and restarts the title music. The selection and the
     * version text are left as they were.
     */
    private void loadTitleImages() {
        this.titleImage = GameUtil.loadImage("/title.png");
        this.taImage = GameUtil.loadImage("/ta.png");
        Resources.playMusic(0, -1, Resources.volumeIndex);
    }

    /**
     * Drops the references while a world runs. paint draws titleImage only when it is non-null.
     */
    private void releaseImages() {
        this.titleImage = null;
        this.taImage = null;
    }
}
