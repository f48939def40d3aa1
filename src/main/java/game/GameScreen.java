/*
 * Runs the game on a full-screen canvas that is also the main game thread: run shows the loading
 * screen, then the title screen, each modally, and then ends the app. The constructor stores the
 * screen geometry in static fields that other drawing code reads. Key presses become keypad codes
 * and are kept both as a one-shot key and as a held key. flushGraphics counts frames and draws
 * either the pause message or the top screen's soft-key icons before showing the buffer.
 * hideNotify pauses the game, and the FIRE key resumes it.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.BattleScene;
import unnamed.GameUtil;
import unnamed.LoadScreen;
import unnamed.Resources;
import unnamed.Screen;
import unnamed.TextDraw;
import unnamed.TitleScreen;

public final class GameScreen extends GameCanvas implements Runnable {
	public static boolean suppressPause = false;
	public static GameScreen instance = null;
	public static boolean musicEnabled;
	public static int screenWidth = 0; //当前屏幕的宽度
	public static int screenHeight = 0; //当前屏幕的高度 
	public static int centerX = 0; //当前屏幕的中心x坐标
	public static int centerY = 0; //当前屏幕的中心y坐标
	public static int offsetX = 0; //(screenWidth - gameWidth) / 2;
	public static int offsetY = 0; //(screenHeight - gameHeight) / 2;
	public static int gameWidth = 0;
	public static int gameHeight = 0;
	public static Graphics screenGraphics = null;
	/**
	 * One-shot key: takeKey returns it once and then clears it.
	 */
	private static int lastKey = 0;
	/**
	 * Held key: it is cleared when the key is released.
	 */
	private static int pendingKey = 0;
	private int frameCounter = 0;
 	public static int fps = 0;
	/**
	 * Start of the current one-second window used to count frames.
	 */
	private long lastFrameTime = 0;
	public static String currentTip = null;

	public static boolean paused = false; //是否暂停(程序转入后台或来电话等操作会导致暂停)

	public GameScreen(){
		super(false);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		gameWidth = 176;
		// For example, a 240x320 screen gives gameHeight 208, offsetX 32 and offsetY 56.
		gameHeight = Math.min(screenHeight, 208);
		offsetX = (screenWidth - gameWidth) / 2;
		offsetY = (screenHeight - gameHeight) / 2;
		// Shared drawing buffer; nothing drawn into it appears until flushGraphics runs.
		screenGraphics = getGraphics();
		screenGraphics.setFont(GameUtil.smallFont);
	}

	public final void run() {
		//1.加载资源画面
		new LoadScreen().runModal();
		//2.加载标题画面
		new TitleScreen().runModal();
		//3.退出游戏
		MainMIDlet.app.notifyDestroyed();
	}

	public static void fillBackground(Graphics graphics, int color){
		fillRect(graphics, color, 0, 0, screenWidth, screenHeight);
	}

	public static void fillRect(Graphics graphics, int color, int x, int y, int width, int height){
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public static void clearScreen(Graphics graphics){
		fillBackground(graphics, 0);
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode != -6 && keyCode != -7) { //左右软键不做方向键转换
			int gameAction = getGameAction(keyCode);
			// While paused, every key except FIRE is dropped, and FIRE only resumes the game
			// without being recorded as input.
			if (paused) {
				if (gameAction == FIRE) {
					paused = false;
					Resources.replayMusic();
					BattleScene.needsRedraw = true;
					// The clip is reset so that the full clear and repaint are not cut short by a
					// clip left over from earlier drawing.
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					clearScreen(screenGraphics);
					Screen.paintStack(screenGraphics);
					flushGraphics();
				}
				return;
			}
			// Any game action other than these five keeps its raw key code.
			switch(gameAction) {
			case UP:
				keyCode = Canvas.KEY_NUM2;
				break;
			case DOWN:
				keyCode = Canvas.KEY_NUM8;
				break;
			case LEFT:
				keyCode = Canvas.KEY_NUM4;
				break;
			case RIGHT:
				keyCode = Canvas.KEY_NUM6;
				break;
			case FIRE:
				keyCode = Canvas.KEY_NUM5;
				break;
			}
			pendingKey = keyCode;
			lastKey = keyCode;
			return;
		}
		// Soft keys are recorded unchanged, even while paused.
		lastKey = keyCode;
		pendingKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		// Only the held key is cleared, so a press that takeKey has not yet read is still
		// delivered.
		pendingKey = 0;
	}

	public static int takeKey() {
		int key = lastKey;
		lastKey = 0;
		return key;
	}

	public static void resetKeys() {
		lastKey = 0;
		pendingKey = 0;
	}

	public static int getPendingKey() {
		return pendingKey;
	}

	public final void flushGraphics() {
		// The flush that closes a window resets the counter without counting itself, so fps holds
		// the flushes of roughly the previous second.
		if (lastFrameTime + 1000 < System.currentTimeMillis()) {
			fps = frameCounter;
 			frameCounter = 0;
 			lastFrameTime = System.currentTimeMillis();
		} else {
			frameCounter++;
		}
		// Drawn over whatever the caller has already drawn in this frame.
		if(paused){
			fillBackground(screenGraphics, 0);
			GameUtil.drawRichText(screenGraphics, "游戏已暂停,按[确定]键继续!", 0xFFFFFF, 0, 0,
					0, screenWidth, screenHeight);
		}else{
			// The soft-key icons are drawn at the bottom corners using the top screen's leftSoftKey
			// and rightSoftKey.
			Screen top = Screen.top();
			if (top != null) {
				int screenHeight = GameScreen.screenHeight;
				Screen.drawSoftKeyIcon(screenGraphics, top.leftSoftKey, 0, screenHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				Screen.drawSoftKeyIcon(screenGraphics, top.rightSoftKey, screenWidth,
						screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
		super.flushGraphics();
	}

	public final void showNotify() {}

	public final void hideNotify() {//来电话等操作会导致程序转入后台
		// Lets code hide the canvas without pausing the game.
		if (suppressPause) return;
		paused = true;
		Resources.stopMusic();
		// Shows the pause message at once.
		flushGraphics();
	}

	public static void pickTip() {
		String[] tips = GameUtil.readStringArray("/tips.dat");
		// A missing tip list leaves the previous tip unchanged.
		if (tips == null) {
			return;
		}
		currentTip = tips[GameUtil.randomBelow(tips.length)];
	}

	public static void showProgress(int percent) {
		fillBackground(screenGraphics, 0);
		TextDraw.drawOutlinedText(screenGraphics, 0, 0xFFFFFF, percent + "%",
		centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		if (currentTip != null) {
			GameUtil.drawRichText(screenGraphics, currentTip, 0xFFFFFF, 0, 0,
					0, screenWidth, screenHeight);
		}
		// This needs instance to be set, which MainMIDlet.startApp does.
		instance.flushGraphics();
	}
}
