/*
 * Drives every screen before the game proper on one canvas: the start screen with its music
 * choice, the line choice, the main menu, the login form, the server table, and the help, info and
 * notice pages. The thread started in the constructor runs run(), which about every 110 ms counts
 * the reply timeout, handles the latest pressed key for screenState, draws that screen and waits
 * out the frame. Requests go through HttpSender after outPacket is filled. Replies reach
 * handlePacket, which parses inPacket and leaves results in nextState and statusText for screen 9.
 * changeState switches screens and records the previous one in screenSub.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen that handles all game UI, network communication,
 * and user interaction. This is the primary canvas for the J2ME game.
 */
public final class LoginScreen extends GameCanvas implements TextListener, Runnable {

    // ========== Constants ==========
    private static final int FRAME_DELAY_MS = 110;
    /**
     * frameCounter runs from 0 to 79 and wraps, so one cycle is 80 frames.
     */
    private static final int MAX_FRAME_COUNTER = 79;
    /**
     * blinkTick counts from 0 up to 121 and then wraps to 0; onText restarts it.
     */
    private static final int BLINK_CYCLE_TICKS = 120;
    /**
     * Frames that messageTimer may count on the loading screen before the wait ends, about 44 s at
     * 110 ms a frame.
     */
    private static final int ANIMATION_TICK_LIMIT = 400;
    /**
     * Main menu rows shown at once; computeWindowRange picks which ones.
     */
    private static final int COMBO_VISIBLE_ITEMS = 4;
    /**
     * Vertical distance in pixels between main menu rows.
     */
    private static final int MAIN_MENU_ROW_SPACING = 20;

    /**
     * Means no key is waiting. The loop resets pendingKey to this after every frame, handled or
     * not.
     */
    private static final int INVALID_KEY = -1000;

    // Network send commands
    private static final byte SEND_TRANSITION_LOGIN = 9;
    /**
     * Command bytes for HttpSender.send. Each sender below rewinds and fills outPacket with its
     * fields before passing one of these.
     */
    private static final byte SEND_CHECK_UPDATE = 13;
    private static final byte SEND_REQUEST_LOGIN_INFO = 24;
    private static final byte SEND_START_DOWNLOAD = 22;
    private static final byte SEND_LOGIN = 1;
    private static final byte SEND_REGISTER = 2;
    private static final byte SEND_CLIENT_INFO = 23;
    private static final byte SEND_CHANGE_PASSWORD = 14;
    private static final byte SEND_REQUEST_SCENE = 20;
    private static final byte SEND_TAB_COMMAND = 26;
    private static final byte SEND_REQUEST_PLAYER_INFO = 27;
    private static final byte SEND_PAY_QUERY = 28;
    private static final byte SEND_PAY_TEMPID = 29;
    private static final byte SEND_REQUEST_NOTICE = 30;
    private static final byte SEND_REQUEST_SERVER_INFO = 31;
    private static final byte SEND_REQUEST_SCENE_INFO = 33;

    /**
     * Set only when hideNotify stops the menu music, so showNotify restarts the music only then.
     */
    private boolean musicResumePending = false;
    /**
     * Loading-screen wait counter; -1 means no wait is running.
     */
    public short messageTimer = -1;
    private boolean reconnecting = false;
    /**
     * Read when the loading wait on screen 9 expires after coming from screen 16 or 17. Only value
     * 1 then returns to the main menu; advanceState sets 0 before requesting login info.
     */
    private static byte resumeFlag = -1;

    // ========== Game Services ==========
    private final GameMIDlet midlet;
    private ByteStream outPacket = new ByteStream();
    private ByteStream inPacket = new ByteStream();
    /**
     * Result code of the latest reply, read by the loop on screen 9. 0 means none yet. Codes 1, 2,
     * 3, 4, 11, 20 and 21 pick the message and what confirm and back do.
     */
    public volatile int nextState = 0;

    // Graphics
    private Graphics graphics;

    /**
     * Replaced by a new sender when the reply timeout resends a command.
     */
    HttpSender connection;

    // Input state
    private volatile int pendingKey = INVALID_KEY;
    /**
     * pendingKey holds the last key event and keyHeld says whether it was a press. The loop acts
     * only on presses, so a press and its release within one frame leave nothing to handle.
     */
    private volatile boolean keyHeld = false;
    private byte frameCounter = 0;
    /**
     * Cleared to end the loop, by returnToMenu or by the back key on screen 14.
     */
    private volatile boolean running = true;

    // Server type names, indexed by the type byte of the server list
    private String[] serverTypeNames = {
            Strings.get((byte) 1, 1429),
            Strings.get((byte) 1, 1430),
            Strings.get((byte) 1, 1431),
            Strings.get((byte) 1, 1432),
            Strings.get((byte) 1, 1433)
    };

    // Credentials (shared across login form and channel selection)
    private String[] accountFields = {"", "", "", "", ""};

    // Server list (populated from network response)
    private String[][] serverList;

    /**
     * Whether credentials are kept in the saved user info. The login form's check box sets it;
     * when it is false, loadServerList saves blanks instead.
     */
    public static boolean rememberAccount = true;

    /**
     * A single fixed row of server details listed on the info screen (5). serverTotal is its row
     * count and bounds serverIndex.
     */
    private final String[][] defaultServers;
    private int serverIndex;
    private final int serverTotal;

    // --- Text Viewer ---
    private String scrollText;
    /**
     * Current page of the text screen (4) and its page count, which that screen's drawing
     * recomputes each frame.
     */
    private int scrollLine;
    private int scrollLineMax;

    // --- State Machine ---
    private byte screenState;
    /**
     * screenState is the screen shown and handled. screenSub is the screen it was entered from,
     * which several screens return to.
     */
    private byte screenSub;

    // --- Main Menu ---
    int menuIndex;
    private byte popupState;   // 0=none, 1..3=popup message shown
    private Image titleImage;
    private Image loadingImage;
    private Image tileImage;            // Tile pattern (row background fill)
    private Image capImage;             // Row border decoration (left and right caps)
    private Image selectedBtnImage;
    private Image normalBtnImage;
    /**
     * Text resource read from "/a" with its offset table from "/b"; screen 4 decodes entry 0 of
     * it.
     */
    private byte[] resourceData;
    private short[] resourceOffsets;
    /**
     * Set by reply 24 with result 1 and by advanceState when an account name is known. Cleared by
     * advanceState once a player name exists, and by reply 24 otherwise.
     */
    public boolean redirectPending;

    // ========== UI Components ==========
    SceneManager uiForm;  // Current active form
    /**
     * Scrolling text of screen 14, built anew each time that screen is entered.
     */
    private MenuPanel textPanel;

    // ========== Timers & Counters ==========
    private byte splashTicks;
    /**
     * Frames spent waiting for a reply, compared with idleLimit (200 frames, about 22 s).
     */
    private int stateTick;
    private int idleLimit;
    /**
     * awaitingReply is true while a reply is outstanding; handlePacket and the result screen clear
     * it. replyReady marks that the command was already resent once, so the next timeout gives up.
     */
    public boolean awaitingReply;
    public boolean replyReady;
    /**
     * savedConnStage keeps the command byte to resend. connStage becomes 1 once a fresh sender has
     * been started for a retry.
     */
    private byte savedConnStage;
    private byte connStage;
    private boolean retryNeeded;
    /**
     * musicOption is the start-screen choice and loginOption the line-screen (16) choice; each
     * wraps between 0 and 1.
     */
    private byte musicOption;
    private byte loginOption;
    /**
     * Sub-step of the current screen. On the login form, 0 is the form, 6 the line list and 7 a
     * timed message; 1 is set before account dialogs open and steers the result keys on screen 9.
     */
    byte subStage;
    /**
     * Login form validation: 2 for an empty account, 3 for an empty password, 4 after opening
     * dialog 5. The next confirm on the login element clears it.
     */
    private byte inputStatus;
    /**
     * Two account lines for the account dialog, filled before openDialog(4) or from reply -13.
     */
    String[] statusLines;
    /**
     * Frames on the start screen since the last key. After 40 frames, dialogDone makes the loop
     * confirm the current music choice.
     */
    private int dialogTicks;
    private boolean dialogDone;
    private String[] menuLabels;
    private int introTicks;
    private DataSource noticeView;
    /**
     * Notice lines per page: 138 pixels divided by the line height, so 9 lines at 15 pixels.
     */
    private final int linesPerPage;
    /**
     * First notice line shown; it always moves by whole pages.
     */
    private int scrollOffset;
    private String linkText;
    /**
     * Colour step for the loading dots. It advances on each frame that draws dots and wraps after
     * 0xFFFFFF.
     */
    private int animColor;
    /**
     * Text drawn on screen 11.
     */
    private String messageText;
    private Image buttonImage;
    private Image lineImage;
    private int introIndex;
    private int introLineCount;
    /**
     * Set once screen 16 has been drawn; until then its keys are ignored.
     */
    private boolean menuReady;
    private String titleText;
    private byte blinkTick;
    private static String pendingHeader = null;
    public static byte lastServerType = 0;
    boolean locked;
    /**
     * loginAttempts counts successful register replies and stays at 127 once it would overflow.
     * lastAccount is the account of the last success. sendLoginData sends both.
     */
    public static byte loginAttempts = 0;
    public static String lastAccount = "";
    private String pendingAccount;
    private boolean listLoaded;
    /**
     * Text of the latest reply message, shown by the dialogs and by screen 9.
     */
    private String statusText;
    /**
     * Text from a result 4 register reply. It goes into the account dialog's first line when a
     * later confirm reopens that dialog.
     */
    private String pendingText;
    /**
     * Result of a -6/-1 reply, held until the client-information exchange is done; -1 when nothing
     * is held.
     */
    private byte deferredResult;
    /**
     * Frames that drawMessage's bar has been shown.
     */
    private byte messageTicks;
    /**
     * Selected row of the line list on the login form, and of the help list on screen 19.
     */
    byte optionIndex;
    private String[] optionLabels;
    private String[] helpTexts;
    private int helpTicks;
    /**
     * For each help answer, the frame count after which its scrolling restarts from the top.
     */
    private int[] helpDelays;
    private String[] wrappedLines;
    private String[] menuItems;
    /**
     * An on-canvas dialog with statusText is open. The next confirm or back key closes it before
     * the screen sees any key.
     */
    private boolean dialogShown;
    /**
     * Line limit compared with the wrapped first help answer when screen 19 is entered.
     */
    private byte maxLines;
    private InputForm dialog;
    private Alert alert;
    /**
     * Set while the notice request from onConfirm is outstanding. Keys are ignored and loading
     * dots are drawn until reply -34.
     */
    private boolean showPending;
    private String noticeTitle;
    private String linkUrl;
    /**
     * linkSelected means the notice link line is highlighted and key '0' opens linkUrl. pageLoaded
     * means the notice has arrived. pageReady is false from the notice until its follow-up reply
     * or a result code.
     */
    private boolean linkSelected;
    private boolean pageLoaded;
    private boolean pageReady;
    /**
     * Result byte of the last -34 reply.
     */
    public static byte lastResultCode = 0;
    /**
     * Notice text without the link line, its line count, and whether the notice must be shown
     * before login.
     */
    private String noticeBody;
    private int bodyLineCount;
    private boolean forceNotice;

    // ========== Lifecycle ==========
    protected final void hideNotify() {
        // When the canvas is hidden on the main menu with music on, the music stops and is marked
        // for resuming. showNotify replays it only when that mark is set.
        if (MidiPlayer.enabled && screenState == 1) {
            GameConfig.currentMenu.stop();
            musicResumePending = true;
        }
    }

    protected final void showNotify() {
        if (MidiPlayer.enabled && screenState == 1 && musicResumePending) {
            GameConfig.currentMenu.play("/mid/0.mid");
            musicResumePending = false;
        }
    }

    public LoginScreen(GameMIDlet midlet) {
        super(false);
        String[] idDefaults = {"0", "0", ""};
        serverList = null;
        new Vector<>(3);
        defaultServers = new String[][]{{
                Strings.get((byte) 1, 1434),
                Strings.get((byte) 1, 1435),
                Strings.get((byte) 1, 1436),
                "010-12345678",
                Strings.get((byte) 1, 1437),
                "zs.game.example"
        }};
        serverIndex = 0;
        serverTotal = defaultServers.length;
        scrollLine = 0;
        // Fields start as for the start screen; the real first screen is chosen at the end of the
        // constructor.
        screenState = 17;
        screenSub = 1;
        menuIndex = 0;
        popupState = 0;
        titleImage = null;
        loadingImage = null;
        redirectPending = false;
        splashTicks = 0;
        idleLimit = 200;
        awaitingReply = false;
        replyReady = false;
        connStage = 0;
        retryNeeded = false;
        musicOption = 0;
        loginOption = 0;
        subStage = 0;
        inputStatus = 0;
        statusLines = new String[2];
        dialogTicks = 0;
        dialogDone = false;
        menuLabels = new String[]{
                Strings.get((byte) 1, 1446) + " " + Strings.get((byte) 1, 1850),
                Strings.get((byte) 1, 1447) + " " + Strings.get((byte) 1, 1851),
                Strings.get((byte) 1, 1448) + " " + Strings.get((byte) 1, 1852),
                Strings.get((byte) 1, 1449) + " " + Strings.get((byte) 1, 1853)
        };
        introTicks = 0;
        linesPerPage = 138 / GameConfig.lineHeight;
        scrollOffset = 0;
        linkText = "\u8bf7\u70b9\u6b64\u67e5\u770b\u534f\u8bae\u8be6\u60c5";
        animColor = 0;
        messageText = "";
        introIndex = 0;
        introLineCount = menuLabels.length;
        menuReady = false;
        titleText = Strings.get((byte) 1, 1460);
        blinkTick = 40;
        locked = false;
        pendingAccount = "";
        listLoaded = false;
        statusText = "";
        deferredResult = -1;
        messageTicks = 0;
        String[] tipLabels = {Strings.get((byte) 1, 1487), Strings.get((byte) 1, 1488),
                Strings.get((byte) 1, 1489), Strings.get((byte) 1, 1490), Strings.get((byte) 1, 1491)};
        String[] tipTexts = {Strings.get((byte) 1, 1492), Strings.get((byte) 1, 1493),
                Strings.get((byte) 1, 1494), Strings.get((byte) 1, 1495), Strings.get((byte) 1, 1496)};
        Strings.get((byte) 1, 1509);
        String[] separatorLabels = {Strings.get((byte) 1, 1510), Strings.get((byte) 1, 1507),
                Strings.get((byte) 1, 1508)};
        String[] separatorValues = {"", "", ""};
        Strings.get((byte) 1, 1509);
        (new String[1])[0] = Strings.get((byte) 1, 1510);
        (new String[1])[0] = "";
        optionIndex = 0;

        optionLabels = new String[]{
                Strings.get((byte) 1, 1511),
                Strings.get((byte) 1, 1512),
                Strings.get((byte) 1, 1513)
        };

        helpTexts = new String[]{
                Strings.get((byte) 1, 1518),
                Strings.get((byte) 1, 1519),
                Strings.get((byte) 1, 1520),
                Strings.get((byte) 1, 1521),
                Strings.get((byte) 1, 1522),
                Strings.get((byte) 1, 1523),
                Strings.get((byte) 1, 1524),
                Strings.get((byte) 1, 1525),
                Strings.get((byte) 1, 1526),
                Strings.get((byte) 1, 1527)
        };
        helpTicks = 0;
        helpDelays = new int[]{230, 200, 200, 230, 100, 230, 100, 200, 230, 100};

        menuItems = new String[]{
                Strings.get((byte) 1, 1530),
                Strings.get((byte) 1, 1531),
                Strings.get((byte) 1, 1532),
                Strings.get((byte) 1, 1533),
                Strings.get((byte) 1, 1534),
                Strings.get((byte) 1, 1535),
                Strings.get((byte) 1, 1536),
                Strings.get((byte) 1, 1537),
                Strings.get((byte) 1, 1538),
                Strings.get((byte) 1, 1528)
        };
        dialogShown = false;
        maxLines = 6;
        dialog = null;
        alert = null;
        showPending = false;
        noticeTitle = "";
        linkUrl = "";
        linkSelected = false;
        pageLoaded = false;
        pageReady = true;
        noticeBody = "";
        forceNotice = false;

        // The off-screen Graphics is fetched once and reused by every frame, and flushGraphics
        // shows it.
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        this.midlet = midlet;
        messageTimer = -1;

        if (titleImage == null) {
            titleImage = GuiUtil.loadImage("/Main_Title.png");
        }
        if (loadingImage == null) {
            loadingImage = GuiUtil.loadImage("/loading1.png");
        }

        // Load tile images
        tileImage = GuiUtil.loadImage("/mm1.png");
        capImage = GuiUtil.loadImage("/mm2.png");
        selectedBtnImage = GuiUtil.loadImage("/mm4.png");
        normalBtnImage = GuiUtil.loadImage("/mm5.png");

        // Load text resources
        try {
            // The text blob is read into a buffer sized by available(), and the stream is closed
            // in finally. An IOException prints its trace and leaves the resource fields without
            // data.
            InputStream is = this.getClass().getResourceAsStream("/a");

            try {
                resourceData = new byte[is.available()];
                is.read(resourceData);
            } finally {
                is.close();
            }

            resourceOffsets = GuiUtil.readShortTable(this.getClass().getResourceAsStream("/b"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The frame loop thread starts first, then the sender.
        new Thread(this).start();

        // Start network connection
        connection = new HttpSender(this);
        connection.start();

        // First screen: the auto-login splash (18) when GameConfig.dirty is set; the main menu,
        // with inGame cleared, when coming back from a game; otherwise the start screen (17).
        if (GameConfig.dirty) {
            changeState((byte) 18, (byte) 3);
            return;
        }
        if (GameMIDlet.inGame) {
            changeState((byte) 1, (byte) 1);
            GameMIDlet.inGame = false;
            return;
        }
        changeState((byte) 17, (byte) 17);
    }

    // ========== Exit / Return to Menu ==========

    private void returnToMenu() {
        // Hands control over. It stops the frame loop, drops the images and the MIDlet's reference
        // to this screen, stops the sender, lets RecordCache collect, then calls showGame and
        // clears GameConfig.dirty.
        running = false;

        // Release resources
        titleImage = null;
        loadingImage = null;
        GuiUtil.loadingImage1 = null;
        GuiUtil.loadingImage2 = null;
        tileImage = null;
        capImage = null;
        selectedBtnImage = null;
        normalBtnImage = null;
        midlet.gameScreen = null;

        connection.stop();
        RecordCache.collectGarbage();

        messageTimer = -1;

        // Return to MIDlet menu
        GameMIDlet g = midlet;
        g.showGame();
        GameConfig.dirty = false;

        System.gc();
    }

    // ========== Main Game Loop ==========

    /**
     * Main game loop executed in a separate thread.
     * Handles: timer updates, network timeouts, input processing, and rendering.
     */
    public final void run() {
        while (running) {
            // Each frame advances the counters, counts the reply timeout, handles the latest
            // pressed key, draws the current screen and waits out the rest of the 110 ms frame.
            if (frameCounter == MAX_FRAME_COUNTER) {
                frameCounter = 0;
            } else {
                frameCounter++;
            }
            long frameStartTime = GuiUtil.currentTimeMillis();

            // ========== 1. Update blink animation ==========
            if (blinkTick <= BLINK_CYCLE_TICKS) {
                blinkTick++;
            } else {
                blinkTick = 0;
            }

            // ========== 2. Connection timeout handler ==========
            if (awaitingReply) {
                stateTick++;
                // After idleLimit frames without a reply: a command already resent (replyReady)
                // gives up; loginStep 0 or 1 resends once through a fresh sender; loginStep 2
                // gives up at once. Giving up saves the user info, then sets retryNeeded on the
                // notice screen, or nextState 11 elsewhere, which screen 9 reports and whose next
                // key quits.
                if (stateTick >= idleLimit) {
                    if (replyReady) {
                        // The alternative line was tried as well
                        awaitingReply = false;
                        replyReady = false;
                        stateTick = 0;
                        RecordCache.saveUserInfo();
                        if (screenState == 88) {
                            retryNeeded = true;
                        } else {
                            nextState = 11;
                        }
                    } else if (GameConfig.loginStep == 1) {
                        // Retry the last command on the other login line
                        if (connStage == 0) {
                            // The command byte is saved and a new sender is started only when
                            // connStage is 0. The resend then waits, checking every frame, until
                            // the sender's state is 1. Here loginStep goes from 1 to 0 (below,
                            // from 0 to 1) before the saved command is sent again and the timer
                            // restarts. A second timeout then finds replyReady and gives up.
                            savedConnStage = connection.command;
                            connection = null;
                            connection = new HttpSender(this);
                            connection.start();
                            connStage = 1;
                        }
                        if (connection.state == 1) {
                            replyReady = true;
                            GameConfig.loginStep = 0;
                            connection.send(savedConnStage);
                            stateTick = 0;
                        }
                    } else if (GameConfig.loginStep != 0) {
                        if (GameConfig.loginStep == 2) {
                            awaitingReply = false;
                            replyReady = false;
                            stateTick = 0;
                            if (screenState == 88) {
                                retryNeeded = true;
                            } else {
                                nextState = 11;
                            }
                        }
                    } else {
                        if (connStage == 0) {
                            savedConnStage = connection.command;
                            connection = null;
                            connection = new HttpSender(this);
                            connection.start();
                            connStage = 1;
                        }
                        if (connection.state == 1) {
                            replyReady = true;
                            GameConfig.loginStep = 1;
                            connection.send(savedConnStage);
                            stateTick = 0;
                        }
                    }
                }
            } else {
                stateTick = 0;
            }

            // ========== 3. Handle key input ==========
            keyInput:
            if (pendingKey != INVALID_KEY && keyHeld && !GameConfig.online && !showPending) {
                // Keys count only as presses, and only while GameConfig.online is off and no
                // notice request is pending. An open dialog takes the key first: confirm (-5 or
                // -6) applies a pending line choice on the login form and closes it, and back (-7)
                // closes it. On any screen but 9 the key stops there.
                if (dialogShown) {
                    if (pendingKey == -5 || pendingKey == -6) {
                        if (screenState == 3 && subStage == 6) {
                            GameConfig.loginStep = optionIndex;
                            applyLoginServer();
                            subStage = 0;
                        }
                        statusText = "";
                        dialogShown = false;
                    }
                    if (pendingKey == -7) {
                        statusText = "";
                        dialogShown = false;
                    }
                    if (screenState != 9) {
                        break keyInput;
                    }
                }
                switch (screenState) {
                    case 1:
                        // Main menu keys act only without a popup. Confirm stops the music and
                        // opens the selected entry. Arrows, or the '2', '4', '6' and '8' keys,
                        // step the selection with wrap-around over comboTable.
                        if (popupState == 0) {
                            int key = pendingKey;
                            if (subStage == 0) {
                                switch (key) {
                                    case -6:
                                    case -5:
                                        GameConfig.currentMenu.stop();
                                        switch (menuIndex) {
                                            case 0:
                                                onConfirm();
                                                break;
                                            case 1:
                                                GameConfig.quickLogin = false;
                                                changeState((byte) 3, (byte) 1);
                                                break;
                                            case 2:
                                                // Entry 2 acts only in testMode. It sends the login
                                                // fields in sendLoginRequest's layout with
                                                // SEND_START_DOWNLOAD, sets continueGame and waits
                                                // on screen 9.
                                                if (GameConfig.testMode) {
                                                    outPacket.rewind();
                                                    outPacket.write(GameConfig.loginStep);
                                                    outPacket.write((byte) 1);
                                                    outPacket.write((byte) 5);
                                                    outPacket.write((byte) 3);
                                                    outPacket.write((byte) 21);
                                                    outPacket.write(GameConfig.versionCode);
                                                    outPacket.write(GameConfig.inputValues[0]);
                                                    outPacket.write(GameConfig.inputValues[1]);
                                                    outPacket.write(GameConfig.playerName);
                                                    outPacket.write(GameConfig.hasFeature);
                                                    connection.send(SEND_START_DOWNLOAD);
                                                    GameConfig.continueGame = true;
                                                    changeState((byte) 9, (byte) 1);
                                                }
                                                break;
                                            case 3:
                                                changeState((byte) 4, (byte) 1);
                                                break;
                                            case 4:
                                                changeState((byte) 5, (byte) 1);
                                                break;
                                            case 5:
                                                changeState((byte) 13, (byte) 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -4:
                                    case -2:
                                    case 54:
                                    case 56:
                                        if (menuIndex == GameConfig.comboTable.length - 1) {
                                            menuIndex = 0;
                                            break;
                                        }
                                        menuIndex++;
                                        break;
                                    case -3:
                                    case -1:
                                    case 50:
                                    case 52:
                                        if (menuIndex == 0) {
                                            menuIndex = GameConfig.comboTable.length - 1;
                                            break;
                                        }
                                        menuIndex--;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Reached only with a popup open; confirm or back closes it.
                        if (popupState > 0 && (pendingKey == -5 || pendingKey == -7)) {
                            popupState = 0;
                        }
                        break;
                    case 3: {
                        int key = pendingKey;
                        // On the form, the form takes the key first. cursorState 0 means the
                        // focused element was chosen and 1 means leaving the page. focusIndex is
                        // the element's index in the form.
                        if (subStage == 0) {
                            uiForm.handleKey(key);
                            switch (uiForm.cursorState) {
                                case 0:
                                    switch (uiForm.focusedElement.focusIndex) {
                                        case 0:
                                        case 1:
                                            // Account and password are edited in dialog 3.
                                            openDialog((byte) 3, Strings.get((byte) 1, 1444));
                                            break;
                                        case 2:
                                            // The check box is read back; selection -1 means
                                            // unchecked.
                                            rememberAccount = ((OptionList) uiForm.getElement(uiForm.activeId)).selection[0] != -1;
                                            break;
                                        // Login confirm. A pending validation message is cleared
                                        // by the first press. An empty account or password sets
                                        // inputStatus 2 or 3, which the form draws as a message.
                                        // Otherwise both values go to GameConfig, the login
                                        // request is sent, and the form is released while screen 9
                                        // waits.
                                        case 5:
                                            // Process login confirmation
                                            if (inputStatus != 0) {
                                                inputStatus = 0;
                                                break;
                                            }
                                            if (getEditField(0).text.equals("")) {
                                                inputStatus = 2;
                                                break;
                                            }
                                            if (getEditField(1).text.equals("")) {
                                                inputStatus = 3;
                                                break;
                                            }
                                            GameConfig.inputValues[0] = getEditField(0).text;
                                            GameConfig.inputValues[1] = getEditField(1).text;
                                            sendLoginRequest();
                                            changeState((byte) 9, (byte) 3);
                                            uiForm.clearSelection();
                                            uiForm = null;
                                            break;
                                        case 6:
                                            onConfirm();
                                            break;
                                        case 7:
                                            changeState((byte) 19, (byte) 3);
                                            break;
                                        case 8:
                                            openDialog((byte) 5, Strings.get((byte) 1, 1497));
                                            inputStatus = 4;
                                            break;
                                        case 9:
                                            subStage = 6;
                                            break;
                                        case 10:
                                            // Element 10 draws a wait dialog and flushes it at
                                            // once, since this frame's own drawing comes later.
                                            // The record stores are then closed, collected and
                                            // reopened. subStage 7 shows a message until
                                            // drawMessage sets subStage back to 0.
                                            GuiUtil.drawDialog(graphics, Strings.get((byte) 1, 1443), null, null);
                                            flushGraphics();
                                            RecordCache.closeStores();
                                            RecordCache.collectGarbage();
                                            RecordCache.openStores();
                                            subStage = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Leave this page
                                    uiForm.clearElements();
                                    uiForm = null;
                                    subStage = 0;
                                    changeState((byte) 1, (byte) 3);
                                    break;
                                default:
                                    break;
                            }
                            if (uiForm != null) {
                                uiForm.clearSelection();
                            }
                            break;
                        }
                        // Line list (subStage 6): up and down move optionIndex within
                        // optionLabels. Back restores the current loginStep and returns to the
                        // form. Confirm opens a confirmation dialog; the dialog branch above then
                        // applies optionIndex as loginStep and sets the login host on the next
                        // confirm.
                        if (subStage != 1 && subStage != 4 && subStage == 6) {
                            // Login line selection
                            int lineKey = pendingKey;
                            optionIndex = GuiUtil.stepIndex(optionIndex, (byte) (optionLabels.length - 1), lineKey);
                            if (lineKey != -6 && lineKey != -5) {
                                if (lineKey == -7) {
                                    subStage = 0;
                                    optionIndex = GameConfig.loginStep;
                                }
                                break;
                            }
                            if (!dialogShown) {
                                dialogShown = true;
                                statusText = Strings.get((byte) 1, 1514);
                                break;
                            }
                            GameConfig.loginStep = optionIndex;
                            applyLoginServer();
                            subStage = 0;
                            dialogShown = false;
                            statusText = "";
                        }
                        break;
                    }
                    case 4: {
                        int key = pendingKey;
                        switch (key) {
                            case -7:
                                changeState((byte) 1, (byte) 4);
                                break;
                            case -2:
                            case 56:
                                // Text pages: down stops at scrollLineMax-1, up stops at 0, and
                                // back returns to the main menu.
                                if (scrollLine < scrollLineMax - 1) {
                                    scrollLine++;
                                }
                                break;
                            case -1:
                            case 50:
                                if (scrollLine > 0) {
                                    scrollLine--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        int key = pendingKey;
                        switch (key) {
                            case -7:
                                changeState((byte) 1, (byte) 5);
                                break;
                            case -2:
                            case 56:
                                // serverIndex stays within the rows of defaultServers.
                                if (serverIndex < serverTotal - 1) {
                                    serverIndex++;
                                }
                                break;
                            case -1:
                            case 50:
                                if (serverIndex > 0) {
                                    serverIndex--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 6: {
                        int key = pendingKey;
                        // The table takes the key and its selected row becomes menuIndex. Confirm
                        // on a row whose message column is not empty opens a popup with that
                        // message instead of connecting. Otherwise the row's id becomes tabIndex,
                        // its address becomes the socket URL, and screen 20 hands over.
                        uiForm.handleKey(key);
                        if (uiForm.cursorState != -1) {
                            menuIndex = ((TableView) uiForm.focusedElement).selectedIndex;
                        }
                        if (key != -6 && key != -5) {
                            if (key == -7) {
                                if (uiForm != null) {
                                    uiForm.clearElements();
                                    uiForm = null;
                                }
                                changeState((byte) 1, (byte) 6);
                                subStage = 0;
                            }
                            break;
                        }
                        // Confirm on an empty list does nothing.
                        if (serverList.length == 0) {
                            break;
                        }
                        if (!serverList[menuIndex][5].equals("")) {
                            popupState = 1;
                            break;
                        }
                        GameConfig.tabIndex = (byte) Integer.parseInt(serverList[menuIndex][0]);
                        SocketClient.SERVER_URL = "socket://" + serverList[menuIndex][2];
                        changeState((byte) 20, (byte) 6);
                        if (uiForm != null) {
                            uiForm.clearElements();
                            uiForm = null;
                        }
                        break;
                    }
                    case 9: {
                        int key = pendingKey;
                        // Result keys act only once a reply has set nextState. 20 and 21 carry a
                        // notice: confirm opens GameConfig.notice, which also quits. Back on 20
                        // either continues to result 1 or goes to the server table.
                        if (nextState > 0) {
                            if (nextState == 20) {
                                if (key != -6 && key != -5) {
                                    if (key == -7) {
                                        if (GameConfig.continueGame) {
                                            nextState = 1;
                                        } else {
                                            changeState((byte) 6, (byte) 2);
                                        }
                                    }
                                } else {
                                    openUrl(GameConfig.notice);
                                }
                            } else if (nextState == 21) {
                                if (key == -6 || key == -5) {
                                    openUrl(GameConfig.notice);
                                }
                            } else if (screenSub == 3) {
                                if (key == -5 && subStage == 1 && nextState == 1) {
                                    subStage = 0;
                                }
                                if (key != -6 && key != -5) {
                                    if (pendingKey == -7 && subStage == 1) {
                                        if (nextState != 1) {
                                            statusLines[0] = "";
                                            statusLines[1] = "";
                                            openDialog((byte) 4, Strings.get((byte) 1, 1483));
                                            changeState((byte) 3, (byte) 9);
                                            subStage = 1;
                                        } else if (nextState != 1 && nextState == 3) {
                                            changeState((byte) 3, (byte) 9);
                                        }
                                    }
                                } else if (nextState == 4) {
                                    midlet.quitGame();
                                } else if (subStage == 1) {
                                    if (nextState != 1) {
                                        if (nextState == 2 && pendingText != null) {
                                            statusLines[0] = pendingText;
                                            pendingText = "";
                                        } else {
                                            statusLines[0] = "";
                                        }
                                        statusLines[1] = "";
                                        openDialog((byte) 4, Strings.get((byte) 1, 1483));
                                        changeState((byte) 3, (byte) 9);
                                        subStage = 1;
                                    }
                                } else if (subStage == 0 && (nextState == 2 || nextState == 3)) {
                                    changeState((byte) 3, (byte) 9);
                                }
                            } else if (screenSub == 1) {
                                if (key != -6 && key != -5) {
                                    if (pendingKey == -7) {
                                        if (nextState != 1) {
                                            if (nextState == 2) {
                                                statusLines[0] = "";
                                                statusLines[1] = "";
                                                if (!GameConfig.continueGame) {
                                                    openDialog((byte) 4, Strings.get((byte) 1, 1483));
                                                }
                                                changeState((byte) 1, (byte) 9);
                                            } else {
                                                if (nextState == 3) {
                                                    subStage = 0;
                                                }
                                                changeState((byte) 1, (byte) 9);
                                            }
                                        }
                                        if (GameConfig.continueGame) {
                                            GameConfig.continueGame = false;
                                        }
                                    }
                                } else {
                                    if (nextState == 4) {
                                        midlet.quitGame();
                                    } else if (nextState == 1) {
                                        subStage = 1;
                                        statusLines[0] = accountFields[0];
                                        statusLines[1] = accountFields[1];
                                        changeState(screenSub, (byte) 9);
                                        openDialog((byte) 28, menuItems[1]);
                                    } else if (nextState == 2) {
                                        if (GameConfig.continueGame) {
                                            changeState((byte) 1, (byte) 9);
                                            GameConfig.continueGame = false;
                                        } else {
                                            subStage = 1;
                                            changeState((byte) 9, (byte) 3);
                                        }
                                    } else if (nextState == 3) {
                                        subStage = 0;
                                        changeState((byte) 1, (byte) 9);
                                    }
                                    if (GameConfig.continueGame) {
                                        GameConfig.continueGame = false;
                                    }
                                }
                            } else {
                                // From any other screen, every key returns there.
                                changeState(screenSub, (byte) 9);
                            }
                            // Result 11 (no reply) quits after any key.
                            if (nextState == 11) {
                                midlet.quitGame();
                            }
                        }
                        break;
                    }
                    case 11: {
                        int key = pendingKey;
                        // A message for screen 7 or 8: confirm or back returns to that screen.
                        if (key != -6 && key != -5) {
                            if (key == -7) {
                                if (screenSub == 7) {
                                    changeState(screenSub, (byte) 11);
                                    break;
                                }
                                if (screenSub == 8) {
                                    changeState((byte) 8, (byte) 11);
                                }
                            }
                            break;
                        }
                        if (screenSub == 7) {
                            changeState((byte) 7, (byte) 11);
                            break;
                        }
                        if (screenSub == 8) {
                            changeState((byte) 8, (byte) 11);
                        }
                        break;
                    }
                    case 13: {
                        int key = pendingKey;
                        // Confirm continues to screen 14; back returns to the main menu.
                        if (key != -6 && key != -5) {
                            if (key == -7) {
                                changeState((byte) 1, (byte) 13);
                            }
                            break;
                        }
                        changeState((byte) 14, (byte) 13);
                        break;
                    }
                    case 14: {
                        int key = pendingKey;
                        // Back ends the loop and quits, confirm opens GameConfig.websiteUrl, and
                        // other keys scroll the panel.
                        if (key != -6 && key != -5) {
                            if (key == -7) {
                                running = false;
                                midlet.quitGame();
                                break;
                            }
                            textPanel.handleKey(key);
                            break;
                        }
                        openUrl(GameConfig.websiteUrl);
                        break;
                    }
                    case 16: {
                        int key = pendingKey;
                        // Line choice at start. The two options wrap. Confirm maps option 0 to
                        // loginStep 0 and option 1 to loginStep 2, sets the login host and
                        // advances.
                        if (menuReady) {
                            if (key == -3 || key == -1) {
                                loginOption--;
                                if (loginOption < 0) {
                                    loginOption = 1;
                                }
                            } else if (key == -4 || key == -2) {
                                loginOption++;
                                if (loginOption > 1) {
                                    loginOption = 0;
                                }
                            } else if (key == -5) {
                                GameConfig.loginStep = (byte) (loginOption == 0 ? 0 : 2);
                                applyLoginServer();
                                advanceState((byte) 16);
                            }
                        }
                        break;
                    }
                    case 17:
                        handleSoftKey(pendingKey);
                        break;
                    case 19:
                        // Help list: up and down stop at the ends, and back returns to the login
                        // form. Confirm opens the matching InputForm type; items 0 to 9 map to 21,
                        // 28, 29, 22, 23, 24, 25, 26, 27 and 30. Every key restarts helpTicks, so
                        // the answer scrolls from its top.
                        if (subStage == 0) {
                            if (pendingKey == -1) {
                                if (optionIndex > 0) {
                                    optionIndex--;
                                }
                            } else if (pendingKey == -2 && optionIndex < menuItems.length - 1) {
                                optionIndex++;
                            }
                            if (pendingKey != -6 && pendingKey != -5) {
                                if (pendingKey == -7) {
                                    changeState((byte) 3, (byte) 19);
                                    subStage = 0;
                                    optionIndex = 0;
                                }
                            } else {
                                switch (optionIndex) {
                                    case 0:
                                        openDialog((byte) 21, menuItems[0]);
                                        break;
                                    case 1:
                                        openDialog((byte) 28, menuItems[1]);
                                        break;
                                    case 2:
                                        openDialog((byte) 29, menuItems[2]);
                                        break;
                                    case 3:
                                        openDialog((byte) 22, menuItems[3]);
                                        break;
                                    case 4:
                                        openDialog((byte) 23, menuItems[4]);
                                        break;
                                    case 5:
                                        openDialog((byte) 24, menuItems[5]);
                                        break;
                                    case 6:
                                        openDialog((byte) 25, menuItems[6]);
                                        break;
                                    case 7:
                                        openDialog((byte) 26, menuItems[7]);
                                        break;
                                    case 8:
                                        openDialog((byte) 27, menuItems[8]);
                                        break;
                                    case 9:
                                        openDialog((byte) 30, menuItems[9]);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            helpTicks = 0;
                        }
                        break;
                    case 88:
                        handleListKeys();
                        break;
                    default:
                        break;
                }
            }

            // Reset input
            this.pendingKey = INVALID_KEY;

            // ========== Render frame ==========
            if (running) {
                graphics.setFont(GameConfig.defaultFont);

                switch (screenState) {
                    case 1:
                        drawMainMenu(graphics);
                        if (popupState == 1) {
                            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1451), (byte) 1);
                        }
                        break;
                    case 3: {
                        Graphics g = graphics;
                        if (subStage == 0) {
                            GuiUtil.drawTopPanel(Strings.get((byte) 1, 1466), g);
                            uiForm.paint(g);
                            GuiUtil.drawBottomBar(Strings.get((byte) 0, 3), Strings.get((byte) 0, 1), g);
                            // Validation messages 2 and 3 are drawn over the form.
                            if (inputStatus == 2 || inputStatus == 3) {
                                GuiUtil.drawButtons(g, Strings.get((byte) 1, 1465), (byte) 0);
                            }
                        } else if (subStage == 6) {
                            GuiUtil.drawTopPanel(Strings.get((byte) 1, 1515), g);
                            GuiUtil.drawScrollList(50, 176, 25,
                                    Strings.get((byte) 1, 1516) + optionLabels[GameConfig.loginStep]
                                            + Strings.get((byte) 1, 1517),
                                    optionLabels, optionIndex, g, true);
                        } else if (subStage == 7) {
                            GuiUtil.drawTopPanel(Strings.get((byte) 1, 1466), g);
                            uiForm.paint(g);
                            GuiUtil.drawBottomBar(Strings.get((byte) 0, 3), Strings.get((byte) 0, 1), g);
                            drawMessage(g, Strings.get((byte) 1, 1468));
                        }

                        if (popupState == 2) {
                            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1506), (byte) 1);
                        } else if (popupState == 3) {
                            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1452), (byte) 1);
                        }

                        // The line list's confirmation dialog is drawn here with two soft labels;
                        // the general dialog overlay skips screen 3.
                        if (subStage == 6 && dialogShown) {
                            GuiUtil.drawDialog(graphics, statusText,
                                    Strings.get((byte) 0, 0),
                                    Strings.get((byte) 0, 1));
                        }
                        break;
                    }
                    case 4: {
                        Graphics g = graphics;
                        GuiUtil.drawTopPanel(Strings.get((byte) 1, 1472), g);
                        GuiUtil.drawBottomBar(null, Strings.get((byte) 0, 1), g);

                        g.setFont(GameConfig.defaultFont);
                        g.setColor(0xFFC600);

                        // The page count is drawTextAt's return value divided by the page height,
                        // plus one. A return of 300 with panelHeight 138 gives 3 pages; two icons
                        // and a slash show page and total.
                        scrollLineMax = GuiUtil.drawTextAt(g, scrollText, 25, 32, 0xFFC600,
                                GameConfig.panelHeight * scrollLine, GameConfig.panelHeight) / GameConfig.panelHeight + 1;

                        GuiUtil.drawIcon(78, 177, scrollLine + 1, g);
                        GuiUtil.drawIcon(98, 177, scrollLineMax, g);
                        g.setColor(0xFFFFFF);
                        g.drawLine(88, 182, 93, 177);
                        break;
                    }
                    case 5:
                        drawServerInfo(graphics);
                        break;
                    case 6: {
                        Graphics g = graphics;
                        GuiUtil.drawTopPanel(Strings.get((byte) 1, 1473), g);
                        GuiUtil.drawBottomBar(Strings.get((byte) 1, 1474), Strings.get((byte) 0, 1), g);

                        if (uiForm != null) {
                            uiForm.paint(g);
                        }

                        if (popupState == 1) {
                            drawMessage(g, serverList[menuIndex][5]);
                        }
                        break;
                    }
                    case 9: {
                        Graphics g = graphics;
                        // With a result (neither 0 nor 10), the result is drawn and awaitingReply
                        // is cleared. Otherwise the loading screen runs its optional wait.
                        if (nextState != 0 && nextState != 10) {
                            messageTimer = -1;
                            g.setColor(0xFFFFFF);
                            String message = "";
                            boolean showDialog = false;
                            boolean hasConfirm = false;

                            awaitingReply = false;

                            // Results 11 and 100 set a message for every source screen; the cases
                            // below may replace it.
                            if (nextState == 11) {
                                message = Strings.get((byte) 1, 1477);
                                showDialog = true;
                            } else if (nextState == 100) {
                                message = Strings.get((byte) 1, 1478);
                                showDialog = true;
                            }

                            switch (screenSub) {
                                case 1:
                                    // From the main menu, result 1 while continuing hands over at
                                    // once through returnToMenu. Otherwise it shows the account
                                    // and password with a confirm label.
                                    if (nextState == 1) {
                                        if (GameConfig.continueGame) {
                                            returnToMenu();
                                            break;
                                        }
                                        message = Strings.get((byte) 1, 1480) + GameConfig.inputValues[0]
                                                + Strings.get((byte) 1, 1507) + GameConfig.inputValues[1]
                                                + "  " + Strings.get((byte) 1, 1481);
                                        showDialog = true;
                                        hasConfirm = true;
                                    } else if (nextState == 2) {
                                        message = statusText;
                                        showDialog = true;
                                        hasConfirm = true;
                                    } else if (nextState == 3) {
                                        message = statusText;
                                        hasConfirm = true;
                                    } else if (nextState == 20) {
                                        GuiUtil.drawDialog(g, statusText,
                                                Strings.get((byte) 1, 1482),
                                                Strings.get((byte) 1, 1667));
                                    } else if (nextState == 21) {
                                        GuiUtil.drawDialog(g, statusText,
                                                Strings.get((byte) 1, 1482),
                                                null);
                                    }
                                    break;
                                case 3:
                                    // From the login form with subStage 0, result 1 moves straight
                                    // to the server table from this draw.
                                    if (subStage == 0) {
                                        if (nextState == 1) {
                                            changeState((byte) 6, (byte) 3);
                                        } else if (nextState == 2) {
                                            message = statusText;
                                            showDialog = true;
                                        } else if (nextState == 20) {
                                            GuiUtil.drawDialog(g, statusText,
                                                    Strings.get((byte) 1, 1482),
                                                    Strings.get((byte) 1, 1667));
                                        } else if (nextState == 21) {
                                            GuiUtil.drawDialog(g, statusText,
                                                    Strings.get((byte) 1, 1482),
                                                    null);
                                        }
                                    } else if (subStage == 1) {
                                        if (nextState == 1) {
                                            message = Strings.get((byte) 1, 1479) + GameConfig.inputValues[0]
                                                    + Strings.get((byte) 1, 1507) + GameConfig.inputValues[1]
                                                    + "  " + Strings.get((byte) 1, 1845);
                                            showDialog = true;
                                            hasConfirm = true;
                                        } else if (nextState == 2) {
                                            message = statusText;
                                            showDialog = true;
                                            hasConfirm = true;
                                        } else if (nextState == 3) {
                                            message = statusText;
                                            hasConfirm = true;
                                        } else if (nextState == 20) {
                                            GuiUtil.drawDialog(g, statusText,
                                                    Strings.get((byte) 1, 1482),
                                                    Strings.get((byte) 1, 1667));
                                        } else if (nextState == 21) {
                                            GuiUtil.drawDialog(g, statusText,
                                                    Strings.get((byte) 1, 1482),
                                                    null);
                                        }
                                    }
                                    break;
                                case 6:
                                    // From screens 6, 7 and 8, result 1 switches to screen 7
                                    // during this draw; from 7 the message is still shown.
                                    if (nextState == 1) {
                                        changeState((byte) 7, (byte) 6);
                                    } else if (nextState == 2) {
                                        message = Strings.get((byte) 1, 1674);
                                        showDialog = true;
                                    }
                                    break;
                                case 7:
                                    awaitingReply = false;
                                    if (nextState == 1) {
                                        changeState((byte) 7, (byte) 9);
                                        message = Strings.get((byte) 1, 1683);
                                        showDialog = true;
                                    } else if (nextState == 2) {
                                        message = Strings.get((byte) 1, 1684);
                                        showDialog = true;
                                    }
                                    break;
                                case 8:
                                    if (nextState == 1) {
                                        changeState((byte) 7, (byte) 8);
                                    } else if (nextState == 2) {
                                        message = Strings.get((byte) 1, 1676);
                                        showDialog = true;
                                    } else if (nextState == 3) {
                                        message = Strings.get((byte) 1, 1677);
                                        showDialog = true;
                                    }
                                    break;
                                case 19:
                                    message = statusText;
                                    hasConfirm = true;
                                    break;
                                default:
                                    break;
                            }

                            // The flags pick the frame: a dialog for result 1 with a confirm,
                            // button style 3 for other confirmed dialogs, style 0 for a plain
                            // message, and style 1 for a confirm only.
                            if (showDialog && hasConfirm) {
                                if (nextState == 1) {
                                    GuiUtil.drawDialog(g, message, null, Strings.get((byte) 1, 1667));
                                } else {
                                    GuiUtil.drawButtons(g, message, (byte) 3);
                                }
                            } else if (showDialog) {
                                GuiUtil.drawButtons(g, message, (byte) 0);
                            } else if (hasConfirm) {
                                GuiUtil.drawButtons(g, message, (byte) 1);
                            }
                        } else {
                            GuiUtil.drawLoadingScreen(g);
                            // A running wait counts up to 400 frames. Then, unless the source was
                            // screen 16 or 17, nextState 11 ends the wait; from 16 or 17, the menu
                            // follows only when resumeFlag is 1.
                            if (messageTimer != -1) {
                                if (messageTimer < ANIMATION_TICK_LIMIT) {
                                    messageTimer++;
                                } else {
                                    messageTimer = -1;
                                    if (screenSub != 16 && screenSub != 17) {
                                        nextState = 11;
                                    } else if (resumeFlag == 1) {
                                        changeState((byte) 1, screenSub);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 11:
                        GuiUtil.drawButtons(graphics, messageText, (byte) 3);
                        break;
                    case 13: {
                        Graphics g = graphics;
                        g.setColor(0);
                        // Screens are drawn for 176 by 208 pixels; 88 is the horizontal centre
                        // used for centred text.
                        g.fillRect(0, 0, 176, 208);
                        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1456),
                                88 - (GameConfig.defaultFont.stringWidth(Strings.get((byte) 1, 1456)) >> 1),
                                104 - GameConfig.defaultFont.stringWidth(Strings.get((byte) 1, 1755)),
                                GameConfig.anchorTop, -1, 0xFFFFFF, g);
                        GuiUtil.drawBottomBar(Strings.get((byte) 0, 8), Strings.get((byte) 0, 9), g);
                        break;
                    }
                    case 14: {
                        Graphics g = graphics;
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0xFFFFFF);
                        GuiUtil.drawBottomBar(Strings.get((byte) 1, 1457), Strings.get((byte) 1, 1458), g);
                        textPanel.paint(g);
                        break;
                    }
                    case 16: {
                        Graphics g = graphics;
                        GuiUtil.drawPanelBox(0, 0, 176, 208, 0x121212, g);
                        GuiUtil.drawWrappedTextBlock(titleText, 10, 24, 156, 20, -1, 0xFFFFFF, g);
                        // The options sit below the wrapped title. With 2 title lines of 15
                        // pixels, the first option is at 29+30 = 59 and the second 5+15 lower at
                        // 79, with green brackets around the selected one.
                        int optionY = 29 + GameConfig.lineHeight * GuiUtil.wrapText(titleText, 156, GameConfig.defaultFont).length;
                        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1461), 88, optionY, 17, 0,
                                loginOption == 0 ? 0x00FF00 : 0xFFFFFF, g);
                        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1462), 88, optionY + 5 + GameConfig.lineHeight, 17, 0,
                                loginOption == 1 ? 0x00FF00 : 0xFFFFFF, g);
                        int bracketY = optionY + loginOption * (5 + GameConfig.lineHeight);
                        GuiUtil.drawTextWithShadow("[", 88 - GameConfig.defaultFont.stringWidth(Strings.get((byte) 1, 1461)) / 2 - 9,
                                bracketY, 20, -1, 0x00FF00, g);
                        GuiUtil.drawTextWithShadow("]", 88 + GameConfig.defaultFont.stringWidth(Strings.get((byte) 1, 1461)) / 2 + 3,
                                bracketY, 20, -1, 0x00FF00, g);
                        menuReady = true;
                        break;
                    }
                    case 17:
                        // Once the start screen's 40-frame countdown is done, the current music
                        // choice is confirmed as if -5 were pressed.
                        if (dialogDone) {
                            handleSoftKey(-5);
                            break;
                        }
                        drawOptionsScreen(graphics);
                        break;
                    case 18:
                        GuiUtil.drawPanelBox(0, 0, 176, 208, 0, graphics);
                        GuiUtil.drawPanelBox(10, 84, 156, 40, 0, graphics);
                        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1450),
                                88, 94, GameConfig.smallSpacing, -1, 0xFFFFFF, graphics);
                        // The splash shows for 10 frames; then the login request is sent and
                        // screen 9 waits for the reply.
                        if (splashTicks < 10) {
                            splashTicks++;
                            break;
                        }
                        sendLoginRequest();
                        changeState((byte) 9, (byte) 3);
                        break;
                    case 19: {
                        Graphics g = graphics;
                        if (subStage == 0) {
                            // helpTicks restarts after the selected answer's delay. The answer
                            // moves up 5 pixels per 10 frames, so a delay of 230 scrolls it up to
                            // 115 pixels.
                            if (++helpTicks > helpDelays[optionIndex]) {
                                helpTicks = 0;
                            }
                            GuiUtil.drawTopPanel(Strings.get((byte) 1, 1529), g);
                            GuiUtil.drawPanelBox(0, 25, 176, 80, 0x121212, g);

                            // The clip is saved and restored around each clipped block, so the
                            // rest of the frame draws unclipped.
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipW = g.getClipWidth();
                            int clipH = g.getClipHeight();

                            // Question list
                            g.setClip(0, 30, 176, 70);
                            drawScrollList(20, 25, menuItems, optionIndex, g, true, (byte) 4);
                            g.setClip(clipX, clipY, clipW, clipH);

                            // Answer text, scrolling up 5 pixels every 10 frames
                            GuiUtil.drawGreenBox(10, 110, 156, 70, 0x121212, g);
                            g.setClip(10, 115, 156, 60);
                            GuiUtil.drawWrappedText(helpTexts[optionIndex], 15, 115 - helpTicks / 10 * 5, 0xFFC600, g);
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                        break;
                    }
                    case 20:
                        GuiUtil.drawPanelBox(0, 0, 176, 208, 0, graphics);
                        GuiUtil.drawPanelBox(10, 84, 156, 40, 0, graphics);
                        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1453),
                                88, 94, GameConfig.smallSpacing, -1, 0xFFFFFF, graphics);
                        // The message is drawn on two frames; on the second, returnToMenu hands
                        // over.
                        if (introTicks < 2) {
                            introTicks++;
                            if (introTicks == 2) {
                                returnToMenu();
                            }
                        }
                        break;
                    case 88:
                        GuiUtil.drawTopPanel(noticeTitle, graphics);

                        if (noticeView != null) {
                            // Shows lines scrollOffset to scrollOffset+linesPerPage-1, capped at
                            // the line count. The page total rounds up and is at least 1: 20 lines
                            // at 9 per page give 3.
                            noticeView.paintText(10, 35, scrollOffset,
                                    scrollOffset + linesPerPage - 1 > noticeView.getLineCount()
                                            ? noticeView.getLineCount()
                                            : scrollOffset + linesPerPage - 1,
                                    graphics, -1);

                            // Current page / total pages
                            GuiUtil.drawIcon(78, 173, scrollOffset / linesPerPage + 1, graphics);
                            if (noticeView.getLineCount() <= linesPerPage) {
                                GuiUtil.drawIcon(98, 173, 1, graphics);
                            } else if (noticeView.getLineCount() % linesPerPage == 0) {
                                GuiUtil.drawIcon(98, 173, noticeView.getLineCount() / linesPerPage, graphics);
                            } else {
                                GuiUtil.drawIcon(98, 173, noticeView.getLineCount() / linesPerPage + 1, graphics);
                            }

                            graphics.setColor(0xFFFFFF);
                            graphics.drawLine(88, 178, 93, 173);
                        }

                        GuiUtil.drawBottomBar(Strings.get((byte) 0, 6), Strings.get((byte) 0, 1), graphics);

                        if (linkSelected) {
                            GuiUtil.drawHint(Strings.get((byte) 1, 1455), graphics);
                        }

                        // Loading dots run until the notice arrives, and again until its follow-up
                        // reply; any result code also ends the second wait.
                        if (!pageLoaded) {
                            GuiUtil.drawLoadingDots(animColor, graphics);
                            animColor++;
                            if (animColor > 0xFFFFFF) {
                                animColor = 0;
                            }
                        }

                        if (!pageReady) {
                            GuiUtil.drawLoadingDots(animColor, graphics);
                            animColor++;
                            if (animColor > 0xFFFFFF) {
                                animColor = 0;
                            }
                            if (nextState != 0) {
                                pageReady = true;
                            }
                        }

                        if (retryNeeded) {
                            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1477), (byte) 0);
                        }
                        break;
                    default:
                        break;
                }

                // Overlays on every screen: dots while the notice request is pending, and the
                // status dialog everywhere except the login form, which draws its own.
                if (showPending) {
                    GuiUtil.drawLoadingDots(animColor, graphics);
                    animColor++;
                    if (animColor > 0xFFFFFF) {
                        animColor = 0;
                    }
                }

                if (dialogShown && screenState != 3) {
                    GuiUtil.drawDialog(graphics, statusText, Strings.get((byte) 0, 0), null);
                }

                flushGraphics();
            }

            // A frame shorter than 110 ms waits out the rest on this object's monitor, so a 30 ms
            // frame waits 80 ms. A longer frame only yields.
            long elapsed = GuiUtil.currentTimeMillis() - frameStartTime;
            try {
                if (elapsed < FRAME_DELAY_MS) {
                    synchronized (this) {
                        this.wait(FRAME_DELAY_MS - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    public final void changeState(byte newState, byte prevState) {
        String textSuffix = "";
        // Records the new and previous screen, resets menuIndex, the progress value and any popup,
        // then initialises the new screen.
        screenState = newState;
        screenSub = prevState;
        menuIndex = 0;
        GuiUtil.progress = 0;
        popupState = 0;

        switch (newState) {
            case 1:
                // A known account preselects menu entry 2 and turns testMode on.
                if (!GameConfig.inputValues[0].equals("")) {
                    menuIndex = 2;
                    GameConfig.testMode = true;
                }
                // returnToMenu clears titleImage, so it is reloaded here from the background
                // image.
                if (titleImage == null) {
                    titleImage = GuiUtil.loadImage("/Main_BG.png");
                }
                GameConfig.currentMenu.play("/mid/0.mid");
                return;
            case 3:
                subStage = 0;
                inputStatus = 0;
                // The form is built only when none exists, so coming back keeps what was typed.
                // The exits that set uiForm to null force a rebuild.
                if (uiForm == null) {
                    uiForm = new SceneManager();
                    uiForm.loadFromResource("/data/ui/login.bin");
                    uiForm.cursorMode = 2;

                    // Form elements by index: 0 is the account, 1 the password, 2 the remember
                    // option, 3 and 4 paged hints, and 5 to 12 labels.
                    TextBox accountBox = getEditField(0);
                    TextBox passwordBox = getEditField(1);

                    OptionList remember = (OptionList) uiForm.getElement((byte) 2);
                    remember.setItems(new String[]{Strings.get((byte) 1, 1438)}, null);
                    remember.selection[0] = rememberAccount ? (byte) 1 : (byte) -1;

                    ScrollingTextPanel hint1 = getCheckField(3);
                    ScrollingTextPanel hint2 = getCheckField(4);
                    hint1.setText(Strings.get((byte) 1, 1439));
                    hint1.paged = true;
                    hint2.setText(Strings.get((byte) 1, 1440));
                    hint2.paged = true;

                    accountBox.left = (short) accountBox.left;
                    passwordBox.left = (short) passwordBox.left;
                    hint1.left = (short) hint1.left;
                    hint2.left = (short) hint2.left;

                    // Remembered credentials prefill both fields.
                    if (rememberAccount) {
                        accountBox.setTextNotify(GameConfig.inputValues[0], true);
                        passwordBox.setTextNotify(GameConfig.inputValues[1], false);
                    }

                    // Labels of elements 5 and up
                    String[] texts = {
                            Strings.get((byte) 1, 1441),
                            Strings.get((byte) 1, 1483),
                            Strings.get((byte) 1, 1529),
                            Strings.get((byte) 1, 1497),
                            Strings.get((byte) 1, 1491),
                            Strings.get((byte) 1, 1490),
                            Strings.get((byte) 1, 1442),
                            "zs.game.example"
                    };

                    // Element i gets texts[i-5], for i from 5 to 12.
                    for (byte i = 5; i < texts.length + 5; i++) {
                        ((MapLabel) uiForm.getElement(i)).text = texts[i - 5];
                    }

                    // Focus starts on element 5 when an account is known, and on 6 otherwise.
                    if (!GameConfig.inputValues[0].equals("")) {
                        uiForm.activate((byte) 5);
                        return;
                    }
                    uiForm.activate((byte) 6);
                    return;
                }
                break;
            case 4:
                // The text screen shows entry 0 of the text resource.
                scrollText = GuiUtil.decodeUtf8(resourceData, resourceOffsets, 0);
                scrollText = scrollText + textSuffix;
                scrollLine = 0;
                return;
            case 5:
                serverIndex = 0;
                return;
            // The frame counter restarts whenever a wait begins.
            case 9:
                frameCounter = 0;
                return;
            case 13:
                // The button and line images load once and are then kept.
                if (buttonImage == null) {
                    buttonImage = GuiUtil.loadImage("/button.png");
                }
                if (lineImage == null) {
                    lineImage = GuiUtil.loadImage("/line.png");
                    return;
                }
                break;
            case 14:
                // A new panel is built each time, holding GameConfig.serverHost in white.
                textPanel = new MenuPanel(null, GameConfig.serverHost, 0xFFFFFF, null, (byte) 2);
                return;
            case 15:
                return;
            case 18:
                // The splash counts its 10 frames from here.
                splashTicks = 0;
                return;
            case 19:
                dialogShown = false;
                optionIndex = 0;
                // The first answer is wrapped at 160 pixels into wrappedLines.
                wrappedLines = GuiUtil.wrapText(helpTexts[optionIndex], 160, GameConfig.defaultFont);
                if (wrappedLines.length <= maxLines) {
                    return;
                }
                break;
            case 20:
                // The hand-over counter restarts, so screen 20 always shows its message for two
                // frames.
                introTicks = 0;
                break;
            default:
                break;
        }
    }

    // Handle input (key pressed)
    public final void keyPressed(int key) {
        // Only the latest event is kept; both fields are volatile because the loop thread reads
        // them.
        pendingKey = key;
        keyHeld = true;
    }

    // Handle key released
    public final void keyReleased(int key) {
        // A release overwrites a press that has not been handled yet.
        pendingKey = key;
        keyHeld = false;
    }

    // Music on/off selection on the start screen
    private void handleSoftKey(int key) {
        // Any key restarts the 40-frame countdown. Left/up and right/down flip musicOption between
        // 0 and 1. -5 turns MIDI off for option 0 and on for option 1.
        dialogTicks = 0;
        dialogDone = false;
        if (key != -3 && key != -1) {
            if (key != -4 && key != -2) {
                if (key == -5) {
                    if (musicOption == 0) {
                        MidiPlayer.enabled = false;
                    } else {
                        MidiPlayer.enabled = true;
                    }
                    // With saved user info, the stored line's host is set and the flow advances.
                    // Without it, the line is asked on screen 16.
                    if (RecordCache.loadUserInfo()) {
                        applyLoginServer();
                        advanceState((byte) 17);
                        loadingImage = null;
                        return;
                    }
                    changeState((byte) 16, (byte) 17);
                }
            } else {
                musicOption++;
                if (musicOption > 1) {
                    musicOption = 0;
                    return;
                }
            }
        } else {
            musicOption--;
            if (musicOption < 0) {
                musicOption = 1;
                return;
            }
        }
    }

    private void advanceState(byte prevState) {
        // GameConfig.mode is a countdown that restarts at 98. Without a player name at mode 0 with
        // loginStep 0, it restarts and either requests login info and waits on screen 9 (no
        // account name), or marks a redirect and shows the menu. Otherwise it counts down and
        // shows the menu. With a name, 1 wraps through 0 to 98. User info is saved in every case.
        if (GameConfig.playerName.equals("")) {
            if (GameConfig.mode == 0 && GameConfig.loginStep == 0) {
                GameConfig.mode = 0;
                GameConfig.mode = 98;
                if (GameConfig.accountName.equals("")) {
                    resumeFlag = 0;
                    outPacket.rewind();
                    connection.send(SEND_REQUEST_LOGIN_INFO);
                    changeState((byte) 9, prevState);
                } else {
                    redirectPending = true;
                    changeState((byte) 1, prevState);
                }
            } else {
                GameConfig.mode--;
                changeState((byte) 1, prevState);
            }
            RecordCache.saveUserInfo();
            return;
        }
        if (--GameConfig.mode == 0) {
            GameConfig.mode = 98;
        }
        RecordCache.saveUserInfo();
        redirectPending = false;
        changeState((byte) 1, prevState);
    }

    // Select the login server host for the chosen line
    private static void applyLoginServer() {
        // loginStep 0 and 1 share the first default host and the base path. 2 uses the second
        // default host and a path with a channel flag. A configured channelHost replaces either
        // host, and other values change nothing.
        if (GameConfig.loginStep != 1 && GameConfig.loginStep != 0) {
            if (GameConfig.loginStep == 2) {
                GameConfig.loginHost = GameConfig.channelHost != null ? GameConfig.channelHost : "login2.game.example:8080";
                GameConfig.loginPath = "/LoginServer_1_01_05/PowerServlet?channelFlag=f5_2";
            }
            return;
        }
        GameConfig.loginHost = GameConfig.channelHost != null ? GameConfig.channelHost : "login.game.example:8080";
        GameConfig.loginPath = "/LoginServer_1_01_05/PowerServlet";
    }

    private void handleListKeys() {
        // Exit notice
        if (pendingKey == -7) {
            // Back returns to the screen that opened the notice.
            changeState(screenSub, (byte) 88);
        }

        // Confirm needs the follow-up reply (pageReady). After a timeout it quits; otherwise login
        // starts.
        if (pendingKey == -6 && pageReady) {
            if (retryNeeded) {
                midlet.quitGame();
            } else {
                startLogin();
            }
        }

        // Up from the link line first unselects it and rebuilds the view; later presses page back
        // by linesPerPage.
        if (pendingKey == -1) {
            // Up: leave the link before scrolling back
            if (scrollOffset < bodyLineCount && linkSelected) {
                linkSelected = false;
                noticeView = buildNoticeView(linkSelected);
                return;
            }
            if (scrollOffset > 0) {
                scrollOffset -= linesPerPage;
            }
        } else if (pendingKey == -2) {
            // Down: select the link when the end of the body is reached
            if (scrollOffset + linesPerPage >= bodyLineCount && !linkSelected) {
                // Down selects the link once the page reaches the end of the body, then pages on
                // while lines remain. With 20 body lines at 9 per page, offsets go 0, 9, 18, and
                // the press made at 18 selects the link.
                linkSelected = true;
                noticeView = buildNoticeView(linkSelected);
                return;
            }
            if (scrollOffset + linesPerPage < noticeView.getLineCount()) {
                scrollOffset += linesPerPage;
            }
        }

        // Key '0' opens the link
        if (pendingKey == 48 && linkSelected) {
            // Key '0' (code 48) opens linkUrl while the link is selected; failures are ignored.
            try {
                ((MIDlet) midlet).platformRequest(linkUrl);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // ==============================
    // Main Screens
    // ==============================

    // Main Menu
    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(titleImage, 1, 0, GameConfig.anchorTop);
        g.drawImage(GameConfig.imgTitle, 45, 5, GameConfig.anchorTop);

        GameConfig.drawHud(100, 200, g);

        GuiUtil.drawArrowShadow(g, 93, 111, (byte) 0, 0, 65508, 805074);

        // Only COMBO_VISIBLE_ITEMS rows around menuIndex are drawn, from the start to the end that
        // computeWindowRange returns.
        int[] visibleRange = GuiUtil.computeWindowRange(
                GameConfig.comboTable.length, COMBO_VISIBLE_ITEMS, menuIndex);

        for (int i = visibleRange[0]; i < visibleRange[1]; i++) {
            int[] combo = GameConfig.comboTable[i];

            // Rows start at y 120, 20 pixels apart. The selected row starts 12 pixels further left
            // and is 24 pixels wider.
            int start = 120 + MAIN_MENU_ROW_SPACING * (i - visibleRange[0]);

            boolean isSelected = menuIndex == i;
            boolean isLevel = menuIndex == 2;
            int begin = 35;
            if (isSelected) {
                begin -= 12;
            }

            // The caps are the two halves of capImage, and the middle is filled with whole tiles
            // only. Cap width 8 leaves 116-16 = 100 pixels (124 when selected), which is ten
            // 10-pixel tiles.
            int capWidth = capImage.getWidth() / 2;
            int capHeight = capImage.getHeight();
            int tileWidth = tileImage.getWidth();

            // Left cap
            ImageUtil.drawRegionRotated(g, capImage, 0, 0, capWidth, capHeight, 0, begin, start + 1 - 1);

            int middleWidth = 116 - (capWidth << 1);
            if (isSelected) {
                middleWidth += 24;
            }

            for (int j = 0; j < middleWidth / tileWidth; j++) {
                g.drawImage(tileImage, begin + capWidth + j * tileWidth, start, GameConfig.anchorTop);
            }

            // Right cap
            ImageUtil.drawRegionRotated(g, capImage, capWidth, 0, capWidth, capHeight, 0, begin + capWidth + middleWidth, start);

            Image buttonSymbols;
            // The selected row uses normalBtnImage, except entry 2 outside testMode; other rows
            // use selectedBtnImage. Symbols are 13-pixel cells indexed by the combo values.
            if (isSelected) {
                if (isLevel && !GameConfig.testMode) {
                    buttonSymbols = selectedBtnImage;
                } else {
                    buttonSymbols = normalBtnImage;
                }
                begin += 12;
            } else {
                buttonSymbols = selectedBtnImage;
            }

            // Four-symbol rows space symbols 15 pixels apart from begin+30; other rows space them
            // 23 pixels apart from begin+38.
            if (combo.length == 4) {
                for (int j = 0; j < combo.length; j++) {
                    ImageUtil.drawRegionRotated(g, buttonSymbols, 13 * combo[j], 0, 13, 13, 0, begin + 30 + j * 15, start + 2);
                }
            } else {
                for (int j = 0; j < combo.length; j++) {
                    ImageUtil.drawRegionRotated(g, buttonSymbols, 13 * combo[j], 0, 13, 13, 0, begin + 38 + j * 23, start + 2);
                }
            }
        }

        // The lower arrow sits under the last row shown.
        int endPoint = 122 + MAIN_MENU_ROW_SPACING * (visibleRange[1] - visibleRange[0]) - 4;
        GuiUtil.drawArrowShadow(g, 89, endPoint, (byte) 1, 0, 65508, 805074);
    }

    // Intro text with the music on/off choice
    private void drawOptionsScreen(Graphics g) {
        GuiUtil.drawPanelBox(0, 0, 176, 208, 0x121212, g);

        // The prompt goes below the intro labels, at 39 plus one line per label; the labels start
        // at y 19.
        int yStart = 39 + GameConfig.lineHeight * introLineCount;

        for (int i = 0; i < menuLabels.length; i++) {
            GuiUtil.drawTextWithShadow(menuLabels[i], 88, 39 + i * GameConfig.lineHeight - 20,
                    GameConfig.smallSpacing, 0, 0xFFCD3E, g);
        }

        // Start at the middle point so that the choices are centered on one character ("\u662f")
        int xEdit = 88 - GameConfig.defaultFont.stringWidth("\u662f") / 2;
        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1459), 88, yStart,
                GameConfig.smallSpacing, -1, 0xFFFFFF, g);

        // The two choices sit a line below the prompt, one line plus 5 pixels apart. Brackets go 6
        // pixels left and 3 pixels right of a one-character width around the selected one.
        int yEdit = yStart + GameConfig.lineHeight + 3;
        GuiUtil.drawTextWithShadow(Strings.get((byte) 0, 9), xEdit, yEdit, 20, 0,
                musicOption == 0 ? 0x00FF00 : 0xFFFFFF, g);
        GuiUtil.drawTextWithShadow(Strings.get((byte) 0, 8), xEdit, yEdit + GameConfig.lineHeight + 5, 20, 0,
                musicOption == 1 ? 0x00FF00 : 0xFFFFFF, g);

        // "[]" around the selected option
        GuiUtil.drawTextWithShadow("[", xEdit - 6, yEdit + musicOption * (GameConfig.lineHeight + 5), 20, -1, 0x00FF00, g);
        GuiUtil.drawTextWithShadow("]", xEdit + GameConfig.defaultFont.stringWidth("\u662f") + 3,
                yEdit + musicOption * (GameConfig.lineHeight + 5), 20, -1, 0x00FF00, g);

        // Continue automatically after 40 ticks
        if (dialogTicks < 40) {
            // Until 40 frames pass without a key (about 4.4 s), only the count grows; after that,
            // dialogDone makes the loop confirm the current choice.
            dialogTicks++;
            return;
        }
        dialogDone = true;
    }

    // Server Info Page
    private void drawServerInfo(Graphics g) {
        GuiUtil.drawTopPanel(Strings.get((byte) 1, 1469), g);
        GuiUtil.drawBottomBar(null, Strings.get((byte) 0, 1), g);

        // Version and build date come first, then each field of the selected default server row on
        // its own line.
        String[] serverInfo = defaultServers[serverIndex];
        g.setFont(GameConfig.defaultFont);

        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1470) + GameConfig.getVersionString(),
                10, 40, 20, -1, 0xFFC600, g);
        GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1471) + GameConfig.buildDate,
                10, 40 + GameConfig.lineHeight, 20, -1, 0xFFC600, g);

        for (int i = 0; i < serverInfo.length; i++) {
            GuiUtil.drawTextWithShadow(serverInfo[i],
                    10, 40 + (GameConfig.lineHeight << 1) + GameConfig.lineHeight * i, 20,
                    -1, 0xFFC600, g);
        }
    }

    // ==============================
    // Input & Submission
    // ==============================

    public final void onText(String text) {
        // On the login screen, text goes to inputValues[menuIndex] for indexes 0 and 1; longer
        // password text restarts blinkTick.
        if (screenState == 3 && menuIndex < 2) {
            if (menuIndex == 1 && GameConfig.inputValues[1].length() < text.length()) {
                blinkTick = 0;
            }
            GameConfig.inputValues[menuIndex] = text;
        }
    }

    private void sendLoginRequest() {
        // Layout: loginStep, the four bytes 1, 5, 3 and 21, versionCode, account, password, player
        // name and hasFeature.
        outPacket.rewind();
        outPacket.write(GameConfig.loginStep);
        outPacket.write((byte) 1);
        outPacket.write((byte) 5);
        outPacket.write((byte) 3);
        outPacket.write((byte) 21);
        outPacket.write(GameConfig.versionCode);
        outPacket.write(GameConfig.inputValues[0]);
        outPacket.write(GameConfig.inputValues[1]);
        outPacket.write(GameConfig.playerName);
        outPacket.write(GameConfig.hasFeature);
        connection.send(SEND_LOGIN);
    }

    // Reads the server list from the reply and builds the server table form
    private void loadServerList() {
        // Reads a flag, which is discarded, and an id into inputValues[2], then saves the user
        // info. When credentials are not remembered, they are blanked only for the save and
        // restored afterwards, so the session still has them.
        inPacket.readBoolean();
        GameConfig.inputValues[2] = String.valueOf(inPacket.readInt());
        if (rememberAccount) {
            RecordCache.saveUserInfo();
        } else {
            // Save without the credentials
            String account = GameConfig.inputValues[0];
            String password = GameConfig.inputValues[1];
            GameConfig.inputValues[0] = "";
            GameConfig.inputValues[1] = "";
            RecordCache.saveUserInfo();
            GameConfig.inputValues[0] = account;
            GameConfig.inputValues[1] = password;
        }
        // Each entry is id, name, address, type byte, load byte and message. A read failure ends
        // the list with the entries read so far.
        int count = inPacket.readInt();
        uiForm = new SceneManager();
        uiForm.loadFromResource("/data/ui/SNP_List.bin");
        Vector<String[]> entries = new Vector<>();
        try {
            for (int i = 0; i < count; i++) {
                int id = inPacket.readInt();
                String name = inPacket.readString();
                String address = inPacket.readString();
                byte type = inPacket.readByte();
                byte load = inPacket.readByte();
                String message = inPacket.readString();
                entries.addElement(new String[]{String.valueOf(id), name, address,
                        serverTypeName(type), String.valueOf(load), message});
            }
        } catch (Exception e) {
        }
        serverList = new String[entries.size()][];
        entries.copyInto(serverList);
        // Table columns are name, load and type name. serverList keeps the full rows for the
        // confirm handler, which checks the message at index 5.
        String[][] rows = new String[serverList.length][3];
        for (int i = 0; i < serverList.length; i++) {
            rows[i][0] = serverList[i][1];
            rows[i][1] = serverList[i][4];
            rows[i][2] = serverList[i][3];
        }
        TableView table = (TableView) uiForm.getElement((byte) 0);
        table.setColumnTitles(new String[]{Strings.get((byte) 1, 1484), Strings.get((byte) 1, 1485),
                Strings.get((byte) 1, 1486)}, 7802127, 16762624);
        for (int i = 0; i < rows.length; i++) {
            ScrollingLabel[] cells = new ScrollingLabel[table.getColumnCount()];
            for (int j = 0; j < table.getColumnCount(); j++) {
                cells[j] = new ScrollingLabel();
                cells[j].setup(null, new int[]{GameConfig.listTextColor}, new String[]{rows[i][j]}, null, null, -1, null, j != 0);
            }
            table.addRow(cells);
        }
        // The table takes focus, with the same cursorMode 2 as the login form.
        uiForm.activate(table.focusIndex);
        uiForm.cursorMode = 2;
    }

    private String serverTypeName(byte type) {
        if (type < 0 || type >= serverTypeNames.length) {
            return "";
        }
        return serverTypeNames[type];
    }

    // Shows a short message bar; afterwards resets the popup state
    private void drawMessage(Graphics g, String text) {
        // Draws the bar for 12 frames; on the 13th it stops and resets state. subStage 7 returns
        // to 0. With subStage 2, 3 or 5, inputStatus is cleared, and subStage becomes 0 when
        // inputStatus was 2. On the server table the popup closes.
        messageTicks++;
        if (messageTicks < 13) {
            GuiUtil.drawOutlineBox(0, 89, 176, 30, 0, g);
            GuiUtil.drawTextWithShadow(text, 88 - GameConfig.defaultFont.stringWidth(text) / 2, 93, 20, -1, 0xFFFFFF, g);
            return;
        }
        messageTicks = 0;
        if (subStage == 7) {
            subStage = 0;
        } else if (subStage != 2 && subStage != 3) {
            if (subStage == 5) {
                if (inputStatus == 2) {
                    subStage = 0;
                }
                inputStatus = 0;
            }
        } else {
            if (inputStatus == 2) {
                subStage = 0;
            }
            inputStatus = 0;
        }
        if (screenState == 6) {
            popupState = 0;
        }
    }

    private void drawScrollList(int x, int y, String[] items, int selected, Graphics g, boolean highlight, byte visibleCount) {
        // Shows at most 4 items. With more, the window ends at the selected item once that item is
        // past the fourth: 10 items with item 6 selected show items 3 to 6. Rows start at x 25 and
        // y 30, one line apart, with the selected one on a filled background.
        int length;
        byte first;
        byte last;
        if ((length = items.length) > 4) {
            if (selected + 1 > 4) {
                first = (byte) (selected + 1 - 4);
                last = (byte) (first + 4);
            } else {
                first = 0;
                last = 4;
            }
        } else {
            first = 0;
            last = (byte) length;
        }
        for (int i = first; i < last; i++) {
            if (selected == i) {
                g.setColor(7753216);
                g.fillRect(20, 30 + (i - first) * GameConfig.lineHeight,
                        GameConfig.defaultFont.stringWidth(items[i]) + 10, GameConfig.lineHeight);
                GuiUtil.drawTextWithShadow(items[i], 25, 30 + (i - first) * GameConfig.lineHeight,
                        GameConfig.anchorTop, 0, 16375552, g);
            } else {
                GuiUtil.drawTextWithShadow(items[i], 25, 30 + (i - first) * GameConfig.lineHeight,
                        GameConfig.anchorTop, 0, 0xFFFFFF, g);
            }
        }
        ScrollingTextPanel.drawScrollBar(items.length, 4, optionIndex, 176, 39, 69, g);
    }

    public final void showAlert(String text, int type) {
        // A two-second alert showing the text replaces the canvas.
        alert = new Alert("");
        alert.setString(text);
        alert.setTimeout(2000);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    private void openDialog(byte type, String title) {
        // A new InputForm of the given type replaces the canvas; restoreDisplay brings the canvas
        // back.
        dialog = null;
        dialog = new InputForm(this, type, title);
        Display.getDisplay(midlet).setCurrent(dialog);
    }

    public final void restoreDisplay() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void openUrl(String url) {
        // A failed platform request is ignored, and the game quits either way.
        try {
            ((MIDlet) midlet).platformRequest(url);
        } catch (Exception e) {
        }
        midlet.quitGame();
    }

    private TextBox getEditField(int index) {
        return (TextBox) uiForm.getElement((byte) index);
    }

    private ScrollingTextPanel getCheckField(int index) {
        return (ScrollingTextPanel) uiForm.getElement((byte) index);
    }

    // Confirm on the main menu: fetch the notice first, then log in
    private void onConfirm() {
        // Until the notice has arrived, confirm only shows the pending dots and requests it with
        // command 32; the later -34 reply starts login unless the notice is forced. Once the
        // notice is loaded, a forced notice is shown on screen 88, and otherwise login starts.
        if (!pageLoaded) {
            if (!showPending) {
                showPending = true;
            }
            outPacket.rewind();
            connection.send((byte) 32);
            return;
        }
        if (forceNotice) {
            changeState((byte) 88, screenState);
            return;
        }
        startLogin();
    }

    private void startLogin() {
        // Marks the account-dialog flow (subStage 1). An account longer than one character opens
        // dialog 4 with blank lines. Without a player name, the update check is sent and screen 9
        // waits. Otherwise the dialog opens with the player name in both lines.
        subStage = 1;
        if (GameConfig.inputValues[0].length() > 1) {
            statusLines[0] = "";
            statusLines[1] = "";
            openDialog((byte) 4, Strings.get((byte) 1, 1483));
            return;
        }

        if (GameConfig.playerName.equals("")) {
            outPacket.rewind();
            connection.send(SEND_CHECK_UPDATE);
            changeState((byte) 9, (byte) 1);
            return;
        }
        statusLines[0] = GameConfig.playerName;
        statusLines[1] = GameConfig.playerName;
        openDialog((byte) 4, Strings.get((byte) 1, 1483));
    }

    private DataSource buildNoticeView(boolean selected) {
        // Append the link line as a color tag; "a=0" marks it as selected
        String link;
        // The link text follows the body inside a colour tag, with a=0 marking it selected. Lines
        // wrap at 164 pixels.
        if (selected) {
            link = "<#|c=FFC700|a=0|$>" + linkText + "</#>";
        } else {
            link = "<#|c=FFC700|$>" + linkText + "</#>";
        }
        return new DataSource(noticeBody + link, 0xFFFFFF, (short) 164);
    }

    static ByteStream getOutPacket(LoginScreen g) {
        return g.outPacket;
    }

    static void setResumeFlag(byte flag) {
        resumeFlag = 1;
    }

    static void setReconnecting(LoginScreen g, boolean reconnecting) {
        g.reconnecting = true;
    }

    static void handlePacket(LoginScreen g, byte[] data) {
        // The first byte is the command, and each case reads the remaining fields in its own
        // order. Any reply stops the timeout count.
        g.inPacket.setBuffer(data);
        byte cmdId = g.inPacket.readByte();

        // Reply received
        g.awaitingReply = false;
        g.stateTick = 0;

        switch (cmdId) {
            // Follow-up to the notice: the dots stop, the result byte is kept, the notice counts
            // as done, and login starts unless the notice is forced.
            case -34: {
                g.showPending = false;
                lastResultCode = g.inPacket.readByte();
                g.pageReady = true;
                if (!g.forceNotice) {
                    g.startLogin();
                }
                break;
            }
            // Shows a message dialog and sets result 1.
            case -33: {
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                g.nextState = 1;
                return;
            }
            case -32: {
                // Notice page
                g.linkSelected = false;
                // A notice body that starts with a space, or is empty, is optional and waits for
                // the main menu confirm; any other body opens screen 88 at once. The link gets an
                // http prefix. The body's own line count bounds link selection. Command 34 is
                // sent, and pageReady stays false until its reply.
                g.noticeTitle = g.inPacket.readString();
                g.noticeBody = g.inPacket.readString();

                // A body starting with a space is optional; otherwise it is shown at once
                char first = g.noticeBody.length() > 0 ? g.noticeBody.charAt(0) : ' ';
                if (first == ' ') {
                    g.forceNotice = false;
                } else {
                    g.forceNotice = true;
                    g.changeState((byte) 88, g.screenState);
                }

                g.linkUrl = "http://" + g.inPacket.readString();
                g.noticeView = g.buildNoticeView(false);
                g.pageLoaded = true;
                g.bodyLineCount = new DataSource(g.noticeBody, 0xFFFFFF, (short) 164).getLineCount();

                g.pageReady = false;
                g.outPacket.rewind();
                g.connection.send((byte) 34);
                return;
            }
            case -31: {
                // The six replies -31 to -26 each skip one byte and show their text in a dialog.
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -30: {
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -29: {
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -28: {
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -27: {
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -26: {
                g.inPacket.readByte();
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                return;
            }
            case -22: {
                // Sub-result 0 gives error text and result 2. Sub-results 2 and 1 carry a
                // discarded flag, an id for inputValues[2], tabIndex, a socket address and a last
                // index, which is also copied to defaultValues[0]. 2 reads text and a notice first
                // and gives result 20; 1 gives result 1. 3 carries text and a notice for result
                // 21. Other values set nothing.
                byte b = g.inPacket.readByte();
                if (b == 0) {
                    g.statusText = g.inPacket.readString();
                    g.nextState = 2;
                    break;
                }
                if (b == 2) {
                    g.statusText = g.inPacket.readString();
                    GameConfig.notice = g.inPacket.readString();
                    g.inPacket.readBoolean();
                    GameConfig.inputValues[2] = Integer.toString(g.inPacket.readInt());
                    GameConfig.tabIndex = g.inPacket.readByte();
                    SocketClient.SERVER_URL = "socket://" + g.inPacket.readString();
                    GameConfig.lastIndex = g.inPacket.readInt();
                    GameConfig.defaultValues[0] = Integer.toString(GameConfig.lastIndex);
                    g.nextState = 20;
                    break;
                }
                if (b == 1) {
                    g.inPacket.readBoolean();
                    GameConfig.inputValues[2] = Integer.toString(g.inPacket.readInt());
                    GameConfig.tabIndex = g.inPacket.readByte();
                    SocketClient.SERVER_URL = "socket://" + g.inPacket.readString();
                    GameConfig.lastIndex = g.inPacket.readInt();
                    GameConfig.defaultValues[0] = Integer.toString(GameConfig.lastIndex);
                    g.nextState = 1;
                    break;
                }
                if (b == 3) {
                    g.statusText = g.inPacket.readString();
                    GameConfig.notice = g.inPacket.readString();
                    g.nextState = 21;
                }
                return;
            }
            case -21:
            case -20: {
                // Shows a message dialog and sets result 1.
                g.statusText = g.inPacket.readString();
                g.dialogShown = true;
                g.nextState = 1;
                return;
            }
            case -17:
            case -14: {
                // Skips a byte and reports result 2 with the text.
                g.inPacket.readByte();
                g.nextState = 2;
                g.statusText = g.inPacket.readString();
                return;
            }
            case -16:
            case -8: {
                // 1 carries tabIndex, as an int cast to byte, and a socket address for result 1.
                // Other values carry text: 2 adds a notice and the server list (result 20), 3 adds
                // a notice (result 21), and the rest give result 2.
                byte b = g.inPacket.readByte();
                if (b == 1) {
                    GameConfig.tabIndex = (byte) g.inPacket.readInt();
                    SocketClient.SERVER_URL = "socket://" + g.inPacket.readString();
                    g.nextState = 1;
                    break;
                }
                g.statusText = g.inPacket.readString();
                if (b == 2) {
                    GameConfig.notice = g.inPacket.readString();
                    g.nextState = 20;
                    g.loadServerList();
                    break;
                }
                if (b == 3) {
                    GameConfig.notice = g.inPacket.readString();
                    g.nextState = 21;
                    break;
                }
                g.nextState = 2;
                return;
            }
            case -13: {
                // 1 carries two account lines, returns to the previous screen and opens dialog 4.
                // Other values discard a string and blank the lines.
                byte b = g.inPacket.readByte();
                if (b == 1) {
                    g.statusLines[0] = g.inPacket.readString();
                    g.statusLines[1] = g.inPacket.readString();
                    g.changeState(g.screenSub, (byte) 9);
                    g.openDialog((byte) 4, Strings.get((byte) 1, 1483));
                    break;
                }
                g.inPacket.readString();
                g.statusLines[0] = "";
                g.statusLines[1] = "";
                return;
            }
            case -9:
                return;
            case -7:
            case -2: {
                // Register reply. Success raises loginAttempts, held at 127 when the byte would
                // overflow, keeps the pending account as lastAccount, copies accountFields 0 and 1
                // into the login values, loads the server list and gives result 1.
                byte result = g.inPacket.readByte();
                if (result == 1) {
                    if (++loginAttempts < 0) {
                        loginAttempts = 127;
                    }
                    lastAccount = g.pendingAccount;
                    GameConfig.inputValues[0] = g.accountFields[0];
                    GameConfig.inputValues[1] = g.accountFields[1];
                    g.loadServerList();
                    g.nextState = 1;
                    return;
                }
                // Failures carry text. 2 adds a notice and the list (result 20), 3 adds a notice
                // (21), 4 adds pendingText (2), and 0 opens the status dialog (3).
                g.statusText = g.inPacket.readString();
                if (result == 2) {
                    GameConfig.notice = g.inPacket.readString();
                    g.nextState = 20;
                    g.loadServerList();
                    return;
                }
                if (result == 3) {
                    GameConfig.notice = g.inPacket.readString();
                    g.nextState = 21;
                    return;
                }
                if (result == 4) {
                    g.pendingText = g.inPacket.readString();
                    g.nextState = 2;
                    return;
                }
                if (result == 0) {
                    g.dialogShown = true;
                    g.nextState = 3;
                    return;
                }
                break;
            }
            case -6:
            case -1: {
                // Login reply. The outcome is held in deferredResult. 1 and 2 load the server
                // list, 2 and 3 read a notice after the text, and 0 reads only the text.
                byte result = g.inPacket.readByte();
                if (result == 1) {
                    g.loadServerList();
                    g.deferredResult = 1;
                } else {
                    g.statusText = g.inPacket.readString();
                    if (result == 2) {
                        GameConfig.notice = g.inPacket.readString();
                        g.listLoaded = false;
                        g.loadServerList();
                        g.deferredResult = 20;
                    } else if (result == 3) {
                        GameConfig.notice = g.inPacket.readString();
                        g.deferredResult = 21;
                    } else if (result == 0) {
                        g.deferredResult = 2;
                    }
                }
                if (!GameConfig.clientInfoSent) {
                    // Send client information; the result is applied when the reply arrives
                    g.outPacket.rewind();
                    // While client information is not yet marked as sent, it is sent here and the
                    // held result waits for reply 23. The packet starts with a flag that is true
                    // unless reconnecting. A reconnect sends only the player name. Otherwise it
                    // sends the platform property ("null" when absent), byte 21, the version
                    // without its last two characters followed by a fixed number, '#', the
                    // account, and the player name.
                    g.outPacket.write(!g.reconnecting);
                    if (g.reconnecting) {
                        g.reconnecting = false;
                        g.outPacket.write(GameConfig.playerName);
                        g.connection.send(SEND_CLIENT_INFO);
                        break;
                    }
                    String platform = System.getProperty("microedition.platform");
                    if (platform != null) {
                        g.outPacket.write(platform);
                    } else {
                        g.outPacket.write("null");
                    }
                    g.outPacket.write((byte) 21);
                    String version = GameConfig.getVersionString();
                    String versionPrefix = version.substring(0, version.length() - 2);
                    String clientId = versionPrefix + 10122417;
                    g.outPacket.write(clientId + "#" + GameConfig.inputValues[0]);
                    g.outPacket.write(GameConfig.playerName);
                    g.connection.send(SEND_CLIENT_INFO);
                    return;
                }
                // With client information already sent, the held result is shown at once and then
                // cleared.
                if (g.deferredResult != -1) {
                    g.nextState = g.deferredResult;
                }
                g.deferredResult = -1;
                return;
            }
            case -5: {
                g.inPacket.readByte();
                return;
            }
            case 23: {
                // Client-information reply: the player name is stored and the held result becomes
                // nextState.
                GameConfig.playerName = g.inPacket.readString();
                g.nextState = g.deferredResult;
                return;
            }
            case 24: {
                // 1 carries an account name and token, marks a redirect and sends
                // SEND_TRANSITION_LOGIN. Otherwise the main menu opens with screenSub 16.
                if (g.inPacket.readByte() == 1) {
                    GameConfig.accountName = g.inPacket.readString();
                    GameConfig.accountToken = g.inPacket.readString();
                    g.redirectPending = true;
                    g.outPacket.rewind();
                    g.connection.send(SEND_TRANSITION_LOGIN);
                    break;
                }
                g.redirectPending = false;
                g.changeState((byte) 1, (byte) 16);
                return;
            }
            default:
                break;
        }
    }

    static TextBox getEditFieldOf(LoginScreen g, int index) {
        return g.getEditField(index);
    }

    static String[] getAccountFields(LoginScreen g) {
        return g.accountFields;
    }

    static void sendLoginData(LoginScreen g, String account, String password,
                              String info, byte type, String detail) {
        // Register request: loginStep, 1, 5, 3, 21, hasFeature, loginAttempts, lastAccount only
        // after a success, versionCode, account, password, player name, info, type and detail. The
        // account is kept in pendingAccount until the success reply.
        g.outPacket.rewind();
        g.outPacket.write(GameConfig.loginStep);
        g.outPacket.write((byte) 1);
        g.outPacket.write((byte) 5);
        g.outPacket.write((byte) 3);
        g.outPacket.write((byte) 21);
        g.outPacket.write(GameConfig.hasFeature);
        g.outPacket.write(loginAttempts);
        if (loginAttempts != 0) {
            g.outPacket.write(lastAccount);
        }
        g.outPacket.write(GameConfig.versionCode);
        g.pendingAccount = account;
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.outPacket.write(GameConfig.playerName);
        g.outPacket.write(info);
        g.outPacket.write(type);
        g.outPacket.write(detail);
        g.connection.send(SEND_REGISTER);
    }

    static void setScreenMode(LoginScreen g, byte mode) {
        g.screenState = 3;
    }

    static byte getScreenMode(LoginScreen g) {
        return g.screenState;
    }

    static void sendRegisterData(LoginScreen g, String account, String oldPassword,
                                 String newPassword, byte type) {
        // As in every sender here, outPacket is rewound first, so only this request's fields go
        // out.
        g.outPacket.rewind();
        g.outPacket.write(type);
        g.outPacket.write(account);
        g.outPacket.write(oldPassword);
        g.outPacket.write(newPassword);
        g.connection.send(SEND_CHANGE_PASSWORD);
    }

    static void sendQuery(LoginScreen g, String account, String password,
                          String value) {
        // The same four leading bytes 1, 5, 3 and 21 as in the login request come before the
        // fields.
        g.outPacket.rewind();
        g.outPacket.write((byte) 1);
        g.outPacket.write((byte) 5);
        g.outPacket.write((byte) 3);
        g.outPacket.write((byte) 21);
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.outPacket.write(value);
        g.connection.send(SEND_REQUEST_SCENE);
    }

    static void sendTextCommand(LoginScreen g, String text, byte type) {
        g.outPacket.rewind();
        g.outPacket.write(text);
        g.outPacket.write(type);
        g.connection.send(SEND_TAB_COMMAND);
    }

    static void sendStatusQuery(LoginScreen g, String account, String password,
                                String value) {
        g.outPacket.rewind();
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.outPacket.write(value);
        g.connection.send(SEND_REQUEST_PLAYER_INFO);
    }

    static void sendPairRequest(LoginScreen g, String account, String value) {
        g.outPacket.rewind();
        g.outPacket.write(account);
        g.outPacket.write(value);
        g.connection.send(SEND_PAY_QUERY);
    }

    static void sendPurchaseData(LoginScreen g, String account, String password,
                                 String value) {
        g.outPacket.rewind();
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.outPacket.write(value);
        g.connection.send(SEND_PAY_TEMPID);
    }

    static void sendNoticeRequest(LoginScreen g, String account, String value) {
        g.outPacket.rewind();
        g.outPacket.write(account);
        g.outPacket.write(value);
        g.connection.send(SEND_REQUEST_NOTICE);
    }

    static void sendTransferData(LoginScreen g, String account, String password,
                                 String newAccount, String newPassword, byte type, String detail) {
        g.outPacket.rewind();
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.outPacket.write(newAccount);
        g.outPacket.write(newPassword);
        g.outPacket.write(type);
        g.outPacket.write(detail);
        g.connection.send(SEND_REQUEST_SERVER_INFO);
    }

    static void sendCredentials(LoginScreen g, String account, String password) {
        g.outPacket.rewind();
        g.outPacket.write((byte) 1);
        g.outPacket.write((byte) 5);
        g.outPacket.write((byte) 3);
        g.outPacket.write((byte) 21);
        g.outPacket.write(account);
        g.outPacket.write(password);
        // This request passes its command as the literal byte 21 rather than a named constant.
        g.connection.send((byte) 21);
    }

    static void sendChannelRequest(LoginScreen g, String account, String password) {
        g.outPacket.rewind();
        g.outPacket.write((byte) 1);
        g.outPacket.write((byte) 5);
        g.outPacket.write((byte) 3);
        g.outPacket.write((byte) 21);
        g.outPacket.write(account);
        g.outPacket.write(password);
        g.connection.send(SEND_REQUEST_SCENE_INFO);
    }
}
