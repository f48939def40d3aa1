/*
 * Scrollable list whose rows each pair an item string with an optional value string, held in two
 * parallel Vectors. paint draws nothing unless the two Vectors have the same size. selected is the
 * highlighted row and firstVisible the first row drawn. selectNext and selectPrevious wrap around
 * and then call keepVisible. paint draws height/fontHeight rows and highlights the selected one
 * with a ribbon and optional icon. When the rows overflow, it keeps 6 pixels on the right for a
 * scroll indicator.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List box widget
 *
 */
public final class ListBox extends Widget {
	private Vector items = null;
	private Vector values = null;
	private Image icon = null;
	private int firstVisible = 0;
	private int selected = 0;

	private int normalTextColor = 0x300F06;
	private int normalBackColor = 0xCDCDCD;

	private int selectedTextColor = 0x383837;
	private int selectedBackColor = 0xfffFFF;

	public ListBox(Image iconImage) {
		icon = iconImage;
		items = new Vector();
		values = new Vector();
	}

	public ListBox() {
		items = new Vector();
		values = new Vector();
	}

	public final void selectPrevious() {
		int count = 0;
		if ((count = items.size()) > 0) {
			// Adding count before the modulo keeps the result non-negative: selected 0 of 5 gives
			// (0-1+5)%5 = 4, the last row.
			selected = (selected - 1 + count) % count;
			keepVisible();
		}
	}

	public final void selectNext() {
		int count = 0;
		if ((count = items.size()) > 0) {
			selected = (selected + 1) % count;
			keepVisible();
		}
	}

	private void keepVisible() {
		// Moving down to or past the last visible slot puts selected on that last row. Example:
		// maxItems 5, firstVisible 0, selected 5 gives firstVisible 1. Wrapping to row 0 hits the
		// first branch and scrolls back to the top.
		int maxItems = height / GameUtil.fontHeight;
		if (selected < firstVisible) {
			firstVisible = selected;
		} else if (selected >= firstVisible + maxItems - 1) {
			firstVisible = selected - maxItems + 1;
		}
	}

	public void paint(Graphics g, int xofs, int yofs) {
		byte drawBar = 0;

		int fontHeight = GameUtil.fontHeight;

		if (items.size() == 0 || items.size() != values.size()) {
			return;
		}

		int maxItems = height / fontHeight;
		if (maxItems <= 0) {
			return;
		}

		if (maxItems < items.size()) {
			drawBar = 1;
		}

		Object o = null;

		String item = null;
		String value = null;

		// Only slots that map to an existing row draw anything; trailing slots past the end are
		// skipped.
		for (int i = 0; i < maxItems; i++) {
			int ofsy = yofs + i * fontHeight;

			if (i + firstVisible < 0) {
				continue;
			}
			if (i + firstVisible >= items.size()) {
				continue;
			}

			int j = i + firstVisible;
			if (j == selected) {
				if (drawBar != 0) {
					GameUtil.drawRibbon(g, xofs, ofsy - 1, width - 6, fontHeight + 2);
				} else {
					GameUtil.drawRibbon(g, xofs, ofsy - 1, width, fontHeight + 2);
				}

				if (icon != null) {
					g.drawImage(icon, xofs + icon.getWidth(), ofsy - 1 - icon.getHeight() / 2, 0);
				}
			}

			j = i + firstVisible;
			if (j >= 0 && j < items.size()) {
				o = items.elementAt(j);
			} else {
				o = null;
			}

			item = o == null ? null : (String) o;

			j = i + firstVisible;
			if (j >= 0 && j < values.size()) {
				o = values.elementAt(j);
			} else {
				o = null;
			}

			value = o == null ? null : (String) o;

			// Placement: an item with no value is centred; an item with a value goes left at 3
			// pixels and the value right-aligned; a value alone is centred. Only the colors differ
			// between selected and normal rows.
			if (i + firstVisible == selected) {
				if (item != null) {
					if (value == null) {
						TextDraw.drawOutlinedText(g, selectedTextColor, selectedBackColor, item, xofs + width / 2, ofsy,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						TextDraw.drawOutlinedText(g, selectedTextColor, selectedBackColor, item, xofs + 3, ofsy,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				if (value != null) {
					if (item == null) {
						TextDraw.drawOutlinedText(g, selectedTextColor, selectedBackColor, value, xofs + width / 2, ofsy,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						// The right edge loses 6 pixels when the scroll indicator is shown, plus 3
						// pixels of padding.
						TextDraw.drawOutlinedText(g, selectedTextColor, selectedBackColor, value, xofs + width - (drawBar != 0 ? 6 : 0) - 3,
								ofsy, Graphics.TOP | Graphics.RIGHT);
					}
				}
			} else {
				if (item != null) {
					if (value == null) {

						TextDraw.drawOutlinedText(g, normalTextColor, normalBackColor, item, xofs + width / 2, ofsy, Graphics.TOP
								| Graphics.HCENTER);
					} else {
						TextDraw.drawOutlinedText(g, normalTextColor, normalBackColor, item, xofs + 3, ofsy,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				if (value != null) {
					if (item == null) {
						TextDraw.drawOutlinedText(g, normalTextColor, normalBackColor, value, xofs + width / 2, ofsy,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						TextDraw.drawOutlinedText(g, normalTextColor, normalBackColor, value, xofs + width - (drawBar != 0 ? 6 : 0) - 3,
								ofsy, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
		}

		if (drawBar != 0) {
			// The indicator gets the total row count, firstVisible and the visible row count, and
			// is drawn in the 6-pixel strip along the full height.
			GameUtil.drawProgressBar(g, items.size(), firstVisible, maxItems, xofs + width - 6, yofs, height);
		}
	}

	public final void addItem(String item, String value) {
		items.addElement(item);
		values.addElement(value);
	}

	/**
	 * Only when the selected last row was removed does the selection move up one. firstVisible is
	 * recomputed only when at least maxItems rows lie above it. Removing the only row leaves
	 * selected at -1, and getSelectedItem then returns null.
	 */
	public final void removeItem(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		items.removeElementAt(index);
		values.removeElementAt(index);

		if (selected >= items.size()) {
			selected--;

			int maxItems = height / GameUtil.fontHeight;
			if (selected - maxItems >= 0) {
				firstVisible = selected - maxItems + 1;
			}
		}
	}

	public final void setItem(int index, String item, String value) {
		if (index < 0 || index >= items.size() || index >= values.size()) {
			return;
		}

		items.setElementAt(item, index);
		values.setElementAt(value, index);
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final int getCount() {
		return items.size();
	}

	/**
	 * selected and firstVisible are left as they were; reset sets both back to 0.
	 */
	public final void clear() {
		items.removeAllElements();
		values.removeAllElements();
	}

	public final String getSelectedItem() {
		if (selected < 0 || selected >= items.size()) {
			return null;
		}
		return (String) items.elementAt(selected);
	}

	/**
	 * Pulls selected back to the last row when it is past the end, then scrolls so it sits on the
	 * last visible row, or at the top when it fits. Example: 3 rows, selected 7, maxItems 5 give
	 * selected 2 and firstVisible 0. An empty list gives selected -1.
	 */
	public final void clampSelection() {
		if (selected >= items.size()) {
			selected = items.size() - 1;
		}
		int maxItems = height / GameUtil.fontHeight;
		firstVisible = Math.max(0, selected - maxItems + 1);
	}

	public final void reset() {
		selected = 0;
		firstVisible = 0;
	}
}
