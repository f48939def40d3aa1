package unnamed;

import game.GameScreen;
import game.MainMIDlet;
import game.SplashScreen;

import javax.microedition.lcdui.Graphics;

/**
 * One-shot loader. It waits for the splash, loads shared images and data tables while stepping the
 * progress bar, then returns true.
 */
public final class LoadScreen extends Screen
{
  public LoadScreen()
  {
    super(4);
  }

  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
  }

  public final boolean tick()
  {
    // The splash is created on the first pass only, because musicEnabled becomes true right after.
    while (SplashScreen.loading)
    {
      if (!GameScreen.musicEnabled)
      {
        new SplashScreen(MainMIDlet.app, GameScreen.instance);

        // The game is paused while the splash runs. suppressPause is cleared once loading ends.
        GameScreen.suppressPause = true;
        GameScreen.paused = true;
        GameScreen.musicEnabled = true;
      }

      GameUtil.sleep(30L);
    }

    GameScreen.suppressPause = false;
    long l = System.currentTimeMillis();

    GameScreen.pickTip();

    // The progress values are fixed steps, not measured amounts of work.
    GameScreen.showProgress(10);
    GameScreen.showProgress(20);

    Object localObject1 = PackedResources.get("/c.pak");
    Window.frameImage = ((PackedResources)localObject1).getImage("/dialogcor.png");
    Window.cornerImage = ((PackedResources)localObject1).getImage("/dialogbl.png");

    Resources.imageBackground = ((PackedResources)localObject1).getImage("/num.png");
    Resources.imageFrame = ((PackedResources)localObject1).getImage("/num_big.png");

    int i = Resources.imageBackground.getWidth();
    Resources.imageFrame.getWidth();

    Resources.imageButton = ((PackedResources)localObject1).getImage("/arrow.png");
    Resources.imageIcon = ((PackedResources)localObject1).getImage("/me.png");
    ((PackedResources)localObject1).getImage("/in.png");
    Resources.imageCursor = ((PackedResources)localObject1).getImage("/r.png");
    Resources.imageBar = ((PackedResources)localObject1).getImage("/o.png");
    Resources.imageHighlight = ((PackedResources)localObject1).getImage("/a1.png");
    Resources.imageCheck = ((PackedResources)localObject1).getImage("/b1.png");
    Resources.imageArrow = ((PackedResources)localObject1).getImage("/c1.png");
    Resources.imageTitle = ((PackedResources)localObject1).getImage("/sb1.png");
    Resources.imageLogo = ((PackedResources)localObject1).getImage("/sb2.png");
    Resources.imageShadow = ((PackedResources)localObject1).getImage("/tl1.png");
    Resources.imageCorner = ((PackedResources)localObject1).getImage("/tr1.png");
    Resources.imageMarker = ((PackedResources)localObject1).getImage("/tbg.png");
    Resources.imageSelect = ((PackedResources)localObject1).getImage("/co1.png");
    Resources.imageEmpty = ((PackedResources)localObject1).getImage("/co2.png");

    GameScreen.showProgress(30);

    Resources.loadItemIndex();

    GameScreen.showProgress(40);

    Resources.loadItemTypes();

    GameScreen.showProgress(80);

    // Text is loaded after the item tables and before the "rb" sheet.
    TextLoader.loadText();

    GameScreen.showProgress(100);

    GameUtil.sleep(1000L);

    Resources.screenManager = new Unit("rb");
    Resources.screenManager.loadSheet();

    System.gc();
    GameUtil.sleep(200L);
    // Holds the load to roughly two seconds from l when it finished sooner.
    GameUtil.sleep(l + 2000L - System.currentTimeMillis());

    // Clears the tip and the screen so the next screen starts blank.
    GameScreen.currentTip = null;
    GameScreen.clearScreen(GameScreen.screenGraphics);
    GameScreen.instance.flushGraphics();

    return true;
  }

  /**
   * Modal volume chooser. It blocks until 5 is pressed, and no key cancels it.
   */
  public static void showMusicMenu()
  {
    int n = (GameUtil.fontHeight + 2 << 1) + 6;
    int k = (GameScreen.screenWidth - 100) / 2;
    int m = (GameScreen.screenHeight - n) / 2;
    int blink = 0;
    long l = 0;
    int spare = 0;

    int i = Resources.volumeIndex;

    String str = Resources.getLevelName(i);
    Graphics localGraphics = GameScreen.screenGraphics;

    int j;
    while (true)
    {
      blink = (blink + 1) % 20;
      l = System.currentTimeMillis();

      switch (GameScreen.takeKey())
      {
      case 52:
        // Wraps around, so pressing left at index 0 goes to the last level.
        i = (i - 1 + Resources.volumeLevels.length) % Resources.volumeLevels.length;

        str = Resources.getLevelName(i);
        break;
      case 54:
        i = (i + 1 + Resources.volumeLevels.length) % Resources.volumeLevels.length;

        str = Resources.getLevelName(i);
        break;
      case 53:
        // The new level is stored and applied only on confirm.
        Resources.volumeIndex = i;
        Resources.setMusicVolume(Resources.volumeIndex);
        return;
      }

      j = m + 3;
      GameUtil.drawBorder(localGraphics, k - 4, j - 15, 100 + 7, (GameUtil.fontHeight << 1) + 15 + 10);

      localGraphics.setColor(8424105);
      localGraphics.fillRect(k + 5, j - 1, 90, GameUtil.fontHeight + 2);

      TextDraw.drawOutlinedText(localGraphics, 0, 15517028, TextLoader.localize("\u97f3\u4e50"), k + 50, j, 17);

      j += GameUtil.fontHeight + 2;
      TextDraw.drawOutlinedText(localGraphics, 0, 15133170, str, k + 50, j, 17);

      j += GameUtil.fontHeight / 2 + 1;

      GameUtil.drawImage(localGraphics, Resources.imageButton, 0, k + 3 + 5 - blink / 4, j, 6);

      GameUtil.drawImage(localGraphics, Resources.imageButton, 2, k + 100 - 3 - 5 + blink / 4, j, 10);

      GameScreen.instance.flushGraphics();

      GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - l)));
    }
  }
}
