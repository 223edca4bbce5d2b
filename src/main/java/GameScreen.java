import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen. It owns the one GameProtocol of a session and runs its loop: received
 * packets and the world tick (GameProtocol.update), then a repaint, then the keys. What it shows
 * follows the protocol's phase (GameProtocol.actionFlag, set through setState or setPhase): 31
 * the login to the game server, -10 the character list, 16 and 21 the wait while the world loads,
 * -11 leaving for the login screen, 124 the server menu tree, 17 the server action menu, 43 a
 * payment error, 30 a page over the world, 2 a trade with another player, and otherwise the world
 * with its HUD. changeState opens the page (screenMode): 0 the in-game menu, 3 the bag, 70 the
 * shop beside it, 15 a team member, 21 the team, 47 and 75 the guild, 112 the payment activity,
 * 114 the recharge form, and the pages of the in-game menu's rows (each section below names its
 * own); the others show the layout page the protocol loads into menu.
 * Dialogs, list menus and texts that the protocol queues are drawn over all of it and take the
 * keys first.
 */
public final class GameScreen extends Canvas implements Runnable {
    /** Milliseconds the last frame took; movement and timers scale by frameTimeMs / 100. */
    public static int frameTimeMs = 100;
    /** Display detail: above 0 skips actor effects, below 2 lifts the mission marks. */
    public static byte colorMode = 0;
    public static int targetCounter = 0;
    /** Form mode and variant parked by InfoScreen for the next numeric form, with its drafts. */
    public static int numericDefault = 0;
    public static byte numericDefaultExtra = 0;
    public static String numericBuffer = "";
    public static String numericBufferAlt = "";
    public static boolean compactLayout = false;
    public static byte detailIndex = 0;
    public static byte FLAG_DEFAULT = 0;
    public static String tooltipText = "";
    public static byte NONE = -1;
    public static int ZERO = 0;
    public static byte unreadCount = 0;
    public static byte bannerIndex = 0;
    public static int frameCounter = 0;
    public static byte groupIndex = 0;
    public static boolean inSelectMode = false;
    public static boolean timerActive = false;
    public static boolean confirmPending = false;
    public static byte defaultLevel = 13;
    public static byte selectedIndex = 0;
    public static String title = "";

    private static final int FRAME_TIME = 100;

    public final GameMIDlet midlet;
    public GameProtocol gameState;
    private Graphics graphics;
    private boolean running;
    /** The protocol phase the loop last saw, to notice a change made anywhere. */
    private byte phase = 0;
    /** Set when the game server refused the login: the next key after its text leaves. */
    private boolean leaving = false;
    /** 0 asks for a six-letter word before a delete, anything else a password. */
    public int mode = 0;
    /** Sub-status of the shown page: 0 ready, 1 waiting, 2 the protocol's error text. */
    public byte state = 0;
    public int screenMode = -1;
    public int returnState = 10;
    private byte nextState = -1;
    public int subMode = 0;
    public boolean active = true;
    public boolean active2 = true;
    public boolean dirty = false;
    public boolean listMode = false;
    public boolean amountMode = false;
    public boolean profileVisible = false;
    public int activeTab = 0;
    public int alignment = 0;
    public int cellSize = 0;
    public int confirmMode = 0;
    public int cursor2 = 0;
    public int dialogMode = 0;
    public int frame = 0;
    public int messageMode = 0;
    public int nextAction = 0;
    public int tick = 0;
    public int selectedSlot = 0;
    public int cursorPos = 0;
    public int pageIndex = 0;
    public byte animFrame = 0;
    public byte currentPage = 0;
    public byte pageCount = 0;
    public byte screenId = 0;
    public byte updateFlag = 0;
    public byte expectedMode = 0;
    public int frameBudget = FRAME_TIME;
    public long startTime = 0L;
    public long resultValue = 0L;
    public String statusText = "";
    public String primaryText = "";
    public String secondaryText = "";
    public String tertiaryText = "";
    public String profileTitle = "";
    public String profileText = "";
    public String defaultProfileText = "";
    public String infoTitle = "";
    public String infoText = "";
    public String infoFooter = "";
    public String inputText = "";
    public String inputText2 = "";
    public String currentText = "";
    public String bannerText = "";
    public String caption3 = "";
    public String message = "";
    private String alertText = null;
    public String[] labels = new String[]{"", "", ""};
    public String[][] listLabels = new String[8][];
    public String[] helpLines3;
    public String[] descriptions2;
    public String[][] optionTexts = new String[1][];
    public byte[][] optionValues = new byte[1][];
    public short[] iconCosts;
    public short[] costTable = new short[0];
    public short[] keyCodesB = new short[0];
    public boolean[] keyStates = new boolean[8];
    public boolean[] enabledFlags = new boolean[32];
    public PayloadRecord[] sprites;
    /** The trade's two sides as its page lists them: the partner's items and the player's. */
    public Equipment[] bagItems = new Equipment[10];
    private Equipment[] offerItems = new Equipment[10];
    public Equipment selectedItem;
    /** Layout pages: menu is the open page, popup the table over it, overlay and dialog lists. */
    public SceneManager menu;
    public SceneManager popup;
    public SceneManager overlay;
    public SceneManager dialog;
    public Menu menu2;
    public Dialog dialog2;
    public SparkBurst audio;
    public OptionForm nextDisplay;
    private String rechargeMethod;
    private String rechargeTitle;
    /** Row of the NPC's talk page (phase 17 over GameProtocol.history), -1 while none is open. */
    private int talkIndex = -1;
    /** Page of the NPC finder (openNpcFound) and the NPC ids of its rows. */
    private static final byte PAGE_NPC_FINDER = 27;
    private int[] finderIds;
    /** Row of the revive choices while the player lies dead. */
    private int reviveIndex = 0;
    /** The player's record as the HUD's bars draw it. */
    private final UnitView bars = new UnitView((short) -1);
    /**
     * Page 0, the in-game menu (the hotbar's command 0): a row per function that opens from it,
     * by the Language key of its label; openMenuRow starts the one chosen.
     */
    private static final byte PAGE_MENU = 0;
    private static final short[] MENU_ROWS = {
        // players: name forms (trade request, guild invite, contact, friend, name), friends, leave team, acts on the one chosen, name list
        227, 228, 229, 230, 231, 736, 737, 738, 739, 740, 741, 742, 743,
        // mail and chat: a mail, a private line, a line to the team, guild, world, area and shout
        744, 749, 222, 223, 224, 225, 226,
        // market (openMarket), profile text (sendQuery), account (openAccount, sendSelection)
        1731, 1732, 1733, 1734, 1735, 1333, 1736, 653, 247, 1737,
        // rankings, battlefield and its sign-up, rewards, panel, notice, world map, settings and
        // the server's action menus of modes 0 to 2
        681, 682, 683, 684, 685, 686, 687, 688, 689, 690, 691,
        // the guild (pages 75 and 47), its hall, its skills, disbanding it; the mall (page 70)
        1372, 1791, 1792, 1793, 1790,
    };

    public GameScreen(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.gameState = new GameProtocol(midlet, this);
        this.gameState.resetLabels();
        if (!GameConfig.resourcesLoaded) {
            GameConfig.loadBattleImages();
        }
        this.running = true;
        this.gameState.setPhase((byte) 31);
        new Thread(this).start();
    }

    public static final boolean isDebugBuild() {
        return false;
    }

    public static final void resetGameState() {
        numericBuffer = "";
        numericBufferAlt = "";
        numericDefault = 0;
        numericDefaultExtra = 0;
        compactLayout = false;
    }

    /** A vertical scroll bar of total rows with visible rows shown from position. */
    public static final void drawVerticalScrollbar(int total, int visible, int position, int x, int y, int height, Graphics g) {
        if (total <= visible || height <= 0) {
            return;
        }
        g.setColor(0x404040);
        g.fillRect(x, y, 3, height);
        int thumb = height * visible / total;
        if (thumb < 4) {
            thumb = 4;
        }
        int top = y + (height - thumb) * position / (total - visible);
        if (top > y + height - thumb) {
            top = y + height - thumb;
        }
        if (top < y) {
            top = y;
        }
        g.setColor(0xffc700);
        g.fillRect(x, top, 3, thumb);
    }

    static final Graphics getGraphics(GameScreen c) {
        return c.graphics;
    }

    static final boolean[] getEnabledFlags(GameScreen c) {
        return c.enabledFlags;
    }

    static final int getEq(GameScreen c) {
        return GameConfig.panelHeight;
    }

    static final void showMessageAt(GameScreen c, String text, int x, int y) {
        c.graphics.setColor(0xffffff);
        c.graphics.drawString(text, x, y, 0);
    }

    // ===== state =====

    /**
     * Sets the protocol phase the screen shows; clear also drops the open pages. The phase left
     * is kept for back().
     */
    public final void setState(byte code, boolean clear) {
        if (clear) {
            this.closeMenus();
            this.menu2 = null;
            this.state = 0;
        }
        this.screenMode = -1;
        this.gameState.setPhase(code);
    }

    /**
     * Work on entering a phase, whoever set it: 10 and 11 go on to the phase setNext named, 31
     * logs in to the game server.
     */
    private void enterPhase(byte code) {
        GameProtocol game = this.gameState;
        if (game.chatFilter != code && game.chatFilter != 30) {
            this.returnState = game.chatFilter;
        }
        switch (code) {
            case 10:
            case 11:
                this.screenMode = -1;
                if (this.nextState != -1) {
                    code = this.nextState;
                    this.nextState = -1;
                    this.setState(code, false);
                }
                break;
            case 31:
                game.subType = -1;
                game.sendLogin(GameConfig.inputValues[3].equals("1"));
                break;
            case 17:
                this.talkIndex = game.history.size() > 0 ? 0 : -1;
                break;
            case 2:
                this.startTrade();
                break;
            default:
                break;
        }
    }

    /** Opens a page over the world. */
    public final void changeState(byte code) {
        this.screenMode = code;
        this.state = 0;
        this.gameState.setPhase((byte) 30);
        if (code == PAGE_MENU) {
            String[] rows = new String[MENU_ROWS.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Strings.get((byte) 1, MENU_ROWS[i]);
            }
            this.menu2 = new Menu(rows);
        } else if (code == PAGE_BAG) {
            this.openBag(false);
        }
    }

    /** The row of page 0 with this label key: the world shows again and its function starts. */
    private void openMenuRow(short key) {
        this.menu2 = null;
        this.back();
        GameProtocol game = this.gameState;
        switch (key) {
            case 227: case 228: case 229: case 230: case 231:
                this.showDialog(key == 231 ? 30 : key - 224, false, null, 0);
                break;
            case 736: case 737: case 738: case 739: case 740: case 741: case 742: case 743:
                this.openPlayerRow(key);
                break;
            case 744:
                this.showDialog(8, false, null, 0);
                break;
            case 749: case 222: case 223: case 224: case 225: case 226:
                this.showDialog(1, false, null, key == 749 ? 0 : key - 221);
                break;
            case 1731:
                this.openMarket(236);
                break;
            case 1732:
                this.openMarket(229);
                break;
            case 1733:
                this.openMarket(233);
                break;
            case 1734:
                this.openMarket(235);
                break;
            case 1735:
                this.openMarket(245);
                break;
            case 1333:
                this.gameState.sendQuery((byte) 4);
                break;
            case 1736:
                this.openAccount(0);
                break;
            case 653:
                this.openAccount(16);
                break;
            case 247:
                this.openAccount(17);
                break;
            case 1737:
                this.gameState.sendSelection((byte) 0);
                break;
            case 681:
                game.requestRanking((byte) 0, (byte) 0);
                break;
            case 682:
                game.requestBattleInfo((byte) 0);
                break;
            case 683:
                game.sendReady2();
                break;
            case 684:
                this.openRewards();
                break;
            case 685:
                game.requestPanel(0);
                break;
            case 686:
                game.requestNotice((byte) 0);
                break;
            case 687:
                this.openWorldMap();
                break;
            case 688:
                this.openSettings();
                break;
            case 689:
                game.sendClearRequest();
                break;
            case 690:
                game.sendEmptyAction();
                break;
            case 691:
                game.sendStart();
                break;
            case 1372:
            case 1791:
            case 1792:
            case 1793:
                this.openGuild(key);
                break;
            case 1790:
                this.openMall();
                break;
            default:
                break;
        }
    }

    /** The phase to show after the next return to the world, at once if the world shows already. */
    public final void setNext(byte code) {
        this.nextState = code;
        if (this.gameState.actionFlag == 10 || this.gameState.actionFlag == 11) {
            this.enterPhase(this.gameState.actionFlag);
        }
    }

    public final void back() {
        this.setState((byte) this.returnState, true);
    }

    /** Back to the world after a form or another Displayable. */
    public final void resumeGame() {
        this.active2 = true;
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public final void showScreen(Displayable screen) {
        if (screen instanceof OptionForm) {
            this.nextDisplay = (OptionForm) screen;
        }
        Display.getDisplay(this.midlet).setCurrent(screen);
    }

    /** One of InfoScreen's forms: mode, whether it returns after a save, title, variant. */
    public final void showDialog(int formMode, boolean returnAfterSave, String text, int variant) {
        this.showScreen(new InfoScreen(formMode, returnAfterSave, text, this, variant));
    }

    /** Closes the server's form and goes back to the game. */
    public final void clearHover() {
        this.gameState.hasEvent = false;
        this.nextDisplay = null;
        this.resumeGame();
    }

    public final void showTextInput() {
        this.showScreen(new TextInputForm(this, ""));
    }

    /**
     * A timed alert over what is shown, as the other screens show theirs: a form the player is
     * filling in stays open behind it.
     */
    public final void showAlert(String text, int time) {
        Alert alert = new Alert("");
        alert.setString(text);
        alert.setTimeout(time);
        Display.getDisplay(this.midlet).setCurrent(alert);
    }

    public final void closeMenus() {
        if (this.popup != null) {
            this.popup.clearElements();
            this.popup = null;
        }
        if (this.menu != null) {
            this.menu.clearElements();
            this.menu = null;
        }
    }

    public final void handleCancel2() {
        this.subMode = 0;
        this.back();
    }

    public final boolean isLocked() {
        return this.screenMode != -1 || !this.active;
    }

    public final boolean canContinue() {
        return this.menu != null && this.gameState.actionFlag == 30;
    }

    public final boolean isFlashing() {
        return this.tick % 10 < 5;
    }

    public final boolean isSessionEnded() {
        return !this.running;
    }

    public final void resetTimer() {
        this.tick = 0;
    }

    public final void redraw() {
        this.repaint();
    }

    public final void setDialogState(byte selection) {
        this.dialogMode = selection;
    }

    /** The gold the partner puts up in the trade (GameProtocol.endWait). */
    public final void setGoldValue(long gold) {
        this.tradeGold = gold;
    }

    public final void setHelpMode(int on) {
        this.messageMode = on;
    }

    public final void setInputText(String text) {
        this.inputText = text;
    }

    public final void confirmLayout() {
        this.dirty = true;
    }

    public final void parseVersion() {
        this.currentText = this.infoText;
    }

    /**
     * The NPC finder: the NPCs of the scene as the server listed them (GameState.entries, filled
     * by the reply to sendSearch) in a list over the world; the one chosen is gone to
     * (GameProtocol.sendMoveCommand: the server puts the player beside it).
     */
    public final void openNpcFound() {
        Hashtable entries = this.gameState.currentEntity.entries;
        String[] names = new String[entries.size()];
        this.finderIds = new int[entries.size()];
        java.util.Enumeration e = entries.elements();
        for (int i = 0; e.hasMoreElements(); i++) {
            PlayerState npc = (PlayerState) e.nextElement();
            names[i] = npc.name;
            this.finderIds[i] = npc.id;
        }
        this.changeState(PAGE_NPC_FINDER);
        this.menu2 = new Menu(names);
    }

    public final void openRechargeForm(String method, String[] options, String title) {
        this.rechargeMethod = method;
        this.rechargeTitle = title;
        String[] rows = options;
        if (rows == null) {
            rows = new String[]{method};
        }
        this.menu2 = new Menu(rows);
    }

    /**
     * The payment activity (page 112, GameProtocol.readPaymentResult): its rows by name to choose
     * from, the text of each, the tab and page counts and the extra value of the reply.
     */
    public final void openActivity(byte tabCount, byte pageCount, String[] names, String[] texts, short extra) {
        this.pageCount = pageCount;
        this.activityTabs = tabCount;
        this.activityTexts = texts;
        this.activityExtra = extra;
        this.activeTab = -1;
        this.menu2 = new Menu(names);
    }

    /**
     * The card payment form (GameProtocol.readTextBlock, phases 1 and 3), its two fields named
     * first and second.
     */
    public final void showQuery(String first, String second) {
        this.showScreen(new CardForm(this, first, second));
    }

    public final void showList(String[] names) {
        this.openList(names);
    }

    /** The account's security table (reply 389): each title with its value, on the account page. */
    public final void showTable(String[] titles, String[] values) {
        this.tableValues = values;
        this.tableTitles = titles;
    }

    /** The profile's title over its text (reply 367), on the profile page. */
    public final void showInfo(String title, String text) {
        this.pageTitle = title;
        this.pageText = text;
        this.changeState(PAGE_PROFILE);
    }

    public final void loadMessageList(String[] entries) {
        this.openList(entries);
    }

    /**
     * A query the server accepted (GameProtocol.sendQueryAction): of type 2 the text sent becomes
     * the current text (InfoScreen's mode 29 starts from it and waits for this answer), of the
     * others the target chosen; the form closes and the text page shows the target.
     */
    public final void applyQuery(byte type, String target, byte extra) {
        if (type == 2) {
            // the new profile text (InfoScreen mode 29), shown on the profile page
            this.profileText = this.currentText = target;
        } else {
            this.statusText = target;
        }
        this.pageText = target;
        this.state = 0;
        this.resumeGame();
    }

    public final void showItemList() {
        this.openList(this.descriptions2);
    }

    public final void buildListScreen() {
        this.menu2 = null;
    }

    public final void initScreen(byte[] positions) {
        this.cellSize = positions.length;
    }

    public final void loadFabaoEquipScreen() {
        this.state = 0;
    }

    public final void refreshSlotScreen() {
        this.state = 0;
    }

    public final void updateCountLabel() {
        this.statusText = String.valueOf(this.gameState.column);
    }

    public final void highlightLastItem() {
        if (this.gameState.column > 0) {
            selectedIndex = (byte) (this.gameState.column - 1);
        }
    }

    public final void clearItems() {
        selectedIndex = 0;
    }

    public final void removeCurrentItem() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
    }

    /** The first free place on the player's side of the trade (offerItems), -1 when it is full. */
    public final byte findEmptySlot() {
        for (byte i = 0; i < this.offerItems.length; i++) {
            if (this.offerItems[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** An item the partner put up (bagItems, the partner's side of the trade). */
    public final void addItemToBag(Equipment item) {
        for (int i = 0; i < this.bagItems.length; i++) {
            if (this.bagItems[i] == null) {
                this.bagItems[i] = item;
                return;
            }
        }
    }

    /** An item of the player's bag put up, in the place findEmptySlot gave for it. */
    public final void addItemWithSlot(Equipment item) {
        byte slot = this.findEmptySlot();
        if (slot != -1) {
            this.offerItems[slot] = item;
        }
    }

    /** The partner took back the item at index: the ones after it move up. */
    public final void removeBagItem(byte index) {
        if (index >= 0 && index < this.bagItems.length) {
            removeAt(this.bagItems, index);
        }
    }

    /** Drops the item at index of a side of the trade; the ones after it move up. */
    private static void removeAt(Equipment[] items, int index) {
        System.arraycopy(items, index + 1, items, index, items.length - index - 1);
        items[items.length - 1] = null;
    }

    /** The partner took back everything they put up. */
    public final void clearBag() {
        for (int i = 0; i < this.bagItems.length; i++) {
            this.bagItems[i] = null;
        }
    }

    public final void releaseSelectedItem() {
        this.selectedItem = null;
    }

    public final void removeSelected(Equipment[] items) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == this.selectedItem) {
                items[i] = null;
            }
        }
    }

    /** The selection among these items is done with: none is selected, none marked in its grid. */
    public final void clearSelection(Equipment[] items) {
        this.selectedItem = null;
        if ((this.screenMode == PAGE_BAG || this.screenMode == PAGE_SHOP) && this.grid().items == items) {
            this.grid().cursorSlot = -1;
        }
    }

    /** A soft key over the detail a reply showed (GameProtocol.ready): the detail closes. */
    public final void handleSoftKey() {
        this.gameState.ready = false;
        detailIndex = 0;
    }

    // ===== pages of the open layout =====

    public final DateDisplay getEffect(int id) {
        return this.layout() == null ? null : (DateDisplay) this.layout().getElement((byte) id);
    }

    public final MapLabel getEntry(int id) {
        return this.layout() == null ? null : (MapLabel) this.layout().getElement((byte) id);
    }

    public final ItemGrid getData(int id) {
        return this.layout() == null ? null : (ItemGrid) this.layout().getElement((byte) id);
    }

    /** The list of the overlay that holds the group of this id. */
    public final TableView getRowGroup(byte id) {
        return this.overlay == null ? null : (TableView) this.overlay.getElement(id);
    }

    public final TextBox getMenuLayer(int id) {
        return this.menu == null ? null : (TextBox) this.menu.getElement((byte) id);
    }

    /**
     * A row of the table for an entry of a list (kind: its page code): one cell per column, as
     * TableView.addRow takes only whole rows: the name, then the level, the others empty.
     */
    public final ScrollingLabel[] buildListItems(TableView table, ItemInfo info, byte kind) {
        ScrollingLabel[] row = new ScrollingLabel[table.getColumnCount()];
        int[] colors = {0xffffff};
        for (int i = 0; i < row.length; i++) {
            String text = i == 0 ? info.name : i == 1 ? String.valueOf(info.level) : "";
            row[i] = new ScrollingLabel();
            row[i].setup(null, colors, new String[]{text}, (String) null, (int[]) null, -1, null, i != 0);
        }
        return row;
    }

    // ===== drawing helpers the pages share =====

    public final void drawTitleBar(String text, Graphics g) {
        g.setColor(0x2b2825);
        g.fillRect(0, 0, 240, 24);
        GuiUtil.drawTextWithShadow(text, 120, 5, Graphics.TOP | Graphics.HCENTER, 0, 0xffc700, g);
    }

    public final void drawHeaderBox(String text, Graphics g, int x, int y, int w, int h) {
        g.setColor(0x121212);
        g.fillRect(x, y, w, h);
        g.setColor(0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x2b2825);
        g.fillRect(x + 1, y + 1, w - 2, 22);
        GuiUtil.drawTextWithShadow(text, x + (w >> 1), y + 4, Graphics.TOP | Graphics.HCENTER, 0, 0xffc700, g);
    }

    /** A text lit on a dark bar as wide as it, in the colour given. */
    public final void drawHighlight(String text, int x, int y, Graphics g, int color) {
        g.setColor(0x505050);
        g.fillRect(x, y, GameConfig.defaultFont.stringWidth(text) + 4, GameConfig.lineHeight);
        g.setColor(color);
        g.drawString(text, x + 2, y, 0);
    }

    public final void drawBanner(String text, Graphics g) {
        if (text == null || text.equals("")) {
            return;
        }
        g.setColor(0x2b2825);
        g.fillRect(0, 150, 240, GameConfig.lineHeight + 4);
        GuiUtil.drawTextWithShadow(text, 120, 152, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff, g);
    }

    public final void drawMenuRows(short x, short y, String[] rows, byte cursor, Graphics g, byte visible, boolean framed) {
        int first = cursor >= visible ? cursor - visible + 1 : 0;
        for (int i = first; i < rows.length && i < first + visible; i++) {
            int rowY = y + (i - first) * (GameConfig.lineHeight + 2);
            if (i == cursor) {
                this.drawHighlight(rows[i], x + 4, rowY, g, 0xffffff);
            } else {
                g.setColor(0xffffff);
                g.drawString(rows[i], x + 6, rowY, 0);
            }
        }
        drawVerticalScrollbar(rows.length, visible, first, 235, y, visible * (GameConfig.lineHeight + 2), g);
    }

    /**
     * Rows of two columns (a label, then its value labelWidth further right) under their titles,
     * visible of them at a time, scrolled to keep the row at cursor in view and lit when
     * selected; a row whose icon id is not -1 ends with that icon (GameProtocol.imageCache).
     */
    public final void drawTableRows(Graphics g, short x, short y, byte cursor, byte visible, boolean selected, String[][] rows, String[] titles, int labelWidth, short[] icons) {
        int rowY = y;
        if (titles != null) {
            for (int c = 0; c < titles.length; c++) {
                GuiUtil.drawTextWithShadow(titles[c], x + c * labelWidth, rowY, GameConfig.anchorTop, -1, 0xffc700, g);
            }
            rowY += GameConfig.lineHeight + 2;
        }
        int first = cursor >= visible ? cursor - visible + 1 : 0;
        for (int r = first; r < rows.length && r < first + visible; r++) {
            if (selected && r == cursor) {
                g.setColor(0x505050);
                g.fillRect(x, rowY, 226 - x, GameConfig.lineHeight);
            }
            for (int c = 0; c < rows[r].length; c++) {
                GuiUtil.drawTextWithShadow(rows[r][c], x + c * labelWidth, rowY, GameConfig.anchorTop, -1, c == 0 ? 0xffc700 : 0xffffff, g);
            }
            Image icon = icons != null && r < icons.length && icons[r] != -1 ? (Image) this.gameState.imageCache.get(String.valueOf(icons[r])) : null;
            if (icon != null) {
                g.drawImage(icon, 226 - icon.getWidth(), rowY, 0);
            }
            rowY += GameConfig.lineHeight + 2;
        }
    }

    /**
     * A detail: its lines, each in its colour of marks (Integer, white without one), the line at
     * cursor lit, framed or on a plain box, and the price (cost) at the foot when there is one.
     */
    public final void drawVectorList(short x, short y, short w, short h, Vector rows, Graphics g, Vector marks, int cursor, int cost, boolean framed) {
        if (framed) {
            GuiUtil.drawPanelBox(x, y, w, h, 0, g);
        } else {
            g.setColor(0x121212);
            g.fillRect(x, y, w, h);
        }
        int rowY = y + 28;
        for (int i = 0; i < rows.size() && rowY < y + h - 30; i++) {
            String text = String.valueOf(rows.elementAt(i));
            int color = marks != null && i < marks.size() ? ((Integer) marks.elementAt(i)).intValue() : 0xffffff;
            if (i == cursor) {
                g.setColor(0x505050);
                g.fillRect(x + 4, rowY, w - 8, GameConfig.lineHeight);
            }
            GuiUtil.drawTextWithShadow(text, x + 6, rowY, GameConfig.anchorTop, -1, color, g);
            rowY += GameConfig.lineHeight + 2;
        }
        if (cost > 0) {
            GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1051) + cost, x + 6, y + h - 24, GameConfig.anchorTop, -1, 0xffc700, g);
        }
    }

    /**
     * A tech tree: each node a cell at its column (category) and row (flags), marked with its
     * name's first letter where learned holds it, grey above the level; the selected node framed,
     * its name and the level it needs below the tree.
     */
    public final void paintSkillTree(Graphics g, EntryTable table, Hashtable learned, String selected, short level) {
        this.linkTree(table, learned);
        this.drawTitleBar(Strings.get((byte) 1, 1792), g);
        GraphNode chosen = null;
        for (int i = 0; i < table.entries.length; i++) {
            GraphNode node = table.entries[i];
            int x = node.category * 20 + 20;
            int y = node.flags * 20 + 50;
            this.drawDarkCell(x, y, g);
            if (learned.get(node.label) != null && node.title.length() > 0) {
                g.setColor(node.maxCount > level ? 0x808080 : 0xffffff);
                g.drawString(node.title.substring(0, 1), x + 5, y + 2, 0);
            }
            if (node.label.equals(selected)) {
                this.drawLightCell(x, y, g);
                chosen = node;
            }
        }
        if (chosen != null) {
            GuiUtil.drawTextWithShadow(chosen.title, 10, 200, GameConfig.anchorTop, -1, 0xffffff, g);
            GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1396) + chosen.maxCount, 10, 200 + GameConfig.fontHeight, GameConfig.anchorTop, -1, chosen.maxCount > level ? 0x808080 : 0xffc700, g);
        }
    }

    public final void drawTextBox(String text, int x, int y, Graphics g, int color) {
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    public final void drawIcon(int x, int y, byte index, Graphics g) {
        GuiUtil.drawIcon(x, y, index, g);
    }

    public final void drawDarkCell(int x, int y, Graphics g) {
        g.setColor(0x202020);
        g.fillRect(x, y, 20, 20);
        g.setColor(0x606060);
        g.drawRect(x, y, 19, 19);
    }

    public final void drawLightCell(int x, int y, Graphics g) {
        g.setColor(0xffc700);
        g.drawRect(x, y, 19, 19);
    }

    public final void drawItem(int x, int y, Graphics g, Equipment item) {
        if (item != null && item.name.length() > 0) {
            g.setColor(item.locked || !item.visible ? 0x808080 : 0xffffff);
            g.drawString(item.name.substring(0, 1), x + 3, y, 0);
        }
    }

    public final void drawItem(int x, int y, Graphics g, Skill skill) {
        if (skill != null && skill.baseName.length() > 0) {
            g.setColor(0xffffff);
            g.drawString(skill.baseName.substring(0, 1), x + 3, y, 0);
        }
    }

    public final void drawItemCell(Equipment item, int x, int y, Graphics g) {
        this.drawDarkCell(x, y, g);
        this.drawItem(x + 2, y + 2, g, item);
    }

    public final void drawItemInfo(Skill skill, int x, int y, Graphics g) {
        if (skill != null) {
            g.setColor(0xffffff);
            g.drawString(skill.baseName, x, y, 0);
        }
    }

    // ===== market, profile and account pages =====

    /** The pages of page 0's market, profile and account rows. */
    private static final byte PAGE_MARKET = 35;
    private static final byte PAGE_PROFILE = 36;
    private static final byte PAGE_ACCOUNT = 37;
    /**
     * The phase the 182 reply goes on to (setNext): the server's hint and the account text it
     * proposes, which left soft key or fire sends back (sendCreateRoom).
     */
    private static final byte PHASE_UPGRADE = 119;
    /**
     * What the market page shows, by the request that fills it: 236 the lots on sale, 229 the
     * lots found, 235 the player's own lots, 245 the player's deals, 233 an offer of a bag item.
     */
    private int marketList;
    /** The lit row of the market page's list. */
    private int marketRow;
    /** The bag items an offer can be made of, the one chosen, and its period (row of InfoScreen.periodOptions). */
    private Equipment[] offerChoices;
    private Equipment offerItem;
    private int offerPeriod;
    /** The offer's price, as the price form set it (GameProtocol.setValue). */
    long offerPrice;
    /** The account's security table (showTable). */
    private String[] tableTitles = new String[0];
    private String[] tableValues;

    /** Opens the market page on a list (see marketList) and asks for its first page. */
    private void openMarket(int list) {
        GameProtocol game = this.gameState;
        this.changeState(PAGE_MARKET);
        this.marketList = list;
        this.marketRow = 0;
        selectedIndex = 0;
        game.statusText2 = "";
        game.clearSelection();
        if (list == 229) {
            this.showScreen(new InfoScreen(Strings.get((byte) 1, 1732), this, 9));
        } else if (list == 233) {
            this.chooseOffer(-1);
        } else {
            this.requestMarket();
        }
    }

    /** Asks for the page GameScreen.selectedIndex of the market page's list. */
    private void requestMarket() {
        GameProtocol game = this.gameState;
        this.marketRow = 0;
        if (this.marketList == 236) {
            game.sendByteRequest(selectedIndex);
        } else if (this.marketList == 229) {
            game.sendByteOption(selectedIndex);
        } else if (this.marketList == 235) {
            game.sendByteAction(selectedIndex);
        } else if (this.marketList == 245) {
            game.sendNoArgAction();
        }
    }

    /**
     * The steps of an offer, each a list over the market page: -1 lists the bag's items that are
     * not worn, then the chosen row is the item, then its period; the price form follows.
     */
    private void chooseOffer(int row) {
        if (row < 0) {
            Vector found = new Vector();
            for (byte group = 0; group < 5; group++) {
                Equipment[] items = this.gameState.buffer.getItems(group);
                for (int i = 0; items != null && i < items.length; i++) {
                    if (items[i] != null && !items[i].equipped) {
                        found.addElement(items[i]);
                    }
                }
            }
            this.offerChoices = new Equipment[found.size()];
            found.copyInto(this.offerChoices);
            String[] names = new String[this.offerChoices.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = this.offerChoices[i].getDisplayName();
            }
            this.offerItem = null;
            this.menu2 = new Menu(names);
        } else if (this.offerItem == null) {
            this.offerItem = this.offerChoices[row];
            this.offerPeriod = -1;
            this.offerPrice = 0L;
            this.labels = new String[]{"", "", ""};
            this.menu2 = new Menu(InfoScreen.periodOptions);
        } else {
            this.offerPeriod = row;
            this.menu2 = null;
            this.showScreen(new InfoScreen(this.offerItem.name, this, 28));
        }
    }

    /**
     * Lists the offer (sendBulkCommand: the item's group and slot, the period in hours, its id,
     * count and price); the page then shows the player's own lots.
     */
    final void listOffer() {
        Equipment item = this.offerItem;
        this.gameState.sendBulkCommand(item.rank, item.slotIndex, (byte) (InfoScreen.durationSeconds[this.offerPeriod] / 3600),
                item.cost, item.power, (int) this.offerPrice);
        this.offerItem = null;
        this.marketList = 235;
        selectedIndex = 0;
        this.requestMarket();
    }

    /**
     * Keys of the market, profile and account pages; the right soft key leaves them (the account
     * page any soft key). The replies these pages show leave the protocol waiting, its queue held,
     * until the page is left.
     */
    private void pageKey(int key) {
        GameProtocol game = this.gameState;
        int count = game.selectActors == null ? 0 : game.selectActors.length;
        if (key == -7 || this.screenMode == PAGE_ACCOUNT && (key == -5 || key == -6)) {
            game.setState(GameProtocol.MODE_IDLE);
            this.back();
        } else if (this.screenMode == PAGE_PROFILE || this.screenMode == PAGE_ACCOUNT) {
            if (key == -5 || key == -6) {
                this.currentText = this.pageText;
                this.showScreen(new InfoScreen(Strings.get((byte) 1, 1333), this, 29));
            }
        } else if (this.marketList == 233) {
            if ((key == -5 || key == -6) && this.offerItem != null && this.offerPeriod >= 0) {
                if (this.offerPrice > 0) {
                    this.listOffer();
                } else {
                    this.showScreen(new InfoScreen(this.offerItem.name, this, 28));
                }
            }
        } else if ((key == -1 || key == -2) && count > 0) {
            this.marketRow = GuiUtil.stepIndex((byte) this.marketRow, (byte) (count - 1), key);
        } else if ((key == -3 || key == -4) && game.cursorW > 1) {
            // left and right turn the pages of the list
            selectedIndex = (byte) ((selectedIndex + (key == -3 ? game.cursorW - 1 : 1)) % game.cursorW);
            this.requestMarket();
        } else if ((key == -5 || key == -6) && count > 0) {
            int row = this.marketRow % count;
            if (this.marketList == 245) {
                // a deal: from whom the item came, or to whom it went (statusText2)
                game.sendByteByteAction(game.labelTypes[row], (byte) row);
            } else if (this.marketList == 235) {
                // an own lot goes back to the bag
                game.sendIntSignal(game.selectIds[row]);
                this.requestMarket();
            } else {
                game.sendIntMessage(game.selectIds[row]);
                this.requestMarket();
            }
        }
    }

    /**
     * The market page: an offer being made (item, period, price), or the rows of the list (each
     * lot's item, price and seller, the lit one marked) with the page number; under them the
     * market's last answer (statusText2).
     */
    private void paintMarket(Graphics g) {
        GameProtocol game = this.gameState;
        this.drawHeaderBox(Strings.get((byte) 1, this.marketList == 229 ? 1732 : this.marketList == 233 ? 1733
                : this.marketList == 235 ? 1734 : this.marketList == 245 ? 1735 : 1731), g, 0, 0, 240, 300);
        int y = 30;
        if (this.marketList == 233 && this.offerItem != null && this.offerPeriod >= 0) {
            String[] rows = {this.offerItem.getDisplayName(), InfoScreen.periodOptions[this.offerPeriod],
                    GuiUtil.formatScore(this.offerPrice)};
            this.drawMenuRows((short) 0, (short) y, rows, (byte) -1, g, (byte) 3, false);
        } else if (game.selectActors != null) {
            String[] rows = new String[game.selectActors.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = (game.selectActors[i] == null ? "" : game.selectActors[i].getDisplayName()) + " "
                        + GuiUtil.formatScore(game.selectX[i]) + " " + game.selectTexts[i];
            }
            this.drawMenuRows((short) 0, (short) y, rows, (byte) this.marketRow, g, (byte) 10, false);
            if (game.cursorW > 1) {
                g.setColor(0xffffff);
                g.drawString((selectedIndex + 1) + "/" + game.cursorW, 120, 250, Graphics.TOP | Graphics.HCENTER);
            }
        }
        GuiUtil.drawTextWithShadow(game.statusText2, 120, 270, Graphics.TOP | Graphics.HCENTER, 0, 0xffc700, g);
    }

    /** The profile page: the title and the text of reply 367 (showInfo); fire edits the text (InfoScreen mode 29). */
    private void paintProfile(Graphics g) {
        this.drawHeaderBox(this.pageTitle, g, 0, 0, 240, 300);
        String[] lines = GuiUtil.wrapText(this.pageText, 220, GameConfig.defaultFont);
        this.drawMenuRows((short) 0, (short) 30, lines, (byte) -1, g, (byte) 10, false);
    }

    /** Opens the account page with its security table (requestStatus), or with a form over it (modes 16, 17). */
    private void openAccount(int form) {
        this.changeState(PAGE_ACCOUNT);
        this.tableTitles = new String[0];
        this.gameState.displayText = null;
        this.gameState.captionText = "";
        if (form == 0) {
            this.gameState.requestStatus();
        } else {
            this.showDialog(form, false, null, 0);
        }
    }

    /**
     * The account page: the security table (showTable), then what the registration (reply 273,
     * displayText) and the password change (reply 211, captionText) answered.
     */
    private void paintAccount(Graphics g) {
        GameProtocol game = this.gameState;
        this.drawHeaderBox(Strings.get((byte) 1, 1736), g, 0, 0, 240, 300);
        String[] rows = new String[this.tableTitles.length + 2];
        for (int i = 0; i < this.tableTitles.length; i++) {
            rows[i] = this.tableTitles[i] + ": " + this.tableValues[i];
        }
        rows[rows.length - 2] = game.displayText == null ? "" : game.displayText;
        rows[rows.length - 1] = game.captionText;
        this.drawMenuRows((short) 0, (short) 30, rows, (byte) -1, g, (byte) 10, false);
    }

    /** Left soft key or fire sends the account text back (sendCreateRoom), right leaves. */
    private void upgradeKey(int key) {
        if (key == -5 || key == -6) {
            this.gameState.sendCreateRoom();
            this.setState((byte) 10, true);
        } else if (key == -7) {
            this.setState((byte) 10, true);
        }
    }

    // ===== trade (phase 2) =====

    /** Gold the partner puts up, and the lit row of the player's bag list, on the trade page. */
    private long tradeGold;
    private int tradeRow;

    /** A trade opened (GameProtocol.beginScript): both sides start empty. */
    private void startTrade() {
        for (int i = 0; i < this.offerItems.length; i++) {
            this.offerItems[i] = null;
        }
        this.clearBag();
        this.tradeGold = 0;
        this.tradeRow = 0;
        this.confirmMode = 0;
    }

    /** The player's bag items that can still be put up (groups 0 and 1, shown), as {group, index}. */
    private Vector tradeChoices() {
        Vector rows = new Vector();
        for (byte group = 0; group < 2; group++) {
            Equipment[] items = this.gameState.buffer.getItems(group);
            for (byte i = 0; items != null && i < items.length; i++) {
                if (items[i] != null && items[i].visible) {
                    rows.addElement(new byte[]{group, i});
                }
            }
        }
        return rows;
    }

    /**
     * The trade over the world: the partner's name, the player's side and the partner's (items,
     * and the partner's gold), what the confirmation waits for (the server's text, or 1730 when
     * the offer changed after the player confirmed), then the player's bag items that can still
     * be put up, one lit. Fire puts it up, a row's digit takes it back, the left soft key confirms,
     * the right one cancels.
     */
    private void paintTrade(Graphics g) {
        GameProtocol game = this.gameState;
        if (game.map == null) {
            return;
        }
        int h = GameConfig.lineHeight + 2;
        this.drawHeaderBox(game.map.title, g, 0, 0, 240, 300);
        GuiUtil.drawTextWithShadow(game.currentEntity.playerName, 10, 28, GameConfig.anchorTop, 0, 0xffc700, g);
        GuiUtil.drawTextWithShadow(game.map.title, 125, 28, GameConfig.anchorTop, 0, 0xffc700, g);
        int y = 28;
        for (int i = 0; i < this.offerItems.length; i++) {
            if (this.offerItems[i] != null) {
                GuiUtil.drawTextWithShadow((i + 1) + " " + this.offerItems[i].getDisplayName(), 10, y += h, GameConfig.anchorTop, 0, 0xffffff, g);
            }
        }
        y = 28;
        for (int i = 0; i < this.bagItems.length; i++) {
            if (this.bagItems[i] != null) {
                GuiUtil.drawTextWithShadow(this.bagItems[i].getDisplayName(), 125, y += h, GameConfig.anchorTop, 0, 0xffffff, g);
            }
        }
        GuiUtil.drawScoreWithIcons(g, this.tradeGold, 125, y + h, false);
        String waiting = this.confirmMode == 2 ? game.errorText3 : (this.confirmMode == 3 ? Strings.get((byte) 1, 1730) : null);
        if (waiting != null) {
            GuiUtil.drawTextWithShadow(waiting, 10, 150, GameConfig.anchorTop, 0, 0xffffff, g);
        }
        Vector rows = this.tradeChoices();
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            byte[] at = (byte[]) rows.elementAt(i);
            names[i] = game.buffer.getItem(at[0], at[1]).getDisplayName();
        }
        this.drawMenuRows((short) 0, (short) 170, names, (byte) (names.length == 0 ? -1 : this.tradeRow % names.length), g, (byte) 6, false);
        GuiUtil.drawButtonPair(g, 276, Strings.get((byte) 0, 4), Strings.get((byte) 0, 2));
    }

    /**
     * Up and down pick a bag item, fire puts it up (GameProtocol.sendTimedAction, the whole
     * stack), a digit takes back the item put up on that row, '0' all of them; the left soft key
     * confirms the trade, the right one cancels it (sendAutoToggle).
     */
    private void handleTradeKey(int key) {
        GameProtocol game = this.gameState;
        Vector rows = this.tradeChoices();
        if (rows.size() > 0 && (key == -1 || key == -2)) {
            this.tradeRow = GuiUtil.stepIndex((byte) (this.tradeRow % rows.size()), (byte) (rows.size() - 1), key);
        } else if (rows.size() > 0 && key == -5) {
            byte[] at = (byte[]) rows.elementAt(this.tradeRow % rows.size());
            game.sendTimedAction(at[0], at[1], game.buffer.getItem(at[0], at[1]).power, true);
        } else if (key == -6 || key == -7) {
            game.sendAutoToggle(key == -6);
        } else if (key >= '0' && key <= '9') {
            this.takeBack(key - '1');
        }
    }

    /**
     * Takes back the player's item put up on that row of the page (GameProtocol.sendBoolWithByte),
     * or all of them for -1 (the '0' key): they show in the bag again, the ones after move up.
     */
    private void takeBack(int row) {
        if (row >= this.offerItems.length || row >= 0 && this.offerItems[row] == null) {
            return;
        }
        this.gameState.sendBoolWithByte(row < 0, (byte) row);
        for (int i = this.offerItems.length - 1; i >= 0; i--) {
            if (this.offerItems[i] != null && (row < 0 || i == row)) {
                this.offerItems[i].visible = true;
                removeAt(this.offerItems, i);
            }
        }
    }

    // ===== payment activity (page 112) =====

    /** The activity's tab count, the text of each row and the reply's extra value. */
    private byte activityTabs;
    private String[] activityTexts;
    private short activityExtra;

    /**
     * Under the rows (menu2): the reply's message, the time left until its deadline (when it set
     * one), the chosen row's text with its place among the tabs, and the extra value.
     */
    private void paintActivity(Graphics g) {
        GameProtocol game = this.gameState;
        if (game.message != null) {
            GuiUtil.drawWrappedTextBlock(game.message, 10, 28, 220, 0, 20, 0xffffff, g);
        }
        if (this.activityTexts != null && this.activeTab >= 0 && this.activeTab < this.activityTexts.length) {
            GuiUtil.drawWrappedTextBlock(this.activityTexts[this.activeTab], 10, 216, 220, 0, 20, 0xffffff, g);
            GuiUtil.drawPageIndicator(g, this.activeTab, this.activityTabs, 0, 88, 250, false);
        }
        if (this.alignment == 1) {
            GuiUtil.drawTime(game.deadline - GuiUtil.currentTimeMillis(), g, 10, 270);
        }
        GuiUtil.drawNumber(200, 272, this.activityExtra, g);
    }

    // ===== info pages: rankings, battlefield, calendar, rewards, exchange, world map, settings, quests =====

    private static final byte PAGE_RANKING = 44;
    private static final byte PAGE_BATTLE = 45;
    private static final byte PAGE_CALENDAR = 46;
    private static final byte PAGE_REWARDS = 48;
    private static final byte PAGE_MAP = 49;
    private static final byte PAGE_SETTINGS = 50;
    private static final byte PAGE_EXCHANGE = 52;
    /** The text of a quest under way (the reply to 118, readPageContent). */
    private static final byte PAGE_QUEST = 118;
    /** Per key -1 to -4 (up, down, left, right), the world map link it follows (MapHighlight.neighbors). */
    private static final byte[] MAP_LINKS = {0, 2, 3, 1};
    private MapScreen worldMap;
    /** Page of GameProtocol.lines the quest page shows. */
    private int questPage;

    /**
     * A reply waits for its page (GameProtocol.phase MODE_WAIT after the request pendingOp names):
     * the rankings (378), the battlefield (325, GameProtocol.handleBattleInfo's popup), the
     * calendar (292), the exchange list (370), the text of a quest under way (118), or the server's
     * action menu of modes 0 to 2 (173, 297), shown in phase 17. The wait ends there.
     */
    private void openReply() {
        GameProtocol game = this.gameState;
        int op = game.pendingOp;
        byte page = -1;
        if (op == 378) {
            page = PAGE_RANKING;
        } else if (op == 325) {
            page = PAGE_BATTLE;
        } else if (op == 292) {
            page = PAGE_CALENDAR;
        } else if (op == 370 && game.labelsA != null) {
            page = PAGE_EXCHANGE;
        } else if (op == 118) {
            page = PAGE_QUEST;
        } else if (op != 173 && op != 297 || game.camera == null) {
            return;
        }
        game.setState(GameProtocol.MODE_IDLE);
        game.pendingOp = 0;
        if (page == -1) {
            // phase 17 shows the NPC's talk page while history holds its entries
            game.history.removeAllElements();
            this.setState((byte) 17, true);
            return;
        }
        if (game.actionFlag == 17 && game.camera != null) {
            // opened over the action menu: back from the page, it starts again at its top list
            game.camera.finish();
        }
        this.menu2 = null;
        this.changeState(page);
        this.questPage = 0;
        if (page == PAGE_EXCHANGE) {
            String[] rows = new String[game.labelsA.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = game.labelsA[i] + " " + game.entryValues[i];
            }
            this.menu2 = new Menu(rows);
        }
    }

    /**
     * The reward groups the server sent (listLabels[4], GameProtocol.updateGroup), the items of
     * the one chosen under them, to claim one.
     */
    private void openRewards() {
        String[] rows = this.listLabels[4];
        this.gameState.resultText = null;
        this.changeState(PAGE_REWARDS);
        this.menu2 = new Menu(rows == null ? new String[0] : rows);
    }

    /** The world map (wmp 1), its area of the scene the player is in chosen. */
    private void openWorldMap() {
        this.worldMap = (MapScreen) RecordCache.getEntry(RecordCache.TYPE_WMP, "1", false);
        if (this.worldMap != null) {
            this.worldMap.selectById(this.gameState.world.ground.getNumber());
            this.changeState(PAGE_MAP);
        }
    }

    /**
     * The settings: a tab per group of GameConfig.slotLabels (the layout whose rows
     * GameProtocol.readConfirm sets), each row a setting and its state.
     */
    private void openSettings() {
        this.changeState(PAGE_SETTINGS);
        this.menu = new SceneManager();
        this.menu.loadFromResource("/data/ui/settings.bin");
        int[] colors = {0xffffff};
        for (byte tab = 0; tab < GameConfig.slotLabels.length; tab++) {
            TextInputItem item = (TextInputItem) this.menu.getElement(tab);
            item.title = Strings.get((byte) 1, 162 + tab);
            TableView table = (TableView) item.content.getElement(item.content.activeId);
            for (int row = 0; row < GameConfig.slotLabels[tab].length; row++) {
                ScrollingLabel[] cells = new ScrollingLabel[2];
                for (int column = 0; column < 2; column++) {
                    cells[column] = new ScrollingLabel();
                    cells[column].setup(null, colors, new String[]{GameConfig.slotLabels[tab][row][column]}, null, null, -1, null, column != 0);
                }
                table.addRow(cells);
            }
            item.content.activate(table.focusIndex);
        }
        this.menu.activate((byte) 0);
    }

    private void paintInfoPage(Graphics g) {
        GameProtocol game = this.gameState;
        switch (this.screenMode) {
            case PAGE_RANKING:
                this.drawHeaderBox(Strings.get((byte) 1, 681), g, 0, 0, 240, 300);
                if (game.rankRows != null) {
                    this.drawTableRows(g, (short) 10, (short) 30, (byte) -1, (byte) 12, false, game.rankRows, null, 70, null);
                }
                this.drawTextBox((this.currentPage + 1) + "/" + game.argCount, 110, 280, g, 0xffc700);
                break;
            case PAGE_CALENDAR: {
                TableView table = (TableView) this.menu.getElement(this.menu.activeId);
                if (game.calendarViews != null && table.getSelectedIndex() >= 0) {
                    GuiUtil.drawPanelBox(0, 210, 240, 90, 1184274, g);
                    game.calendarViews[table.getSelectedIndex()].paintText(10, 215, 0, 4, g, -1);
                }
                break;
            }
            case PAGE_REWARDS: {
                // the items of the group chosen: the groups of type 4 in pendingLabels, in order
                int chosen = this.menu2 == null ? -1 : this.menu2.selectedIndex;
                for (int i = 0, y = 212; i < game.pendingLabels.size(); i++) {
                    ItemGroup group = (ItemGroup) game.pendingLabels.elementAt(i);
                    for (int n = 0; group.type == 4 && chosen == 0 && n < group.items.length; n++, y += GameConfig.lineHeight + 2) {
                        this.drawTextBox(group.items[n].name, 10, y, g, group.colors[n]);
                    }
                    chosen -= group.type == 4 ? 1 : 0;
                }
                if (game.resultText != null) {
                    this.paintChoices((game.resultTitle == null ? "" : game.resultTitle + " ") + game.resultText, new String[0], -1, false, g);
                }
                break;
            }
            case PAGE_MAP:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.worldMap.tick();
                this.worldMap.paint(g);
                g.setClip(0, 0, 240, 320);
                break;
            default: {
                this.drawHeaderBox(game.depth2 == 3 ? "" : game.cardNumber, g, 0, 0, 240, 300);
                int y = 30;
                String[] lines = game.lines[this.questPage];
                for (int i = 0; i < lines.length; i++, y += GameConfig.lineHeight + 2) {
                    this.drawTextBox(lines[i], 10, y, g, 0xffffff);
                }
                for (int i = 0; game.depth2 != 3 && game.labels8 != null && i < game.labels8.length; i++, y += GameConfig.lineHeight + 2) {
                    this.drawTextBox(game.labels8[i] + (i < game.counts2[0] ? " " + game.valueLists[i][0] : ""), 10, y, g, 0xffc700);
                }
                this.drawTextBox((this.questPage + 1) + "/" + game.lines.length, 110, 280, g, 0xffc700);
                break;
            }
        }
    }

    /**
     * Keys of the info pages while no list is over them; false leaves the key to the shared ones
     * (layouts, popups, closing). Left and right turn the page of the rankings and of the quest
     * text, the arrows follow the world map's links, fire toggles the chosen setting
     * (setSlotValue) and on the quest text lists what can be done with the quest.
     */
    private boolean infoPageKey(int key) {
        GameProtocol game = this.gameState;
        if (this.screenMode == PAGE_RANKING && (key == -3 || key == -4)) {
            int page = this.currentPage + (key == -4 ? 1 : -1);
            if (page >= 0 && page < game.argCount) {
                game.requestRanking((byte) 0, (byte) page);
            }
        } else if (this.screenMode == PAGE_MAP && key <= -1 && key >= -4) {
            this.worldMap.followLink(MAP_LINKS[-1 - key]);
        } else if (this.screenMode == PAGE_SETTINGS && (key == -5 || key == -6)) {
            TextInputItem item = (TextInputItem) this.menu.getElement(this.menu.activeId);
            TableView table = (TableView) item.content.getElement(item.content.activeId);
            game.setSlotValue(this.menu.activeId, (byte) table.getSelectedIndex());
        } else if (this.screenMode == PAGE_QUEST && (key == -3 || key == -4)) {
            this.questPage = (this.questPage + game.lines.length + (key == -4 ? 1 : -1)) % game.lines.length;
        } else if (this.screenMode == PAGE_QUEST && (key == -5 || key == -6) && game.depth2 != 3) {
            this.menu2 = new Menu(new String[]{Strings.get((byte) 1, 692), Strings.get((byte) 1, 693)});
        } else {
            return false;
        }
        return true;
    }

    /**
     * The row chosen in the list of an info page: a reward to claim (requestReward), an exchange
     * (requestExchange), or for the quest under way handing it in (sendTriple: the NPC, the quest)
     * or abandoning it (sendIntPair: the quest, the NPC).
     */
    private void pickInfoRow(byte row) {
        GameProtocol game = this.gameState;
        selectedIndex = row;
        if (this.screenMode == PAGE_REWARDS) {
            game.requestReward((byte) 4, (byte) 0);
        } else if (this.screenMode == PAGE_EXCHANGE) {
            game.requestExchange(this.currentPage, game.labelMode);
        } else if (this.screenMode == PAGE_QUEST) {
            this.menu2 = null;
            this.back();
            if (row == 0) {
                game.sendTriple(game.currentId2, game.currentId, (byte) 0);
            } else {
                game.sendIntPair(game.currentId, game.currentId2);
            }
        }
    }

    // ===== loop =====

    public final void run() {
        while (this.running) {
            long start = GuiUtil.currentTimeMillis();
            try {
                synchronized (this) {
                    this.update();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            this.repaint();
            this.serviceRepaints();
            long used = GuiUtil.currentTimeMillis() - start;
            try {
                if (used < FRAME_TIME) {
                    synchronized (this) {
                        this.wait(FRAME_TIME - used);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
            frameTimeMs = (int) (GuiUtil.currentTimeMillis() - start);
        }
    }

    private void update() {
        ++this.tick;
        ++frameCounter;
        GameProtocol game = this.gameState;
        if (game.actionFlag != this.phase) {
            this.phase = game.actionFlag;
            this.enterPhase(this.phase);
        }
        game.update();
        if (!game.running) {
            this.leaveGame();
            return;
        }
        // Assets the protocol found missing go out as one request.
        game.sendPendingEntries();
        if (game.phase == GameProtocol.MODE_WAIT) {
            this.openReply();
        }
        switch (game.actionFlag) {
            case -11:
                this.leaveGame();
                return;
            case -10:
                if (game.renderer != null) {
                    game.renderer.tick();
                }
                return;
            case 17:
                if (this.talkIndex < 0 && game.camera != null && this.menu2 == null) {
                    game.camera.resetCursor();
                }
                return;
            case 16:
            case 21:
                if (game.world.active) {
                    this.setState((byte) 10, true);
                }
                return;
            case 30:
                this.updatePlayerPage();
                return;
            case 31:
                if (game.subType == 1) {
                    game.subType = -1;
                    if (game.renderer == null) {
                        game.renderer = new CharacterScreen(game);
                    }
                    game.setPhase((byte) -10);
                    game.renderer.sendFlagRequest(true);
                    game.renderer.setScreen((byte) 9, (byte) 6);
                } else if (game.subType == 0) {
                    game.subType = -1;
                    this.alertText = game.errorText2;
                    this.leaving = true;
                }
                return;
            default:
                return;
        }
    }

    /** Ends the session and goes back to the login screen. */
    private void leaveGame() {
        this.running = false;
        this.gameState.running = false;
        this.gameState.connection.close2();
        MenuNode.setCurrent(null);
        this.midlet.showMenuAfterLoad();
    }

    // ===== paint =====

    protected final void paint(Graphics g) {
        this.graphics = g;
        g.setFont(GameConfig.defaultFont);
        g.setClip(0, 0, 240, 320);
        GameProtocol game = this.gameState;
        switch (game.actionFlag) {
            case -10:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (game.renderer != null) {
                    game.renderer.paint(g);
                }
                break;
            case 16:
            case 21:
            case 31:
            case -11:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GuiUtil.drawLoadingScreen(g);
                if (game.loadMessage != null) {
                    GuiUtil.drawTextWithShadow(game.loadMessage, 120, 280, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff, g);
                }
                break;
            case 124:
                this.paintWorld(g);
                if (MenuNode.getCurrent() != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    MenuNode.getCurrent().draw(g);
                }
                break;
            case 17:
                this.paintWorld(g);
                if (this.talkIndex >= 0) {
                    this.paintTalk(g);
                } else if (game.camera != null && this.menu2 != null) {
                    game.camera.paint(g);
                }
                break;
            case 30:
                this.paintWorld(g);
                this.paintPage(g);
                break;
            case 2:
                this.paintWorld(g);
                this.paintTrade(g);
                break;
            case 43:
                this.paintWorld(g);
                GuiUtil.drawButtons(g, game.errorText, (byte) 0);
                break;
            case PHASE_UPGRADE:
                this.paintWorld(g);
                GuiUtil.drawButtons(g, game.hintA + " " + game.statusLabelB, (byte) 3);
                break;
            default:
                this.paintWorld(g);
                if (this.isDead()) {
                    this.paintRevive(g);
                }
                break;
        }
        this.paintQueued(g);
        if (this.alertText != null) {
            GuiUtil.drawButtons(g, this.alertText, (byte) 0);
        }
        this.graphics = null;
    }

    private void paintWorld(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameProtocol game = this.gameState;
        if (game.world.active) {
            game.world.paint(g);
        }
        this.paintHud(g);
    }

    /**
     * Over the world: the player's bars (UnitView.drawBars: hit points, mana, job and level) and
     * name, the scrolling news line, the message history and, at the foot of the screen, the
     * soft-key bar (GuiUtil.drawBottomBar) without labels, as the world gives the soft keys
     * nothing to do (a prompt over it draws its own).
     */
    private void paintHud(Graphics g) {
        GameProtocol game = this.gameState;
        GameState me = game.currentEntity;
        if (me != null) {
            g.setColor(0x121212);
            g.fillRect(0, 0, 240, GameConfig.lineHeight + 4);
            if (me.maxHp > 0) {
                // the mana bar stays empty until a full update gives its maximum
                this.bars.hpCurrent = Math.min(me.hp, me.maxHp);
                this.bars.hpMax = me.maxHp;
                this.bars.mpCurrent = Math.min(me.mp, me.maxMp);
                this.bars.mpMax = Math.max(1, me.maxMp);
                this.bars.iconIndex = me.profession;
                this.bars.shownValue = me.level;
                this.bars.drawBars(2, 2, g);
            }
            g.setColor(0xffffff);
            g.drawString(me.playerName, 66, 2, 0);
        }
        if (game.currentLine != null) {
            g.setColor(0x000000);
            g.fillRect(0, 24, 240, GameConfig.lineHeight + 2);
            g.setColor(0xffff00);
            g.drawString(game.currentLine, 240 - game.scrollPos * 10, 25, 0);
        }
        this.paintHistory(g);
        g.translate(0, 320 - 208);
        GuiUtil.drawBottomBar(null, null, g);
        g.translate(0, 208 - 320);
    }

    /**
     * The message history (chat lines and notices, GameProtocol.addHistory) at the foot of the
     * world: of each entry the lines from skip on, at most three lines in all.
     */
    private void paintHistory(Graphics g) {
        Vector history = this.gameState.messageHistory;
        int rows = 0;
        for (int i = 0; i < history.size(); i++) {
            Blit line = (Blit) history.elementAt(i);
            rows += line.count - line.skip;
        }
        if (rows <= 0) {
            return;
        }
        int y = 300 - rows * GameConfig.fontHeight;
        g.setColor(0x121212);
        g.fillRect(0, y - 2, 240, rows * GameConfig.fontHeight + 4);
        for (int i = 0; i < history.size(); i++) {
            Blit line = (Blit) history.elementAt(i);
            for (int j = line.skip; j < line.count && j < line.parts.length; j++) {
                GuiUtil.drawTextWithShadow(line.parts[j], 10, y, GameConfig.anchorTop, 0, 0xffffff, g);
                y += GameConfig.fontHeight;
            }
        }
    }

    /** The NPC's words over its entries (quests, services, close), the chosen one lit. */
    private void paintTalk(Graphics g) {
        GameProtocol game = this.gameState;
        String[] rows = new String[game.history.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((ListItem) game.history.elementAt(i)).label;
        }
        this.paintChoices(game.extraNames[1], rows, this.talkIndex, false, g);
    }

    /** A text over rows to choose from, the chosen one lit, at the foot of the screen or centred. */
    private void paintChoices(String text, String[] rows, int chosen, boolean centred, Graphics g) {
        String[] lines = GuiUtil.wrapText(text, 220, GameConfig.defaultFont);
        int h = (lines.length + rows.length) * GameConfig.fontHeight + 10;
        int y = centred ? 160 - (h >> 1) : 300 - h;
        GuiUtil.drawPanelBox(5, y, 230, h, 1184274, g);
        for (int i = 0; i < lines.length; i++) {
            GuiUtil.drawTextWithShadow(lines[i], 10, y + 5 + i * GameConfig.fontHeight, GameConfig.anchorTop, 0, 16762624, g);
        }
        for (int i = 0; i < rows.length; i++) {
            int rowY = y + 5 + (lines.length + i) * GameConfig.fontHeight;
            if (i == chosen) {
                g.setColor(7753216);
                g.fillRect(10, rowY, 220, GameConfig.fontHeight);
            }
            GuiUtil.drawTextWithShadow(rows[i], 10, rowY, GameConfig.anchorTop, 0, i == chosen ? 16375552 : 16777215, g);
        }
    }

    /** Up and down choose an entry; the close entry (kind 61) or the right soft key leaves. */
    private void handleTalkKey(int key) {
        GameProtocol game = this.gameState;
        int count = game.history.size();
        if (count > 0 && (key == -1 || key == -2)) {
            this.talkIndex = GuiUtil.stepIndex((byte) this.talkIndex, (byte) (count - 1), key);
        } else if (key == -7 || count == 0 || (key == -5 || key == -6) && ((ListItem) game.history.elementAt(this.talkIndex % count)).kind == 61) {
            this.talkIndex = -1;
            game.setState(GameProtocol.MODE_IDLE);
            this.setState((byte) 10, true);
        } else if (key == -5 || key == -6) {
            this.pickTalkEntry(this.talkIndex % count);
        }
    }

    /**
     * The chosen entry of the talk page, as readMenuList acts on a lone entry: a quest to take
     * (kind -100) is accepted, a quest under way (-4, -3) asks for its pages; the NPC's shop (an
     * option of kind SHOP_OPTION) opens its page beside the bag; any other of the NPC's functions
     * (an option, kind 0 and up) goes to the server as the option chosen. The world shows again
     * while the answer comes.
     */
    private void pickTalkEntry(int index) {
        GameProtocol game = this.gameState;
        ListItem entry = (ListItem) game.history.elementAt(index);
        if (entry.kind == -100) {
            game.sendChatEntry(game.currentId2, entry.id);
        } else if (entry.kind == -4 || entry.kind == -3) {
            game.sendToggleSelect(game.currentId2, entry.id);
            game.currentId = entry.id;
        } else if (entry.kind == SHOP_OPTION) {
            this.talkIndex = -1;
            this.openShop();
            return;
        } else if (entry.kind >= 0) {
            game.sendOptionByte(entry.slot);
        } else {
            return;
        }
        game.historyIndex = (byte) index;
        this.talkIndex = -1;
        this.setState((byte) 10, true);
    }

    /**
     * The player lies dead: an attack brought its hit points to 0 and GameProtocol wrote the
     * death text (statusText); the hit points the server sends on reviving end it.
     */
    private boolean isDead() {
        GameProtocol game = this.gameState;
        return game.world.active && game.currentEntity != null && game.currentEntity.hp <= 0 && game.statusText != null && game.itemNames2 != null;
    }

    /** The death text over the ways back (GameProtocol.itemNames2, from the start state), one lit. */
    private void paintRevive(Graphics g) {
        this.paintChoices(this.gameState.statusText, this.gameState.itemNames2, this.reviveIndex, true, g);
    }

    /** Up and down choose a way back; fire asks the server for it (sendLeave with its type). */
    private void handleReviveKey(int key) {
        GameProtocol game = this.gameState;
        int count = game.itemNames2.length;
        if (count > 0 && (key == -1 || key == -2)) {
            this.reviveIndex = GuiUtil.stepIndex((byte) this.reviveIndex, (byte) (count - 1), key);
        } else if (count > 0 && (key == -5 || key == -6)) {
            game.sendLeave(game.labelTypes[this.reviveIndex % count]);
            this.reviveIndex = 0;
        }
    }

    /** The page changeState opened. */
    private void paintPage(Graphics g) {
        GameProtocol game = this.gameState;
        switch (this.screenMode) {
            case 15:
                this.drawHeaderBox(game.labels6[0], g, 20, 80, 200, 100);
                g.setColor(0xffffff);
                g.drawString(game.labels6[1], 30, 110, 0);
                break;
            case 21: {
                this.drawHeaderBox(Strings.get((byte) 1, 315), g, 0, 0, 240, 300);
                int y = 30;
                java.util.Enumeration e = game.activeIds.elements();
                while (e.hasMoreElements()) {
                    UnitView unit = (UnitView) e.nextElement();
                    unit.drawBars(10, y, g);
                    y += 30;
                }
                break;
            }
            case PAGE_BAG:
            case PAGE_SHOP:
                this.paintBag(g);
                return;
            case PAGE_GUILD:
                this.paintGuild(g);
                return;
            case PAGE_MEMBERS:
                game.callback.paintOverlay(this.menu, this.menu2, g);
                return;
            case PAGE_CARD:
            case PAGE_TEXT:
                this.paintPlayerPage(g);
                break;
            case PAGE_MARKET:
                this.paintMarket(g);
                break;
            case PAGE_PROFILE:
                this.paintProfile(g);
                break;
            case PAGE_ACCOUNT:
                this.paintAccount(g);
                break;
            case PAGE_RANKING:
            case PAGE_CALENDAR:
            case PAGE_REWARDS:
            case PAGE_MAP:
            case PAGE_QUEST:
                this.paintInfoPage(g);
                break;
            case 112:
            case 114:
                this.drawHeaderBox(this.screenMode == 114 ? this.rechargeTitle : Strings.get((byte) 1, 315), g, 0, 0, 240, 300);
                if (this.screenMode == 112) {
                    this.paintActivity(g);
                }
                if (this.state == 2) {
                    // the payment's answer (GameProtocol.readPassword)
                    GuiUtil.drawButtons(g, this.statusText, (byte) 0);
                }
                break;
            default:
                break;
        }
        if (this.menu != null) {
            this.menu.paint(g);
        }
        if (this.popup != null) {
            this.popup.paint(g);
        }
        // a layout leaves its own clip set (SceneManager.paint, TableView.paint)
        g.setClip(0, 0, 240, 320);
        if (this.menu2 != null) {
            this.menu2.paint(g);
        }
    }

    /** What the protocol queued: menus, dialogs and texts, newest on top. */
    private void paintQueued(Graphics g) {
        GameProtocol game = this.gameState;
        if (game.flagM && game.currentSprite != null) {
            game.currentSprite.paint(g);
        }
        if (game.flagO && game.currentEffect != null) {
            if (this.menu2 == null) {
                game.currentEffect.resetCursor();
            }
            game.currentEffect.paint(g);
        }
        if (game.flagS && game.currentAnim != null) {
            game.currentAnim.paint(g);
        }
        if (game.flagR && game.currentSound != null) {
            game.currentSound.paint(g);
        }
        if (game.currentDialog != null) {
            game.currentDialog.paint(g);
        }
        if (game.messages.size() > 0) {
            GuiUtil.drawButtons(g, ((Message2) game.messages.elementAt(0)).text, (byte) 3);
        } else if (game.hasCurrent && game.currentText != null) {
            String text = "";
            for (int i = 0; i < game.currentText.length; i++) {
                text = text + game.currentText[i];
            }
            GuiUtil.drawButtons(g, text, (byte) 0);
        }
    }

    // ===== keys =====

    protected final void keyPressed(int key) {
        this.handleKey(key, true);
    }

    protected final void keyReleased(int key) {
        this.handleKey(key, false);
    }

    private synchronized void handleKey(int key, boolean pressed) {
        GameProtocol game = this.gameState;
        if (pressed && this.alertText != null) {
            this.alertText = null;
            if (this.leaving) {
                this.leaveGame();
            }
            return;
        }
        if (pressed && this.handleQueued(key)) {
            return;
        }
        if (game.actionFlag == -10) {
            if (pressed && game.renderer != null) {
                game.renderer.handleKey(key);
            }
            return;
        }
        switch (game.actionFlag) {
            case 124:
                if (pressed && MenuNode.getCurrent() != null) {
                    MenuNode.getCurrent().handleKey(key);
                }
                return;
            case 17:
                if (pressed && this.talkIndex >= 0) {
                    this.handleTalkKey(key);
                } else if (pressed && game.camera != null && this.menu2 != null) {
                    game.camera.advance(key);
                }
                return;
            case 30:
                if (pressed) {
                    this.handlePageKey(key);
                }
                return;
            case 2:
                if (pressed) {
                    this.handleTradeKey(key);
                }
                return;
            case 43:
                if (pressed) {
                    this.setState((byte) 10, true);
                }
                return;
            case PHASE_UPGRADE:
                if (pressed) {
                    this.upgradeKey(key);
                }
                return;
            case 16:
            case 21:
            case 31:
            case -11:
                return;
            default:
                if (this.isDead()) {
                    if (pressed) {
                        this.handleReviveKey(key);
                    }
                    return;
                }
                if (key == 42) {
                    if (pressed && game.world.active) {
                        game.world.selectNext();
                    }
                    return;
                }
                if (key == 35) {
                    // '#' turns the hotbar's keys 1-8 to the other row (slots 0-7 or 30-37).
                    if (pressed) {
                        game.firstRow = !game.firstRow;
                    }
                    return;
                }
                game.onKeyPressed(key, pressed);
                return;
        }
    }

    /** Keys for what the protocol queued; true when one of them took the key. */
    private boolean handleQueued(int key) {
        GameProtocol game = this.gameState;
        if (game.currentDialog != null) {
            this.dialogKey(game.currentDialog, key);
            return true;
        }
        if (game.flagR && game.currentSound != null) {
            game.currentSound.handleKey(key);
            return true;
        }
        if (game.flagS && game.currentAnim != null) {
            game.currentAnim.handleKey(key);
            return true;
        }
        if (game.flagO && game.currentEffect != null) {
            game.currentEffect.advance(key);
            if (!game.flagO) {
                this.menu2 = null;
            }
            return true;
        }
        if (game.flagM && game.currentSprite != null) {
            game.currentSprite.handleKey(key);
            return true;
        }
        if (game.messages.size() > 0) {
            if (key == -5 || key == -6 || key == -7) {
                Message2 prompt = (Message2) game.messages.elementAt(0);
                game.messages.removeElementAt(0);
                this.answerPrompt(prompt, key != -7);
            }
            return true;
        }
        if (game.hasCurrent) {
            if (key == -5 || key == -6 || key == -7) {
                if (game.messages2.size() > 0) {
                    game.messages2.removeElementAt(0);
                }
                if (game.messages2.size() > 0) {
                    game.setCurrentText((Message) game.messages2.elementAt(0));
                } else {
                    game.hasCurrent = false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The answer to a prompt of the messages queue (left soft key or fire: yes, right: no), sent
     * as the prompt's fields say: who asked is in param (a team invitation, type 58; a request to
     * join, 72; a trade, 201) or in time (a player's request, 114), a purchase to confirm
     * (opcode 318) sends its value on yes, an account upgrade's check (code 183) its answer, and a
     * question of the guild goes to answerGuild.
     * The other prompts carry nothing to send back: a key closes them.
     */
    private void answerPrompt(Message2 prompt, boolean yes) {
        GameProtocol game = this.gameState;
        if (prompt.type == 58) {
            game.sendOptionRequest(yes, prompt.param);
        } else if (prompt.type == 72) {
            game.sendBoolRequest(prompt.param, yes);
        } else if (prompt.type == 114) {
            game.sendCastRequest(false, prompt.time, yes);
        } else if (prompt.type == 201) {
            game.sendTypedValue((byte) (yes ? 1 : 0), prompt.param);
        } else if (prompt.opcode == 318 && yes) {
            game.sendPurchase((int) prompt.value);
        } else if (prompt.code == 183) {
            // the server's check of an account upgrade (readAuthChallenge)
            game.sendAuthKey(yes);
        } else if (prompt.code >= 96 && prompt.code <= 107 || prompt.code >= 225 && prompt.code <= 228 || prompt.code == 276) {
            // A question of the guild, coded as its requests (InventoryScreen)
            this.answerGuild(prompt.code, yes);
        }
    }

    /**
     * A key for the dialog on top: it goes when its buttons close it (the bit that lowers flagN),
     * a notice (type 3) on any soft key or fire.
     */
    private void dialogKey(MenuPanel dialog, int key) {
        GameProtocol game = this.gameState;
        boolean shown = game.flagN;
        game.flagN = true;
        dialog.handleKey(key);
        boolean closed = !game.flagN || dialog.type == 3 && (key == -5 || key == -6 || key == -7);
        game.flagN = shown;
        if (closed) {
            game.advanceDialog();
        }
    }

    private void handlePageKey(int key) {
        GameProtocol game = this.gameState;
        if (this.screenMode == PAGE_BAG || this.screenMode == PAGE_SHOP || this.screenMode == PAGE_GUILD || this.screenMode == PAGE_MEMBERS) {
            this.bagShopGuildKey(key);
            return;
        }
        if (this.screenMode == PAGE_PLAYERS || this.screenMode == PAGE_CARD || this.screenMode == PAGE_LIST || this.screenMode == PAGE_TEXT) {
            this.handlePlayerPageKey(key);
            return;
        }
        if (this.menu2 == null && this.infoPageKey(key)) {
            return;
        }
        if (this.menu2 != null) {
            this.menu2.handleKey(key);
            byte result = this.menu2.takeResult();
            this.menu2.clearResult();
            if (result == -2) {
                this.menu2 = null;
                this.back();
            } else if (result >= 0 && this.screenMode == 114 && "SMS".equals(this.rechargeMethod)) {
                game.sendSmsCode(game.computeFee(result + 1));
            } else if (result >= 0 && this.screenMode == 112) {
                this.activeTab = result;
            } else if (result >= 0 && this.screenMode == PAGE_MENU) {
                this.openMenuRow(MENU_ROWS[result]);
            } else if (result >= 0 && this.screenMode == PAGE_MARKET) {
                this.chooseOffer(result);
            } else if (result >= 0 && this.screenMode == PAGE_NPC_FINDER) {
                this.menu2 = null;
                this.back();
                game.sendMoveCommand(this.finderIds[result], game.currentEntity.facing, false);
            } else if (result >= 0) {
                this.pickInfoRow(result);
            }
            return;
        }
        if (this.screenMode == PAGE_MARKET || this.screenMode == PAGE_PROFILE || this.screenMode == PAGE_ACCOUNT) {
            this.pageKey(key);
            return;
        }
        if (this.popup != null) {
            if (key == -7 && this.screenMode == PAGE_BATTLE) {
                this.back();
            } else if (key == -7) {
                this.popup.clearElements();
                this.popup = null;
            } else {
                this.popup.handleKey(key);
            }
            return;
        }
        if (this.menu != null) {
            if (key == -7) {
                this.back();
            } else {
                this.menu.handleKey(key);
            }
            return;
        }
        if (key == -7 || key == -5 || key == -6) {
            this.back();
        }
    }

    // ===== players, mail and chat =====

    /**
     * The pages of page 0's rows on players: a list of players (GameProtocol.events, from the
     * friend list), a player's card (GameProtocol.infoLines), a list of texts and a titled text.
     */
    private static final byte PAGE_PLAYERS = 13;
    private static final byte PAGE_CARD = 54;
    private static final byte PAGE_LIST = 88;
    private static final byte PAGE_TEXT = 55;
    private String pageTitle = "";
    private String pageText = "";

    /**
     * A row of page 0 on players: the friend list, leaving the team and the name list, or a
     * request about the player last chosen (GameProtocol.infoDisplay: a friend's card, a team member).
     */
    private void openPlayerRow(short key) {
        GameProtocol game = this.gameState;
        if (key == 736) {
            this.changeState(PAGE_PLAYERS);
            game.sendFlagPair((byte) 0, (byte) 0);
        } else if (key == 737) {
            game.sendLeave();
        } else if (key == 743) {
            game.sendQuery((byte) 1);
        } else if (game.infoDisplay == null) {
            game.queueText(Strings.get((byte) 1, 750));
        } else {
            int id = ((PlayerState) game.infoDisplay).id;
            if (key == 738) {
                game.sendIntSubmit(id);
            } else if (key == 739) {
                game.requestJoin(id);
            } else if (key == 740) {
                this.openText("", "");
                game.requestDetail(id);
            } else if (key == 741) {
                game.sendApply((byte) 0, id);
            } else {
                game.sendByteIntSubmit((byte) 0, id);
            }
        }
    }

    /** The card of a player (GameProtocol.sendNamedEntry), shown when the answer comes. */
    public final void lookUp(String name, int id) {
        this.gameState.infoLines = null;
        this.gameState.sendNamedEntry(name, id);
        this.changeState(PAGE_CARD);
    }

    private void openList(String[] rows) {
        this.changeState(PAGE_LIST);
        this.menu2 = new Menu(rows);
    }

    private void openText(String title, String text) {
        this.pageTitle = title;
        this.pageText = text;
        this.changeState(PAGE_TEXT);
    }

    /**
     * The answer the page waits on has come (the protocol waits after it): the player list takes
     * its rows from it, and the protocol goes on.
     */
    private void updatePlayerPage() {
        GameProtocol game = this.gameState;
        if (game.phase != GameProtocol.MODE_WAIT || this.screenMode != PAGE_PLAYERS && this.screenMode != PAGE_CARD
                && this.screenMode != PAGE_LIST && this.screenMode != PAGE_TEXT) {
            return;
        }
        if (this.screenMode == PAGE_PLAYERS) {
            String[] names = new String[game.events.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ((ItemInfo) game.events.elementAt(i)).name;
            }
            this.menu2 = new Menu(names);
        }
        game.setState(GameProtocol.MODE_IDLE);
    }

    /** A player's card (the lines the answer filled), or the text page or the server's panel on it. */
    private void paintPlayerPage(Graphics g) {
        GameProtocol game = this.gameState;
        String[] lines;
        if (this.screenMode == PAGE_CARD) {
            this.drawHeaderBox(game.infoDisplay.name, g, 0, 0, 240, 300);
            lines = game.infoLines;
        } else if (game.dialogB != null) {
            game.dialogB.paint(g);
            return;
        } else {
            this.drawHeaderBox(this.pageTitle, g, 0, 0, 240, 300);
            lines = GuiUtil.wrapText(this.pageText, 220, GameConfig.defaultFont);
        }
        for (int i = 0; lines != null && i < lines.length; i++) {
            GuiUtil.drawTextWithShadow(lines[i], 10, 30 + i * GameConfig.fontHeight, GameConfig.anchorTop, 0, 0xffffff, g);
        }
    }

    /**
     * Keys of these pages: a list's row or close row, else fire or a soft key, closes the page
     * (and the server's panel); a player chosen from the player list shows their card.
     */
    private void handlePlayerPageKey(int key) {
        GameProtocol game = this.gameState;
        int chosen = -2;
        if (this.menu2 != null) {
            this.menu2.handleKey(key);
            chosen = this.menu2.takeResult();
        } else if (key != -5 && key != -6 && key != -7) {
            return;
        }
        if (chosen == -1) {
            return;
        }
        int page = this.screenMode;
        game.dialogB = null;
        game.setState(GameProtocol.MODE_IDLE);
        this.back();
        if (chosen >= 0 && page == PAGE_PLAYERS) {
            ItemInfo player = (ItemInfo) game.events.elementAt(chosen);
            this.lookUp(player.name, player.id);
        }
    }

    // ===== bag, shop and guild pages =====

    /**
     * Page 3 is the bag (the hotbar's command 9) and page 70 the shop beside it. Their menu is the
     * layout /data/ui/bag.bin (shopbag.bin on page 70): tabs 0 and 1 hold the worn slots of
     * costTable and keyCodesB, tabs 2-6 the bag's groups (TAB_GROUPS), element 7 the money. On
     * page 70 popup is /data/ui/shop.bin: the goods (element 0: GameProtocol.entries or one
     * category of them) and the money the shop's replies write (2, 3). Page 47 shows one of the
     * guild's own pages (guildView), page 75 its member list (/data/ui/guild.bin).
     */
    private static final byte PAGE_BAG = 3;
    private static final byte PAGE_SHOP = 70;
    private static final byte PAGE_GUILD = 47;
    private static final byte PAGE_MEMBERS = 75;
    /** The kind of a talk page option that is the NPC's shop. */
    private static final byte SHOP_OPTION = 3;
    /** The bag group of each tab of the bag's layout; -1 for the worn slots. */
    private static final byte[] TAB_GROUPS = {-1, -1, 0, 1, 2, 3, 4};
    /** The shop's categories in turn: -1 all its goods, then the lists sendQuad2 asks for. */
    private static final byte[] CATEGORIES = {-1, 8, 10, 11, 12};
    /** The actions of the action list over the bag, the shop and the mall, by label key. */
    private static final short EQUIP = 1777;
    private static final short TAKE_OFF = 1778;
    private static final short SHOW_HIDE = 1779;
    private static final short INFO = 1780;
    private static final short DETAILS = 1781;
    private static final short MOVE = 1782;
    private static final short DROP = 1783;
    private static final short BUY = 1784;
    private static final short SELL = 1785;
    private static final short PUT_IN = 1786;
    private static final short TAKE_OUT = 1787;
    private static final short REPAIR = 1788;
    private static final short BUY_AGAIN = 1789;
    /** The label keys of the open action list's rows. */
    private short[] actions;
    /** Page 70: the keys move over the goods (true) or over the bag. */
    private boolean onGoods;
    /** Page 70 is the mall (GameProtocol.records, the row chosen) instead of an NPC's goods. */
    private boolean mall;
    private int mallRow;
    /** The shop's category shown (an index of CATEGORIES). */
    private int category;
    /** The bag slot an item of group 0 moves from, -1 while none is moving. */
    private byte moveFrom = -1;
    /** Page 47: 0 the form that founds a guild, 1 the guild hall, 2 the guild's skills. */
    private int guildView;

    /** Loads the bag's layout and puts the worn items, the bag's groups and the money in it. */
    private void openBag(boolean shop) {
        GameProtocol game = this.gameState;
        this.menu = new SceneManager();
        this.menu.loadFromResource(shop ? "/data/ui/shopbag.bin" : "/data/ui/bag.bin");
        this.costTable = new short[]{0, 1, 2, 3, 4, 5, 6, 7};
        this.keyCodesB = new short[]{8, 9, 10, 11, 12};
        for (byte tab = 0; tab < TAB_GROUPS.length; tab++) {
            TextInputItem page = (TextInputItem) this.menu.getElement(tab);
            page.title = Strings.get((byte) 1, 1770 + tab);
            ItemGrid grid = (ItemGrid) page.content.getElement((byte) 0);
            grid.setRenderer(this);
            grid.setCursorVisible(!shop);
            if (tab < 2) {
                short[] slots = tab == 0 ? this.costTable : this.keyCodesB;
                grid.items = new Equipment[slots.length];
                for (int i = 0; i < slots.length; i++) {
                    grid.items[i] = game.currentEntity.equipped[slots[i]];
                }
            } else {
                grid.items = game.buffer.getItems(TAB_GROUPS[tab]);
            }
        }
        if (!shop) {
            ((DateDisplay) this.menu.getElement((byte) 7)).timestamp = game.currentEntity.gameTime;
        }
        this.moveFrom = -1;
        this.onGoods = shop;
    }

    /** The NPC's shop (page 70): its goods, as sendEndTurn asks for them, beside the bag. */
    private void openShop() {
        this.mall = false;
        this.category = 0;
        this.changeState(PAGE_SHOP);
        this.openBag(true);
        this.popup = new SceneManager();
        this.popup.loadFromResource("/data/ui/shop.bin");
        ItemGrid goods = (ItemGrid) this.popup.getElement((byte) 0);
        goods.setRenderer(this);
        goods.setCursorVisible(true);
        this.gameState.sendEndTurn();
    }

    /** The mall (page 70): its goods as sendBuyRequest asks for them (GameProtocol.records), beside the bag. */
    private void openMall() {
        this.mall = true;
        this.mallRow = 0;
        this.changeState(PAGE_SHOP);
        this.openBag(true);
        this.onGoods = false;
        this.gameState.sendBuyRequest();
    }

    /** The layout the page's replies write: the shop's panel while it is open, else the page's. */
    private SceneManager layout() {
        return this.screenMode == PAGE_SHOP && this.popup != null ? this.popup : this.menu;
    }

    /** The goods of the category shown. */
    private Equipment[] goods() {
        GameProtocol game = this.gameState;
        switch (CATEGORIES[this.category]) {
            case 8:
                return game.lists;
            case 10:
                return game.itemSlots;
            case 11:
                return game.actionList;
            case 12:
                return game.sprites;
            default:
                return game.entries;
        }
    }

    /** The grid the keys move over: the goods, or the grid of the bag's tab chosen. */
    private ItemGrid grid() {
        if (this.onGoods) {
            return (ItemGrid) this.popup.getElement((byte) 0);
        }
        return (ItemGrid) ((TextInputItem) this.menu.getElement(this.menu.activeId)).content.getElement((byte) 0);
    }

    /**
     * The bag's page: the goods (their money kept as the player's) or the mall's list above the
     * bag, an item's detail while a reply shows one, the action list on top.
     */
    private void paintBag(Graphics g) {
        GameProtocol game = this.gameState;
        SceneManager bag = this.menu;
        SceneManager shop = this.popup;
        if (bag == null) {
            return;
        }
        this.drawHeaderBox(Strings.get((byte) 1, this.screenMode == PAGE_BAG ? 1794 : this.mall ? 1790 : 1795), g, 0, 0, 240, 320);
        if (shop != null) {
            ((ItemGrid) shop.getElement((byte) 0)).items = this.goods();
            ((DateDisplay) shop.getElement((byte) 2)).timestamp = game.currentEntity.gameTime;
            shop.paint(g);
        } else if (this.mall) {
            String[] rows = new String[game.records.size()];
            for (int i = 0; i < rows.length; i++) {
                ImageBank item = (ImageBank) game.records.elementAt(i);
                rows[i] = item.name + " " + item.cost;
            }
            this.drawMenuRows((short) 0, (short) 28, rows, (byte) this.mallRow, g, (byte) 6, false);
            if (game.hintText.length() > 0) {
                GuiUtil.drawTextWithShadow(game.hintText + ": " + game.labelText, 6, 130, GameConfig.anchorTop, -1, 0xffc700, g);
            }
        }
        bag.paint(g);
        if (game.ready) {
            String[] lines = game.infoLines2 != null ? game.infoLines2 : game.columns != null ? game.columns[0] : new String[0];
            Vector rows = new Vector();
            for (int i = 0; i < lines.length; i++) {
                rows.addElement(lines[i]);
            }
            this.drawVectorList((short) 10, (short) 50, (short) 220, (short) 220, rows, g, null, -1, 0, true);
        }
        Menu actions = this.menu2;
        if (actions != null) {
            actions.paint(g);
        }
    }

    /**
     * Keys of pages 3 and 70: the action list while it is open; a soft key closes an item's
     * detail; the arrows move over the grid and, at its left or right end, to the next tab; fire
     * acts on the item there (or ends a move); on page 70 '#' turns between the goods and the
     * bag and '*' to the next category of goods; the right soft key leaves.
     */
    private void bagKey(int key) {
        GameProtocol game = this.gameState;
        if (this.menu2 != null) {
            this.menu2.handleKey(key);
            byte row = this.menu2.takeResult();
            if (row != -1) {
                this.menu2 = null;
                if (row >= 0) {
                    this.act(this.actions[row]);
                }
            }
            return;
        }
        if (game.ready) {
            if (key == -5 || key == -6 || key == -7) {
                this.handleSoftKey();
            }
            return;
        }
        if (key == -7) {
            if (this.moveFrom >= 0) {
                this.moveFrom = -1;
                this.grid().cursorSlot = -1;
            } else {
                this.back();
            }
            return;
        }
        if (this.mall) {
            int count = game.records.size();
            if (count > 0 && (key == -1 || key == -2)) {
                this.mallRow = (this.mallRow + (key == -1 ? count - 1 : 1)) % count;
            } else if (count > 0 && (key == -5 || key == -6)) {
                this.openActions(new short[]{INFO, BUY});
            }
            return;
        }
        if (key == 35 && this.popup != null) {
            this.grid().setCursorVisible(false);
            this.onGoods = !this.onGoods;
            this.grid().setCursorVisible(true);
            return;
        }
        if (key == 42 && this.popup != null) {
            this.category = (this.category + 1) % CATEGORIES.length;
            byte list = CATEGORIES[this.category];
            if (list == -1) {
                game.sendEndTurn();
            } else {
                game.sendQuad2(game.currentEntity.facing, list, list, (byte) 0);
            }
            return;
        }
        ItemGrid grid = this.grid();
        if (grid.items == null) {
            return;
        }
        if (key <= -1 && key >= -4) {
            if (!this.onGoods && (key == -3 || key == -4) && grid.isAtEdge(key)) {
                this.menu.selectElement(this.menu.activeId, key);
            } else {
                grid.moveCursor(key);
            }
        } else if (key == -5 || key == -6) {
            this.pick(grid);
        }
    }

    /**
     * Keys of the bag, the shop, the guild's pages and its member list. Their replies leave the
     * protocol waiting for the user (MODE_WAIT); once the page is left for the world, it is idle
     * again (the NPC's talk page, which the shop goes back to, waits on).
     */
    private void bagShopGuildKey(int key) {
        GameProtocol game = this.gameState;
        if (this.screenMode == PAGE_GUILD) {
            this.guildKey(key);
        } else if (this.screenMode == PAGE_MEMBERS) {
            game.callback.handleKey(key);
        } else {
            this.bagKey(key);
        }
        if (game.actionFlag != 30 && game.actionFlag != 17) {
            game.setState(GameProtocol.MODE_IDLE);
        }
    }

    /** Fire on a cell: the end of a move, or the action list of the item there. */
    private void pick(ItemGrid grid) {
        byte cell = grid.cursorIndexValue();
        if (this.moveFrom >= 0) {
            this.gameState.sendPlacement((byte) 0, grid.items[cell] == null ? (byte) 1 : (byte) 0, this.moveFrom, cell);
            this.moveFrom = -1;
            grid.cursorSlot = -1;
            return;
        }
        Equipment item = grid.items[cell];
        if (item == null) {
            return;
        }
        this.selectedItem = item;
        byte group = this.onGoods ? -1 : TAB_GROUPS[this.menu.activeId];
        if (this.onGoods) {
            this.openActions(this.category == 0 ? new short[]{BUY, BUY_AGAIN, DETAILS, TAKE_OUT, REPAIR} : new short[]{BUY, DETAILS});
        } else if (group < 0) {
            this.openActions(new short[]{TAKE_OFF, SHOW_HIDE, INFO, DETAILS});
        } else if (this.screenMode == PAGE_SHOP) {
            this.openActions(new short[]{SELL, PUT_IN, INFO});
        } else if (group == 0) {
            this.openActions(new short[]{EQUIP, INFO, DETAILS, MOVE, DROP});
        } else {
            this.openActions(new short[]{INFO, DETAILS, DROP});
        }
    }

    private void openActions(short[] rows) {
        String[] labels = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            labels[i] = Strings.get((byte) 1, rows[i]);
        }
        this.actions = rows;
        this.menu2 = new Menu(labels);
    }

    /** The action chosen for the selected item (of the mall: its row) goes to the server. */
    private void act(short action) {
        GameProtocol game = this.gameState;
        if (this.mall) {
            ImageBank goods = (ImageBank) game.records.elementAt(this.mallRow);
            if (action == INFO) {
                game.sendUseRequest(goods.id);
            } else {
                Vector ids = new Vector();
                ids.addElement(String.valueOf(goods.id));
                game.sendIdList(ids);
            }
            return;
        }
        ItemGrid grid = this.grid();
        byte cell = grid.cursorIndexValue();
        byte group = this.onGoods ? -1 : TAB_GROUPS[this.menu.activeId];
        Equipment item = this.selectedItem;
        byte[] cells = {cell};
        switch (action) {
            case EQUIP:
                game.cmdSlotC = cell;
                game.sendPositionPair(cell, item.slotIndex);
                break;
            case TAKE_OFF:
                game.cmdSlotC = (byte) (this.menu.activeId == 0 ? this.costTable[cell] : this.keyCodesB[cell]);
                game.activeSlot = cell;
                game.sendPositionPair((byte) -1, game.cmdSlotC);
                break;
            case SHOW_HIDE:
                game.sendIndex(this.menu.activeId == 0 ? this.costTable[cell] : this.keyCodesB[cell], !item.visible);
                break;
            case INFO:
                game.columns = null;
                game.sendUseItem(item.sortKey);
                break;
            case DETAILS:
                game.infoLines2 = null;
                game.itemName = item.getNameWithBonus();
                if (group >= 0) {
                    game.sendItemIndexed(group, cell, item.power);
                } else {
                    game.sendItemSelect(item);
                }
                break;
            case MOVE:
                this.moveFrom = cell;
                grid.cursorSlot = cell;
                grid.cursorIndex = cell;
                break;
            case DROP:
                game.sendOutfitBytes(group, cells, (byte) 0);
                break;
            case BUY:
                game.sendSpawnRequest((byte) 0, item.rank, item.cost, 0);
                break;
            case BUY_AGAIN:
                game.sendCount(1);
                break;
            case SELL:
                game.sendDataBlock((byte) 0, group, cells);
                break;
            case PUT_IN:
                game.activeSlot = group;
                game.sendBytesWithKey(group, cells);
                break;
            case TAKE_OUT:
                game.sendBytes(cells);
                break;
            case REPAIR:
                game.sendCancel2();
                break;
            default:
                break;
        }
    }

    /**
     * A guild row of page 0: the guild (1372) shows its member list (page 75, as requestUpgrade
     * asks for it) to a member and the form that founds one (page 47) to anyone else; the hall
     * (1791) and the skills (1792) are pages 47 asked for as their pages ask (sendClose; sendLeave
     * and the table of kind 14); disbanding (1793) asks the server, whose question comes back.
     */
    private void openGuild(short key) {
        GameProtocol game = this.gameState;
        InventoryScreen guild = game.callback;
        if (key == 1793) {
            guild.sendSwitch((byte) 0);
        } else if (key == 1372 && game.currentEntity.groupId != -1) {
            this.changeState(PAGE_MEMBERS);
            this.menu = new SceneManager();
            this.menu.loadFromResource("/data/ui/guild.bin");
            guild.requestUpgrade();
        } else {
            this.guildView = key == 1372 ? 0 : key == 1791 ? 1 : 2;
            this.changeState(PAGE_GUILD);
            if (this.guildView == 1) {
                guild.mode = 0;
                guild.sendClose();
            } else if (this.guildView == 2) {
                guild.sendLeave();
                game.sendShort((short) 14);
            }
        }
    }

    private void paintGuild(Graphics g) {
        InventoryScreen guild = this.gameState.callback;
        g.setColor(0x121212);
        g.fillRect(0, 0, 240, 320);
        if (this.guildView == 0) {
            guild.paintInput(g);
        } else if (this.guildView == 1) {
            guild.paintMode(g);
        } else {
            guild.paintPage(g);
        }
    }

    /**
     * Keys of page 47 go to the guild's page shown. Opened from page 0 over the world, it goes
     * back to the world where the guild's pages name the NPC's talk page (phase 17).
     */
    private void guildKey(int key) {
        GameProtocol game = this.gameState;
        InventoryScreen guild = game.callback;
        if (this.guildView == 0) {
            guild.handleInputKey(key);
        } else if (this.guildView == 1) {
            guild.handleModeKey(key);
        } else {
            guild.handleTab(key);
        }
        if (game.actionFlag == 17) {
            this.setState((byte) 10, true);
        }
    }

    /**
     * The answer to one of the guild's questions (GameProtocol.addOption, its code the request
     * it answers): an invitation goes back either way, the others go on only on yes.
     */
    private void answerGuild(int code, boolean yes) {
        InventoryScreen guild = this.gameState.callback;
        if (code == 98) {
            guild.sendReply((byte) (yes ? 1 : 0));
        } else if (!yes) {
            return;
        } else if (code == 102) {
            guild.scrapEntry(guild.selected);
        } else if (code == 103) {
            guild.sendSwitch((byte) 1);
        } else if (code == 105) {
            guild.sendSave();
        } else if (code == 226) {
            guild.sendTransfer((byte) 1);
        } else if (code == 227) {
            guild.sendLink(guild.selectedId, (byte) 1);
        } else if (code == 228) {
            guild.sendBind(guild.selectedId, (byte) 1);
        } else if (code == 276) {
            guild.unlockEntry(guild.selected);
        }
    }

    /**
     * A tech tree read from the server (GameProtocol.readTable) has rows only: they are found by
     * label, named from learned, and their neighbours for the keys are the rows before and after.
     */
    private void linkTree(EntryTable table, Hashtable learned) {
        GraphNode[] nodes = table.entries;
        if (table.entriesByName == null) {
            table.entriesByName = new Hashtable();
            for (int i = 0; i < nodes.length; i++) {
                table.entriesByName.put(nodes[i].label, nodes[i]);
                nodes[i].stats = new short[]{-1, -1, -1, -1};
                if (i > 0) {
                    nodes[i].stats[3] = Short.parseShort(nodes[i - 1].label);
                }
                if (i < nodes.length - 1) {
                    nodes[i].stats[1] = Short.parseShort(nodes[i + 1].label);
                }
            }
        }
        for (int i = 0; i < nodes.length; i++) {
            CellData cell = (CellData) learned.get(nodes[i].label);
            if (cell != null) {
                nodes[i].title = cell.comment;
            }
        }
    }
}
