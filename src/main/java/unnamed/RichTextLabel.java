/*
 * Draws a one-line label that scrolls right to left and supports inline colors. setText measures
 * the string and starts it at the right edge. Each paint draws it inside the widget's clip,
 * restores the caller's clip, moves the text 1 px left, and jumps back to the right edge once the
 * text has passed 5 px beyond the left side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 带颜色的滚动文字
 */
public final class RichTextLabel extends Widget
{
	/**
	 * Offset of the text from the widget's left edge; it falls by 1 on each paint.
	 */
	private int scrollX = 0;
	
	private String text = null;

	private int textWidth = 0;
	
	/**
	 * Holds the caller's clip so it can be restored after drawing.
	 */
	private int[] clipRect = new int[4];
	
	public final void setText(String value)
	{
		text = value;
		
		// Measured on the raw string, color codes included.
		textWidth = GameUtil.smallFont.stringWidth(value);
		scrollX = width;
	}
	
	public final void paint(Graphics g, int x, int y)
	{
		if (text == null)
		{
			return;
		}
		
		if (g != null)
		{
			clipRect[0] = g.getClipX();
			clipRect[1] = g.getClipY();
			clipRect[2] = g.getClipWidth();
			clipRect[3] = g.getClipHeight();
		}
		
		final int h = height;
		
		
		g.setClip(x, y, width, h);
		g.setColor(0xffffff);
		
		final String text = this.text;
		final int startX = x + scrollX;
		final int startY = y;
		
		
		int xx = 0, yy = startY;
		
		// 默认颜色 白色
		int defColor = 0xffffff;
		
		if (text != null)
		{
			int c;
			
			g.setColor(defColor);
			
			boolean good = true;
			StringBuffer colorBuffer = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
			{
				c = text.charAt(i);
				// parse color
				if (c == '#')
				{
					good = true;
					colorBuffer.delete(0, colorBuffer.length());
					// Reads the 6 characters after '#', each of which must fall between '0' and
					// 'f'. If all pass, the code and '#' are skipped and the color is set.
					// Otherwise the color goes back to white and only '#' is skipped, which is how
					// "#ff0000text#..." ends a colored run.
					for (int k = 1; k < 7; k++)
					{
						if (i + k >= text.length())
						{
							good = false;
							break;
						}
						
						c = text.charAt(i + k);
						if (c < '0' || c > 'f')
						{
							good = false;
							break;
						}
						colorBuffer.append((char)c);
					}
					
					if (!good)
					{
						g.setColor(defColor);
						continue;
					}
					
					i += 6;
					
					g.setColor(parseColor(colorBuffer.toString(), defColor));
					
					colorBuffer.delete(0, colorBuffer.length());
					continue;
				}
				
				int charWidth = GameUtil.smallFont.charWidth((char)c);
				
				// Newlines are skipped and yy never changes, so all text stays on one row.
				if (c == '\n')
				{
					continue;
				}
				
				// 只画可见范围内的字符
				if (yy > startY - GameUtil.fontHeight)
				{
					if (yy >= startY + h)
					{
						break;
					}

					g.drawChar((char)c, xx + startX, yy, Graphics.TOP | Graphics.LEFT);
				}
				xx += charWidth;
			}
			
			text.length();
		}
		
		if (clipRect != null)
		{
			GameUtil.setClipRect(g, clipRect);
		}
		
		if (text != null)
		{
			// For example, with a width of 100 and a text width of 60, scrollX runs from 100 down
			// to -66 and then resets to 100.
			scrollX--;
		
			if (scrollX < -(textWidth + 5))
			{
				scrollX = width;
			}
		}
		
	}
	
	// 字符串到颜色值
	private static int parseColor(String data, int defaultValue)
	{
		// Parses the six digits as hex; null or a parse failure returns the default color.
		if (data == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(data, 16);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return defaultValue;
	}
}
