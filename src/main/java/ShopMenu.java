/*
 * Drives one in-game list screen backed by server data. The screen has a paged list of 12-field
 * rows with an action menu, a detail card, an info panel and a confirm step. It also has a
 * two-option summary that leads into a navigable node tree, a two-field input form, and many small
 * packet send and reply-reader pairs. The fields `mode` and `subMode` pick which branch of the key
 * handlers and painters runs. `readList` fills `items`, and `readItemList` fills `rows` and
 * `cacheMap` together. Send methods put the network into `NET_SEND` and most readers start with
 * `NET_RECEIVE`. Each reader must consume fields in the exact order the reply packet carries them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu {

    /**
     * Owner of the player record, the shared packet writer and reader, the connection and the
     * message queue that every handler here writes to.
     */
    public GameController game;

    /**
     * Copied from `game.display` in the constructor; the menus, dialogs and shared painting
     * helpers are reached through it.
     */
    private GameCanvas2 canvas;

    /**
     * Looked up by `selectedKey` through `entriesByName` to find the current `GraphNode`; the tree
     * painters draw nothing while it is null.
     */
    public EntryTable table;

    /**
     * Top of the input form; `paintInput` starts its first row 10 pixels below it.
     */
    private short baseY = 25;

    /**
     * Filled by `readInfoBlock` and `readPartial` and shown by `buildAllRows` and `paintMenu`;
     * `clearState` sets it back to "".
     */
    public String name = "";

    /**
     * Copied from `game.player.shopDesc` by `readInfoBlock` and shown as the second label row.
     */
    public String info = "";

    /**
     * Read as a byte by the info readers and as a short by `readGroupInfo`; `paintPreview` and
     * `paintMenu` compare it with a tier derived from a node's `maxCount`.
     */
    public int level = 1;

    public int power;

    /**
     * Shown with a "人" suffix in the label rows.
     */
    public short count = 0;

    public int rank = 0;

    /**
     * Long text that `paint` wraps to width 156 and shows two lines at a time starting from
     * `textScroll`.
     */
    public String detail;

    /**
     * Each element is a `String[12]` built by `readList`. Index 0 is an id and 1 is a name. Index
     * 3 indexes `LookupTables.titles`. Index 6 indexes `LookupTables.stageNames`, is compared with
     * the rank, and is stepped by one on increment or decrement replies. Index 8 is a status whose
     * value 1 selects one of two labels, 9 is preformatted text, and 10 equal to 1 paints the row
     * white.
     */
    public Vector items = new Vector();

    /**
     * Zero-based page number; `requestPage` sends it as one byte, and it is shown as `pageIndex +
     * 1`.
     */
    private int pageIndex = 0;

    /**
     * Highest page index the server reported rather than a page total, so `changePage` stops when
     * `pageIndex` reaches it and the panel shows `pageCount + 1`.
     */
    private int pageCount = 0;

    /**
     * Built by `readItemList` as [id, name, amount, type, size] strings. `getId`, `getPower` and
     * `getCount` parse columns 0, 2 and 4.
     */
    public String[][] rows;

    /**
     * Maps the decimal string of each id in `rows` to its `CellData`; `sendLearn` requires the key
     * to be present.
     */
    private Hashtable cacheMap;

    private String pendingName = "";

    private String pendingNote = "";

    /**
     * Static and rebuilt on every `buildAllRows` call. Its length (seven) marks where the
     * per-entry level rows start in `tableRows`, and `handleKey` and `paint` rely on that offset.
     */
    public static String[][] labelRows;

    /**
     * Nine action entries. The position of each entry is the `choice` value that the mode 1 branch
     * of `handleKey` switches on.
     */
    private String[] actionLabels = new String[]{
	StringTable.getText((byte)1, 1351), StringTable.getText((byte)1, 1352), StringTable.getText((byte)1, 1353), StringTable.getText((byte)1, 1383), StringTable.getText((byte)1, 1372), StringTable.getText((byte)1, 1354), StringTable.getText((byte)1, 1355), StringTable.getText((byte)1, 1356), StringTable.getText((byte)1, 1357)
    };

    /**
     * Five sub-action entries. Positions 0 to 4 match the `detailChoice` cases in mode 4 of
     * `handleKey`.
     */
    private String[] subLabels = new String[]{
	StringTable.getText((byte)1, 1358), StringTable.getText((byte)1, 1359), StringTable.getText((byte)1, 1360), StringTable.getText((byte)1, 1361), StringTable.getText((byte)1, 1362)
    };

    /**
     * Screen state: 0 list, 1 action menu, 3 detail card, 4 sub-action menu, 5 info panel, 6
     * confirm prompt.
     */
    private int mode = 0;

    /**
     * Last menu result: -1 means nothing chosen yet and -2 means cancelled; otherwise it is an
     * index into `actionLabels`.
     */
    private short choice = 0;

    private short detailChoice = 0;

    /**
     * Index into `items` for the row under the list cursor; every per-row action and reply reader
     * targets this row.
     */
    public int cursor = 0;

    /**
     * Highlighted row in `tableRows`; values at or past `labelRows.length` point at level rows.
     */
    public int rowCursor;

    /**
     * Rebuilt by each `paint` call; mode 5 key handling reads its length, and leaving mode 5 sets
     * it to null.
     */
    public String[][] tableRows;

    /**
     * First wrapped detail line drawn; it only advances once `rowCursor` has reached the last
     * table row.
     */
    public int textScroll;

    /**
     * Set by `paint` only when `detail` is non-null; while it is null, up and down keys in mode 5
     * do nothing.
     */
    public String[] textLines;

    /**
     * Baseline of the points or power caption drawn under the tree.
     */
    private int detailY = 165;

    /**
     * 0 shows the summary with two options; 1 shows the navigable tree.
     */
    private int subMode = 0;

    /**
     * Highlighted summary option, 0 or 1; up and down wrap around between them.
     */
    private int flipFlag = 0;

    /**
     * Decimal id of the selected tree node; it is the key into both `table.entriesByName` and
     * `cacheMap`.
     */
    public String selectedKey;

    public GraphNode selectedNode = null;

    public String inputName = "";

    public String inputValue = "";

    /**
     * Selected input field: 0 for name, 1 for value.
     */
    private int optionCursor = 0;
    
    /**
     * Set by `readHeader`; `sendPage` echoes `targetId` and `targetIndex` back to the server.
     */
    public int targetId;
    
    private int targetIndex;
    
    public String targetName;
    
    public String targetNote;

    /**
     * Takes the canvas from the controller so that the two stay paired for the lifetime of this
     * object.
     */
    public ShopMenu(GameController gameController) { 
        this.game = gameController;
        canvas = gameController.display;
    }

    /**
     * Drops all info, tree and pending state and empties `game.cache`. Afterwards `table` and
     * `cacheMap` are null, so the tree painters skip drawing until new data arrives.
     */
    private void clearState() {
        name = "";
        level = 0;
        count = 0;
        power = 0;
        rank = 0;
        pendingName = "";
        pendingNote = "";
        rows = null;
        game.cache.clear();
        table = null;
        cacheMap = null;
        selectedKey = "";
        selectedNode = null;
    }

    /**
     * Returns the seven label/value rows followed by one "name, Lv.N" row per entry in `rows`. For
     * example, three entries give ten rows, and row 8 shows the second entry. With no `rows` it
     * returns `labelRows` itself.
     */
    private String[][] buildAllRows() {
	labelRows = new String[][]{
	    new String[]{ StringTable.getText((byte)1, 1387), name}, new String[]{ StringTable.getText((byte)1, 1349), info}, new String[]{ StringTable.getText((byte)1, 1388), new StringBuffer().append(level).append(StringTable.getText((byte)1, 634)).toString()}, new String[]{ StringTable.getText((byte)1, 1389), new StringBuffer().append(count).append("人").toString()}, new String[]{ StringTable.getText((byte)1, 1390), String.valueOf(power)}, new String[]{ StringTable.getText((byte)1, 1391), String.valueOf(rank)},
	    new String[]{StringTable.getText((byte)1, 1350), ""}
	};
	String[][] levelRows = this.buildLevelRows();
	if (levelRows == null) {
	    return labelRows;
	} else {
	    // The inner `[2]` arrays are only placeholders, because `arraycopy` replaces each slot
	    // with a reference to an existing row.
	    String[][] allRows = new String[labelRows.length + levelRows.length][2];
	    System.arraycopy(labelRows, 0, allRows, 0, labelRows.length);
	    System.arraycopy(levelRows, 0, allRows, labelRows.length, levelRows.length);
	    return allRows;
	}
    }

    public final int getId(int i) {
        return Integer.parseInt(this.rows[i][0]);
    }

    public final int getPower(int index) {
        return Integer.parseInt(this.rows[index][2]);
    }

    public final int getCount(int i) {
        return Integer.parseInt(this.rows[i][4]);
    }

    /**
     * Returns null before any item list has arrived. Otherwise the level text comes from column 2
     * of each row; for example, amount 7 becomes "Lv.7".
     */
    private String[][] buildLevelRows() {
        if (this.rows == null) {
            return null;
        }
        String[][] p = new String[this.rows.length][2];
        for (int i = 0; i < p.length; ++i) {
            p[i][0] = this.rows[i][1];
            p[i][1] = new StringBuffer().append("Lv.").append(this.getPower(i)).toString();
        }
        return p;
    }

    /**
     * True for any value below 2 except -1, so 0 and 1 pass while -1 and 2 fail. The result gates
     * menu colours and several actions.
     */
    private static boolean isSlotValid(int n) {
        return n != -1 && n < 2;
    }
    
    /**
     * Returns null when there are no items; callers that index the result straight away assume a
     * non-empty list.
     */
    private String[] getItem(int i) {
	if (this.isEmpty()) {
	    return null;
	} else {
	    return (String[])this.items.elementAt(i);
	}
    }

    /**
     * Column 6 must hold an index within `LookupTables.stageNames`.
     */
    private String getTypeName(int i) {
        int n = Integer.parseInt(this.getItem(i)[6]);
        return LookupTables.stageNames[n];
    }

    /**
     * Status 1 picks text (0, 8); every other value picks (0, 9).
     */
    private String getStatusName(int index) {
	int n;
	if ((n = Integer.parseInt(this.getItem(index)[8])) == 1) {
	    return StringTable.getText((byte)0, 8);
	} else {
	    return StringTable.getText((byte)0, 9);
	}
    }

    private boolean isEmpty() {
	return this.items == null || this.items.isEmpty();
    }

    /**
     * Only the id, name and description reach the player record; the level becomes 1 and power and
     * points become zero.
     */
    public final void setItemInfo(int shopId, int kind, int start, String shopName, String shopDesc, int extra) {
	this.level = 1;
	this.power = 0;
	this.game.player.shopId = shopId;
	this.game.player.shopName = shopName;
	this.game.player.shopDesc = shopDesc;
	this.game.player.shopPoints = 0;
    }

    /**
     * Clears the player's shop fields to -1 and empty strings, empties `items`, and switches the
     * controller to mode 10.
     */
    private void reset() {
	this.level = 0;
	this.power = 0;
	this.game.player.shopId = -1;
	this.game.player.shopName = "";
	this.game.player.shopDesc = "";
	this.game.player.shopPoints = 0;
        this.items.removeAllElements();
        this.game.setMode((byte) 10);
    }

    /**
     * Builds four display columns per item: name, type label, status label, and "(" + column 2 +
     * suffix". `readList` joins column 3 onto column 0 for the first table cell.
     */
    public final String[][] buildTable() {
	if (this.isEmpty()) {
	    return null;
	} else {
	    String[][] p = new String[this.items.size()][4];
	    for (int index = 0; index < p.length; ++index) {
		p[index][0] = this.getItem(index)[1];
		p[index][1] = this.getTypeName(index);
		p[index][2] = this.getStatusName(index);
		p[index][3] = new StringBuffer().append("(").append(this.getItem(index)[2]).append(StringTable.getText((byte)1, 1363)).toString();
	    }

	    return p;
	}
    }

    /**
     * Always passes true to the canvas, whatever `caption` holds.
     */
    private void changeState(byte code, boolean caption) { 
        canvas.changeState(code, true);
    }

    /**
     * Dispatches a key by `mode`. Key codes -1 and -2 move up and down, -3 and -4 move left and
     * right, -5 and -6 confirm, and -7 goes back.
     */
    public final void handleKey(int keyCode) {
	if (this.mode == 0) {
	    if (this.canvas.activeMenu != null) {
		// The active list component sees every key first, so it can scroll before the shared
		// cursor logic below runs.
		this.canvas.activeMenu.onKey(keyCode);
		switch (keyCode) {
		case -7:
		    this.cursor = 0;
		    this.pageIndex = 0;
		    this.canvas.activeMenu.release();
		    this.canvas.activeMenu = null;
                    // Closing the list resets cursor and page and releases the component before
                    // the canvas changes state.
                    this.changeState((byte)10, true);
		    break;
		case -6:
		case -5:
		    // The action menu opens only when there is at least one row, since every action reads
		    // `items[cursor]`.
		    if (!this.isEmpty()) {
			this.mode = 1;
			this.canvas.menu = new Menu(this.actionLabels);
			byte[] colors = new byte[this.actionLabels.length];

			for (int index = 0; index < colors.length; ++index) {
			    colors[index] = 0;
			}

			// When the rank fails `isSlotValid`, entries 0 and 5 get colour 5; the matching cases
			// below also refuse those actions for that rank.
			if (!isSlotValid(this.game.player.shopRank)) {
			    colors[0] = 5;
			    colors[5] = 5;
			}
			this.canvas.menu.setOptionColors(colors);
		    }
		    break;
		case -4:
		    this.changePage(1);
		    break;
		case -3:
		    this.changePage(0);
		    break;
		case -2:
		    // The bound is the item count minus one. For example, with 3 items the cursor stops at
		    // 2; with none, the limit is -1 and the cursor stays put.
		    if (this.cursor < (this.isEmpty() ? 0 : this.items.size()) - 1) {
			++this.cursor;
			return;
		    }
		    break;
		case -1:
		    if (this.cursor > 0) {
			--this.cursor;
			return;
		    }
		}
	    }
	} else if (this.mode == 1) {
	    if (this.canvas.menu != null) {
		this.canvas.menu.handleKey(keyCode);
		// The result is taken after the key is handled; -1 means the menu is still open and -2
		// means it was cancelled.
		this.choice = this.canvas.menu.takeResult();
                if (this.choice != -1) {
                    if (this.choice != -2) {
                        if (this.isEmpty()) {
                            return;
                        }

                        switch (this.choice) {
                        case 0:
                            // Inside case 0 the second test is always false, so the rank alone
                            // decides between the refusal message and dialog 12.
                            if (!isSlotValid(this.game.player.shopRank) || this.choice != 0) {
                                this.game.addLine(StringTable.getText((byte)1, 1370));
                            } else {
                                this.canvas.openDialog(12, false, null, 0);
                            }
                            break;
                        case 1:
                            String code = this.getItem(this.cursor)[1];
                            // Acting on your own row shows a message instead of opening dialog 2.
                            if (this.game.player.name.equals(code)) {
                                this.game.addLine(StringTable.getText((byte)1, 1374));
                            } else {
                                this.canvas.openDialog(2, false, code, 2);
                            }
                            break;
                        case 2:
                            // The name comes from `game.currentScreen`'s row at the same cursor,
                            // not from this object's `items`.
                            String member = this.game.currentScreen.getItem(this.cursor)[1];
                            if (this.game.player.name.equals(member)) {
                                this.game.addLine(StringTable.getText((byte)1, 1365));
                            } else {
                                this.game.showPlayer(member);
                            }
                            break;
                        case 3:
                            this.mode = 3;
                            break;
                        case 4:
                            // Sends packet 252 before switching to the info panel; the panel is
                            // filled in when the reply is read.
                            this.sendFinish();
                            this.mode = 5;
                            break;
                        case 5: 
                            if (!isSlotValid(this.game.player.shopRank)) {
                                this.game.addLine(StringTable.getText((byte)1, 1370));
                                break;
                            }
                            this.canvas.menu = new Menu(this.subLabels);
                            this.mode = 4;
                            break;
                        case 6:
                            this.mode = 6;
                            // Canvas state 1 is the pending-confirmation flag that mode 6 key
                            // handling and `paintPanel` check.
                            this.canvas.state = 1;
                            break;
                        case 7:
                            this.choice = 0;
                            this.mode = 0;
                            this.game.sendAnswer(true, this.game.currentScreen.getItem(this.cursor)[1]);
                            break;
                        case 8:
                            this.choice = 0;
                            this.mode = 0;
                            this.game.sendFlaggedText(true, this.game.currentScreen.getItem(this.cursor)[1]);
                            break;
                        case 9:
                            this.choice = 0;
                            this.mode = 0;
                        }
                    } else {
                        this.choice = 0;
                        this.mode = 0;
                    }
                }
		// Clears the result after every key so that the same choice is not handled again on the
		// next press.
		this.canvas.menu.clearResult();
	    }
	} else if (this.mode == 3) {
            switch (keyCode) {
	    case -7:
		this.mode = 1;
	    }
	} else if (this.mode == 4) {
	    // Mode 4 does no null check on the menu, because the mode is only entered right after one
	    // is assigned.
	    this.canvas.menu.handleKey(keyCode);
	    this.detailChoice = this.canvas.menu.takeResult();

	    if (this.detailChoice != -1) {
		if (this.detailChoice == -2) {
		    this.detailChoice = 0;
		    this.mode = 1;
		    // Going back rebuilds the main action menu, because `canvas.menu` held the sub-menu.
		    this.canvas.menu = new Menu(this.actionLabels);
		} else {
		    String[] row = this.getItem(this.cursor);
		    int distance;
		    int statusId;
                    
		    switch (this.detailChoice) {
		    case 0:
			// Cases 0 to 2 differ only in packet number (296, 100, 101). Each sends the selected
			// row's id from column 0 as an int.
			statusId = Integer.parseInt(this.getItem(this.cursor)[0]);
			this.enterMode(GameController.NET_SEND);
			this.game.writer.rewind();
			this.game.writer.writeInt(statusId);
			this.game.connection.send(296, this.game.writer.toByteArray());
			break;
		    case 1:
			statusId = Integer.parseInt(this.getItem(this.cursor)[0]);
			this.enterMode(GameController.NET_SEND);
			this.game.writer.rewind();
			this.game.writer.writeInt(statusId);
			this.game.connection.send(100, this.game.writer.toByteArray());
			break;
		    case 2:
			statusId = Integer.parseInt(this.getItem(this.cursor)[0]);
			this.enterMode(GameController.NET_SEND);
			this.game.writer.rewind();
			this.game.writer.writeInt(statusId);
			this.game.connection.send(101, this.game.writer.toByteArray());
			break;
		    case 3:
			// Refused when the rank is at least column 6's value. For example, rank 1 with value 1
			// is refused and rank 0 is allowed. If allowed, an action tagged 102 is queued; 102 is
			// the number `requestItemA` sends.
			distance = Integer.parseInt(row[6]);
			if (this.game.player.shopRank >= distance) {
			    this.game.addLine(StringTable.getText((byte)1, 1370));
			} else {
			    this.game.addAction(StringTable.getText((byte)1, 1366), 102);
			}
			break;
		    case 4:
			// Needs rank 0 and a row whose id differs from the player's own; the queued action is
			// tagged 276, the packet `requestItemB` sends.
			if (this.game.player.shopRank > 0) {
			    this.game.addLine(StringTable.getText((byte)1, 1370));
			} else if (this.game.player.idString.equals(row[0])) {
			    this.game.addLine(StringTable.getText((byte)1, 1367));
			} else {
			    this.game.addAction(new StringBuffer().append(StringTable.getText((byte)1, 1368)).append(row[1]).append(StringTable.getText((byte)1, 1369)).toString(), 276);
			}
			break;
		    case 5:
			this.detailChoice = 0;
			this.mode = 1;
			this.canvas.menu = new Menu(this.actionLabels);
		    }
		}
	    }

	    this.canvas.menu.clearResult();
	} else if (this.mode == 5) {
	    // While the message list is open, keys only move `GameCanvas2.theme` within 0 to size-1 or
	    // close the list; nothing below runs.
	    if (this.game.listVisible) {
		switch (keyCode) {
		case -7:
		    GameCanvas2.theme = 0;
		    this.game.listVisible = false;
		    return;
		case -2:
		    if (GameCanvas2.theme < this.game.listLines.size() - 1) {
			++GameCanvas2.theme;
		    }
		    return;
		case -1:
		    if (GameCanvas2.theme > 0) {
			--GameCanvas2.theme;
		    }
		    return;
		default:
		    return;
		}
	    }

            switch (keyCode) {
	    case -7:
		this.rowCursor = 0;
		this.mode = 1;
		this.tableRows = null;
		return;
	    case -6:
	    case -5:
		// In canvas mode 47 the confirm keys are ignored, and `paint` hides the matching
		// bottom-bar label.
		if (this.game.display.mode2 == 47) {
		    return;
		}

                if (!isSlotValid(this.game.player.shopRank)) {
                    this.game.addLine(StringTable.getText((byte)1, 1370));
                    break;
                }

                this.canvas.openDialog(10, false, null, 0);
                break;
	    case -2:
		if (this.textLines == null) {
		    return;
                }
                
		// Down first walks `rowCursor` to the last table row, then scrolls the detail text. For
		// example, with 10 rows and 5 text lines, presses move the cursor to row 9 and then
		// `textScroll` up to 4.
		if (this.rowCursor < this.tableRows.length - 1) {
		    ++this.rowCursor;
		} else {
		    if (this.textScroll >= this.textLines.length - 1) {
			return;
		    }

		    ++this.textScroll;
		}
		break;
	    case -1:
		if (this.textLines == null) {
		    return;
                }
                
		if (this.textScroll > 0) {
		    --this.textScroll;
		} else {
		    if (this.rowCursor <= 0) {
			return;
		    }
		    
                    --this.rowCursor;
		}
		break;
	    default:
		if (keyCode == '0') {
		    int index;
		    // Only level rows map to an entry; for example, `rowCursor` 8 with 7 label rows
		    // selects `rows[1]`, while label rows return early.
		    if ((index = this.rowCursor - labelRows.length) < 0) {
			return;
		    }

		    int itemId = this.getId(index);
		    int itemCount = this.getCount(index);
		    // Requests data for the entry id with range 1, then records its size column both as
		    // status 5 and as `game.amount`.
		    this.game.sendShortRange((short)itemId, (short)1);
		    this.game.addStatus((byte)5, (short)itemCount);
		    this.game.amount = itemCount;
		}
	    }
    
	} else if (this.mode == 6) {
	    switch (keyCode) {
	    case -6:
	    case -5:
		if (this.canvas.state != 1) {
		    return;
		}

		// Confirming queues an action tagged 105, the packet `sendRemove` sends, and clears the
		// pending flag.
		this.game.addAction(StringTable.getText((byte)1, 1364), 105);
		this.canvas.state = 0;
		break;
	    case -7:
		if (this.canvas.state == 1) {
		    this.canvas.state = 0;
                }

		break;
	    default:
		// Keys other than confirm and back leave mode 6 unchanged; the two handled keys fall
		// through to return to mode 1.
		return;
	    }

	    this.mode = 1;
	}
    }

    /**
     * Direction 0 moves back and 1 moves forward, clamped to 0..`pageCount`. The new index is
     * stored before `requestPage` reads it, and the cursor goes back to the top.
     */
    private void changePage(int direction) {
	if (direction == 0) {
	    if (this.pageIndex <= 0) {
		return;
	    }

	    --this.pageIndex;
	    this.requestPage();
	    this.cursor = 0;
	} else if (direction == 1) {
	    if (this.pageIndex >= this.pageCount) {
		return;
	    }

	    ++this.pageIndex;
	    this.requestPage();
	    this.cursor = 0;
        }
    }

    /**
     * Draws the info panel. The top half is a scrollable table of label rows and level rows; the
     * bottom half shows two lines of wrapped detail text.
     */
    public final void paint(Graphics graphics) {
	GameCanvas2.paintPanel(StringTable.getText((byte)1, 1372), graphics, 0, 0, 176, 108);
	this.tableRows = this.buildAllRows();
	// Visible rows fit 70 pixels minus one; for example, `lineHeight` 14 gives 70/14-1 = 4 rows.
	byte lineCount = (byte)(70 / GameConfig.lineHeight - 1);
	// header rows are marked with -1, skill rows carry their counts
	short[] rowCounts = new short[this.buildAllRows().length];
	for (int index = 0; index < labelRows.length; ++index) {
	    rowCounts[index] = -1;
	}
	if (this.rows != null) {
	    for (int index = 0; index < this.rows.length; ++index) {
		rowCounts[index + labelRows.length] = (short)this.getCount(index);
	    }
	}
	this.canvas.paintRows(graphics, (short)0, (short)30, (byte)this.rowCursor, lineCount, true, this.tableRows, null, 80, rowCounts);
	GameCanvas2.paintScrollBar(this.tableRows.length, lineCount, this.rowCursor, 171, 33, 64, graphics);
	GameCanvas2.paintPanel(StringTable.getText((byte)1, 1373), graphics, 0, 108, 176, 79);
	if (this.detail != null) {
	    this.textLines = GuiUtil.wrapText(this.detail, 156, GameConfig.defaultFont);
	    int lineTotal = this.textLines.length;
	    // At most two lines are shown; for example, 5 wrapped lines with `textScroll` 4 clamp
	    // `end` to 5 and draw one line.
	    int end = this.textScroll + 2;
	    if (end > lineTotal) {
		end = lineTotal;
	    }

	    for (int line = this.textScroll; line < end; ++line) {
		int lineY = 138 + GameConfig.lineHeight * (line - this.textScroll);
		GuiUtil.drawTextWithShadow(this.textLines[line], 10, lineY, GameConfig.anchorTop, 0, 16762624, graphics);
	    }

	    GameCanvas2.paintScrollBar(lineTotal, 2, this.textScroll, 171, 140, 36, graphics);
	}

	if (this.game.listVisible) {
	    this.canvas.vectorListPaint((short)0, (short)0, (short)176, (short)208, this.game.listLines, graphics, this.game.listColors, GameCanvas2.theme, this.game.amount, true);
	}

	if (this.game.display.mode2 != 47) {
	    GuiUtil.drawBottomBar(StringTable.getText((byte)1, 1371), StringTable.getText((byte)0, 1), graphics);
	} else {
	    GuiUtil.drawBottomBar(null, StringTable.getText((byte)0, 1), graphics);
	}

	// The caption box appears only while the cursor is on a level row.
	if (this.rowCursor > labelRows.length - 1) {
	    GameCanvas2.drawCaptionBox(this.canvas.caption4, graphics);
	}
    }

    /**
     * Sends packet 102 with the row's id from column 0 as an int; `getItem` must not return null
     * here.
     */
    public final void requestItemA(int index) {
	int shopId = Integer.parseInt(this.getItem(index)[0]);
	this.enterMode(GameController.NET_SEND);
	this.game.writer.rewind();
	this.game.writer.writeInt(shopId);
	this.game.connection.send(102, this.game.writer.toByteArray());
    }

    /**
     * Same as `requestItemA` but with packet 276.
     */
    public final void requestItemB(int index) {
	int shopId = Integer.parseInt(this.getItem(index)[0]);
	this.enterMode(GameController.NET_SEND);
	this.game.writer.rewind();
	this.game.writer.writeInt(shopId);
	this.game.connection.send(276, this.game.writer.toByteArray());
    }

    /**
     * Paints the list screen: a title, then, when rows exist, the list body, the page counter, and
     * the overlay for the current `mode`.
     */
    public final void paintPanel(SceneManager manager, Menu menu, Graphics graphics) {
        short lineHeight = GuiUtil.panelY;
        int height = 187 - lineHeight;
        String shopName = "";
        // The bracketed shop name is prefixed only when `shopName` is not the empty literal.
        if (this.game.player.shopName != "") {
            shopName = new StringBuffer().append("[").append(this.game.player.shopName).append("]").toString();
        }
        GameCanvas2.paintTitleBar((new StringBuffer()).append(shopName).append(StringTable.getText((byte)1, 1375)).toString(), graphics);
        if (this.isEmpty()) {
            return;
        }
        GuiUtil.drawPanelBox(0, lineHeight, 176, height, 0, graphics);
        if (manager == null) {
            return;
        }
        manager.paint(graphics);
        GuiUtil.drawBottomBar(StringTable.getText((byte)1, 1664), StringTable.getText((byte)0, 1), graphics);
        graphics.setColor(16762624);
        // Draws "page/pages" from zero-based values; for example, `pageIndex` 0 and `pageCount` 2
        // show 1 and 3 with a slash line between them.
        GuiUtil.drawNumber(78, 178, this.pageIndex + 1, graphics);
        GuiUtil.drawNumber(98, 178, this.pageCount + 1, graphics);
        graphics.setColor(Palette2.COLORS[2]);
        graphics.drawLine(88, 183, 93, 178);
        if (this.mode == 1) {
            if (menu == null) {
                return;
            }
            menu.paint(graphics);
        } else if (this.mode == 3) {
            this.paintDetails(graphics);
        } else {
            if (this.mode == 4) {
                if (menu == null) {
                    return;
                }
                menu.paint(graphics);
                return;
            }
            if (this.mode == 5) {
                // Mode 5 reuses the full info panel painter on top of the list.
                this.paint(graphics);
            } else if (this.mode == 6 && this.canvas.state == 1) {
                GuiUtil.drawButtons(graphics, StringTable.getText((byte)1, 1376), (byte)3);
            }
        }
    }

    /**
     * Draws a centred card of nine label/value pairs for the row under the cursor, taking columns
     * 1 to 5, 7, 9 and 11 plus the stage name from column 6.
     */
    private void paintDetails(Graphics graphics) {
        String[] row;
        if ((row = this.getItem(this.cursor)) == null) {
            return;
        }
        String[][] details = new String[][]{new String[]{StringTable.getText((byte)1, 1661), this.getItem(this.cursor)[1]}, new String[]{StringTable.getText((byte)1, 1377), this.getItem(this.cursor)[2]}, new String[]{StringTable.getText((byte)1, 1686), LookupTables.titles[Integer.parseInt(this.getItem(this.cursor)[3])]}, new String[]{StringTable.getText((byte)1, 1378), this.getItem(this.cursor)[4]}, new String[]{StringTable.getText((byte)1, 1379), this.getItem(this.cursor)[5]}, new String[]{StringTable.getText((byte)1, 1404), this.getTypeName(this.cursor)}, new String[]{StringTable.getText((byte)1, 1380), row[7]}, new String[]{StringTable.getText((byte)1, 1381), this.getItem(this.cursor)[9]}, new String[]{StringTable.getText((byte)1, 1382), row[11]}
        };
        // Card height is 40 plus one line per pair and it is centred on y 104. For example,
        // `lineHeight` 14 gives height 166 and top 104-83 = 21.
        int y = 40 + details.length * GameConfig.lineHeight;
        int paintY = 104 - y / 2;
        GameCanvas2.paintPanel(StringTable.getText((byte)1, 1383), graphics, 10, paintY, 156, y);

        for (int i = 0; i < details.length; ++i) {
            int x = 30;
            for (int j = 0; j < 2; ++j) {
                GuiUtil.drawTextWithShadow(details[i][j], x, paintY + 25, GameConfig.anchorTop, -1, 16762624, graphics);
                // The last two pairs place their value 70 pixels after the label instead of 40,
                // leaving room for wider labels.
                if (i == details.length - 1 || i == details.length - 2) {
                    x += 70;
                } else {
                    x += 40;
                }
            }
            paintY += GameConfig.lineHeight;
        }
    }

    /**
     * Key handler for the tree view opened from outside. Back leaves to state 17 and wipes state,
     * confirm learns the selected node, and other keys navigate.
     */
    public final void handleSelect(int i) {
        if (this.game.listVisible) {
            this.canvas.dismissList();
        } else if (i == -7) {
            this.changeState((byte)17, true);
            this.clearState();
        } else {
            if (i != -6 && i != -5) {
                this.handleNav(i);
            } else {
                CellData cell;
                // Checks the cache first because `sendLearn` reads the cached entry's type and
                // needs it present.
                if ((cell = (CellData)this.cacheMap.get(this.selectedKey)) == null) {
                    this.game.addLine(StringTable.getText((byte)1, 1384));
                } else {
                    this.sendLearn(this.selectedKey, (byte)0);
                }
            }
        }
    }

    /**
     * Draws the tree, capped at the player's level, plus a points caption. When the list overlay
     * is open, it also rewrites the line that starts with text 1396.
     */
    public final void paintPreview(Graphics p) {
	if (this.table != null && this.cacheMap != null) {
	    this.canvas.paintTechTree(p, this.table, this.cacheMap, this.selectedKey, this.game.player.level);
	    GuiUtil.drawTextWithShadow((new StringBuffer()).append(StringTable.getText((byte)1, 1385)).append(this.game.player.shopPoints).toString(), 5, this.detailY, GameConfig.anchorTop, -1, 16777215, p);
	    if (this.canvas.state == 0) {
		if (this.canvas.isIdleActive()) {
		    // Icon position is derived from the node's grid cell: x = category*20+18, y =
		    // flags*20+50.
		    GameCanvas2.drawIconWithBackground(this.selectedNode.title, this.selectedNode.category * 20 + 20 - 2, this.selectedNode.flags * 20 + 30 + 20, p, 16762624);
		}

		if (this.game.listVisible) {
		    if (this.game.listLines != null && !this.game.listLines.isEmpty()) {
			int index = this.indexOfName(StringTable.getText((byte)1, 1396));
			if (index != -1) {
			    // Tier is (`maxCount`-1)/10; for example, `maxCount` 25 gives tier 2. That line is
			    // coloured `palette[1]` when this object's level is below the tier.
			    int tier = (this.selectedNode.maxCount - 1) / 10;
			    this.game.listLines.setElementAt((new StringBuffer()).append(StringTable.getText((byte)1, 1397)).append(tier).toString(), index);
			    this.game.listColors.elementAt(index);
			    if (this.level < tier) {
				Integer color = new Integer(GameConfig.palette[1]);
				this.game.listColors.setElementAt(color, index);
			    }

			    // The requirement line is coloured `palette[1]` while the player's level is below
			    // `maxCount`, and `palette[0]` otherwise.
			    if (this.game.player.level < this.selectedNode.maxCount) {
				this.game.addText((new StringBuffer()).append(StringTable.getText((byte)1, 1386)).append(this.selectedNode.maxCount).toString(), GameConfig.palette[1]);
			    } else {
				this.game.addText((new StringBuffer()).append(StringTable.getText((byte)1, 1386)).append(this.selectedNode.maxCount).toString(), GameConfig.palette[0]);
			    }
			}
		    }

		    this.canvas.vectorListPaint((short)0, (short)0, (short)176, (short)208, this.game.listLines, p, this.game.listColors, GameCanvas2.theme, this.game.amount, true);
		}
	    }
	}
    }

    /**
     * Key handler for the summary and tree modes. In `subMode` 0 the two options wrap; in
     * `subMode` 1 the keys navigate nodes or upgrade the selected one.
     */
    public final void handleMenuKey(int keyCode) {
	if (this.subMode == 0) {
	    String[] menuItems = new String[]{StringTable.getText((byte)1, 1393), StringTable.getText((byte)1, 1394)};
	    switch (keyCode) {
	    case -7:
		this.subMode = 0;
		this.flipFlag = 0;
                changeState((byte)17, true);
		this.clearState();
                break;
	    case -6:
	    case -5:
		// Option 0 sends an empty packet 225, sets controller level 14 and moves to the tree;
		// option 1 sends option byte 0 as packet 226.
		if (this.flipFlag == 0) {
		    this.enterMode(GameController.NET_SEND);
		    this.game.writer.rewind();
		    this.game.connection.send(225, this.game.writer.toByteArray());
		    this.game.setLevel((short)14);
		    this.subMode = 1;
		    return;
		}

		if (this.flipFlag != 1) {
		    return;
		}

		this.sendOption((byte)0);
		break;
	    case -2:
		if (this.flipFlag < menuItems.length - 1) {
		    ++this.flipFlag;
		} else {
		    this.flipFlag = 0;
		}

		return;
	    case -1:
		if (this.flipFlag > 0) {
		    --this.flipFlag;
		} else {
		    this.flipFlag = menuItems.length - 1;
		}

		return;
	    }
	} else if (this.subMode == 1) {
	    if (this.game.listVisible) {
		this.canvas.dismissList();
	    } else if (keyCode == -7) {
		this.subMode = 0;
	    } else if (keyCode == -6 || keyCode == -5) {
		this.sendUpgrade(this.selectedKey, (byte)0);
	    } else {
		this.handleNav(keyCode);
	    }
	}
    }

    /**
     * Paints the summary when `subMode` is 0 and the player belongs to a shop (`shopId` is not
     * -1), or the tree when `subMode` is 1 and its data is loaded.
     */
    public final void paintMenu(Graphics p) {
        int index;
        int x;
        if (this.subMode == 0) {
            if (this.game.player.shopId != -1) {
                int y = 35;
                String[][] labels = new String[][]{new String[]{StringTable.getText((byte)1, 1387), this.name}, new String[]{StringTable.getText((byte)1, 1388), String.valueOf(this.level)}, new String[]{StringTable.getText((byte)1, 1389), String.valueOf(this.count)}, new String[]{StringTable.getText((byte)1, 1390), String.valueOf(this.power)}, new String[]{StringTable.getText((byte)1, 1391), String.valueOf(this.rank)}
                };
                String[] menuItems;
                GameCanvas2.paintTitleBar(StringTable.getText((byte)1, 1392), p);
                GuiUtil.drawPanelBox(0, 25, 176, 120, 0, p);

                for(index = 0; index < labels.length; ++index) {
                    x = 20;

                    for(int j = 0; j < 2; ++j) {
                        GuiUtil.drawTextWithShadow(labels[index][j], x, y, GameConfig.anchorTop, -1, 16762624, p);
                        // Values sit 90 pixels right of their labels at x 20, and rows advance by
                        // `lineHeight` + 2.
                        x += 90;
                    }

                    y += GameConfig.lineHeight + 2;
                }

                y = 145;
                GuiUtil.drawPanelBox(0, 145, 176, 63, 0, p);
                y += 10;
                menuItems = new String[]{StringTable.getText((byte)1, 1393), StringTable.getText((byte)1, 1394)};

                for(index = 0; index < menuItems.length; ++index) {
                    p.setColor(7753216);
                    if (index == this.flipFlag) {
                        p.fillRect(10, y - 4, 156, 25);
                    }

                    GuiUtil.drawTextWithShadow(menuItems[index], 20, y, GameConfig.anchorTop, -1, 16762624, p);
                    y += 25;
                }

                GuiUtil.drawBottomBar(StringTable.getText((byte)0, 0), StringTable.getText((byte)0, 1), p);
                return;
            }
        } else if (this.subMode == 1 && this.table != null && this.cacheMap != null) {
            // The tree cap is (`currentScreen.level`+1)*10; for example, level 2 allows nodes up
            // to 30.
            this.canvas.paintTechTree(p, this.table, this.cacheMap, this.selectedKey, (short)((this.game.currentScreen.level + 1) * 10));
            GuiUtil.drawTextWithShadow((new StringBuffer()).append(StringTable.getText((byte)1, 1395)).append(this.power).toString(), 5, this.detailY, GameConfig.anchorTop, -1, 16777215, p);
            if (this.canvas.state == 0) {
                if (this.canvas.isIdleActive()) {
                    GameCanvas2.drawIconWithBackground(this.selectedNode.title, this.selectedNode.category * 20 + 20 - 2, this.selectedNode.flags * 20 + 30 + 20, p, 16762624);
                }

                if (this.game.listVisible) {
                    if (this.game.listLines != null && !this.game.listLines.isEmpty()) {
                        index = this.indexOfName(StringTable.getText((byte)1, 1396));
                        if (index != -1) {
                            x = (this.selectedNode.maxCount - 1) / 10;
                            this.game.listLines.setElementAt((new StringBuffer()).append(StringTable.getText((byte)1, 1397)).append(x).toString(), index);
                            this.game.listColors.elementAt(index);
                            if (this.level < x) {
                                Integer color = new Integer(GameConfig.palette[1]);
                                this.game.listColors.setElementAt(color, index);
                            }
                        }
                    }

                    this.canvas.vectorListPaint((short)0, (short)0, (short)176, (short)208, this.game.listLines, p, this.game.listColors, GameCanvas2.theme, this.game.amount, true);
                }
            }
        }

    }

    /**
     * Moves the selection along the node's links: up uses `stats[0]`, right `stats[1]`, down
     * `stats[2]` and left `stats[3]`, and -1 means no neighbour in that direction.
     */
    private void handleNav(int keyCode) {
	if (keyCode == -1) {
	    if (this.selectedNode.stats[0] != -1) {
		this.selectedKey = String.valueOf(this.selectedNode.stats[0]);
	    }
	} else if (keyCode == -2) {
	    if (this.selectedNode.stats[2] != -1) {
		this.selectedKey = String.valueOf(this.selectedNode.stats[2]);
	    }
	} else if (keyCode == -3) {
	    if (this.selectedNode.stats[3] != -1) {
		this.selectedKey = String.valueOf(this.selectedNode.stats[3]);
	    }
	} else if (keyCode == -4) {
	    if (this.selectedNode.stats[1] != -1) {
		this.selectedKey = String.valueOf(this.selectedNode.stats[1]);
	    }
	} else if (keyCode == 48) {
	    CellData cell = (CellData)this.cacheMap.get(this.selectedKey);
	    this.selectedNode = (GraphNode)this.table.entriesByName.get(this.selectedKey);
	    if (cell != null) {
		// `Short.parseShort` requires the key to fit in a short.
		this.game.sendShortRange(Short.parseShort(this.selectedKey), (short)cell.type);
	    } else {
		this.game.sendShortRange(Short.parseShort(this.selectedKey), (short)1);
	    }
	    this.game.listKey = selectedKey;
	    this.game.listTitle = selectedNode.title;
	    this.game.amount = selectedNode.amount;
	    this.game.listOffset = 0;
	    GameCanvas2.theme = 0;
	}

	// The node is re-fetched after every key, so `selectedNode` always matches `selectedKey`
	// before the canvas refreshes.
	this.selectedNode = (GraphNode)this.table.entriesByName.get(this.selectedKey);
	this.canvas.refreshSelection();
    }

    /**
     * Returns the first list line that is strictly longer than `name` and begins with it, or -1.
     * For example, "Lv:3" matches "Lv:" but "Lv:" alone does not.
     */
    private int indexOfName(String name) {
	for(int i = 0; i < this.game.listLines.size(); ++i) {
	    String entry;
	    if ((entry = (String)this.game.listLines.elementAt(i)).length() > name.length() && entry.substring(0, name.length()).endsWith(name)) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Key handler for the two-field form. Back clears and leaves, -6 submits, up and down pick a
     * field, and '#' (35) opens the editor for it.
     */
    public final void handleInput(int keyCode) {
        String[] menuItems = new String[]{StringTable.getText((byte)1, 1661), StringTable.getText((byte)1, 1399)};
        switch (keyCode) {
            case -7:
                this.mode = 0;
                this.changeState((byte)17, true);
                this.inputName = "";
                this.inputValue = "";
                return;
            case -6:
                // Submits only when both fields are non-empty, sending them as two strings in
                // packet 96, then clears them and leaves.
                if (!"".equals(this.inputName) && !"".equals(this.inputValue)) {
                    String name = this.inputName;
                    String value = this.inputValue;
                    this.enterMode(GameController.NET_SEND);
                    this.game.writer.rewind();
                    this.game.writer.writeString(name);
                    this.game.writer.writeString(value);
                    this.game.connection.send(96, this.game.writer.toByteArray());
                    this.mode = 0;
                    this.inputName = "";
                    this.inputValue = "";
                    this.changeState((byte)17, true);
                }
                break;
            case -2:
                if (this.optionCursor < menuItems.length - 1) {
                    ++this.optionCursor;
                    return;
                }
                break;
            case -1:
                if (this.optionCursor > 0) {
                    --this.optionCursor;
                    return;
                }
                break;
            case 35:
                if (this.optionCursor == 0) {
                    this.canvas.openDialog(13, false, null, 0);
                } else if (this.optionCursor == 1) {
                    this.canvas.openDialog(14, false, null, 0);
                }
        }
    }

    public final void paintInput(Graphics p) {
        GameCanvas2.paintTitleBar(StringTable.getText((byte)1, 1398), p);
        String[] suffixes = new String[]{"", ""};
        // First row at `baseY`+10; each field row is 25 pixels below the previous one.
        int y = (int)(this.baseY + 10);
        String[] menuItems = new String[]{StringTable.getText((byte)1, 1661), StringTable.getText((byte)1, 1399)};

        int index;
        for(index = 0; index < menuItems.length; ++index) {
            p.setColor(7753216);
            if (index == this.optionCursor) {
                p.fillRect(10, y - 4, 156, 25);
            }

            GuiUtil.drawTextWithShadow(menuItems[index], 10 + 1, y, GameConfig.anchorTop, -1, 16762624, p);
            int paintWidth;
            String text;
            if (index == 0) {
                // The name box width is `GameConfig.maxLevel`-15; the value box is a fixed 40.
                paintWidth = GameConfig.maxLevel - 15;
                text = this.inputName;
            } else {
                paintWidth = 40;
                text = this.inputValue;
            }

            GuiUtil.drawLabelBox(p, text, 10 + 40, y - 2, paintWidth, GameConfig.fontHeight + 4, 0, 3);
            GuiUtil.drawTextWithShadow(suffixes[index], 10 + 40 + paintWidth + 5, y, GameConfig.anchorTop, -1, 16762624, p);
            y += 25;
        }

        GuiUtil.drawWrappedText(StringTable.getText((byte)1, 1400), 20, y, 16777215, p);
        GuiUtil.drawBottomBar(StringTable.getText((byte)1, 1665), StringTable.getText((byte)0, 1), p);
        GuiUtil.drawHint(StringTable.getText((byte)1, 1401), p);
    }

    /**
     * Routes every send and receive through the controller's network state.
     */
    private void enterMode(byte statusCode) {
	this.game.setNetState(statusCode);
    }

    private void showMessage(String text) {
	this.game.addLine(text);
    }

    /**
     * On result 1, reads the id, name, description and a long gold value in that order, then
     * stores them. Otherwise it shows the server's error string.
     */
    public final void readDetail() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    int id = this.game.reader.readInt();
	    String shopName = this.game.reader.readString();
	    String shopDesc = this.game.reader.readString();
	    long gold = this.game.reader.readLong();
	    this.setItemInfo(id, 1, 0, shopName, shopDesc, 0);
	    this.game.player.gold = gold;
	    this.showMessage(StringTable.getText((byte)1, 1402));
	} else {
	    this.showMessage(this.game.reader.readString());
	}
    }

    /**
     * Refuses and shows a message when the player's description is the empty literal. Otherwise
     * sends `pageIndex` as one byte in packet 99 and returns the connection's result.
     */
    public final boolean requestPage() {
        if (this.game.player.shopDesc == "") {
            this.showMessage(StringTable.getText((byte)1, 1403));
            return false;
        } else {
            this.enterMode(GameController.NET_SEND);
            this.game.writer.rewind();
            this.game.writer.writeByte((byte)this.pageIndex);
            return this.game.connection.send(99, this.game.writer.toByteArray());
        }
    }
    
    /**
     * A count of zero means no list, which resets everything. Otherwise it reads the shop header,
     * then `count` rows of 12 fields each, replacing `items`.
     */
    public final void readList() {
	this.enterMode(GameController.NET_RECEIVE);
	short count;
	if ((count = this.game.reader.readShort()) == 0) {
	    this.reset();
	} else {
	    this.game.player.shopId = this.game.reader.readInt();
	    this.game.player.shopName = this.game.reader.readString();
	    // The rank is stored here, before any row is read; the action gates and menu colours use
	    // it.
	    this.game.player.shopRank = this.game.reader.readByte();
	    this.pageCount = this.game.reader.readByte();
	    this.items = new Vector(count);

	    for(int index = 0; index < count; ++index) {
		int id = this.game.reader.readInt();
		String name = this.game.reader.readString();
		short type = this.game.reader.readShort();
		byte sizeX = this.game.reader.readByte();
		String description = this.game.reader.readString();
		String note = this.game.reader.readString();
		int priority = this.game.reader.readInt();
		int flags = this.game.reader.readInt();
		byte status = this.game.reader.readByte();
		int slots = this.game.reader.readUnsignedByte();
		byte capacity = this.game.reader.readByte();
		int player_id = this.game.reader.readInt();
		// Column 9 is built here as text with a suffix, so it cannot be parsed back as a number.
		String[] row = new String[]{String.valueOf(id), name, String.valueOf(type), String.valueOf(sizeX), description, note, String.valueOf(priority), String.valueOf(flags), String.valueOf(status), new StringBuffer().append(slots).append(StringTable.getText((byte)1, 1697)).toString(), String.valueOf(capacity)
				, String.valueOf(player_id)};
		this.items.addElement(row);
	    }

	    if (this.canvas.activeMenu == null) {
		return;
	    }

	    // The table view is rebuilt only when canvas `mode2` is 75; otherwise only `items`
	    // changes.
	    if (this.canvas.mode2 == 75) {
		this.canvas.activeMenu.resetRows();
		TableView view = (TableView)this.canvas.activeMenu.getComponent(this.canvas.activeMenu.focusIndex);
		view.clearRows();
		String[][] cells = this.buildTable();

		for(int rowIndex = 0; rowIndex < cells.length; ++rowIndex) {
		    byte active = Byte.parseByte(((String[])this.items.elementAt(rowIndex))[10]);
		    // Rows whose column 10 is 1 are white (16777215); the rest are grey (8947848).
		    int[] colors = new int[]{active == 1 ? 16777215 : 8947848};
		    ScrollingLabel[] labels = new ScrollingLabel[view.getColumnCount()];

		    for(int column = 0; column < view.getColumnCount(); ++column) {
			labels[column] = new ScrollingLabel();
			// The first column shows the name joined with the "(type…)" text from `buildTable`'s
			// fourth column; the other columns get the last `setup` flag set to true.
			labels[column].setup(null, colors, new String[]{column == 0 ? (new StringBuffer()).append(cells[rowIndex][column]).append(cells[rowIndex][3]).toString() : cells[rowIndex][column]}, null, null, -1, null, column != 0);
		    }

		    view.addRow(labels);
		}

		this.canvas.activeMenu.setContent(view.content);
		this.canvas.activeMenu.scrollMode = 2;
	    }
	}

    }

    /**
     * Writes the direction byte and the two target ints from the last `readHeader` into packet 98,
     * without changing the network state.
     */
    public final boolean sendPage(byte dir) {
        this.game.writer.rewind();
        this.game.writer.writeByte(dir);
        this.game.writer.writeInt(this.targetId);
        this.game.writer.writeInt(this.targetIndex);
        return this.game.connection.send(98, this.game.writer.toByteArray());
    }
    
    /**
     * Reads code, id, title, index, name and note in that order. Code -1 only shows the title; any
     * other code queues an action tagged 98, the packet `sendPage` sends.
     */
    public final void readHeader() {
    	byte code = this.game.reader.readByte();
    	this.targetId = this.game.reader.readInt();
    	String title = this.game.reader.readString();
    	this.targetIndex = this.game.reader.readInt();
    	this.targetName = this.game.reader.readString();
    	this.targetNote = this.game.reader.readString();
    	if (code == -1) {
    		this.game.addLine(title);
    	} else {
    		this.game.addAction(title, 98);
    	}
    }
    
    /**
     * Uses its own `PacketWriter` and queues packet 97 instead of sending it at once, leaving the
     * shared writer untouched.
     */
    public final void sendQuery(String query) {
    	PacketWriter stream = new PacketWriter();
    	stream.rewind();
    	stream.writeString(query);
    	this.game.queuePacket(97, stream.toByteArray());
    }

    /**
     * Result 0 shows the server's string and anything else shows a fixed text; the network state
     * is not changed here.
     */
    public final void readStatus() {
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    this.showMessage(StringTable.getText((byte)1, 1405));
	}

    }

    /**
     * Sends the given index byte as packet 103.
     */
    public final boolean sendQuit(byte index) {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        this.game.writer.writeByte(index);
        return this.game.connection.send(103, this.game.writer.toByteArray());
    }

    /**
     * Result 1 with flag 0 queues an action tagged 103, the packet `sendQuit` sends. Result 1 with
     * a non-zero flag resets the screen. A failure shows the server text. Every path ends in
     * network state 0.
     */
    public final void readSimple() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result = this.game.reader.readByte();
	byte flag = this.game.reader.readByte();
	if (result == 1) {
	    if (flag == 0) {
		this.enterMode((byte)0);
		this.game.addAction(StringTable.getText((byte)1, 1406), 103);
	    } else {
		this.reset();
		this.enterMode((byte)0);
		this.showMessage(StringTable.getText((byte)1, 1407));
	    }
	} else {
	    String message = this.game.reader.readString();
	    this.enterMode((byte)0);
	    this.showMessage(message);
	}
    }

    /**
     * Redraws the three visible cells of one row from `items` when canvas `mode2` is 75, passing
     * the first cell's `offsets[0]` back in as the second `setup` argument for all three.
     */
    private void updateRow(int index) {
        if (this.canvas.mode2 == 75) {
            ScrollingLabel[] row = ((TableView)this.canvas.activeMenu.getComponent((byte)0)).getRow(index);
            int[] offsets = new int[]{row[0].offsets[0]};
            String name = this.getItem(index)[1];
            String type = this.getTypeName(index);
            String status = this.getStatusName(index);
            row[0].setup(null, offsets, new String[]{name}, null, null, -1, null, false);
            row[1].setup(null, offsets, new String[]{type}, null, null, -1, null, true);
            row[2].setup(null, offsets, new String[]{status}, null, null, -1, null, true);
        }
    }

    /**
     * On success, column 6 of the cursor row drops by one (for example "3" becomes "2"), and the
     * visible row is refreshed.
     */
    public final void decrementField() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    String[] row = this.getItem(this.cursor);
	    int count = Integer.parseInt(row[6]);
	    --count;
	    row[6] = String.valueOf(count);
	    this.updateRow(this.cursor);
	    this.showMessage(StringTable.getText((byte)1, 1408));
	}

    }

    /**
     * Mirror of `decrementField`: column 6 rises by one, for example "3" becomes "4".
     */
    public final void incrementField() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    String[] row = this.getItem(this.cursor);
	    int count = Integer.parseInt(row[6]);
	    ++count;
	    row[6] = String.valueOf(count);
	    this.updateRow(this.cursor);
	    this.showMessage(StringTable.getText((byte)1, 1409));
	}

    }

    /**
     * On success, removes the cursor row from both `items` and the view, then pulls the cursor
     * back if it fell off the end.
     */
    public final void removeRow() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    int index = this.cursor;
	    if (!this.isEmpty()) {
		this.items.removeElementAt(index);
	    }

	    TableView view = (TableView)this.canvas.activeMenu.getComponent((byte)0);
	    view.removeRow((short)this.cursor);
	    // For example, with 3 rows and the cursor at 2, removal leaves 2 rows and the cursor moves
	    // to 1. A cursor already at 0 stays there even when the list becomes empty.
	    if (this.cursor > 0 && this.cursor >= this.items.size()) {
		this.cursor = this.items.size() - 1;
	    }
	    this.showMessage(StringTable.getText((byte)1, 1683));
	}

    }

    public final void readNotice() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    this.showMessage(StringTable.getText((byte)1, 1410));
	}

    }

    /**
     * Packet 105 carries no body.
     */
    public final boolean sendRemove() {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        return this.game.connection.send(105, this.game.writer.toByteArray());
    }

    /**
     * Result 0 shows a fixed failure text; any other result resets the screen before showing its
     * text.
     */
    public final void readEmpty() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(StringTable.getText((byte)1, 1411));
	} else {
	    this.reset();
	    this.showMessage(StringTable.getText((byte)1, 1412));
	}

    }

    /**
     * Only result 1 produces a message; other results are silently consumed.
     */
    public final void readFlag() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    this.showMessage(StringTable.getText((byte)1, 1413));
	}

    }

    /**
     * Packet 252 carries no body; after it is sent, the next reply fills the info panel.
     */
    private boolean sendFinish() {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        return this.game.connection.send(252, this.game.writer.toByteArray());
    }

    /**
     * On result 1, copies the player's description into `info`, then reads name, level byte, count
     * short, power, rank and detail, followed by the item list.
     */
    public final void readInfoBlock() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    this.info = this.game.player.shopDesc;
	    this.name = this.game.reader.readString();
	    this.level = this.game.reader.readByte();
	    this.count = this.game.reader.readShort();
	    this.power = this.game.reader.readInt();
	    this.rank = this.game.reader.readInt();
	    this.detail = this.game.reader.readString();
	    this.readItemList();
	} else {
	    this.enterMode((byte)0);
	    this.showMessage(this.game.reader.readString());
	}

    }

    /**
     * Packet 107 carries no body.
     */
    public final boolean sendLeave() {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        return this.game.connection.send(107, this.game.writer.toByteArray());
    }

    /**
     * Like `readInfoBlock` but without detail text or an item list, so `rows` and `cacheMap` keep
     * their old contents.
     */
    public final void readPartial() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    this.name = this.game.reader.readString();
	    this.level = this.game.reader.readByte();
	    this.count = this.game.reader.readShort();
	    this.power = this.game.reader.readInt();
	    this.rank = this.game.reader.readInt();
	} else {
	    this.enterMode((byte)0);
	    this.showMessage(this.game.reader.readString());
	}

    }

    /**
     * Reads only the item list; any failure shows a fixed text instead of a server string.
     */
    public final void readDetailLoad() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    this.readItemList();
	} else {
	    this.showMessage(StringTable.getText((byte)1, 1416));
	}

    }

    /**
     * Clears `pendingNote` first so that an older reply text is not reused, then sends the option
     * byte as packet 226.
     */
    public final boolean sendOption(byte dir) {
        this.pendingNote = "";
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        this.game.writer.writeByte(dir);
        return this.game.connection.send(226, this.game.writer.toByteArray());
    }

    /**
     * Success shows a fixed text and immediately sends packet 107. On failure the server text is
     * kept: flag 0 queues it as an action tagged 226, and any other flag shows it as a message.
     */
    public final void readPurchase() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result = this.game.reader.readByte();
	byte flag = this.game.reader.readByte();
	if (result == 1) {
	    this.showMessage(StringTable.getText((byte)1, 1414));
	    this.sendLeave();
	} else {
	    this.pendingNote = this.game.reader.readString();
	    if (flag == 0) {
		this.game.addAction(this.pendingNote, 226);
	    } else {
		this.showMessage(this.pendingNote);
	    }
	}

    }

    /**
     * Sends the key as an int followed by the index byte in packet 227; the key must be a decimal
     * number.
     */
    public final boolean sendUpgrade(String key, byte idx) {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        this.game.writer.writeInt(Integer.parseInt(key));
        this.game.writer.writeByte(idx);
        return this.game.connection.send(227, this.game.writer.toByteArray());
    }

    /**
     * Same shape as `readPurchase`, except that success sends packet 252 and a failure with flag 0
     * is tagged 227.
     */
    public final void readPurchase2() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result = this.game.reader.readByte();
	byte flag = this.game.reader.readByte();
	if (result == 1) {
	    this.showMessage(StringTable.getText((byte)1, 1414));
	    this.sendFinish();
	} else {
	    this.pendingName = this.game.reader.readString();
	    if (flag == 0) {
		this.game.addAction(this.pendingName, 227);
	    } else {
		this.showMessage(this.pendingName);
	    }
	}

    }

    /**
     * Precondition: `key` must be present in `cacheMap`, because the cached entry's type is
     * written as the trailing short of packet 228.
     */
    public final boolean sendLearn(String key, byte idx) {
        int parsed = Integer.parseInt(key);
        CellData cached = (CellData)this.cacheMap.get(key);
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        this.game.writer.writeInt(parsed);
        this.game.writer.writeByte(idx);
        this.game.writer.writeShort((short)cached.type);
        return this.game.connection.send(228, this.game.writer.toByteArray());
    }

    /**
     * Success reads a long gold value and then the player data block from the same reader, and
     * only then requests a refresh with packet 106.
     */
    public final void readPurchase3() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result = this.game.reader.readByte();
	byte flag = this.game.reader.readByte();
	if (result == 1) {
	    this.game.player.gold = this.game.reader.readLong();
	    this.game.readPlayerData(this.game.reader);
	    this.showMessage(StringTable.getText((byte)1, 1415));
	    this.sendPending();
	} else {
	    this.pendingName = this.game.reader.readString();
	    if (flag == 0) {
		this.game.addAction(this.pendingName, 228);
	    } else {
		this.showMessage(this.pendingName);
	    }
	}

    }

    public final boolean sendPending() {
        this.enterMode(GameController.NET_SEND);
        this.game.writer.rewind();
        return this.game.connection.send(106, this.game.writer.toByteArray());
    }

    /**
     * Reads a byte count and then five fields per entry, rebuilding `rows` and `cacheMap` together
     * so that both describe the same entries. It finishes by pushing slot values.
     */
    private void readItemList() {
	byte count = this.game.reader.readByte();
	this.rows = new String[count][5];
	this.cacheMap = new Hashtable();

	for(int p = 0; p < count; ++p) {
	    int itemId = this.game.reader.readInt();
	    String name = this.game.reader.readString();
	    short amount = this.game.reader.readShort();
	    short type = this.game.reader.readShort();
	    short size = this.game.reader.readShort();
	    this.rows[p][0] = String.valueOf(itemId);
	    this.rows[p][1] = name;
	    this.rows[p][2] = String.valueOf(amount);
	    this.rows[p][3] = String.valueOf(type);
	    this.rows[p][4] = String.valueOf(size);
	    CellData data;
	    (data = new CellData()).id = (short)itemId;
	    data.comment = name;
	    // `amount` and `type` are narrowed to bytes here, so only their low eight bits reach
	    // `CellData`.
	    data.type = (byte)amount;
	    data.sizeX = (byte)type;
	    data.priority = size;
	    this.cacheMap.put(String.valueOf(data.id), data);
	}

	this.pushSlots();
    }

    /**
     * On result 1, reads the level as a short and the player's points before the item list.
     */
    public final void readGroupInfo() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 1) {
	    this.level = this.game.reader.readShort();
	    this.game.player.shopPoints = this.game.reader.readInt();
	    this.readItemList();
	} else {
	    this.enterMode((byte)0);
	    this.showMessage(StringTable.getText((byte)1, 1416));
	}

    }

    /**
     * Publishes column 4 of every row, in row order, as status 5. `rows` must already be set,
     * which `readItemList` guarantees.
     */
    public final void pushSlots() {
	GameController game = this.game;
	short[] slotStates = new short[this.rows.length];

	for(int index = 0; index < this.rows.length; ++index) {
	    slotStates[index] = (short)this.getCount(index);
	}

	game.applyStatus((byte)5, slotStates, true);
    }

    public final void readUpdate() {
	// Reads the shop id, name, description, new rank and points. An id of -1 resets the screen.
	this.game.player.shopId = this.game.reader.readInt();
	this.game.player.shopName = this.game.reader.readString();
	this.game.player.shopDesc = this.game.reader.readString();
	byte newRank = this.game.reader.readByte();
	this.game.player.shopPoints = this.game.reader.readInt();
	if (this.game.player.shopId == -1) {
	    this.reset();
	}

	// In controller mode 30, the old rank is compared with the new one before it is stored. A drop
	// shows text 1417, a rise shows text 1418, and an equal rank shows nothing.
	if (this.game.currentMode == 30) {
	    if (this.game.player.shopRank > newRank) {
		this.showMessage(StringTable.getText((byte)1, 1417));
	    } else {
                if (this.game.player.shopRank < newRank) {
                    this.showMessage(StringTable.getText((byte)1, 1418));
                }
	    }
    	}

	this.game.player.shopRank = newRank;
    }

    /**
     * On success, stores the new status byte in column 8 of the cursor row, so its status label
     * switches between the two texts, and redraws the row.
     */
    public final void readEdit() {
	this.enterMode(GameController.NET_RECEIVE);
	byte result;
	if ((result = this.game.reader.readByte()) == 0) {
	    this.showMessage(this.game.reader.readString());
	} else {
	    byte status = this.game.reader.readByte();
	    this.getItem(this.cursor)[8] = String.valueOf(status);
	    this.updateRow(this.cursor);
	}

    }
  

}
