/*
 * System menu page. layout loads a background and fills a list box with six localized entries.
 * handleKey moves the selection, or on key 5 acts on the chosen entry by comparing its text with
 * the same localized strings. Save, load and return to title first ask for confirmation. Load and
 * return to title set a flag on WorldScreen.instance and return true, while every other path
 * returns false. The remaining entries open modal views: a replay of the script's dialogue steps,
 * the music menu, and a help text read from two resource files.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class MainMenuScreen extends BaseScreen {
   private ListBox menu = null;
   private Image background = null;

   public MainMenuScreen() {
      super(GameUtil.loadImage("/m_system.png"), GameUtil.loadImage("/m_system_s.png"));
   }

   public final void layout() {
      // The background is loaded on each layout call and handed to the list box, which draws it.
      this.background = GameUtil.loadImage("/k.png");
      this.menu = new ListBox(this.background);
      this.menu.x = 3;
      this.menu.y = 3;
      this.menu.width = this.width - 6;
      this.menu.height = this.height - 6;
      // Rows are added in display order. Because key 5 matches entries by text, reordering these
      // calls changes only what is shown, not what each entry does.
      this.menu.addItem(TextLoader.localize("\u4efb\u52a1"), null);
      this.menu.addItem(TextLoader.localize("\u5b58\u6863"), null);
      this.menu.addItem(TextLoader.localize("\u8bfb\u6863"), null);
      this.menu.addItem(TextLoader.localize("\u97f3\u4e50"), null);
      this.menu.addItem(TextLoader.localize("\u65e0\u60c5\u5251\u8be6\u89e3"), null);
      this.menu.addItem(TextLoader.localize("\u8fd4\u56de\u6807\u9898"), null);
      this.addChild(this.menu);
   }

   public final void paint(Graphics g, int left, int top) {
      super.paintChildren(g, left, top);
   }

   public final boolean handleKey(int keyCode, int gameAction) {
      String choice = null;
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         this.menu.selectPrevious();
         break;
      case Canvas.KEY_NUM5:
         if((choice = this.menu.getSelectedItem()) != null) {
            if(choice.equals(TextLoader.localize("\u5b58\u6863"))) {
               if(ScrollList.confirm(true)) {
                  // When the map disallows saving, a two-second refusal popup is shown instead
                  // of saving.
                  if(!WorldScreen.instance.map.canSave) {
                     // If the player confirms but saving is not allowed here, only the refusal
                     // popup is shown, for 2000 ms; nothing is written.
                     MessagePopup refused = new MessagePopup(TextLoader.localize("\u672c\u5730\u56fe\u65e0\u6cd5\u5b58\u6863!"), 2000L);
                     refused.runModal();
                  } else {
                     Resources.saveState(WorldScreen.instance);
                     MessagePopup saved = new MessagePopup(TextLoader.localize("\u5b58\u6863\u6210\u529f!"), 2000L);
                     saved.runModal();
                  }
               }
            } else if(choice.equals(TextLoader.localize("\u8bfb\u6863"))) {
               if(ScrollList.confirm(true)) {
                  LevelData state = null;
                  // A null result means there is no saved state; the code then falls through to a
                  // 2000 ms popup saying so.
                  if((state = Resources.loadState()) != null) {
                     WorldScreen.instance.restoreState(state);
                     // Sets reloadPending after restoring the state so the caller can see a
                     // load happened.
                     WorldScreen.instance.reloadPending = true;
                     // Returns true right after a successful load, skipping the false return
                     // below.
                     return true;
                  }

                  MessagePopup missing = new MessagePopup(TextLoader.localize("\u65e0\u5b58\u6863!"), 2000L);
                  missing.runModal();
               }
            } else if(choice.equals(TextLoader.localize("\u4efb\u52a1"))) {
               ScriptStep[] steps = null;
               // A null or empty script array shows nothing.
               if((steps = WorldScreen.instance.scripts) != null && steps.length != 0) {
                  for(int i = 0; i < steps.length; ++i) {
                     ScriptStep step;
                     // Only steps of type 1 are replayed as dialogue, and each step's tileX is
                     // used as the key for looking up the speaking party member.
                     if((step = steps[i]).type == 1) {
                        Player2 actor = WorldScreen.instance.getPlayer(step.tileX);
                        // flag bits 1 and 2 keep a fixed speaker name and portrait
                        if((step.ref & 1) == 0) {
                           step.text = actor == null?"":actor.name;
                        }

                        if((step.ref & 2) == 0) {
                           // When bit 2 is clear, the portrait id comes from the actor's card id,
                           // or -1 if there is no actor. A card id of 3 loads "h_r3".
                           step.param = actor == null?-1:(int)actor.cardId;
                        }

                        Animation2 portrait = Animation2.load("h_r" + step.param);
                        Animation effect = null;
                        if(portrait != null) {
                           // Flag bit 4 picks the true variant of the portrait animation for the
                           // step's mode.
                           if((step.flag & 4) != 0) {
                              effect = portrait.getAnimation(step.mode, true);
                           } else {
                              effect = portrait.getAnimation(step.mode, false);
                           }

                           effect.setLoops(-1);
                        }

                        // If no portrait animation was found, the dialog receives a null effect.
                        // Steps whose flags keep a fixed name or portrait use the values already
                        // stored in the step.
                        Dialog dialog = new Dialog(step.text, step.name, effect, step.flag);
                        dialog.runModal();
                     }
                  }
               }
            } else if(choice.equals(TextLoader.localize("\u8fd4\u56de\u6807\u9898"))) {
               if(ScrollList.confirm(true)) {
                  // Keys are reset before the exit flag is set, so a press still held does not
                  // carry over to the title.
                  GameScreen.resetKeys();
                  WorldScreen.instance.exitRequested = true;
                  return true;
               }
            } else if(choice.equals(TextLoader.localize("\u97f3\u4e50"))) {
               LoadScreen.showMusicMenu();
            } else if(choice.equals(TextLoader.localize("\u65e0\u60c5\u5251\u8be6\u89e3"))) {
               String helpText = GameUtil.readJoinedText("/help.dat");
               // The two help files are joined with a blank line between them into a single text.
               helpText = helpText + "\n\n" + GameUtil.readJoinedText("/help2.dat");
               Dialog2 help = new Dialog2(TextLoader.localize("\u5e2e\u52a9"), helpText);
               // A fixed 176 × 208 panel is centred on the screen. A 240 × 320 screen places it at
               // (32, 56).
               Panel panel = new Panel(help, (GameScreen.screenWidth - 176) / 2, (GameScreen.screenHeight - 208) / 2, 176, 208);
               panel.image = this.owner.image;
               panel.leftSoftKey = 0;
               panel.runModal();
            }
         }

         return false;
      case Canvas.KEY_NUM8:
         this.menu.selectNext();
      }

      return false;
   }

   public final void onShow() {
   }

   public final void onHide() {
   }
}
