/*
 * Draws a scrolling grid of equipment cells inside a widget and moves a selection cursor over it.
 * load reads the row and column counts after the base widget data and works out how many rows fit.
 * paint picks the window of rows that keeps the cursor row on screen, draws each cell as an item
 * or an empty cell, then draws the animated cursor box and a blinking tooltip. moveCursor walks
 * the cursor through the cells and hands focus to the screen's selectElement at the grid's edges.
 * The blinkTimer counter is advanced by paint and reset by moveCursor and setCursorVisible, and it
 * times the tooltip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget {
	Equipment[] items = null;
	/**
	 * When set, a true entry makes paint draw that cell as empty even if it holds an item; paint
	 * also marks every null cell it meets as true.
	 */
	boolean[] visited = null;
	boolean cursorVisible = false; //光标框动画显示控制
	/**
	 * -1 lets moveCursor hand focus to the screen at the edges; any other value turns on the
	 * yellow highlight that paint draws on the cell at cursorIndex.
	 */
	byte cursorSlot = (byte) -1;
	byte cursorIndex;
	/**
	 * The offsetY of the latest paint, kept so drawSelectedTooltip can place its box the same way.
	 */
	int scrollOffset;
	byte cellSize = (byte) 20;
	boolean showCursorFlag = false;
	byte cursorCol;
	byte cursorRow;
	byte visibleRows;
	byte rowCount;
	byte columnCount;
	boolean showIcons = false;
	String[] itemNames;
	byte[] itemIcons;
	GameScreen renderer = null;
	byte[] itemColors;
	private byte blinkTimer = 0;

	public final void setRenderer(GameScreen renderer) {
		this.renderer = renderer;
	}

	public ItemGrid(SceneManager queue) {
		super(queue);
		super.kind = (byte) 12;
	}

	public final void load(DataInputStream in) {
		try {
			super.load(in);
			// rowCount is compared with the cursor's flat cell index in the right-edge tests, not
			// with cursorRow.
			rowCount = (byte) in.readByte();
			columnCount = (byte) in.readByte();
			// Integer division, so a height of 100 with 20-pixel cells gives 5 rows; it uses the
			// height as it stands after super.load has run.
			visibleRows = (byte) (height / cellSize);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void paint(Graphics g, short offsetY) {
		if (items == null) {
			return;
		}
		scrollOffset = offsetY;
		// Called once per paint, so blinkTimer counts painted frames.
		tickBlink();
		byte startRow = 0;
		byte endRow = 0;

		byte displayCount;
		//包裹所需的总行
		if ((displayCount = (byte) GuiUtil.ceilDiv(items.length, columnCount)) > visibleRows) {
			if (cursorRow + 1 > visibleRows) {
				startRow = (byte) (cursorRow + 1 - visibleRows);
				endRow = (byte) (startRow + visibleRows);
			} else {
				startRow = 0;
				endRow = visibleRows;
			}
		} else {
			startRow = 0;
			endRow = displayCount;
		}

		int n;
		for (byte row = startRow; row < endRow; row++) { //显示包裹物品
			for (byte col = 0; col < columnCount; col++) {
				byte index;
				if ((index = (byte) (row * columnCount + col)) < items.length) {
					n = 0; //显示道具信息标志置0
					// n chooses between drawing the item and drawing an empty cell.
					if (visited == null) {
						if (items[index] != null) {
							n = 1; //显示道具信息标志置1
						} else {
							n = 0;
						}
					} else {
						if (items[index] == null) {
							visited[index] = true;
						}
						if (!visited[index]) {
							n = 1; //显示道具信息标志置1
						}
					}
					if (n != 0) { //显示道具信息
						//道具图片
						renderer.drawItem(
							super.left + col * cellSize + 2,
							top - offsetY + (row - startRow) * cellSize + 2,
							g,
							items[index]);

						if (itemColors != null) {
							g.setColor(GameConfig.tabColors[ (itemColors[col])]);
							g.drawRect(
								super.left + col * cellSize + 1, top - offsetY + 1, cellSize - 3, cellSize - 3);
						}
					} else {
						//道具底图
						renderer.drawDarkCell(super.left + col * cellSize, top - offsetY + (row - startRow) * cellSize, g);

						//角标
						if (showIcons) {
							renderer.drawIcon(
								super.left + col * cellSize + 2,
								top - offsetY + (row - startRow) * cellSize + 2,
								itemIcons[index],
								g);
						}

						if (itemColors != null) {
							g.setColor(GameConfig.tabColors[ (itemColors[col])]);
							g.drawRect(
								super.left + col * cellSize + 2, top - offsetY + 2, cellSize - 4, cellSize - 4);
							g.drawRect(
								super.left + col * cellSize + 1, top - offsetY + 1, cellSize - 4, cellSize - 4);
						}
					}

					// The highlight switches every two frames of screen.frameCounter between a box
					// inside the cell and one grown by 2 pixels on each side.
					if (cursorSlot != -1 && cursorIndex == index) { //显示该道具被选定动画
						g.setColor(0xffff00);
						if (screen.frameCounter % 4 < 2) {
							g.drawRect(
								super.left + col * cellSize, top - offsetY + (row - startRow) * cellSize, cellSize - 2, cellSize - 2);
						} else {
							g.drawRect(
								super.left + col * cellSize - 2, top - offsetY + (row - startRow) * cellSize - 2, cellSize - 2 + 4, cellSize - 2 + 4);
						}
					}
				} else {
					// Cells past the end of items in a short last row are drawn as light cells
					// only when showCursorFlag is set.
					if (showCursorFlag) {
						renderer.drawLightCell(super.left + col * cellSize, top - offsetY + (row - startRow) * cellSize, g);
					}
				}
			}
		}

		// The cursor box is placed by the cursor's row relative to startRow, so it moves with the
		// scrolled window.
		if (cursorVisible) {
			drawSelectionBox(
				super.left + cursorCol * cellSize, (cursorRow - startRow) * cellSize + top - offsetY, cellSize, cellSize, g);
		}
		// With no visited array the tooltip is tried for any cell in range; otherwise only for
		// cells not marked visited, and a null cell is marked first.
		if (cursorRow * columnCount + cursorCol < items.length) { //选定键中显示该物品矩形动画
			n = 0; //显示动画标志
			if (visited == null) {
				n = 1;
			} else {
				if (items[ (cursorRow * columnCount + cursorCol)] == null) {
					visited[ (cursorRow * columnCount + cursorCol)] = true;
				}
				if (!visited[ (cursorRow * columnCount + cursorCol)]) {
					n = 1;
				}
			}
			if (n != 0) { //显示动画
				this.drawSelectedTooltip(g, startRow);
			}

		}
	}

	/**
	 * Draws one cell to the right of the cursor and one row below it, and only while the blink is
	 * on and the cursor is shown; the name box appears only for an empty slot when showIcons is
	 * set.
	 */
	public final void drawSelectedTooltip(Graphics g, int startRow) {
		//文字框闪烁效果显示
		if (isBlinkOn() && cursorVisible) {
			 //显示该物品图片
			renderer.drawItemCell(
				items[cursorRow * columnCount +
				cursorCol],
				super.left + cursorCol * cellSize + cellSize,
				(cursorRow - startRow + 1) * cellSize + top -
				scrollOffset,
				g);
			if ( (items[ (cursorRow * columnCount +
						  cursorCol)] == null)) { //显示道具名称
				if (showIcons) {
					renderer.drawTextBox(
						this.itemNames[cursorRow * columnCount + cursorCol],
						super.left + cursorCol * cellSize + cellSize,
						(cursorRow - startRow + 1) * cellSize + top -
						scrollOffset,
						g,
						0xffc700);
				}
			}
		}
	}

	/**
	 * Direction codes are -1 up, -2 down, -3 left, -4 right; every move resets blinkTimer so the
	 * tooltip starts its cycle again.
	 */
	public final void moveCursor(int direction) {
		int rowTotal = GuiUtil.ceilDiv(items.length, columnCount);
		int length = items.length;
		if (direction == -1) { //上
			blinkTimer = 0;
			if (cursorRow != 0) {
				cursorRow--;
			} else if (cursorSlot == -1) {
				screen.selectElement(focusIndex, direction);
			}
		} else if (direction == -2) { //下
			blinkTimer = 0;
			if (cursorRow == rowTotal - 1) { //当前为最后一行
				if (cursorSlot == -1) {
					screen.selectElement(focusIndex, direction);
				}
			} else { //当前不是最后一行
				//下一行同列无格子时回到行首
				if (cursorCol + (cursorRow + 1) * columnCount >= length) {
					cursorCol = 0;
					cursorRow++; //可转入下一行

				} else if (cursorCol + (cursorRow + 1) * columnCount < length) {
					cursorRow++; //可转入下一行
				}
			}
		} else if (direction == -3) { //左
			blinkTimer = 0;
			if (cursorCol != 0) { //光标左移
				cursorCol--;
				return;
			}
			if (cursorSlot == -1) { //光标在第一列
				screen.selectElement(focusIndex, direction);
			}
			// After the handoff, unless the screen's pendingAction is -1000, the cursor wraps to
			// the last column of the row above; on row 0 it stays put.
			if (this.screen.pendingAction != -1000) {
				if (cursorRow > 0) {
					//光标移动到上一行行尾
					cursorRow--;
					cursorCol = (byte) (columnCount - 1);
				}
			}
		} else if (direction == -4) { //右
			blinkTimer = 0;
			if (cursorCol == columnCount - 1 || cursorIndexValue() == rowCount - 1) {
				//当前位置为该行行末或该包裹列末尾
				if (cursorSlot == -1) { //不在选定键上
					this.screen.selectElement(focusIndex, direction);
				}
				if (this.screen.pendingAction != -1000) {
					// Wraps to the next row's first cell only when that cell exists.
					if ( (cursorRow + 1) * columnCount < length) {
						//光标移动到下一行行首
						cursorRow++;
						cursorCol = 0;
					}
				}
			} else {
				// Steps right only into an existing cell, so a short last row stops the cursor at
				// its last item.
				if (cursorCol + 1 + cursorRow * columnCount < length) {
					cursorCol++; //光标右移
				}
			}
		}
	}

	/**
	 * Runs the same edge tests moveCursor uses for its handoffs, without moving the cursor or
	 * calling the screen.
	 */
	public final boolean isAtEdge(int direction) {
		int rowTotal = GuiUtil.ceilDiv(items.length, columnCount);
		boolean result = false;

		if (direction == -1) { //上
			if (cursorRow == 0) {
				result = true;
			} else {
				result = false;
			}
		} else if (direction == -2) { //下
			if (cursorRow == rowTotal - 1) {
				result = true;
			} else {
				result = false;
			}
		} else if (direction == -3) { //左
			if (cursorCol == 0) {
				result = true;
			} else {
				result = false;
			}
		} else if (direction == -4) { //右
			if (cursorCol == columnCount - 1 || cursorIndexValue() == rowCount - 1) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public final byte cursorIndexValue() {
		return (byte) (cursorRow * columnCount + cursorCol);
	}

	/** The cell under the cursor, as a number. */
	public final int readName() {
		return cursorIndexValue();
	}

	/**
	 * Returns null for an empty slot and throws if items has been cleared.
	 */
	public final Equipment selectedItem() {
		return items[cursorRow * columnCount + cursorCol];
	}

	public final void clearItems() {
		items = null;
	}

	public final void setCursorVisible(boolean cursorVisible) {
		this.cursorVisible = cursorVisible;
		// Showing the cursor restarts the blink so the tooltip appears at once.
		if (this.cursorVisible) {
			blinkTimer = 0;
		}
	}

	private void tickBlink() {
		// Stops at 42 so the byte never overflows while the cursor sits still.
		if (blinkTimer < 42) {
			blinkTimer++;
		}
	}

	/**
	 * After a reset the tooltip shows on paints 1 to 40, then stays hidden once the timer halts at
	 * 42; it is always on once the renderer reports the session ended.
	 */
	private boolean isBlinkOn() {
		if (this.renderer.isSessionEnded()) {
			return true;
		}

		boolean result = false;
		if (blinkTimer >= 1 && blinkTimer <= 40) {
			result = true;
		}
		return result;
	}

	public final void drawSelectionBox(int x, int y, int width, int height, Graphics g) {
		int segment = 3;

		g.setColor(0xff, 0xff, 0);
		// frameCounter % 6 swaps every three frames between an outer pair of yellow borders and an
		// inner pair, giving a pulsing box.
		if (screen.frameCounter % 6 < segment) {
			GuiUtil.drawBorder(x, y, width - 1, height - 1, 3, g);
			GuiUtil.drawBorder(x - 1, y - 1, width + 1, height + 1, 4, g);
		} else {
			GuiUtil.drawBorder(x + 2, y + 2, width - 5, height - 5, 4, g);
			GuiUtil.drawBorder(x + 1, y + 1, width - 3, height - 3, 3, g);
		}
	}
}
