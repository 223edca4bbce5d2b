/*
 * Runs a paged list screen of entries, a summary panel with a record list and a note, a tree page,
 * and a two-field input form, all sharing one server connection. Key handlers pick their branch
 * from `state` (list, action menu, detail, sub-menu, record panel, confirm box) or from `mode`,
 * and painters read the same fields. Each send method resets `game.writer`, writes its fields and
 * hands them to `game.connection.send` with a fixed message number. The matching reply handlers
 * set `MODE_WAIT`, read the reply from `game.reader` in a fixed field order, then update
 * `entries`, `records`, `entryMap` or the shared `game.currentEntity`. Most entry actions act on
 * the row at `selected`, so that index must still point at the same entry when the reply arrives.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

/**
 * Every field is an instance field except `summaryRows`, which is static and so shared by all
 * instances.
 */
public final class InventoryScreen {
    /**
     * Owner of the connection, `writer`, `reader` and `currentEntity`, which most methods read or
     * change.
     */
    public GameProtocol game;
    /**
     * Copied from `game.canvas` in the constructor and used for menus, dialogs, drawing and
     * view-state changes.
     */
    public GameScreen view;
    /**
     * Tree page set by `showItems`; `paintPage` and `paintInfo` draw nothing while it is null.
     */
    public EntryTable pageData;
    /**
     * Base offset for the first row of the input form: 25 + 15 puts the first row at y 40.
     */
    private short lineHeight;
    public String name;
    public String description;
    public int level;
    public int points;
    public short crew;
    public int funds;
    public String note;
    /**
     * Each element is a `String[12]` built by `onEntriesReceived`. Column 0 is the numeric id, 1
     * the name, 2 the power, 3 a type index, 4 and 5 free text, 6 a counter that also indexes the
     * status names, 7 and 11 raw numbers, 8 the state flag, 9 a time text and 10 the colour flag.
     */
    public Vector entries;
    /**
     * Zero-based page being shown. `changePage` keeps it between 0 and `pageCount`.
     */
    public int pageIndex;
    /**
     * Highest page index, not the number of pages. With `pageCount` 2, pages 0 to 2 exist, and
     * `paintOverlay` draws the last one as 3 of 3.
     */
    public int pageCount;
    /**
     * One `String[5]` per record, holding id, name, level, number and slot as text; null until
     * `onRecordsLoaded` runs or after `reset`.
     */
    public String[][] records;
    /**
     * Maps the text of each record id (after a short cast) to its `CellData`; `sendBind` and
     * `selectPageEntry` look nodes up here by `selectedId`.
     */
    public Hashtable entryMap;
    public String lastMessage;
    public String lastError;
    /**
     * Rebuilt by every `buildSummaryRows` call. Its length of 7 is the offset where record rows
     * start in the combined table, so `buildRowIds`, `handleRecordKey` and `paint` all depend on
     * it having been built first.
     */
    public static String[][] summaryRows;
    /**
     * Nine labels. Their positions line up with cases 0 to 8 of `handleMenuKey` and with the mask
     * built by `buildMenuMask`.
     */
    String[] mainMenu;
    /**
     * Five labels shown by `handleSubMenuKey`, matching its cases 0 to 4.
     */
    String[] subMenu;
    private int state; // 0=列表 1=操作菜单 3=详情面板 4=子菜单 5=记录面板 6=确认框
    /**
     * Last value taken from the action menu: -1 means nothing picked yet, -2 means cancelled, and
     * any other value is an item index.
     */
    private short choice;
    /**
     * Same convention as `choice`, for the sub-menu.
     */
    private short subChoice;
    /**
     * Index into `entries` for the highlighted row. The action menu, sub-menu, detail box and
     * every entry reply handler act on it.
     */
    public int selected;
    /**
     * Cursor in the combined summary-plus-records table of the record panel. Values of 7 or more
     * point at record rows.
     */
    public int rowIndex;
    /**
     * Table last built by `paintSummary`; `handleRecordKey` uses its length to stop the cursor at
     * the last row.
     */
    public String[][] rows;
    /**
     * First wrapped note line drawn by `paintTextPanel`; it scrolls once `rowIndex` has reached
     * the last row.
     */
    public int textOffset;
    /**
     * Wrapped note lines, filled only when `paintTextPanel` runs with a non-null `note`. Scrolling
     * keys in `handleRecordKey` do nothing while it is null.
     */
    public String[] lines;
    /**
     * Baseline of the points line under the tree, one font height above y 293.
     */
    int titleY;
    /**
     * 0 selects the overview with two options, 1 selects the tree info page (see `handleModeKey`
     * and `paintMode`).
     */
    public int mode;
    /**
     * Highlighted overview option, 0 or 1; `handleListKey` wraps it around.
     */
    public int modeIndex;
    /**
     * Text form of the selected tree node's id. It is the key into both `entryMap` and
     * `pageData.entriesByName`, and it is parsed as a number before sending.
     */
    public String selectedId;
    /**
     * Tree node for `selectedId`, re-resolved after each key in `selectPageEntry`; painters read
     * its title, position and `maxCount`.
     */
    public GraphNode current;
    // detail record (GameProtocol.handleBatchReply): name and description above, rows below
    public String subtitle;
    public byte category;
    public int amount;
    public short firstId;
    public short secondId;
    /**
     * Name typed in the input form, drawn by `paintInput` and sent as the first string by
     * `submitInput`.
     */
    public String inputName;
    public String inputValue;
    /**
     * Highlighted input-form row: 0 for the name, 1 for the value.
     */
    private int menuIndex;
    /**
     * Filled by `onReplyStatus` and written back unchanged by `sendReply`, so a reply needs a
     * status message to have arrived first.
     */
    public int ownerId;
    public int ownerSlot;
    public String ownerName;
    public String ownerTitle;

    /**
     * `game.canvas` must already be set, since `view` is copied from it here and nearly every
     * method uses `view`.
     */
    public InventoryScreen(GameProtocol game) {
        this.lineHeight = 25;
        this.name = "";
        this.description = "";
        this.level = 1;
        this.crew = 0;
        this.funds = 0;
        this.entries = new Vector();
        this.pageIndex = 0;
        this.pageCount = 0;
        // Builds all nine labels once at construction, so later changes to the string table do not
        // show in this menu.
        this.mainMenu = new String[]{Strings.get((byte)1, 1351), Strings.get((byte)1, 1352), Strings.get((byte)1, 1353), Strings.get((byte)1, 1383), Strings.get((byte)1, 1372), Strings.get((byte)1, 1354), Strings.get((byte)1, 1355), Strings.get((byte)1, 1356), Strings.get((byte)1, 1357)};
        this.subMenu = new String[]{Strings.get((byte)1, 1358), Strings.get((byte)1, 1359), Strings.get((byte)1, 1360), Strings.get((byte)1, 1361), Strings.get((byte)1, 1362)};
        this.state = 0;
        this.choice = 0;
        this.subChoice = 0;
        this.selected = 0;
        // With a font height of 16, this puts `titleY` at 277.
        this.titleY = 293 - GameConfig.fontHeight;
        this.mode = 0;
        this.modeIndex = 0;
        this.current = null;
        this.inputName = "";
        this.inputValue = "";
        this.menuIndex = 0;
        this.lastMessage = "";
        this.lastError = "";
        this.game = game;
        this.view = game.canvas;
    }

    /**
     * Clears the profile, records, tree page and selection, and empties `game.imageCache`. The
     * `entries` list is kept. `level` goes to 0 here, while the constructor starts it at 1.
     */
    public final void reset() {
        this.name = "";
        this.level = 0;
        this.crew = 0;
        this.points = 0;
        this.funds = 0;
        this.lastMessage = "";
        this.lastError = "";
        this.records = (String[][])null;
        this.game.imageCache.clear();
        this.pageData = null;
        this.entryMap = null;
        this.selectedId = "";
        this.current = null;
    }

    /**
     * Returns one id per row of the combined summary table: -1 for each of the 7 summary rows and
     * the record's slot for each record row. With 3 records the array has 10 ids, and ids[7] to
     * ids[9] hold the slots.
     */
    public final short[] buildRowIds() {
        String[][] summary;
        // `buildSummaryRows` must run first, because it refreshes the static `summaryRows` whose
        // length the loops below use.
        short[] ids = new short[(summary = this.buildSummaryRows()).length];

        for(int i = 0; i < summaryRows.length; ++i) {
            ids[i] = -1;
        }

        if (this.records == null) {
            return ids;
        } else {
            // Relies on the combined table having exactly one row per record after the 7 summary
            // rows.
            for(int i = 0; i < this.records.length; ++i) {
                ids[i + summaryRows.length] = (short)this.getRecordSlot(i);
            }

            return ids;
        }
    }

    /**
     * Rebuilds the seven label and value pairs from the current fields. The last pair has an empty
     * value and heads the record list. If records exist, the record rows are appended after the
     * summary rows.
     */
    public final String[][] buildSummaryRows() {
        // Level gets the suffix from string 634, and `crew` gets a literal person suffix.
        summaryRows = new String[][]{{(Strings.get((byte)1, 1387)), this.name}, {(Strings.get((byte)1, 1349)), this.description}, {(Strings.get((byte)1, 1388)), new StringBuffer().append(String.valueOf(this.level)).append((Strings.get((byte)1, 634))).toString()}, {(Strings.get((byte)1, 1389)), new StringBuffer().append(String.valueOf(this.crew)).append("人").toString()}, {(Strings.get((byte)1, 1390)), String.valueOf(this.points)}, {(Strings.get((byte)1, 1391)), String.valueOf(this.funds)}, {(Strings.get((byte)1, 1350)), ""}};
        String[][] recordRows;
        if ((recordRows = this.buildRecordRows()) == null) {
            return summaryRows;
        } else {
            // The inner arrays made here are replaced, since `arraycopy` copies the existing row
            // arrays into place by reference.
            String[][] combined = new String[summaryRows.length + recordRows.length][2];
            System.arraycopy(summaryRows, 0, combined, 0, summaryRows.length);
            System.arraycopy(recordRows, 0, combined, summaryRows.length, recordRows.length);
            return combined;
        }
    }

    /**
     * Parses column 0. `i` must be within `records`, and a non-numeric cell throws
     * `NumberFormatException`.
     */
    public final int getRecordId(int i) {
        return Integer.parseInt(this.records[i][0]);
    }

    public final String getRecordName(int i) {
        return this.records[i][1];
    }

    public final int getRecordLevel(int i) {
        return Integer.parseInt(this.records[i][2]);
    }

    /**
     * Column 4 holds the slot written by `onRecordsLoaded`; `buildRowIds`, `getRecordSlots` and
     * key 48 in `handleRecordKey` read it.
     */
    public final int getRecordSlot(int i) {
        return Integer.parseInt(this.records[i][4]);
    }

    /**
     * Needs `records` to be non-null. `pushRecords` calls it only at the end of `onRecordsLoaded`,
     * after the array has been built.
     */
    public final short[] getRecordSlots() {
        short[] slots = new short[this.records.length];

        for(int i = 0; i < this.records.length; ++i) {
            slots[i] = (short)this.getRecordSlot(i);
        }

        return slots;
    }

    /**
     * Two-column rows of name and a "Lv." level, or null when no records are loaded;
     * `buildSummaryRows` treats null as no rows to add.
     */
    public final String[][] buildRecordRows() {
        if (this.records == null) {
            return (String[][])null;
        } else {
            String[][] rows = new String[this.records.length][2];

            for(int i = 0; i < this.records.length; ++i) {
                rows[i][0] = this.getRecordName(i);
                rows[i][1] = (new StringBuffer().append("Lv.").append(this.getRecordLevel(i)).toString());
            }

            return rows;
        }
    }

    /**
     * True for 0, 1 and any negative rank except -1. So -1 gives false, 0 and 1 give true, and 2
     * gives false. Menu items 0 and 5 and the record-panel select key check it.
     */
    public static final boolean isLowRank(int rank) {
        return rank != -1 && rank<2;
    }

    /**
     * Returns null on an empty list. The column getters below index the result directly, so they
     * need a non-empty list and an index in range.
     */
    public final String[] getEntry(int i) {
        return this.isEntryListEmpty() ? null : (String[])this.entries.elementAt(i);
    }

    /**
     * Returns 0 when `entries` is null or empty, so movement keys stop at 0.
     */
    public final int getEntryCount() {
        return this.isEntryListEmpty() ? 0 : this.entries.size();
    }

    public final String getEntryTime(int i) {
        return this.getEntry(i)[9];
    }

    public final String getEntryPower(int i) {
        return this.getEntry(i)[2];
    }

    public final String getEntryName(int i) {
        return this.getEntry(i)[1];
    }

    /** The member list is the entry list: a member's name is its entry's name. */
    public final String getMemberName(int i) {
        return this.getEntryName(i);
    }

    /**
     * Column 3 is parsed as an index into `ColorTable.typeNames`; an out-of-range value throws.
     */
    public final String getEntryType(int i) {
        i = Integer.parseInt(this.getEntry(i)[3]);
        return ColorTable.typeNames[i];
    }

    public final String getEntryDetail(int i) {
        return this.getEntry(i)[4];
    }

    public final String getEntryNote(int i) {
        return this.getEntry(i)[5];
    }

    /**
     * Column 6 is the counter changed by `decreaseEntryCount` and `increaseEntryCount`, so the
     * status name shown moves with it through `ColorTable.statusNames`.
     */
    public final String getEntryStatus(int j) {
        j = Integer.parseInt(this.getEntry(j)[6]);
        return ColorTable.statusNames[j];
    }

    /**
     * A column-8 value of exactly 1 picks string 8 of table 0, and any other value picks string 9.
     * `onRepairResult` rewrites this column.
     */
    public final String getEntryState(int i) {
        int entry;
        return (entry = Integer.parseInt(this.getEntry(i)[8])) == 1 ? Strings.get((byte)0, 8) : Strings.get((byte)0, 9);
    }

    /**
     * Does nothing on an empty list; otherwise `i` must be a valid index.
     */
    public final void removeEntry(int i) {
        if (this.isEntryListEmpty()) {
            return;
        } else {
            this.entries.removeElementAt(i);
        }
    }

    public final boolean isEntryListEmpty() {
        return this.entries == null || this.entries.isEmpty();
    }

    /**
     * Stores `level` and `points` here and the group id, name, info and score on
     * `game.currentEntity`. `onMoveResult` calls it with level 1, points 0 and slot 0.
     */
    public final void applySelection(int major, int level, int points, String minor, String snapshot, int slot) {
        this.level = level;
        this.points = points;
        this.game.currentEntity.groupId = major;
        this.game.currentEntity.groupName = minor;
        this.game.currentEntity.groupInfo = snapshot;
        this.game.currentEntity.groupScore = slot;
    }

    /**
     * Puts the group back to "none": the id becomes -1, which `paintOverview` and `onEntryUpdate`
     * test for. It also empties `entries` and moves the view to state 10.
     */
    public final void clearSelection() {
        this.level = 0;
        this.points = 0;
        this.game.currentEntity.groupId = -1;
        this.game.currentEntity.groupName = "";
        this.game.currentEntity.groupInfo = "";
        this.game.currentEntity.groupScore = 0;
        this.entries.removeAllElements();
        this.view.setState((byte)10, true);
    }

    /**
     * Rows of name, status name, state text and power. Power is wrapped in parentheses with the
     * suffix from string 1363, and `onEntriesReceived` appends it to the first column.
     */
    public final String[][] buildEntryRows() {
        if (this.isEntryListEmpty()) {
            return (String[][])null;
        } else {
            String[][] rows = new String[this.entries.size()][4];

            for(int i = 0; i < this.entries.size(); ++i) {
                rows[i][0] = this.getEntryName(i);
                rows[i][1] = this.getEntryStatus(i);
                rows[i][2] = this.getEntryState(i);
                rows[i][3] = new StringBuffer().append("(").append(this.getEntryPower(i)).append((Strings.get((byte)1, 1363))).toString();
            }

            return rows;
        }
    }

    /**
     * The counter is kept as text, so it is parsed, lowered by one and written back; no lower
     * bound is applied.
     */
    public final void decreaseEntryCount(int j) {
        String[] entry = this.getEntry(j);
        entry[6] = String.valueOf(Integer.parseInt(entry[6]) - 1);
    }

    /**
     * Same as `decreaseEntryCount`, but adds one.
     */
    public final void increaseEntryCount(int j) {
        String[] entry = this.getEntry(j);
        entry[6] = String.valueOf(Integer.parseInt(entry[6]) + 1);
    }

    private void sendAction(byte action, boolean clear) {
        this.view.setState(action, clear);
    }

    /**
     * Sends the key to the handler for the current `state`. State 6 is handled inline.
     */
    public final void handleKey(int key) {
        if (this.state == 0) {
            this.handleMainKey(key);
        } else if (this.state == 1) {
            this.handleMenuKey(key);
        } else if (this.state == 3) {
            this.handleConfirmKey(key);
        } else if (this.state == 4) {
            this.handleSubMenuKey(key);
        } else if (this.state == 5) {
            this.handleRecordKey(key);
        } else if (this.state == 6) {
            // Confirm box (state 6): it is open while `view.state` is 1. The key here closes it
            // and returns to the action menu.
            switch (key) {
                case -7:
                    if (this.view.state == 1) {
                        this.view.state = 0;
                    }

                    this.state = 1;
                    break;
                // Confirms only when the box is open: passes string 1364 with code 105 to
                // `game.addOption`, closes the box and returns to the action menu.
                case -6:
                case -5:
                    if (this.view.state == 1) {
                        this.game.addOption(Strings.get((byte)1, 1364), 105);
                        this.view.state = 0;
                        this.state = 1;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Direction 0 goes one page back and 1 goes one page forward, bounded by 0 and `pageCount`.
     * `requestUpgrade` then asks for the new page by sending message 99 with `pageIndex`, and the
     * cursor returns to the top row. `pageIndex` changes even when `requestUpgrade` refuses
     * because no group info is set.
     */
    public final void changePage(int direction) {
        if (direction == 0) {
            if (this.pageIndex <= 0) {
                return;
            }

            --this.pageIndex;
            this.requestUpgrade();
            this.selected = 0;
        } else if (direction == 1) {
            if (this.pageIndex >= this.pageCount) {
                return;
            }

            ++this.pageIndex;
            this.requestUpgrade();
            this.selected = 0;
        }

    }

    /**
     * The list screen lets `view.menu` see each key first, then acts on it. Nothing happens while
     * no menu exists.
     */
    public final void handleMainKey(int key) {
        if (this.view.menu == null) {
            return;
        } else {
            this.view.menu.handleKey(key);
            switch (key) {
                // Leaves the list: resets the cursor and page, drops the menu and moves the view
                // to state 10.
                case -7:
                    this.selected = 0;
                    this.pageIndex = 0;
                    this.view.menu.clearElements();
                    this.view.menu = null;
                    this.sendAction((byte)10, true);
                    return;
                // Opens the action menu only when entries exist. The mask greys out the rank-gated
                // items.
                case -6:
                case -5:
                    if (this.isEntryListEmpty()) {
                        return;
                    }

                    this.state = 1;
                    this.view.menu2 = new Menu(this.mainMenu);
                    this.view.menu2.setOptionColors(this.buildMenuMask());
                    break;
                case -4:
                    this.changePage(1);
                    return;
                case -3:
                    this.changePage(0);
                    return;
                // Moves down while the cursor is above the last entry. With 5 entries it stops at
                // index 4.
                case -2:
                    if (this.selected < this.getEntryCount() - 1) {
                        ++this.selected;
                        return;
                    }
                    break;
                case -1:
                    if (this.selected > 0) {
                        --this.selected;
                        return;
                    }
                    break;
            }

        }
    }

    /**
     * After the menu sees the key, `takeResult` gives -1 (nothing), -2 (cancel, back to the list)
     * or an item index. `clearResult` runs on every path that reaches the end, so a choice is not
     * handled twice.
     */
    public final void handleMenuKey(int key) {
        if (this.view.menu2 == null) {
            return;
        } else {
            this.view.menu2.handleKey(key);

            this.choice = (short)this.view.menu2.takeResult();


            if (this.choice != -1) {
                if (this.choice == -2) {
                    this.choice = 0;
                    this.state = 0;
                } else {
                    // Every action needs an entry at `selected`.
                    if (this.isEntryListEmpty()) {
                        return;
                    }

                    String name;
                    switch (this.choice) {
                        case 0:
                            // Only low ranks get dialog 12; other ranks get string 1370, the same
                            // refusal text used by the other rank-gated actions.
                            if (isLowRank(this.game.currentEntity.rank)&&this.choice==0) {
                                this.view.showDialog(12, false, null, 0);
                            } else {
                                this.game.queueText(Strings.get((byte)1, 1370));
                            }
                            break;
                        case 1:
                            this.previewEntry(this.selected);
                            break;
                        case 2:
                            // Looks the name up through `game.callback`, not `entries`. A message
                            // to the player's own name is refused with string 1365.
                            name=this.game.callback.getMemberName(this.selected);
                            if (this.game.currentEntity.playerName.equals(name)) {
                                this.game.queueText(Strings.get((byte)1, 1365));
                            } else {
                                this.game.sendChatMessage(name);
                            }
                            break;
                        // State 3 shows `paintDetail`, and `handleConfirmKey` leaves it on key -7.
                        case 3:
                            this.state = 3;
                            break;
                        // Asks for the summary and record data (message 252) and opens the record
                        // panel; `onDetailsReceived` fills it in.
                        case 4:
                            this.sendStart();
                            this.state = 5;
                            break;
                        // The sub-menu is offered only to low ranks. It replaces `menu2`, so
                        // returning from it has to rebuild the main menu.
                        case 5:
                            if (isLowRank(this.game.currentEntity.rank)) {
                                this.view.menu2 = new Menu(this.subMenu);
                                this.state = 4;
                            } else {
                                this.game.queueText(Strings.get((byte)1, 1370));
                            }
                            break;
                        // Opens the confirm box: both this screen and the view must be in their
                        // box states for state 6 handling and painting.
                        case 6:
                            this.state = 6;
                            this.view.state =1;
                            break;
                        // Returns to the list first, then sends the toggle text for the member's
                        // name.
                        case 7:
                            this.choice = 0;
                            this.state = 0;
                            name=this.game.callback.getMemberName(this.selected);
                            this.game.sendToggleText(true, name);
                            break;
                        case 8:
                            this.choice = 0;
                            this.state = 0;
                            name=this.game.callback.getMemberName(this.selected);
                            this.game.sendLevelText(true, name);
                            break;
                        case 9:
                            this.choice = 0;
                            this.state = 0;
                            break;
                    }
                }
            }

            this.view.menu2.clearResult();
        }
    }

    /**
     * The detail box reacts to key -7 only, which returns to the action menu.
     */
    private void handleConfirmKey(int key) {
        switch (key) {
            case -7:
                this.state = 1;
                return;
            default:
        }
    }

    /**
     * Handles the sub-menu with the same -1/-2 convention as `handleMenuKey`. Cases 0 to 2 send
     * messages 296, 100 and 101 for the selected entry's id.
     */
    private void handleSubMenuKey(int key) {
        this.view.menu2.handleKey(key);
        this.subChoice = (short)this.view.menu2.takeResult();
        if (this.subChoice != -1) {
            String[] entry;
            int j;
            if (this.subChoice == -2) {
                this.subChoice = 0;
                this.state = 1;
                this.view.menu2 = new Menu(this.mainMenu);
            } else {
                // Fetched once for the rank and id checks below; the list must be non-empty here,
                // since `entry[6]` and `entry[0]` are read directly.
                entry = this.getEntry(this.selected);
                switch (this.subChoice) {
                    case 0:
                        this.equipEntry(this.selected);
                        break;
                    case 1:
                        this.sellEntry(this.selected);
                        break;
                    case 2:
                        this.upgradeEntry(this.selected);
                        break;
                    // Proceeds only when the player's rank is below the entry's column-6 value.
                    // For example, rank 1 against a value of 3 goes ahead, while rank 3 against 3
                    // is refused with string 1370.
                    case 3:
                        j = Integer.parseInt(entry[6]);
                        if (this.game.currentEntity.rank >= j) {
                            this.game.queueText(Strings.get((byte)1, 1370));
                        } else {
                            this.game.addOption(Strings.get((byte)1, 1366), 102);
                        }
                        break;
                    // Needs rank 0 or lower, and the entry must not be the player's own id. The
                    // option text puts the entry name between strings 1368 and 1369, with code
                    // 276, the number `sendUnlock` sends.
                    case 4:
                        if (this.game.currentEntity.rank > 0) {
                            this.game.queueText(Strings.get((byte)1, 1370));
                        } else if (String.valueOf(((PlayerState)this.game.currentEntity).id).equals(entry[0])) {
                            this.game.queueText(Strings.get((byte)1, 1367));
                        } else {
                            this.game.addOption(new StringBuffer().append(Strings.get((byte)1, 1368)).append(entry[1]).append(Strings.get((byte)1, 1369)).toString(), 276);
                        }
                        break;
                    case 5:
                        this.subChoice = 0;
                        this.state = 1;
                        this.view.menu2 = new Menu(this.mainMenu);
                    default:
                }
            }
        }

        this.view.menu2.clearResult();
    }

    /**
     * Handles the record panel. While `game.ready` is set, the keys only scroll or close the
     * `game.groups` list through the shared `GameScreen.detailIndex`.
     */
    private void handleRecordKey(int key) {
        if (this.game.ready) {
            switch (key) {
                // Closes the list, puts its cursor back at the top and clears `game.ready`.
                case -7:
                    GameScreen.detailIndex = 0;
                    this.game.ready = false;
                    break;
                case -2:
                    if (GameScreen.detailIndex < this.game.groups.size() - 1) {
                        ++GameScreen.detailIndex;
                    }
                    break;
                case -1:
                    if (GameScreen.detailIndex > 0) {
                        --GameScreen.detailIndex;
                    }
                    break;
                default:
                    break;
            }

        } else {
            int recordId;
            switch (key) {
                // Goes back to the action menu and drops the cached table.
                case -7:
                    this.rowIndex = 0;
                    this.state = 1;
                    this.rows = (String[][])null;
                    return;
                // Ignored in screen mode 47, which is also when `paint` draws no left label.
                // Otherwise low ranks get dialog 10 and other ranks get string 1370.
                case -6:
                case -5:
                    if(game.canvas.screenMode!=47) {
                        if(isLowRank(this.game.currentEntity.rank))
                            view.showDialog(10,false,null,0);
                        else
                            this.game.queueText(Strings.get((byte) 1, 1370));
                    }
                    return;
                // Moves the row cursor down to the last table row, then scrolls the note text.
                // With 10 rows, the press after `rowIndex` 9 raises `textOffset` instead.
                case -2:
                    if (this.lines == null) {
                        return;
                    }

                    if (this.rowIndex < this.rows.length - 1) {
                        ++this.rowIndex;
                    } else if (this.textOffset < this.lines.length - 1) {
                        ++this.textOffset;
                    }
                    break;
                // The reverse of key -2: unscrolls the note first, then moves the row cursor up.
                case -1:
                    if (this.lines == null) {
                        return;
                    }

                    if (this.textOffset > 0) {
                        --this.textOffset;
                    } else if (this.rowIndex > 0) {
                        --this.rowIndex;
                    }
                    break;
                // Works only on record rows: `recordIndex` is `rowIndex` minus the 7 summary rows,
                // so row 8 gives record 1. It sends the record id with 1, sets single id kind 5 to
                // the slot and stores the slot as `game.itemPrice`.
                case 48:
                    int recordIndex;
                    if ((recordIndex = this.rowIndex - summaryRows.length) < 0) {
                        return;
                    }

                    recordId = this.getRecordId(recordIndex);
                    int slot = this.getRecordSlot(recordIndex);
                    this.game.sendScorePair((short)recordId, (short)1);
                    this.game.setSingleId((byte)5, (short)slot);
                    this.game.itemPrice = slot;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Record panel: a 183-pixel summary table above a 110-pixel note panel, which together end at
     * y 293. The `game.groups` list is drawn over both while `game.ready` is set.
     */
    public final void paint(Graphics g) {
        this.paintSummary(g, 0, 0, 240, 183);
        this.paintTextPanel(g, 0, 183, 240, 110);
        if (this.game.ready) {
            this.view.drawVectorList((short)0, (short)0, (short)240, (short)320, this.game.groups, g, this.game.choices, GameScreen.detailIndex, this.game.itemPrice, true);
        }

        if(game.canvas.screenMode!= 47)
            GuiUtil.drawBottomBar(Strings.get((byte)1, 1371), Strings.get((byte)0, 1), g);
        else
            GuiUtil.drawBottomBar(null, Strings.get((byte)0, 1), g);
        // The view's message banner is drawn only while the cursor is on a record row, index 7 or
        // above.
        if (this.rowIndex > summaryRows.length - 1) {
            this.view.drawBanner(this.view.message, g);
        }

    }

    /**
     * Rebuilds `rows` on every paint so the table follows the current fields. Visible rows are (h
     * − 38) / fontHeight − 1. For h 183 and font height 16 that is 145 / 16 = 9, less 1 = 8 rows.
     */
    private void paintSummary(Graphics g, int x, int y, int w, int h) {
        this.view.drawHeaderBox(Strings.get((byte)1, 1372), g, x, y, w, h);
        this.rows = this.buildSummaryRows();
        byte visibleRows = (byte)((h - 25 - 5 - 8) / GameConfig.fontHeight - 1);
        y += 5 + 25;
        this.view.drawTableRows(g, (short)10, (short)y, (byte)this.rowIndex, visibleRows, true, this.rows, 
        (String[])null, 80, this.buildRowIds());
        GameScreen.drawVerticalScrollbar(this.rows.length, visibleRows, this.rowIndex, 235, 33, h - 25 - 5 - 14, g);
    }

    /**
     * Re-wraps `note` to 220 pixels on every paint and stores the result in `lines`, which key
     * handling reads. With font height 16, (110 − 30) / 16 − 1 = 4 lines are visible.
     */
    private void paintTextPanel(Graphics g, int x, int y, int w, int h) {
        this.view.drawHeaderBox(Strings.get((byte)1, 1373), g, x, y, w, h);
        if (this.note == null) {
            return;
        } else {
            this.lines = GuiUtil.wrapText(this.note, 220, GameConfig.defaultFont);
            int lineCount = this.lines.length;
            byte visibleRows = (byte)((h - 25 - 5) / GameConfig.fontHeight - 1);
            int first = this.textOffset;
            int count = this.textOffset + visibleRows > lineCount ? lineCount : this.textOffset + visibleRows;

            for(int j = first; j < count; ++j) {
                GuiUtil.drawTextWithShadow(this.lines[j], x + 10, y + 25 + 5 + (j - first) * GameConfig.fontHeight, GameConfig.anchorTop, 0, 16762624, g);
            }

            GameScreen.drawVerticalScrollbar(lineCount, visibleRows, this.textOffset, 235, y + 25 + 2 + 5, h - 25 - 8 - 10, g);
        }
    }

    /**
     * Refuses with string 1374 when the entry is the player's own name; otherwise opens dialog 2
     * with that name.
     */
    private void previewEntry(int index) {
        String name = this.getEntry(index)[1];
        if (this.game.currentEntity.playerName.equals(name)) {
            this.game.queueText(Strings.get((byte)1, 1374));
        } else {
            this.view.showDialog(2, false, name, 2);
        }

    }

    /**
     * Each of these wrappers parses column 0 of the entry as its id and sends it: 296 here, then
     * 100, 101, 102 and 276 below.
     */
    private void equipEntry(int j) {
        String[] entry;
        this.sendEquip(Integer.parseInt((entry = this.getEntry(j))[0]));
    }

    private void sellEntry(int j) {
        String[] entry;
        this.sendRequest(Integer.parseInt((entry = this.getEntry(j))[0]));
    }

    private void upgradeEntry(int j) {
        String[] entry;
        this.sendCharge(Integer.parseInt((entry = this.getEntry(j))[0]));
    }

    public final void scrapEntry(int j) {
        String[] entry;
        this.sendScrap(Integer.parseInt((entry = this.getEntry(j))[0]));
    }

    public final void unlockEntry(int j) {
        String[] entry;
        this.sendUnlock(Integer.parseInt((entry = this.getEntry(j))[0]));
    }

    /**
     * Gives every item mask 0, except items 0 and 5, which get 5 for ranks that `isLowRank`
     * rejects. These are the same two choices that `handleMenuKey` refuses to such ranks.
     */
    private byte[] buildMenuMask() {
        byte[] mask = new byte[this.mainMenu.length];

        for(int i = 0; mask.length > i; ++i) {
            mask[i] = 0;
        }

        if (!isLowRank(this.game.currentEntity.rank)) {
            mask[0] = 5;
            mask[5] = 5;
        }

        return mask;
    }

    /**
     * Paints the list screen: a title with the group name in brackets, the entry table from
     * `queue`, a page counter, and then the overlay for the current `state`.
     */
    public final void paintOverlay(SceneManager queue, Menu menu, Graphics g) {
        short top = GuiUtil.panelY;
        int panelHeight = 293 - top;
        String select="";
        if (this.game.currentEntity.groupName != "") {
            select = new StringBuffer().append("[").append(this.game.currentEntity.groupName).append("]").toString();
        }
        this.view.drawTitleBar(new StringBuffer().append(select).append(Strings.get((byte)1, 1375)).toString(), g);
        if (this.isEntryListEmpty()) {
            return;
        } else {
            GuiUtil.drawPanelBox(0, top, 240, panelHeight, 0, g);
            if (queue == null) {
                return;
            } else {
                queue.paint(g);
                GuiUtil.drawBottomBar(Strings.get((byte)1, 1664), Strings.get((byte)0, 1), g);
                g.setColor(16762624);
                int pageY = 320 - GameConfig.fontHeight - 25;
                // Page numbers are drawn one-based, with a short diagonal line between them as the
                // separator.
                GuiUtil.drawNumber(110, pageY, this.pageIndex + 1, g);
                GuiUtil.drawNumber(130, pageY, this.pageCount + 1, g);
                g.setColor(ColorPalette.palette[2]);
                g.drawLine(120, 5 + pageY, 125, 0 + pageY);

                if (this.state == 1) {
                    if (menu == null) {
                        return;
                    }

                    menu.paint(g);
                } else if (this.state == 3) {
                    this.paintDetail(g);
                } else if (this.state == 4) {
                    if (menu == null) {
                        return;
                    }

                    menu.paint(g);
                } else if (this.state == 5) {
                    this.paint(g);
                } else if (this.state == 6 && this.view.state == 1) {
                    GuiUtil.drawButtons(g,Strings.get((byte)1, 1376),(byte) 3);
                }

            }
        }
    }

    /**
     * Detail box for the selected entry: nine label and value rows, mostly through the getters,
     * with raw columns 7 and 11. Its height is rows × fontHeight + 40, centred on y 160. With font
     * height 16 that is 184 pixels, starting at y 68.
     */
    private void paintDetail(Graphics g) {
        String[] entry;
        if ((entry = this.getEntry(this.selected)) == null) {
            return;
        } else {
            String[][] details = new String[][]{{(Strings.get((byte)1, 1661)), this.getEntryName(this.selected)}, {(Strings.get((byte)1, 1377)), this.getEntryPower(this.selected)}, {(Strings.get((byte)1, 1686)), this.getEntryType(this.selected)}, {(Strings.get((byte)1, 1378)), this.getEntryDetail(this.selected)}, {(Strings.get((byte)1, 1379)), this.getEntryNote(this.selected)}, {(Strings.get((byte)1, 1404)), this.getEntryStatus(this.selected)}, {(Strings.get((byte)1, 1380)), entry[7]}, {(Strings.get((byte)1, 1381)), this.getEntryTime(this.selected)}, {(Strings.get((byte)1, 1382)), entry[11]}};
            int boxX = 25;
            int boxHeight = details.length * GameConfig.fontHeight + 20 + 20;
            int boxY = 160 - boxHeight / 2;
            this.view.drawHeaderBox(Strings.get((byte)1, 1383), g, boxX, boxY, 190, boxHeight);

            for(int i = 0; i < details.length; ++i) {
                int column2X = boxX + 20;

                // Labels are drawn at x 45 and values at x 115.
                for(int valX = 0; valX < 2; ++valX) {
                    GuiUtil.drawTextWithShadow(details[i][valX], column2X, boxY + 25, GameConfig.anchorTop, -1, 16762624, g);
                    column2X += 70;
                }

                boxY += GameConfig.fontHeight;
            }

        }
    }

    /**
     * Key handling for the tree page. While `game.ready` is set, the view's soft-key handling
     * takes the key.
     */
    private void handleTabKey(int key){
        if(game.ready) {
            view.handleSoftKey();
        }else {
            // Leaves the page for view state 17 and clears all loaded data through `reset`.
            if (key==-7) {
                sendAction((byte) 17, true);
                reset();
            }else{
                // Binding needs the selected id in `entryMap`, because `sendBind` reads that
                // entry's type; otherwise string 1384 is shown.
                if(key==-6||key==-5){
                    CellData et;
                    if ((et = (CellData) entryMap.get(selectedId)) == null) {
                        game.queueText(Strings.get((byte) 1, 1384));
                    }else
                        sendBind(selectedId,(byte)0);
                }else
                    selectPageEntry(key);
            }
        }


    }
    public final void handleTab(int key) {
        handleTabKey(key);
    }

    /**
     * Draws the tree up to the player's level, with the group score below it. While the view is in
     * state 0, it adds the flashing highlight and, when `game.ready` is set, the detail list.
     */
    public final void paintPage(Graphics g) {
        if (this.pageData != null && this.entryMap != null) {
            this.view.paintSkillTree(g, this.pageData, this.entryMap, this.selectedId, ((PlayerState)this.game.currentEntity).level);
            GuiUtil.drawTextWithShadow(new StringBuffer().append(Strings.get((byte)1, 1385)).append(this.game.currentEntity.groupScore).toString(), 5, this.titleY, GameConfig.anchorTop, -1, 16777215, g);
            int index;
            if (this.view.state == 0) {
                if (this.view.isFlashing()) {
                    // Node position in pixels: column `category` × 20 + 18 and row `flags` × 20 +
                    // 50.
                    this.view.drawHighlight(this.current.title, this.current.category * 20 + 20 - 2, this.current.flags * 20 + 30 + 20, g, 16762624);
                }

                if (this.game.ready) {
                    if (this.game.groups != null && !this.game.groups.isEmpty() && (index = this.findEntryIndex(Strings.get((byte)1, 1396))) != -1) {
                        // Tier needed for the node. For `maxCount` 25, (25 − 1) / 10 = 2. The line
                        // starting with string 1396 is rewritten with string 1397 and this tier,
                        // and it is coloured with `palette[1]` when `level` is below it.
                        int requiredTier = (this.current.maxCount - 1)/10;
                        this.game.groups.setElementAt(new StringBuffer().append((Strings.get((byte)1, 1397))).append(requiredTier).toString(), index);
                        this.game.choices.elementAt(index);
                        if (this.level < requiredTier) {
                            Integer color = new Integer(GameConfig.palette[1]);
                            this.game.choices.setElementAt(color, index);
                        }
                        // Adds a line with `maxCount`: `palette[1]` when the player's level is
                        // below it, and `palette[0]` otherwise.
                        if(((PlayerState)this.game.currentEntity).level<this.current.maxCount){
                            this.game.addLine(new StringBuffer().append(Strings.get((byte)1, 1386)).append(this.current.maxCount).toString(), GameConfig.palette[1]);
                        }else
                            this.game.addLine(new StringBuffer().append(Strings.get((byte)1, 1386)).append(this.current.maxCount).toString(), GameConfig.palette[0]);
                    }

                    this.view.drawVectorList((short)0, (short)0, (short)240, (short)320, this.game.groups, g, this.game.choices, GameScreen.detailIndex, this.game.itemPrice, true);
                }
            }
        }

    }

    /**
     * Routes keys by `mode`: 0 for the overview options, 1 for the tree info page.
     */
    public final void handleModeKey(int key) {
        if (this.mode == 0) {
            this.handleListKey(key);
        } else if (this.mode == 1) {
            this.handleInfoKey(key);
        }

    }

    public final void paintMode(Graphics g) {
        if (this.mode == 0) {
            this.paintOverview(g);
        } else if (this.mode == 1) {
            this.paintInfo(g);
        }

    }

    /**
     * Overview keys. The two options wrap around, so moving down from option 1 returns to option
     * 0.
     */
    private void handleListKey(int key) {
        String[] options = new String[]{Strings.get((byte)1, 1393), Strings.get((byte)1, 1394)};
        switch (key) {
            case -7:
                this.mode = 0;
                this.modeIndex = 0;
                this.sendAction((byte)17, true);
                this.reset();
                return;
            case -6:
            case -5:
                // Option 0 sends message 225, then the short 14 through `sendShort`, and switches
                // to the info page.
                if (this.modeIndex == 0) {
                    this.sendPurchase();
                    this.game.sendShort((short)14);
                    this.mode = 1;
                    return;
                }

                // Option 1 asks for a transfer with action 0 (message 226); `onTransferResult`
                // handles the answer.
                if (this.modeIndex == 1) {
                    this.sendTransfer((byte)0);
                    return;
                }
                break;
            case -2:
                if (this.modeIndex < options.length - 1) {
                    ++this.modeIndex;
                } else {
                    this.modeIndex = 0;
                }

                return;
            case -1:
                if (this.modeIndex > 0) {
                    --this.modeIndex;
                } else {
                    this.modeIndex = options.length - 1;
                }

                return;
        }

    }

    /** A detail record has come in (GameProtocol.handleBatchReply): the screen is drawn again. */
    public final void refresh() {
        this.view.redraw();
    }

    /** A page of kind 14 (GameProtocol.handleResponse): shown as showItems shows it. */
    public final void onPageData(EntryTable data) {
        this.showItems(data);
    }

    /**
     * The first entry of the table becomes `current` and its label becomes `selectedId`, so
     * `data.entries` must not be empty.
     */
    public final void showItems(EntryTable data) {
        this.pageData = data;
        this.current = data.entries[0];
        this.selectedId = this.current.label;
    }

    /**
     * Draws nothing while the group id is -1. Otherwise it shows five label and value rows
     * (columns at x 20 and 110, rows fontHeight + 2 apart) and the two options, highlighting
     * `modeIndex`.
     */
    final void paintOverview(Graphics g) {
        if (this.game.currentEntity.groupId == -1) {
            return;
        } else {
            int valY = 40;
            String[][] info = new String[][]{{Strings.get((byte)1, 1387), this.name}, {Strings.get((byte)1, 1388), String.valueOf(this.level)}, {Strings.get((byte)1, 1389), String.valueOf(this.crew)}, {Strings.get((byte)1, 1390), String.valueOf(this.points)}, {Strings.get((byte)1, 1391), String.valueOf(this.funds)}};
            this.view.drawTitleBar(Strings.get((byte)1, 1392), g);
            GuiUtil.drawPanelBox(0, 25, 240, 140, 0, g);

            for(int r = 0; r < info.length; ++r) {
                int colX = 20;

                for(int c = 0; c < 2; ++c) {
                    GuiUtil.drawTextWithShadow(info[r][c], colX, valY, GameConfig.anchorTop, -1, 16762624, g);
                    colX += 90;
                }

                valY += GameConfig.fontHeight + 2;
            }

            int optionY = 165;
            GuiUtil.drawPanelBox(0, 165, 240, 155, 0, g);

            optionY += 20;
            String[] options = new String[]{Strings.get((byte)1, 1393), Strings.get((byte)1, 1394)};

            for(int i = 0; i < options.length; ++i) {
                g.setColor(7753216);
                if (i == this.modeIndex) {
                    g.fillRect(10, optionY - 4, 220, 25);
                }

                GuiUtil.drawTextWithShadow(options[i], 20, optionY, GameConfig.anchorTop, -1, 16762624, g);
                optionY += 25 + 3;
            }

            GuiUtil.drawBottomBar(Strings.get((byte)0, 0), Strings.get((byte)0, 1), g);
        }
    }

    /**
     * Same as `handleTabKey`, except that key -7 only returns to the overview and the select key
     * sends a link (message 227) without checking `entryMap`.
     */
    private void handleInfoKey(int key) {
        if (this.game.ready) {
            this.view.handleSoftKey();
        } else if (key == -7) {
            this.mode = 0;
        } else if (key == -6 || key == -5) {
            this.sendLink(this.selectedId, (byte)0);
        } else {
            this.selectPageEntry(key);
        }

    }

    /**
     * Arrow keys move to a neighbour through `current.stats`: key -1 uses stats[0], -2 uses
     * stats[2], -3 uses stats[3] and -4 uses stats[1]. A value of -1 means there is no neighbour
     * that way.
     */
    private void selectPageEntry(int key) {
        if (key == -1) {
            if (this.current.stats[0] != -1) {
                this.selectedId = String.valueOf(this.current.stats[0]);
            }
        } else if (key == -2) {
            if (this.current.stats[2] != -1) {
                this.selectedId = String.valueOf(this.current.stats[2]);
            }
        } else if (key == -3) {
            if (this.current.stats[3] != -1) {
                this.selectedId = String.valueOf(this.current.stats[3]);
            }
        } else if (key == -4) {
            if (this.current.stats[1] != -1) {
                this.selectedId = String.valueOf(this.current.stats[1]);
            }
        } else if (key == 48) {
            CellData entry = (CellData)this.entryMap.get(this.selectedId);
            this.current = (GraphNode)this.pageData.entriesByName.get(this.selectedId);
            if (entry != null) {
                this.game.sendScorePair(Short.parseShort(this.selectedId), (short)entry.type);
            } else {
                this.game.sendScorePair(Short.parseShort(this.selectedId), (short)1);
            }

            this.game.lastValue = this.selectedId;
            this.game.itemName = this.current.title;
            this.game.itemPrice = this.current.amount;
            this.game.baseIndex = 0;
            GameScreen.detailIndex = 0;
        }

        // Re-resolves `current` after every key, so painters always read the node for
        // `selectedId`; the timer restart resets the highlight blinking.
        this.current = (GraphNode)this.pageData.entriesByName.get(this.selectedId);
        this.view.resetTimer();
    }

    /**
     * Like `paintPage`, but the tree limit is (`callback.level` + 1) × 10, so level 2 allows 30.
     * It shows `points`, and adds no level line.
     */
    public final void paintInfo(Graphics g) {
        if (this.pageData != null && this.entryMap != null) {
            this.view.paintSkillTree(g, this.pageData, this.entryMap, this.selectedId, (short)((this.game.callback.level + 1) * 10));
            GuiUtil.drawTextWithShadow(new StringBuffer().append(Strings.get((byte)1, 1395)).append(this.points).toString(), 5, this.titleY, GameConfig.anchorTop, -1, 16777215, g);
            int index;
            if (this.view.state == 0) {
                if (this.view.isFlashing()) {
                    this.view.drawHighlight(this.current.title, this.current.category * 20 + 20 - 2, this.current.flags * 20 + 30 + 20, g, 16762624);
                }

                if (this.game.ready) {
                    if (this.game.groups != null && !this.game.groups.isEmpty() && (index = this.findEntryIndex(Strings.get((byte)1, 1396))) != -1) {
                        int requiredTier = (this.current.maxCount - 1)/10;
                        this.game.groups.setElementAt(new StringBuffer().append((Strings.get((byte)1, 1397))).append(requiredTier).toString(), index);
                        this.game.choices.elementAt(index);
                        if (this.level < requiredTier) {
                            Integer color = new Integer(GameConfig.palette[1]);
                            this.game.choices.setElementAt(color, index);
                        }
                    }

                    this.view.drawVectorList((short)0, (short)0, (short)240, (short)320, this.game.groups, g, this.game.choices, GameScreen.detailIndex, this.game.itemPrice, true);
                }
            }
        }

    }

    /**
     * Returns the first `game.groups` line that is longer than `prefix` and starts with it, or -1
     * if there is none. A line equal to `prefix` alone does not match.
     */
    public final int findEntryIndex(String prefix) {
        for(int i = 0; i < this.game.groups.size(); ++i) {
            String label;
            if ((label = (String)this.game.groups.elementAt(i)).length() > prefix.length() && label.substring(0, prefix.length()).endsWith(prefix)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Input form keys. Rows 0 and 1 do not wrap, and key 35 opens dialog 13 for the name or dialog
     * 14 for the value.
     */
    public final void handleInputKey(int key) {
        String[] labels = new String[]{Strings.get((byte)1, 1661), Strings.get((byte)1, 1399)};
        switch (key) {
            // Cancels: clears both fields and returns to view state 17.
            case -7:
                this.state = 0;
                this.sendAction((byte)17, true);
                this.inputName = "";
                this.inputValue = "";
                return;
            // Submits only when both fields differ from the "" literal they were reset to, then
            // clears them and returns to view state 17.
            case -6:
                if (this.inputName != "") {
                    if (this.inputValue == "") {
                        return;
                    }

                    this.submitInput(this.inputName, this.inputValue);
                    this.state = 0;
                    this.inputName = "";
                    this.inputValue = "";
                    this.sendAction((byte)17, true);
                }
                break;
            case -2:
                if (this.menuIndex < labels.length - 1) {
                    ++this.menuIndex;
                    return;
                }
                break;
            case -1:
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }
                break;
            case 35:
                if (this.menuIndex == 0) {
                    this.view.showDialog(13, false, null, 0);
                    return;
                }

                if (this.menuIndex == 1) {
                    this.view.showDialog(14, false, null, 0);
                    return;
                }
        }

    }

    /**
     * Rows start at y 40 and are 28 pixels apart. The name box is `GameConfig.maxLevel` − 15 wide
     * and the value box is 40 wide. Hint and help texts come from strings 1400 and 1401.
     */
    public final void paintInput(Graphics g) {
        this.view.drawTitleBar(Strings.get((byte)1, 1398), g);
        String[] suffixes = new String[]{"", ""};
        int inputY = this.lineHeight + 15;
        String[] labels = new String[]{Strings.get((byte)1, 1661), Strings.get((byte)1, 1399)};

        for(int i = 0; i < labels.length; ++i) {
            g.setColor(7753216);
            if (i == this.menuIndex) {
                g.fillRect(10, inputY - 4, 220, 25);
            }

            GuiUtil.drawTextWithShadow(labels[i], 11, inputY, GameConfig.anchorTop, -1, 16762624, g);
            int widthToUse;
            String value;
            if (i == 0) {
                widthToUse = GameConfig.maxLevel - 15;
                value = this.inputName;
            } else {
                widthToUse = 40;
                value = this.inputValue;
            }

            GuiUtil.drawLabelBox(g, value, 50, inputY - 2, widthToUse, GameConfig.fontHeight + 4, 0, 3);
            GuiUtil.drawTextWithShadow(suffixes[i], 50 + widthToUse + 5, inputY, GameConfig.anchorTop, -1, 16762624, g);
            inputY += 25 + 3;
        }

        GuiUtil.drawWrappedText(Strings.get((byte)1, 1400), 20, inputY + 10, 16777215, g);
        GuiUtil.drawBottomBar(Strings.get((byte)1, 1665), Strings.get((byte)0, 1), g);
        GuiUtil.drawHint(Strings.get((byte)1, 1401), g);
    }

    /**
     * Every request and reply handler calls this to move the game between the send, wait and idle
     * modes.
     */
    private void sendActionByte(byte action) {
        this.game.setState(action);
    }

    public final void showMessage(String text) {
        this.game.queueText(text);
    }

    /**
     * Sends message 96 with two strings and returns whatever `connection.send` reports.
     */
    public final boolean submitInput(String nick, String id) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(nick);
        this.game.writer.write(id);
        return this.game.connection.send(96, this.game.writer.toByteArray());
    }

    /**
     * On result 1, reads an int, two strings and a long in that order. It applies them as the new
     * group with `applySelection`, stores the long as `groupTime` and shows string 1402. Any other
     * result carries a text message, which is shown.
     */
    public final void onMoveResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte result;
        if ((result = this.game.reader.readByte()) == 1) {
            int id = this.game.reader.readInt();
            String nick = this.game.reader.readString();
            String action = this.game.reader.readString();
            long time = this.game.reader.readLong();
            this.applySelection(id, 1, 0, nick, action, 0);
            this.game.currentEntity.groupTime = time;
            this.showMessage(Strings.get((byte)1, 1402));
        } else {
            this.showMessage(this.game.reader.readString());
        }

    }

    /**
     * Refuses with string 1403 while `groupInfo` is the "" literal. Otherwise it sends message 99
     * with `pageIndex` cut to one byte.
     */
    public final boolean requestUpgrade() {
        if (this.game.currentEntity.groupInfo == "") {
            this.showMessage(Strings.get((byte)1, 1403));
            return false;
        } else {
            this.sendActionByte(GameProtocol.MODE_SEND);
            this.game.writer.reset();
            this.game.writer.write((byte)this.pageIndex);
            return this.game.connection.send(99, this.game.writer.toByteArray());
        }
    }

    /**
     * A count of 0 means no group, so everything is cleared. Otherwise it reads the group header
     * (id, name, rank and the highest page index), then `count` entries of twelve fields each, in
     * the order the columns are stored.
     */
    public final void onEntriesReceived() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        short count;
        if ((count = this.game.reader.readShort()) == 0) {
            this.clearSelection();
            return;
        }

        this.game.currentEntity.groupId = this.game.reader.readInt();
        this.game.currentEntity.groupName = this.game.reader.readString();
        this.game.currentEntity.rank = this.game.reader.readByte();
        this.pageCount = this.game.reader.readByte();
        // Replaces the list instead of adding to it, so `selected` may now be past the end if the
        // new page is shorter.
        this.entries = new Vector(count);

        for(int i = 0; i < count; ++i) {
            int id = this.game.reader.readInt();
            String nick = this.game.reader.readString();
            short power = this.game.reader.readShort();
            byte type = this.game.reader.readByte();
            String status = this.game.reader.readString();
            String location = this.game.reader.readString();
            int count1 = this.game.reader.readInt();
            int health = this.game.reader.readInt();
            byte grade = this.game.reader.readByte();
            int leaveTime = this.game.reader.readInt();
            byte fixState = this.game.reader.readByte();
            int extraValue = this.game.reader.readInt();
            // Column 9 is stored as display text: the number followed by string 1697.
            String temp = new StringBuffer().append(leaveTime).append((Strings.get((byte)1, 1697))).toString();
            this.entries.addElement(new String[]{String.valueOf(id), nick, String.valueOf(power), String.valueOf(type), status, location, String.valueOf(count1), String.valueOf(health), String.valueOf(grade), temp, String.valueOf(fixState), String.valueOf(extraValue)});
        }

        if (this.view.menu == null) {
            return;
        }

        // The table is rebuilt only in screen mode 75. Rows whose column 10 is 1 get one colour
        // and all others another; the first cell shows the name joined to the power text.
        if (this.view.screenMode == 75) {
            this.view.menu.deactivateCurrent();
            TableView panel = (TableView)this.view.menu.getElement(this.view.menu.activeId);
            panel.clearRows();
            String[][] rows = this.buildEntryRows();

            for(int i = 0; i < rows.length; ++i) {
                int palette = Byte.parseByte(((String[])this.entries.elementAt(i))[10]) == 1 ? 16777215 : 8947848;
                int[] colors = new int[]{palette};
                ScrollingLabel[] cells = new ScrollingLabel[panel.getColumnCount()];

                for(int j = 0; j < panel.getColumnCount(); ++j) {
                    cells[j] = new ScrollingLabel();
                    cells[j].setup(null, colors, new String[]{j == 0 ? new StringBuffer().append(rows[i][j]).append(rows[i][3]).toString() : rows[i][j]}, (String)null, (int[])null, -1, (String[])null, j != 0);
                }

                panel.addRow(cells);
            }

            this.view.menu.activate(panel.focusIndex);
            this.view.menu.cursorMode = 2;
        }

    }

    /**
     * Sends message 98 with the action byte and the owner id and slot saved by `onReplyStatus`.
     * Unlike most requests, it does not switch to send mode.
     */
    public final boolean sendReply(byte action) {
        this.game.writer.reset();
        this.game.writer.write(action);
        this.game.writer.write(this.ownerId);
        this.game.writer.write(this.ownerSlot);
        return this.game.connection.send(98, this.game.writer.toByteArray());
    }

    /**
     * Reads a status byte, an id, a text, a slot and two more strings. Status -1 only shows the
     * text; any other status offers it as an option with code 98, the number `sendReply` sends.
     */
    public final void onReplyStatus() {
        byte status = this.game.reader.readByte();
        this.ownerId = this.game.reader.readInt();
        String name = this.game.reader.readString();
        this.ownerSlot = this.game.reader.readInt();
        this.ownerName = this.game.reader.readString();
        this.ownerTitle = this.game.reader.readString();
        if (status == -1) {
            this.game.queueText(name);
        } else {
            this.game.addOption(name, 98);
        }

    }

    public final boolean sendText(String text) {
        this.game.writer.reset();
        this.game.writer.write(text);
        return this.game.connection.send(97, this.game.writer.toByteArray());
    }

    /**
     * Builds its own buffer and queues message 97 through `game.queuePacket`, leaving
     * `game.writer` untouched, whereas `sendText` sends at once.
     */
    public final void queueMessage(String text) {
        ByteStream packet;
        (packet = new ByteStream()).rewind();
        packet.write(text);
        this.game.queuePacket(97, packet.toByteArray());
    }

    /**
     * Result 0 carries a text to show; any other result shows string 1405.
     */
    public final void onReplyMessage() {
        byte result = this.game.reader.readByte();
        if (result == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            this.showMessage(Strings.get((byte)1, 1405));
        }

    }

    public final boolean sendSwitch(byte action) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(action);
        return this.game.connection.send(103, this.game.writer.toByteArray());
    }

    /**
     * On success, command 0 offers string 1406 with code 103, the number `sendSwitch` sends, while
     * any other command clears the group. On failure a text follows and is shown. Each path goes
     * back to idle mode before showing anything.
     */
    public final void onReplyPair() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status = this.game.reader.readByte();
        byte command = this.game.reader.readByte();
        if (status == 1) {
            if (command == 0) {
                this.sendActionByte(GameProtocol.MODE_IDLE);
                this.game.addOption(Strings.get((byte)1, 1406), 103);
            } else {
                this.clearSelection();
                this.sendActionByte(GameProtocol.MODE_IDLE);
                this.showMessage(Strings.get((byte)1, 1407));
            }
        } else {
            String reply = this.game.reader.readString();
            this.sendActionByte(GameProtocol.MODE_IDLE);
            this.showMessage(reply);
        }

    }

    public final boolean sendRequest(int entryId) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(entryId);
        return this.game.connection.send(100, this.game.writer.toByteArray());
    }

    /**
     * Rewrites the first three cells of one table row in screen mode 75, keeping the colour
     * already in the first cell. Column 0 is rewritten with the name alone.
     */
    private void refreshRow(int index) {
        if (this.view.screenMode == 75) {
            ScrollingLabel[] rows = ((TableView)this.view.menu.getElement((byte)0)).getRow(index);
            int palette = rows[0].offsets[0];
            int[] colors = new int[]{palette};
            String name = this.getEntryName(index);
            String status = this.getEntryStatus(index);
            String state = this.getEntryState(index);
            rows[0].setup(null, colors, new String[]{name}, (String)null, (int[])null, -1, (String[])null, false);
            rows[1].setup(null, colors, new String[]{status}, (String)null, (int[])null, -1, (String[])null, true);
            rows[2].setup(null, colors, new String[]{state}, (String)null, (int[])null, -1, (String[])null, true);
        }

    }

    /**
     * Result 0 carries an error text. Any other result lowers column 6 of the entry at `selected`
     * and redraws its row.
     */
    public final void onDecreaseResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        if (this.game.reader.readByte() == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            this.decreaseEntryCount(this.selected);
            this.refreshRow(this.selected);
            this.showMessage(Strings.get((byte)1, 1408));
        }

    }

    public final boolean sendCharge(int entryId) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(entryId);
        return this.game.connection.send(101, this.game.writer.toByteArray());
    }

    public final void onIncreaseResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        if (this.game.reader.readByte() == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            this.increaseEntryCount(this.selected);
            this.refreshRow(this.selected);
            this.showMessage(Strings.get((byte)1, 1409));
        }

    }

    public final boolean sendScrap(int entryId) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(entryId);
        return this.game.connection.send(102, this.game.writer.toByteArray());
    }

    /**
     * On success, removes the entry and its table row at `selected`, then keeps the cursor in
     * range. With 3 entries and `selected` 2, the list shrinks to 2 and the cursor moves to 1.
     */
    public final void onSellResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte success;
        if ((success = this.game.reader.readByte()) == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            this.removeEntry(this.selected);
            ((TableView)this.view.menu.getElement((byte)0)).removeRow((short)this.selected);
            if (this.selected >= this.getEntryCount() && this.selected > 0) {
                --this.selected;
            }
            this.showMessage(Strings.get((byte)1, 1683));
        }

    }

    public final boolean sendUnlock(int entryId) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(entryId);
        return this.game.connection.send(276, this.game.writer.toByteArray());
    }

    public final void onSaveResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte errorCode;
        if ((errorCode = this.game.reader.readByte()) == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            this.showMessage(Strings.get((byte)1, 1410));
        }

    }

    /**
     * Message 105 with an empty body.
     */
    public final boolean sendSave() {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        return this.game.connection.send(105, this.game.writer.toByteArray());
    }

    /**
     * Result 0 only shows string 1411; any other result clears the group and shows string 1412.
     */
    public final void onBuildResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte errorCode;
        if ((errorCode = this.game.reader.readByte()) == 0) {
            this.showMessage(Strings.get((byte)1, 1411));
        } else {
            this.clearSelection();
            this.showMessage(Strings.get((byte)1, 1412));
        }

    }

    /**
     * Queues message 254 with the group id and the note, instead of sending it at once.
     */
    public final void sendSaveRecord() {
        ByteStream writer;
        (writer = new ByteStream()).rewind();
        writer.write(this.game.currentEntity.groupId);
        writer.write(this.note);
        this.game.queuePacket(254, writer.toByteArray());
    }

    /**
     * Only result 1 shows a message; other results are read and ignored.
     */
    public final void onUnlockResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte result;
        if ((result = this.game.reader.readByte()) == 1) {
            this.showMessage(Strings.get((byte)1, 1413));
        }

    }

    public final boolean sendStart() {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        return this.game.connection.send(252, this.game.writer.toByteArray());
    }

    /**
     * On success, takes `description` from `groupInfo`, then reads name, level byte, crew short,
     * points, funds, note and the record block, in that order. On failure it goes idle and shows
     * the text sent back.
     */
    public final void onDetailsReceived() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte result;
        if ((result = this.game.reader.readByte()) == 1) {
            this.description = this.game.currentEntity.groupInfo;
            this.name = this.game.reader.readString();
            this.level = this.game.reader.readByte();
            this.crew = this.game.reader.readShort();
            this.points = this.game.reader.readInt();
            this.funds = this.game.reader.readInt();
            this.note = this.game.reader.readString();
            this.onRecordsLoaded(this.game.reader);
        } else {
            this.sendActionByte(GameProtocol.MODE_IDLE);
            String error = this.game.reader.readString();
            this.showMessage(error);
        }

    }

    public final boolean sendClose() {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        return this.game.connection.send(107, this.game.writer.toByteArray());
    }

    /**
     * Same header fields as `onDetailsReceived`, without the note or records.
     */
    public final void onStatsReceived() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status;
        if ((status = this.game.reader.readByte()) == 1) {
            this.name = this.game.reader.readString();
            this.level = this.game.reader.readByte();
            this.crew = this.game.reader.readShort();
            this.points = this.game.reader.readInt();
            this.funds = this.game.reader.readInt();
        } else {
            this.sendActionByte(GameProtocol.MODE_IDLE);
            String message = this.game.reader.readString();
            this.showMessage(message);
        }

    }

    public final boolean sendPurchase() {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        return this.game.connection.send(225, this.game.writer.toByteArray());
    }

    /**
     * On success, loads the record block that follows; otherwise shows string 1416.
     */
    public final void onPurchaseResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status;
        if ((status = this.game.reader.readByte()) == 1) {
            this.onRecordsLoaded(this.game.reader);
        } else {
            this.showMessage(Strings.get((byte)1, 1416));
        }

    }

    public final boolean sendTransfer(byte action) {
        this.lastError = "";
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(action);
        return this.game.connection.send(226, this.game.writer.toByteArray());
    }

    /**
     * Action 1 means done: string 1414 is shown and message 107 is sent. Otherwise an error text
     * follows; phase 0 offers it as an option with code 226, and any other phase just shows it.
     */
    public final void onTransferResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte action = this.game.reader.readByte();
        byte phase = this.game.reader.readByte();
        if (action == 1) {
            this.showMessage(Strings.get((byte)1, 1414));
            this.sendClose();
        } else {
            this.lastError = this.game.reader.readString();
            if (phase == 0) {
                this.game.addOption(this.lastError, 226);
            } else {
                this.showMessage(this.lastError);
            }
        }

    }

    /**
     * `key` must be a decimal id, since it is parsed before anything is written.
     */
    public final boolean sendLink(String key, byte action) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(Integer.parseInt(key));
        this.game.writer.write(action);
        return this.game.connection.send(227, this.game.writer.toByteArray());
    }

    /**
     * On success, shows string 1414 and asks for the summary data again (message 252); otherwise
     * it acts like `onTransferResult`, with code 227.
     */
    public final void onLinkResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status = this.game.reader.readByte();
        byte action = this.game.reader.readByte();
        if (status == 1) {
            this.showMessage(Strings.get((byte)1, 1414));
            this.sendStart();
        } else {
            this.lastMessage = this.game.reader.readString();
            if (action == 0) {
                this.game.addOption(this.lastMessage, 227);
            } else {
                this.showMessage(this.lastMessage);
            }
        }

    }

    /**
     * `nick` must be a key of `entryMap`, because the entry's type is written as a short after the
     * id and action; `handleTabKey` checks this first.
     */
    public final boolean sendBind(String nick, byte action) {
        int id = Integer.parseInt(nick);
        CellData entry = (CellData)this.entryMap.get(nick);
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(id);
        this.game.writer.write(action);
        this.game.writer.write((short)entry.type);
        return this.game.connection.send(228, this.game.writer.toByteArray());
    }

    /**
     * On success, reads a long into `groupTime` and then a player update, shows string 1415 and
     * sends message 106. Failures act as in `onLinkResult`, with code 228.
     */
    public final void onBindResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status = this.game.reader.readByte();
        byte action = this.game.reader.readByte();
        if (status == 1) {
            this.game.currentEntity.groupTime = this.game.reader.readLong();
            this.game.readPlayerUpdate(this.game.reader);
            this.showMessage(Strings.get((byte)1, 1415));
            this.sendLeave();
        } else {
            this.lastMessage = this.game.reader.readString();
            if (action == 0) {
                this.game.addOption(this.lastMessage, 228);
            } else {
                this.showMessage(this.lastMessage);
            }
        }

    }

    public final boolean sendLeave() {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        return this.game.connection.send(106, this.game.writer.toByteArray());
    }

    /**
     * Reads a count byte, then for each record an int id, a name and three shorts. It fills
     * `records` and a new `entryMap`, then sends the slots to `pushRecords`. The map key is the id
     * after a short cast, so it matches column 0 only for ids that fit in a short.
     */
    public final void onRecordsLoaded(ByteStream reader) {
        byte count = this.game.reader.readByte();
        this.records = new String[count][5];
        this.entryMap = new Hashtable();

        for(int i = 0; i < count; ++i) {
            int id = this.game.reader.readInt();
            String name = this.game.reader.readString();
            short length = this.game.reader.readShort();
            short number = this.game.reader.readShort();
            short slot = this.game.reader.readShort();
            this.records[i][0] = String.valueOf(id);
            this.records[i][1] = name;
            this.records[i][2] = String.valueOf(length);
            this.records[i][3] = String.valueOf(number);
            this.records[i][4] = String.valueOf(slot);
            CellData entry;
            (entry = new CellData()).id = (short)id;
            entry.comment = name;
            entry.type = (byte)length;
            // The number is cut to a byte before widening, so a number of 300 is stored as 44.
            entry.sizeX = (short)((byte)number);
            entry.priority = slot;
            this.entryMap.put(String.valueOf(entry.id), entry);
        }

        this.pushRecords();
    }

    /**
     * On success, reads the new level as a short and the group score as an int, then the record
     * block. On failure it goes idle and shows string 1416.
     */
    public final void onLevelResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte status;
        if ((status = this.game.reader.readByte()) == 1) {
            this.level = this.game.reader.readShort();
            this.game.currentEntity.groupScore = this.game.reader.readInt();
            this.onRecordsLoaded(this.game.reader);
        } else {
            this.sendActionByte(GameProtocol.MODE_IDLE);
            this.showMessage(Strings.get((byte)1, 1416));
        }

    }

    /**
     * Applies effect kind 5 locally with every record's slot; it needs `records` to have been
     * loaded.
     */
    public final void pushRecords() {
        short[] ids = this.getRecordSlots();
        this.game.applyEffectLocal((byte)5, ids, true);
    }

    /**
     * Reads the group id, name, info, a rank byte and a score. An id of -1 clears the group.
     */
    public final void onEntryUpdate() {
        this.game.currentEntity.groupId = this.game.reader.readInt();
        this.game.currentEntity.groupName = this.game.reader.readString();
        this.game.currentEntity.groupInfo = this.game.reader.readString();
        byte level = this.game.reader.readByte();
        this.game.currentEntity.groupScore = this.game.reader.readInt();
        if (this.game.currentEntity.groupId == -1) {
            this.clearSelection();
        }

        // When `actionFlag` is 30, compares the old rank with the new one before overwriting it: a
        // drop in value shows string 1417 and a rise shows string 1418.
        if (this.game.actionFlag == 30) {
            if (this.game.currentEntity.rank > level) {
                this.showMessage(Strings.get((byte)1, 1417));
            } else if (this.game.currentEntity.rank < level) {
                this.showMessage(Strings.get((byte)1, 1418));
            }
        }

        this.game.currentEntity.rank = level;
    }

    public final boolean sendEquip(int entryId) {
        this.sendActionByte(GameProtocol.MODE_SEND);
        this.game.writer.reset();
        this.game.writer.write(entryId);
        return this.game.connection.send(296, this.game.writer.toByteArray());
    }

    /**
     * On success, reads the new state byte into column 8 of the selected entry, which
     * `getEntryState` reads, and redraws the row; result 0 carries an error text instead.
     */
    public final void onRepairResult() {
        this.sendActionByte(GameProtocol.MODE_WAIT);
        byte errorCode;
        if ((errorCode = this.game.reader.readByte()) == 0) {
            this.showMessage(this.game.reader.readString());
        } else {
            byte newState = this.game.reader.readByte();
            String[] entry = this.getEntry(this.selected);
            entry[8] = String.valueOf(newState);
            this.refreshRow(this.selected);
        }

    }

}
