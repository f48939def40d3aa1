/*
 * A settings screen holding one list with two localized entries: a music entry that opens the
 * music menu and a return-to-title entry. Keys 2 and 8 move the selection and 5 activates it.
 * handleKey returns true only when the return-to-title entry is chosen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SettingsMenu extends BaseScreen {
  private ListBox menu = new ListBox();

  public SettingsMenu() {
    super(TextLoader.localize("设置"));
  }

  /**
   * Each call adds both entries and the list again, so layout is expected to run once per
   * instance.
   */
  public final void layout() {
    this.menu.x = 3;
    this.menu.y = 3;
    this.menu.width = this.width - 6;
    this.menu.height = this.height - 6;
    this.menu.addItem(TextLoader.localize("音乐"), null);
    this.menu.addItem(TextLoader.localize("返回标题"), null);
    this.addChild(this.menu);
  }

  public final void paint(Graphics graphics, int left, int top) {
    super.paintChildren(graphics, left, top);
  }

  public final boolean handleKey(int key, int heldKey) {
    switch (key) {
      case Canvas.KEY_NUM2:
        this.menu.selectPrevious();
        return false;
      case Canvas.KEY_NUM5:
        String selected;
        if ((selected = this.menu.getSelectedItem()) != null) {
          if (selected.equals(TextLoader.localize("音乐"))) {
            LoadScreen.showMusicMenu();
          } else if (selected.equals(TextLoader.localize("返回标题"))) {
            return true;
          }
        }

        return false;
      case Canvas.KEY_NUM8:
        this.menu.selectNext();
        return false;
      default:
        return false;
    }
  }

  public final void onShow() {
  }

  public final void onHide() {
  }
}
