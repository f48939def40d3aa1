/*
 * Loads shared art, item data, passive skills and text in one blocking tick, stepping the progress
 * display from 10 to 100 percent, then returns true. Before loading it waits in 30 ms steps while
 * the splash is still loading. The images go into static fields of Window and Resources that the
 * panels later draw with. showMusicMenu is a separate modal loop that lets the player cycle
 * through the volume levels and applies the one chosen.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;
import game.SplashScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class LoadScreen extends Screen
{
  public LoadScreen()
  {
    super(4);
  }

  public final void paint(Graphics g, int xofs, int yofs)
  {
  }

  public final boolean tick()
  {
    // When music is not yet enabled the splash is built once and musicEnabled is set, so later
    // passes of this wait loop only sleep.
    while (SplashScreen.loading)
    {
      if (!GameScreen.musicEnabled)
      {
        new SplashScreen(MainMIDlet.app, GameScreen.instance);

        GameScreen.suppressPause = true;
        GameScreen.paused = true;
        GameScreen.musicEnabled = true;
      }

      GameUtil.sleep(30L);
    }

    GameScreen.suppressPause = false;
    long start = System.currentTimeMillis();

    GameScreen.pickTip();

    GameScreen.showProgress(10);
    GameScreen.showProgress(20);

    // Every image below comes from this one pack, so it is opened before any getImage call.
    PackedResources pack = PackedResources.get("/c.pak");
    Window.cornerImage = pack.getImage("/dialogcor.png");
    Window.lineImage = pack.getImage("/dialogbl.png");

    Resources.imageNumbers = pack.getImage("/num.png");
    Resources.imageBigNumbers = pack.getImage("/num_big.png");

    Resources.imageNumbers.getWidth();
    Resources.imageBigNumbers.getWidth();

    Resources.imageArrows = pack.getImage("/arrow.png");
    Resources.imageMenuKey = pack.getImage("/me.png");
    pack.getImage("/in.png");
    Resources.imageReturnKey = pack.getImage("/r.png");
    Resources.imageOkKey = pack.getImage("/o.png");
    Resources.imageFrameEdge = pack.getImage("/a1.png");
    Resources.imageFrameFill = pack.getImage("/b1.png");
    Resources.imageFrameCorner = pack.getImage("/c1.png");
    Resources.imageRibbonEnd = pack.getImage("/sb1.png");
    Resources.imageRibbonTile = pack.getImage("/sb2.png");
    Resources.imageBorderLeft = pack.getImage("/tl1.png");
    Resources.imageBorderRight = pack.getImage("/tr1.png");
    Resources.imageBorderFill = pack.getImage("/tbg.png");
    Resources.imageBorderCorner = pack.getImage("/co1.png");
    Resources.imageBorderEdge = pack.getImage("/co2.png");

    GameScreen.showProgress(30);

    // Data loads only after every image, in the order item index, passive skills, text, with the
    // progress display advanced between steps.
    Resources.loadItemIndex();

    GameScreen.showProgress(40);

    Resources.loadPassiveSkills();

    GameScreen.showProgress(80);

    TextLoader.loadText();

    GameScreen.showProgress(100);

    GameUtil.sleep(1000L);

    // The marker unit and its sheet are loaded after the progress display has reached 100.
    Resources.speakerMarker = new Unit("rb");
    Resources.speakerMarker.loadSheet();

    System.gc();
    GameUtil.sleep(200L);
    // Holds the load to roughly two seconds from start when it finished sooner.
    GameUtil.sleep(start + 2000L - System.currentTimeMillis());

    // Clears the tip and the screen so the next screen starts on a blank frame.
    GameScreen.currentTip = null;
    GameScreen.clearScreen(GameScreen.screenGraphics);
    GameScreen.instance.flushGraphics();

    return true;
  }

  public static void showMusicMenu()
  {
    // Addition binds tighter than the shift, so this is two rows of fontHeight + 2 plus 6; with
    // fontHeight 12 that is 28 + 6 = 34.
    int boxHeight = (GameUtil.fontHeight + 2 << 1) + 6;
    int left = (GameScreen.screenWidth - 100) / 2;
    int top = (GameScreen.screenHeight - boxHeight) / 2;
    int blink = 0;
    long frameStart = 0;

    // Works on a local copy; Resources.volumeIndex changes only when key 5 confirms.
    int level = Resources.volumeIndex;

    String name = Resources.getLevelName(level);
    Graphics g = GameScreen.screenGraphics;

    int rowY;
    while (true)
    {
      blink = (blink + 1) % 20;
      frameStart = System.currentTimeMillis();

      switch (GameScreen.takeKey())
      {
      case Canvas.KEY_NUM4:
        // Adding the length before the modulo keeps the index non-negative: with 4 levels, level 0
        // becomes (0 - 1 + 4) % 4 = 3.
        level = (level - 1 + Resources.volumeLevels.length) % Resources.volumeLevels.length;

        name = Resources.getLevelName(level);
        break;
      case Canvas.KEY_NUM6:
        // Wraps forward: with 4 levels, level 3 becomes (3 + 1 + 4) % 4 = 0.
        level = (level + 1 + Resources.volumeLevels.length) % Resources.volumeLevels.length;

        name = Resources.getLevelName(level);
        break;
      // Key 5 is the only exit from this loop; it stores the level and applies it to the music
      // volume.
      case Canvas.KEY_NUM5:
        Resources.volumeIndex = level;
        Resources.setMusicVolume(Resources.volumeIndex);
        return;
      }

      rowY = top + 3;
      GameUtil.drawBorder(g, left - 4, rowY - 15, 100 + 7, (GameUtil.fontHeight << 1) + 15 + 10);

      g.setColor(8424105);
      g.fillRect(left + 5, rowY - 1, 90, GameUtil.fontHeight + 2);

      TextDraw.drawOutlinedText(g, 0, 15517028, TextLoader.localize("\u97f3\u4e50"), left + 50, rowY, Graphics.TOP | Graphics.HCENTER);

      rowY += GameUtil.fontHeight + 2;
      TextDraw.drawOutlinedText(g, 0, 15133170, name, left + 50, rowY, Graphics.TOP | Graphics.HCENTER);

      rowY += GameUtil.fontHeight / 2 + 1;

      GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_NONE, left + 3 + 5 - blink / 4, rowY, Graphics.VCENTER | Graphics.LEFT);

      GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, left + 100 - 3 - 5 + blink / 4, rowY, Graphics.VCENTER | Graphics.RIGHT);

      GameScreen.instance.flushGraphics();

      // Same pacing as the shop pickers: about 33 ms a frame, never less than a 5 ms sleep.
      GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
    }
  }
}
