/*
 * Draws a 10-column, 3-row grid of 25 punctuation symbols near the bottom of a 240x320 area, with
 * a red outline marking the cursor cell, and turns key codes into cursor moves or a symbol choice.
 * paint sizes the cells from the font and fixes the cursor origin on its first call, so moveCursor
 * and getKey depend on it having run. clearInitialized makes the next paint put the cursor back on
 * the top-left cell.
 */
import javax.microedition.lcdui.Graphics;

final class TextEntryPanel {
	/** Currently active */
	public boolean active;

	/** Whether the cursor origin has been set */
	private boolean initialized;

	/** Used to draw the panel */
	private int originX, originY, cursorX, cursorY, cellHeight, cellWidth;

	/** Symbols array */
	private char keys[];
	
	private TextInput owner;
	
	public TextEntryPanel(TextInput imeIn) {
		owner = imeIn;
		
		active = false;
		initialized = false;
		keys = new char[]{',', '.', '!', '?', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '+', '{', '}', '[', ']', ':', ';', '\'', '<', '>', '/'};		
		return;
	}

	public final void paint(Graphics g) {
		// Cells are square: font height plus 2 pixels each way.
		cellHeight = g.getFont().getHeight();
		cellWidth = cellHeight;
		cellHeight += 2;
		cellWidth += 2;
		// Centers the 10 columns in a 240-pixel width; a 14-pixel font gives 16-pixel cells and a
		// start x of (240-160)/2 = 40.
		final int boxStartX = (240 - cellWidth * 10) / 2;
		// The top sits four cell heights plus 2 above 320, e.g. 320-64-2 = 254, so the three drawn
		// rows end at 302.
		final int boxStartY = 320 - (cellHeight << 2) - 2;
		// The origin is set only once, so later paints keep the cursor where moveCursor left it.
		if (!initialized) {
			cursorX = boxStartX;
			cursorY = boxStartY;
			originX = cursorX;
			originY = cursorY;
			initialized = true;
		}
		// draw symbol box
		g.setColor(200, 200, 200);
		g.fillRect(boxStartX, boxStartY, cellWidth * 10, cellHeight * 3);
		g.setColor(0);
		g.drawRect(boxStartX, boxStartY, cellWidth * 10, cellHeight * 3);
		for (int i = 1; i < 10; i++) {
			g.drawLine(boxStartX + i * cellWidth, boxStartY, boxStartX + i * cellWidth, boxStartY + cellHeight * 3);
		}
		for (int j = 1; j < 3; j++) {
			g.drawLine(boxStartX, boxStartY + j * cellHeight, boxStartX + cellWidth * 10, boxStartY + j * cellHeight);
		}
		// draw cursor
		g.setColor(0xff0000);
		g.drawRect(cursorX, cursorY, cellWidth, cellHeight);
		// draw text
		g.setColor(0);
		final int len = keys.length;
		// Glyphs are inset 4 pixels from each cell's left edge and 1 from its top.
		final int textOffsetX = boxStartX + 4;
		int textOffsetY = boxStartY + 1;
		for (int i = 0; i < 10; i++) {
			g.drawChar(keys[i], textOffsetX + i * cellWidth, textOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		textOffsetY += cellHeight;
		for (int i = 10; i < 20; i++) {
			g.drawChar(keys[i], textOffsetX + (i - 10) * cellWidth, textOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		textOffsetY += cellHeight;
		// The last row holds only the 5 remaining symbols, leaving columns 5 to 9 empty.
		for (int i = 20; i < len; i++) {
			g.drawChar(keys[i], textOffsetX + (i - 20) * cellWidth, textOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		return;
	}

	public final char getKey(int key) {
		// Returned for any key other than -5, and for -5 on an empty cell.
		char ret = 'a';
		if (key == -5) {
			// Row times 10 plus column; one row down and three cells right gives 13, which is '-'.
			final int idx = (cursorY - originY) / cellHeight * 10 + (cursorX - originX) / cellWidth;
			// Empty cells in the last row give indexes 25 to 29, so nothing is picked and the
			// panel stays active.
			if (idx < keys.length) {
				ret = keys[idx];
				active = false;
			}
		} else if (key == -7) {
			active = false;
			owner.dirty = true;
		}
		return ret;
	}

	public final void moveCursor(int key) {
		switch (key) {
		case -1:
			// Moving up from the top row wraps to the third row.
			if (cursorY == originY) {
				cursorY += cellHeight << 1;
			} else {
				cursorY -= cellHeight;
			}
			break;
		case -2:
			// Moving down from the third row wraps to the top.
			if (cursorY == originY + (cellHeight << 1)) {
				cursorY = originY;
			} else {
				cursorY += cellHeight;
			}
			break;
		case -3:
			// Moving left from column 0 wraps to column 9, and right from column 9 wraps to column
			// 0.
			if (cursorX == originX) {
				cursorX = originX + cellWidth * 9;
			} else {
				cursorX -= cellWidth;
			}
			break;
		case -4:
			if (cursorX == originX + cellWidth * 9) {
				cursorX = originX;
			} else {
				cursorX += cellWidth;
			}
			break;
		}
		return;
	}

	static void clearInitialized(TextEntryPanel imePanel, boolean b) {
		// Forces the next paint to recompute the origin and reset the cursor.
		imePanel.initialized = false;
		return;
	}
}
