import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds the session, screen and network state for one running game. It is built once per midlet
 * and screen pair, and reset() can then return most session fields to their starting values.
 */
public final class GameProtocol {
    // ── Connection layer ────────────────────────────────────────────────────
    public final GameMIDlet midlet;
    public GameScreen canvas;
    SocketClient connection;
    // ── Local player state ──────────────────────────────────────────────────
    Inventory buffer = new Inventory();
    /**
     * Field initializers run before the constructor body. BattleContext therefore receives this
     * while midlet, canvas, network and renderer are all still null.
     */
    BattleContext world = new BattleContext(this);
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    EntryTable entryTable;
    /**
     * Static fields are shared by every instance and are not touched by reset().
     */
    static int counter;
    String lastText3 = "";
    EntryRegistry audio = new EntryRegistry();
    byte[] pairBuffer = new byte[2];
    public static byte STATE_IDLE = 0;
    public static byte STATE_WAITING = 1;
    public static byte STATE_POPUP = 2;
    byte mode2 = 0;
    public Vector inbox = new Vector();
    Vector entityList = new Vector();
    int currentTime;
    /**
     * -1 means no slot is queued. processSlots sets it back to -1 after the queued action
     * succeeds.
     */
    private byte pendingSlot = -1;
    public boolean autoFight = false;
    public boolean running = true;
    /** Send state: MODE_IDLE, MODE_SEND or MODE_WAIT */
    public byte phase = 0;
    // ── Communication status ─────────────────────────────────────────────────
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public int counter2 = 0;
    boolean checkOnly = false;
    public boolean actionDone = false;
    public int pendingOp = 0;
    /** Result of the last registration: FLAG_ZERO on success, FLAG_ONE on failure */
    public byte phase2 = 0;
    public static byte STATE_PASSIVE = 0;
    public static byte STATE_WALK = 1;
    public static byte STATE_ACTIVE = 1;
    public static byte STATE_ACTIVE_PASSIVE = 2;
    public static byte SELECTION_FLAG_SINGLE_ITEM = 1;
    private static final int SUBTYPE_DIALOG = 0;
    private static final int SUBTYPE_CHOICE = 1;
    public static byte FLAG_OFF = 0;
    public static byte FLAG_ON = 1;
    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public byte phase3 = 0;
    public static byte TYPE_PRIMARY = 1;
    public static byte TYPE_SECONDARY = 2;
    public byte mode3;
    public static byte PHASE_LOADING = 1;
    /**
     * This constant shares the value 2 with MODE_WAIT.
     */
    public static byte MODE_LINKED_ALT = 2;
    public long elapsedTime;
    public Hashtable imageCache = new Hashtable();
    public Hashtable pageCache = new Hashtable();
    /** Reader for incoming packets and writer for outgoing ones */
    // ── Shared packet scratch buffers (reused to avoid per-send allocation) ──
    /** Reusable reader/writer. */
    public ByteStream reader = new ByteStream();
    /**
     * Outgoing scratch buffer. Each builder resets it first, so calling one builder from inside
     * another would erase the outer packet.
     */
    public ByteStream writer = new ByteStream();
    public Vector messageHistory = new Vector();
    public int scrollPos = 0;
    public String currentLine = null;
    private int count;
    public int currentId2;
    /**
     * The two slots start null. Both the constructor and reset() fill them with fresh Vectors, and
     * the loops there assume a length of 2.
     * Both slots hold null until a queue is assigned.
     */
    public Vector[] commandQueues = new Vector[2];
    public boolean firstRow = true;
    /**
     * Both arrays hold 38 null entries until initSlots() or other code fills them.
     * There are 38 entries, but only 0-12 and 30-37 are filled by initSlots.
     * Only slots whose kind is 0 hold Clock timers.
     * 38 slots, indexed by activeSlot2. A value of -1 means no slot is active.
     * Both arrays hold 38 entries (0x26); release clears them in one loop over slots.length, so
     * they must keep the same length.
     */
    public Slot[] slots = new Slot[38];
    public Slot[] altSlots = new Slot[38];
    /**
     * Frame counter that tickSlots caps at 20.
     */
    public int cooldown = 20;
    public Hashtable loadedImages = new Hashtable();
    public Clock clock = new Clock();
    /**
     * This field is static, so every instance shares the same global delay.
     */
    public static int defaultDelay = 1500;
    public int frameDelay = 20;
    /** Frame and effect data used by refreshCurrent */
    public byte[] cellKinds;
    public short[] cellX;
    public short[] cellY;
    public boolean ready3 = false;
    public Hashtable cooldowns = new Hashtable();
    /**
     * Index of the slot being cast, or -1 when none is.
     */
    public byte activeSlot2 = -1;
    public byte commandMode = 0;
    public int areaId;
    public byte level;
    boolean active = true;
    boolean endReached = false;
    /**
     * Holds the move queued by queuePending: kind, target id (-1 for own entity), then three
     * coordinates.
     */
    public int[] counts;
    public byte rowIndex;
    byte columnIndex;
    /**
     * Index 0 means a move is queued. Index 1 is recomputed each tick and is true when nothing
     * blocks the move.
     */
    public boolean[] pendingFlags;
    public byte heightTiles;
    public boolean dirty;
    public byte colIndex;
    public String text;
    public DataSource titleLabel;
    public Vector entries2;
    private long durationMs;
    private String header;
    public int pendingCount;
    /**
     * Shared by all instances, and buildInfoLines resets it to 6 on each call.
     */
    public static int lineLimit = 6;
    private byte[][] savedLayout;
    private String[][] savedLines;
    private int[][] savedCoords;
    private byte specialAction;
    private byte aimX;
    private byte aimPower;
    // ── Misc / signal state ──────────────────────────────────────────────────
    public Vector queue;
    private String displayText2;
    /**
     * Low nibble of the layer flags byte.
     */
    /** When not zero, position packets carry a flag bit and a timestamp */
    byte attrFlags;
    public String lastMessage;
    public short lastCode;
    public String[] names;
    public short[] ids2;
    public byte[] kinds;
    public byte[] flags;
    public int[] ids;
    public boolean locked;
    Vector events;
    byte sessionState;
    private int depth;
    public static boolean initialized = false;
    String[] itemNames2;
    byte[] labelTypes;
    String baseTitle;
    String statusText;
    public boolean finished;
    public String errorMessage;
    public String errorText2;
    public byte layer2;
    public int pendingValue;
    SparkBurst menu;
    /** Entries sent to the server by sendPendingEntries */
    private Vector labelList;
    private Hashtable labelMap;
    private int eventCount;
    public int counter3;
    public String loadMessage;
    private Vector deferredChunks;
    private Vector historyList;
    public String scriptLoaded;
    private short resetKey;
    public String defaultName;
    public byte[][] byteMatrix;
    public String[][] labels2;
    public String[][] labels3;
    public int[][] offsets;
    public String rootName;
    byte counter4;
    TableView listModel;
    byte curValue;
    public int lastReadTime;
    public String[] infoLines;
    public byte depth2;
    public String headerText;
    public DataSource audioSink;
    public static int staticCount = 0;
    public boolean hasPendingAction;
    public int focusedPosition;
    public byte                    lastIndex2[];
    int[][] coords;
    byte[][] dataBlocks;
    public boolean busy;
    public short[][] pageDelays;
    public int[][][] grid;
    public int[][][] pageCounts;
    public byte[][] pageLevels;
    Vector                     choiceCodes[];
    Vector                     choiceTexts[];
    Vector                     choiceValues[];
    Vector                     argLists[];
    Vector                     choiceLimits[];
    Vector                     choiceSeparators[];
    String resourceName;
    public String valueText;
    public byte kind;
    String title;
    String[] tags;
    String message2;
    public boolean messageVisible;
    public int delta;
    public int repeatCount;
    String message3;
    Equipment activeItem;
    public String hint;
    public boolean hintVisible;
    public int timeValue;
    public int timeLimit;
    public String[] labels4;
    public short[][] labelCoords;
    private String label;
    int labelIndex;
    private String labelCaption;
    public String[][] textPairs;
    public Equipment[] entries;
    public byte direction;
    public byte faceDirection;
    public BattleUnit[] lists;
    public BasicItem[] itemSlots;
    public TwoStepItem[] actionList;
    public PayloadRecord[] sprites;
    public byte stage;
    public byte mapId;
    byte         cursorX;
    public String[][] sortedLabels;
    public int[][] sortedRows;
    public int[] sortedIds;
    boolean isFlagged;
    boolean useAlt;
    int entryCount;
    int[] rowIds;
    public String[][] cells;
    String[] entryNames;
    short[] entryFlags;
    byte[] entryKinds;
    short selectedCode;
    boolean hasParams;
    byte paramCount;
    int[] paramIds;
    String[] paramNames;
    short[] paramValues;
    byte[] paramKinds;
    int choiceIdA;
    int choiceIdB;
    int listCursor;
    byte optCount;
    int[] optIds;
    String[] optLabels;
    byte tradeMode;
    String pendingLabel;
    Equipment[] leftActors;
    byte actorCount;
    byte rightActorCount;
    Equipment[] rightActors;
    short[] leftX;
    short[] leftY;
    byte cursorZ;
    Equipment[] entities;
    byte[] entityKinds;
    String messageText;
    byte bagMode;
    Equipment[] selectActors;
    byte cursorW;
    byte itemCount;
    String[] selectTexts;
    String[] selectLabels;
    int[] selectIds;
    int[] selectX;
    int[] selectY;
    int[] selectZ;
    byte bagPage;
    byte[] bagTypes;
    String statusText2;
    public int removeIndex;
    public byte activeFlag;
    public byte lastAction;
    public int[] friendIds;
    public String[][] friendNames;
    byte kindMode;
    String[] headers;
    byte pendingNameIndex;
    short pendingNameCode;
    byte nameMode;
    String lastValue;
    public DataSource dataSource3;
    public Vector groups;
    public Vector choices;
    byte groupMode;
    public Hashtable activeIds;
    Vector pendingChunks;
    public String title2;
    Equipment lastEquipment;
    public Map map;
    public String errorText3;
    public short errorCode;
    public String callName;
    public Skill[] slots2;
    public long timestamp;
    public byte argCount;
    public String skillTitle;
    public String lastText2;
    public byte column;
    public Skill currentSkill;
    Quest[] effects2;
    public long skillTime;
    public String caption;
    public byte mode;
    private byte pendingAction2;
    public byte boolKind;
    MenuHandler camera;
    Quest[] effects;
    public byte screenState;
    int ids3[][];
    String names2[][];
    short[][] codes;
    long[][] longTables;
    byte[][] byteTables;
    int count2;
    public int defaultTarget;
    byte recordIndex;
    public String[] lines2;
    public String[] labels5;
    public int[] labelIds;
    int offsetA;
    int offsetB;
    boolean boxed;
    boolean wrapped;
    String titleA;
    String titleB;
    boolean flagged;
    String[] hints;
    private ParticleSystem effect;
    public byte mark;
    public String         authText;
    public String statusLabelB;
    public int detailCount;
    public String hintA;
    private byte pendingAction3;
    private int slotCounter;
    public int pendingId;
    /** Result of the last login: -1 = pending, 0 = failed, 1 = succeeded */
    public byte subType;
    /** Fields of the last registration request */
    String lastLoginName;
    String lastLoginPass;
    String lastLoginHost;
    private String[] groupNames;
    public byte baseX;
    public byte baseY;
    /** Item list data <br> Each Element is String[2]: <br> [0] = id <br> [1] = name */
    Vector itemList;
    /** Index of the item whose removal is pending */
    int selectedIndex;
    /** Item description lines */
    public String[] infoLines2;
    public boolean showInfo;
    /** Queued packet bodies waiting to be sent <br> Each Element is byte[] */
    Vector pendingPackets;
    /** Queued packet headers <br> Each Element is int[2]: <br> [0] = packet id <br> [1] = 1 if sending it switches to MODE_SEND */
    Vector pendingLengths;
    public String lastName;
    private long lastSendTime;
    byte dataA;
    byte dataB;
    byte dataC;
    byte dataD;
    private short chosenX;
    private short chosenY;
    private byte dualUnitState;
    public boolean confirmed;
    public byte lastIndex;
    public short itemIndex;
    public String[] textFields;
    public byte[] optionBytes;
    public String[] labels6;
    public boolean dirty2;
    /**
     * InfoScreen's search form (mode 9): name, lowest and highest level, class, then the category
     * path; refreshSettings sends them as the text fields.
     */
    public String[] settings = new String[8];
    /** That form's choices: the four category levels, then the class; -1 = none chosen. */
    public byte[] settingIndexes = new byte[]{-1, -1, -1, -1, -1};
    public boolean flagEnabled;
    /**
     * InfoScreen's listing form (mode 15): start and end date as year, month and day, the period
     * text, then the count.
     */
    public String[] dateParts = new String[8];
    /** What InfoScreen's account form (mode 16) puts before the user name, and its code field. */
    public String accountPrefix = "";
    public String serverPrefix = "";
    public String defaultCode = "";
    /** Cleared by InfoScreen after an action on a player it named. */
    public byte cursorPos;
    /** The price InfoScreen's price form (mode 28) took last. */
    public StatRecord statRecord = new StatRecord();
    /** NameInputForm2's question: 1 asks for three characters, 2 for four; its prefill and answer. */
    public byte dialogLineCount;
    public String dialogSpeaker = "";
    public String bodyText = "";
    boolean inCall;
    public boolean resumePending;
    public boolean pausePending;
    public byte currentIndex2;
    public boolean doneSelecting;
    public boolean strictMode;
    public byte loopState;
    private int loopCounter;
    public byte headerFlag;
    public String pendingMessage;
    public byte[] tempBytes;
    public boolean[] tabHasUnread;
    public boolean timerActive;
    public boolean timerWarn;
    public int timerSlot;
    public long timerStart;
    public long elapsedTime2;
    private byte aiMode;
    private byte handleMessage;
    public byte chatMode;
    /** Item description ready flag */
    public boolean ready;
    public Vector[] chatQueues;
    private Blit chatPacket;
    public final String[] roleNames;
    public String[] chatLabels;
    public byte chatFilter;
    public byte actionFlag;
    public byte subState;
    public Vector[] messageQueues;
    public int[] capacities;
    public boolean[] enabledSlots;
    public GameState infoDisplay;
    Vector pendingEvents;
    public int[] eventIds;
    public String[] eventNames;
    public short[][] eventValues;
    public byte[] eventKinds;
    public String[] eventTexts;
    public int[] extraValues;
    public String[] extraNames;
    public byte[] extraTypes;
    public String[] extraLabels;
    byte optionCount;
    public byte actionTarget;
    byte actionSource;
    public String[] xLabels;
    public Vector history;
    public boolean isSelecting;
    public int currentId;
    public byte historyIndex;
    public String[][] lines;
    public String cardNumber;
    public String[] labels8;
    public String bankAccount;
    public int[][] valueLists;
    public byte[] counts2;
    public byte actionKind;
    public String itemName;
    public int itemPrice;
    public int baseIndex;
    public short baseSize;
    public boolean centered;
    public byte blendMode;
    public byte cmdSlotB;
    public byte cmdSlotC;
    public byte actionParam;
    public byte activeSlot;
    public byte barCount;
    public byte actionValue;
    public byte keyIndex;
    public byte kindTag;
    public byte targetIndex;
    public byte comboCount;
    public byte lane;
    public byte cursorPos2;
    public String[][] columns;
    public PayloadRecord[] barItems;
    public byte[][] byteLists;
    public int speed;
    public GameState pendingGameState;
    public byte animFrame;
    public Vector messages;
    /** Message shown after a registration attempt */
    public String displayText;
    public String[] currentText;
    public int currentIndex;
    public boolean hasCurrent;
    public int textOffset;
    public Vector messages2;
    public int textHeight;
    public String[] lastText;
    public byte pauseFlag;
    public boolean hasPending;
    public int pendingOffset;
    public String pendingText;
    public Vector pendingQueue;
    public int scrollDelay;
    public String[] itemNamesA;
    public String[] menuTitles;
    public int[] labelCounts;
    public final String[] labelNames;
    public String[][] rowLabels;
    public int[][] rowColors;
    Vector actions;
    Vector records;
    boolean selectMode;
    String hintText;
    String labelText;
    String captionText;
    boolean ready2;
    byte outfitState;
    boolean hasBattle;
    boolean outfitReady;
    public String[] itemNames;
    public short[] costTable;
    public InventoryScreen callback;
    public String inventoryTitle;
    public int inventoryX;
    public int inventoryY;
    String nameB;
    int cardType;
    int nameHeight;
    private String smsPort;
    private String smsNumber;
    public String[][][] extraTable;
    public String[][] calendarEntries;
    public DataSource[] calendarViews;
    byte dayFrom;
    int yearFrom;
    int amount;
    byte valueType;
    String message;
    short timeoutSeconds;
    long deadline;
    byte actionType;
    String errorText;
    byte optionD;
    public byte nextScreen;
    int pending;
    Vector dialogQueue;
    Vector blocks;
    Vector soundQueue;
    Vector animQueue;
    Vector eventQueue;
    Vector spriteQueue;
    public boolean flagM;
    ListMenu currentSprite;
    public boolean flagN;
    public boolean flagO;
    public MenuPanel currentDialog;
    MenuHandler currentEffect;
    public boolean flagP;
    public boolean flagQ;
    public boolean flagR;
    SoftKeyHandler currentSound;
    public boolean flagS;
    DialogScreen currentAnim;
    public boolean hasEvent;
    boolean autoPlay;
    public boolean hasResource;
    public boolean hasMusic;
    private ServerRequest soundPlayer;
    private ServerRequest musicPlayer;
    private byte stateType;
    /**
     * Static, so all instances share these values. currentTicks rises toward targetTicks by frame
     * time, and reaching it sends one status request.
     */
    static int targetTicks = 1;
    static int currentTicks = 1;
    public ParticleSystem focusRegion;
    public byte battleResult;
    public static byte NONE = -1;
    public static byte NO_SELECTION = -1;
    MenuPanel dialogB;
    boolean scrollMode;
    public static byte pendingSelection = -1;
    public Vector pendingLabels;
    private byte queryType;
    public String queryTarget;
    private byte queryExtra;
    String[] labelsA;
    byte[] entryValues;
    byte labelMode;
    String resultText;
    byte resultCode;
    String resultTitle;
    private boolean awaitingReply;
    String[][] rankRows;

    // Entering MODE_SEND remembers the current time and shows the loading images.
    public final void setState(byte state) {
        if (state == MODE_SEND) {
            this.counter2 = this.currentTime;
            GameConfig.loadLoadingImages(true);
        } else {
            // Any value other than MODE_SEND takes this branch, including MODE_IDLE, MODE_WAIT or
            // an unknown byte. Each of these zeroes counter2 and passes false to the loading
            // images.
            this.counter2 = 0;
            GameConfig.loadLoadingImages(false);
        }

        // phase is written only after the loading images have been switched, so the new phase
        // never takes effect before that call returns.
        this.phase = state;
    }

    /**
     * Restores the session to its starting state without rebuilding network, renderer or
     * inventoryScreen, which keep their current objects. loadedImages, cooldowns and the many
     * per-screen fields set in the constructor are not cleared here.
     */
    public final void reset() {
        this.imageCache.clear();
        this.pageCache.clear();
        this.messageHistory.removeAllElements();
        // activeIds is created in the constructor, so this clear() needs the constructor to have
        // completed first.
        this.activeIds.clear();
        // A new array is assigned here rather than zeroing the old one. Code still holding the old
        // pairBuffer keeps its old bytes.
        this.pairBuffer = new byte[2];
        this.mode2 = 0;
        this.audio = null;
        // itemTable becomes a fresh object, so earlier references to the table no longer follow
        // this instance.
        this.audio = new EntryRegistry();
        this.running = true;
        this.phase = 0;
        this.pendingOp = 0;
        // Restarts the elapsed-time base so that timing measured from elapsedTime begins again at
        // the moment of the reset.
        this.elapsedTime = GuiUtil.currentTimeMillis();
        this.ready2 = false;
        // Same start sequence as the constructor. reset() additionally calls clearSlots() and
        // resetSlotTimers() after initSlots(), which the constructor does not do.
        this.initQueues();
        this.resetTimer();
        this.initSlots();
        this.clearSlots();
        this.resetSlotTimers();
        // Back to the field's initial value of 20.
        this.cooldown = 20;
        // A fresh buffer replaces the old one, so any partly built data in the previous ByteBuffer
        // is dropped from this instance.
        this.buffer = new Inventory();
        this.ready3 = false;

        // Gives both command queues new, empty Vectors rather than emptying the old ones. Any
        // holder of an old queue keeps its contents.
        for (byte i = 0; i < 2; i++) {
            this.commandQueues[i] = new Vector();
        }

        // packetBuffer is emptied in place, so existing references to it see the empty Vector.
        this.entityList.removeAllElements();
    }

    /**
     * Assigns every remaining field and then wires up the network, renderer and inventory objects.
     * midlet and canvas are set before any object that receives this is constructed in the body.
     */
    public GameProtocol(GameMIDlet midlet, GameScreen canvas) {
        new Vector();
        counts = new int[5];
        pendingFlags = new boolean[2];
        heightTiles = 0;
        dirty = true;
        colIndex = 0;
        text = "";
        entries2 = new Vector();
        durationMs = 0L;
        header = "";
        pendingCount = 0;
        specialAction = 0;
        aimX = 0;
        attrFlags = 0;
        lastMessage = "";
        lastCode = 0;
        names = null;
        ids2 = null;
        kinds = null;
        flags = null;
        ids = null;
        events = new Vector();
        sessionState = 0;
        depth = 0;
        itemNames2 = null;
        labelTypes = null;
        baseTitle = null;
        statusText = null;
        finished = false;
        errorMessage = "";
        // All Strings.get calls here run during construction. Each field keeps the text that table
        // 1 returned at that moment, because Java strings do not change after they are stored.
        errorText2 = Strings.get((byte) 1, 978);
        layer2 = 0;
        pendingValue = 0;
        menu = new SparkBurst();
        labelList = new Vector();
        labelMap = new Hashtable();
        eventCount = 0;
        counter3 = 1;
        loadMessage = "";
        scriptLoaded = Strings.get((byte) 1, 986);
        resetKey = 0;
        defaultName = "";
        rootName = "";
        counter4 = 0;
        listModel = null;
        curValue = 0;
        // lastReadTime starts at -300, not 0.
        lastReadTime = -300;
        infoLines = null;
        // Built and never kept.
        String[] loginFields = {Strings.get((byte) 1, 1255), Strings.get((byte) 1, 1250), Strings.get((byte) 1, 1014), Strings.get((byte) 1, 1259),
                Strings.get((byte) 1, 1257)};
        depth2 = 0;
        headerText = null;
        hasPendingAction = true;
        focusedPosition = 40;
        lastIndex2 = null;
        coords = (int[][]) null;
        dataBlocks = (byte[][]) null;
        busy = false;
        pageDelays = (short[][]) null;
        grid = (int[][][]) null;
        pageCounts = (int[][][]) null;
        pageLevels = (byte[][]) null;
        kind = -1;
        title = null;
        tags = null;
        hint = "";
        labels4 = null;
        labelCoords = (short[][]) null;
        label = null;
        labelIndex = 0;
        labelCaption = null;
        textPairs = (String[][]) null;
        entries = null;
        direction = -1;
        faceDirection = -1;
        lists = null;
        itemSlots = null;
        actionList = null;
        sprites = null;
        sortedLabels = (String[][]) null;
        sortedRows = (int[][]) null;
        sortedIds = null;
        listCursor = 0;
        statusText2 = "";
        kindMode = 2;
        headers = null;
        pendingNameIndex = 0;
        lastValue = "";
        groups = new Vector();
        choices = new Vector();
        groupMode = 0;
        activeIds = new Hashtable();
        pendingChunks = new Vector();
        lastEquipment = null;
        map = null;
        callName = "";
        timestamp = 0L;
        argCount = 0;
        skillTitle = "";
        lastText2 = "";
        column = 0;
        currentSkill = new Skill();
        skillTime = 0L;
        caption = "";
        mode = 0;
        pendingAction2 = 0;
        effects = null;
        count2 = 0;
        defaultTarget = 0;
        lines2 = null;
        labels5 = null;
        labelIds = null;
        titleA = "";
        titleB = "";
        hints = new String[8];
        effect = null;
        mark = 0;
        authText = "";
        statusLabelB = "";
        detailCount = 0;
        hintA = "";
        pendingAction3 = 0;
        slotCounter = 0;
        pendingId = 0;
        subType = -1;
        lastLoginName = "";
        lastLoginPass = "";
        lastLoginHost = "";
        // Three group names. The entries are read by position from table 1 entries 1210 to 1212.
        groupNames = new String[]{Strings.get((byte) 1, 1210), Strings.get((byte) 1, 1211), Strings.get((byte) 1, 1212)};
        itemList = new Vector();
        selectedIndex = 0;
        infoLines2 = null;
        pendingPackets = new Vector();
        pendingLengths = new Vector();
        lastName = "";
        lastSendTime = GuiUtil.currentTimeMillis();
        dualUnitState = 0;
        confirmed = false;
        inCall = true;
        resumePending = false;
        pausePending = false;
        currentIndex2 = 0;
        doneSelecting = true;
        strictMode = true;
        loopState = 2;
        loopCounter = 0;
        headerFlag = 0;
        pendingMessage = null;
        tempBytes = new byte[3];
        tabHasUnread = new boolean[3];
        timerActive = false;
        timerStart = 0L;
        elapsedTime2 = 0L;
        ready = false;
        chatQueues = new Vector[2];
        // roleNames is final, so this nine-entry array is assigned exactly once. Its elements can
        // still be replaced.
        roleNames = new String[]{Strings.get((byte) 1, 1244), Strings.get((byte) 1, 1245), Strings.get((byte) 1, 1455), Strings.get((byte) 1, 1356),
                Strings.get((byte) 1, 1353), Strings.get((byte) 1, 1246), Strings.get((byte) 1, 1247), Strings.get((byte) 1, 1248),
                Strings.get((byte) 1, 1249)};
        chatLabels = new String[]{"", ""};
        // messageQueues, capacities and enabledSlots each have eight entries and line up by index.
        // The Vector slots start null, and this body fills none of them.
        messageQueues = new Vector[8];
        // One capacity per message queue: 30 for index 0, 20 for index 1, and 10 for each of
        // indexes 2 to 7.
        capacities = new int[]{30, 20, 10, 10, 10, 10, 10, 10};
        enabledSlots = new boolean[8];
        infoDisplay = null;
        pendingEvents = new Vector();
        eventIds = null;
        eventNames = null;
        eventValues = (short[][]) null;
        eventKinds = null;
        eventTexts = null;
        extraValues = null;
        extraNames = null;
        extraTypes = null;
        extraLabels = null;
        actionTarget = 0;
        xLabels = null;
        history = new Vector();
        isSelecting = true;
        currentId = 0;
        historyIndex = 0;
        lines = (String[][]) null;
        cardNumber = null;
        labels8 = null;
        // Eight rows of one value each, matching the eight message queue positions.
        valueLists = new int[][]{{23}, {88}, {299}, {1}, {1}, {1}, {1}, {1}};
        counts2 = new byte[]{3, 5};
        actionKind = -1;
        itemName = null;
        itemPrice = -1;
        baseIndex = 0;
        baseSize = 0;
        centered = false;
        blendMode = -1;
        cmdSlotB = -1;
        cmdSlotC = -1;
        actionParam = -1;
        activeSlot = -1;
        barCount = 0;
        actionValue = 0;
        keyIndex = 0;
        kindTag = 0;
        targetIndex = 0;
        comboCount = 0;
        lane = 0;
        cursorPos2 = 0;
        columns = (String[][]) null;
        byteLists = (byte[][]) null;
        speed = 0;
        pendingGameState = null;
        animFrame = 0;
        messages = new Vector();
        displayText = null;
        currentText = new String[]{"wwww", "eeee"};
        currentIndex = 0;
        hasCurrent = false;
        textOffset = 0;
        messages2 = new Vector();
        textHeight = 10;
        lastText = null;
        pauseFlag = 0;
        hasPending = false;
        pendingOffset = 0;
        pendingText = "";
        pendingQueue = new Vector();
        scrollDelay = 10;
        itemNamesA = new String[]{Strings.get((byte) 1, 1251), Strings.get((byte) 1, 1252), Strings.get((byte) 1, 1253), Strings.get((byte) 1, 1254),
                Strings.get((byte) 1, 1285), Strings.get((byte) 1, 1255), Strings.get((byte) 1, 1256), Strings.get((byte) 1, 1257),
                Strings.get((byte) 1, 1258), Strings.get((byte) 1, 1295), Strings.get((byte) 1, 1296), Strings.get((byte) 1, 1297)};
        menuTitles = new String[]{Strings.get((byte) 1, 1259), Strings.get((byte) 1, 1260), Strings.get((byte) 1, 1261), Strings.get((byte) 1, 1262),
                Strings.get((byte) 1, 1263), Strings.get((byte) 1, 1264), Strings.get((byte) 1, 1265), Strings.get((byte) 1, 1266),
                Strings.get((byte) 1, 1267), Strings.get((byte) 1, 1268), Strings.get((byte) 1, 1269)};
        // Sized from menuTitles, so there is exactly one count per title: 11 in all. Adding a
        // title grows this array automatically.
        labelCounts = new int[menuTitles.length];
        labelNames = new String[]{Strings.get((byte) 1, 1270), Strings.get((byte) 1, 1271), Strings.get((byte) 1, 1272), Strings.get((byte) 1, 1273),
                Strings.get((byte) 1, 1274), Strings.get((byte) 1, 1286), Strings.get((byte) 1, 1275), Strings.get((byte) 1, 1287),
                Strings.get((byte) 1, 1288), Strings.get((byte) 1, 1289), Strings.get((byte) 1, 1276), Strings.get((byte) 1, 1277),
                Strings.get((byte) 1, 1278), Strings.get((byte) 1, 1279), Strings.get((byte) 1, 1280), Strings.get((byte) 1, 1281),
                Strings.get((byte) 1, 1282), Strings.get((byte) 1, 1283), Strings.get((byte) 1, 1284)};
        // There is one row per status name (19 rows) with two columns each. rowColors is built
        // with the same shape, so the two tables share indexes.
        rowLabels = new String[labelNames.length][2];
        rowColors = new int[labelNames.length][2];
        actions = new Vector();
        records = new Vector();
        selectMode = false;
        hintText = "";
        labelText = "";
        captionText = "";
        ready2 = false;
        outfitState = -1;
        hasBattle = false;
        itemNames = null;
        costTable = null;
        nameB = "";
        calendarEntries = (String[][]) null;
        valueType = 0;
        actionType = 1;
        errorText = "";
        optionD = -1;
        pending = 0;
        dialogQueue = new Vector();
        blocks = new Vector();
        soundQueue = new Vector();
        animQueue = new Vector();
        eventQueue = new Vector();
        spriteQueue = new Vector();
        flagM = false;
        flagN = false;
        currentDialog = null;
        flagP = false;
        flagQ = false;
        flagR = false;
        flagS = false;
        hasEvent = false;
        autoPlay = false;
        hasResource = false;
        hasMusic = false;
        soundPlayer = null;
        musicPlayer = null;
        stateType = 0;
        focusRegion = null;
        dialogB = null;
        scrollMode = false;
        pendingLabels = new Vector();
        labelsA = null;
        labelMode = -1;
        resultTitle = null;
        awaitingReply = false;
        rankRows = (String[][]) null;

        // midlet is final and must be assigned in every constructor path. Until this line it reads
        // as null, which is why BattleContext sees null.
        this.midlet = midlet;
        this.canvas = canvas;
        // Connection and CharacterScreen receive this only after midlet and canvas are set. If
        // they read either field during their own construction, they see the values passed in
        // here.
        connection = new SocketClient(this);
        renderer = new CharacterScreen(this);
        this.running = true;
        this.phase = 0;
        this.pendingOp = 0;
        this.elapsedTime = GuiUtil.currentTimeMillis();
        // Same order as in reset(): queues, then the timer, then the slots.
        this.initQueues();
        this.resetTimer();
        this.initSlots();
        // Cleared here as well as in reset(), so both ways of starting a session leave ready3
        // false.
        this.ready3 = false;

        // commandQueues was created by its field initializer with two null slots. This loop makes
        // both usable before inventoryScreen is built.
        for (byte i = 0; i < 2; i++) {
            this.commandQueues[i] = new Vector();
        }

        // Built last, so InventoryScreen receives an instance whose queues, slots, network and
        // renderer already exist.
        this.callback = new InventoryScreen(this);
    }

    // Slot setup, cooldown bookkeeping, key and skill input, and the handling of selected slots and targets.

    // Category of a slot: 0 for types 0-2 and 5, 1 for type 3, 2 for type 4, -2 outside the slot ranges
    public final byte getSlotKind(byte type) {
        int result = -1;
        // Slots 13-29 are never created, so this range test must come before any slots[type]
        // access. An index in range whose type is outside 0-5 gives -1.
        if ((type >= 0 && type <= 7) || (type >= 8 && type <= 12) || (type >= 30 && type <= 37)) {
            if ((slots[type]).type >= 0 && (slots[type]).type <= 2 || (slots[type]).type == 5) {
                result = 0;
            } else if ((slots[type]).type == 3) {
                result = 1;
            } else if ((slots[type]).type == 4) {
                result = 2;
            }
        } else {
            result = -2;
        }

        return (byte) result;
    }

    private void initSlots() {
        for (byte i = 0; i < this.slots.length; ++i) {
            // Only indices 0-12 and 30-37 get a Slot; 13-29 stay null.
            if ((i >= 0 && i <= 7) || (i >= 8 && i <= 12) || (i >= 30 && i <= 37)) {
                this.slots[i] = new Slot();
            }
        }
    }

    /**
     * The three arrays are parallel and replaced together, so earlier cells are dropped. A
     * negative count throws NegativeArraySizeException.
     */
    public final void allocateCells(byte count) {
        this.cellKinds = new byte[count];
        this.cellX = new short[count];
        this.cellY = new short[count];
    }

    private void resetTimer() {
        ((Slot) this.clock).id = -1;
        Clock timer = this.clock;
        Clock timer2 = this.clock;
        // elapsed equal to duration (2000 each) lets the first basic attack go without waiting.
        this.clock.baseDuration = 2000;
        timer2.duration = 2000;
        timer.elapsed = 2000;
    }

    /**
     * The first value stored for a group wins. Keys and values are kept as decimal text.
     */
    private void putCooldown(int key, int value) {
        if (!cooldowns.containsKey(String.valueOf(key))) {
            cooldowns.put(String.valueOf(key), String.valueOf(value));
        }
    }

    /**
     * An unknown group gives 0, which refreshSlot treats as no cooldown (state 0).
     */
    private int getCooldown(int key) {
        String text;
        int value = 0;
        if ((text = (String) cooldowns.get(String.valueOf(key))) != null) {
            value = Integer.parseInt(text);
        }

        return value;
    }

    private void resetAttackTimer() {
        this.resetState();
        this.clock.elapsed = 0;
        this.clock.duration = this.clock.baseDuration;
    }

    /**
     * The state is 3 while a positive duration is set and 0 otherwise. Slots that are not kind 0
     * are left alone.
     */
    private void refreshSlot(byte slot) {
        if (this.getSlotKind(slot) == 0) {
            Clock entry;
            if ((entry = (Clock) this.slots[slot]).duration > 0) {
                entry.state = 3;
                return;
            }

            entry.state = 0;
        }
    }

    // Restarts the cooldown of a used slot and spreads it to slots sharing its id or cooldown group
    private void propagateCooldown(byte slot) {
        // Only kind-0 slots (types 0-2 and 5) carry cooldowns.
        if (this.getSlotKind(slot) != 0) {
            return;
        }
        this.resetState();
        Clock entry;
        // A type 2 slot has no timer of its own here; using it restarts the shared attack clock at
        // its baseDuration.
        if (((Slot) (entry = (Clock) this.slots[slot])).type == 2) {
            this.clock.elapsed = 0;
            this.clock.duration = this.clock.baseDuration;
        } else {
            entry.elapsed = 0;
            // The duration is baseDuration when positive. Otherwise it is defaultDelay if
            // triggersGlobal is set; otherwise the previous duration is kept.
            if (entry.baseDuration <= 0) {
                if (entry.triggersGlobal != 0) {
                    entry.duration = defaultDelay;
                }
            } else {
                entry.duration = entry.baseDuration;
            }
        }

        // Every kind-0 slot is visited. A cooldown on another slot is only ever lengthened, never
        // cut short: it is replaced only when the time left (duration - elapsed) is below the new
        // value. For example, duration 5000 and elapsed 4200 leave 800, which is under
        // defaultDelay 1500, so that slot restarts at 1500. With 2000 left it is untouched.
        for (byte i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind(i) == 0) {
                Clock other = (Clock) this.slots[i];
                // When the used slot has linkMode 1, sendQuad is called for each slot, and a true
                // result leaves that slot completely alone.
                if (entry.linkMode != 1 || !this.sendQuad(entry.linkKind, entry.linkTarget, entry.linkValue, i)) {
                    // Other type 2 slots are skipped here, since using a type 2 slot restarts the
                    // shared this.clock rather than per-slot timers.
                    if (((Slot) other).type >= 2 && ((Slot) other).type != 5) {
                        continue;
                    }

                    // Copies with the same id and type, including the used slot itself, restart
                    // with exactly the used slot's duration.
                    if (((Slot) other).id == ((Slot) entry).id && ((Slot) other).type == ((Slot) entry).type) {
                        other.elapsed = 0;
                        other.duration = entry.duration;
                        this.refreshSlot(i);
                    } else if (slot != i) {
                        // If the used slot has no triggersGlobal, only slots in the same group
                        // (not -1) are affected. They get the group value from cooldowns, which is
                        // 0 when the group has no entry.
                        if (entry.triggersGlobal == 0) {
                            // An idle slot (elapsed == duration, nothing left) takes the group
                            // value directly.
                            if (other.elapsed == other.duration) {
                                if (other.groupId != -1 && entry.groupId == other.groupId) {
                                    other.duration = this.getCooldown((int) entry.groupId);
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                                int cd = this.getCooldown((int) entry.groupId);
                                if (other.duration - other.elapsed < cd) {
                                    other.duration = cd;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            }
                        } else if (other.elapsed == other.duration) {
                            if (other.triggersGlobal != 0) {
                                if (other.groupId != -1) {
                                    if (entry.groupId == other.groupId) {
                                        int max = defaultDelay > this.getCooldown((int) entry.groupId) ? defaultDelay : this.getCooldown((int) entry.groupId);
                                        if (other.duration - other.elapsed < max) {
                                            other.duration = max;
                                            other.elapsed = 0;
                                            this.refreshSlot(i);
                                        }
                                    } else if (other.duration - other.elapsed < defaultDelay) {
                                        other.duration = defaultDelay;
                                        other.elapsed = 0;
                                        this.refreshSlot(i);
                                    }
                                } else if (other.duration - other.elapsed < defaultDelay) {
                                    other.duration = defaultDelay;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                                other.duration = this.getCooldown((int) entry.groupId);
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        } else if (other.triggersGlobal != 0) {
                            if (other.groupId != -1) {
                                if (entry.groupId == other.groupId) {
                                    int max = defaultDelay > this.getCooldown((int) entry.groupId) ? defaultDelay : this.getCooldown((int) entry.groupId);
                                    if (other.duration - other.elapsed < max) {
                                        other.duration = max;
                                        other.elapsed = 0;
                                        this.refreshSlot(i);
                                    }
                                } else if (other.duration - other.elapsed < defaultDelay) {
                                    other.duration = defaultDelay;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.duration - other.elapsed < defaultDelay) {
                                other.duration = defaultDelay;
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                            int cd = this.getCooldown((int) entry.groupId);
                            if (other.duration - other.elapsed < cd) {
                                other.duration = cd;
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only while auto fight is on, so a second call sends no position update.
     */
    public final void stopAutoFight() {
        if (this.autoFight) {
            this.autoFight = false;
            if (this.currentEntity != null) {
                this.currentEntity.setAction((byte) 0);
                this.currentEntity.setState((byte) 0, this.currentEntity.facing);
                this.isLocalUnit(this.currentEntity);
            }
        }
    }

    /**
     * Only an entity with status 1 and an intent other than 1 goes back to the idle pose.
     */
    public final void cancelSelection() {
        if (this.currentEntity != null && this.currentEntity.mode != 1 && this.currentEntity.status == 1) {
            this.currentEntity.setAction((byte) 0);
            this.currentEntity.setState((byte) 0, this.currentEntity.facing);
        }
    }

    public final void onKeyPressed(int key, boolean pressed) {
        byte slot;
        Clock entry;
        byte kind;
        int code;
        Npc face;
        if (pressed) {
            // Keys 49-56 are the '1'-'8' keys. firstRow picks slots 0-7, otherwise 30-37; key 51
            // gives slot 2, or 32 on the second row.
            if (key >= 49 && key <= 56) {
                if (this.firstRow) {
                    slot = (byte) (key - 49);
                } else {
                    slot = (byte) (key - 49 + 30);
                }

                if ((kind = this.getSlotKind(slot)) <= -1) {
                    return;
                }

                if ((this.slots[slot]).status == 0) {
                    this.queueText(Strings.get((byte) 1, 902));
                    return;
                }

                // While ready3 is armed, the pressed slot is remembered. This keeps tryMove's
                // failure messages quiet, and a successful use clears it again.
                if (this.ready3) {
                    this.pendingSlot = slot;
                }

                if (kind == 0) {
                    if (((Slot) (entry = (Clock) this.slots[slot])).type == 0) {
                        // With effects[1] and effects[2] both set, only slots with non-zero bypass
                        // may be used; effects[1] alone blocks type 0 outright.
                        if (this.currentEntity.effects[1] && this.currentEntity.effects[2]) {
                            if (entry.bypass == 0) {
                                return;
                            }
                        } else if (this.currentEntity.effects[1]) {
                            return;
                        }

                        // checkOnly is on only around this call so tryMove may start walking
                        // toward a distant target. It must be switched off again, or any other
                        // tryMove call would also walk.
                        this.checkOnly = true;
                        // Only bar slots 0-7 and 30-37 clear the pending slot on success, and
                        // noRepeat slots never arm ready3.
                        if (this.tryMove(slot, false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            if (!entry.noRepeat) {
                                this.ready3 = true;
                            }

                            this.pendingSlot = -1;
                        }

                        this.checkOnly = false;
                    } else if (((Slot) entry).type == 5) {
                        if (this.currentEntity.effects[3]) {
                            return;
                        }

                        if (this.tryMove(slot, false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            this.pendingSlot = -1;
                        }
                    } else if (((Slot) entry).type == 1) {
                        if (this.currentEntity.effects[3]) {
                            return;
                        }

                        if (this.trySkill(slot)) {
                            this.pendingSlot = -1;
                        }
                    } else if (((Slot) entry).type == 2) {
                        if (this.currentEntity.effects[2]) {
                            return;
                        }

                        this.checkOnly = true;
                        if (this.tryAutoAttack(false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            this.ready3 = true;
                            this.pendingSlot = -1;
                        }

                        this.checkOnly = false;
                    }
                } else if (kind == 1) {
                    if (this.currentEntity.effects[3]) {
                        return;
                    }

                    // An item is used only when cooldown is exactly 20. It drops to 0 afterwards,
                    // so further presses are ignored until it is back at 20.
                    if (this.cooldown == 20) {
                        if (this.buffer.applyToBasic((this.slots[slot]).id, ((PlayerState) this.currentEntity).level)) {
                            this.sendPositionAction(this.world.targetType, this.world.targetId, (byte) -1, (byte) 0, (this.slots[slot]).id);
                            this.setState(MODE_IDLE);
                            this.cooldown = 0;
                        } else {
                            this.queueText(Strings.get((byte) 1, 990));
                        }
                    }
                } else if (kind == 2 && (code = this.activateSlotCommand(slot)) != 100000) {
                    key = code;
                }
            } else if (key == -5) {
                // Selecting acts only when the entity's status is 0 or its intent is non-zero.
                if (this.currentEntity.status == 0 || this.currentEntity.mode != 0) {
                    GameState entity;
                    if (this.world.targetType == 3 && this.world.targetId == ((PlayerState) this.currentEntity).id) {
                        this.world.cancelTarget();
                    } else if (this.world.targetType == 2) {
                        if ((face = (Npc) this.world.npcMap.get(String.valueOf(this.world.targetId))) != null && face.status != 2) {
                            if (face.side == 1) {
                                if (!this.currentEntity.effects[2]) {
                                    this.ready3 = true;
                                }
                            } else if (face.interaction == 1) {
                                this.sendSelectIndex2(this.world.targetId);
                            } else if (face.rawData != null && GuiUtil.isInCircle(face.x, ((PlayerState) face).y, this.currentEntity.x, ((PlayerState) this.currentEntity).y, 80) && (!GuiUtil.containsByte(face.rawData, (byte) 4) || face.rawData.length != 1)) {
                                this.sendSelectIndex2(this.world.targetId);
                            }
                        }
                    } else if (this.world.targetType == 3 && this.world.targetId != ((PlayerState) this.currentEntity).id && (entity = (GameState) this.world.playerMap.get(String.valueOf(this.world.targetId))) != null) {
                        // A team member on side 0 opens the details screen (mode 15). A hostile
                        // player not in combatState 2 arms ready3 instead.
                        if (entity.side == 0 && entity.teamId == this.currentEntity.teamId) {
                            this.labels6[0] = entity.name;
                            this.labels6[1] = entity.title;
                            this.infoDisplay = entity;
                            this.canvas.selectedSlot = ((PlayerState) entity).id;
                            this.canvas.changeState((byte) 15);
                        } else if (entity.side == 1 && entity.combatState != 2 && !this.currentEntity.effects[2]) {
                            this.ready3 = true;
                        }
                    }
                }
            } else if (key == 48) {
                // The '0' key leaves the scene and returns to command mode 0.
                this.leaveScene();
                if (this.commandMode != 0) {
                    this.world.resetMode((byte) 0);
                }

                this.world.setMode((byte) 0);
                this.commandMode = 0;
            }
        } else if (key >= 49 && key <= 56) {
            if (this.firstRow) {
                slot = (byte) (key - 49);
            } else {
                slot = (byte) (key - 49 + 30);
            }

            if ((kind = this.getSlotKind(slot)) == -1) {
                return;
            }

            if (kind == 2) {
                if (this.slots[slot].id >= 3 && this.slots[slot].id <= 6 && (code = this.activateSlotCommand(slot)) != 100000) {
                    key = code;
                }
            }
        }

        // Keys -1 to -4, including those mapped from command slots, disarm ready3 and reset state
        // before reaching the entity. -5 is passed on without that reset.
        if (key <= -1 && key >= -5) {
            if (key != -5) {
                this.ready3 = false;
                this.resetState();
            }

            this.currentEntity.handleKey(key, pressed);
        }

    }

    // Makes the player with this id the current target; kind 0 is the entity itself.
    private void selectEntry(byte kind, int id) {
        this.world.targetType = 3;
        this.world.targetId = id;
    }

    // Runs a command slot; ids 3-6 return a direction key code, everything else returns 100000
    private int activateSlotCommand(int slot) {
        // 100000 means no direction code; callers compare against it.
        int result = 100000;
        // loadedFlags is indexed by command id, and a set flag refuses the command with a message.
        if (GameConfig.loadedFlags[this.slots[slot].id]) {
            this.queueText(Strings.get((byte) 1, 903));
            return result;
        } else {
            if (this.slots[slot].id == 0) {
                this.canvas.changeState((byte) 0);
            } else if (this.slots[slot].id == 1) {
                this.canvas.changeState((byte) 16);
            } else if (this.slots[slot].id == 2) {
                this.canvas.openNpcFound();
            } else if (this.slots[slot].id == 3) {
                result = -1;
            } else if (this.slots[slot].id == 4) {
                result = -2;
            } else if (this.slots[slot].id == 5) {
                result = -3;
            } else if (this.slots[slot].id == 6) {
                result = -4;
            } else if (this.slots[slot].id == 7) {
                if (this.currentEntity.restState == 1) {
                    this.queueText(Strings.get((byte) 1, 904));
                } else {
                    if (this.currentEntity.mode == 1) {
                        this.currentEntity.mode = 0;
                    }

                    // Auto fight toggles only when restriction is 0. Either way the pose changes
                    // and the position is sent.
                    if (this.currentEntity.restriction == 0) {
                        this.autoFight = !this.autoFight;
                        if (this.autoFight) {
                            this.currentEntity.setAction((byte) 1);
                            this.currentEntity.setState((byte) 3, this.currentEntity.facing);
                            this.currentEntity.idleTicks = 0;
                            this.isLocalUnit(this.currentEntity);
                        } else {
                            this.currentEntity.setAction((byte) 0);
                            this.currentEntity.setState((byte) 0, this.currentEntity.facing);
                            this.isLocalUnit(this.currentEntity);
                        }
                    } else {
                        this.queueText(Strings.get((byte) 1, 1227));
                    }
                }
            } else if (this.slots[slot].id == 8) {
                this.sendHeartbeat();
            } else if (this.slots[slot].id == 9) {
                this.canvas.changeState((byte) 3);
                this.canvas.keyStates[2] = false;
            } else if (this.slots[slot].id == 10) {
                this.canvas.changeState((byte) 22);
            } else if (this.slots[slot].id == 11) {
                this.doneSelecting = true;
                this.selectEntry((byte) 0, ((PlayerState) this.currentEntity).id);
            } else if (this.slots[slot].id == 12) {
                if (this.activeIds.size() <= 0) {
                    this.queueText(Strings.get((byte) 1, 905));
                } else {
                    this.canvas.changeState((byte) 21);
                }
            } else if (this.slots[slot].id == 13) {
                this.canvas.active = false;
                this.canvas.changeState((byte) 99);
            } else if (this.slots[slot].id == 14) {
                // resetMode runs only when switching from another mode; setMode runs every time.
                if (this.commandMode != 1) {
                    this.world.resetMode((byte) 1);
                }

                this.world.setMode((byte) 1);
                this.commandMode = 1;
            } else if (this.slots[slot].id == 15) {
                if (this.commandMode != 2) {
                    this.world.resetMode((byte) 2);
                }

                this.world.setMode((byte) 2);
                this.commandMode = 2;
            } else if (this.slots[slot].id == 16) {
                if (this.currentEntity.restState == 0) {
                    this.currentEntity.rest(true);
                } else {
                    this.currentEntity.standUp();
                }
            }

            return result;
        }
    }

    public final boolean tryMove(byte slot, boolean check) {
        Clock entry;
        // Nothing can start while activeSlot2 is not -1.
        if (this.activeSlot2 != -1) {
            return false;
        } else {
            // active and actionDone are set by startSlot and the range check. active goes false
            // once a slot with id above 0 is handled or the entity is sent walking. actionDone
            // says whether a cast began or an effect fired.
            this.active = true;
            this.actionDone = false;
            if ((entry = (Clock) this.slots[slot]).restricted == 1 && this.currentEntity.restriction == 1) {
                // Failure messages are shown only for slots 0-7, and only when no pending slot is
                // queued.
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 906));
                }

                return false;
            } else if (this.currentEntity.level < entry.requiredLevel) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 907));
                }

                return false;
            } else if (this.currentEntity.energy < entry.energyCost) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 908));
                }

                return false;
            } else if (!entry.allowsWeapon(this.currentEntity.equipped[4] != null ? this.currentEntity.equipped[4].quality : (byte) -1)) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 909));
                }

                return false;
            } else if (!entry.allowsForm(this.currentEntity.form)) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 910));
                }

                return false;
            } else {
                byte targetType;
                // Type 0 always targets the player itself; other types look up the current world
                // target.
                if ((targetType = entry.type) == 0) {
                    this.startSlot(slot, this.currentEntity.kind, ((PlayerState) this.currentEntity).id, this.currentEntity.kind, ((PlayerState) this.currentEntity).id);
                } else {
                    PlayerState target = this.world.findEntity(this.world.targetId, this.world.targetType);
                    // A slot in state 2 looks up its target by areaId and level instead of the
                    // current selection, matching what startSlot fires on.
                    if (entry.castTime > 0 && entry.state == 2) {
                        target = this.world.findEntity(this.areaId, this.level);
                    }

                    if (target == null) {
                        return false;
                    }

                    if (target.status == 2) {
                        return false;
                    }

                    // Type 1 rejects side 1 targets and type 2 rejects side 0 targets.
                    if (targetType == 1 && target.side == 1) {
                        return false;
                    }

                    if (targetType == 2 && target.side == 0) {
                        return false;
                    }

                    // Out of range with check set, only false is reported. Otherwise the slot is
                    // queued on the entity (intent 3, queuedSlot) and active is cleared so the
                    // reset below is skipped. Type 3 never walks.
                    if (!GuiUtil.isInCircle(target.x, target.y, this.currentEntity.x, ((PlayerState) this.currentEntity).y, entry.range)) {
                        if (check) {
                            return false;
                        }

                        this.currentEntity.mode = 3;
                        if (targetType != 3 && this.checkOnly) {
                            this.currentEntity.moveStepTo((int) target.x, (int) target.y, (byte) 3);
                        }

                        this.currentEntity.lastDir = (byte) slot;
                        this.active = false;
                    } else {
                        if (check) {
                            return true;
                        }

                        this.startSlot((byte) slot, this.world.targetType, this.world.targetId, this.level, this.areaId);
                    }
                }

                // Still true only when no slot was taken up and nothing was queued; the slot state
                // and pose go back to idle.
                if (this.active) {
                    this.resetState();
                    entry.state = 0;
                    this.currentEntity.setAction((byte) 0);
                    this.currentEntity.setState((byte) 0, this.currentEntity.facing);
                }

                return this.actionDone;
            }
        }
    }

    private void startSlot(byte slot, byte arg, int argId, byte kind, int id2) {
        // Slots with id 0 or less are ignored and leave active set, so tryMove resets the slot
        // afterwards.
        if (((Slot) this.slots[slot]).id > 0) {
            this.active = false;
            Clock entry;
            // A running cooldown returns with actionDone still false.
            if ((entry = (Clock) this.slots[slot]).elapsed < entry.duration) {
                return;
            }

            if (entry.state == 0) {
                // A slot with a cast time only enters state 1 and calls selectItem here; the
                // effect fires later, in state 2. A cast already running for the same id is not
                // restarted.
                if (entry.castTime > 0) {
                    if (this.activeSlot2 == -1) {
                        this.resetState();
                        entry.state = 1;
                        entry.castElapsed = 0;
                        this.selectItem(slot);
                        this.actionDone = true;
                        return;
                    }

                    if (((Slot) entry).id != ((Slot) this.slots[this.activeSlot2]).id) {
                        this.resetState();
                        entry.state = 1;
                        entry.castElapsed = 0;
                        this.selectItem(slot);
                        this.actionDone = true;
                        return;
                    }
                } else if (entry.elapsed >= entry.duration) {
                    // Type 5 applies an item action; other types queue the effect on the target.
                    // Either way the cooldown then spreads through propagateCooldown.
                    if (((Slot) entry).type == 5) {
                        this.sendEntityAction(arg, argId, slot, ((Slot) entry).id);
                    } else {
                        this.playSlotAction(slot, this.world.findEntity(argId, arg), (byte) 5);
                        this.sendRequestWithItem(slot, argId, arg);
                    }

                    this.actionDone = true;
                    this.propagateCooldown((byte) slot);
                    return;
                }
            } else {
                // State 1 is a cast still in progress, so another attempt does nothing.
                if (entry.state == 1) {
                    return;
                }

                // State 2 fires on the (id2, kind) pair, which tryMove passes from areaId and
                // level. Type 5 is the exception and uses the current target.
                if (entry.state == 2 && entry.elapsed >= entry.duration) {
                    if (((Slot) entry).type == 5) {
                        this.sendEntityAction(arg, argId, slot, ((Slot) entry).id);
                    } else {
                        this.playSlotAction(slot, this.world.findEntity(id2, kind), (byte) 5);
                        this.sendRequestWithItem(slot, id2, kind);
                    }

                    this.actionDone = true;
                    this.propagateCooldown((byte) slot);
                }
            }

        }
    }

    private boolean trySkill(int slot) {
        boolean ok = false;
        Clock entry;
        // A skill still on cooldown returns false with no message.
        if (((Slot) (entry = (Clock) this.slots[slot])).id > 0 && entry.elapsed >= entry.duration) {
            if (this.buffer.applyToBasic(((Slot) entry).id, ((PlayerState) this.currentEntity).level)) {
                this.update((short) ((Slot) entry).id);
                this.sendChannelSelect((byte) -1, ((Slot) entry).id);
                ok = true;
                this.propagateCooldown((byte) slot);
            } else if (this.ready3 && this.pendingSlot == slot) {
                this.queueText(Strings.get((byte) 1, 911));
                this.pendingSlot = -1;
            } else {
                this.queueText(Strings.get((byte) 1, 911));
            }
        }

        return ok;
    }

    public final boolean tryAutoAttack(boolean check) {
        if (this.activeSlot2 != -1) {
            return false;
        } else {
            boolean result = false;
            if (this.world.targetType == 2) {
                Npc face;
                if ((face = (Npc) this.world.npcMap.get(String.valueOf(this.world.targetId))) != null && face.status != 2 && face.side == 1) {
                    // frameDelay (20) is the reach for basic attacks.
                    if (GuiUtil.isInCircle(face.x, ((PlayerState) face).y, this.currentEntity.x, ((PlayerState) this.currentEntity).y, this.frameDelay)) {
                        if (check) {
                            return true;
                        }

                        // Attacks are paced by the shared clock; resetAttackTimer makes the next
                        // one wait baseDuration.
                        if (this.clock.elapsed >= this.clock.duration) {
                            this.refreshCurrent((short) ((Slot) this.clock).id);
                            this.sendIntBytes(this.world.targetId, this.world.targetType, (byte) -1);
                            result = true;
                            this.resetAttackTimer();
                        }
                    } else {
                        if (check) {
                            return false;
                        }

                        this.currentEntity.mode = 3;
                        if (this.checkOnly) {
                            this.currentEntity.moveStepTo((int) face.x, (int) ((PlayerState) face).y, (byte) 3);
                        }

                        // A queuedSlot of -1 queues a basic attack rather than a slot.
                        this.currentEntity.lastDir = -1;
                    }
                }
            } else {
                GameState entity;
                if (this.world.targetType == 3 && this.world.targetId != ((PlayerState) this.currentEntity).id && (entity = (GameState) this.world.playerMap.get(String.valueOf(this.world.targetId))) != null) {
                    // A player target must be hostile (side 1). Unlike an NPC, a player out of
                    // reach does not make the entity walk.
                    if (entity.side == 1 && GuiUtil.isInCircle(entity.x, ((PlayerState) entity).y, this.currentEntity.x, ((PlayerState) this.currentEntity).y, this.frameDelay)) {
                        if (check) {
                            return true;
                        }

                        // A target in combatState 2 is within reach but is not attacked, so the
                        // result stays false.
                        if (entity.combatState != 2 && this.clock.elapsed >= this.clock.duration) {
                            this.refreshCurrent(((Slot) this.clock).id);
                            this.sendIntBytes(this.world.targetId, this.world.targetType, (byte) -1);
                            result = true;
                            this.resetAttackTimer();
                            return result;
                        }
                    } else {
                        if (check) {
                            return false;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * True when any of slots 8 to 12 has an action type of 0 or more and a cooldown of -1 or more.
     * Those five entries must be non-null.
     */
    private boolean hasReadySlot() {
        boolean found = false;
        for (byte index = 8; index <= 12; index++) {
            if (slots[index].cooldown >= -1 && slots[index].type >= 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Runs only while ready3 is set and the player's entity has hp above 0. A queued slot is tried
     * first, then slots 8 to 12, then a plain auto-attack.
     */
    private void processSlots() {
        if (ready3 && currentEntity.hp > 0) {
            // A queued slot of type 2 is never run from here. A queued move or skill that fails
            // stays queued and is tried again next tick.
            if (pendingSlot != -1 && slots[pendingSlot].type != 2) {
                if (slots[pendingSlot].type == 0) {
                    if (tryMove(pendingSlot, false)) {
                        pendingSlot = -1;
                        return;
                    }
                } else if (slots[pendingSlot].type == 1 && trySkill(pendingSlot)) {
                    pendingSlot = -1;
                    return;
                }
            }
            if (ready3) {
                if (hasReadySlot()) {
                    int handled = 0;
                    // Only types 0 and 2 are tried in this scan, and the first success stops it. A
                    // type 1 slot here runs only when it is the queued slot.
                    for (byte index = 8; index <= 12; index++) {
                        if (slots[index].cooldown >= -1 && slots[index].type >= 0) {
                            if (slots[index].type == 0) {
                                if (tryMove(index, false)) {
                                    handled = 1;
                                    break;
                                }
                            } else if (slots[index].type == 2 && tryAutoAttack(false)) {
                                handled = 1;
                                break;
                            }
                        }
                    }
                    // When nothing in the scan succeeded, one more auto-attack is tried, so a
                    // failed type 2 slot leads to a second attempt on the same tick.
                    if (handled == 0) {
                        tryAutoAttack(false);
                        return;
                    }
                    return;
                }
                tryAutoAttack(false);
            }
        }
    }

    // Reads the received packet and dispatches each opcode in it.
    private void drainCommands() {
        connection.flushBuffer();
        if (reader.length <= 0) {
            return;
        }
        int pending = 0;
        // Each handler must read exactly its own payload, because the next short read here is
        // taken as the following opcode. Opcodes with no case, such as 395 and 396, read nothing,
        // so bytes after them would be parsed as opcodes.
        while (reader.getPosition() < reader.length) {
            short opcode = reader.readShort();
            // The renderer sees the opcode before it is dispatched, and only while actionFlag is
            // -10.
            if (actionFlag == -10) {
                renderer.handleResponse(opcode);
            }
            dispatchOpcode((int) opcode);
        }
        // Reached only when the packet had data. An empty read returns early and leaves the reader
        // as it is.
        reader.reset();
    }

    // Applies the queued move once no dialog, sound or message is pending.
    private void dispatchPending() {
        if (!pendingFlags[0]) {
            return;
        }
        pendingFlags[1] = false;
        // pendingFlags[1] is rebuilt on every call. It is true only on a tick where actionFlag is
        // 10, animFrame is not 1, every blocking flag is clear, no sound is playing and both
        // message queues are empty.
        if (!pendingFlags[1] && actionFlag == 10 && animFrame != 1 && !flagS && !flagN && !flagM && !flagO && !flagR && currentSound == null && !flagP && !flagQ
                && inbox.size() == 0 && messages.size() == 0) {
            pendingFlags[1] = true;
            // heightTiles set to 1 holds the queued move. A clear tick that also finds dirty set
            // releases it by moving heightTiles to 2.
            if (heightTiles == 1 && dirty) {
                heightTiles = 2;
            }
        }
        if (!pendingFlags[1]) {
            return;
        }
        // heightTiles 0, as left by queuePending, and 2 let the move through. 1 keeps it waiting
        // for a later tick.
        if (heightTiles == 1) {
            return;
        }
        if (pendingFlags[0]) {
            // counts[1] of -1 targets the player's own entity. Any other value is an id looked up
            // with counts[0] as its kind.
            if (counts[1] != -1) {
                PlayerState playerState;
                (playerState = world.findEntity(counts[1], (byte) counts[0])).queueMove((short) counts[2], (short) counts[3], (short) counts[4]);
                // The flag is cleared only on this path, after the other player has been moved.
                pendingFlags[0] = false;
                return;
            }
            currentEntity.queueMove((short) counts[2], (short) counts[3], (short) counts[4]);
        }
    }

    /**
     * Fills counts[0..4] as kind, target, x, y and a third coordinate, so counts needs at least 5
     * slots and pendingFlags at least 2. A new call overwrites a move still waiting.
     */
    private void queuePending(byte kind, int target, short first, short second, short third) {
        counts[0] = kind;
        counts[1] = target;
        counts[2] = first;
        counts[3] = second;
        counts[4] = third;
        pendingFlags[0] = true;
        // Resetting heightTiles drops any hold left by an earlier move, so the new move waits only
        // for the clear-tick conditions in dispatchPending.
        heightTiles = 0;
    }

    // Routes an incoming opcode to its handler.
    private void dispatchOpcode(int opcode) {
        switch (opcode) {
            case 1:
                readLayerFlags();
                return;
            case 2:
                readEntitySpawn();
                return;
            case 3:
                readConfirm();
                return;
            case 4:
                readDialog();
                return;
            case 5:
                readStartState();
                return;
            case 6:
                readMessage();
                return;
            case 7:
                readTimeSync();
                return;
            case 8:
                startScene();
                return;
            case 9:
                readStatus();
                return;
            case 10:
                readEntityUpdates();
                return;
            case 11:
                handleDataChunk();
                return;
            case 13:
                readMode();
                return;
            case 15:
                readItemInfo();
                return;
            case 24:
                readInventoryChange();
                return;
            case 25:
                readComponents();
                return;
            case 26:
                readSpriteTable();
                return;
            case 27:
                readTileTable();
                return;
            case 28:
                readEventTable();
                return;
            case 29:
                readItems();
                return;
            case 30:
                readEffects();
                return;
            case 31:
                applyEntityChanges();
                return;
            case 32:
                readCommands();
                return;
            case 33:
                handleResync();
                return;
            case 34:
                readCommandTable();
                return;
            case 38:
                handleOutfitReply();
                return;
            case 39:
                readResultMessage();
                return;
            case 40:
                handleCloseStep();
                return;
            case 41:
                readSlotFlags();
                return;
            case 42:
                readStatePrompt();
                return;
            case 43:
                startScript();
                return;
            case 44:
                readCountNotice();
                return;
            case 45:
                handleMode();
                return;
            case 46:
                readItemInfos();
                return;
            case 48:
                readResult();
                return;
            case 49:
                readList();
                return;
            case 50:
                readTradeResult();
                return;
            case 51:
                readItemList();
                return;
            case 52:
                readTaskResult();
                return;
            case 54:
                readServerInfo();
                return;
            case 57:
                readTextNotice();
                return;
            case 58:
                parseMessage();
                return;
            case 59:
                readRemove();
                return;
            case 60:
                clearAll();
                return;
            case 61:
                readActiveSelect();
                return;
            case 62:
                readPlayerUpdates();
                return;
            case 63:
                readPlayerList();
                return;
            case 64:
                readNamedEntry();
                return;
            case 65:
                readUpdateSkill();
                return;
            case 66:
                readMessageLine();
                return;
            case 68:
                readTitle();
                return;
            case 69:
                readNotice();
                return;
            case 70:
                readCombatLog();
                return;
            case 72:
                readInventory();
                return;
            case 73:
                handleItemSetup();
                return;
            case 74:
                handleValueMessage();
                return;
            case 75:
                handleObjectList();
                return;
            case 76:
                handleTimeMessage();
                return;
            case 77:
                readResult2();
                return;
            case 78:
                handleCounterMessage();
                return;
            case 79:
                handleItemAdd();
                return;
            case 80:
                handleItemRemove();
                return;
            case 81:
                handleItemFlag();
                return;
            case 82:
                readPanel();
                return;
            case 83:
                readChoice();
                return;
            case 84:
                readPrompt2();
                return;
            case 85:
                readMenu();
                return;
            case 86:
                readBookmark();
                return;
            case 87:
                readHotspot();
                return;
            case 88:
                readNote();
                return;
            case 89:
                readOptions2();
                return;
            case 91:
                readStatus4();
                return;
            case 92:
                readFlagOff();
                return;
            case 93:
                readStats();
                return;
            case 94:
                readFlagOn();
                return;
            case 95:
                readMessage2();
                return;
            case 96:
                callback.onMoveResult();
                return;
            case 97:
                callback.onReplyMessage();
                return;
            case 98:
                callback.onReplyStatus();
                return;
            case 99:
                callback.onEntriesReceived();
                return;
            case 100:
                callback.onDecreaseResult();
                return;
            case 101:
                callback.onIncreaseResult();
                return;
            case 102:
                callback.onSellResult();
                return;
            case 103:
                callback.onReplyPair();
                return;
            case 105:
                callback.onBuildResult();
                return;
            case 106:
                callback.onLevelResult();
                return;
            case 107:
                callback.onStatsReceived();
                return;
            case 109:
                readBattleState();
                return;
            case 114:
                readMessageEvent();
                return;
            case 115:
                readEventList();
                return;
            case 116:
                readInitData();
                return;
            case 117:
                applyObjectUpdates();
                return;
            case 118:
                readPageContent();
                return;
            case 119:
                parseTextPages();
                return;
            case 120:
                readMenuList();
                return;
            case 121:
                setModeFromServer();
                return;
            case 122:
                handleItemAdded();
                return;
            case 123:
                handleCurrentIdChange();
                return;
            case 124:
                readTimedItem();
                return;
            case 125:
                applyItemState();
                return;
            case 126:
                readGrid();
                return;
            case 128:
                readSkillUse();
                return;
            case 129:
                readLearnEntry();
                return;
            case 131:
                readDualUnits();
                return;
            case 132:
                readEntityAction();
                return;
            case 133:
                readEntityMove2();
                return;
            case 135:
                readEntityEffect();
                return;
            case 136:
                handleResult();
                return;
            case 137:
                readEntityProperties();
                return;
            case 139:
                readAttributes();
                return;
            case 140:
                readTimerUpdate();
                return;
            case 141:
                readEntityText();
                return;
            case 144:
                readEntityUpdate();
                return;
            case 146:
                handleLabelTable();
                return;
            case 147:
                handleSelectionResult();
                return;
            case 148:
                handleBarSetup();
                return;
            case 149:
                handleBarAssign();
                return;
            case 150:
                readOptions();
                return;
            case 151:
                handleTextPairs();
                return;
            case 152:
                handleNameMessage();
                return;
            case 154:
                setPlayTime();
                return;
            case 155:
                handleTextPrompt();
                return;
            case 156:
                handleItemLoad();
                return;
            case 157:
                handleTimedMessage();
                return;
            case 158:
                handleTimerMessage();
                return;
            case 159:
                readActors();
                return;
            case 160:
                readPairedNotice();
                return;
            case 161:
                applySlot();
                return;
            case 162:
                closeEntry();
                return;
            case 163:
                readSlotDefs(true);
                return;
            case 164:
                updateEntry();
                return;
            case 165:
                updateSlotInfo();
                return;
            case 166:
                lookupEntry();
                return;
            case 167:
                beginSection();
                return;
            case 168:
                swapSlots();
                return;
            case 169:
                readHeader();
                return;
            case 170:
                restoreBlock();
                return;
            case 171:
                readSlots();
                return;
            case 172:
                setIdleMode();
                return;
            case 173:
                readMethodTable((byte) 0);
                return;
            case 174:
                fetchPanelSet();
                return;
            case 175:
                readUpdate();
                return;
            case 176:
                readTextBlock();
                return;
            case 177:
                readCondition();
                return;
            case 178:
                readLabel();
                return;
            case 179:
                readDisplayText();
                return;
            case 180:
                raiseFlag();
                return;
            case 181:
                readCode();
                return;
            case 182:
                readLoginReply();
                return;
            case 183:
                readAuthChallenge();
                return;
            case 184:
                readSignupReply();
                return;
            case 185:
                readChatMessage();
                return;
            case 186:
                readGameEvent();
                return;
            case 189:
                readDialogText();
                return;
            case 190:
                readTextWithSuffix();
                return;
            case 191:
                readChoiceText();
                return;
            case 192:
                readNamedText();
                return;
            case 193:
                addTextMessage();
                return;
            case 194:
                addLinkMessage();
                return;
            case 195:
                addRawMessage();
                return;
            case 196:
                removeParam();
                return;
            case 197:
                addMessageA();
                return;
            case 198:
                addOptionMessage();
                return;
            case 199:
                readEntries();
                return;
            case 200:
                readParams();
                return;
            case 201:
                beginScript();
                return;
            case 202:
                endWait();
                return;
            case 203:
                restoreSlot();
                return;
            case 204:
                beginPause();
                return;
            case 205:
                finishBlock();
                return;
            case 206:
                finishStep();
                return;
            case 207:
                readMoveEvents();
                return;
            case 209:
                receiveItemList();
                return;
            case 210:
                receiveLogin();
                return;
            case 211:
                receiveLoginResult();
                return;
            case 212:
                toggleFlag();
                return;
            case 213:
                readInSession();
                return;
            case 215:
                sendLogout();
                return;
            case 217:
                readMapInfo();
                return;
            case 218:
                readExtraTable();
                return;
            case 219:
                readSlotUpdate();
                return;
            case 220:
                readActorUpdate();
                return;
            case 221:
                addTitleMessage();
                return;
            case 223:
                readEntities();
                return;
            case 225:
                callback.onPurchaseResult();
                return;
            case 226:
                callback.onTransferResult();
                return;
            case 227:
                callback.onLinkResult();
                return;
            case 228:
                callback.onBindResult();
                return;
            case 229:
                readSelection();
                return;
            case 230:
                readStatus2();
                return;
            case 231:
                readSelectionOnly();
                return;
            case 232:
                addCountMessage();
                return;
            case 233:
                readEndMessage();
                return;
            case 234:
                readStatusDetail();
                return;
            case 235:
                readSelectionWithOp();
                return;
            case 236:
                readSelectionAndJump();
                return;
            case 237:
                readItemMessage();
                return;
            case 238:
                readItemNames();
                return;
            case 239:
                readAccountInfo();
                return;
            case 240:
                readCommandResult();
                return;
            case 241:
                readTarget();
                return;
            case 242:
                readStatus3();
                return;
            case 243:
                readEntityMove();
                return;
            case 244:
                readWrappedText();
                return;
            case 245:
                readItems2();
                return;
            case 247:
                loadEntries();
                return;
            case 248:
                readPlayerLevel();
                return;
            case 249:
                readItemIdNames();
                return;
            case 250:
                readRemoveReply();
                return;
            case 252:
                callback.onDetailsReceived();
                return;
            case 254:
                callback.onUnlockResult();
                return;
            case 255:
                readUnitUpdate();
                return;
            case 259:
                callback.onEntryUpdate();
                return;
            case 262:
                readItemDetailsReply();
                return;
            case 263:
                applyDialog();
                return;
            case 264:
                handleBatchReply();
                return;
            case 265:
                handleActionResult();
                return;
            case 266:
                handleOutfitUpdate();
                return;
            case 267:
                handleItemUpdate();
                return;
            case 268:
                readGroupIndex();
                return;
            case 269:
                readTiming();
                return;
            case 270:
                readArrays();
                return;
            case 271:
                readRoomInfo();
                return;
            case 272:
                readFlag();
                return;
            case 273:
                readRegisterReply();
                return;
            case 274:
                readMethodTable((byte) 1);
                return;
            case 275:
                loadSortedTable();
                return;
            case 276:
                callback.onSaveResult();
                return;
            case 277:
                readItemList2();
                return;
            case 278:
                readRoomError();
                return;
            case 279:
                readStageList();
                return;
            case 280:
                readGameTime();
                return;
            case 281:
                readExpUpdate();
                return;
            case 282:
                readAttackUpdate();
                return;
            case 283:
                readDefenseUpdate();
                return;
            case 284:
                readSpeedUpdate();
                return;
            case 285:
                readPlayerStats();
                return;
            case 286:
                readBankList();
                return;
            case 287:
                handleResponse();
                return;
            case 288:
                readMusicEntry();
                return;
            case 289:
                readToken();
                return;
            case 290:
                readPrompt();
                return;
            case 292:
                readCalendar();
                return;
            case 293:
                readTimeout();
                return;
            case 294:
                readPaymentResult();
                return;
            case 295:
                readAction();
                return;
            case 296:
                callback.onRepairResult();
                return;
            case 297:
                readPageTable();
                return;
            case 298:
                GameConfig.deviceId = reader.readString();
                DeviceSync.onDeviceIdReceived();
                return;
            case 299:
                readPassword();
                return;
            case 304:
                readSpriteEntry();
                return;
            case 306:
                readAnimEntry();
                return;
            case 307:
                readMethodTable((byte) 3);
                return;
            case 308:
                readLevelEntry();
                return;
            case 309:
                readMessageEntry();
                return;
            case 310:
                readSoundEntry();
                return;
            case 311:
                readDialogEntry();
                return;
            case 312:
                readEventEntry();
                return;
            case 313:
                readItemEntry2();
                return;
            case 315:
                resetSlotStates();
                return;
            case 316:
                applyEntityUpdate();
                return;
            case 318: {
                Message2 message;
                (message = new Message2()).text = reader.readString();
                message.opcode = 318;
                message.value = reader.readLong();
                messages.addElement(message);
                return;
            }
            case 323:
                handleRemotePlayer();
                return;
            case 324:
                handleEntityStyle();
                return;
            case 325:
                handleBattleInfo();
                return;
            case 326:
                applyResponse();
                return;
            case 329:
                handleOptionList();
                return;
            case 330:
                revive();
                return;
            case 332:
                handleConfirm();
                return;
            case 333:
                handleApplyResult();
                return;
            case 334:
                handlePlaySound();
                return;
            case 336:
                handleMail();
                return;
            case 337:
                readPendingMessage();
                return;
            case 340:
                handleSwitches();
                return;
            case 341:
                applyModeCommand();
                return;
            case 343:
                handleServerFlag();
                return;
            case 344:
                handleFlagReply();
                return;
            case 345: {
                setState(MODE_IDLE);
                Message2 message;
                (message = new Message2()).text = reader.readString();
                message.opcode = 345;
                messages.addElement(message);
                return;
            }
            case 346:
                readSceneHeader();
                return;
            case 347:
                removeSelected();
                return;
            case 348:
                applyItemAction();
                return;
            case 349:
                applyEntityState(currentEntity, 3);
                return;
            case 363:
                handleStringCommand();
                return;
            case 364:
                handleItemGroup();
                return;
            case 365:
                handlePanel();
                return;
            case 366:
                handleOptions();
                return;
            case 367:
                handleQueryResult();
                return;
            case 368:
                handleQueryAction();
                return;
            case 369:
                handleReward();
                return;
            case 370:
                handleList();
                return;
            case 371:
                handleExchange();
                return;
            case 372:
                handlePropertyUpdate();
                return;
            case 374:
                handleInvite();
                return;
            case 375:
                handleTrade();
                return;
            case 376:
                handleNotice();
                return;
            case 377:
                handleAnnouncement();
                return;
            case 378:
                handleRanking();
                return;
            case 379:
                readNamedValues();
                return;
            case 380:
                handleSelection();
                return;
            case 382:
                loadHeader();
                return;
            case 383:
                readExtraValue();
                return;
            case 384:
                readBlockHeader();
                return;
            case 385:
                handleCodeResult();
                return;
            case 386:
                showBusyNotice();
                return;
            case 387:
                readSlotInit();
                return;
            case 388:
                updateSlotFrame();
                return;
            case 389:
                handleStatus();
                return;
            case 395:
            case 396:
            default:
        }
    }

    /**
     * Always reads kind, text and flag in that order, whatever the kind, so the stream stays
     * aligned. Kinds other than 0 and 1 still replace text but leave canvas.state unchanged.
     */
    private void applyModeCommand() {
        setState(MODE_IDLE);
        byte kind = reader.readByte();
        text = reader.readString();
        byte flag = reader.readByte();
        if (kind == 1) {
            canvas.state = 3;
            return;
        }
        if (kind == 0) {
            canvas.state = 2;
            if (flag == 1) {
                applyEntityState(currentEntity, 3);
            }
        }
    }

    /**
     * Layout: column, count, then count pairs of a slot index and a record. allocateSlots must run
     * before the records so that slots2 is sized by column.
     */
    private void readSlotTable() {
        column = reader.readByte();
        colIndex = reader.readByte();
        allocateSlots(column);
        // A negative count gives an empty array and skips the loop instead of throwing.
        short[] values = new short[colIndex > 0 ? colIndex : 0];
        for (byte index = 0; index < colIndex; index++) {
            byte slotIndex = reader.readByte();
            // The record is read even when its index is out of range, so later bytes stay aligned.
            // Such a record is dropped from slots2, but its id still reaches applyMagicEffect.
            Skill record = readSlotRecord();
            if (slotIndex >= 0 && slotIndex < slots2.length) {
                slots2[slotIndex] = record;
            }
            values[index] = record.power;
        }
        applyMagicEffect(values);
    }

    /**
     * Reply to sendSelect under opcode 326. The mode returns to idle before the kind is read. Kind
     * 0 carries an error text, kind 1 a slot table and kind 2 a text to queue. Any other kind
     * reads nothing more.
     */
    private void applyResponse() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            canvas.state = 2;
            text = reader.readString();
            return;
        }
        if (kind == 1) {
            readSlotTable();
            canvas.state = 0;
            canvas.updateCountLabel();
            canvas.highlightLastItem();
            return;
        }
        if (kind == 2) {
            queueText(reader.readString());
            canvas.state = 0;
        }
    }

    /**
     * Switches to MODE_SEND before sending. The mode goes back to MODE_IDLE only when a 326 reply
     * reaches applyResponse.
     */
    public final void sendSelect(byte selection) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(selection);
        connection.send(326, writer.toByteArray());
    }

    // Runs one game tick: connection timeouts, incoming packets and queued work.
    public final void update() {
        if (hasResource) {
            sendUserInfo();
        }
        // The tick counter wraps from 16777215 (0xFFFFFF) back to 0, so it always fits in 24 bits.
        if (currentTime == 16777215) {
            currentTime = 0;
        } else {
            currentTime++;
        }
        // Timeout checks run only while actionFlag is positive and Connection.timeoutCheck is set.
        // A connection that is neither connected nor ready stops the loop at once.
        if (actionFlag > 0 && SocketClient.connectEnabled) {
            if (connection.state != SocketClient.STATE_CONNECTED && connection.state != SocketClient.STATE_READY) {
                running = false;
                return;
            }
            // Times are in milliseconds. After 70000 ms without an update to elapsedTime the loop
            // stops. After 40000 ms the connection is only marked unresponsive.
            if (GuiUtil.currentTimeMillis() - elapsedTime >= 70000L) {
                running = false;
                return;
            }
            if (GuiUtil.currentTimeMillis() - elapsedTime >= 40000L) {
                SocketClient.connected = false;
            }
        }
        // Packets are applied before world.update, so state changes from this tick's packets are
        // part of the same world step.
        drainCommands();
        world.update();
        // A target that died during world.update is dropped here, before the slot logic below can
        // act on it.
        if (currentEntity != null && currentEntity.target != null && !currentEntity.target.alive) {
            currentEntity.target = null;
        }
        advanceLine();
        tickSlots();
        // The status request is sent once, on the tick the counter reaches targetTicks. For
        // example, with targetTicks 1000 and 60 ms frames starting from 1, after 17 frames the
        // count is 1021, which is clamped to 1000 and triggers the send. With both values at 1
        // nothing happens until targetTicks is raised.
        if (currentTicks < targetTicks) {
            currentTicks += GameScreen.frameTimeMs;
            if (currentTicks >= targetTicks) {
                currentTicks = targetTicks;
                sendStatusRequest();
            }
        }
        processSlots();
        // At most one inbox message moves to messages per tick, and only while actionFlag is 10.
        if (actionFlag == 10 && inbox.size() > 0) {
            messages.addElement((Message2) inbox.elementAt(0));
            inbox.removeElementAt(0);
        }
        RecordCache.flushPending();
        applyFirstEffect();
        flushIfReady();
        updateQueues();
        // Runs last so that its check sees this tick's message queues, including the message just
        // moved from the inbox.
        dispatchPending();
    }

    /**
     * Only slots whose kind is 0 are treated as Clock. Any other kind must not reach the cast.
     */
    private void clearSlots() {
        int changed = 0;
        for (byte index = 0; index < slots.length; index++) {
            if (getSlotKind(index) == 0) {
                Clock slot = (Clock) slots[index];
                // The active slot is shut down once its charges reach 0. The held effect is
                // applied once and then cleared, so it cannot be applied twice.
                if (activeSlot2 == index && slot.charges == 0) {
                    slot.activeState = 0;
                    activeSlot2 = -1;
                    if (effect != null) {
                        currentEntity.applyEffect(effect);
                        effect = null;
                    }
                    currentEntity.setAction((byte) 0);
                    currentEntity.setState((byte) 0, currentEntity.facing);
                }
                // Every running slot has its progress reset. The entity's action and animation are
                // reset once, after the loop, if any slot changed.
                if (slot.activeState == 1) {
                    slot.progress = 0;
                    slot.activeState = 0;
                    changed = 1;
                }
            }
        }
        if (changed != 0) {
            currentEntity.setAction((byte) 0);
            currentEntity.setState((byte) 0, currentEntity.facing);
        }
        // The active slot is cleared even if its charges remained, and any effect still held is
        // applied here.
        activeSlot2 = -1;
        if (effect != null) {
            currentEntity.applyEffect(effect);
            effect = null;
        }
    }

    /**
     * Refills the shared clock and every kind-0 slot to its full duration and marks each slot
     * inactive. Progress is left unchanged.
     */
    private void resetSlotTimers() {
        int count = 0;
        clock.elapsed = clock.duration;
        for (byte index = 0; index < slots.length; index++) {
            if (getSlotKind(index) == 0) {
                Clock slot;
                (slot = (Clock) slots[index]).elapsed = slot.duration;
                slot.activeState = 0;
            }
        }
    }

    // Handlers for packets received from the server (entry lists, dialogs, slot and actor updates,
    // shop, trade and task results) and the state they update.

    // Advances the global and per-slot cooldown and cast timers by one frame.
	private void tickSlots() {
        byte i;
        Clock timer;
        // The global counter rises by one per frame and stops at 20.
        if (cooldown < 20) {
            cooldown++;
        }
        int tmp = 0;
        if (clock.elapsed < clock.duration) {
            clock.elapsed += GameScreen.frameTimeMs;
            if (clock.elapsed >= clock.duration) {
                clock.elapsed = clock.duration;
            }
        }
        // Only kind-0 slots are Clock timers, so other kinds are skipped before the cast.
        for (i = 0; i < slots.length; i++) {
            if (getSlotKind(i) != 0) {
                continue;
            }
            timer = (Clock) slots[i];
            // A slot with a cast time of 0 ends as soon as it is active. Its status effect is
            // removed, and the entity goes back to action 0 and animation 0 in its current facing.
            if (activeSlot2 == i && timer.castTime == 0) {
                timer.state = 0;
                activeSlot2 = -1;
                if (effect != null) {
                    currentEntity.removeStatus(effect);
                    effect = null;
                }
                currentEntity.setAction((byte) 0);
                currentEntity.setState((byte) 0, currentEntity.facing);
            }
            if (timer.state == 1) {
                // castElapsed is clamped so it never passes castTime. For example, with castTime
                // 1000 and 60 ms frames, frame 17 reaches 1020, which is stored as 1000.
                if (timer.castElapsed < timer.castTime) {
                    timer.castElapsed += GameScreen.frameTimeMs;
                    if (timer.castElapsed >= timer.castTime) {
                        timer.castElapsed = timer.castTime;
                    }
                }
                // A finished cast clears the active slot and all slots, sets state 2, then calls
                // tryMove for this slot.
                if (timer.castElapsed >= timer.castTime) {
                    activeSlot2 = -1;
                    clearSlots();
                    timer.state = 2;
                    tryMove((byte) i, false);
                }
            } else if (timer.elapsed < timer.duration) {
                timer.elapsed += GameScreen.frameTimeMs;
                if (timer.elapsed >= timer.duration) {
                    timer.elapsed = timer.duration;
                }
                if (timer.elapsed >= timer.duration) {
                    timer.state = 0;
                }
            }
        }
    }

    public final void resetState() {
        leaveScene();
        activeSlot2 = -1;
        if (effect != null) {
            currentEntity.removeStatus(effect);
            effect = null;
        }
        for (byte i = 0; i < slots.length; i++) {
            if (getSlotKind(i) != 0) {
                continue;
            }
            Clock timer = (Clock) slots[i];
            // Only casts in progress are cancelled, and cooldown progress is kept.
            if (timer.state == 1) {
                timer.castElapsed = 0;
                timer.state = 0;
            }
        }
    }

    private void addTitleMessage() {
        String text = reader.readString();
        Message2 msg;
        (msg = new Message2()).text = text;
        titleLabel = new DataSource(text, 0xffffff, (short) 210);
        msg.kind = 221;
        messages.addElement(msg);
    }

    public final int getValue(int index) {
        return ((Entry) entries2.elementAt(index)).value;
    }

    public final String getName(int index) {
        return ((Entry) entries2.elementAt(index)).name;
    }

    public final int getSlot(int index) {
        return ((Entry) entries2.elementAt(index)).slot;
    }

    public final int getLevel(int index) {
        return ((Entry) entries2.elementAt(index)).level;
    }

    private void loadEntries() {
        String detail;
        Entry entry;
        int i;
        header = "";
        entries2 = new Vector();
        setState(MODE_IDLE);
        String text = reader.readString();
        byte count;
        GameScreen.FLAG_DEFAULT = count = reader.readByte();
        // A count of 1 means a single item with a duration and a detail text, and text becomes the
        // header. Any other count is a list of that many entries captioned by text. A count of 0
        // reaches buildInfoLines as kind 0, the single-item layout.
        if (count == 1) {
            durationMs = reader.readLong();
            detail = reader.readString();
            header = text;
            buildInfoLines(0, detail, null);
        } else {
            // Fields are read in packet order, and a different order would misread every later
            // field of this packet.
            for (i = 0; i < count; i++) {
                (entry = new Entry()).slot = reader.readByte();
                entry.value = reader.readInt();
                entry.name = reader.readString();
                entry.amount = reader.readShort();
                entry.level = reader.readShort();
                entries2.addElement(entry);
            }
            buildInfoLines(entries2.size(), text, entries2);
        }
        setState(MODE_IDLE);
        ready = true;
    }

    private void buildInfoLines(int kind, String text, Vector entries) {
        // lineLimit starts at 6 for every call. It drops by one for each empty text or header and
        // rises by one when an effect count line is shown. It is static, so all instances see the
        // last value set.
        lineLimit = 6;
        busy = false;
        confirmed = false;
        coords = new int[1][2];
        coords[0][0] = itemPrice;
        coords[0][1] = 0;
        // In the single-item layout the text takes prefix 912 and the header takes prefix 913.
        // List layouts give the text prefix 913. An empty text or header gets no prefix and lowers
        // lineLimit.
        if (kind == 0) {
            if (!text.equals("")) {
                text = new StringBuffer().append(Strings.get((byte) 1, 912)).append(text).toString();
            } else {
                lineLimit--;
            }
            if (!header.equals("")) {
                header = new StringBuffer().append(Strings.get((byte) 1, 913)).append(header).toString();
            } else {
                lineLimit--;
            }
        } else if (!text.equals("")) {
            text = new StringBuffer().append(Strings.get((byte) 1, 913)).append(text).toString();
        } else {
            lineLimit--;
        }
        String[] lines = GuiUtil.splitString(text, "\n");
        Vector rows;
        (rows =  new Vector()).addElement(itemName);
        rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 914)).append(baseSize).toString());
        rows.addElement(new StringBuffer().append(centered ? confirmed ? GameConfig.caption159 : GameConfig.caption160 : GameConfig.caption1740).append(GameConfig.caption1741).toString());
        rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 915)).append(GameScreen.tooltipText).toString());
        if (kind == 0) {
            if (durationMs > 0) {
                // durationMs is shown in whole seconds, so 90500 ms passes 90 to formatTime.
                rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 1059)).append(GuiUtil.formatSeconds((int) (durationMs / 1000))).toString());
            }
            String[] extraLines;
            if ((extraLines = GuiUtil.splitString(header, "\n")) != null) {
                for (int k = 0; k < extraLines.length; k++) {
                    rows.addElement(extraLines[k]);
                }
            }
        }
        // pendingCount selects the effects entry. A count of 1 or more adds a line and raises
        // lineLimit.
        if (effects2[pendingCount].count >= 1) {
            lineLimit++;
            rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 916)).append(effects2[pendingCount].count).toString());
        }
        if (lines != null) {
            for (int k = 0; k < lines.length; k++) {
                rows.addElement(lines[k]);
            }
        }
        if (kind > 1) {
            rows.addElement(Strings.get((byte) 1, 917));
            for (int k = 0; k < entries.size(); k++) {
                rows.addElement(new StringBuffer().append(((Entry) entries.elementAt(k)).name).append("x").append(((Entry) entries.elementAt(k)).amount).toString());
            }
        }
        initFlags((byte) 1);
        byte rowCount;
        String[] rowTexts = new String[rowCount = (byte) rows.size()];
        for (byte idx = 0; idx < rowCount; idx++) {
            rowTexts[idx] = (String) rows.elementAt(idx);
        }
        dataBlocks = new byte[1][rowCount];
        // Each byte styles the row with the same index. Row 1, the price line, is 0 when gold
        // covers baseSize and 1 otherwise. Rows 0 to 3 are always added, so writes to indexes 1 to
        // 3 are in range.
        dataBlocks[0][1] = ((PlayerState) currentEntity).gold >= baseSize ? (byte) 0 : (byte) 1;
        dataBlocks[0][2] = 2;
        dataBlocks[0][3] = 2;
        if (effects2[pendingCount].count >= 1) {
            dataBlocks[0][4] = 2;
        }
        if (kind > 1) {
            // With one text line and no effect line, the list heading lands on row 5, so lineLimit
            // is 6. Row 5 then gets style 2, and rows 6 onward, the "name x amount" lines, get
            // style 4.
            dataBlocks[0][lineLimit - 1] = 2;
            for (int col = lineLimit; col < rowCount; col++) {
                dataBlocks[0][col] = 4;
            }
            if (effects2[pendingCount].count >= 1) {
                dataBlocks[0][5] = 0;
                dataBlocks[0][6] = 2;
            }
        } else if (durationMs > 0) {
            dataBlocks[0][4] = 2;
            if (rowCount >= 7) {
                for (int k = 7; k < rowCount; k++) {
                    dataBlocks[0][k] = 4;
                }
            }
        } else if (rowCount >= 6) {
            for (int k = 6; k < rowCount; k++) {
                dataBlocks[0][k] = 4;
            }
        }
        columns = new String[1][];
        columns[0] = GuiUtil.concatArrays(rowTexts, null);
        // For n rows lastIndex is n-1.
        lastIndex = (byte) (rowTexts.length - 1);
        GameScreen.detailIndex = 0;
    }

    /**
     * Saves the info panel so that restoreState can bring back this exact layout. aimDirection,
     * aimAngle and aimPower hold lastIndex, FLAG_DEFAULT and detailIndex here.
     */
    public final void backupState() {
        savedLayout = dataBlocks;
        savedLines = columns;
        savedCoords = coords;
        specialAction = lastIndex;
        aimX = GameScreen.FLAG_DEFAULT;
        aimPower = GameScreen.detailIndex;
        queue = entries2;
        displayText2 = GameScreen.tooltipText;
    }

    public final void restoreState() {
        dataBlocks = savedLayout;
        columns = savedLines;
        lastIndex = specialAction;
        GameScreen.FLAG_DEFAULT = aimX;
        GameScreen.detailIndex = aimPower;
        entries2 = queue;
        GameScreen.tooltipText = displayText2;
        initFlags((byte) 1);
        coords = savedCoords;
    }

    /**
     * entries2 becomes null here, so getValue, getName, getSlot and getLevel throw until
     * loadEntries runs again.
     */
    public final void clearBackup() {
        queue = null;
        entries2 = null;
        savedLayout = (byte[][]) null;
        savedLines = (String[][]) null;
        GameScreen.FLAG_DEFAULT = 0;
    }

    private void readStageList() {
        byte result;
        setState(MODE_IDLE);
        // Only result 1 rebuilds the lists, with the item name followed by the server text, and
        // points lastIndex at the last group. Other results queue string 1239.
        if ((result = reader.readByte()) == 1) {
            groups.removeAllElements();
            choices.removeAllElements();
            addLine(itemName, GameConfig.rarityColors[0]);
            addLine(reader.readString(), GameConfig.rarityColors[4]);
            ready = true;
            lastIndex = (byte) (groups.size() - 1);
            return;
        }
        queueText(Strings.get((byte) 1, 1239));
    }

    private void readSlotUpdate() {
        int id = reader.readInt();
        byte slotKind = reader.readByte();
        // Coordinates are unsigned bytes in the range 0 to 255, so a raw -1 becomes 255.
        short x = (short) (reader.readByte() & 0xff);
        short y = (short) (reader.readByte() & 0xff);
        world.updateObject(id, slotKind, x, y);
    }

    private void readActorUpdate() {
        String key = String.valueOf(reader.readInt());
        byte type = reader.readByte();
        // Same unsigned 0 to 255 range as in readSlotUpdate.
        short x = (short) (reader.readByte() & 0xff);
        short y = (short) (reader.readByte() & 0xff);
        byte facing = reader.readByte();
        Frame actor = null;
        // The key is the id in decimal. Type 2 is looked up in npcMap and type 3 in playerMap. Any
        // other type, or a key not found, gets a fresh actor from ResourceManager.
        if (type == 2) {
            actor = (Frame) world.npcMap.get(key);
        } else if (type == 3) {
            actor = (Frame) world.playerMap.get(key);
        }
        if (actor == null) {
            actor = (Frame) RecordCache.createPoolObject((byte) 12);
        }
        actor.title = String.valueOf(key);
        actor.kind = type;
        actor.offsetX = x;
        actor.offsetY = y;
        actor.flags = facing;
        // Only type 2 reads a trailing byte block after the facing byte.
        if (type == 2) {
            actor.setData(readBytes());
        }
        world.addActor(actor);
    }

    private void readMapInfo() {
        pendingOp = 217;
        GameConfig.notice = reader.readString();
        GameConfig.websiteUrl = reader.readString();
        connection.close2();
        GameConfig.currentMenu.stop();
        setState(MODE_WAIT);
    }

    // Low nibble: attribute flags; high nibble: display mode.
    private void readLayerFlags() {
        byte packed = reader.readByte();
        attrFlags = (byte) (packed & 0xf);
        // The shift is signed, so a set high bit gives a negative mode. For example, 0x23 gives
        // flags 3 and mode 2, while 0xA0 gives flags 0 and mode -6.
        RecordCache.displayMode = (byte) (packed >> 4);
        if (RecordCache.displayMode == 2 || RecordCache.displayMode == 3) {
            canvas.startTime = GuiUtil.currentTimeMillis();
        }
        sendMove();
    }

    private void readMode() {
        setState(reader.readByte());
    }

    private void readDialog() {
        byte mode = reader.readByte();
        String text = reader.readString();
        // Mode 0 queues the text, and mode 1 opens a type-7 popup with an empty title. Other modes
        // consume the text and show nothing.
        if (mode == 0) {
            queueText(text);
            return;
        }
        if (mode == 1) {
            Blit blit;
            (blit = new Blit()).type = 7;
            blit.title = "";
            blit.setStyle(0);
            blit.setText(text);
            addHistory(blit);
        }
    }

    private void readSlotFlags() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            GameConfig.setSlotEnabled(reader.readByte(), reader.readByte(), reader.readBoolean());
        }
        // Entry (0,0) is then set from the local Connection2.enabled, overriding whatever the list
        // sent for it.
        GameConfig.setSlotEnabled((byte) 0, (byte) 0, MidiPlayer.enabled);
    }

    private void readConfirm() {
        setState(MODE_IDLE);
        // The flag is read before the branch, so it is consumed even when slot (0,0) ignores it.
        boolean flag = reader.readBoolean();
        // Slot (0,0) ignores the flag and toggles Connection2.enabled based on its currently shown
        // state. Switching on also calls playMusicTrack. The network connection is stopped either
        // way.
        if (baseX == 0 && 0 == baseY) {
            if (GameConfig.enabledGrid[0][0]) {
                MidiPlayer.enabled = false;
                GameConfig.currentMenu.stop();
            } else {
                MidiPlayer.enabled = true;
                GameConfig.currentMenu.stop();
                playMusicTrack();
            }
            GameConfig.setSlotEnabled((byte) 0, (byte) 0, MidiPlayer.enabled);
        } else {
            GameConfig.setSlotEnabled(baseX, baseY, flag);
        }
        if (canvas.menu == null) {
            return;
        }
        TextInputItem actionCell;
        TableView listPanel;
        ScrollingLabel[] rows = (listPanel = (TableView) (actionCell = (TextInputItem) canvas.menu.getElement(baseX)).content.getElement(actionCell.content.activeId)).getRow(baseY);
        int[] colors = {0xffffff};
        rows[1].setup(null, colors, new String[]{GameConfig.slotLabels[baseX][baseY][1]}, null, null, -1, null, true);
    }

    private void readResult() {
        ItemInfo info;
        byte result;
        String outcome;
        if ((result = reader.readByte()) == 0) {
            byte category = reader.readByte();
            int id = reader.readInt();
            String name = reader.readString();
            byte kindValue = reader.readByte();
            byte slotValue = reader.readByte();
            byte levelValue = reader.readByte();
            if (category == 0) {
                outcome = Strings.get((byte) 1, 923);
                if (actionFlag == 30 && subState == 13) {
                    (info = new ItemInfo()).id = id;
                    info.name = name;
                    info.kind = kindValue;
                    info.level = levelValue;
                    info.slot = slotValue;
                    // Without an overlay this returns before the result message below is queued.
                    if (canvas.overlay == null) {
                        return;
                    }
                    TableView listPanel = (TableView) canvas.overlay.getElement((byte) 1);
                    ScrollingLabel[] rows = canvas.buildListItems(listPanel, info, subState);
                    // An entry with a nonzero level goes before the first kind-0 entry whose level
                    // is 0 or 1. It is appended when no kind-0 entry exists. A zero level always
                    // appends.
                    if (info.level != 0) {
                        short matchCount = 0;
                        short listSize = (short) events.size();
                        for (short i = 0; i < listSize; i++) {
                            ItemInfo other;
                            if ((other = (ItemInfo) events.elementAt(i)).kind == 0) {
                                matchCount++;
                                if (other.level == 0) {
                                    // events and listPanel rows stay index-parallel, so both
                                    // receive the new entry at the same position i.
                                    events.insertElementAt(info, i);
                                    listPanel.insertRow(rows, i);
                                    break;
                                }
                                if (other.level == 1) {
                                    events.insertElementAt(info, i);
                                    listPanel.insertRow(rows, i);
                                    break;
                                }
                            }
                        }
                        if (matchCount == 0) {
                            events.addElement(info);
                            listPanel.addRow(rows);
                        }
                    } else {
                        events.addElement(info);
                        listPanel.addRow(rows);
                    }
                }
            } else {
                outcome = Strings.get((byte) 1, 924);
            }
            queueText(new StringBuffer().append(Strings.get((byte) 1, 925)).append(outcome).append(Strings.get((byte) 1, 939)).append(name).toString());
            return;
        }
        // Codes other than 0 and -1 to -6 queue no message.
        if (result == -1) {
            queueText(Strings.get((byte) 1, 918));
            return;
        } else if (result == -2) {
            queueText(Strings.get((byte) 1, 928));
            return;
        } else if (result == -3) {
            queueText(Strings.get((byte) 1, 919));
            return;
        } else if (result == -4) {
            queueText(Strings.get((byte) 1, 920));
            return;
        } else if (result == -5) {
            queueText(Strings.get((byte) 1, 921));
            return;
        } else if (result == -6) {
            queueText(Strings.get((byte) 1, 922));
        }
    }

    private void readTradeResult() {
        try {
            byte result;
            String outcome;
            if ((result = reader.readByte()) == 0) {
                byte category = reader.readByte();
                int id = reader.readInt();
                String name = reader.readString();
                if (category == 0) {
                    outcome = Strings.get((byte) 1, 923);
                    if (actionFlag == 30 && subState == GameScreen.defaultLevel) {
                        ItemInfo info;
                        (info = new ItemInfo()).id = id;
                        info.name = name;
                        info.kind = 1;
                        info.level = reader.readByte();
                        events.addElement(info);
                        if (canvas.menu == null) {
                            return;
                        }
                        TableView listPanel = (TableView) canvas.overlay.getElement((byte) 1);
                        listPanel.addRow(canvas.buildListItems(listPanel, info, GameScreen.defaultLevel));
                    } else {
                        // In category 0 the level byte is consumed even when no entry is added.
                        reader.readByte();
                    }
                } else {
                    outcome = Strings.get((byte) 1, 924);
                }
                queueText(new StringBuffer().append(Strings.get((byte) 1, 925)).append(outcome).append(Strings.get((byte) 1, 926)).append(name).toString());
            } else if (result == -1) {
                queueText(Strings.get((byte) 1, 927));
            } else if (result == -2) {
                queueText(Strings.get((byte) 1, 928));
            } else if (result == -3) {
                queueText(Strings.get((byte) 1, 929));
            } else if (result == -4) {
                queueText(Strings.get((byte) 1, 930));
            } else if (result == -5) {
                queueText(Strings.get((byte) 1, 931));
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final boolean sendRequest(byte kindCode, int value, String text) {
        setState(MODE_SEND);
        // writer is reused for every request, and reset drops the previous request's bytes.
        writer.reset();
        writer.write(kindCode);
        // Kind 2 appends text and kind 3 appends value. Every other kind, 1 included, sends only
        // the kind byte.
        if (kindCode != 1) {
            if (kindCode == 2) {
                writer.write(text);
            } else if (kindCode == 3) {
                writer.write(value);
            }
        }
        // text is kept so that readTaskResult can use it as the entry name and in its reply
        // messages.
        lastMessage = text;
        return connection.send(52, writer.toByteArray());
    }

    private void readTaskResult() {
        try {
            byte result;
            setState(MODE_IDLE);
            if ((result = reader.readByte()) == 1) {
                byte sub;
                if ((sub = reader.readByte()) == 1) {
                    queueText(Strings.get((byte) 1, 932));
                    canvas.clearItems();
                    canvas.state = 1;
                    return;
                } else if (sub == 2) {
                    int id = reader.readInt();
                    byte level = reader.readByte();
                    // Sub-result 2 adds an entry only when actionFlag is 30 and subState is 126.
                    // The confirmation is queued in other states too, but not when the overlay is
                    // missing.
                    if (actionFlag == 30 && subState == 126) {
                        ItemInfo info;
                        (info = new ItemInfo()).id = id;
                        info.name = lastMessage;
                        info.level = level;
                        events.addElement(info);
                        if (canvas.overlay == null) {
                            return;
                        }
                        TableView listPanel = canvas.getRowGroup((byte) 126);
                        listPanel.addRow(canvas.buildListItems(listPanel, info, (byte) 126));
                    }
                    queueText(new StringBuffer().append(Strings.get((byte) 1, 933)).append(lastMessage).append("。").toString());
                    return;
                } else if (sub == 3) {
                    queueText(new StringBuffer().append(Strings.get((byte) 1, 934)).append(lastMessage).toString());
                    canvas.removeCurrentItem();
                }
                return;
            } else if (result == 0) {
                queueText(reader.readString());
                return;
            } else if (result == -1) {
                queueText(Strings.get((byte) 1, 935));
                return;
            } else if (result == -2) {
                queueText(Strings.get((byte) 1, 936));
                return;
            } else if (result == -3) {
                queueText(Strings.get((byte) 1, 937));
                return;
            } else if (result >= -8 && result <= -4) {
                String suffix = "";
                if (result == -4) {
                    suffix = Strings.get((byte) 1, 938);
                } else if (result == -5) {
                    suffix = Strings.get((byte) 1, 939);
                } else if (result == -6) {
                    suffix = Strings.get((byte) 1, 940);
                } else if (result == -7) {
                    suffix = Strings.get((byte) 1, 941);
                } else if (result == -8) {
                    suffix = Strings.get((byte) 1, 942);
                }
                queueText(new StringBuffer().append(Strings.get((byte) 1, 943)).append(suffix).append(Strings.get((byte) 1, 944)).toString());
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void clearArrays() {
        names = null;
        ids2 = null;
        kinds = null;
        flags = null;
        ids = null;
    }

    public final void allocArrays(byte count) {
        // A count of 0 or less leaves the previous arrays in place, null or not.
        if (count > 0) {
            names = new String[count];
            ids2 = new short[count];
            kinds = new byte[count];
            flags = new byte[count];
            ids = new int[count];
        }
    }

    public final void clearEntries() {
        events.removeAllElements();
    }

    private void readList() {
        setState(MODE_WAIT);
        clearEntries();
        currentEntity.listType = reader.readByte();
        byte count = reader.readByte();
        byte pageSize;
        // A page size of 0 or less is stored as 1.
        if ((pageSize = reader.readByte()) <= 0) {
            pageSize = 1;
        }
        canvas.pageCount = pageSize;
        if (events.size() != 0) {
            clearEntries();
        }
        // The placeholder from createDefaultEvent is put first only when cursor2 is 0 and the
        // canvas is not dirty.
        if (canvas.cursor2 == 0 && !canvas.dirty) {
            ItemInfo info = createDefaultEvent();
            events.addElement(info);
        }
        for (byte idx = 0; idx < count; idx++) {
            ItemInfo info;
            (info = new ItemInfo()).id = reader.readInt();
            info.name = reader.readString();
            info.kind = reader.readByte();
            info.slot = reader.readByte();
            info.level = reader.readByte();
            events.addElement(info);
        }
    }

    private ItemInfo createDefaultEvent() {
        ItemInfo info;
        (info = new ItemInfo()).name = Strings.get((byte) 1, 946);
        info.level = 1;
        info.id = 0;
        info.kind = 5;
        info.slot = -1;
        return info;
    }

    /**
     * One row of the list read by loadEntries, with fields in packet order.
     */
    private static class Entry {
        byte slot;
        int value;
        String name;
        short amount;
        short level;
    }

    private void readItemInfos() {
        try {
            this.setState(MODE_WAIT);
            this.clearEntries();
            byte b = this.reader.readByte();
            byte b2;
            if ((b2 = this.reader.readByte()) <= 0) {
                b2 = 1;
            }
            this.canvas.pageCount = b2;
            if (b > 0) {
                for (byte b3 = 0; b3 < b; ++b3) {
                    ItemInfo itemInfo;
                    (itemInfo = new ItemInfo()).id = this.reader.readInt();
                    itemInfo.name = this.reader.readString();
                    itemInfo.kind = 1;
                    itemInfo.level = this.reader.readByte();
                    this.events.addElement(itemInfo);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final boolean sendPair(byte b, byte b2) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(b);
        this.writer.write(b2);
        return this.connection.send(51, this.writer.toByteArray());
    }

    private void readItemList() {
        try {
            this.setState(MODE_WAIT);
            this.clearEntries();
            byte b = this.reader.readByte();
            byte b2;
            if ((b2 = this.reader.readByte()) <= 0) {
                b2 = 1;
            }
            this.canvas.pageCount = b2;
            for (byte b3 = 0; b3 < b; ++b3) {
                ItemInfo itemInfo;
                (itemInfo = new ItemInfo()).id = this.reader.readInt();
                itemInfo.name = this.reader.readString();
                itemInfo.level = this.reader.readByte();
                this.events.addElement(itemInfo);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void readUnitUpdate() {
        final int int2 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        final byte byte4 = this.reader.readByte();
        this.reader.readShort();
        final LookupTable m;
        (m = new LookupTable()).allocate((byte) 1);
        m.bytes[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.secondValues[0] = this.reader.readShort();
        }
        final PlayerState entity;
        if ((entity = this.world.findEntity(int2, byte1)) == null) {
            return;
        }
        if (byte1 == 2) {
            ((Npc) entity).reload();
        }
        if (entity.alive) {
            entity.setAction(byte2);
            entity.setState(byte3, byte4);
            boolean b = false;
            if (byte1 == 3 && int2 == ((PlayerState) this.currentEntity).id) {
                if (GameConfig.isSlotEnabled((byte) 2, (byte) 5)) {
                    b = true;
                }
            } else if (GameConfig.isSlotEnabled((byte) 2, (byte) 4)) {
                b = true;
            }
            if (b && m.ids[0] != -1) {
                entity.addEffect(m.ids[0], m.secondValues[0], entity.effectLayer(0), 0, 0);
            }
        }
    }

    private void readDualUnits() {
        final byte byte1 = this.reader.readByte();
        final int int2 = this.reader.readInt();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        final int int3 = this.reader.readInt();
        final byte byte4 = this.reader.readByte();
        this.reader.readByte();
        final byte byte5 = this.reader.readByte();
        final byte byte6 = this.reader.readByte();
        final byte byte7 = this.reader.readByte();
        final byte byte8 = this.reader.readByte();
        final LookupTable m;
        (m = new LookupTable()).allocate((byte) 1);
        m.bytes[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.secondValues[0] = this.reader.readShort();
        }
        PlayerState entity;
        if ((entity = this.world.findEntity(int2, byte1)) != null && entity.alive) {
            if (m.bytes[0] != -1) {
                entity.setState(m.bytes[0], byte2);
            }
            if (m.ids[0] != -1) {
                boolean b = false;
                if (byte1 == 3 && int2 == ((PlayerState) this.currentEntity).id) {
                    if (GameConfig.isSlotEnabled((byte) 2, (byte) 5)) {
                        b = true;
                    }
                } else if (GameConfig.isSlotEnabled((byte) 2, (byte) 4)) {
                    b = true;
                }
                if (b) {
                    final ParticleSystem effect;
                    if ((effect = entity.addEffect(m.ids[0], m.secondValues[0], 0, ParticleSystem.MODE_SEQUENTIAL, byte4)) != null) {
                        effect.setOffsets(byte5, byte6, byte7, byte8);
                    }
                }
            }
        }
        m.bytes[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.secondValues[0] = this.reader.readShort();
        }
        PlayerState entity2;
        if ((entity2 = this.world.findEntity(int3, byte3)) != null && entity2.alive) {
            if (m.bytes[0] != -1) {
                entity2.setState(m.bytes[0], entity2.facing);
            }
            if (m.ids[0] != -1) {
                boolean b2 = false;
                if (byte3 == 3 && int3 == ((PlayerState) this.currentEntity).id) {
                    if (GameConfig.isSlotEnabled((byte) 2, (byte) 5)) {
                        b2 = true;
                    }
                } else if (GameConfig.isSlotEnabled((byte) 2, (byte) 4)) {
                    b2 = true;
                }
                if (b2) {
                    final ParticleSystem effect2;
                    if ((effect2 = entity2.addEffect(m.ids[0], m.secondValues[0], 0, ParticleSystem.MODE_SEQUENTIAL, byte4)) != null) {
                        effect2.setOffsets(byte5, byte6, byte7, byte8);
                    }
                }
            }
        }
    }

    private final void readTarget(final LookupTable effect4, final int n) {
        effect4.bytes[n] = this.reader.readByte();
        final short[] ids = effect4.ids;
        final int n2 = n;
        final short n3;
        ids[n2] = (short) (n3 = this.reader.readShort());
        short n4 = n3;
        if (n3 != -1) {
            effect4.secondValues[n2] = (short) (n4 = this.reader.readShort());
        }
    }

    private void readMoveEvents() {
        boolean b2 = true;
        boolean b4 = true;
        PlayerState entity = null;
        byte b5 = 0;
        final byte byte1 = this.reader.readByte();
        final boolean b6 = (byte1 & 0x1) != 0x0;
        final boolean b7 = (byte1 & 0x2) != 0x0;
        int n = -1;
        final LookupTable m = new LookupTable();
        final int int1 = this.reader.readInt();
        final byte byte2;
        boolean b3;
        if ((byte2 = this.reader.readByte()) == 3 && int1 == ((PlayerState) this.currentEntity).id) {
            b3 = GameConfig.isSlotEnabled((byte) 2, (byte) 5);
        } else {
            b3 = GameConfig.isSlotEnabled((byte) 2, (byte) 4);
        }
        final int int2 = this.reader.readInt();
        final byte byte3 = this.reader.readByte();
        this.reader.readShort();
        final byte byte4 = this.reader.readByte();
        final short[] array = new short[2];
        if (byte4 == 0 || byte4 == 1) {
            array[0] = this.reader.readShort();
            array[1] = this.reader.readShort();
        }
        final int int3 = this.reader.readInt();
        final int int4 = this.reader.readInt();
        this.reader.readByte();
        final byte byte5 = this.reader.readByte();
        m.allocate((byte) 3);
        for (int n2 = 0; n2 < 3; ++n2) {
            this.readTarget(m, n2);
        }
        if (byte2 == this.currentEntity.entityType && int1 == ((PlayerState) this.currentEntity).id && !b6) {
            b2 = false;
            b4 = false;
        }
        if (b2) {
            if ((entity = this.world.findEntity(int1, byte2)) != null) {
                if (byte4 == 1) {
                    entity.stateArgs = array;
                } else if (byte4 == 0) {
                    entity.path = entity.findPath(array[0], array[1], false);
                }
                if (byte2 == 2) {
                    ((Npc) entity).reload();
                }
                if (entity.alive) {
                    if (m.bytes[0] != -1) {
                        if (b6) {
                            if (entity.slot != null) {
                                n = entity.slot.sprite.getNumber();
                                entity.slot.setAnimState((byte) 5, true);
                                entity.slot.setAnimation(m.bytes[0], entity.facing, true);
                            }
                        } else if (entity.animState != 5 || !b7) {
                            entity.setAction((byte) 5);
                            entity.setState(m.bytes[0], byte5);
                            b5 = entity.effectLayer(1);
                        }
                    }
                    if (m.ids[0] != -1 && b3) {
                        entity.addEffect(m.ids[0], m.secondValues[0], entity.effectLayer(0), 0, 0);
                    }
                }
            }
            PlayerState entity2;
            if ((entity2 = this.world.findEntity(int2, byte3)) != null && entity2.alive && m.ids[1] != -1 && b3) {
                entity2.addEffect(m.ids[1], m.secondValues[1], b5, 0, 0);
            }
        }
        final byte byte7 = this.reader.readByte();
        boolean b9 = false;
        for (int b10 = 0; b10 < byte7; ++b10) {
            final int int7 = this.reader.readInt();
            final byte byte8 = this.reader.readByte();
            if (int7 == int1 && byte8 == byte2) {
                b9 = true;
            }
            final byte byte9 = this.reader.readByte();
            final int int8 = this.reader.readInt();
            final int int9 = this.reader.readInt();
            final int int10 = this.reader.readInt();
            final int int11 = this.reader.readInt();
            if (int7 == ((PlayerState) this.currentEntity).id && byte8 == 3 && int11 <= this.currentEntity.mp && int10 <= this.currentEntity.hp && (int1 != int7 || byte8 != byte2)) {
                if (entity != null) {
                    this.addText((byte) 1, new StringBuffer().append(Strings.get((byte) 1, 948)).append(entity.name).append(Strings.get((byte) 1, 949)).toString());
                }
                if (this.world.targetId == ((PlayerState) this.currentEntity).id && this.world.targetType == 3) {
                    this.world.targetId = int1;
                    this.world.targetType = byte2;
                }
            }
            final PlayerState entity3 = this.world.findEntity(int7, byte8);
            this.applyEntityState(entity3, (int) byte8);
            if (entity3 != null) {
                if (b4 && entity3.alive && m.ids[2] != -1 && b3) {
                    entity3.addEffect(m.ids[2], m.secondValues[2], b5, 0, 0);
                }
                final short n6 = (short) (entity3.y - (entity3.maxBar - entity3.curBar));
                if (byte8 == 3 && (int7 == ((PlayerState) this.currentEntity).id || this.activeIds.containsKey(String.valueOf(int7)))
                        || byte2 == 3 && (int1 == ((PlayerState) this.currentEntity).id || this.activeIds.containsKey(String.valueOf(int1)))) {
                    boolean show = true;
                    if (byte8 == 3 && int7 != ((PlayerState) this.currentEntity).id && this.activeIds.containsKey(String.valueOf(int7))
                            && !GameConfig.isSlotEnabled((byte) 2, (byte) 2)) {
                        show = false;
                    }
                    if (show) {
                        if (byte9 == 0) {
                            entity3.setPosition(entity3.x, n6, n);
                        } else if (byte9 == 4) {
                            if (int8 > 0) {
                                entity3.applyChange(int8, entity3.x, (short) (n6 - GameConfig.fontHeight), n);
                            } else if (int8 < 0) {
                                entity3.applyChangeAt(0 - int8, entity3.x, n6, (byte) 1, (byte) 2, n);
                            }
                            if (int9 < 0) {
                                entity3.applyChangeAt(0 - int9, entity3.x, n6, (byte) 1, (byte) 1, n);
                            } else if (int9 > 0) {
                                entity3.applyChange(int9, entity3.x, (short) (n6 - GameConfig.fontHeight), n);
                            }
                        } else if (byte9 == 1) {
                            entity3.applyHeal(entity3.x, n6, n);
                        } else if (byte9 == 2) {
                            entity3.applyScale(entity3.x, n6, n);
                        } else if (byte9 == 3) {
                            entity3.applyRate(entity3.x, n6, n);
                        } else if (byte9 == 6) {
                            entity3.applyLimit(entity3.x, n6, n);
                        } else if (byte9 == 8) {
                            entity3.applyCap(entity3.x, n6, n);
                        } else if (byte9 == 7) {
                            entity3.applyFlag(entity3.x, n6, n);
                        } else if (byte9 == 9) {
                            entity3.applyBoost(entity3.x, n6, n);
                        } else if (int8 > 0) {
                            entity3.applyChangeAt(int8, entity3.x, n6, (byte) -1, (byte) 0, n);
                        } else if (int8 < 0) {
                            entity3.applyChangeAt(0 - int8, entity3.x, n6, (byte) 1, (byte) 2, n);
                        }
                        if (byte8 == 3 && int7 == ((PlayerState) this.currentEntity).id) {
                            if (int9 < 0) {
                                entity3.applyChangeAt(0 - int9, entity3.x, n6, (byte) 1, (byte) 1, n);
                            } else if (int9 > 0) {
                                entity3.applyChangeAt(int9, entity3.x, n6, (byte) 1, (byte) 3, n);
                            }
                        }
                    }
                }
                entity3.hp = int10;
                entity3.mp = int11;
                this.updateListEntry(entity3);
                if (int10 <= 0) {
                    entity3.hp = 0;
                    if (byte8 == 3 && int7 == ((PlayerState) this.currentEntity).id) {
                        PlayerState killer;
                        if ((killer = this.world.findEntity(int1, byte2)) != null) {
                            String text;
                            if (byte2 == 3) {
                                text = new StringBuffer().append(Strings.get((byte) 1, 950)).append(ColorTable.names[killer.kind6])
                                        .append(Strings.get((byte) 1, 1748)).append(killer.name).append(Strings.get((byte) 1, 951))
                                        .toString();
                            } else {
                                text = new StringBuffer().append(Strings.get((byte) 1, 950)).append(killer.name)
                                        .append(Strings.get((byte) 1, 951)).toString();
                            }
                            this.statusText = new StringBuffer().append(text).append(this.baseTitle).toString();
                        } else {
                            this.statusText = this.baseTitle;
                        }
                        this.statusText = new StringBuffer().append(this.statusText).append(Strings.get((byte) 1, 952)).toString();
                        this.clearSlots();
                        this.ready3 = false;
                        this.resetSlotTimers();
                    } else {
                        if (int7 == this.areaId && byte8 == this.level) {
                            this.clearSlots();
                        }
                        if (int7 == this.world.targetId && byte8 == this.world.targetType) {
                            this.world.cancelTarget();
                            this.world.panel.ready = false;
                        }
                    }
                    if (entity3.x > this.world.selectedCol && entity3.x < this.world.rightEdge && entity3.y > this.world.selectedRow && entity3.y < this.world.bottomEdge) {
                        entity3.setHighlight((byte) 2);
                        entity3.addEffect(9000, 66, 0, 0, 0);
                        entity3.setAction((byte) 2);
                        entity3.setState((byte) 4, entity3.facing);
                    } else {
                        entity3.setAction((byte) 0);
                        entity3.setState((byte) 0, entity3.facing);
                        entity3.visible = false;
                    }
                }
            }
        }
        PlayerState attacker;
        if (!b9 && (attacker = this.world.findEntity(int1, byte2)) != null) {
            attacker.hp = int3;
            attacker.mp = int4;
            this.updateListEntry(attacker);
            if (attacker.hp <= 0) {
                attacker.hp = 0;
                if (byte2 == 3 && int1 == ((PlayerState) this.currentEntity).id) {
                    this.clearSlots();
                    this.ready3 = false;
                    this.resetSlotTimers();
                } else {
                    if (int1 == this.areaId && byte2 == this.level) {
                        this.clearSlots();
                    }
                    if (int1 == this.world.targetId && byte2 == this.world.targetType) {
                        this.world.cancelTarget();
                        this.world.panel.ready = false;
                    }
                }
                if (attacker.x > this.world.selectedCol && attacker.x < this.world.rightEdge && attacker.y > this.world.selectedRow && attacker.y < this.world.bottomEdge) {
                    attacker.setHighlight((byte) 2);
                    attacker.addEffect(9000, 66, 0, 0, 0);
                    attacker.setState((byte) 4, attacker.facing);
                    attacker.setAction((byte) 2);
                    return;
                }
                attacker.setAction((byte) 0);
                attacker.setState((byte) 0, attacker.facing);
                attacker.visible = false;
            }
        }
    }

    private void readMessageEvent() {
        if (this.reader.readBoolean()) {
            final int int1 = this.reader.readInt();
            final String string = this.reader.readString();
            final Message2 element;
            (element = new Message2()).text = new StringBuffer(String.valueOf(string)).append(Strings.get((byte) 1, 953)).toString();
            element.type = 114;
            element.time = int1;
            this.messages.addElement(element);
            return;
        }
        this.queueText(new StringBuffer(String.valueOf(this.reader.readString())).append(Strings.get((byte) 1, 954)).toString());
    }

    private void readStatePrompt() {
        final int int1 = this.reader.readInt();
        this.world.playerMap.get(String.valueOf(int1));
        this.sessionState = this.reader.readByte();
        this.setMarker((byte) 4);
    }

    private void readCountNotice() {
        byte byte1;
        if ((byte1 = this.reader.readByte()) > 0) {
            this.queueText(new StringBuffer(String.valueOf(Strings.get((byte) 1, 955))).append(byte1).append(Strings.get((byte) 1, 956)).toString());
            return;
        }
        this.queueText(Strings.get((byte) 1, 957));
    }

    private void readPairedNotice() {
        final String s = this.reader.readString();
        final String s2 = this.reader.readString();
        final int int1 = this.reader.readInt();
        final int int2 = this.reader.readInt();
        this.world.playerMap.get(String.valueOf(int1));
        this.world.playerMap.get(String.valueOf(int2));
        if (this.reader.readBoolean()) {
            this.sendChatText(new StringBuffer(String.valueOf(s2)).append(Strings.get((byte) 1, 1750)).append(s).append(Strings.get((byte) 1, 958)).toString());
            return;
        }
        this.sendChatText(new StringBuffer(String.valueOf(s)).append(Strings.get((byte) 1, 959)).append(s2).toString());
    }

    public final void sendChatText(final String text) {
        final Blit c;
        (c = new Blit()).type = 7;
        c.name = "";
        c.putInt(0);
        c.putString(text);
        this.dispatchEvent((byte) 7, c);
    }

    private void readAttributes() {
        final short short1 = this.reader.readShort();
        for (short n = 0; n < short1; ++n) {
            PlayerState entity = null;
            final int int1 = this.reader.readInt();
            final byte byte1 = this.reader.readByte();
            final byte hair = this.reader.readByte();
            final byte face = this.reader.readByte();
            final byte weapon = this.reader.readByte();
            if (byte1 == 3) {
                if (int1 == ((PlayerState) this.currentEntity).id) {
                    continue;
                }
                entity = (PlayerState) this.world.playerMap.get(String.valueOf(int1));
            } else if (byte1 == 2) {
                entity = (PlayerState) this.world.npcMap.get(String.valueOf(int1));
            }
            if (entity != null) {
                entity.hair = hair;
                entity.face = face;
                entity.weapon = weapon;
            }
        }
    }

    private void readTimerUpdate() {
        final int int1 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final int int2 = this.reader.readInt();
        final int int3 = this.reader.readInt();
        final PlayerState entity;
        if ((entity = this.world.findEntity(int1, byte1)) != null) {
            entity.hp = int2;
            entity.mp = int3;
        }
    }

    private void readEntityText() {
        final int int1 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final String string = this.reader.readString();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        int int2 = -1;
        if (byte3 == 1) {
            int2 = this.reader.readInt();
        }
        final PlayerState entity;
        if ((entity = this.world.findEntity(int1, byte1)) == null) {
            if (this.currentEntity != null && int1 == ((PlayerState) this.currentEntity).id) {
                this.currentEntity.setText(string, byte2, int2);
                return;
            }
        } else {
            ((GameState) entity).setText(string, byte2, int2);
        }
    }

    private void handleResync() {
        this.applyFlagUpdates();
    }

    private void handleDataChunk() {
        final byte byte1;
        if ((byte1 = this.reader.readByte()) == 0) {
            this.queueText(Strings.get((byte) 1, 960));
            final short n = (short) this.reader.readByte();
            for (int i = 0; i < n; ++i) {
                final byte byte2 = this.reader.readByte();
                final short short2 = this.reader.readShort();
                final DataEntry dataEntry;
                if ((dataEntry = (DataEntry) this.labelMap.remove(new StringBuffer().append(byte2).append("_").append(short2).toString())) != null) {
                    dataEntry.state = 2;
                }
            }
            return;
        }
        final byte byte3 = this.reader.readByte();
        final short short3;
        final String value = String.valueOf(short3 = this.reader.readShort());
        int int1 = this.reader.readInt();
        final short short4 = this.reader.readShort();
        final String string = new StringBuffer().append(byte3).append("_").append(short3).toString();
        final DataEntry dataEntry2;
        if ((dataEntry2 = (DataEntry) this.labelMap.get(string)) == null) {
            return;
        }
        // The first chunk carries the total size; later chunks carry their offset.
        if (dataEntry2.payload == null) {
            if (int1 < 0) {
                return;
            }
            dataEntry2.payload = new byte[int1];
            dataEntry2.dataSize = (short) int1;
            int1 = 0;
            dataEntry2.state = 1;
        }
        if (int1 < 0 || short4 < 0 || int1 > dataEntry2.payload.length - short4) {
            return;
        }
        this.reader.readBytesInto(dataEntry2.payload, int1, short4);
        // The payload's length is the whole size: dataSize, a short, wraps above 32767 bytes.
        if (dataEntry2.payload.length == int1 + short4) {
            dataEntry2.state = 3;
            final Asset resource;
            if ((resource = RecordCache.peekEntry(byte3, value)) != null) {
                RecordCache.requestEntry(resource, this.depth != 2);
            }
            RecordCache.queueWrite(dataEntry2);
            this.labelMap.remove(string);
            if (this.labelMap.size() == 0) {
                this.eventCount = 0;
                if (this.depth == 2) {
                    this.resetSession();
                    this.finishLoading();
                    this.depth = 0;
                    return;
                }
                if (this.depth == 0) {
                    return;
                }
            } else if (this.depth == 2) {
                this.counter3 = (byte) (90 - this.labelMap.size() * 90 / this.eventCount);
                this.loadMessage = new StringBuffer().append(Strings.get((byte) 1, 985)).append(RecordCache.storeLabels[dataEntry2.getDataType()]).append("...").toString();
            }
        }
    }

    private void resetSession() {
        this.world.clear();
        this.startGame(this.resetKey);
        this.pendingEvents.removeAllElements();
        if (this.deferredChunks != null) {
            final int size;
            if ((size = this.deferredChunks.size()) > 0) {
                for (int i = 0; i < size; ++i) {
                    final DataEntry dataEntry;
                    RecordCache.invalidateEntry((dataEntry = (DataEntry) this.deferredChunks.elementAt(i)).getDataType(), dataEntry.dataId, false);
                }
                this.deferredChunks.removeAllElements();
            }
            this.deferredChunks = null;
        }
    }

    // Reads server packets into game state.

	/**
	 * A kind of 0 ends the message; nothing more is read.
	 */
	private void readStartState() {
		byte kind;
		if ((kind = reader.readByte()) == 0) {
			return;
		}
		else {
			if (reader.readBoolean()) {
				autoPlay = true;
				// Auto play also resets the active tab to 0.
				canvas.activeTab = 0;
				currentEntity.flag = false;
			}
			else {
				currentEntity.flag = true;
				autoPlay = false;
			}
			currentEntity.setPosition(reader.readShort(), reader.readShort(), true);
			currentEntity.turn = 0;
			currentEntity.setKind((byte) 0, PlayerState.DEFAULT_KIND);
			readTitleAndLabels();
			ready3 = false;
			world.mode = 3;
			world.localPlayerId = ((PlayerState) currentEntity).id;
			world.target = null;
			mode3 = PHASE_LOADING;
			setState(MODE_IDLE);
			counter3 = 0;
		}
	}

	/**
	 * The state is set before sending. The payload is the flag, the time, a one-byte length and
	 * then each byte of the current effect's data.
	 */
	public final void sendScript(boolean mode, int time, byte kind){
		setState(kind);
		writer.reset();
		writer.write(mode);
		writer.write(time);
		writer.write((byte) this.currentEffect.rawData.length);
		for (byte i = 0; i < this.currentEffect.rawData.length; ++i) {
			writer.write(this.currentEffect.rawData[i]);
		};
		connection.send(this.currentEffect.level, writer.toByteArray());;
	}



	/**
	 * Each layout row gives the stat index (row[0]), the value width (row[2]: 0 for byte, 1 for
	 * short, otherwise int) and the source of the second value (row[1]).
	 */
	private void applyLayout(GameState state) {
		byte[][] entries;
		int length = (entries = StatLayout.entries).length;
		int last = -1;
		for (int i = 0; i < length; i++) {
			byte[] row;
			int value;
			if ((row = entries[i])[2] == 0) {
				value = reader.readByte();
			}
			else if (row[2] == 1) {
				value = reader.readShort();
			}
			else {
				value = reader.readInt();
			}
			state.statValues[row[0]][0] = value;
			if (row[1] == 1) {
				last = reader.readShort();
			}
			else if (row[1] == 2) {
				// The byte is stored minus one, so a 0 on the wire becomes -1.
				last = reader.readByte() - 1;
			}
			// When row[1] is neither 1 nor 2, no second value is read and the previous row's
			// second value is reused, so the order of StatLayout.entries must match the order the
			// server writes fields in; before any row sets it the value is -1.
			state.statValues[row[0]][1] = last;
		}
		// Stat 13 is scaled by 100 for the clock interval; for example, 5 gives 500.
		clock.interval = state.statValues[13][0] * 100;
		state.setStatA(state.statValues[5][0]);
		state.setStatB(state.statValues[6][0]);
	}
	/**
	 * Code 0 carries the full player record, and its fields are read strictly in wire order; codes
	 * 1 to 10 carry a login error.
	 */
	private void readMessage() {
		byte code;
		if ((code = reader.readByte()) == 0) {
			renderer.reset();
			pending = 0;
			world.release();
			currentEntity = new GameState();
			if(GameConfig.altProfile){
				((PlayerState) currentEntity).name = GameConfig.inputValues[6];
				((PlayerState) currentEntity).id = Integer.parseInt(GameConfig.inputValues[6]);
			}
			else {
				((PlayerState) currentEntity).name = GameConfig.defaultValues[0];
				((PlayerState) currentEntity).id = Integer.parseInt(GameConfig.defaultValues[0]);
			}
			counter = ((PlayerState) currentEntity).id;
			RecordCache.applyFirstInfo(((PlayerState) currentEntity).id);
			// This must come before nameText is set below, which reads the same Settings entry.
			GameConfig.defaultValues[GameConfig.stateLoading] = reader.readString();
			byte gender = reader.readByte();
			currentEntity.setGender(gender);
			if(GameConfig.altProfile){
				currentEntity.playerName = GameConfig.inputValues[7];
			}
			else {
				currentEntity.playerName = GameConfig.defaultValues[GameConfig.stateLoading];
			}
			currentEntity.maxHp = 100;
			currentEntity.aliveFlag = true;
			currentEntity.rankCode = reader.readByte();
			currentEntity.setCode(reader.readShort());
			currentEntity.lifeFlag = reader.readByte();
			currentEntity.attrsA = reader.readString();
			currentEntity.attrsB = reader.readString();
			currentEntity.statusA = reader.readInt();
			currentEntity.statusB = reader.readInt();
			applyEntityState(currentEntity, 3);
			((PlayerState) currentEntity).level = (short) reader.readUnsignedShort();
			currentEntity.modeA = reader.readInt();
			// The tutorial flag is raised once: clearing Renderer.showTutorial stops it from
			// triggering again.
			if(((PlayerState) currentEntity).level == 1 && currentEntity.modeA ==0){
				if(CharacterScreen.roleCreated){
					CharacterScreen.roleCreated= false;
					this.dirty = true;
				}
			}
			currentEntity.modeB = reader.readInt();
			currentEntity.speed = reader.readUnsignedShort();
			currentEntity.pageNo = reader.readShort();
			// Unit 13 is created here because, for it, the loop only sets a code and reads nothing
			// from the packet.
			currentEntity.units[13] = new BattleUnit();
			for (int i = 0; i < 14; i++) {
				if (reader.readByte() == 1) {
					if (i == 13) {
						currentEntity.units[i].sortKey = 143;
					}
					else {
						// This byte is read and dropped before the unit body.
						reader.readByte();
						currentEntity.setUnit(i, (BattleUnit) readNode(true));
						// Only unit 4 carries an extra quality byte.
						if(i==4){
							currentEntity.units[i].quality = reader.readByte();
						}
						readSlotEntries(currentEntity, (byte) i, (byte) 1);
					}
				}
			}
			currentEntity.setStage(reader.readByte());
			byte count = reader.readByte();
			currentEntity.batchMode = true;
			currentEntity.allocate(count);
			for (int i = 0; i < count; i++) {
				currentEntity.setEntry(reader.readShort(), i);
			}
			currentEntity.batchMode = false;

			byte slotIndex;
			// A negative slot index means no item id follows.
			if ((slotIndex = reader.readByte()) >= 0) {
				currentEntity.setItem(slotIndex, reader.readShort());
			}
			currentEntity.setPair(reader.readInt(), reader.readString());
			currentEntity.units[13].name = ((PlayerState) currentEntity).displayName;
			GameProtocol.initialized = true;
			// The trailing byte is read only to keep the reader aligned.
			reader.readByte();
			return;
		} else if(code == 1) {
			// With deferErrors set, the text goes into errorText2 and setError is not called, so
			// finished and the state stay as they are.
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 961);
			}else{
				this.setError(Strings.get((byte) 1, 961));
			}
		} else if (code == 2) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 962);
			}else{
				this.setError(Strings.get((byte) 1, 962));
			}
		} else if (code == 3) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 963);
			}else{
				this.setError(Strings.get((byte) 1, 964));
			}
		} else if (code == 4) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 965);
			}else{
				this.setError(Strings.get((byte) 1, 965));
			}
		} else if (code == 5) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 966);
			}else{
				this.setError(Strings.get((byte) 1, 966));
			}
		} else if (code == 6) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 967);
			}else{
				this.setError(Strings.get((byte) 1, 968));
			}
		} else if (code == 7) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 969);
			}else{
				this.setError(Strings.get((byte) 1, 970));
			}
		} else if (code == 8) {
			if(GameConfig.deferErrors){
				errorText2 = Strings.get((byte) 1, 971);
			}else{
				this.setError(Strings.get((byte) 1, 972));
			}
		}  else if (code == 9) {
			if(GameConfig.deferErrors){
				// Both branches read the embedded string, so the packet is consumed the same way
				// either way.
				errorText2 = Strings.get((byte) 1, 973) + reader.readString() + Strings.get((byte) 1, 974);
			}else{
				this.setError(new StringBuffer().append(Strings.get((byte) 1, 975)).append(reader.readString()).toString());
			}
		}else if (code == 10) {
			if(GameConfig.deferErrors){
				errorText2 = reader.readString();
			}else
		 this.setError(reader.readString());
		}
		// This is reached for every nonzero code, including codes above 10, which set no error
		// text.
		this.mode3 = MODE_LINKED_ALT;
	}

	/**
	 * Any immediate error marks the protocol finished and returns it to idle.
	 */
	private void setError(String message) {
		this.errorMessage = message;
		this.finished = true;
		this.setState(MODE_IDLE);
	}

	private void readTitleAndLabels() {
		this.baseTitle = reader.readString();
		byte count = reader.readByte();
		this.itemNames2 = new String[count];
		this.labelTypes = new byte[count];
		for (byte i = 0; i < count; i++) {
			this.labelTypes[i] = reader.readByte();
			this.itemNames2[i] = reader.readString();
		}
	}

	private void readExtraTable() {
		this.setState(MODE_WAIT);
		this.extraValues = null;
		this.extraNames = null;
		this.extraTypes = null;
		this.extraLabels = null;
		byte count;
		// A count of 0 returns to idle and shows a notice; otherwise the state stays MODE_WAIT.
		if ((count = reader.readByte()) == 0) {
			this.setState(MODE_IDLE);
			queueText(Strings.get((byte) 1, 976));
			return;
		}
		else {
			this.optionCount = reader.readByte();
			byte total;
			// When total is 0 or less, all four arrays stay null.
			if ((total = reader.readByte()) > 0) {
				this.extraTypes = new byte[total];
				this.extraValues = new int[total];
				this.extraNames = new String[total];
				this.extraLabels = new String[total];
				for (short i = 0; i < total; i++) {
					this.extraTypes[i] = reader.readByte();
					this.extraValues[i] = reader.readInt();
					this.extraNames[i] = reader.readString();
					this.extraLabels[i] = reader.readString();
					// Non-empty labels get text 977 and a space as a prefix.
					if (!this.extraLabels[i].equals("")) {

						this.extraLabels[i] = new StringBuffer().append(Strings.get((byte) 1, 977)).append(" ").append(this.extraLabels[i]).toString();
					}
				}
			}
		}
	}

	private void readNotice() {
		Message2 message = new Message2();
		byte kind = reader.readByte();
		message.text = reader.readString();
		// Notices always get category 13.
		message.category = 13;
		message.kind = kind;
		message.param = reader.readInt();
		message.extra = reader.readInt();
		message.flag = reader.readByte();
		this.messages.addElement(message);
	}

	public final void readPlayerUpdate(ByteStream packet) {
		short id = packet.readShort();
		// True means a cell list for this id; false means one player entry.
		if (packet.readBoolean()) {
			frameDelay = packet.readShort();
			byte count = packet.readByte();
			this.allocateCells(count);
			for (byte i = 0; i < count; i++) {
				cellKinds[i] = packet.readByte();
				cellX[i] = packet.readShort();
				// cellY is read only when cellX is not -1; otherwise cellY keeps its earlier
				// value.
				if (cellX[i] != -1) {
					cellY[i] = packet.readShort();
				}
			}
			Inventory.current = id;
			this.buffer.statusEffects[0] = id;
		}
		else {
			PlayerState state;
			(state = new PlayerState()).id = id;
			state.name = packet.readString();
			// Coordinates are unsigned bytes; for example, a raw -56 becomes 200.
			state.x = (short) (packet.readByte() & 255);
			state.y = (short) (packet.readByte() & 255);
			state.key = String.valueOf(state.id);
			state.type = packet.readByte();
			state.side = packet.readByte();
			state.extra = packet.readShort();
			// Type 0 entries are also registered as owned in the inventory.
			if(state.type==0) this.buffer.addOwned(state.id);
			currentEntity.entries.put(state.key, state);
		}
	}

	public final EntryTable readTable(ByteStream packet) {
		EntryTable table = new EntryTable();
		table.name2 = String.valueOf(packet.readShort());
		// The string after the key and the byte after each row are read and dropped.
		packet.readString();
		table.setRows(packet.readBytes(packet.readShort()));
		GraphNode[] rows = table.entries;
		for (byte i = 0; i < rows.length; i++) {
			GraphNode row;
			(row = rows[i]).label = packet.readString();
			row.category = packet.readByte();
			row.amount = (short) packet.readUnsignedShort();
			row.maxCount = packet.readShort();
			packet.readByte();
		}
		return table;
	}

	private void readEntityUpdates() {
		byte kind = reader.readByte();
		byte count = reader.readByte();
		// Kind 1 adds entries; any other kind removes them by id.
		if (kind == 1) {
			for (byte i = 0; i < count; i++) {
				short id = reader.readShort();
				PlayerState state;
				(state = new PlayerState()).id = id;
				state.name = reader.readString();
				state.x = (short) (reader.readByte() & 255);
				state.y = (short) (reader.readByte() & 255);
				state.key = String.valueOf(state.id);
				state.type = reader.readByte();
				state.side = reader.readByte();
				state.extra = reader.readShort();
				if(state.type==0) this.buffer.addOwned(state.id);
				currentEntity.entries.put(state.key, state);
			}
		}
		else {
			for (byte i = 0; i < count; i++) {
				short id;
				String key = String.valueOf(id = reader.readShort());
				PlayerState state;
				if ((state = (PlayerState) currentEntity.entries.get(key)) != null) {
					if(state.type==0) this.buffer.removeOwned(id);
					currentEntity.entries.remove(key);
				}
				for (byte j = 0; j < this.slots.length; j++) {
					// A removed id also marks every kind-0 slot it owns with status 0 as status
					// -1.
					if (getSlotKind(j) == 0 && ((Slot) this.slots[j]).status == 0 && id == ((Slot) this.slots[j]).ownerId) {
						((Slot) this.slots[j]).status = -1;
					}
				}
			}
		}
	}

	private void readBattleState() {
		currentEntity.extraList = this.readTable(reader);
		short count = (short) reader.readByte();
		for (byte i = 0; i < count; i++) {
			this.readPlayerUpdate(reader);
		}
	}

	private void readComponents() {
		byte kind = reader.readByte();
		// The size is set before any entry is placed.
		this.buffer.setSize(kind);
		byte count = reader.readByte();
		for (byte i = 0; i < count; i++) {
			byte index = reader.readByte();
			BattleUnit unit = (BattleUnit) readNode(true);
			this.buffer.setEntry(unit, index);
		}
	}

	private void readItems() {
		this.buffer.count = reader.readByte();
		this.buffer.potions = new PayloadRecord[this.buffer.count];
		this.buffer.init();
		byte total = reader.readByte();
		this.buffer.imageCount = total;
		// Each index must be below the count read above, since groupE is sized by it.
		for (byte i = 0; i < total; i++) {
			byte index = reader.readByte();
			this.buffer.addItem(readNode(false), index);
		}
	}

	private void readResult2() {
		this.setState(MODE_IDLE);
		byte kind;
		// Kind 0 carries only a text; otherwise the code and value are always read, even when
		// neither code 11 nor 15 uses them.
		if ((kind = reader.readByte()) == 0) {
			queueText(reader.readString());
		}
		else {
			this.applyTableUpdates();
			byte code = reader.readByte();
			int value = reader.readInt();
			String text;
			if (!(text = reader.readString()).equals("")) {
				queueText(text);
			}
			// Code 11 sends the value back and switches GameScreen.NONE to nextScreen.
			if (code == 11) {
				this.pendingValue = value;
				this.sendId(this.pendingValue);
				GameScreen.NONE = this.nextScreen;
			}
			else if (code == 15) {
				// Expired entries are filtered before the page number changes.
				this.filterExpired();
				currentEntity.pageNo = ((short) value);
			}
		}
	}

	private void readCombatLog() {
		reader.readByte();
		reader.readInt();
		String s1 = reader.readString();
		reader.readByte();
		reader.readInt();
		String s2 = reader.readString();
		String s3 = reader.readString();
		queueText(new StringBuffer().append(s1).append(Strings.get((byte) 1, 979)).append(s2).append(s3).toString());
		byte kind;
		if ((kind = reader.readByte()) == 5) {
			if (GameScreen.ZERO < 2) {
				this.menu.setMode(reader.readByte());
				// The second byte is scaled by Numbers.unitScale; for example, 3 with a scale of 8
				// gives 24.
				this.menu.init(reader.readByte(), reader.readByte() * ImageUtil.unitScale, true);
			}
			else {
				reader.readByte();
				reader.readByte();
				reader.readByte();
			}
		}
		this.menu.update(reader.readByte(), reader.readInt());
	}

	private void readEffects() {
		byte count = reader.readByte();
		for (byte i = 0; i < count; i++) {
			byte kind;
			if ((kind = reader.readByte()) == 0) {
				Equipment item = new Equipment();
				byte index = reader.readByte();
				item = (Equipment) this.readNode(true);
				this.buffer.addItem(item, index);
				// When actionFlag is 10, the slot's id is not updated.
				if (this.actionFlag != 10) {
					this.setSingleId(item.rank, item.sortKey);
				}

				// Slot 0 items are queued with their code; other items show their count after an
				// "x".
				if (item.rank == 0) {
					this.queueMessage(new StringBuffer().append(Strings.get((byte) 1, 995)).append(item.name).toString(), item.sortKey);
				}
				else {
					this.queueText(new StringBuffer().append(Strings.get((byte) 1, 995)).append(item.name).append(("x")).append(item.power).toString());
				}

			}
			else if (kind == 1) {
				byte type = reader.readByte();
				byte index = reader.readByte();
				byte value = reader.readByte();
				int unused = 0;
				String text = ("");
				// An error while building the message, such as an empty group entry or a bad
				// index, only loses the message; applyDelta still runs.
				try {
					if (type == 0) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.items[index].name).toString();
						this.buffer.resetSlot(type, index);
					}
					else if (type == 1) {
						short delta;

						// The message shows the change from the old count to the new value: with
						// count 3, a value of 5 reports 2 under text 980, and a value of 1 reports
						// 2 under text 981. The text has to be built before applyDelta below
						// overwrites the count.
						if ((delta = (short) (value - this.buffer.basics[index].power)) >= 0) {
							text = new StringBuffer().append(Strings.get((byte) 1, 980)).append(delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.basics[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(-delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.basics[index].name).toString();
						}

					}
					else if (type == 2) {
						short delta;
						if ((delta = (short) (value - this.buffer.skills[index].power)) >= 0) {
							text = new StringBuffer().append(Strings.get((byte) 1, 980)).append(delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.skills[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(-delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.skills[index].name).toString();
						}
					}
					else if (type == 4) {
						short delta;
						if ((delta = (short) (value - this.buffer.potions[index].power)) >= 0) {
							text = new StringBuffer().append(Strings.get((byte) 1, 980)).append(delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.potions[index].name).toString();
						} else {
							text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(-delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.potions[index].name).toString();
						}

					}
					else if (type == 3) {
						short delta;
						if ((delta = (short) (value - this.buffer.scrolls[index].power)) >= 0) {
							text = new StringBuffer().append(Strings.get((byte) 1, 980)).append(delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.scrolls[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(-delta).append(Strings.get((byte) 1, 1747)).append(this.buffer.scrolls[index].name).toString();
						}

					}
					this.queueText(text);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.buffer.applyDelta(type, index, value);
			}
			else if (kind == 2) {
				byte type = reader.readByte();
				byte index = reader.readByte();
				String text = ("");
				// The message uses the count from before resetSlot clears the slot.
				try {
					if (type == 0) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.items[index].name).toString();
					}
					else if (type == 1) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.basics[index].power).append(Strings.get((byte) 1, 1747)).append(this.buffer.basics[index].name).toString();
					}
					else if (type == 2) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.skills[index].power).append(Strings.get((byte) 1, 1747)).append(this.buffer.skills[index].name).toString();
					}
					else if (type == 4) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.potions[index].power).append(Strings.get((byte) 1, 1747)).append(this.buffer.potions[index].name).toString();
					}
					else if (type == 3) {
						text = new StringBuffer().append(Strings.get((byte) 1, 981)).append(this.buffer.scrolls[index].power).append(Strings.get((byte) 1, 1747)).append(this.buffer.scrolls[index].name).toString();
					}
					this.queueText(text);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.buffer.resetSlot(type, index);
			}
			else if (kind == 3) {
				Equipment item = new Equipment();
				byte index = reader.readByte();
				item = (Equipment) this.readNode(true);
				this.buffer.addItem(item, index);
				if (this.actionFlag != 10) {
					this.setSingleId(item.rank, item.sortKey);
				}

			}
		}
	}

    /**
     * Each change starts with a kind byte. Kind 0 places a unit read from the stream at an index,
     * and kind 2 clears that index. Any other kind reads nothing further.
     */
    private void applyEntityChanges() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte kind;
            if ((kind = reader.readByte()) == 0) {
                new BattleUnit();
                byte index = reader.readByte();
                // An out-of-range index abandons this and all remaining changes in the packet.
                if (index < 0 || index >= this.currentEntity.units.length) {
                    return;
                }
                BattleUnit unit = (BattleUnit) readNode(true);
                this.currentEntity.units[index] = unit;
                if (this.actionFlag != 10) {
                    setSingleId(unit.rank, unit.sortKey);
                }
                if (this.currentEntity.isIndirect) {
                    // When the entity is indirect, registration and the slot list use the remapped
                    // index.
                    index = ColorTable.indexMap[index];
                }
                this.currentEntity.registerUnit(this.currentEntity.units[index].unitId, index);
                readSlotEntries(this.currentEntity, index, (byte) 1);
            } else if (kind == 2) {
                byte index = reader.readByte();
                if (index < 0 || index >= this.currentEntity.units.length) {
                    return;
                }
                this.currentEntity.units[index] = null;
                if (this.currentEntity.isIndirect) {
                    index = ColorTable.indexMap[index];
                }
                this.currentEntity.registerUnit((short) -1, index);
                this.currentEntity.effectQueues[index].removeAllElements();
            }
        }
    }

    private void readSpriteTable() {
        // The first byte sizes the table and the second counts the entries sent. Each entry names
        // its own index, and a bad index stops reading the rest. A negative size byte throws
        // NegativeArraySizeException.
        this.buffer.basicCapacity = reader.readByte();
        this.buffer.basics = new BasicItem[this.buffer.basicCapacity];
        this.buffer.clearBasic();
        byte count;
        this.buffer.basicCount = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.basics.length) {
                return;
            }
            this.buffer.basics[id] = (BasicItem) readNode(false);
        }
    }

    private void readTileTable() {
        // Same layout as the sprite table: a size, then an entry count, then indexed entries.
        this.buffer.skillCapacity = reader.readByte();
        this.buffer.skills = new TwoStepItem[this.buffer.skillCapacity];
        this.buffer.clearSkills();
        byte count;
        this.buffer.skillCount = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.skills.length) {
                return;
            }
            this.buffer.skills[id] = (TwoStepItem) readNode(false);
        }
    }

    private void readEventTable() {
        // Same layout as the sprite table: a size, then an entry count, then indexed entries.
        this.buffer.scrollCapacity = reader.readByte();
        this.buffer.scrolls = new SlotItem[this.buffer.scrollCapacity];
        this.buffer.clearScrolls();
        byte count;
        this.buffer.scrollCount = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.scrolls.length) {
                return;
            }
            this.buffer.scrolls[id] = (SlotItem) readNode(false);
        }
    }

    private void applyDialog() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            this.buffer.removeItem(dataD, dataA);
            // The second item is set only when dataC is 0. dataC also selects the failure text
            // below.
            if (dataC == 0) {
                this.buffer.removeItem(dataD, dataB);
            }
            byte count = reader.readByte();
            for (byte i = 0; i < count; i++) {
                byte index = reader.readByte();
                BattleUnit unit = (BattleUnit) (readNode(true));
                this.buffer.addItem(unit, index);
            }
        } else if (dataC == 1) {
            queueText(Strings.get((byte) 1, 982));
        } else {
            queueText(Strings.get((byte) 1, 983));
        }
    }

    private Slot readCommand(byte slotIndex, boolean keepHigher) {
        byte kind;
        if ((kind = this.reader.readByte()) == -1) {
            return new Slot();
        }
        // Kinds 0 to 2 and 5 carry a full clock record, and kinds 3 and 4 carry only a number and
        // a value. -1 and any other kind read nothing more and yield an empty Slot. Fields are
        // read in wire order, so reordering any read misaligns everything after it.
        if ((kind >= 0 && kind <= 2) || kind == 5) {
            Clock clock = null;
            clock = new Clock();
            clock.type = kind;
            clock.status = 1;
            clock.id = reader.readInt();
            // Packed flags: bits 0, 1 and 3 are values, bit 2 set means off
            byte bits = reader.readByte();
            clock.flagA = (byte) (bits & 1);
            clock.flagB = (byte) ((bits & 2) >> 1);
            clock.flagC = (bits & 4) == 0;
            clock.flagD = (byte) ((bits & 8) >> 3);
            clock.hintByte = reader.readByte();
            clock.maxValue = reader.readShort();
            clock.castTime = reader.readInt();
            clock.baseDuration = reader.readInt();
            clock.slotValue = reader.readShort();

            if (kind == 5) {
                clock.extraValue = reader.readShort();
                if (clock.extraValue != -1) {
                    clock.slotValue = (clock.extraValue);
                }
            }
            clock.range = reader.readShort();
            clock.rangeMin = reader.readShort();
            clock.rangeMax = reader.readShort();
            byte packed = reader.readByte();
            // The mask after the shift drops the sign extension of a negative byte. Example:
            // packed 0x5A gives lowNibble 10 and highNibble 5, and packed 0xF3 gives highNibble
            // 15.
            clock.lowNibble = (byte) (packed & 0xf);
            clock.highNibble = (byte) (packed >> 4 & 0xf);
            clock.bonusValue = reader.readShort();
            clock.groupId = reader.readByte();
            clock.baseValue = clock.baseDuration;
            clock.adjustedValue = reader.readInt();
            // -1 on the wire means no adjusted value, so it falls back to endValue. Otherwise,
            // when the slot already held a clock and keepHigher is set, the larger of the old and
            // new values wins.
            if (clock.adjustedValue == -1) {
                clock.adjustedValue = clock.baseValue;
            } else {
                int prevType;
                // This runs before the caller stores the new clock, so slots[slotIndex] still
                // holds the previous entry. That entry must be non-null.
                if (((prevType = this.slots[slotIndex].type) >= 0 && prevType <= 2) || prevType == 5) {
                    if (keepHigher) {
                        clock.adjustedValue = Math.max(((Clock) this.slots[slotIndex]).adjustedValue, clock.adjustedValue);
                    }
                }
            }
            if (clock.groupId != -1) {
                putCooldown((int) clock.groupId, clock.baseDuration);
            }
            LookupTable effect = new LookupTable();
            byte effectCount = reader.readByte();
            effect.allocate(effectCount);
            for (byte j = 0; j < effectCount; j++) {
                effect.bytes[j] = reader.readByte();
                effect.ids[j] = reader.readShort();
                // An extra short follows only when the value is not -1, and extras[j] keeps its
                // default otherwise.
                if (effect.ids[j] != -1) {
                    effect.secondValues[j] = reader.readShort();
                }
            }
            clock.effects = effect;
            byte dataLength;
            if ((dataLength = reader.readByte()) > 0) {
                byte[] bytes = new byte[dataLength];
                for (byte j = 0; j < dataLength; j++) {
                    bytes[j] = reader.readByte();
                }
                clock.dataBytes = bytes;
            }
            byte extraLength;
            if ((extraLength = reader.readByte()) > 0) {
                byte[] bytes = new byte[extraLength];
                for (byte j = 0; j < extraLength; j++) {
                    bytes[j] = reader.readByte();
                }
                clock.extraBytes = bytes;
            }
            clock.hasPayload = reader.readByte();
            if (clock.hasPayload == 1) {
                clock.payloadValue = reader.readShort();
                clock.setPayload(reader.readByte());
            }
            clock.hasList = reader.readByte();
            if (clock.hasList == 1) {
                clock.listMode = reader.readByte();
                byte listLength = reader.readByte();
                clock.listValues = new short[listLength];
                for (byte j = 0; j < listLength; j++) {
                    // listMode 0 sends shorts. Any other mode sends single bytes, widened with
                    // their sign.
                    if (clock.listMode == 0)
                        clock.listValues[j] = reader.readShort();
                    else {
                        clock.listValues[j] = (short) (reader.readByte());
                    }
                }
            }
            return ((Slot) (clock));
        } else if (kind == 3 || kind == 4) {
            Slot slot = null;
            slot = new Slot();
            slot.type = kind;
            slot.status = 1;
            slot.id = reader.readInt();
            slot.slotValue = reader.readShort();
            return slot;
        } else {
            return new Slot();
        }
    }

    private void readCommands() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte index = reader.readByte();
            if (index < 0 || index >= this.slots.length) {
                break;
            }
            this.slots[index] = readCommand(index, true);
        }
        // Passing false leaves slots 8 to 12 out of the category refresh.
        flushCategories(false);
    }

    public final void flushCategories(boolean includeAll) {
        // Categories 0, 1, 4 and 5 are filled below, so categoryNames needs at least six entries.
        Vector[] vectors = new Vector[ColorTable.categoryNames.length];
        for (byte i = 0; i < ColorTable.categoryNames.length; i++) {
            vectors[i] = new Vector();
        }
        // The loop runs i up to 38, one past the last slot, but the range test below admits only 0
        // to 37, so slots[38] is never read. Slots 13 to 29 never contribute.
        for (byte i = 0; i <= slots.length; i++) {
            if ((i >= 0 && i <= 7) || (i >= 30 && i <= 37) || (i >= 8 && i <= 12)) {
                if (includeAll || i < 8 || i > 12) {
                    if (slots[i].type == 2) {
                        // Category 0 takes the level of units[4] at most once, however many type-2
                        // slots there are.
                        if (currentEntity.units[4] != null && vectors[0].size() <= 0) {
                            vectors[0].addElement(String.valueOf(currentEntity.units[4].level));
                        }
                    } else if (slots[i].type == 0) {
                        vectors[5].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 1) {
                        vectors[1].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 3 || slots[i].type == 4) {
                        vectors[4].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 5) {
                        if (slots[i].extraValue == -1) {
                            vectors[4].addElement(String.valueOf(slots[i].slotValue));
                        } else {
                            vectors[5].addElement(String.valueOf(slots[i].slotValue));
                        }
                    }
                }
            }
        }
        // If any key in a category is not yet in loadedImages, the whole category is passed on,
        // including keys already loaded. A category whose keys are all loaded is skipped.
        for (byte i = 0; i < vectors.length; i++) {
            byte missing = 0;
            byte size;
            if ((size = (byte) vectors[i].size()) > 0) {
                for (byte j = 0; j < size; j++) {
                    if (!loadedImages.containsKey((String) vectors[i].elementAt(j))) {
                        missing++;
                    }
                }
                if (missing > 0) {
                    short[] values = new short[size];
                    for (byte j = 0; j < size; j++) {
                        values[j] = Short.parseShort((String) vectors[i].elementAt(j));
                    }
                    applyEffectLocal(i, values, false);
                }
            }
        }
    }

    // Reads the resource list and registers the entries that still need loading.
    private void initLabels() {
        // depth stays 2 while resources are pending and drops to 0 once nothing is left to load.
        depth = 2;
        deferredChunks = new Vector();
        int count = reader.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            byte kind = reader.readByte();
            short id;
            String key = String.valueOf(id = reader.readShort());
            // This short is read only to keep the reader aligned.
            reader.readShort();
            DataEntry entry = null;
            // Deferred entries are collected whatever their state. labelMap and labelList must
            // already exist.
            if ((entry = RecordCache.loadEntry(kind, key)).getDataType() == RecordCache.TYPE_SCENE) {
                deferredChunks.addElement(entry);
            }
            if (entry.state != 0) {
                RecordCache.flushEntry(entry);
            } else {
                entry.state = 1;
                // Keys take the form type_dataId, for example 3_120. They must match the key built
                // in registerLabel.
                String labelKey = new StringBuffer().append(entry.getDataType()).append("_").append(entry.dataId).toString();
                labelMap.put(labelKey, entry);
                labelList.addElement(entry);
            }
        }
        // Entries sharing a key replace each other in the map, so they count once here.
        eventCount = labelMap.size();
        // When nothing needs loading, the session resets and the search goes out at once.
        if (eventCount == 0) {
            depth = 0;
            resetSession();
            sendSearch();
        }
    }

    /**
     * Only entries still in state 0 are registered. eventCount is not changed here.
     */
    public final void registerLabel(DataEntry entry) {
        if (entry.state != 0) {
            return;
        }
        entry.state = 1;
        String labelKey = new StringBuffer().append(entry.getDataType()).append("_").append(entry.dataId).toString();
        labelMap.put(labelKey, entry);
        labelList.addElement(entry);
    }

    private final void handleCloseStep() {
        setState(MODE_IDLE);
        byte success;
        if ((success = reader.readByte()) == 0) {
            queueText(reader.readString());
            return;
        }
    }

    private final void handleMode() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            queueText(reader.readString());
        } else if (kind == 1) {
            this.currentEntity.savedState = ((PlayerState) this.currentEntity).currentState;
            this.currentEntity.prevPos = this.currentEntity.position;
            this.currentEntity.dirtyFlag = true;
            this.autoPlay = false;
            this.currentEntity.subCount = 0;
            this.currentEntity.pendingCount = 0;
            this.currentEntity.addEffect(9000, 67, 0, 0, 0);
            setPhase((byte) 10);
        } else if (kind == -1) {
            // The text is read only to keep the reader aligned.
            reader.readString();
        } else if (kind == -2) {
            Message message;
            (message = new Message()).id = 363;
            message.text = reader.readString();
            messages.addElement(message);
        }
    }

    private void startScene() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            resetKey = reader.readShort();
            this.world.lastPosition = reader.readShort();
            lastText3 = reader.readString();
            // mode3 is reset only when entering phase 40, not when already in it.
            if (this.actionFlag != 40) {
                this.mode3 = 0;
                setPhase((byte) 40);
            }
            scriptLoaded = reader.readString();
            initLabels();
            // initLabels must run first so that the flush sees the entries it has just registered.
            RecordCache.flushPending();
        } else {
            // Java evaluates arguments left to right, so the first short read becomes the first
            // argument.
            this.currentEntity.setPosition(reader.readShort(), reader.readShort(), true);
            this.currentEntity.resetFrame((byte) 0);
            this.currentEntity.setState((byte) 0, PlayerState.DEFAULT_MODE);
            this.ready3 = false;
            this.world.mode = 3;
            this.world.pendingX = ((PlayerState) this.currentEntity).id;
            this.world.pendingTarget = null;
            this.currentEntity.dirtyFlag = true;
            setPhase((byte) 10);
        }
    }

    private void handleResult() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            canvas.state = 0;
            byte subKind;
            if ((subKind = reader.readByte()) == 0 || subKind == 1) {
                setTargetMode(true);
                setState(MODE_IDLE);
                setPhase((byte) 10);
                if (this.canvas.menu2 != null) {
                    this.canvas.menu2 = null;
                }
                if (canvas.menu != null) {
                    canvas.menu.close();
                    canvas.menu = null;
                }
            } else if (subKind == 2) {
                this.currentEntity.clockValue = reader.readLong();
                return;
            } else if (subKind == 3) {
                RecordCache.loadEntry(RecordCache.TYPE_OBJECT, this.defaultName);
                return;
            }
            return;
        } else {
            setTargetMode(false);
            if (kind == -1) {
                queueText(Strings.get((byte) 1, 987));
            } else if (kind == -2) {
                queueText(Strings.get((byte) 1, 988));
            } else if (kind == -3) {
                queueText(Strings.get((byte) 1, 989));
            } else if (kind == -4) {
                queueText(Strings.get((byte) 1, 990));
            } else if (kind == -5) {
                queueText(Strings.get((byte) 1, 991));
            } else if (kind == -6) {
                queueText(Strings.get((byte) 1, 992));
            } else {
                queueText(reader.readString());
            }
        }
    }

    public final void captureFrameLinks() {
        clearArrays();
        // The player appears once in the roster and is left out. Example: a roster of 4 gives 3
        // entries. With no other players, the arrays stay as clearArrays left them.
        int size = world.rosterList.size() - 1;
        Enumeration enumeration = world.rosterList.elements();
        if (size > 0) {
            names = new String[size];
            ids2 = new short[size];
            kinds = new byte[size];
            flags = new byte[size];
            ids = new int[size];
            for (byte i = 0; i < size; i++) {
                GameState other;
                // Skip the player's own entry
                if ((other = ((GameState) enumeration.nextElement())) == currentEntity) {
                    other = ((GameState) enumeration.nextElement());
                }
                ids[i] = ((PlayerState) other).id;
                names[i] = other.playerName;
                ids2[i] = ((PlayerState) other).statValue;
                kinds[i] = other.colorIndex;
            }
        }
    }

    private void readSceneHeader() {
        setState(MODE_WAIT);
        applyLayout(currentEntity);
        this.currentEntity.turnNumber = reader.readInt();
        this.currentEntity.maxTurns = reader.readInt();
        this.currentEntity.turnLimit = reader.readInt();
        this.currentEntity.titleText = reader.readString();
        this.currentEntity.hostName = reader.readString();
        this.currentEntity.location = reader.readString();
        // This string is read only to keep the reader aligned.
        reader.readString();
        this.currentEntity.description = reader.readString();
        // The number of ints read is fixed by the length of variables, which must match what the
        // sender writes.
        for (byte i = 0; i < labelCounts.length; i++) {
            labelCounts[i] = reader.readInt();
        }
        entityList.removeAllElements();
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            Prize prize;
            (prize = new Prize()).amount = reader.readShort();
            prize.grade = reader.readByte();
            prize.level = reader.readShort();
            prize.title = reader.readString();
            prize.description = reader.readString();
            prize.locked = reader.readBoolean();
            entityList.addElement(prize);
        }
        rootName = reader.readString();
        counter4 = reader.readByte();
        byteMatrix = new byte[3][];
        labels2 = new String[3][];
        labels3 = new String[3][];
        offsets = new int[3][];
        // Three groups follow. A size of zero or less leaves that group's arrays null.
        for (byte i = 0; i < 3; i++) {
            byte size;
            if ((size = reader.readByte()) > 0) {
                byteMatrix[i] = new byte[size];
                labels2[i] = new String[size];
                labels3[i] = new String[size];
                offsets[i] = new int[size];
                for (byte j = 0; j < size; j++) {
                    byteMatrix[i][j] = reader.readByte();
                    labels2[i][j] = reader.readString();
                    labels3[i][j] = reader.readString();
                    offsets[i][j] = reader.readInt();
                }
            }
        }
    }

    public final boolean isMainEntity(PlayerState player) {
        // Kind 3 matches the side value 3 that applyItemAction checks before using the local
        // player.
        if (player.kind == 3 && player.id == ((PlayerState) currentEntity).id) {
            return true;
        }
        return false;
    }

    public final boolean sendMessage(short value) {
        setState(MODE_SEND);
        writer.reset();
        writer.write((byte) 0);
        writer.write(value);
        // The payload is a zero byte followed by the value, sent under code 347. The send result
        // is returned as is.
        return connection.send(347, writer.toByteArray());
    }

    public final void removeSelected() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            if (listModel != null) {
                listModel.removeRow((short) curValue);
                // curValue indexes both the list panel and entityList, so the two must stay in the
                // same order.
                entityList.removeElementAt(curValue);
                return;
            }
        } else {
            queueText(reader.readString());
        }
    }

    private void applyItemAction() {
        byte kind = reader.readByte();
        int id = reader.readInt();
        byte side = reader.readByte();
        short slotId = reader.readShort();
        short value = 0;
        byte stack = 1;
        byte flags = 0;
        String text = null;
        LookupTable effect = null;
        // Every field is read before the target is looked up, so a record for an unknown player is
        // still fully consumed.
        if (kind == 0 || kind == 3) {
            flags = reader.readByte();
            stack = reader.readByte();
            value = reader.readShort();
            text = reader.readString();
            effect = new LookupTable();
            effect.allocate((byte) 1);
            effect.bytes[0] = reader.readByte();
            effect.ids[0] = reader.readShort();
            if (effect.ids[0] != -1) {
                effect.secondValues[0] = reader.readShort();
            }
        } else if (kind == 1) {
            stack = reader.readByte();
        }
        PlayerState target;
        if (side == 3 && id == ((PlayerState) currentEntity).id) {
            target = (PlayerState) currentEntity;
        } else {
            target = world.findEntity(id, side);
        }
        if (target != null) {
            if (kind == 2) {
                Prize prize;
                if ((prize = target.findEntry(slotId)) != null) {
                    if (prize.extra != null) {
                        target.applyEffect(prize.extra);
                    }
                    if ((prize.rarity & 0xf) == 1 && isMainEntity(target)) {
                        queueText(prize.title + Strings.get((byte) 1, 994));
                    }
                    target.removeEntry(slotId);
                }
            } else if (kind == 0 || kind == 3) {
                Prize prize;
                (prize = new Prize()).amount = slotId;
                prize.rarity = flags;
                prize.grade = stack;
                prize.level = value;
                prize.title = text;
                // Only kind 0 announces a new entry, and only when the low nibble of its flags is
                // 1.
                if ((flags & 0xf) == 1 && kind == 0 && isMainEntity(target)) {
                    queueText(Strings.get((byte) 1, 995) + text + Strings.get((byte) 1, 996));
                }
                if (target.hasSlot && effect.ids[0] != -1) {
                    prize.extra = target.addEffect(effect.ids[0], effect.secondValues[0], target.effectLayer(0), ParticleSystem.MODE_SEQUENTIAL, 0);
                    if (prize.extra != null) {
                        prize.extra.flags5 = 1;
                    }
                }
                target.addEntry(prize);
            } else {
                Prize prize;
                if (kind == 1 && (prize = target.findEntry(slotId)) != null) {
                    if ((prize.rarity & 0xf) == 1 && isMainEntity(target)) {
                        // The message shows stack + 1, so a stored stack of 2 reads as 3.
                        queueText(prize.title + Strings.get((byte) 1, 997) + (stack + 1) + Strings.get((byte) 1, 1751));
                    }
                    prize.grade = stack;
                }
            }
        }
        // This runs even when no target was found.
        applyEntityState(target, side);
    }

    public final void dispatchEvent(byte channel, Blit item) {
        queueItem(channel, item);
        // Channel 0 is only queued. Channel 7 also goes to the first chat queue and is echoed
        // through sendPair, and every other channel is added to history.
        if (channel != 0) {
            if (channel == 7) {
                chatQueues[0].addElement(item);
                sendPair((byte) 1, item.slotIndex);
            } else {
                addHistory(item);
            }
        }
    }

    public final void queueItem(final byte queue, final Blit packet) {
        if (this.messageQueues[queue].size() < this.capacities[queue]) {
            this.messageQueues[queue].addElement(packet);
        }
        else if (this.aiMode == queue && this.actionFlag == 20) {
            this.messageQueues[queue].addElement(packet);
            while (this.messageQueues[queue].size() > this.capacities[queue]) {
                if (this.handleMessage == 0) {
                    break;
                }
                this.messageQueues[queue].removeElementAt(0);
                --this.handleMessage;
                GameScreen.unreadCount = this.handleMessage;
            }
        }
        else {
            this.messageQueues[queue].addElement(packet);
            while (this.messageQueues[queue].size() > this.capacities[queue]) {
                this.messageQueues[queue].removeElementAt(0);
            }
        }
    }
    
    public final void addText(final byte queue, final String text) {
        if (this.actionFlag == 20 || this.actionFlag == 30) {
            this.commandQueues[queue].addElement(text);
        }
    }
    
    private void parseMessage() {
        byte channel = this.reader.readByte();
        if (Blit.channel == 0) {
            Blit.channel = (byte)((channel & 0xF0) >> 4);
        }
        if (Blit.channel == 2 || Blit.channel == 3) {
        	Blit.stamp = GuiUtil.currentTimeMillis();
        }		

        final byte type = (byte)(channel & 0xF);
        if (this.aiMode != type && this.actionFlag == 20) {
            this.enabledSlots[type] = true;
        }
        final int time = this.reader.readInt();
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            	this.chatPacket = new Blit();
            	this.chatPacket.kind = type;
            	this.chatPacket.time = time;
            	this.chatPacket.sender = this.reader.readString();
            	this.chatPacket.text = this.reader.readString();
                String message = this.applyTemplate(this.reader.readString());
                byte count;
                this.chatPacket.init(count= this.reader.readByte());
                 
                for (byte i = 0; i < count; ++i) {
                	this.chatPacket.ids[i] = this.reader.readInt();
                	this.reader.readByte();
                	this.chatPacket.entries[i] = this.readNode(true);
                	this.chatPacket.names[i] = this.chatPacket.entries[i].name;
                	this.chatPacket.tiers[i] = this.chatPacket.entries[i].tier;
                }
                this.chatPacket.slot = this.reader.readInt();
                final byte bubbleFlag = this.reader.readByte();
                this.chatPacket.setText(message);
                this.dispatchEvent(type, this.chatPacket);

                this.dispatchEvent((byte)0, this.chatPacket);
                
                if (6 == type) {
                    final PlayerState player = this.world.findEntity(this.chatPacket.time, this.chatPacket.senderType);
                    if (message.indexOf(Strings.get((byte)1, 998)) != -1 && player != null) {
                        player.setStatus((byte)3);
                        player.setEffect((byte)5, (byte)2);
                    }
                    if (bubbleFlag == 1 && player != null) {
                        player.hitFlag = 1;
                        player.timestamp = GuiUtil.currentTimeMillis();
                        // strip the sender's name prefix from the message
                        player.tag = message.substring((int)(byte)player.getName().length() + 1);
                    }
                }
                if (this.aiMode == 1 && this.actionFlag == 20) {
                    this.selectMode = false;
                    return;
                }
                if (type == 1 && this.chatPacket.time != ((PlayerState)this.currentEntity).id) {
                    this.selectMode = true;
                }
                break;
            default:
                break;
        }
    }
    
    public final byte getElapsedTicks() {
        byte ticks = -1;
        if (this.currentTime - this.lastReadTime < 300) {
            ticks = (byte)((this.currentTime - this.lastReadTime) / 100);
        }
        return ticks;
    }
    
    public final void addHistory(final Blit entry) {
        this.lastReadTime = this.currentTime;
        if (this.messageHistory.size() > 0) {
            if (entry.parts.length == 3) {
                this.messageHistory.removeAllElements();
            }
            else if (entry.parts.length == 2) {
                while (this.messageHistory.size() > 1) {
                    this.messageHistory.removeElementAt(0);
                }
                final Blit previous;
                (previous = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(previous.parts.length - 1);
                previous.count = (byte)previous.parts.length;
            }
            else if (entry.parts.length == 1) {
                while (this.messageHistory.size() > 2) {
                    this.messageHistory.removeElementAt(0);
                }
                if (this.messageHistory.size() == 2) {
                    Blit latest;
                    if ((latest = (Blit)this.messageHistory.elementAt(1)).parts.length >= 2) {
                        this.messageHistory.removeElementAt(0);
                        final Blit first;
                        (first = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(first.parts.length - 2);
                        first.count = (byte)first.parts.length;
                    }
                    else {
                        final Blit first;
                        (first = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(first.parts.length - 1);
                        first.count = (byte)first.parts.length;
                    }
                }
                else {
                    final Blit previous;
                    if ((previous = (Blit)this.messageHistory.elementAt(0)).parts.length > 2) {
                        previous.skip = (byte)(previous.parts.length - 2);
                        previous.count = (byte)previous.parts.length;
                    }
                }
            }
        }
        this.messageHistory.addElement(entry);
    }
    
    private void readStatus() {
        final byte status = this.reader.readByte();
        this.currentEntity.sessionState = status;
        if (status == 0) {
            this.enqueueWithReset(Strings.get((byte)1, 999), 2, false);
        }
        else if (status == 1) {
            this.enqueueWithReset(Strings.get((byte)1, 1000), 2, false);
        }
    }
    
    private void readEntityUpdate() {
    	int entityId = this.reader.readInt();
        final GameState entity = (GameState)this.world.playerMap.get(String.valueOf(entityId));
        for (byte count = this.reader.readByte(), i = 0; i < count; ++i) {
            String.valueOf(this.reader.readByte());
            String.valueOf(this.reader.readShort());
        }
        if (entity == null) {
            // A player who is not in the world: hp, mp, x and y are read past.
            this.reader.readShort();
            this.reader.readShort();
            this.reader.readInt();
            this.reader.readInt();
            return;
        }
        entity.hp = ((PlayerState)entity).curHp = this.reader.readShort();
        entity.mp = entity.curMp = this.reader.readShort();
        entity.posX = this.reader.readInt();
        entity.posY = this.reader.readInt();
    }
    
    private void readEntityMove() {
        final byte type = this.reader.readByte();
        final int entityId = this.reader.readInt();
        final short level = this.reader.readShort();
        final int hp = this.reader.readInt();
        final int mp = this.reader.readInt();
        PlayerState player;
        if ((player = this.world.findEntity(entityId, type)) != null) {
            player.level = level;
            player.hp = hp;
            player.curHp = hp;
            player.mp = mp;
            player.curMp = mp;
            this.addHistoryEntry(type, entityId, player.level, player.facing, (short)(player.drawY - (player.spriteHeight - player.spriteOffset)));
        }
    }
    
    private void readServerInfo() {
        this.setState(MODE_WAIT);
        final byte status = this.reader.readByte();
        this.phase2 = FLAG_ZERO;
        if (status == 0) {
            this.phase2 = FLAG_ONE;
            this.showAlert(Strings.get((byte)1, 1060));
            return;
        }
        this.infoDisplay.scene = this.world;
        this.infoDisplay.setLevel(this.reader.readShort());
        this.infoLines = new String[12];
        final byte category = this.reader.readByte();
        this.infoLines[0] = new StringBuffer().append(Strings.get((byte)1, 1001)).append(ColorTable.categoryNames[category]).toString();
        final byte kind = this.reader.readByte();
        this.infoDisplay.setKind(kind);
        this.infoLines[1] = new StringBuffer().append(Strings.get((byte)1, 1002)).append(ColorTable.kindNames[kind]).toString();
        this.infoLines[2] = new StringBuffer().append(Strings.get((byte)1, 1003)).append(String.valueOf(this.reader.readShort())).append(Strings.get((byte)1, 634)).toString();
        this.infoLines[3] = new StringBuffer().append(Strings.get((byte)1, 1004)).append(this.reader.readString()).toString();
        this.infoLines[4] = new StringBuffer().append(Strings.get((byte)1, 1005)).append(this.reader.readShort()).append(" ").toString();
        this.infoLines[5] = new StringBuffer().append(Strings.get((byte)1, 1006)).append(ColorTable.groupNames[this.reader.readByte()]).append("/").append(this.reader.readString()).toString();
        this.infoLines[6] = new StringBuffer().append(Strings.get((byte)1, 1007)).append(this.reader.readString()).append("/").append(this.reader.readString()).toString();
        this.infoLines[7] = new StringBuffer().append(Strings.get((byte)1, 1008)).append(this.reader.readString()).toString();
        if (kind <= 1) {
            this.infoLines[8] = new StringBuffer().append(Strings.get((byte)1, 1009)).append(this.reader.readInt()).append("--").append(this.reader.readInt()).toString();
        }
        else {
            this.infoLines[8] = new StringBuffer().append(Strings.get((byte)1, 1010)).append(this.reader.readInt()).append("--").append(this.reader.readInt()).toString();
        }
        this.infoDisplay.equipped[13] = new BattleUnit();
        for (byte slot = 0; slot < 14; ++slot) {
            if (this.reader.readByte() == 1) {
                if (slot == 13) {
                    this.infoDisplay.equipped[slot].sortKey = 143;
                }
                else {
                    this.reader.readByte();
                    this.infoDisplay.setEquipment(slot, (BattleUnit)this.readNode(true));
                }
            }
        }
        this.applyEffect((byte)0, this.getOtherSlotIds(), (byte)0);
        this.infoDisplay.setRank(this.reader.readByte());
        byte skillCount = this.reader.readByte();
        this.infoDisplay.initSkills(skillCount);
        for (int i = 0; i < skillCount; ++i) {
            this.infoDisplay.setSkill(this.reader.readShort(), i);
        }
        final String primary = this.reader.readString();
        final String secondary = this.reader.readString();
        final String tertiary = this.reader.readString();
        final int titleId = this.reader.readInt();
        final String title = this.reader.readString();
        this.infoDisplay.setTitle(titleId, title);
        this.infoDisplay.equipped[13].name = title;
        this.canvas.primaryText = "".equals(primary) ? Strings.get((byte)1, 1743) : primary;
        this.canvas.secondaryText = "".equals(secondary) ? Strings.get((byte)1, 1743) : secondary;
        this.canvas.tertiaryText = "".equals(tertiary) ? Strings.get((byte)1, 1743) : tertiary;
        this.infoLines[9] = new StringBuffer().append(Strings.get((byte)1, 1011)).append(this.canvas.primaryText).toString();
        this.infoLines[10] = new StringBuffer().append(Strings.get((byte)1, 1012)).append(this.canvas.secondaryText).toString();
        this.infoLines[11] = Strings.get((byte)1, 1013);
        this.infoDisplay.mode = PlayerState.defaultMode;
    }
    
    private void readTimeSync() {
        final int posX = this.reader.readInt();
        this.currentEntity.moveBy(posX - this.currentEntity.posX, this.currentEntity.facing, ((PlayerState)this.currentEntity).moveSpeed);
        this.currentEntity.posX = posX;
    }
    
    private TimeTracker readItemRecord() {
        final TimeTracker record = new TimeTracker();
        record.category = this.reader.readByte();
        record.durationTicks = this.reader.readInt();
        record.title = this.reader.readString();
        record.subtitle = this.reader.readString();
        record.flagsValue = (short)(this.reader.readByte() & 0xFF);
        final byte flags = this.reader.readByte();
        record.status = (byte)(flags & 0xF);
        record.countingDown = ((flags & 0x80) != 0x0);
        record.paused = ((flags & 0x40) != 0x0);
        record.expired = ((flags & 0x20) != 0x0);
        if (record.countingDown) {
            record.remainingTime = this.reader.readShort() * 10;
            record.startTime = this.currentTime;
        }
        byte count;
        if ((count = this.reader.readByte()) > 0) {
            record.allocateSlots(count);
            for (byte b = 0; b < count; ++b) {
                record.names[b] = this.reader.readString();
                record.ranks[b] = this.reader.readByte();
                record.marks[b] = this.reader.readByte();
                record.notes[b] = this.reader.readString();
                if (record.marks[b] > record.ranks[b]) {
                    record.marks[b] = record.ranks[b];
                }
            }
        }
        if ((count = this.reader.readByte()) > 0) {
            record.stamps = new byte[count];
            record.labels = new String[count];
            record.grid = new short[count][3];
            for (byte b2 = 0; b2 < count; ++b2) {
                record.stamps[b2] = b2;
                record.labels[b2] = this.reader.readString();
                record.grid[b2][0] = this.reader.readShort();
                record.grid[b2][1] = this.reader.readShort();
                record.grid[b2][2] = this.reader.readShort();
            }
        }
        if ((count = this.reader.readByte()) > 0) {
            record.hints = new String[count];
            record.codes = new byte[count];
            for (int i = 0; i < count; ++i) {
                record.hints[i] = this.reader.readString();
                record.codes[i] = this.reader.readByte();
            }
        }
        return record;
    }
    
    private void readInitData() {
        this.pairBuffer[0] = this.reader.readByte();
        this.pairBuffer[1] = this.reader.readByte();
        this.mode2 = this.reader.readByte();
        for (byte count = this.reader.readByte(), i = 0; i < count; ++i) {
            this.audio.register(this.readItemRecord());
        }
        this.readLastCode();
    }

    // The quest log's closing code, the last field of its first packet.
    private void readLastCode() {
        this.lastCode = this.reader.readShort();
    }

    // The marker readStatePrompt reads after the session state.
    private void setMarker(byte value) {
    }

    /** Every pending resource has come in: the world is asked for, as when none was pending. */
    private void finishLoading() {
        this.sendSearch();
    }

    /** An actor's new level is shown over its head (top is the y of the head). */
    private void addHistoryEntry(byte kind, int id, short level, byte facing, short top) {
        PlayerState actor;
        if ((actor = this.world.findEntity(id, kind)) != null) {
            actor.applyScale(actor.x, top, level);
        }
    }

    public final void showAlert(String text) {
        this.canvas.showAlert(text, 2000);
    }

    /** The one entry of a talk menu that is a quest to take (kind -100): it is accepted. */
    private void queuePacket(int npcId, int id) {
        this.sendChatEntry(npcId, id);
    }

    /** The one entry of a talk menu that is a quest under way: its pages, as sendToggleSelect. */
    private boolean sendRequest(int npcId, int id) {
        return this.sendToggleSelect(npcId, id);
    }

    /** An actor's state block, as applyEntityState reads it for the type. */
    private void tryMove(PlayerState actor, int type) {
        this.applyEntityState(actor, type);
    }

    private void readMenuList() {
        this.setState(MODE_WAIT);
        this.history.removeAllElements();
        final String message = this.applyTemplate(this.reader.readString());

        final PlayerState player = (PlayerState) this.world.playerMap.get(String.valueOf(this.world.localPlayerId));
        this.extraNames = new String[2];
        this.extraNames[0] = player.displayName;
        this.extraNames[1] = message;

        byte optionCount = 0;
        int entryCount = 0;

        for (byte group = 0; group < 4; ++group) {
            final byte groupSize = this.reader.readByte();

            entryCount += groupSize;
            if (groupSize > 0) {
                for (byte b5 = 0; b5 < groupSize; ++b5) {
                    final ListItem entry = new ListItem();
                    if (group == 0) {
                        entry.kind = -4;
                    } else if (group == 1) {
                        entry.kind = -100;
                    } else if (group == 2) {
                        entry.kind = -2;
                    } else if (group == 3) {
                        entry.kind = -1;
                    }
                    entry.id = this.reader.readInt();
                    entry.label = this.reader.readString();
                        
                    if (group == 3 || group == 0 || group == 2) {
                        entry.status = this.reader.readByte();
                        if (entry.status == 0) {
                            entry.label = new StringBuffer().append(entry.label).append("[")
                                    .append(ColorTable.statusNames[0]).append("]").toString();
                        }
                    }
                    this.history.addElement(entry);
                }
            }
        }
        
        final byte extraCount = this.reader.readByte();
        
        ListItem option;
        
        for (byte i = 0; i < extraCount; ++i) {
            (option = new ListItem()).slot = this.reader.readByte();
            option.kind = this.reader.readByte();
            option.label = this.reader.readString();
            if (option.label.equals("")) {
                option.label = ColorTable.menuNames[option.kind];
            }
                        
            if (option.kind != -1) {
                this.history.addElement(option);
                optionCount = (byte)(optionCount + 1);
            }
        }
        
        if (this.history.size() > 0) {
            final ListItem closeEntry = new ListItem();
            closeEntry.kind = 61;
            closeEntry.label = Strings.get((byte)0, 1);
            this.history.addElement(closeEntry);
        }
        
        if (entryCount == 1 && optionCount == 0 && this.hasPendingAction) {
            final ListItem only;
            if ((only = (ListItem)this.history.elementAt(0)).kind == -100) {
                this.queuePacket(this.currentId2, only.id);
                this.historyIndex = 0;
            }
            else if (only.kind == -3 || only.kind == -4) {
                this.sendRequest(this.currentId2, only.id);
                this.currentId = only.id;
                this.historyIndex = 0;
            }
            else {
                this.setPhase((byte)17);
            }
        }
        else if (entryCount <= 0 && optionCount <= 0) {
            this.setPhase((byte)10);
        }
        else {
            this.setPhase((byte)17);
        }
    }
 
    private void readPageContent() {
        this.pendingOp = 118;
        this.setState(MODE_WAIT);
        this.depth2 = this.reader.readByte();
        if (this.depth2 == 3) {
            final String message;
            this.audioSink = new DataSource(message = this.applyTemplate(this.reader.readString()), 16777215, (short)210);
            final String[] split = GuiUtil.wrapText(message, 210, GameConfig.defaultFont);
            int page = 0;
            int line = 0;
            final byte perPage = GameConfig.panelHeight;
            if (split.length <= perPage) {
                this.lines = new String[1][perPage];
            }
            else if (split.length % perPage == 0) {
                this.lines = new String[split.length / perPage][perPage];
            }
            else {
                this.lines = new String[split.length / perPage + 1][perPage];
            }
            for (int i = 0; i < this.lines.length; ++i) {
                for (int j = 0; j < this.lines[i].length; ++j) {
                    this.lines[i][j] = "";
                }
            }
            for (int k = 0; k < split.length; ++k) {
                if (line > 0 && line % perPage == 0) {
                    ++page;
                }
                this.lines[page][line % perPage] = split[k];
                ++line;
            }
            return;
        }
        this.currentId = this.reader.readInt();
        this.cardNumber = this.reader.readString();
        final short number = this.reader.readShort();
        this.cardNumber = new StringBuffer().append("[").append(number).append("]").append(this.cardNumber).append("[").toString();
        final byte statusIndex = this.reader.readByte();
        this.cardNumber = new StringBuffer().append(this.cardNumber).append(ColorTable.statusNames[statusIndex]).append("]").toString();
        final String message = this.applyTemplate(this.reader.readString());
        this.audioSink = new DataSource(message, 16777215, (short)210);
        final String[] split = GuiUtil.wrapText(message, 210, GameConfig.defaultFont);
        final byte titleCount = this.reader.readByte();
        String[][] titleLines = null;
        int titleLineCount = 0;
        if (titleCount > 0) {
            titleLines = new String[titleCount][];
            this.headerText = Strings.get((byte)1, 1015);
            for (byte b = 0; b < titleCount; ++b) {
                final String title = this.reader.readString();
                this.headerText = new StringBuffer().append(this.headerText).append(" ").append(title).toString();
                titleLines[b] = GuiUtil.wrapText(title, 220, GameConfig.defaultFont);
                titleLineCount += titleLines[b].length;
            }
            ++titleLineCount;
        }
        else {
            this.headerText = null;
        }
        final byte itemCount = this.reader.readByte();
        int itemLineCount = 0;
        String[][] itemLines = null;
        if (itemCount > 0) {
            itemLines = new String[itemCount][];
            for (byte b2 = 0; b2 < itemCount; ++b2) {
                final String itemName = this.reader.readString();
                final byte required = this.reader.readByte();
                final byte owned = this.reader.readByte();
                final String unit = this.reader.readString();
                itemLines[b2] = GuiUtil.wrapText(new StringBuffer().append(itemName).append("  ").append((required == 0) ? "" : new StringBuffer().append(owned).append("/").append(required).append(" ").append(unit).toString()).toString(), 220, GameConfig.defaultFont);
                itemLineCount += itemLines[b2].length;
            }
            ++itemLineCount;
        }
        final int total = split.length + itemLineCount + titleLineCount;
        int page = 0;
        int line = 0;
        if (total <= 5) {
            this.lines = new String[1][5];
        }
        else if (total % 5 == 0) {
            this.lines = new String[total / 5][5];
        }
        else {
            this.lines = new String[total / 5 + 1][5];
        }
        for (int n8 = 0; n8 < this.lines.length; ++n8) {
            for (int n9 = 0; n9 < this.lines[n8].length; ++n9) {
                this.lines[n8][n9] = "";
            }
        }

        for (int n10 = 0; n10 < split.length; ++n10) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = split[n10];
            ++line;
        }
        if (titleLineCount > 0) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = Strings.get((byte)1, 1016);
            ++line;
            for (int n11 = 0; n11 < titleLines.length; ++n11) {
                for (int n12 = 0; n12 < titleLines[n11].length; ++n12) {
                    if (line > 0 && line % 5 == 0) {
                        ++page;
                    }
                    this.lines[page][line % 5] = titleLines[n11][n12];
                    ++line;
                }
            }
        }
        if (itemCount > 0) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = Strings.get((byte)1, 1026);
            ++line;
            for (int n12 = 0; n12 < itemLines.length; ++n12) {
                for (int n13 = 0; n13 < itemLines[n12].length; ++n13) {
                    if (line > 0 && line % 5 == 0) {
                        ++page;
                    }
                    this.lines[page][line % 5] = itemLines[n12][n13];
                    ++line;
                }
            }
        }
        this.readPayloadTables();
    }

    /*
     * Decodes server packets from a sequential PacketReader. Each handler must read every field in the
     * exact order and number the packet carries, or every later field is misread.
     */

    // Splits the received text into pages of maxRows lines each.
    private void parseTextPages() {
        byte maxRows = GameConfig.panelHeight;
        int row = 0;

        int idx = 0;
        setState(MODE_WAIT);
        // Only status 0 carries text; any other status leaves lines unchanged.
        if (reader.readByte() == 0) {
            // The string, id and bytes are read in packet order before any wrapping is done.
            String text = applyTemplate(reader.readString());
            applyObjectUpdate(reader.readInt(), readBytes());

            String[] lines = GuiUtil.wrapText(text, 210, GameConfig.defaultFont);
            // Page count rounds up. With maxRows 5, 12 lines give 3 pages and 10 give 2, while
            // zero lines still give one blank page.
            if (lines.length <= maxRows) {
                this.lines = new String[1][maxRows];
            } else if (lines.length % maxRows == 0) {
                this.lines = new String[lines.length / maxRows][maxRows];
            } else {
                this.lines = new String[lines.length / maxRows + 1][maxRows];
            }
            String label = "";
            // Every slot starts as an empty string, so unfilled rows of the last page are never
            // null.
            for (int i = 0; i < this.lines.length; i++) {
                for (int j = 0; j < this.lines[i].length; j++) {
                    this.lines[i][j] = label;
                }
            }
            for (int i = 0; i < lines.length; ++i) {
                if (idx > 0 && idx % maxRows == 0) {
                    ++row;
                }
                this.lines[row][idx % maxRows] = lines[i];
                ++idx;
            }
        }
    }


    private final void applyObjectUpdate(int targetId, byte[] data) {
        // -1 means no target: no object and no pending event is touched.
        if (targetId == -1) return;
        String keyValue = String.valueOf(targetId);

        // Face assets take precedence; an actor with the same id is updated only when no face
        // entry exists.
        Npc faceRef = (Npc) world.npcMap.get(keyValue);
        if (faceRef == null) {
            Frame actorRef = (Frame) world.actors.get(keyValue);
            if (actorRef != null) {
                actorRef.setData(data);
            }
        } else {
            faceRef.setData(data);
        }

        PendingEvent event = null;
        // Only the first pending event with this id is updated.
        for (byte i = 0; i < pendingEvents.size(); i++) {
            PendingEvent pe = (PendingEvent) pendingEvents.elementAt(i);
            if (pe.id == targetId) {
                event = pe;
                break;
            }
        }
        if (event != null) {
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    // Codes 6–39 and above 40 set the text to a bracketed color name when the code
                    // indexes colorNames. A later code overwrites an earlier one, and codes 0–5 or
                    // negative change nothing here.
                    if (data[i] > 5 && data[i] < 40) {
                        if (data[i] < ColorTable.colorNames.length) {
                            event.text = new StringBuffer().append("[").append(ColorTable.colorNames[data[i]]).append("]").toString();
                        }
                    } else if (data[i] == 40) {
                        event.status = 5;
                    } else if (data[i] > 40) {
                        if (data[i] < ColorTable.colorNames.length) {
                            event.text = new StringBuffer().append("[").append(ColorTable.colorNames[data[i]]).append("]").toString();
                        }
                    }
                }
                // The first byte becomes the status when it is 2 or less, negatives included;
                // otherwise the status ends as -1.
                event.status = -1;
                if (data.length > 0 && data[0] <= 2) {
                    event.status = data[0];
                }
            } else {
                // Null data resets the event to status -1 and empty text.
                event.status = -1;
                event.text = "";
            }
        }
    }

    private void applyObjectUpdates() {
        byte size = reader.readByte();
        for (byte i = 0; i < size; ++i) {
            applyObjectUpdate(reader.readInt(), readBytes());
        }
    }

    private void handleItemAdded() {
        setState(MODE_WAIT);
        if (reader.readByte() == 0) {
            TimeTracker item = readItemRecord();
            audio.register(item);
            queueText(new StringBuffer().append(Strings.get((byte) 1, 1017)).append(item.title).append(Strings.get((byte) 1, 1612)).toString());
            setPhase((byte) 10);
            canvas.redraw();
        } else {
            queueText(Strings.get((byte) 1, 1018));
        }
    }

    private void readDescriptions() {
        String text;

        byte size = reader.readByte();
        if (size > 0) {
            for (byte i = 0; i < size; i++) {
                // The string and count are read while building the text, then the byte for
                // queueMessage, matching packet order.
                text = new StringBuffer().append(Strings.get((byte) 1, 1161)).append(" ").append(reader.readString()).append(" x ").append(reader.readShort()).toString();
                queueMessage(text, reader.readByte());
            }
        }

        // The second count is read even when the first was zero or negative.
        size = reader.readByte();

        for (byte i = 0; i < size; i++) {
            readItemEntry();
        }
    }

    private void applyFlagUpdates() {
        int val;

        // Fields follow in the order the bits are tested below, not in bit order.
        int flags = reader.readUnsignedByte();
        if ((flags & 1) > 0) {
            currentEntity.clock = reader.readLong();
        }
        if ((flags & ~0x7f) > 0) {
            currentEntity.flags6 = reader.readInt();
        }
        if ((flags & 0x20) > 0) {
            currentEntity.modeValue = reader.readInt();
        }
        if ((flags & 0x40) > 0) {
            currentEntity.stateValue = reader.readInt();
        }
        if ((flags & 2) > 0) {
            readDescriptions();
        }
        if ((flags & 4) > 0) {
            val = reader.readInt();
            // When bit 8 is also set, the delta comes from its own short later in the packet, so
            // this difference is not applied. lastTime takes the new value either way; from 100 to
            // 130 the delta would be 30.
            if ((flags & 8) <= 0) {
                currentEntity.applyStats(val - currentEntity.lastTime, currentEntity.stats, ((PlayerState) currentEntity).baseStat);
            }
            currentEntity.lastTime = val;
        }
        // Bit 8 requires currentEntity to be both a PlayerState and a ClientState, or the casts
        // throw.
        if ((flags & 8) > 0) {
            ((PlayerState) currentEntity).rank = reader.readShort();
            currentEntity.exp = reader.readInt();
            ((PlayerState) currentEntity).displayHp = reader.readInt();
            // hp and mp take the displayed values directly.
            currentEntity.hp = ((PlayerState) currentEntity).displayHp;
            currentEntity.displayMp = reader.readInt();
            currentEntity.mp = currentEntity.displayMp;
            // Read as unsigned but stored in a short, so values above 32767 become negative.
            currentEntity.speed = (short) reader.readUnsignedShort();
            currentEntity.applyStats((int) reader.readShort(), currentEntity.stats, ((PlayerState) currentEntity).baseStat);
            queuePending((byte) -1, -1, ((PlayerState) currentEntity).rank, currentEntity.stats, (short) (((PlayerState) currentEntity).baseStat - (currentEntity.startTime - currentEntity.expStart)));
        }
    }

    private void handleCurrentIdChange() {
        setState(MODE_WAIT);
        byte result = reader.readByte();
        if (result == 0) {
            String key = String.valueOf(currentId);
            TimeTracker item = (TimeTracker) audio.entries.get(key);

            if (item != null) {
                // The title is looked up before removeItemById deletes the entry.
                queueText(new StringBuffer().append(Strings.get((byte) 1, 1020)).append(item.title).toString());
            }

            removeItemById(currentId);

            int inner = reader.readInt();
            if (inner > 0) {
                history.removeElementAt(historyIndex);
                sendToggleSelect(currentId2, inner);
                currentId = inner;

                ListItem entry = new ListItem();
                entry.code = -3;
                history.addElement(entry);

                // historyIndex now points at the marker just appended in place of the removed
                // entry.
                historyIndex = (byte) (history.size() - 1);
                hasPendingAction = false;
            } else {
                hasPendingAction = true;
                sendSelectIndex2(currentId2);
            }
            // The success path returns after this byte, so only failure results reach
            // requestState(17).
            pairBuffer[0] = reader.readByte();
            return;
        } else if (result == -1) {
            queueText(Strings.get((byte) 1, 1021));
        } else if (result == -2) {
            queueText(new StringBuffer().append(Strings.get((byte) 1, 1022)).append(reader.readByte()).append(Strings.get((byte) 1, 1023)).toString());
        }
        setPhase((byte) 17);
    }

    private void applyTableUpdates() {
        byte size = reader.readByte();
        for (int i = size; i > 0; --i) {
            // All three bytes are read for every record, even when a1 is 0 and a3 goes unused, so
            // the next record starts in the right place.
            byte a1 = reader.readByte();
            byte a2 = reader.readByte();
            byte a3 = reader.readByte();
            if (a1 == 0) {
                buffer.removeItem(a1, a2);
            } else {
                buffer.setStackCount(a1, a2, a3);
            }
        }
    }

    public final void removeItemById(int id) {
        String keyValue = String.valueOf(id);
        TimeTracker removed = (TimeTracker) audio.entries.get(keyValue);
        removed = null;
        // Removal is by key, and the display refreshes even when no entry existed.
        audio.unregister(keyValue);
        canvas.redraw();
    }

    private void setModeFromServer() {
        setState(MODE_WAIT);
        byte status = reader.readByte();
        if (status == 1) {
            // Status 1 means passive and 0 means walk; any other value leaves phase2 unchanged.
            phase2 = STATE_PASSIVE;
        } else if (status == 0) {
            this.phase2 = STATE_WALK;
        }
    }

    private void readPayloadTables() {
        byte size = reader.readByte();

        Vector vInt = new Vector();
        Vector vIntArr = new Vector();
        Vector vStringShort = new Vector();
        Vector vStringArr = new Vector();

        int totalItem = 0;
        int totalItemCount = 0;

        for (int idx = 0; idx < size; idx++) {
            byte type = reader.readByte();
            if (type == 0) {
                int value = reader.readInt();
                // Each scalar type adds one labelled row with its value in slot 0; the other nine
                // slots stay 0.
                vInt.addElement(Strings.get((byte) 1, 1255));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 1) {
                short v = reader.readShort();
                vInt.addElement(Strings.get((byte) 1, 1257));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 2) {
                int value = reader.readInt();
                vInt.addElement(Strings.get((byte) 1, 1256));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 3) {
                int value = reader.readInt();
                vInt.addElement(Strings.get((byte) 1, 1259));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 4) {
                short v = reader.readShort();
                vInt.addElement(Strings.get((byte) 1, 1260));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 5) {
                byte featType = reader.readByte();
                // An empty or negative group ends parsing at once, so labels8, valueLists and
                // counts2 keep their earlier contents.
                if (featType <= 0) return;
                Vector[] tempVectorArr = new Vector[7];
                for (byte i = 0; i < 7; i++) {
                    tempVectorArr[i] = new Vector();
                }
                int[] tempArr = null;
                Equipment[] equipmentArr = new Equipment[featType];
                for (byte i = 0; i < featType; i++) {
                    tempArr = new int[10];
                    // Row layout: 0 rank, 1 price, 2 sortKey, 3 weight, 4 tier, 5 leading byte, 6
                    // equipped, 7 level, 8 usable, 9 locked.
                    tempArr[5] = reader.readByte();
                    equipmentArr[i] = readNode(false);
                    tempArr[9] = equipmentArr[i].locked ? 1 : 0;
                    tempArr[0] = equipmentArr[i].rank;
                    tempArr[1] = equipmentArr[i].cost;

                    String fName = equipmentArr[i].name;
                    tempArr[2] = equipmentArr[i].sortKey;
                    tempArr[4] = equipmentArr[i].tier;
                    tempArr[7] = equipmentArr[i].level;
                    tempArr[8] = equipmentArr[i].usable ? 1 : 0;
                    tempArr[6] = equipmentArr[i].equipped ? 1 : 0;
                    tempArr[3] = equipmentArr[i].power;

                    // A nonzero rank clears the tier slot.
                    if (tempArr[0] != 0) {
                        tempArr[4] = 0;
                    }

                    // Sort keys are grouped by rank 0–6. Rows with other ranks are still listed
                    // but feed no effect.
                    if (tempArr[0] >= 0 && tempArr[0] < tempVectorArr.length) {
                        tempVectorArr[tempArr[0]].addElement(String.valueOf(tempArr[2]));
                    }
                    vStringShort.addElement(fName);
                    vStringArr.addElement(tempArr);
                    totalItemCount += 1;
                }
                // A type 5, 6 or 7 group uses up one unit of the outer size per row it holds,
                // counting the loop's own increment. For size 4 with a group of 3 rows, one entry
                // is left after the group.
                idx += featType - 1;

                for (byte i = 0; i < 7; i++) {
                    int vSize = tempVectorArr[i].size();
                    if (vSize > 0) {
                        short[] sarr = new short[vSize];
                        for (byte j = 0; j < vSize; j++) {
                            // Keys pass through String and back, so a sortKey outside short range
                            // throws here.
                            sarr[j] = Short.parseShort((String) tempVectorArr[i].elementAt(j));
                        }
                        applyEffectLocal(i, sarr, true);
                    }
                }
            } else if (type == 6) {
                byte featType = reader.readByte();
                if (featType <= 0) return;
                for (byte i = 0; i < featType; i++) {
                    int[] arr2 = new int[10];
                    arr2[5] = reader.readByte();
                    // Type 6 rows carry rank -2 and type 7 rows carry -1, which sets them apart
                    // from equipment rows.
                    arr2[0] = -2;
                    arr2[1] = reader.readInt();
                    String fName = reader.readString();
                    vStringShort.addElement(fName);
                    vStringArr.addElement(arr2);
                    totalItemCount++;
                }
                idx += featType - 1;
            } else if (type == 7) {
                byte featType = reader.readByte();
                if (featType <= 0) {
                    return;
                }
                for (byte i = 0; i < featType; i++) {
                    int[] arr2 = new int[10];
                    arr2[5] = reader.readByte();
                    arr2[0] = -1;
                    arr2[1] = reader.readInt();
                    arr2[3] = reader.readByte();
                    String fName = reader.readString();
                    arr2[2] = reader.readShort();
                    vStringShort.addElement(fName);
                    vStringArr.addElement(arr2);
                    totalItemCount++;
                }
                idx += featType - 1;
            } else if (type == 8) {
                bankAccount = reader.readString();
                vInt.addElement(Strings.get((byte) 1, 1294));
                vIntArr.addElement(new int[10]);
                totalItem++;
            } else if (type == 9) {
                int v = reader.readInt();
                vInt.addElement(Strings.get((byte) 1, 1250));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 10) {
                short v = reader.readShort();
                vInt.addElement(Strings.get((byte) 1, 1024));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 13) {
                short v = reader.readShort();
                vInt.addElement(Strings.get((byte) 1, 1025));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            }
        }


        // Scalar rows come first, then group rows, matching the two counts in counts2.
        int totalAll = vInt.size() + vStringShort.size();
        labels8 = new String[totalAll];
        valueLists = new int[totalAll][];


        int cur = 0;
        for (byte i = 0; i < vInt.size(); i++) {
            labels8[cur] = (String) vInt.elementAt(i);
            valueLists[cur] = (int[]) vIntArr.elementAt(i);
            cur++;
        }

        for (byte i = 0; i < vStringShort.size(); i++) {
            labels8[cur] = (String) vStringShort.elementAt(i);
            valueLists[cur] = (int[]) vStringArr.elementAt(i);
            cur++;
        }


        // counts2 must already hold at least two entries; counts above 127 wrap when cast.
        counts2[0] = (byte) totalItem;
        counts2[1] = (byte) totalItemCount;
    }

    private void readTimedItem() {
        int id;
        String keyValue;
        String name;
        TimeTracker item;
        String text;
        String[] wrapped;

        setState(MODE_WAIT);
        // phase2 stays passive unless a nonzero status or an unknown item sets it to walk.
        phase2 = STATE_PASSIVE;
        if (reader.readByte() == 0) {
            keyValue = String.valueOf(id = reader.readInt());
            text = applyTemplate(reader.readString());
            item = (TimeTracker) audio.entries.get(keyValue);
            if (item != null) {
                name = item.title;
                cardNumber = new StringBuffer().append("[").append(item.flagsValue).append("]").append(name).append("[").append(ColorTable.names[item.status]).append("]").toString();
                audioSink = new DataSource(text, 16777215, (short) 210);
                wrapped = GuiUtil.wrapText(text, 210, GameConfig.defaultFont);

                int extra = 0;
                String[][] wrappedDetails = null;
                if (item.names != null) {
                    wrappedDetails = new String[item.names.length][];
                    String label;
                    for (byte i = 0; i < item.names.length; ++i) {
                        label = item.names[i];
                        // Rank, mark and note are shown only when the mark is nonzero.
                        label = new StringBuffer().append(label).append(" ").append(item.marks[i] == 0 ? "" : new StringBuffer().append(item.ranks[i]).append("/").append(item.marks[i]).append(" ").append(item.notes[i]).toString()).toString();
                        wrappedDetails[i] = GuiUtil.wrapText(label, 220, GameConfig.defaultFont);
                        extra += wrappedDetails[i].length;
                    }
                    // One extra line is reserved for the heading written before the details.
                    extra++;
                }
                int total = wrapped.length + extra;

                int row = 0;
                int idx = 0;


                // Pages hold 5 lines. For example, 7 text lines plus details wrapping to 1 and 2
                // lines give 7 + 3 + 1 = 11 lines, so 3 pages.
                if (total <= 5) {
                    lines = new String[1][5];
                } else if (total % 5 == 0) {
                    lines = new String[total / 5][5];
                } else {
                    lines = new String[total / 5 + 1][5];
                }

                for (int i = 0; i < lines.length; i++) {
                    for (int j = 0; j < lines[i].length; j++) {
                        lines[i][j] = "";
                    }
                }

                for (int i = 0; i < wrapped.length; ++i) {
                    if (idx > 0 && idx % 5 == 0) {
                        row++;
                    }
                    lines[row][idx % 5] = wrapped[i];
                    idx++;
                }

                if (item.names != null) {
                    if (item.names.length > 0) {
                        if (idx > 0 && idx % 5 == 0) {
                            row++;
                        }
                        lines[row][idx % 5] = Strings.get((byte) 1, 1026);
                        idx++;
                    }

                    for (int i = 0; i < wrappedDetails.length; ++i) {
                        for (byte j = 0; j < wrappedDetails[i].length; ++j) {

                            if (idx > 0 && idx % 5 == 0) {
                                row++;
                            }
                            lines[row][idx % 5] = wrappedDetails[i][j];
                            idx++;
                        }
                    }
                }
            } else {
                this.phase2 = STATE_WALK;
            }
            // Runs even when the item is unknown, so the rest of the packet is consumed.
            readPayloadTables();

        } else {
            this.phase2 = STATE_WALK;
        }
    }

    private void applyItemState() {
        int id;
        String keyValue;
        TimeTracker item;
        String name;

        byte kind;
        byte size;
        int idx;

        byte[] words = null;
        keyValue = String.valueOf(id = reader.readInt());
        kind = reader.readByte();

        size = reader.readByte();
        item = null;
        if (size > 0) {
            words = new byte[size];
            for (idx = 0; idx < size; ++idx) {
                words[idx] = reader.readByte();
            }
        }
        name = null;
        item = (TimeTracker) audio.entries.get(keyValue);
        if (item != null) {
            name = item.title;
            item.category = kind;
            // Compares only up to the shorter of size and ranks.length. Each change builds a
            // message from names, marks and notes at the same index, so those arrays must be at
            // least as long as ranks.
            for (idx = 0; idx < size && item.ranks != null && idx < item.ranks.length; ++idx) {
                if (item.ranks[idx] != words[idx]) {
                    item.ranks[idx] = words[idx];
                    queueText(new StringBuffer().append(name).append(" ").append(item.names[idx]).append("  ").append(item.ranks[idx]).append("/").append(item.marks[idx]).append(" ").append(item.notes[idx]).toString());
                }
            }
            if (kind == 1) {
                queueText(new StringBuffer().append(name).append(" ").append(Strings.get((byte) 1, 1027)).toString());
                // Kind 1 stops a running countdown and resets elapsedTime2.
                if (item.countingDown) {
                    item.countingDown = false;
                    elapsedTime2 = 0L;
                }
            } else if (kind == 3) {
                queueText(new StringBuffer().append(name).append(" ").append(Strings.get((byte) 1, 1028)).toString());
            }
            canvas.redraw();
        }
        // Read whether or not the item was found, so the trailing update is always consumed.
        applyObjectUpdate(reader.readInt(), readBytes());
    }

    private void readEntityState(PlayerState s, byte kind) {
        // Kind 2 keeps the existing kind; turnFlags is cleared on every read.
        if (kind != 2) {
            s.setKind(kind);
        }
        s.turnFlags = 0;
        s.posX = reader.readByte();
        s.posY = reader.readByte();
        s.facing = reader.readByte();
        s.hp = reader.readInt();
        s.setMaxHp(reader.readInt());
        s.mp = reader.readInt();
        s.setMaxMp(reader.readInt());
        s.name = reader.readString();
    }

    private void readEntityDetails(PlayerState s, byte kind) {
        byte size = reader.readByte();
        s.setPartCount(size);
        for (byte i = 0; i < size; i++) {
            short itemType = reader.readShort();
            s.updateTile(itemType, i);
        }
        byte weaponType = reader.readByte();
        // Weapon and position bytes are read for every kind so the fields after them line up. Kind
        // 2 discards them and clears inBattle instead.
        byte posX = reader.readByte();
        byte poxY = reader.readByte();
        if (kind != 2) {
            s.setWeaponType(weaponType);
            s.setPosition(posX, poxY);
        } else {
            s.inBattle = false;
        }
        byte tMode = reader.readByte();
        short id = -1;
        // The target id is present only when tMode is 0 or more; otherwise -1 is passed.
        if (tMode >= 0) {
            id = reader.readShort();
        }
        s.setTarget(tMode, (int) id);
        byte prizeSize = reader.readByte();
        for (byte i = 0; i < prizeSize; i++) {
            Prize prize = new Prize();
            prize.grade = reader.readByte();
            prize.amount = reader.readShort();
            prize.level = reader.readShort();
            s.addPrize(prize);
        }
        // A byte with no use here is still read to keep later fields aligned.
        reader.readByte();
        byte stance = reader.readByte();
        // -1 is mapped to stance 5.
        if (stance == -1) {
            s.stance = 5;
        } else {
            s.stance = stance;
        }

        byte effectType = reader.readByte();
        // The effect short is present only when effectType is 0 or more.
        if (effectType >= 0) {
            s.setEffect(effectType, reader.readShort());
        }
    }

    private void readSlotEntries(GameState s, byte point, byte mode) {
        byte size;
        // The list is cleared before the mode check, so mode 0 leaves it empty.
        if (s != null && point != -1) {
            s.effectQueues[point].removeAllElements();
        }
        if (mode == 0) {
            return;
        }
        size = reader.readByte();
        // Entries are read even when s is null or point is -1, only to advance the reader.
        // entry[3] always stays 0.
        for (int i = 0; i < size; i++) {
            short[] entry = new short[4];
            entry[0] = reader.readShort();
            entry[1] = reader.readShort();
            entry[2] = reader.readByte();
            if (s != null && point != -1) {
                s.effectQueues[point].addElement(entry);
            }
        }
    }

	/**
	 * Handles spawn (mode 0) or removal (any other mode) of a player (type 3) or monster (type 2).
	 * Fields are read in strict packet order, so every read must happen even when its value is
	 * unused.
	 */
	private  void readEntitySpawn()
	{
        final String entityName;
        final int entityId = reader.readInt();
        entityName = String.valueOf(entityId);
        final byte entityType  = reader.readByte();
        final byte state  = reader.readByte();
		byte mode    = reader.readByte();
		int cell = 0;
		int hasPet       = 0;
		if(mode == 0)
		{
			PlayerState entity = world.findEntity(entityId, entityType);
			switch(entityType)
			{
			case 3 :
				GameState player = null;
				if(entity != null)
					player = (GameState)entity;
				
				if(player == null)
				{
					player = (GameState)RecordCache.createPoolObject((byte)3);
					player.scene = world;
					((PlayerState) player).name = entityName;
					((PlayerState) player).id = entityId;
					player.active = true;
					world.addEntity((PlayerState) player);
				} else
				if(player.active && player.animState == 2) player.respawning = true;
				else player.active = true;
				if(state == 0)
					player.addEffect(9000, 69, 0, ParticleSystem.MODE_SEQUENTIAL, 0);
                final short posX = reader.readShort();
                final short posY = reader.readShort();
                byte detailType = reader.readByte();
				applyEntityState(player, detailType);
				player.kind6 = reader.readByte();
				player.setAppearance(reader.readByte());
				player.title = reader.readString();
				player.side = reader.readByte();
				cell = reader.readUnsignedShort();

				if(player.equals(currentEntity))
				{
					// The shift binds tighter than the mask, so this is (cell << 2) & 0xbff0. For
					// example, cell 5 gives 20 (0x14), and the mask leaves 16 (0x10). The low four
					// bits and bit 14 are always cleared.
					focusedPosition = cell << 2 & 0xbff0;
					canvas.cellSize = cell;
				}
				player.setCell(cell, true, false);
				((PlayerState) player).level = (short) reader.readUnsignedShort();
				// The exact position is applied after moveToCell, so the packet's coordinates are
				// the last ones set.
				player.setPosition(posX, posY, true);
				player.setDirection(reader.readShort());
				player.setAction(reader.readByte());
				byte flagCount = reader.readByte();
				for(byte i = 0; i < flagCount; i++)
					applyEntityFlags(player, reader.readByte(), reader.readByte());

				readEntityDetails(player, detailType);
                final String ownerName = reader.readString();
                final byte petType = reader.readByte();
                hasPet = reader.readByte();
				// The pet id is only present in the stream when hasPet is 1. Otherwise -1 is
				// passed.
				int pet = -1;
				if(hasPet == 1)
				{
				    pet = reader.readInt();
                }
				player.setPet(ownerName, petType, pet);
				player.setAttribute(reader.readInt(), null);
				break;

			case 2 :
				Npc monster = null;
				if(entity != null)
					monster = (Npc)entity;
				if(monster == null)
				{
					monster = (Npc)RecordCache.createPoolObject((byte)2);
					monster.scene = world;
					((PlayerState) monster).name = entityName;
					((PlayerState) monster).id = entityId;
					world.addEntity(monster);
					monster.active = true;
				} else
				if(monster.active && monster.animState == 2)
					monster.respawning = true;
				else
					monster.active = true;

				if(state == 0)
					monster.addEffect(9000, 69, 0, ParticleSystem.MODE_SEQUENTIAL, 0);
                final short monsterX = reader.readShort();
                final short monsterY = reader.readShort();
				monster.variant = reader.readByte();
				final byte monsterDetailType = reader.readByte();
				applyEntityState(monster, monsterDetailType);
				// Read and discarded to stay aligned with the packet.
				reader.readByte();
				monster.setData(readBytes());
				monster.extraFlag = reader.readByte();
				if(monster.extraFlag == 1)
				{
					monster.extraType = reader.readByte();
					monster.extraIdA = reader.readShort();
					// Each extra id is followed by a short only when the id is not -1.
					if(monster.extraIdA != -1)
						reader.readShort();
					monster.extraIdB = reader.readShort();
					if(monster.extraIdB != -1)
						reader.readShort();
					monster.extraText = reader.readString();
				}
				monster.side = reader.readByte();
				monster.setCell(reader.readUnsignedShort(), true, false);
				((PlayerState) monster).level = (short) reader.readUnsignedShort();
				monster.setPosition(monsterX, monsterY, true);
				monster.setDirection(reader.readShort());
				readEntityDetails(monster, monsterDetailType);
				// A dead monster stays in the world but is marked inactive.
				if(monster.status == 2 || monster.hp <= 0)
					monster.active = false;
				break;
			}
		} else
		{
			if(entityType == 3)
				world.removePlayer(String.valueOf(entityId));
			else
			if(entityType == 2)
				world.removeMonster(String.valueOf(entityId));
			// Entities are keyed by the decimal id string, which is the same string used as the
			// name at spawn.
			world.removeEntity(entityType, String.valueOf(entityId));
		}
		MidiPlayer.lastId = world.musicId;
	}

	private  void readPlayerLevel()
	{
		final short level = reader.readShort();
		// Levels of 10 and above count as high level.
		currentEntity.highLevel = level >= 10;
	}

	private  void readEntityMove2()
	{
		final int entityId = reader.readInt();
        short rawX = reader.readShort();
        short rawY = reader.readShort();
		// the upper 4 bits carry the entity type and move state, the lower 12 the coordinate
		byte type = (byte) ((rawX >> 12) & 0xf);
		byte moveState = (byte) ((rawY >> 12) & 0xf);
		// Keep only the 12 coordinate bits, so both values fall in 0..4095. The sign extension
		// from the shift above is masked away.
		rawX &= 0xfff;
		rawY &= 0xfff;
		// One byte is always present and is skipped to keep the reader aligned.
		reader.readByte();
		// Move state 1 carries three extra bytes, which are skipped.
		if(moveState == 1)
		{
			reader.readByte();
			reader.readByte();
			reader.readByte();
		}
		// For the local player, state 2 snaps to the sent position and returns to idle. If the
		// local player is not moving, the rest of the update is ignored.
		if(type == 3 && entityId == ((PlayerState) (currentEntity)).id)
		{
			if(moveState == 2)
			{
				currentEntity.setPosition(rawX, rawY, true);
				setState(MODE_IDLE);
			}
			if(currentEntity.moveState == 0)
				return;
		}
		PlayerState entity;
		// Moves for entities that are not in the world are dropped. The packet has already been
		// fully consumed by this point.
		if((entity = world.findEntity(entityId, type)) == null)
			return;
		if(type == 2)
			((Npc)entity).clearTarget();
		entity.moveState = moveState;
		entity.moveTo(rawX, rawY);
		entity.moveTimer = 0;
	}

    /**
     * Each pair is read only to advance the reader. A zero or negative count reads nothing.
     */
    private  void readNamedValues()
	{
		final byte count = reader.readByte();
		for(int i = 0; i < count; i++)
		{
            final String s1 = String.valueOf(reader.readByte());
            final String s2 = String.valueOf(reader.readShort());
		}
	}

	/**
	 * The whole state block is read even when entity is null, so the stream stays aligned. Only
	 * type 3 carries speed, flag and delay. Other types keep the defaults 30, 0 and 15.
	 */
	private  void applyEntityState(PlayerState entity, int type)
	{
		final int entityX = reader.readInt();
		final int entityY = reader.readInt();
		final int cell = reader.readUnsignedShort();
		int displayMode = reader.readByte();
        byte    speed = 30;
        byte    flag   = 0;
		byte delay = 15;
		// player entities carry additional speed and delay values
		if(type == 3)
		{
			speed = reader.readByte();
			flag   = reader.readByte();
			delay = reader.readByte();
		}
		GameState gameState = null;
		
		if(entity != null)
		{
			if(entity.equals(currentEntity))
			{
				focusedPosition = cell << 2 & 0xbff0;
				canvas.cellSize = cell;
			}
			entity.setX(entityX);
			entity.setY(entityY);
			
			entity.setCell(cell, true, false);
			entity.displayMode = (byte) displayMode;
			if(entity.displayMode == -1)
				entity.displayMode = 5;
				
			if(type == 3)
			{
				gameState = (GameState)entity;
				gameState.speed = speed;
				if(flag>0)
					gameState.specialFlag = true;
				else
					gameState.specialFlag = false;
				if(gameState == currentEntity)
				{
					// Both values are in tenths. A speed of 30 gives a 3000 tick interval, and a
					// delay of 15 gives 1500, which matches the initial defaultDelay.
					clock.tickInterval = gameState.speed * 100;
					GameProtocol.defaultDelay = delay * 100;
				}
			}
		}
		MidiPlayer.lastId = world.musicId;
	}

	/**
	 * A non-negative slotType is an equipment slot. Values -1 to -4 each select one message (1029
	 * to 1032). Action 0 equips from buffer slot cmdSlotC, action 1 unequips slot cmdSlotC, and
	 * action 2 clears the buffer slot.
	 */
	private  void readInventoryChange()
	{
		setState(MODE_WAIT);
        byte slotType = reader.readByte();
		BattleUnit item      = null;
        final boolean protected2;
        final byte count;
        final short slot;
		if( slotType >= 0 )
		{
            final byte action = reader.readByte();
			if( action  ==  0 )
			{
				slot = reader.readShort();
				count = reader.readByte();
                protected2 = reader.readBoolean();
				int loc1;
				// When count is not -1, the equipped item is swapped with the buffer item. When
				// count is -1, the item is moved and the buffer slot is cleared.
				if( count != -1 )
				{
                    final BattleUnit previous;
                    if(slotType == 4)
                    {
                        // Slot 4 keeps its item image in loadedImages. The old image is dropped
                        // before the new one is loaded from imageCache.
                        final String oldKey = String.valueOf(currentEntity.equipped[slotType].sortKey);
                        if(loadedImages.containsKey(oldKey))
                            loadedImages.remove(oldKey);

                        final String newKey = String.valueOf(buffer.items[cmdSlotC].sortKey);
                        final Image image;
                        if(!loadedImages.containsKey(newKey) && (image = (Image)imageCache.get(newKey)) != null)
                            loadedImages.put(newKey, image);
                    }
                    // Captured before setEquipment overwrites the slot, so it can go back into the
                    // buffer.
                    previous = currentEntity.equipped[slotType];
                    final byte page;
                    // Slots above 7 appear on menu page 1 through keyCodesB. All other slots
                    // appear on page 0 through costTable.
                    if( slotType > 7 )
                    {
                        page = 1;
                        for( loc1 = 0; loc1 < canvas.keyCodesB.length; loc1++ )
                        {
                            if( canvas.keyCodesB[loc1] == slotType )
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = buffer.items[cmdSlotC];
                                break;
                            }
                        }
                    }
                    else
                    {
                        page = 0;
                        for( loc1 = 0; loc1 < canvas.costTable.length; loc1++ )
                        {
                            if( canvas.costTable[loc1] == slotType )
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = buffer.items[cmdSlotC];
                                break;
                            }
                        }
                    }
                    currentEntity.setEquipment(slotType, buffer.items[cmdSlotC]);
                    currentEntity.equipped[slotType].locked = protected2;
                    if(slotType == 4)
                        currentEntity.equipped[slotType].quality = reader.readByte();
                    buffer.items[cmdSlotC] = previous;
				}
				else
				{
                    final String key;
                    final Image image;
                    if(slotType == 4)
                    {
                        key = String.valueOf(buffer.items[cmdSlotC].sortKey);
                        if(!loadedImages.containsKey(key) && (image = (Image)imageCache.get(key)) != null)
                            loadedImages.put(key, image);
                    }
                    
                    item = buffer.items[cmdSlotC];
                    final byte page;
                    if( slotType > 7 )
                    {
                        page = 1;
                        for( loc1 = 0; loc1 < canvas.keyCodesB.length; loc1++ )
                        {
                            if(canvas.keyCodesB[loc1] == slotType)
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = item;
                                break;
                            }
                        }

                    }
                    else
                    {
                        page = 0;
                        for( loc1 = 0; loc1 < canvas.costTable.length; loc1++ )
                        {
                            if(canvas.costTable[loc1] == slotType)
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = item;
                                break;
                            }
                        }
                    }
                    currentEntity.setEquipment(slotType, item);
                    item.locked = protected2;
                    if(slotType == 4)
                        currentEntity.equipped[slotType].quality = reader.readByte();
                    buffer.removeItem((byte) 0, cmdSlotC);
				}
				// The slot is remapped only for the visible look, after equipment has already been
				// stored under the unmapped slot.
				if(currentEntity.mirrored)
					slotType = ColorTable.slotMap[slotType];
				currentEntity.updateTile(slot, slotType);
				applyEntityFlags(currentEntity, slotType, (byte)1);
			}
            else if( action  ==  1 )
    		{
                if(cmdSlotC == 4)
                {
                    final String key = String.valueOf(currentEntity.equipped[cmdSlotC].sortKey);
                    if(loadedImages.containsKey(key))
                        loadedImages.remove(key);
                }
                item = currentEntity.equipped[cmdSlotC];
                buffer.addItem(item, slotType);
                currentEntity.setEquipment((int) cmdSlotC, null);
                ((ItemGrid)canvas.menu.getPage(canvas.menu.activeId)).items[activeSlot] = null;
                currentEntity.effectQueues[cmdSlotC].removeAllElements();
                if(currentEntity.mirrored)
                    cmdSlotC = (byte)ColorTable.slotMap[cmdSlotC];
                currentEntity.updateTile((short)-1, cmdSlotC);
			}
            else if( action  ==  2 )
			{
				buffer.removeItem( (byte)0, cmdSlotC );
			}
			// Every non-negative slotType is followed by a player state block.
			applyEntityState(currentEntity, 3);
		}
        else if( slotType == -1 )
		{
            queueText(Strings.get((byte)1, 1029));
		} 
        else if( slotType == -2 )
		{
            queueText(Strings.get((byte)1, 1030));
		} 
        else if( slotType == -3 )
		{
            queueText(Strings.get((byte)1, 1031));
		} 
        else if( slotType == -4 )
		{
            queueText(Strings.get((byte)1, 1032));
		}
	}

	private  void readEntityAction()
	{
        final byte type = reader.readByte();
		final int gameEntityId = reader.readInt();
        byte equipSlot = reader.readByte();
        final short count = reader.readShort();
		PlayerState entity = null;
		entity = world.findEntity(gameEntityId, (byte)type);
        GameState player = null;
        if(type == 3)
		{
			// For players, the flag byte, attribute int and attribute string are always read, even
			// if the entity is unknown.
			applyEntityFlags((GameState)entity, equipSlot, reader.readByte());
            if(entity != null)
                entity.setAttribute(reader.readInt(),reader.readString());
			else
			{
				reader.readInt();
				reader.readString();
			}
		}
		if(entity != null)
		{
			player = (GameState)entity;
			if(player.mirrored)
				equipSlot = (byte)ColorTable.slotMap[equipSlot];
			player.updateTile(count, equipSlot);
		}
		// Reads the trailing state block even when the entity was not found.
		applyEntityState(entity, type);
	}

	private  void readEntityEffect()
	{
        final byte type = reader.readByte();
        final int entityId  = reader.readInt();
        final byte effect = reader.readByte();
        final short value = reader.readShort();
		PlayerState entity;
		if((entity = world.findEntity(entityId, type)) != null)
			entity.applyEffect(effect, (int) value);
		applyEntityState(entity, type);
	}

	// Flag index and value pairs of a spawn packet. A set flag restricts the entity: 1 attacks,
	// 2 skills, 3 items.
	private void applyEntityFlags(GameState player, byte index, byte value)
	{
		if(player != null && index >= 0 && index < player.effects.length)
			player.effects[index] = value != 0;
	}

	private  void readEntityProperties()
	{
        final byte type = reader.readByte();
        final int  entityId  = reader.readInt();
		PlayerState entity;
		if (world.findEntity(entityId, type) == null) {
			// An entity that is not in the world: its direction, action and buffs are read past.
			reader.readShort();
			reader.readByte();
			for (byte i = reader.readByte(); i > 0; i--)
				reader.readShort();
			return;
		}
		(entity = world.findEntity(entityId, type)).setDirection(reader.readShort());
        entity.setAction(reader.readByte());
		byte buffCount = (byte) reader.readByte();
		// The buff count is set first, and then buffs are filled at indices 0 to count-1.
		entity.setBuffCount(buffCount);
		for(int i = 0; i < buffCount; i++)
			entity.setBuff(reader.readShort(), i);
	}

	/**
	 * Every entry starts at -1, meaning unset. The size is a byte, so at most 127 entries.
	 */
	private void initFlags(byte size)
	{
		lastIndex2 = new byte[size];
		for(byte i = 0; i < size; i++)
			lastIndex2[i] = -1;
	}

	private  void readSkillUse()
	{
		if(pendingAction3 != -1)
			setState(MODE_WAIT);
        final byte result = reader.readByte();
		// Result 0 means success. Any other result carries no further fields.
		if(result == 0)
		{
			final byte id = reader.readByte();
            final short level = reader.readShort();
            final short cooldown = reader.readShort();
			// The cooldown is keyed by the skill's id, not by its slot index.
			buffer.putValue(buffer.basics[id].cost, cooldown);
			buffer.setStackCount((byte)1, id, (byte)level);
		}
	}

	/**
	 * Builds the dialog lines in this order: title, required level, captions, an optional label
	 * line, and an optional reward line. After these come the price and the extra lines.
	 */
	private  void showDialog(String title, short requiredLevel, boolean available)
	{
		busy = false;
        final String[] descriptionLines = GuiUtil.splitString(reader.readString(),"\n");
		final Vector vector = new Vector();
		vector.addElement(title);
		vector.addElement(Strings.get((byte)1, 1316) + requiredLevel);
		vector.addElement(((available) ? ((confirmed) ? GameConfig.caption159 : GameConfig.caption160) : GameConfig.caption1740) + GameConfig.caption1741);
        final byte labelCount = reader.readByte();
		if(labelCount > 0)
		{
            final StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(Strings.get((byte)1, 1049));
			for(byte i = 0; i < labelCount; i++)
			{
				stringbuffer.append(" ");
				stringbuffer.append(ColorTable.labels[reader.readByte()]);
			}
			vector.addElement(stringbuffer.toString());
		}
        final int rewardValue = reader.readInt();
		initFlags((byte)1);
		if(rewardValue >= 0)
		{
			if(!GameScreen.inSelectMode)
			{
				vector.addElement(Strings.get((byte)1, 1051) + rewardValue);
				// Records the reward line index. Title, level and captions fill indices 0 to 2, so
				// the reward line is at index 3, or 4 when a label line precedes it. In select
				// mode it stays -1.
				lastIndex2[0] = (byte)((labelCount > 0) ? 4 : 3);
			}
		} else
		{
			lastIndex2[0] = -1;
		}
        // The extra lines are read before the price, but they are shown after it.
        final String[] extraLines = new String[reader.readByte()];
		for(int i = 0; i < extraLines.length; i++)
			extraLines[i] = reader.readString();
		final int cost = reader.readInt();
        if(cost > 0)
            vector.addElement(Strings.get((byte)1, 1059) + GuiUtil.formatScore(cost));
		for(int i = 0; i < extraLines.length; i++)
			vector.addElement(extraLines[i]);

        final byte lineCount;
        final String[] lines = new String[lineCount = (byte)vector.size()];
		for(byte i = 0; i < lineCount; i++)
			lines[i] = (String)vector.elementAt(i);
		// One flag per dialog line plus the description lines. A null description still reserves
		// one entry.
		dataBlocks = new byte[1][lineCount + ((descriptionLines == null) ? 1 : descriptionLines.length)];
		// Line 1 is flagged when the player is below the required level.
		dataBlocks[0][1] = (byte)(((PlayerState)currentEntity).level >= requiredLevel ? 0 : 1);
		dataBlocks[0][2] = 2;
		if(lineCount > 4)
		{
			// Every line from index 4 onward gets flag 2.
			for(int i = 4; i < lineCount; i++)
				dataBlocks[0][i] = 2;

		}
		columns = new String[1][];
		columns[0] = GuiUtil.concatArrays(lines, descriptionLines);
		ready = true;
		lastIndex = getMaxColumnIndex();
	}

	public final void clearTileData()
	{
		pageDelays    = (short[][])null;
		grid = (int[][][])null;
		pageCounts = (int[][][])null;
		pageLevels = (byte[][])null;
	}

	/**
	 * All six vectors receive one element per call, so their indices stay aligned. Null args or
	 * limits become {-1, -1}.
	 */
	private  void addChoice(byte list, short code, String text, byte value, int args[], int limits[])
	{
		choiceCodes[list].addElement(String.valueOf(code));
		choiceTexts[list].addElement(text);
		choiceValues[list].addElement(String.valueOf(value));
		choiceSeparators[list].addElement(" ");
		if(args == null)
			args = (new int[] {
				-1, -1
			});
		if(limits == null)
			limits = (new int[] {
				-1, -1
			});
		argLists[list].addElement(args);
		choiceLimits[list].addElement(limits);
	}

	private  void readServerProfile()
	{
		// The dialog copies the local player's appearance first. Then the profile fields are read
		// in packet order.
		canvas.dialog2 = new Dialog();
		canvas.dialog2.setOutfit(currentEntity.outfit);
		canvas.dialog2.mirrored   = currentEntity.mirrored;
		canvas.dialog2.tint     = currentEntity.tint;
		canvas.dialog2.setAccessories(currentEntity.accessories);
		canvas.dialog2.face = currentEntity.faceParts[0];
		canvas.dialog2.headId  = currentEntity.headId;
		canvas.dialog2.level  = ((PlayerState) (currentEntity)).level;
		canvas.dialog2.setValue(reader.readInt());
		title = reader.readString();
		hint = reader.readString();
		ready = true;
	}

	/**
	 * Parses one item-description packet into display lines, one page per type. Every read must
	 * follow the packet's field order exactly. Several fields are present only under a flag
	 * (detailed, a non-empty reagent name, a positive count), so a misplaced read shifts every
	 * later field.
	 */
	private void buildPageLines(String title, boolean itemList, int itemId, boolean detailed)
	{
		clearTileData();

		busy = true;

		byte typeCount = reader.readByte();

		// All per-type tables are sized from this byte. Zero gives empty tables, and a negative
		// value throws NegativeArraySizeException.
		choiceCodes = new Vector[typeCount];
		choiceTexts = new Vector[typeCount];
		choiceValues = new Vector[typeCount];
		argLists = new Vector[typeCount];
		choiceLimits = new Vector[typeCount];
		choiceSeparators = new Vector[typeCount];
		coords = new int[typeCount][2];

		initFlags(typeCount);

		for (byte t = 0; t < typeCount; t++)
		{
			choiceCodes[t] = new Vector();
			choiceTexts[t] = new Vector();
			choiceValues[t] = new Vector();
			argLists[t] = new Vector();
			choiceLimits[t] = new Vector();
			choiceSeparators[t] = new Vector();
		}
		
		String label = "";
		
		int counter = 0;
		
		short baseValue = 0;
		
		byte baseLevel = 0;
		
		int offset = 0;
		
		for (byte i = 0; i < typeCount; i++)
		{
			byte count2 = reader.readByte();
			
			byte[] keys = new byte[count2];
			
			int hasKey = 0;
			
			String keyNames = "";
			
			for (byte k = 0; k < keys.length; k++)
			{
				keys[k] = reader.readByte();
				
				if (currentEntity.slotKey == keys[k])
				{
					hasKey = 1;
				}
				
				// Type names are joined with no separator between them.
				keyNames = new StringBuffer().append(keyNames).append(ColorTable.typeNames[keys[k]]).toString();
			}
			
			byte kind = reader.readByte();
			
			boolean isCentered = false;
			
			// On the first page of a non-list view, the packet byte is read only to keep the
			// stream aligned. The line takes its data from the current item fields instead.
			if (i == 0 && !itemList && !canvas.listMode)
			{
				reader.readByte();
				
				baseLevel = (byte) baseIndex;
				
				baseValue = baseSize;
				
				isCentered = centered;
				
				label = title;

				coords[i][0] = itemId;

				if (!imageCache.containsKey(String.valueOf(itemId)))
				{
					setSingleId((byte) 0, (short) itemId);
				}
			}
			else if (kind == 1)
			{
				byte ownerId = reader.readByte();

				label = new StringBuffer().append(currentEntity.equipped[ownerId].getNameWithBonus()).append(Strings.get((byte) 1, 1033)).toString();

				coords[i][0] = currentEntity.equipped[ownerId].sortKey;
				
				confirmed = true;
				
				isCentered = currentEntity.equipped[ownerId].locked;
				
				baseValue = currentEntity.equipped[ownerId].power;
				
				baseLevel = currentEntity.equipped[ownerId].star;

				if (!imageCache.containsKey(String.valueOf(currentEntity.equipped[ownerId].sortKey)))
				{
					setSingleId((byte) 0, currentEntity.equipped[ownerId].sortKey);
				}
			}
			else if (kind == 0)
			{
				byte bagIndex = reader.readByte();
				
				if (itemList)
				{
					label = this.buffer.items[bagIndex].getNameWithBonus();
					
					isCentered = this.buffer.items[bagIndex].locked;
					
					confirmed = true;
					
					coords[i][0] = this.buffer.items[bagIndex].sortKey;
					
					baseValue = this.buffer.items[bagIndex].power;
					
					baseLevel = this.buffer.items[bagIndex].star;
				}
				else
				{
					baseLevel = (byte) baseIndex;
					
					baseValue = baseSize;
					
					isCentered = centered;
					
					label = title;

					coords[i][0] = itemId;
				}
			}
			
			byte opcode2 = reader.readByte();

			String reagentName = "";

			int cost = reader.readInt();

			reagentName = reader.readString();

			String reagentReqLine = "";

			if (!reagentName.equals(""))
			{
				reagentReqLine = new StringBuffer().append(Strings.get((byte) 1, 1034)).append(GuiUtil.formatValue(reader.readShort(), (byte) 1, (byte) 0)).append("%").toString();
			}
			
			// If kind matches no branch, label, baseValue and baseLevel keep the previous page's
			// values, and coords[i][0] stays 0.
			coords[i][1] = baseLevel;
			
			boolean blockedByBulky = reader.readBoolean();
			
			// The first line of each page carries the item id. Later lines use -1 for plain text,
			// -2 for indented sub-lines and -10 for slot or separator rows.
			addChoice(i, (short) coords[i][0], label, baseLevel, null, null);
			
			if (!reagentName.equals(""))
			{
				addChoice(i, (short) -1, new StringBuffer().append("<").append(reagentName).append(Strings.get((byte) 1, 1035)).toString(), (byte) 2, null, null);
			}
			
			if (opcode2 == 0)
			{
				String[] weaponLines = new String[5];

				weaponLines[0] = new StringBuffer().append(Strings.get((byte) 1, 1036)).append(ColorTable.ratingNames[reader.readByte()]).toString();

				// Wire order for weapons is: rating byte, two range shorts, the two detailed
				// damage shorts, an int and a byte, the detailed swing int, then two shorts.
				weaponLines[1] = new StringBuffer().append(Strings.get((byte) 1, 1037)).append(reader.readShort()).append("--").append(reader.readShort()).toString();

				short damageMin = 0;
				short damageMax = 0;

				if (detailed)
				{
					damageMin = reader.readShort();
					damageMax = reader.readShort();
				}

				weaponLines[2] = new StringBuffer().append(Strings.get((byte) 1, 1038)).append(ImageUtil.formatFixed(reader.readInt(), 1)).append(Strings.get((byte) 1, 1039)).append(GuiUtil.formatValue((int) reader.readByte(), ColorTable.valueFormats[13][0], ColorTable.valueFormats[13][1])).append(" ").append(Strings.get((byte) 1, 1040)).toString();

				int swingDelay = 0;

				if (detailed)
				{
					swingDelay = reader.readInt();
				}

				weaponLines[3] = new StringBuffer().append(Strings.get((byte) 1, 1047)).append(reader.readShort()).append("/").append(reader.readShort()).toString();

				// If isCentered and confirmed, this shows captionRetry. If only isCentered, it
				// shows captionCancel. Otherwise it shows captionExit. confirmed is a field: this
				// method sets it to true and never clears it.
				weaponLines[4] = new StringBuffer().append(isCentered ? confirmed ? GameConfig.caption159 : GameConfig.caption160 : GameConfig.caption1740).append(GameConfig.caption1741).toString();

				addChoice(i, (short) -1, weaponLines[0], blockedByBulky ? (byte) 0: (byte) 1, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, weaponLines[1], (byte) 0, null, null);
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1041)).append(damageMin).append("--+").append(damageMax).append(")").toString(), (byte) 2, null, null);
				}
				else
				{
					addChoice(i, (short) -1, weaponLines[1], (byte) 0, null, null);
				}

				addChoice(i, (short) -1, weaponLines[2], (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1042)).append(ImageUtil.formatFixed(swingDelay, 1)).append(")").toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, weaponLines[3], (byte) 4, null, null);
				addChoice(i, (short) -1, weaponLines[4], (byte) 2, null, null);
			}
			else if (opcode2 == 1)
			{
				String[] spellLines = new String[5];

				spellLines[0] = new StringBuffer().append(Strings.get((byte) 1, 1043)).append(ColorTable.rangeNames[reader.readByte()]).toString();

				spellLines[1] = new StringBuffer().append(Strings.get((byte) 1, 1044)).append(ColorTable.targetNames[reader.readByte()]).toString();

				spellLines[2] = new StringBuffer().append(Strings.get((byte) 1, 1045)).append(reader.readShort()).toString();

				short chargeMin = 0;
				short chargeMax = 0;
				
				if (detailed)
				{
					// chargeMin comes before the healing short and chargeMax after it. Moving
					// either read changes which value lands where.
					chargeMin = reader.readShort();
				}

				String healingLine = new StringBuffer().append(Strings.get((byte) 1, 1046)).append(reader.readShort()).toString();
				
				if (detailed)
				{
					chargeMax = reader.readShort();
				}

				spellLines[3] = new StringBuffer().append(Strings.get((byte) 1, 1047)).append(reader.readShort()).append("/").append(reader.readShort()).toString();

				spellLines[4] = new StringBuffer().append(isCentered ? confirmed ? GameConfig.caption159 : GameConfig.caption160 : GameConfig.caption1740).append(GameConfig.caption1741).toString();

				addChoice(i, (short) -1, spellLines[0], (byte) 0, null, null);
				addChoice(i, (short) -1, spellLines[1], blockedByBulky ? (byte) 0 : (byte) 1, null, null);
				addChoice(i, (short) -1, spellLines[2], (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1048)).append(chargeMin).toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, healingLine, (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1048)).append(chargeMax).toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, spellLines[3], (byte) 4, null, null);
				addChoice(i, (short) -1, spellLines[4], (byte) 2, null, null);
			}
			else if (opcode2 == 2)
			{
				String[] utilityLines = new String[1];

				utilityLines[0] = new StringBuffer().append(isCentered ? confirmed ? GameConfig.caption159 : GameConfig.caption160 : GameConfig.caption1740).append(GameConfig.caption1741).toString();

				addChoice(i, (short) -1, utilityLines[0], (byte) 2, null, null);
			}
			
			// Style 1 flags an energy shortfall. currentEntity must be a PlayerState here, or the
			// cast throws.
			addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1050)).append(baseValue).append("]").toString(), ((PlayerState)currentEntity).energy < baseValue ? (byte) 1 : (byte) 0, null, null);
			
			if (keys.length > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1049)).append(keyNames).toString(), hasKey != 0 ? (byte) 0 : (byte) 1, null, null);
			}
			
			addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1051)).append(cost).toString(), (byte) 0, null, null);
			
			// Records the index of the price line, the last fixed line before the optional extras.
			// lastIndex2 must already hold at least typeCount entries.
			lastIndex2[i] = (byte) (choiceTexts[i].size() - 1);
			
			byte count = reader.readByte();
			
			if (count > 0)
			{
				String[] ids = new String[count];
				
				for (byte k = 0; k < count; k++)
				{
					ids[k] = reader.readString();
					
					addChoice(i, (short) -1, ids[k], (byte) 2, null, null);
				}
			}
			
			if (!reagentName.equals(""))
			{
				addChoice(i, (short) -1, reagentReqLine, reagentName.equals(currentEntity.selectedName) ? (byte) 2 : (byte) 5, null, null);
			}
			
			byte minVal = reader.readByte();
			byte maxVal = reader.readByte();
			
			if (maxVal > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1052)).append(minVal).append("/").append(maxVal).toString(), (byte) 0, null, null);
			}
			
			String bonusName = null;
			String[] bonusArgs = null;
			String bonusFullName = null;
			String[] bonusFullArgs = null;

			byte groups = reader.readByte();

			if (groups > 0)
			{
				for (byte k = 0; k < groups; k++)
				{
					String effectName = reader.readString();
					int effectValue = 0;

					// Values above 60 are shown divided by 60 with a different suffix: 150 shows
					// as 2, and exactly 60 shows as 60. Values of zero or below take the
					// plain-name path. When several groups of one kind arrive, all are read but
					// only the last is shown.
					if ((effectValue = reader.readInt()) > 0)
					{
						if (effectValue > 60)
						{
							bonusFullName = new StringBuffer().append(effectName).append("(").append(String.valueOf(effectValue / 60)).append(Strings.get((byte) 1, 1053)).toString();
						}
						else
						{
							bonusFullName = new StringBuffer().append(effectName).append("(").append(String.valueOf(effectValue)).append(Strings.get((byte) 1, 1054)).toString();
						}

						bonusFullArgs = new String[reader.readByte()];

						for (byte j = 0; j < bonusFullArgs.length; j++)
						{
							bonusFullArgs[j] = reader.readString();
						}
					}
					else
					{
						bonusName = effectName;

						bonusArgs = new String[reader.readByte()];

						for (byte j = 0; j < bonusArgs.length; j++)
						{
							bonusArgs[j] = reader.readString();
						}
					}
				}
			
				if (bonusFullName != null)
				{
					addChoice(i, (short) -1, bonusFullName, (byte) 2, null, null);
					
					for (byte k = 0; k < bonusFullArgs.length; k++)
					{
						addChoice(i, (short) -2, bonusFullArgs[k], (byte) 2, null, null);
					}
				}
				
				if (bonusName != null)
				{
					addChoice(i, (short) -1, bonusName, (byte) 2, null, null);
					
					for (byte k = 0; k < bonusArgs.length; k++)
					{
						addChoice(i, (short) -2, bonusArgs[k], (byte) 2, null, null);
					}
				}
			}

			byte count4 = reader.readByte();
			byte count5 = reader.readByte();
			
			Object gemTopologyData = null;
			Object gemData = null;
			
			// The first count5 of the count4 slots are read from the packet. Each remaining slot
			// reads nothing and becomes an empty-slot row with separator 7.
			for (byte k = 0; k < count4; k++)
			{
				if (k < count5)
				{
					byte type = reader.readByte();
					
					if ((byte) reader.readByte() == 0)
					{
						addChoice(i, (short) -10, GameConfig.statusLabels[type], (byte) 0, null, null);
						
						// Overwrites the separator of the row just added with the slot type.
						int last = choiceSeparators[i].size() - 1;
						
						choiceSeparators[i].setElementAt(String.valueOf(type), last);
					}
					else
					{
						short gemIndex = reader.readShort();
						setSingleId((byte) 4, gemIndex);
						// Java evaluates arguments left to right, so the name string is read
						// before the style byte, matching the wire order.
						addChoice(i, gemIndex, reader.readString(), reader.readByte(), null, null);
						
						int last = choiceSeparators[i].size() - 1;
						choiceSeparators[i].setElementAt(String.valueOf(type), last);
						
						byte size = reader.readByte();
						if (size > 0)
						{
							byte state = reader.readByte();
							for (byte j = 0; j < size; j++)
							{
								addChoice(i, (short) -2, reader.readString(), state == 1 ? (byte) 2 : (byte) 5, null, null);
							}
						}
						
						byte count8 = reader.readByte();
						if (count8 > 0)
						{
							addChoice(i, (short) -1, Strings.get((byte) 1, 1055), (byte) 0, null, null);
							
							for (byte j = 0; j < count8; j++)
							{
								byte state = reader.readByte();
								addChoice(i, (short) -2, reader.readString(), state == 1 ? (byte) 2 : (byte) 5, null, null);
							}
						}
					}
				}
				else
				{
					addChoice(i, (short) -10, Strings.get((byte) 1, 1056), (byte) 5, null, null);
					
					int last = choiceSeparators[i].size() - 1;
					
					choiceSeparators[i].setElementAt("7", last);
				}
			}
			
			if (count4 > 0)
			{
				// The effect list is present only when the item has slots.
				byte effectCount = reader.readByte();
				if (effectCount > 0)
				{
					byte state = reader.readByte();
					
					for (byte j = 0; j < effectCount; j++)
					{
						String effect = reader.readString();
						
						if (j == 0)
						{
							addChoice(i, (short) -1, 
							new StringBuffer().append(Strings.get((byte) 1, 1057)).append(effect).toString(),
							state == 1 ? (byte) 2 : (byte) 5, null, null);
						}
						else
						{
							addChoice(i, (short) -10, effect, 
							state == 1 ? (byte) 2 : (byte) 5, null, null);
						}
					}
				}
			}
			
			byte aggregateCount;
			
			if ((aggregateCount = reader.readByte()) != 0)
			{
				byte entryCount = aggregateCount;
				
				String aggregateName = reader.readString();
				
				byte count6 = 0;
				
				String[] choices = new String[entryCount];
				
				byte[] flags = new byte[entryCount];
				
				for (byte k = 0; k < entryCount; k++)
				{
					// Any value other than 0 or 1 reads no string, leaving a null text with style
					// 0.
					byte count6_ = reader.readByte();
					
					if (count6_ == 0)
					{
						choices[k] = reader.readString();
						
						flags[k] = 5;
					}
					else if (count6_ == 1)
					{
						count6++;
						
						choices[k] = reader.readString();
						
						flags[k] = 2;
					}
				}
				
				// The header row carries {collected, 0} and {total, 0} for the set entries.
				int[] tmp = new int[2];
				
				tmp[0] = count6;
				
				tmp[1] = 0;
				
				int[] tmp2 = new int[2];
				
				tmp2[0] = entryCount;
				
				tmp2[1] = 0;
				
				addChoice(i, (short) -1, aggregateName, (byte) 2, tmp, tmp2);
				
				for (byte k = 0; k < entryCount; k++)
				{
					addChoice(i, (short) -1, choices[k], flags[k], null, null);
				}
				
				byte count5_ = reader.readByte();
				
				for (byte k = 0; k < count5_; k++)
				{
					byte count7 = reader.readByte();
					
					int style;
					
					// A tier is met when at least count7 entries are collected. For example, 3
					// collected against a tier of 4 gives style 5.
					if (count6 >= count7)
					{
						style = 2;
					}
					else
					{
						style = 5;
					}
					
					addChoice(i, (short) -1, new StringBuffer().append(count7).append(Strings.get((byte) 1, 1058)).toString(), (byte) style, null, null);
					
					byte count8 = reader.readByte();
					
					for (byte m = 0; m < count8; m++)
					{
						String id = reader.readString();
						
						addChoice(i, (short) -1, id, (byte) style, null, null);
					}
				}
			}
			
			if ((counter = reader.readInt()) > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1059)).append(GuiUtil.formatSeconds(counter)).toString(), (byte) 0, null, null);
			}
			
			// reagentName is reused for the trailing free-text line, shown with style 3.
			if (!(reagentName = reader.readString()).equals(""))
			{
				addChoice(i, (short) -1, reagentName, (byte) 3, null, null);
			}
		}

		// Перелить scratch Vectors в финальные 2D-массивы
		columns = new String[typeCount][];
		dataBlocks = new byte[typeCount][];
		pageDelays = new short[typeCount][];
		grid = new int[typeCount][][];
		pageCounts = new int[typeCount][][];
		pageLevels = new byte[typeCount][];

		for (byte t = 0; t < typeCount; t++)
		{
			int n = choiceTexts[t].size();
			columns[t] = new String[n];
			dataBlocks[t] = new byte[n];
			pageDelays[t] = new short[n];
			grid[t] = new int[n][];
			pageCounts[t] = new int[n][];
			pageLevels[t] = new byte[n];
			for (int i = 0; i < n; i++)
			{
				columns[t][i] = (String) choiceTexts[t].elementAt(i);
				// Codes and styles are stored as decimal strings and parsed back here, so every
				// stored value must fit its target type.
				dataBlocks[t][i] = Byte.parseByte((String) choiceValues[t].elementAt(i));
				pageDelays[t][i] = Short.parseShort((String) choiceCodes[t].elementAt(i));
				grid[t][i] = (int[]) argLists[t].elementAt(i);
				pageCounts[t][i] = (int[]) choiceLimits[t].elementAt(i);
				String sep = (String) choiceSeparators[t].elementAt(i);

				if (sep != " ")
				{
					pageLevels[t][i] = Byte.parseByte((String) choiceSeparators[t].elementAt(i));
				}
				else
				{
					pageLevels[t][i] = (byte) -1;
				}
			}
		}

		// Scratch vectors are emptied once copied. The arrays built above are the only lasting
		// result.
		for (byte t = 0; t < typeCount; t++)
		{
			choiceTexts[t].removeAllElements();
			choiceValues[t].removeAllElements();
			choiceCodes[t].removeAllElements();
			argLists[t].removeAllElements();
			choiceLimits[t].removeAllElements();
			choiceSeparators[t].removeAllElements();
		}

		// ready is set only after every array is filled, and lastIndex is computed from the
		// finished columns.
		ready = true;
		
		lastIndex = getMaxColumnIndex();
	}
	
	/**
	 * Status 0 carries an action kind and a kind. Action kind 0 builds description pages from the
	 * current item, with itemName as the title and itemPrice as the id. Status -2 and any other
	 * status show different messages.
	 */
	private void startScript()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 0)
		{
			actionKind = reader.readByte();
			
			kind = reader.readByte();
			
			if (actionKind == 0)
			{
				buildPageLines(itemName, false, itemPrice, false);
			}
			else if (kind == 1)
			{
				readServerProfile();
			}
			else
			{
				showDialog(itemName, baseSize, centered);
				
				// The dialog path rebuilds coords as a single entry holding the item id and level
				// 0.
				coords = new int[1][2];
				
				coords[0][0] = itemPrice;
				
				coords[0][1] = 0;
			}
		}
		else if (status == -2)
		{
			queueText(Strings.get((byte) 1, 1060));
		}
		else
		{
			queueText(Strings.get((byte) 1, 1061));
		}
	}
	
	/**
	 * Status 1 carries a title and a tag list and sets phase2 to FLAG_ZERO. Any other status
	 * carries a message and sets FLAG_ONE.
	 */
	private void loadHeader()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 1)
		{
			title = reader.readString();
			
			byte nameCount = reader.readByte();
			
			tags = new String[nameCount];
			
			for (byte i = 0; i < nameCount; i++)
			{
				tags[i] = reader.readString();
			}
			
			phase2 = FLAG_ZERO;
		}
		else
		{
			queueText(reader.readString());
			
			phase2 = FLAG_ONE;
		}
	}
	
	/**
	 * On status 1, the new state goes to the entry chosen by kindTag and targetIndex. With any
	 * other kindTag no entry changes, but lastTick is still updated and the message shown.
	 */
	private void setPlayTime()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 1)
		{
			byte newState = reader.readByte();
			
			long time = reader.readLong();
			
			String message = reader.readString();
			
			if (kindTag == 1)
			{
				currentEntity.equipped[targetIndex].state = newState;
			}
			else if (kindTag == 0)
			{
				buffer.items[targetIndex].state = newState;
			}
			
			currentEntity.lastTimestamp = time;
			
			queueText(message);
		}
		else 
		{
			queueText(reader.readString());
		}
	}

    /*
     * Decodes server replies into game state. Each handler reads fields in a fixed order from reader,
     * so every field must be consumed, even when it is unused, or the next field is read from the
     * wrong offset.
     */

  private void handleStringCommand()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 0)
    {
      String text;
      text = reader.readString();
      int num1;
      int num2;
      // the text holds three parts separated by '|'
      String quoted = "'" + text.substring(0, num1 = text.indexOf("|")) + "'";
      // The second '|' is searched from just past the first. For "a|b|c", num1 = 1 and num2 = 3,
      // which gives quoted "'a'", middle "b" and tail "c". Text with fewer than two '|' throws
      // StringIndexOutOfBoundsException.
      String middle = text.substring(num1 + 1, num2 = text.indexOf("|", num1 + 1));
      String tail = text.substring(num2 + 1);
      Message2 message1;
      (message1 = new Message2()).type = 364;
      message1.text = Strings.get((byte) 1, 1062) + quoted + Strings.get((byte) 1, 1063) + middle + Strings.get((byte) 1, 1064) + tail + Strings.get((byte) 1, 1065);
      messages.addElement(message1);
      return;
    }
    if (status == 1)
    {
      byte amount;
      amount = reader.readByte();
      // This string is read only to keep the stream aligned.
      reader.readString();
      if (kindTag == (byte)0)
        buffer.items[targetIndex].power = (byte)(buffer.items[targetIndex].power - amount);
      if (kindTag == (byte)1)
      {
        currentEntity.entities[targetIndex].power = (byte)(currentEntity.entities[targetIndex].power - amount);
        return;
      }
    }
    else
    {
      String errorText;
      errorText = reader.readString();
      Message2 errorMessage;
      (errorMessage = new Message2()).type = 365;
      errorMessage.text = errorText;
      messages.addElement(errorMessage);
    }
  }
  
  private void handleItemLoad()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      int number1;
      number1 = reader.readInt();
      resourceName = reader.readString();
      delta = number1;
      canvas.getEffect(3).enabled = 1;
      canvas.getEffect(3).kind = (byte)0;
      canvas.getEffect(3).timestamp = delta;
      canvas.getEntry(5).text = resourceName;
      activeItem = canvas.getData(2).selectedItem();
      activeItem.state = (byte)0;
      canvas.selectedItem = activeItem;
      canvas.dialogMode = canvas.getData(2).readName();
      // The secondary name is on the wire only when canvas.frame is 1. Otherwise the message ends
      // after the fields above.
      if (canvas.frame == 1)
      {
        title = reader.readString();
        canvas.getEntry(9).text = title;
        return;
      }
    }
    else
    {
      canvas.getData(2);
      queueText(reader.readString());
    }
  }
  
  private void handleTimedMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      messageVisible = true;
      canvas.state = 2;
      canvas.subMode = 2;
      String str1;
      str1 = reader.readString();
      int number2;
      number2 = reader.readInt();
      reader.readString();
      delta = number2;
      currentEntity.gameTime -= delta;
      message2 = Strings.get((byte) 1, 1066) + str1;
      return;
    }
    if (status == 4)
    {
      messageVisible = false;
      canvas.state = 2;
      canvas.subMode = 2;
      reader.readString();
      int i;
      i = reader.readInt();
      reader.readString();
      delta = i;
      currentEntity.gameTime -= delta;
      message2 = Strings.get((byte) 1, 1067);
      return;
    }
    messageVisible = false;
    canvas.state = 1;
    canvas.subMode = 0;
    queueText(reader.readString());
  }
  
  private void handleBarSetup()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte count = reader.readByte();
      // The array is sized by barCount, not by the received count. Entries whose index is barCount
      // or higher are decoded but not stored.
      barItems = new PayloadRecord[barCount];
      // readByte is signed, so a negative count is treated as zero here and in the guard below.
      byte[] positions = new byte[count > (byte)0 ? count : 0];
      if (count > (byte)0)
      {
        short[] codes = new short[count];
        for (byte i = 0; i < count; ++i)
        {
          positions[i] = reader.readByte();
          byte kind;
          // Only kind 2 carries an item body. Any other kind uses just its position and kind
          // bytes, and its codes slot stays 0.
          if ((kind = reader.readByte()) == 2)
          {
            PayloadRecord barItem = new PayloadRecord();
            barItem.cost = reader.readInt();
            barItem.name = reader.readString();
            barItem.tier = reader.readByte();
            barItem.sortKey = reader.readShort();
            barItem.setShownValues();
            codes[i] = barItem.sortKey;
            if (i < barItems.length)
              barItems[i] = barItem;
          }
        }
        applyEffectLocal((byte)4, codes, true);
        canvas.initScreen(positions);
      }
      phase2 = FLAG_ZERO;
      return;
    }
    queueText(reader.readString());
    phase2 = FLAG_ONE;
  }
  
  private void handleBarAssign()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      // The item comes from the local buffer, not from the reply. cursorPos and keyIndex must
      // still hold the values from the request.
      barItems[actionValue] = buffer.potions[keyIndex];
      barItems[actionValue].state = (byte)0;
      buffer.consumePotion(keyIndex, (byte)1);
      canvas.audio.setPhase((byte)1);
      tryMove(currentEntity, 3);
    }
    else
      queueText(reader.readString());
  }
  
  private void handleLabelTable()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      hint = reader.readString();
      repeatCount = reader.readInt();
      byte count;
      if ((count = reader.readByte()) > (byte)0)
      {
        labels4 = new String[count];
        labelCoords = new short[count][2];
        for (byte i = (byte)0; i < count; ++i)
        {
          labels4[i] = reader.readString();
          labelCoords[i][0] = reader.readShort();
          labelCoords[i][1] = reader.readShort();
        }
        short code;
        code = (short)0;
        String displayName;
        displayName = "";
        if (kindTag == 1)
        {
          displayName = currentEntity.entities[targetIndex].getDisplayName();
          code = currentEntity.entities[targetIndex].sortKey;
          baseIndex = currentEntity.entities[targetIndex].tier;
          centered = currentEntity.entities[targetIndex].equipped;
          baseSize = currentEntity.entities[targetIndex].star;
        }
        else
          if (kindTag == 0)
          {
            displayName = buffer.items[targetIndex].getDisplayName();
            code = buffer.items[targetIndex].sortKey;
            baseIndex = buffer.items[targetIndex].tier;
            centered = buffer.items[targetIndex].equipped;
            baseSize = buffer.items[targetIndex].star;
          }
        buildPageLines(displayName, false, code, true);
        pausePending = false;
      }
    }
    else
    {
      setState(MODE_IDLE);
      queueText(reader.readString());
    }
  }
  
  private void handleSelectionResult()
  {
    setState(MODE_WAIT);
    byte status;
    // Statuses 0, -4 and -5 all carry the same payload that follows. -4 and -5 also show a notice
    // and set phase2 to FLAG_ONE.
    if ((status = reader.readByte()) == (byte)0 || status == (byte)-4 || status == (byte)-5)
    {
      if (status == (byte)0)
        phase2 = FLAG_ZERO;
      else
        if (status == (byte)-4)
        {
          displayText = Strings.get((byte) 1, 1068);
          phase2 = FLAG_ONE;
        }
        else
          if (status == (byte)-5)
          {
            displayText = Strings.get((byte) 1, 1069);
            phase2 = FLAG_ONE;
          }
      byte update;
      update = reader.readByte();
      // A negative update count skips the loop.
      for (byte i = 0; i < update; ++i)
      {
        byte pos;
        pos = reader.readByte();
        byte slot;
        slot = reader.readByte();
        buffer.setStackCount((byte)2, pos, slot);
      }
      currentEntity.gameTime = reader.readLong();
      byte bonus;
      bonus = reader.readByte();
      if (kindTag == (byte)0)
        buffer.items[targetIndex].bonus = bonus;
      else
        if (kindTag == (byte)1)
          currentEntity.entities[targetIndex].bonus = bonus;
      // The trailing boolean is the last field of this reply.
      if (reader.readBoolean())
        tryMove(currentEntity, 3);
    }
    else
    {
      // A negative status not listed here leaves displayText unchanged but still sets FLAG_ONE.
      if (status == (byte)-2)
        displayText = Strings.get((byte) 1, 1070);
      else
        if (status == (byte)-1)
          displayText = Strings.get((byte) 1, 1083);
        else
          if (status == (byte)-3)
            displayText = Strings.get((byte) 1, 1087);
          else
            if (status == (byte)-6)
              displayText = Strings.get((byte) 1, 1071);
      phase2 = FLAG_ONE;
    }
  }
  
  private void handleTimerMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      phase2 = FLAG_ZERO;
      timeValue = reader.readInt();
      byte count;
      count = reader.readByte();
      speed = reader.readShort();
      label = reader.readString();
      // The player name and label appear several times in the text. label is also kept for later
      // use by handleTextPrompt.
      displayText = Strings.get((byte) 1, 1072) + buffer.items[comboCount].name + Strings.get((byte) 1, 1073) + label + Strings.get((byte) 1, 1074) + count + Strings.get((byte) 1, 1747) + buffer.items[comboCount].name + Strings.get((byte) 1, 1075) + label + Strings.get((byte) 1, 1076) + label + Strings.get((byte) 1, 1077) + GuiUtil.formatSeconds((int) ((long)timeValue)) + Strings.get((byte) 1, 1078) + label + Strings.get((byte) 1, 1079);
    }
    else
    {
      phase2 = FLAG_ONE;
      queueText(reader.readString());
    }
  }
  
  private void handleTextPrompt()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte slotCount;
      slotCount = reader.readByte();
      for (byte i = 0; i < slotCount; ++i)
        buffer.setStackCount((byte)2, reader.readByte(), reader.readByte());
      currentEntity.gameTime = reader.readLong();
      byte itemCount;
      itemCount = reader.readByte();
      for (byte i = 0; i < itemCount; ++i)
        readItemEntry();
      // readRestString takes whatever remains of the message. label is the value stored by the
      // last timer message.
      displayText = Strings.get((byte) 1, 1080) + reader.readString() + Strings.get((byte) 1, 1747) + label;
      applyEffectLocal((byte)2, buffer.getIds((byte)2), true);
    }
    else
    {
      displayText = reader.readString();
    }
  }
  
  private void handleNameMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      displayText = Strings.get((byte) 1, 1081) + buffer.items[targetIndex].name + Strings.get((byte) 1, 1082);
      byte itemCount;
      itemCount = reader.readByte();
      for (byte i = 0; i < itemCount; ++i)
        readItemEntry();
      byte lineCount;
      lineCount = reader.readByte();
      for (byte i = (byte)0; i < lineCount; ++i)
        displayText = displayText + " " + reader.readShort() + Strings.get((byte) 1, 1747) + reader.readString();
      buffer.removeItem((byte)0, targetIndex);
    }
    else
    {
      displayText = reader.readString();
    }
  }
  
  private void handleTextPairs()
  {
    setState(MODE_WAIT);
    // Cleared first so that a failed or empty reply leaves textPairs null.
    textPairs = (String[][])null;
    byte status;
    if ((status = reader.readByte()) == (byte)0)
    {
      phase2 = FLAG_ZERO;
      byte count;
      if ((count = reader.readByte()) > (byte)0)
      {
        textPairs = new String[count][2];
        for (byte i = (byte)0; i < count; ++i)
        {
          textPairs[i][0] = reader.readString();
          textPairs[i][1] = reader.readString();
        }
      }
    }
    else
      phase2 = FLAG_ONE;
  }
  
  public final void allocateItems(int size)
  {
    entries = new Equipment[size];
    for (int i = 0; i < size; i++)
      entries[i] = null;
  }
  
  /**
   * Does nothing while entries is null.
   */
  public final void resizeItems(int size)
  {
    if (entries != null)
    {
      Equipment[] newItems = new Equipment[size];
      for (int i = 0; i < size; i++)
        newItems[i] = null;
      // arraycopy copies entries.length elements. size must be at least that length, or this
      // throws.
      System.arraycopy(entries, 0, newItems, 0, entries.length);
      entries = newItems;
      // The shared list on the canvas is replaced only in this actionFlag and hoverIndex
      // combination. Elsewhere it keeps the old array.
      if (actionFlag == 30)
      {
        if (canvas.screenMode == 70)
          canvas.getData(0).items = entries;
      }
    }
  }
  
  public final void groupItemsByType(Equipment[] items)
  {
    if (items == null)
      return;
    // Buckets items by rank 0 to 4. Null items and other ranks are skipped. The bucket index is
    // passed on as the effect kind.
    Vector[] vectors = new Vector[5];
    int length = items.length;
    for (int i = 0; i < 5; i++)
      vectors[i] = new Vector();
    for (int i = 0; i < length; i++)
      if (items[i] != null)
        if (items[i].rank == (byte)0)
          vectors[0].addElement(items[i]);
        else if (items[i].rank == (byte)1)
          vectors[1].addElement(items[i]);
        else if (items[i].rank == (byte)2)
          vectors[2].addElement(items[i]);
        else if (items[i].rank == (byte)3)
          vectors[3].addElement(items[i]);
        else if (items[i].rank == (byte)4)
          vectors[4].addElement(items[i]);
    for (int i = 0; i < 5; i++)
    {
      byte n;
      if ((n = (byte)vectors[i].size()) > (byte)0)
      {
        short[] codes = new short[n];
        for (byte j = 0; j < n; j++)
          codes[j] = ((Equipment)vectors[i].elementAt(j)).sortKey;
        applyEffectLocal((byte) i, codes, true);
      }
    }
  }
  
  private void handleItemSetup()
  {
    setState(MODE_WAIT);
    byte size = reader.readByte();
    // A negative size allocates an empty array.
    allocateItems(size > (byte)0 ? size : 0);
    byte count;
    count = reader.readByte();
    for (int i = 0; i < count; i++)
    {
      byte pos;
      pos = reader.readByte();
      // The node is always read, even when its position is out of range, so the stream stays
      // aligned.
      Equipment node = readNode(true);
      if (pos >= 0 && pos < entries.length)
        entries[pos] = node;
    }
  }
  
  private void handleItemAdd()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte count;
      count = reader.readByte();
      for (byte i = (byte)0; i < count; ++i)
      {
        byte pos;
        pos = reader.readByte();
        Equipment node = readNode(true);
        // entries may not have been allocated yet. setSingleId below still runs for every node.
        if (entries != null && pos >= 0 && pos < entries.length)
          entries[pos] = node;
        setSingleId(node.rank, node.sortKey);
      }
      if (canvas.canContinue())
      {
        Equipment[] kindItems;
        kindItems = buffer.getItems(activeSlot);
        canvas.removeSelected(kindItems);
        canvas.clearSelection(kindItems);
      }
      else
        buffer.removeItem(activeSlot, cmdSlotC);
    }
    else
    {
      queueText(reader.readString());
    }
  }
  
  private void handleItemRemove()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      if (canvas.canContinue())
      {
        canvas.removeSelected(entries);
        canvas.clearSelection(entries);
      }
      else
      {
        // itemIndex must still index entries from the request.
        entries[itemIndex] = null;
      }
    }
    else
    {
      queueText(reader.readString());
    }
  }
  
  private void handleItemFlag()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte flagValue;
      flagValue = reader.readByte();
      if (flagValue == 1)
      {
        canvas.subMode = 1;
      }
      else
      {
        entries[itemIndex] = null;
        canvas.state = 0;
        canvas.subMode = 0;
      }
    }
    else
    {
      canvas.state = 0;
      canvas.subMode = 0;
      queueText(reader.readString());
    }
  }
  
  public final void reset2()
  {
    direction = -1;
    faceDirection = -1;
    lists = null;
    itemSlots = null;
    actionList = null;
    sprites = null;
  }
  
  private void handleObjectList()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 0)
    {
      canvas.animFrame = reader.readByte();
      phase2 = FLAG_ZERO;
      short count;
      // Masking makes the count unsigned, 0 to 255. A byte of -1 therefore becomes 255, not a
      // negative count.
      count = (short)(reader.readByte() & 255);
      // An empty list counts as failure (FLAG_ONE) even though the status was 0.
      if (count <= (short)0)
      {
        phase2 = FLAG_ONE;
        return;
      }
      short[] array;
      array = new short[count];
      // Directions 8, 42 and 43 share one list type. A direction not listed here reads no nodes,
      // which leaves the rest of the message unread.
      if (direction == 8 || direction == 42 || direction == 43)
      {
        lists = new BattleUnit[count];
        for (short i = (short)0; i < count; ++i)
        {
          lists[i] = (BattleUnit)readNode(false);
          array[i] = lists[i].sortKey;
        }
        // Applied first for the received codes and then for the buffer's current targets of the
        // same kind.
        applyEffectLocal((byte)0, array, true);
        applyEffectLocal((byte)0, buffer.getIds((byte)0), true);
      }
      else
        if (direction == 10)
        {
          itemSlots = new BasicItem[count];
          for (short i = (short)0; i < count; ++i)
          {
            (itemSlots[i] = (BasicItem)readNode(false)).state = (byte)0;
            array[i] = itemSlots[i].sortKey;
          }
          applyEffectLocal((byte)1, array, true);
          applyEffectLocal((byte)1, buffer.getIds((byte)1), true);
        }
        else
          if (direction == 11)
          {
            actionList = new TwoStepItem[count];
            for (short i = (short)0; i < count; ++i)
            {
              (actionList[i] = (TwoStepItem)readNode(false)).state = (byte)0;
              array[i] = actionList[i].sortKey;
            }
            applyEffectLocal((byte)2, array, true);
            applyEffectLocal((byte)2, buffer.getIds((byte)2), true);
          }
          else
            if (direction == 12)
            {
              sprites = new PayloadRecord[count];
              for (short i = (short)0; i < count; ++i)
              {
                (sprites[i] = (PayloadRecord)readNode(false)).state = (byte)0;
                array[i] = sprites[i].sortKey;
              }
              applyEffectLocal((byte)4, array, true);
              applyEffectLocal((byte)4, buffer.getIds((byte)4), true);
            }
    }
    else
    {
      phase2 = FLAG_ONE;
    }
  }
  
  private void handleValueMessage()
  {
    setState(MODE_WAIT);
    byte mode;
    mode = reader.readByte();
    byte timeStatus;
    if ((timeStatus = reader.readByte()) == 0)
    {
      phase2 = FLAG_ZERO;
      long time;
      time = reader.readLong();
      // Modes other than -1 and 1 read the time and discard it.
      if (mode == -1)
      {
        displayText = GuiUtil.formatSeconds((int) (time));
        return;
      }
      if (mode == 1)
      {
        readEffects();
        currentEntity.gameTime = time;
        canvas.getEffect(2).timestamp = currentEntity.gameTime;
        return;
      }
    }
    else
    {
      phase2 = FLAG_ONE;
      if (timeStatus == (byte)-1)
      {
        // Status -1 maps to the same text as selection status -1, and -2 to the same text as -3
        // there.
        queueText(Strings.get((byte) 1, 1083));
        return;
      }
      if (timeStatus == (byte)-2)
      {
        queueText(Strings.get((byte) 1, 1087));
        return;
      }
      if (timeStatus == (byte)-3)
        queueText(Strings.get((byte) 1, 1084));
    }
  }
  
  private Equipment readItemEntry()
  {
    byte pos;
    pos = reader.readByte();
    Equipment item;
    item = readNode(true);
    // With actionFlag 10, the received item is stored without calling setSingleId.
    if (actionFlag != 10)
      setSingleId(item.rank, item.sortKey);
    byte rank;
    rank = item.rank;
    buffer.addItem(item, pos);
    if (rank == (byte)0)
    {
      // Rank 0 items show a dialog only when tier is above zero. Rank 3 items always show one.
      if (item.tier > (byte)0)
        showEntryDialog(item);
      // currentEntity must be a PlayerState here. Setting flag 0 makes event 2 and its sound fire
      // only the first time.
      if (!GameConfig.isFlagSet(0, ((PlayerState)currentEntity).lockMask))
      {
        openMenu((byte)2);
        GameConfig.setFlag(0, true);
        RecordCache.saveFirstInfo(((PlayerState)currentEntity).soundId, GameConfig.unlockBits);
      }
    }
    else if (rank == (byte)4)
    {
      PayloadRecord item2;
      // Rank 4 items are Bitmaps. Event 6 fires once, and only for items whose flag is 1.
      if ((item2 = (PayloadRecord)item).data != null && !GameConfig.isFlagSet(1, ((PlayerState)currentEntity).lockMask))
      {
        openMenu((byte)6);
        GameConfig.setFlag(1, true);
        RecordCache.saveFirstInfo(((PlayerState)currentEntity).soundId, GameConfig.unlockBits);
      }
    }
    else if (rank == (byte)3)
      showEntryDialog(item);
    return item;
  }
  
  private void handleTimeMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      phase2 = FLAG_ZERO;
      byte mode;
      if ((mode = reader.readByte()) == -1)
      {
        displayText = GuiUtil.formatSeconds((int) (reader.readLong()));
        // The timer byte follows the duration and must be read after it.
        GameScreen.timerActive = (reader.readByte() == (byte)1);
        return;
      }
      if (mode == 1)
      {
        long data;
        data = reader.readLong();
        currentEntity.gameTime = data;
        byte count;
        count = reader.readByte();
        for (int i = 0; i < count; ++i)
        {
          byte pos;
          pos = reader.readByte();
          // Each position is moved within the current kindTag group.
          buffer.removeItem(kindTag, pos);
        }
        if (canvas.canContinue())
          canvas.redraw();
        DateDisplay effect1;
        if ((effect1 = canvas.getEffect(2)) != null)
          canvas.getEffect(2).timestamp = currentEntity.gameTime;
      }
    }
    else
    {
      phase2 = FLAG_ONE;
      queueText(reader.readString());
    }
  }
  
  private void handleCounterMessage()
  {
    setState(MODE_WAIT);
    byte mode;
    mode = reader.readByte();
    byte stateCode;
    stateCode = reader.readByte();
    // Mode -1 with an unknown stateCode sets FLAG_ONE but queues no text. Other modes ignore a
    // nonzero stateCode entirely.
    if (mode == (byte)-1)
    {
      if (stateCode == (byte)0)
      {
        phase2 = FLAG_ZERO;
        int i;
        i = reader.readInt();
        displayText = Strings.get((byte) 1, 1085) + GuiUtil.formatSeconds((int) ((long)i));
        return;
      }
      phase2 = FLAG_ONE;
      if (stateCode == (byte)-1)
      {
        queueText(Strings.get((byte) 1, 1086));
        return;
      }
      if (stateCode == (byte)-2)
      {
        queueText(Strings.get((byte) 1, 1087));
        return;
      }
    }
    else
    {
      if (stateCode == (byte)0)
      {
        phase2 = FLAG_ZERO;
        // The chained assignment stores the time in both currentEntity and effect 3.
        canvas.getEffect(3).timestamp = currentEntity.gameTime = reader.readLong();
        queueText(Strings.get((byte) 1, 1088));
        tryMove(currentEntity, 3);
      }
    }
  }

    /*
     *
     * 协议操作类<br />
     * <br />
     *
     *
     */

	public final void clearSortedTables() {
		sortedRows = null;
		sortedIds = null;
		sortedLabels = null;
	}

	private void loadSortedTable() {
		setState(STATE_ACTIVE_PASSIVE);
		clearSortedTables();
		byte len;

		// Each record holds an int id, a label string, a short, an int value stored formatted, and
		// a short sort key. A length of zero or less leaves all three tables null.
		if ((len = reader.readByte()) > 0) {
			sortedRows = new int[len][3];
			sortedIds = new int[len];
			sortedLabels = new String[len][2];
			int[][] array = new int[len][2];
			String[][] array2 = new String[len][2];
			int[][] array3 = new int[len][3];
			int[] array4 = new int[len];

			for (byte b = 0; b < len; ++b) {
				array3[b][1] = reader.readInt();
				array2[b][0] = reader.readString();
				array3[b][0] = reader.readShort();
				array4[b] = reader.readInt();
				array2[b][1] = GuiUtil.formatScore((long) array4[b]);
				array3[b][2] = reader.readShort();
				array[b][1] = b;
				array[b][0] = array3[b][2];
			}

			// insertion sort of the row indices by their third column
			for (byte b = 1; b < len; ++b) {
				int key = array[b][0];
				int val = array[b][1];

				int i = b;
				while (i > 0) {
					// The strict comparison keeps rows with equal keys in arrival order. For
					// example, keys 5, 2, 5 give the row order 1, 0, 2.
					if (array[i - 1][0] > key) {
						array[i][0] = array[i - 1][0];
						array[i][1] = array[i - 1][1];
					} else {
						break;
					}
					--i;
				}

				array[i][0] = key;
				array[i][1] = val;
			}

			for (byte b = 0; b < len; ++b) {
				// Rows are shared with array3, not copied, so sortedRows[b] is the original row of
				// the record ranked b.
				sortedRows[b] = array3[array[b][1]];
				sortedIds[b] = array4[array[b][1]];
				sortedLabels[b] = array2[array[b][1]];
			}
		}

	}

	private void readResultMessage() {
		setState(STATE_PASSIVE);

		byte len;

		// Only whether the byte is zero matters: zero selects text 1089, and any other value
		// selects 1090.
		if ((len = reader.readByte()) == 0) {
			queueText(Strings.get((byte) 1, 1089));
		} else {
			queueText(Strings.get((byte) 1, 1090));
		}
	}

	private void readDialogText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte subtype;

		if ((subtype = reader.readByte()) == SUBTYPE_DIALOG) {
			displayText = reader.readString();
			isFlagged = false;
			return;
		}

		if (subtype == SUBTYPE_CHOICE) {
			displayText = reader.readString();
			isFlagged = true;
			return;
		}

		// A subtype other than 0 or 1 carries no text, and displayText keeps its previous value.
		phase2 = SELECTION_FLAG_SINGLE_ITEM;
	}

	private void readTextWithSuffix() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 190;
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		// name is read for every b so the stream stays aligned. A b other than 0 or 1 leaves
		// displayText unchanged.
		String name = reader.readString();
		if (b == 1) {
			if (useAlt) {
				displayText = name + " " + Strings.get((byte) 1, 1091)
						+ "                                                                     ";
			} else {
				displayText = name + " " + Strings.get((byte) 1, 1092)
						+ "                                                                     ";
			}
		} else if (b == 0) {
			displayText = " ";
		}
	}

	private void readChoiceText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		// A b outside 0 to 2 leaves displayText unchanged.
		if (useAlt) {
			if (b == 0) {
				displayText = Strings.get((byte) 1, 1093);
			} else if (b == 1) {
				displayText = Strings.get((byte) 1, 1094);
			} else if (b == 2) {
				displayText = Strings.get((byte) 1, 1095);
			}
		} else if (b == 0) {
			displayText = Strings.get((byte) 1, 1096);
		} else if (b == 1) {
			displayText = Strings.get((byte) 1, 1097);
		} else if (b == 2) {
			displayText = Strings.get((byte) 1, 1098);
		}
	}

	private void readNamedText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		String name = reader.readString();
		if (useAlt) {
			if (b == 1) {
				displayText = name
						+ Strings.get((byte) 1, 1099)
						+ "                                                                        ";
				return;
			}
			if (b == 0) {
				displayText = name
						+ Strings.get((byte) 1, 1100)
						+ "                                                                       ";
			}
		} else {
			if (b == 1) {
				displayText = Strings.get((byte) 1, 1101) + name
						+ Strings.get((byte) 1, 1102);
				return;
			}
			if (b == 0) {
				displayText = name + Strings.get((byte) 1, 1103);
			}
		}
	}

	private void addLinkMessage() {
		int id = reader.readInt();
		// The first string is discarded but must be read to reach the text. This handler does not
		// change the state.
		reader.readString();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).text = text;
		message.type = 194;
		message.data = id;
		messages.addElement(message);
	}

	private void addTextMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n = reader.readByte();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).type = 193;
		// For n other than 0 or 1, the message is queued without its text being assigned.
		if (n == 0) {
			message.text = text;
		} else if (n == 1) {
			message.text = Strings.get((byte) 1, 1104);
		}
		messages.addElement(message);
	}

	private void addRawMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		reader.readByte();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).type = 195;
		message.text = text;
		messages.addElement(message);
	}

	private void addOptionMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte optionType = reader.readByte();
		Message2 message;
		(message = new Message2()).type = 198;
		if (optionType == 1) {
			message.text = Strings.get((byte) 1, 1105);
		} else {
			message.text = reader.readString();
		}
		messages.addElement(message);
	}

	private void readEntries() {
		setState(STATE_ACTIVE_PASSIVE);
		entryCount = reader.readInt();
		// A count of 0 or less reads nothing further, not even baseValue, and keeps the previous
		// entry arrays.
		if (entryCount > 0) {
			selectedCode = reader.readShort();
			rowIds = new int[entryCount];
			entryNames = new String[entryCount];
			entryFlags = new short[entryCount];
			entryKinds = new byte[entryCount];
			for (int i = 0; i < entryCount; i++) {
				rowIds[i] = reader.readInt();
				entryNames[i] = reader.readString();
				entryFlags[i] = reader.readShort();
				entryKinds[i] = reader.readByte();
			}
		}
	}

	private void addMessageA() {
		setState(STATE_ACTIVE_PASSIVE);
		reader.readByte();
		Message2 message;
		(message = new Message2()).type = 197;
		message.text = reader.readString();
		messages.addElement(message);
	}

	private void readParams() {
		hasParams = reader.readByte() == 1;
		setState(STATE_ACTIVE_PASSIVE);
		if (hasParams) {
			paramCount = reader.readByte();
			if (paramCount > 0) {
				paramIds = new int[paramCount];
				paramNames = new String[paramCount];
				paramValues = new short[paramCount];
				paramKinds = new byte[paramCount];
				for (int i = 0; i < paramCount; i++) {
					paramIds[i] = reader.readInt();
					paramNames[i] = reader.readString();
					paramValues[i] = reader.readShort();
					paramKinds[i] = reader.readByte();
				}
			} else {
				// A count of 0 or less is still followed by one byte that must be consumed.
				reader.readByte();
			}
		} else {
			byte optionType = reader.readByte();
			Message2 message;
			(message = new Message2()).type = 200;
			if (optionType == 1) {
				message.text = reader.readString() + Strings.get((byte) 1, 1106);
				// Option type 1 carries an id after the text and sets choiceIdA. Any other type
				// leaves choiceIdA at 0 and choiceIdB at 1.
				choiceIdA = reader.readInt();
				choiceIdB = 0;
			} else {
				message.text = reader.readString();
				choiceIdA = 0;
				choiceIdB = 1;
			}
			messages.addElement(message);
		}

	}

	private void removeParam() {
		setState(STATE_PASSIVE);
		Message2 message;
		(message = new Message2()).type = 196;
		message.text = reader.readByte() == 1 ? Strings.get((byte) 1, 1107)
				: Strings.get((byte) 1, 1108);
		messages.addElement(message);
		if (hasParams) {
			if (paramCount > 0) {
				// drop the entry at removeIndex from the parameter tables
				paramCount--;
				int[] newIds = new int[paramCount];
				String[] newNames = new String[paramCount];
				short[] newValues = new short[paramCount];
				byte[] newKinds = new byte[paramCount];
				byte j = 0;
				for (byte i = 0; i < paramIds.length; i++) {
					if (i != removeIndex) {
						newIds[j] = paramIds[i];
						newNames[j] = paramNames[i];
						newValues[j] = paramValues[i];
						newKinds[j] = paramKinds[i];
						j++;
					}
				}

				paramIds = newIds;
				paramNames = newNames;
				paramValues = newValues;
				paramKinds = newKinds;
			}
		}
	}

	private void readOptions() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			optCount = reader.readByte();
			// A count of 0 or less ends the reply, queues a type 150 notice and drops the state
			// back to passive. Any subtype other than 1 does the same.
			if (optCount <= 0) {
				Message2 message;
				(message = new Message2()).type = 150;
				message.text = Strings.get((byte) 1, 1109);
				messages.addElement(message);
				setState(STATE_PASSIVE);
				return;
			}
			optIds = new int[optCount];
			optLabels = new String[optCount];
			for (int i = 0; i < optCount; i++) {
				optIds[i] = reader.readInt();
				optLabels[i] = reader.readString();
			}
		} else {
			Message2 message;
			(message = new Message2()).type = 150;
			message.text = Strings.get((byte) 1, 1109);
			messages.addElement(message);
			setState(STATE_PASSIVE);
		}
	}

	/**
	 * Elements are nulled before their arrays are dropped. leftX, leftY, entityKinds and the
	 * counts keep their values.
	 */
	public final void clearActors() {
		pendingLabel = null;
		int i = 0;
		if (leftActors != null) {
			for (byte b = 0; b < leftActors.length; b++) {
				leftActors[b] = null;
			}

			leftActors = null;
		}
		if (rightActors != null) {
			for (byte b = 0; b < rightActors.length; b++) {
				rightActors[b] = null;
			}

			rightActors = null;
		}
		if (entities != null) {
			for (byte b = 0; b < entities.length; b++) {
				entities[b] = null;
			}

			entities = null;
		}
	}

	private void readActors() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n;
		if ((n = reader.readByte()) == 1) {
			pendingLabel = reader.readString();
			actorCount = reader.readByte();
			if (actorCount > 0) {
				leftActors = new Equipment[actorCount];
				leftX = new short[actorCount];
				leftY = new short[actorCount];
				// Only left actors carry x and y shorts after their node, while right actors are
				// nodes only.
				for (int i = 0; i < actorCount; i++) {
					leftActors[i] = readNode(false);
					leftX[i] = reader.readShort();
					leftY[i] = reader.readShort();
					setSingleId(leftActors[i].rank, leftActors[i].sortKey);
				}
			}

			rightActorCount = reader.readByte();
			if (rightActorCount > 0) {
				rightActors = new Equipment[rightActorCount];
				for (int i = 0; i < rightActorCount; i++) {
					rightActors[i] = readNode(false);
					setSingleId(rightActors[i].rank, rightActors[i].sortKey);
				}
			}

			// The trailing int ends the reply and is discarded.
			reader.readInt();
		} else {
			Message2 message;
			(message = new Message2()).type = 159;
			message.text = Strings.get((byte) 1, 1109);
			messages.addElement(message);
		}
	}

	private void readEntities() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n = reader.readByte();
		// This is cleared first, so a reply with n other than 1 or a count of 0 leaves no entities
		// from an earlier reply. Each entity is a kind byte followed by a node, and it is also
		// stored in buffer under that kind.
		entities = null;
		if (n == 1) {
			cursorZ = reader.readByte();
			if (cursorZ > 0) {
				entities = new Equipment[cursorZ];
				entityKinds = new byte[cursorZ];
				for (int i = 0; i < cursorZ; i++) {
					entityKinds[i] = reader.readByte();
					entities[i] = readNode(false);
					buffer.addItem(entities[i], entityKinds[i]);
				}

			}
			messageText = Strings.get((byte) 1, 1110);
		} else {
			messageText = Strings.get((byte) 1, 1111) + reader.readString() + "。";
		}

	}

	public final void clearSelection() {
		selectActors = null;
		selectTexts = null;
		selectX = null;
		selectY = null;
		selectZ = null;
		selectIds = null;
		selectLabels = null;
		cursorW = 0;
		itemCount = 0;
		// This is the same reset value readTarget uses before it reads a target.
		defaultTarget = -1;
		System.gc();
	}

	private void addCountMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		Message2 message2 = new Message2();
		// labels6 must hold at least seven entries.
		String s = lines2[6];
		message2.type = 232;
		message2.text = Strings.get((byte) 1, 1112) + s + Strings.get((byte) 1, 1113)
				+ GuiUtil.formatScore((long) reader.readInt()) + Strings.get((byte) 1, 1114);
		message2.data = 1;
		messages.addElement(message2);
	}

	private void readSelection() {
		setState(STATE_ACTIVE_PASSIVE);
		// This keeps selectedIndex below cursorW, so cursorW 3 and selectedIndex 5 make the index
		// 2. A cursorW of 0 or less leaves the index alone.
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		// A count of 0 keeps the previous selection arrays. Each record holds an ignored byte, a
		// node, an int id, two strings and three ints.
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	private void readSelectionAndJump() {
		setState(STATE_ACTIVE_PASSIVE);
		cursorW = reader.readByte();
		byte bi = GameScreen.selectedIndex;
		// The clamp goes into bi instead of selectedIndex, so the index does not move when the
		// empty page is requested again below. For example, cursorW 3 and selectedIndex 5 give bi
		// 2.
		if (cursorW >= 1 && GameScreen.selectedIndex >= cursorW) {
			bi = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}

		} else if (GameScreen.selectedIndex != 0 && bi >= 0) {
			// the current page is empty: request the adjusted page instead
			sendByteRequest(bi);
			// Returning here leaves selectedIndex and pendingOp untouched, so they change only
			// when this reply is kept.
			return;
		}
		GameScreen.selectedIndex = bi;
		pendingOp = 236;
	}

	private void readStatus2() {
		setState(STATE_ACTIVE_PASSIVE);
		byte statusType = reader.readByte();
		statusText2 = reader.readString();
		// statusText2 is read for every type. Only type 1 carries the long money after it, and
		// only type 101 carries a second string.
		if (statusType == 1) {
			canvas.state = 4;
			statusText2 = Strings.get((byte) 1, 1115) + statusText2
					+ Strings.get((byte) 1, 1116);
			currentEntity.money = reader.readLong();
		} else if (statusType == -1) {
			queueText(Strings.get((byte) 1, 1117));
		} else if (statusType == -2) {
			queueText(Strings.get((byte) 1, 1118));
		} else if (statusType == -3) {
			queueText(Strings.get((byte) 1, 1119));
		} else if (statusType == 101) {
			queueText(reader.readString());
		} else {
			queueText(Strings.get((byte) 1, 1120));
		}
	}

	private void readStatusDetail() {
		byte subtype;
		setState(STATE_ACTIVE_PASSIVE);
		if ((subtype = reader.readByte()) == 1) {
			byte _subType;
			if ((_subType = reader.readByte()) == 1) {
				canvas.state = 5;
				String name;
				statusText2 = Strings.get((byte) 1, 1121) + (name = reader.readString())
						+ Strings.get((byte) 1, 1122);
			} else {
				reader.readByte();
			}
			// Money and points are read for both inner subtypes.
			currentEntity.money = reader.readLong();
			currentEntity.points = reader.readInt();
		} else {
			queueText(reader.readString());
		}
	}

	private void readSelectionOnly() {
		setState(STATE_ACTIVE_PASSIVE);
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	private void readWrappedText() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == 1) {
			statusText2 = Strings.get((byte) 1, 1123)
					+ reader.readString()
					+ Strings.get((byte) 1, 1124);
		} else {
			statusText2 = Strings.get((byte) 1, 1125)
					+ reader.readString()
					+ Strings.get((byte) 1, 1126);
		}
	}

	private void readSelectionWithOp() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 235;
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	private void readEndMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype = reader.readByte();
		Message2 message2;
		(message2 = new Message2()).type = 233;
		if (subtype == SUBTYPE_CHOICE) {
			message2.text = Strings.get((byte) 1, 1127);
		} else if (subtype == SUBTYPE_DIALOG) {
			message2.text = Strings.get((byte) 1, 1128);
		} else if (subtype == 101) {
			message2.text = reader.readString();
		} else {
			message2.text = reader.readString();
		}
		messages.addElement(message2);
		// The selected item is released for every subtype except 1.
		if (subtype != SUBTYPE_CHOICE) {
			canvas.releaseSelectedItem();
		}
	}

	private void readTarget() {
		setState(STATE_ACTIVE_PASSIVE);
		// This is reset first, so a non-choice reply leaves no stale target index.
		defaultTarget = -1;
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			defaultTarget = reader.readInt();
		} else {
			displayText = reader.readString();
		}
	}

	private void readItemMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			// itemCount is the same field that sizes the selection arrays, and this assignment
			// replaces it with the count from this reply.
			if ((itemCount = reader.readByte()) != 0) {
				if (reader.readByte() == 1) {
					String name = reader.readString();
					short power = reader.readShort();
					reader.readByte();
					Message2 message;
					(message = new Message2()).type = 237;
					message.data = 1;
					message.text = name + Strings.get((byte) 1, 1129)
							+ Strings.get((byte) 1, 1629) + power + "。";
					messages.addElement(message);
				}
			}
			// Money and points follow on every subtype 1 reply, even when the count is 0.
			currentEntity.money = reader.readLong();
			currentEntity.points = reader.readInt();
		} else {
			queueText(Strings.get((byte) 1, 1130));
		}
	}

	private void readItems2() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 245;
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			// Unlike the other selection readers, no cursorW comes before the count, and each
			// record ends with a kind byte.
			labelTypes = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
				labelTypes[i] = reader.readByte();
			}
		}
	}

    /*
     * Decodes server packets from reader into game state and encodes requests through writer. The set
     * of active units is keyed by the decimal string of each unit id.
     */

    public final void resetData() {
        this.stage = 0;
        this.mapId = 0;
        this.rowIds = null;
        this.cells = null;
        this.headers = null;
        // The request is only a hint, since the arrays were just released.
        System.gc();
    }

    private void readGrid() {
        this.setState(MODE_WAIT);
        this.pendingNameIndex = this.reader.readByte();
        this.stage = this.reader.readByte();
        // A stage of zero or less leaves the previous rowIds, cells and headers untouched.
        if (this.stage > 0) {
            this.mapId = this.reader.readByte();
            this.lastAction = this.reader.readByte();
            byte by = this.reader.readByte();
            // Column headers are present only when this byte is 1. Otherwise headers is set to
            // null.
            if (by == 1) {
                this.headers = new String[this.lastAction];
                byte by2 = 0;
                while (by2 < this.lastAction) {
                    this.headers[by2] = this.reader.readString();
                    ++by2;
                }
            } else {
                this.headers = null;
            }
            this.rowIds = new int[this.stage];
            // Every row holds exactly lastAction cells, matching the header count.
            this.cells = new String[this.stage][this.lastAction];
            int n = 0;
            while (n < this.stage) {
                this.rowIds[n] = this.reader.readInt();
                byte by3 = 0;
                while (by3 < this.lastAction) {
                    this.cells[n][by3] = this.reader.readString();
                    ++by3;
                }
                ++n;
            }
        }
    }

    private void readExtraValue() {
        this.setState(MODE_WAIT);
        this.pendingNameCode = this.reader.readShort();
        // All repeated bytes are consumed, but only the last survives in extra. A count of zero
        // leaves extra unchanged.
        byte by = this.reader.readByte();
        int n = 0;
        while (n < by) {
            this.nameMode = this.reader.readByte();
            ++n;
        }
    }

    private void readGameTime() {
        long l = this.reader.readLong();
        int n = this.reader.readInt();
        // The sign chooses the prefix and the magnitude is formatted: -250 gives the 1136 prefix
        // followed by 250. Zero takes the second branch.
        String string = n > 0 ? Strings.get((byte) 1, 1135) + GuiUtil.formatScore((long) n) : Strings.get((byte) 1, 1136) + GuiUtil.formatScore((long) -n);
        this.currentEntity.gameTime = l;
        // The open menu widget mirrors the new time only while actionFlag is 30 and hoverIndex is
        // 3.
        if (this.actionFlag == 30 && this.canvas.screenMode == 3) {
            ((DateDisplay)this.canvas.menu.getElement((byte) 7)).timestamp = this.currentEntity.gameTime;
        }
        if (GameConfig.isSlotEnabled((byte)1, (byte)5)) {
            Blit blit = new Blit();
            blit.type = 7;
            blit.text = "";
            // The history entry carries an int 0 followed by the text.
            blit.putInt(0);
            blit.putString(string);
            this.addHistory(blit);
        }
    }

    private void readExpUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        // A delta of zero falls to the second branch and shows 0.
        String string = n2 > 0 ? Strings.get((byte) 1, 1131) + GuiUtil.formatAmount(n2, 1) : Strings.get((byte) 1, 1132) + GuiUtil.formatAmount(-n2, 1);
        this.currentEntity.exp = n;
        this.sendChatText(string);
    }

    private void readAttackUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + GuiUtil.formatAmount(n2, 0) : Strings.get((byte) 1, 1136) + GuiUtil.formatAmount(-n2, 0);
        this.currentEntity.attack = n;
        this.sendChatText(string);
    }

    private void readDefenseUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        // The 1133 suffix follows the amount in both branches.
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + n2 + Strings.get((byte) 1, 1133) : Strings.get((byte) 1, 1136) + -n2 + Strings.get((byte) 1, 1133);
        this.currentEntity.defense = n;
        this.sendChatText(string);
    }

    private void readSpeedUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + n2 + Strings.get((byte) 1, 1134) : Strings.get((byte) 1, 1136) + -n2 + Strings.get((byte) 1, 1134);
        this.currentEntity.speed = n;
        this.sendChatText(string);
    }

    private void readPlayerStats() {
        int n = this.reader.readInt();
        int n2 = this.reader.readInt();
        boolean bl = this.reader.readBoolean();
        if (!bl) {
            // In a partial update, stats are applied before slotIndex changes. In a full update
            // they are applied only after rank, x, mp, hp and counter have been read.
            this.currentEntity.applyStats(n2, this.currentEntity.stats, ((PlayerState)this.currentEntity).baseStat);
        }
        this.currentEntity.slotIndex = n;
        if (bl) {
            ((PlayerState)this.currentEntity).rank = this.reader.readShort();
            this.currentEntity.exp = this.reader.readInt();
            ((PlayerState)this.currentEntity).mp = this.reader.readInt();
            // A full update sets the maximum equal to the value just read, so mp and hp start out
            // full.
            this.currentEntity.maxMp = ((PlayerState)this.currentEntity).mp;
            this.currentEntity.hp = this.reader.readInt();
            this.currentEntity.maxHp = this.currentEntity.hp;
            // The unsigned 16-bit value is stored in a signed short, so counts above 32767 wrap
            // negative: 40000 is kept as -25536.
            this.currentEntity.speed = (short)this.reader.readUnsignedShort();
            this.currentEntity.applyStats(n2, this.currentEntity.stats, ((PlayerState)this.currentEntity).baseStat);
            // The last argument is baseStat minus the span expEnd - expStart, cut to a short:
            // baseStat 500 with expStart 1000 and expEnd 1200 passes 300.
            this.queuePending((byte)-1, -1, ((PlayerState)this.currentEntity).rank, this.currentEntity.stats, (short)(((PlayerState)this.currentEntity).baseStat - (this.currentEntity.startTime - this.currentEntity.expStart)));
        }
    }

    private void readCommandTable() {
        // The table is replaced only when the lead byte is 0. Either way, dirty flag 10 is raised.
        if (this.reader.readByte() == 0) {
            this.setState(MODE_IDLE);
            this.initSlots();
            byte by = this.reader.readByte();
            byte by2 = 0;
            while (by2 < by) {
                byte by3 = this.reader.readByte();
                Slot slot = this.readCommand(by3, false);
                // Slot indices outside 0 to 37 are still parsed, which keeps the stream aligned,
                // and then dropped.
                if (by3 >= 0 && by3 < this.slots.length) {
                    this.slots[by3] = slot;
                }
                ++by2;
            }
            this.flushCategories(false);
        }
        this.setPhase((byte)10);
    }

    private void readLearnEntry() {
        GraphNode itemInfo2;
        CellData entryInfo;
        this.setState(MODE_WAIT);
        byte by = this.reader.readByte();
        // A positive result consumes one from counter. A result of 1 creates a new entry, and any
        // other positive result overwrites the count of the entry already stored under lastValue.
        if (by > 0) {
            --this.currentEntity.counter;
            if (by != 1) {
                ((CellData)this.currentEntity.learned.get(this.lastValue)).sizeX = by;
                return;
            }
            itemInfo2 = this.currentEntity.itemCatalog.find(this.lastValue);
            entryInfo = new CellData();
            // lastValue must be a decimal short here, or parseShort throws NumberFormatException.
            entryInfo.id = Short.parseShort(this.lastValue);
            entryInfo.label = this.lastValue;
            // This flag byte exists on the wire only for newly learned entries.
            entryInfo.layer = this.reader.readByte();
            entryInfo.type = itemInfo2.category;
            entryInfo.comment = itemInfo2.title;
            entryInfo.priority = (short)itemInfo2.amount;
            if (entryInfo.layer == 0) {
                this.buffer.addStatus(entryInfo.id);
            }
            // The third entry with flag 0 opens menu 3, but only for rank 10 or lower.
            if (this.buffer.countStatus() == 3 && ((PlayerState)this.currentEntity).rank <= 10) {
                this.openMenu((byte)3);
            }
            entryInfo.sizeX = by;
            this.currentEntity.learned.put(entryInfo.label, entryInfo);
            // Learning the very first entry opens menu 1, under the same rank limit.
            if (this.currentEntity.learned.size() == 1 && ((PlayerState)this.currentEntity).rank <= 10) {
                this.openMenu((byte)1);
            }
        } else {
            this.queueText(Strings.get((byte) 1, 1137));
        }
    }

    public final void openMenu(byte by) {
        String[] stringArray;
        // by indexes a nine-entry table, so only 0 to 8 are valid.
        this.addMessage(by, (stringArray = new String[]{Strings.get((byte) 1, 1138), Strings.get((byte) 1, 1139), Strings.get((byte) 1, 1140), Strings.get((byte) 1, 1141), Strings.get((byte) 1, 1142), Strings.get((byte) 1, 1143), Strings.get((byte) 1, 1144), Strings.get((byte) 1, 1145), Strings.get((byte) 1, 1146)})[by]);
    }

    public final void addMessage(int type, String text) {
        Message2 message2 = new Message2();
        message2.text = text;
        message2.type = 4;
        message2.param = type;
        this.inbox.addElement(message2);
        // Every message also replaces the shared dataSource with its own text.
        this.dataSource3 = new DataSource(text, 16777215, (short)210);
    }

    public final void addLine(String text, int color) {
        // groups and choices are parallel: index i in both describes the same line, so they must
        // always grow together.
        this.groups.addElement(text);
        this.choices.addElement(new Integer(color));
    }

    private void raiseFlag() {
        this.groupMode = 1;
    }

    public final boolean sendTypedRequest(byte by) {
        this.writer.reset();
        this.writer.write(by);
        this.writer.write(GuiUtil.currentTimeMillis());
        this.writer.write(this.currentEntity.sessionId);
        // Sending clears the flag that raiseFlag sets to 1.
        this.groupMode = 0;
        return this.connection.send(262, this.writer.toByteArray());
    }

    // Builds the detail lines (text and color) for the item named by lastValue.
    private void readItemDetails() {
        // Every field below is read in wire order whether or not it is displayed. Skipping a read
        // would shift every later field.
        byte mode = this.reader.readByte();
        GraphNode itemInfo2;
        byte requiredCount;
        if ((itemInfo2 = (GraphNode)this.currentEntity.itemCatalog.entriesByName.get(this.lastValue)) != null) {
            if (itemInfo2.linkedFrom != null) {
                requiredCount = (byte)itemInfo2.linkedFrom.size();
            } else {
                requiredCount = 0;
            }
        } else {
            requiredCount = 0;
        }
        this.groups.removeAllElements();
        this.choices.removeAllElements();
        this.addLine(this.reader.readString(), GameConfig.palette[0]);
        this.addLine(Strings.get((byte) 1, 1314) + this.reader.readByte(), GameConfig.palette[4]);
        if (itemInfo2 != null) {
            this.addLine(Strings.get((byte) 1, 1315) + itemInfo2.amount, GameConfig.palette[4]);
            CellData entryInfo = (CellData)this.currentEntity.learned.get(itemInfo2.label);
            if (entryInfo == null) {
                if (((PlayerState)this.currentEntity).rank < itemInfo2.maxCount) {
                    this.addLine(Strings.get((byte) 1, 1396) + itemInfo2.maxCount, GameConfig.palette[1]);
                } else {
                    this.addLine(Strings.get((byte) 1, 1316) + itemInfo2.maxCount, GameConfig.palette[0]);
                }
            }
        } else {
            CellData entryInfo = (CellData)this.currentEntity.learned.get(this.lastValue);
            if (entryInfo != null) {
                // Only the low 8 bits of the stored cost are shown, as 0 to 255.
                this.addLine(Strings.get((byte) 1, 1315) + (entryInfo.priority & 0xff), GameConfig.palette[4]);
            }
        }
        if (requiredCount > 0) {
            for (byte b = 0; b < requiredCount; b++) {
                int color;
                if (this.currentEntity.learned.get(((GraphNode)itemInfo2.linkedFrom.elementAt(b)).label) != null) {
                    color = GameConfig.palette[0];
                } else {
                    color = GameConfig.palette[1];
                }
                this.addLine(Strings.get((byte) 1, 1317) + ((GraphNode)itemInfo2.linkedFrom.elementAt(b)).title, color);
            }
        }
        byte typeCount = this.reader.readByte();
        if (typeCount > 0) {
            String typeText = "";
            byte[] types = new byte[typeCount];
            for (byte b = 0; b < typeCount; b++) {
                types[b] = this.reader.readByte();
                // Type codes outside typeNames are still consumed but add no text.
                if (types[b] >= 0 && types[b] < ColorTable.typeNames.length) {
                    typeText = typeText + " " + ColorTable.typeNames[types[b]];
                }
            }
            this.addLine(Strings.get((byte) 1, 1318) + typeText, GameConfig.palette[0]);
        }
        int[] values = new int[4];
        // Masking reads this byte as unsigned, so 0xC8 shows as 200 rather than -56. The next byte
        // stays signed.
        values[0] = this.reader.readByte() & 0xff;
        values[1] = this.reader.readByte();
        // Integer division drops the last digit: a raw 125 shows as 12.
        values[2] = this.reader.readShort() / 10;
        short first = this.reader.readShort();
        short second = this.reader.readShort();
        String line;
        if (first > 0 && second > 0) {
            line = first + Strings.get((byte) 1, 1321) + "          " + second + Strings.get((byte) 1, 1322);
        } else if (first > 0) {
            line = first + Strings.get((byte) 1, 1321);
        } else {
            line = second + Strings.get((byte) 1, 1322);
        }
        // A nonzero mode replaces the current-level lines with a single notice. The values above
        // are read anyway.
        if (mode == 0) {
            if (!line.equals("") && values[0] > 0) {
                this.addLine(line + "          " + values[0] + Strings.get((byte) 1, 1752), GameConfig.palette[0]);
            } else if (!line.equals("")) {
                this.addLine(line, GameConfig.palette[0]);
            } else if (values[0] > 0) {
                this.addLine(values[0] + Strings.get((byte) 1, 1752), GameConfig.palette[0]);
            }
            this.addLine((values[1] > 0 ? ImageUtil.formatFixed(values[1], 1) + Strings.get((byte) 1, 1323) : Strings.get((byte) 1, 1324))
                    + (values[2] > 0 ? "          " + values[2] + Strings.get((byte) 1, 1325) : ""), GameConfig.palette[0]);
        } else {
            this.addLine(Strings.get((byte) 1, 1319), GameConfig.palette[2]);
        }
        byte lineCount = this.reader.readByte();
        if (lineCount > 0) {
            this.addLine(Strings.get((byte) 1, 1326), GameConfig.palette[0]);
            for (int i = 0; i < lineCount; i++) {
                this.addLine(this.reader.readString(), GameConfig.palette[3]);
            }
        }
        // A negative next level means the whole next-level block is absent from the stream.
        byte nextLevel = this.reader.readByte();
        if (nextLevel >= 0) {
            this.addLine(Strings.get((byte) 1, 1320) + nextLevel, GameConfig.palette[4]);
            if (itemInfo2 != null) {
                CellData entryInfo = (CellData)this.currentEntity.learned.get(itemInfo2.label);
                if (entryInfo != null) {
                    int color;
                    // The rank needed for the next level grows by two per learned count: minRank 5
                    // with count 3 needs rank 11.
                    if (((PlayerState)this.currentEntity).rank < itemInfo2.maxCount + (entryInfo.sizeX << 1)) {
                        color = GameConfig.palette[1];
                    } else {
                        color = GameConfig.palette[0];
                    }
                    this.addLine(Strings.get((byte) 1, 1396) + (itemInfo2.maxCount + (entryInfo.sizeX << 1)), color);
                } else {
                    int color;
                    if (((PlayerState)this.currentEntity).rank < itemInfo2.maxCount) {
                        color = GameConfig.palette[1];
                    } else {
                        color = GameConfig.palette[0];
                    }
                    this.addLine(Strings.get((byte) 1, 1396) + itemInfo2.maxCount, color);
                }
            } else {
                // With no item table entry, the required rank shown is simply the current rank
                // plus one.
                int color = GameConfig.palette[0];
                this.addLine(Strings.get((byte) 1, 1396) + (((PlayerState)this.currentEntity).rank + 1), color);
            }
            values[0] = this.reader.readByte() & 0xff;
            values[1] = this.reader.readByte();
            values[2] = this.reader.readShort() / 10;
            short nextFirst = this.reader.readShort();
            short nextSecond = this.reader.readShort();
            String nextLine;
            if (nextFirst > 0 && nextSecond > 0) {
                values[3] = nextFirst;
                nextLine = nextFirst + Strings.get((byte) 1, 1321) + "          " + nextSecond + Strings.get((byte) 1, 1322);
            } else if (nextFirst > 0) {
                values[3] = nextFirst;
                nextLine = nextFirst + Strings.get((byte) 1, 1321);
            } else {
                values[3] = nextSecond;
                nextLine = nextSecond + Strings.get((byte) 1, 1322);
            }
            // values[3] holds whichever next-level amount chose the line. The block is shown only
            // when it is positive.
            if (values[3] > 0) {
                if (!nextLine.equals("") && values[0] > 0) {
                    this.addLine(nextLine + "          " + values[0] + Strings.get((byte) 1, 1752), GameConfig.palette[0]);
                } else if (!nextLine.equals("")) {
                    this.addLine(nextLine, GameConfig.palette[0]);
                } else if (values[0] > 0) {
                    this.addLine(values[0] + Strings.get((byte) 1, 1752), GameConfig.palette[0]);
                }
                this.addLine((values[1] > 0 ? ImageUtil.formatFixed(values[1], 1) + Strings.get((byte) 1, 1323) : Strings.get((byte) 1, 1324))
                        + (values[2] > 0 ? "          " + values[2] + Strings.get((byte) 1, 1325) : ""), 16777215);
            }
            byte nextLineCount = this.reader.readByte();
            if (nextLineCount > 0) {
                this.addLine(Strings.get((byte) 1, 1326), GameConfig.palette[0]);
                for (int i = 0; i < nextLineCount; i++) {
                    this.addLine(this.reader.readString(), GameConfig.palette[3]);
                }
            }
        }
        // Detail lines go into the parallel groups and choices vectors, which are cleared first,
        // so each call replaces the previous list.
        this.ready = true;
        // The index is cut to a byte, so more than 128 lines would wrap.
        this.lastIndex = (byte)(this.groups.size() - 1);
    }

    private void readItemDetailsReply() {
        this.setState(MODE_IDLE);
        byte by = this.reader.readByte();
        if (by == 1) {
            this.readItemDetails();
            return;
        }
        this.queueText(Strings.get((byte) 1, 1147));
    }

    private void readMessageLine() {
        byte by = this.reader.readByte();
        // Flag 1 carries a name and an int and becomes a type 58 message. Any other value carries
        // plain text only.
        if (by == 1) {
            Message2 message2 = new Message2();
            message2.text = this.reader.readString() + Strings.get((byte) 1, 1148);
            message2.type = 58;
            message2.param = this.reader.readInt();
            this.messages.addElement(message2);
        } else {
            this.queueText(this.reader.readString());
        }
    }

    private void readPlayerList() {
        // Units are added or replaced by id, which is the string form of level. Units not in this
        // list are kept.
        this.hasBattle = this.reader.readBoolean();
        byte by = this.reader.readByte();
        UnitView unitView = null;
        int n = 0;
        while (n < by) {
            unitView = new UnitView(this.currentEntity.resources);
            unitView.level = this.reader.readInt();
            unitView.hpCurrent = this.reader.readInt();
            unitView.hpMax = this.reader.readInt();
            unitView.mpCurrent = this.reader.readInt();
            unitView.mpMax = this.reader.readInt();
            unitView.shownValue = this.reader.readShort();
            short n2 = this.reader.readShort();
            unitView.hasIcon = this.reader.readByte();
            unitView.iconIndex = this.reader.readByte();
            unitView.flags = this.reader.readByte();
            unitView.label = this.reader.readString();
            unitView.setListFields();
            // An icon of -1 selects the table default, and only when hasDefaultIcon confirms both
            // indices are in range. Otherwise the unit keeps its current slot.
            if (n2 == -1) {
                if (hasDefaultIcon(unitView)) {
                    unitView.setSlot(ColorTable.codeTriples[unitView.iconIndex][unitView.flags][0], 0);
                }
            } else {
                unitView.setSlot(n2, 0);
            }
            this.activeIds.put(String.valueOf(unitView.level), unitView);
            ++n;
        }
        this.buildSelectionMenu();
    }

    private void readPlayerUpdates() {
        byte by = this.reader.readByte();
        int n = 0;
        while (n < by) {
            // All six fields are read even for unknown ids, so later records stay aligned.
            int n2 = this.reader.readInt();
            int n3 = this.reader.readInt();
            int n4 = this.reader.readInt();
            int n5 = this.reader.readInt();
            int n6 = this.reader.readInt();
            short n7 = this.reader.readShort();
            UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n2));
            if (unitView != null) {
                unitView.hpCurrent = n3;
                unitView.hpMax = n4;
                unitView.mpCurrent = n5;
                unitView.mpMax = n6;
                unitView.shownValue = n7;
            }
            ++n;
        }
    }

    private void readTextNotice() {
        String string = this.reader.readString();
        string = Strings.get((byte) 1, 1149) + string + Strings.get((byte) 1, 1150);
        this.queueText(string);
    }

    private void readActiveSelect() {
        this.setState(MODE_IDLE);
        Enumeration enumeration = this.activeIds.elements();
        while (enumeration.hasMoreElements()) {
            UnitView unitView = (UnitView)enumeration.nextElement();
            // Every unit's mark is cleared first, so at most one unit ends up marked.
            unitView.hasIcon = 0;
            unitView.setListFields();
        }
        int n = this.reader.readInt();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            unitView.hasIcon = 1;
            unitView.setListFields();
        }
        this.buildSelectionMenu();
    }

    private void readRemove() {
        this.setState(MODE_IDLE);
        int n = this.reader.readByte();
        int n2 = this.reader.readInt();
        String string = String.valueOf(n2);
        UnitView unitView = (UnitView)this.activeIds.get(string);
        String string2 = null;
        // An unknown id produces no text and no menu rebuild.
        if (unitView != null) {
            string2 = unitView.label;
            // Reason 1 picks text 1151. Any other value picks 1152.
            if (n == 1) {
                this.queueText(string2 + Strings.get((byte) 1, 1151));
            } else {
                this.queueText(string2 + Strings.get((byte) 1, 1152));
            }
            // Removing this player clears the whole set, as does leaving only one unit behind.
            if (n2 == ((PlayerState)this.currentEntity).id) {
                this.activeIds.clear();
            } else {
                this.activeIds.remove(String.valueOf(n2));
                if (this.activeIds.size() == 1) {
                    this.activeIds.clear();
                }
            }
            this.buildSelectionMenu();
        }
    }

    private void clearAll() {
        this.setState(MODE_IDLE);
        this.activeIds.clear();
        this.buildSelectionMenu();
        this.queueText(Strings.get((byte) 1, 1153));
    }

    private void readNamedEntry() {
        String string = this.reader.readString();
        int n = this.reader.readInt();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            this.queueText(Strings.get((byte) 1, 1154) + " " + string + " " + unitView.label + Strings.get((byte) 1, 1155));
        }
    }

    private void readUpdateSkill() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            if (n2 == -1) {
                if (hasDefaultIcon(unitView)) {
                    unitView.setSlot(ColorTable.codeTriples[unitView.iconIndex][unitView.flags][0], 0);
                }
            } else {
                unitView.setSlot(n2, 0);
            }
        }
    }

    private static boolean hasDefaultIcon(UnitView unitView) {
        // Each index is bounds-checked before it is used, so a malformed icon pair cannot index
        // past the table.
        return unitView.iconIndex >= 0 && unitView.iconIndex < ColorTable.codeTriples.length
                && unitView.flags >= 0 && unitView.flags < ColorTable.codeTriples[unitView.iconIndex].length
                && ColorTable.codeTriples[unitView.iconIndex][unitView.flags].length > 0;
    }

    private void readInventory() {
        int n = this.reader.readInt();
        Equipment equipment = this.readNode(false);
        // The id is registered before the equipment is queued.
        this.setSingleId(equipment.rank, equipment.sortKey);
        this.pendingChunks.addElement(equipment);
        Message2 message2 = new Message2();
        message2.text = Strings.get((byte) 1, 1156);
        message2.type = 72;
        message2.param = n;
        this.messages.addElement(message2);
    }

    public final boolean sendBoolRequest(int n, boolean bl) {
        this.writer.reset();
        this.writer.write(n);
        this.writer.write(bl);
        return this.connection.send(72, this.writer.toByteArray());
    }

    private void readTitle() {
        int n = this.reader.readInt();
        String string = this.reader.readString();
        short s = this.reader.readShort();
        this.title2 = string;
        this.errorCode = s;
        Message2 message2 = new Message2();
        message2.text = string + Strings.get((byte) 1, 1157);
        message2.type = 201;
        message2.param = n;
        this.messages.addElement(message2);
    }

   private void beginScript() {
        byte flags = reader.readByte();
        if(flags == 1) {
            String name = title2;
            short avatarId = reader.readShort();
            map = new Map(this);
            map.title = name;
            map.code = avatarId;

            setPhase((byte)2);
            String caption = name + Strings.get((byte)1, 1158);
            queueText(caption);
        } else {
            String title = reader.readString();
            queueText(title);
        }
    }

   private void endWait() {
        byte imageFlag = 0;
        if((imageFlag = reader.readByte()) > 0) {
            reader.readByte();
            Equipment eq = readNode(true);
            canvas.addItemToBag(eq);
            map.addItem(eq);
        }
        long gold = reader.readInt();
        canvas.setGoldValue(gold);
        if(pausePending && !resumePending) {
            queueText(Strings.get((byte)1, 1160));
            canvas.confirmMode = 0;
        } else if(!pausePending && resumePending) {
            canvas.confirmMode = 3;
        }
        resumePending = false;
        pausePending = false;
    }

   private void beginPause() {
        pausePending = true;
        queueText(Strings.get((byte)1, 1159));
    }

   private void finishStep() {
        if(pausePending && !resumePending) {
            queueText(Strings.get((byte)1, 1160));
            canvas.confirmMode = 0;
        } else if(!pausePending && resumePending) {
            canvas.confirmMode = 3;
        }
        boolean finish = reader.readBoolean();
        if(!finish) {
            byte index = reader.readByte();
            map.advance(index);
            canvas.removeBagItem(index);
        } else {
            map.complete();
            canvas.clearBag();
        }
        resumePending = false;
        pausePending = false;
    }

   private void restoreSlot() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(inCall) {
                Equipment e = buffer.getItem(cmdSlotB, blendMode);
                map.applyItem(e, blendMode);
                canvas.addItemWithSlot(e);
                buffer.setItemFlag(cmdSlotB, blendMode, false);
            }
        } else {
            String info = reader.readString();
            queueText(info);
        }
        resumePending = false;
        pausePending = false;
    }

   private void finishBlock() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            byte b2 = reader.readByte();
            if(b2 > 0)
            {
                for(byte i1 = 0; i1 < b2; i1++)
                {
                    String s1 = Strings.get((byte)1, 1161) + " " + reader.readString() + " x " + reader.readShort();
                    byte color = reader.readByte();
                    queueMessage(s1, color);
                }

            }
            byte b3 = reader.readByte();
            for(byte i1 = 0; i1 < b3; i1++) {
                readItemEntry();
            }
            map.flush();
            map.close();
            map = null;
            setPhase((byte)10);
        } else if(flags == 0) {
            if(map != null) {
                map.cancel();
                map.close();
                map = null;
                setPhase((byte)10);
                String cancelInfo = reader.readString();
                queueText(cancelInfo);
            }
        } else if(flags == -1) {
            canvas.confirmMode = 2;
            errorText3 = reader.readString();
        }
    }

   private void applySlot() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 0) {
            String s = Strings.get((byte)1, 1162);
            queueText(s);
        } else {
            byte isLevel = reader.readByte();
            if(isLevel == 1) {
                buffer.resetCells();
                buffer.cells[currentIndex2].active = true;
                currentEntity.setValue(reader.readByte(), reader.readShort());
            } else {
                buffer.cells[currentIndex2].active = false;
                currentEntity.setValue((byte)0, (short)-1);
            }
            applyEntityState(currentEntity, 3);
            canvas.loadFabaoEquipScreen();
        }
    }

   private void updateEntry() {
        byte type = reader.readByte();
        int id = reader.readInt();
        byte has = reader.readByte();
        PlayerState ch = world.findEntity(id, type);
        if(has == 1) {
            byte slot = reader.readByte();
            short value = reader.readShort();
            if(ch != null) {
                ch.setValue(slot, value);
            }
        } else if(ch != null){
            ch.setValue((byte)0, (short)-1);
        }
        applyEntityState(ch, 3);
    }

   private void closeEntry() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(buffer.cells[currentIndex2].active && buffer.cells[currentIndex2].ready) {
                currentEntity.stateCode = 5;
            }
            String s = Strings.get((byte)1, 1163) + buffer.cells[currentIndex2].getLabel() + Strings.get((byte)1, 1623);
            queueText(s);
            buffer.cells[currentIndex2] = null;
            buffer.cells[currentIndex2] = new Skill();
            canvas.loadFabaoEquipScreen();
        } else {
            String s = Strings.get((byte)1, 1164);
            queueText(s);
        }
    }

   private void setIdleMode() {
        setState(MODE_IDLE);
    }

   private void updateSlotInfo() {
        byte slot = reader.readByte();
        short oldLevel = (short)(reader.readByte() & 0xff);
        buffer.cells[slot].minDamage = reader.readInt();
        buffer.cells[slot].maxDamage = reader.readInt();
        buffer.cells[slot].cooldown = reader.readInt();
        if(buffer.cells[slot].range != oldLevel) {
            String s = Strings.get((byte)1, 1165) + buffer.cells[slot].baseName + Strings.get((byte)1, 1166) + buffer.cells[slot].range + Strings.get((byte)1, 634);
            queueText(s);
        }
        buffer.cells[slot].range = oldLevel;
    }

   public final void releaseSlots() {
        if(slots2 != null && column == slots2.length)
            buffer.clearCells();
        slots2 = null;
    }

   private void allocateSlots(byte b) {
        slots2 = new Skill[10];
        for(int i = 0; i < 10; i++) {
            slots2[i] = new Skill();
        }
    }

   private void readHeader() {
        pendingOp = 169;
        byte flags = reader.readByte();
        if(flags == 1) {
            setState(MODE_WAIT);
            timestamp = reader.readLong();
            argCount = reader.readByte();
            skillTitle = reader.readString();
            reader.readString();
        } else {
            String info = reader.readString();
            queueText(info);
            canvas.selectedIndex = -1;
            setState(MODE_IDLE);
        }
    }

   public final boolean sendStatus() {
        setState(MODE_SEND);
        writer.reset();
        writer.write((int) canvas.selectedIndex);
        return connection.send(170, writer.toByteArray());
    }

   public final void restoreBlock() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            byte slotIndex = reader.readByte();
            buffer.cells[slotIndex] = readRecord();
            lastText2 = reader.readString();
            byte slot2 = reader.readByte();
            short state = reader.readShort();
            if(buffer.cells[slotIndex].active) {
                currentEntity.setValue(slot2, state);
            }
            if(buffer.cells[slotIndex].bonus == buffer.cells[slotIndex].mode)
            {
                canvas.selectedIndex = -1;
            }
        } else {
            lastText2 = reader.readString();
            canvas.selectedIndex = -1;
        }
        queueText(lastText2);
    }

   public final boolean sendIndex(byte slot) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(slot);
        currentIndex2 = slot;
        return connection.send(388, writer.toByteArray());
    }

   private void updateSlotFrame() {
        setState(MODE_IDLE);
        canvas.state = 0;
        byte flags = reader.readByte();
        if(flags == 1) {
            buffer.cells[currentIndex2].grade = reader.readByte();
            currentEntity.nextTime = reader.readLong();
            String data = reader.readString();
            queueText(data);
            canvas.loadFabaoEquipScreen();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   private void lookupEntry() {
        int id = reader.readInt();
        String info = reader.readString();
        GameState npc = (GameState)world.playerMap.get(String.valueOf(id));
        applyEntityState(npc, 3);
        PlayerState ch = (PlayerState)currentEntity;
        if(id == ch.ownerId) {
            Blit messageBlock = new Blit();
            messageBlock.type = 7;
            messageBlock.text = "";
            messageBlock.setText(info);
            dispatchEvent(messageBlock.type, messageBlock);
        }
    }

   private void beginSection() {
        setState(MODE_WAIT);
        readSlotTable();
        readSlotDefs(false);
        setState(MODE_WAIT);
    }

   private void swapSlots() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            byte slot1 = reader.readByte();
            byte slot2 = reader.readByte();
            colIndex = reader.readByte();
            Skill temp = buffer.cells[slot1];
            buffer.cells[slot1] = slots2[slot2];
            slots2[slot2] = temp;
            canvas.refreshSlotScreen();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   private void readSlots() {
        byte count = reader.readByte();
        for(byte i = 0; i < count; i++) {
            byte slot = reader.readByte();
            buffer.cells[slot] = readSlotRecord();
            String s = Strings.get((byte)1, 1424) + buffer.cells[slot].getLabel() + Strings.get((byte)1, 1623);
            queueText(s);
        }
    }

   private void readSlotDefs(boolean isInit) {
        byte count = reader.readByte();
        buffer.setItemCapacity(count);
        if(isInit) {
            if(count <= 0) {
                setState(MODE_IDLE);
                if(strictMode)
                {
                    String str = Strings.get((byte)1, 1167);
                    queueText(str);
                } else {
                    String str = Strings.get((byte)1, 1168);
                    queueText(str);
                }
            } else {
                setState(MODE_WAIT);
            }
        }
        short power[] = new short[count];
        if(strictMode) {
            if(count > 0) {
                for(int i = 0; i < count; i++) {
                    byte slot = reader.readByte();
                    buffer.cells[slot] = readSlotRecord();
                    if(buffer.cells[slot].active) {
                        currentEntity.stateCode = buffer.cells[slot].rank;
                    }
                    power[i] = buffer.cells[slot].power;
                    applyMagicEffect(power);
                }
            }
        } else {
            Skill entry = new Skill();
            entry = null;
            if(count > 0) {
                for(int i = 0; i < count; i++) {
                    reader.readByte();
                    Skill temp = readSlotRecord();
                    if(temp.active) {
                        currentSkill = temp;
                    }
                }
            }
        }
    }

   private Skill readSlotRecord() {
        Skill entry = new Skill();
        entry.ready = true;
        entry.power = reader.readShort();
        entry.count = reader.readInt();
        entry.baseName = reader.readString();
        entry.active = reader.readBoolean();
        entry.range = (short)reader.readByte();
        entry.minDamage = reader.readInt();
        entry.maxDamage = reader.readInt();
        entry.tier = reader.readByte();
        entry.stackLimit = reader.readByte();
        entry.grade = reader.readByte();
        entry.rank = reader.readByte();
        entry.cooldown = reader.readInt();
        entry.bonus = reader.readByte();
        entry.mode = reader.readByte();
        entry.buffer[0] = reader.readByte();
        entry.buffer[1] = reader.readByte();
        entry.stage = reader.readByte();
        entry.hitCount = reader.readByte();
        entry.targetCount = reader.readByte();
        entry.slotCount = reader.readByte();
        entry.allocate(entry.hitCount);
        for(byte j = 0; j < entry.hitCount; j++) {
            if(j >= entry.slotCount) {
                entry.states[j] = -1;
                entry.names[j] = Strings.get((byte)1, 1169);
                entry.costs[j] = -1;
            } else {
                entry.states[j] = reader.readByte();
                entry.names[j] = reader.readString();
                entry.values[j] = reader.readShort();
                entry.flags[j] = reader.readByte();
                entry.costs[j] = reader.readShort();
            }
        }
        return entry;
    }

   public final boolean sendTriple(byte b1, byte b2, byte b3) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        writer.write(b3);
        return connection.send(269, writer.toByteArray());
    }

   private void readTiming() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            skillTime = reader.readLong();
            reader.readString();
        } else {
            skillTime = reader.readLong();
            String info = reader.readString();
            queueText(info);
        }
    }

   public final boolean sendQuad(byte b1, byte b2, byte b3, byte b4) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        writer.write(b3);
        writer.write(b4);
        return connection.send(384, writer.toByteArray());
    }

   private void readBlockHeader() {
        mode = 0;
        caption = "";
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            reader.readByte();
            for(int i = 0; i < 3; i++) {
                byte b2 = reader.readByte();
                for(int i1 = 0; i1 < b2; i1++) {
                    byte bt1 = reader.readByte();
                    byte bt2 = reader.readByte();
                    setEntryCount(bt1, bt2);
                }

            }

            pendingAction2 = reader.readByte();
            buffer.cells[pendingAction2] = readRecord();
            mode = reader.readByte();
            caption = reader.readString();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   // Reads a skill record without its per-hit entries.
   private Skill readRecord() {
        Skill entry = new Skill();
        entry.ready = true;
        entry.power = reader.readShort();
        entry.count = reader.readInt();
        entry.baseName = reader.readString();
        entry.active = reader.readBoolean();
        entry.range = (short)reader.readByte();
        entry.minDamage = reader.readInt();
        entry.maxDamage = reader.readInt();
        entry.tier = reader.readByte();
        entry.stackLimit = reader.readByte();
        entry.grade = reader.readByte();
        entry.rank = reader.readByte();
        entry.cooldown = reader.readInt();
        entry.bonus = reader.readByte();
        entry.mode = reader.readByte();
        entry.buffer[0] = reader.readByte();
        entry.buffer[1] = reader.readByte();
        entry.stage = reader.readByte();

        return entry;
    }

   // Sets an entry's count and drops the entry once the count is zero.
   private void setEntryCount(byte slot, byte value) {
        buffer.setStackCount((byte) 1, slot, value);
        if(value == 0) {
            buffer.basics[slot] = null;
        }
    }

   public final boolean sendSlotAux() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(pendingAction2);
        return connection.send(387, writer.toByteArray());
    }

   private void readSlotInit() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            pendingAction2 = reader.readByte();
            buffer.cells[pendingAction2] = readRecord();
            String q = reader.readString();
            queueText(q);
        } else {
            String e = reader.readString();
            queueText(e);
        }
    }

   public final boolean sendChoice(boolean b, byte mode, short slots[]) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b);
        boolKind = (byte)(b ? ((byte) (1)) : 0);
        if(!b) {
            writer.write(mode);
            writer.write((byte)slots.length);
            for(byte i = 0; i < slots.length; i++) {
                writer.write(slots[i]);
            }

        }
        return connection.send(272, writer.toByteArray());
    }

   private void readFlag() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(boolKind != 1) {
                byte slot = reader.readByte();
                buffer.cells[slot] = readSlotRecord();
                String str = Strings.get((byte)1, 1171);
                queueText(str);
                canvas.buildListScreen();
            } else if(!reader.readBoolean()) {
                String str = Strings.get((byte)1, 1170);
                queueText(str);
                setState(MODE_IDLE);
            }
        } else {
            setState(MODE_IDLE);
            String info = reader.readString();
            queueText(info);
        }
    }

   public final boolean sendMode(byte b1, byte b2, byte b3) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        boolKind = b1;
        writer.write(b2);
        if(b1 != 0) {
            writer.write(b3);
        }
        return connection.send(270, writer.toByteArray());
    }

   private void readArrays() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(boolKind == 0) {
                byte count = reader.readByte();
                canvas.iconCosts = new short[count];
                canvas.sprites = new PayloadRecord[count];
                canvas.descriptions2 = new String[count];
                applyEffectLocal((byte)4, buffer.getIds((byte)4), true);
                for(byte i = 0; i < count; i++) {
                    canvas.iconCosts[i] = reader.readByte();
                    canvas.sprites[i] = buffer.potions[canvas.iconCosts[i]];
                    canvas.descriptions2[i] = canvas.sprites[i].name;
                }

                canvas.showItemList();
            } else if(boolKind == 1) {
                displayText = reader.readString();
            } else {
                currentEntity.nextTime = reader.readLong();
                displayText = reader.readString();
                byte b1 = reader.readByte();
                buffer.cells[b1] = readSlotRecord();
                byte count = reader.readByte();
                canvas.iconCosts = new short[count];
                canvas.sprites = new PayloadRecord[count];
                canvas.descriptions2 = new String[count];
                for(byte i = 0; i < count; i++) {
                    canvas.iconCosts[i] = reader.readByte();
                    canvas.sprites[i] = buffer.potions[canvas.iconCosts[i]];
                    canvas.descriptions2[i] = canvas.sprites[i].name;
                }

                canvas.showItemList();
            }
        } else {
            setState(MODE_IDLE);
            if(boolKind == 0) {
                String info = Strings.get((byte)1, 1172);
                queueText(info);
            } else {
                String str = reader.readString();
                queueText(str);
            }
        }
    }

   private void readMethodTable(byte opCode) {
        pendingOp = 173;
        if(loopState == 0) {
            loopState = 1;
        }
        MenuHandler picSet = new MenuHandler();
        picSet.mode = opCode;
        if(opCode == 3) {
            boolean val = reader.readBoolean();
            if(val) {
                setState(MODE_IDLE);
            }
            picSet.level = reader.readShort();
        }
        byte caption_count = reader.readByte();
        picSet.labels = new String[caption_count];
        picSet.subLabels = new String[caption_count][];
        picSet.flags = new byte[caption_count];
        picSet.actions = new int[caption_count];
        picSet.subActions = new int[caption_count][];
        if(opCode == 3) {
            picSet.kinds = new byte[caption_count];
            picSet.subFlags = new byte[caption_count][];
        }

        for(byte i = 0; i < caption_count; i++) {
            picSet.labels[i] = reader.readString();
            picSet.flags[i] = reader.readByte();
            picSet.actions[i] = reader.readInt();
            if(opCode == 3) {
                picSet.kinds[i] = reader.readByte();
            }
            byte picture_count = reader.readByte();
            picSet.subLabels[i] = new String[picture_count];
            picSet.subActions[i] = new int[picture_count];
            if(opCode == 3) {
                picSet.subFlags[i] = new byte[picture_count];
            }
            for(byte j = 0; j < picture_count; j++) {
                picSet.subLabels[i][j] = reader.readString();
                picSet.subActions[i][j] = reader.readInt();
                if(opCode == 3) {
                    picSet.subFlags[i][j] = reader.readByte();
                }
            }

        }

        picSet.game = canvas;
        if(opCode == 0 || opCode == 1 || opCode == 2) {
            setState(MODE_WAIT);
            // the flags byte of modes 0 to 2 marks a leaf entry (-1), as the kind does in mode 3
            picSet.kinds = picSet.flags;
            camera = picSet;
        } else if(opCode == 3) {
            picSet.finish();
            picSet.rawData = readByteArray();
            picSet.duration = reader.readInt();
            blocks.addElement(picSet);
        }
    }

   public final void releaseTables() {
       if(effects != null) {
           for(byte i = 0; i < effects.length; i++) {
               effects[i] = null;
           }

       }
       effects = null;
       ids3 = (int[][])null;
       names2 = (String[][])null;
       codes = (short[][])null;
       longTables = (long[][])null;
       byteTables = (byte[][])null;
    }

    // Reads the server packet fields for the game's dialogs, menus, tables and text panels,
    // and keeps the related screen state.

	public final void fetchPanelSet()
	{
		// The pending operation and the wait state are set before any field is read, so they hold
		// even if the method returns early.
		this.pendingOp = 174;
		setState(MODE_WAIT);
		this.count2 = this.reader.readInt();
		defaultTarget = reader.readByte();
		// A default target of -1 from the server is replaced with 4.
		if(defaultTarget == -1)
		{
			this.defaultTarget = 4;
		}
		GameScreen.bannerIndex = this.reader.readByte();
		// Once the frame counter has reached the banner index, the method returns here and the
		// list that follows in the packet is not read.
		if(GameScreen.frameCounter >= GameScreen.bannerIndex) return;
		int length;
		if((length = this.reader.readByte()) > 0)
		{
			this.effects = null;
			this.effects = new Quest[length];
			this.ids3 = null;
			this.ids3 = new int[length][];
			this.names2 = null;
			this.names2 = new String[length][];
			this.codes = null;
			this.codes = new short[length][];
			this.longTables = null;
			this.longTables = new long[length][];
			this.byteTables = null;
			this.byteTables = new byte[length][];
			Vector[] vectors = new Vector[5];
			for(byte a = 0;a < 5;a = (byte)(a + 1))
			{
				vectors[a] = new Vector();
			}
			for(byte a = 0;a < length;a = (byte)(a + 1))
			{
				this.effects[a] = new Quest();
				this.effects[a].id = this.reader.readInt();
				this.effects[a].value = this.reader.readShort();
				// The kind is the thousands digit of the value, so 2345 gives kind 2. Java
				// division truncates toward zero, so -500 also gives kind 0. Only kinds 0 to 4 are
				// collected below.
				this.effects[a].kind = (byte)(this.effects[a].value/1000);
				this.effects[a].flags = this.reader.readString();
				this.effects[a].amount = (short)this.reader.readUnsignedShort();
				byte subCount;
				if((subCount = this.reader.readByte()) > 0)
				{
					// These rows are allocated only when the entry has sub-entries. For a count of
					// 0 or less, the rows for this entry stay null.
					this.ids3[a] = new int[subCount];
					this.names2[a] = new String[subCount];
					this.codes[a] = new short[subCount];
					this.longTables[a] = new long[subCount];
					this.byteTables[a] = new byte[subCount];
					for(byte i = 0;i < subCount;i = (byte)(i + 1))
					{
						this.byteTables[a][i] = reader.readByte();
						this.ids3[a][i] = reader.readInt();
						this.names2[a][i] = reader.readString();
						this.codes[a][i] = reader.readShort();
						this.longTables[a][i] = reader.readLong();
						if(this.byteTables[a][i] == 7)
						{
							byte group;
							// Type 7 sub-entries are grouped by the thousands digit of their code,
							// the same way entries are grouped by kind.
							if((group = (byte)(this.codes[a][i]/1000)) == 0)
							{
								vectors[0].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 1)
							{
								vectors[1].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 2)
							{
								vectors[2].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 3)
							{
								vectors[3].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 4)
							{
								vectors[4].addElement(String.valueOf(this.codes[a][i]));
							}
						}
					}
				}
				this.effects[a].labelCount = this.reader.readByte();
				this.effects[a].extra = this.reader.readShort();
				if(this.effects[a].kind == 0)
				{
					vectors[0].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 1)
				{
					vectors[1].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 2)
				{
					vectors[2].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 3)
				{
					vectors[3].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 4)
				{
					vectors[4].addElement(String.valueOf(this.effects[a].value));
				}
			}
			for(byte a = 0;a < 5;a = (byte)(a + 1))
			{
				byte size;
				// The group size is cast to byte, so groups larger than 127 wrap. For example, 128
				// becomes -128 and the group is skipped.
				if((size = (byte)vectors[a].size()) > 0)
				{
					short[] keys = new short[size];
					for(byte i = 0;i < size;i = (byte)(i + 1))
					{
						keys[i] = Short.parseShort((String)vectors[a].elementAt(i));
					}
					// Each of groups 0 to 4 is applied separately and in order. The vectors are
					// emptied afterwards.
					this.applyEffectLocal(a, keys, true);
				}
				vectors[a].removeAllElements();
			}
		}
		else
		{
			// An empty list drops back to idle and shows fixed text instead of a panel.
			this.setState(MODE_IDLE);
			queueText(Strings.get((byte)1, 1173));
		}
	}
	private void readUpdate()
	{
		setState(MODE_WAIT);
		this.displayText = this.reader.readString();
		// The return state is set to 2 before the kind is checked, so it applies to both outcomes.
		this.canvas.returnState = 2;
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			byte count;
			if((count = this.reader.readByte()) > 0)
			{
				// This overwrites entries of the row picked by recordIndex. That row must come
				// from an earlier panel set and hold at least count entries.
				for(int i = 0;i < count;i++)
				{
					this.byteTables[recordIndex][i] = this.reader.readByte();
					this.longTables[recordIndex][i] = this.reader.readLong();
					this.names2[recordIndex][i] = this.reader.readString();
					this.codes[recordIndex][i] = this.reader.readShort();
					// The new long value is copied to every entry in all rows that share the same
					// byte tag, so duplicate tags stay in step.
					for(int a = 0;a < this.byteTables.length;a++)
					{
						for(int b = 0;b < this.byteTables[a].length;b++)
						{
							if(this.byteTables[a][b] == this.byteTables[recordIndex][i])
							{
								this.longTables[a][b] = this.longTables[recordIndex][i];
							}
						}
					}
					// An entry tagged -4 also sets the current entity's timer. That requires
					// currentEntity to be non-null.
					if(this.byteTables[recordIndex][i] == -4)
					{
						this.currentEntity.timer = this.longTables[recordIndex][i];
					}
				}
			}
			this.readDescriptions();
			this.canvas.amountMode = true;
		}
	}
	public final void clearLists()
	{
		lines2 = null;
		labels5 = null;
		labelIds = null;
	}
	private void readTextBlock()
	{
		setState(MODE_WAIT);
		// Lists from the previous panel are cleared first, so a branch that fills nothing leaves
		// no stale options.
		clearLists();
		byte kind;
		this.pendingOp = 176;
		if((kind = this.reader.readByte()) == 1)
		{
			this.phase3 = this.reader.readByte();
			String text = this.reader.readString();
			// Phases 1 and 3 read the same fields, and phase 2 passes the text on to the payment
			// handler. Other phase values read nothing more.
			if(this.phase3 == 0)
			{
				this.lines2 = GuiUtil.wrapText(text, 220, GameConfig.defaultFont);
				byte count;
				if((count = this.reader.readByte()) > 0)
				{
					this.labels5 = new String[count];
					this.labelIds = new int[count];
					for(byte a = 0;a < count;a++)
					{
            // Each option arrives as an int id followed by its label.
            this.labelIds[a] = this.reader.readInt();
						this.labels5[a] = this.reader.readString();
					}
				}
			}
			else if(this.phase3 == 1)
			{
				String first = this.reader.readString();
				String second = this.reader.readString();
				this.cardType = this.reader.readInt();
				this.canvas.showQuery(first, second);
			}
			else if(this.phase3 == 2)
			{
				this.handlePayment(text);
			}
			else if(this.phase3 == 3)
			{
				String first = this.reader.readString();
				String second = this.reader.readString();
				this.cardType = this.reader.readInt();
				this.canvas.showQuery(first, second);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			queueText(this.reader.readString());
		}
	}
	private void readDisplayText()
	{
		setState(MODE_WAIT);
		if(this.reader.readByte() == 1)
		{
			this.displayText = this.reader.readString();
		}
		else
		{
			this.setState(MODE_IDLE);
			queueText(this.reader.readString());
		}
	}
	private void readCondition()
	{
		setState(MODE_IDLE);
		byte kind = this.reader.readByte();
		this.displayText = this.reader.readString();
		// The return state depends on the screen: 10 from screen 3; 9 or 10 from screen 70 or sub
		// state 71, depending on whether it was 1; and 2 otherwise.
		if(this.canvas.screenMode == 3)
		{
			this.canvas.returnState = 10;
		}
		else if(this.canvas.screenMode == 70 || this.subState == 71)
		{
			if(this.canvas.returnState == 1)
			{
				this.canvas.returnState = 9;
			}
			else
			{
				this.canvas.returnState = 10;
			}
		}
		else
		{
			this.canvas.returnState = 2;
		}
		// The round and category fields follow only when kind is 1.
		if(kind == 1)
		{
			this.currentEntity.round = this.reader.readInt();
			byte category = this.reader.readByte();
			byte amount = this.reader.readByte();
			if(category == 0)
			{
				// The adjustment is a delta from the held value. Holding 3 with a new amount of 5
				// adjusts by +2.
				this.buffer.growSlots(category, amount - this.buffer.baseCount);
				if(this.actionFlag == 30)
				{
					// The menu grid is refreshed only while action 30 is active on screen 3 or 70.
					// Categories 0 to 4 map to menu items 2, 3, 4, 6 and 5, in that order.
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((TextInputItem)this.canvas.menu.getElement((byte)2)).content.getElement((byte)0)).items = this.buffer.items;
					}
				}
			}
			else if(category == 1)
			{
				this.buffer.growSlots(category, amount - this.buffer.basicCapacity);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((TextInputItem)this.canvas.menu.getElement((byte)3)).content.getElement((byte)0)).items = this.buffer.basics;
					}
				}
			}
			else if(category == 2)
			{
				this.buffer.growSlots(category, amount - this.buffer.skillCapacity);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((TextInputItem)this.canvas.menu.getElement((byte)4)).content.getElement((byte)0)).items = this.buffer.skills;
					}
				}
			}
			else if(category == 4)
			{
				this.buffer.growSlots(category, amount - this.buffer.potionCapacity);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((TextInputItem)this.canvas.menu.getElement((byte)6)).content.getElement((byte)0)).items = this.buffer.potions;
					}
				}
			}
			else if(category == 3)
			{
				this.buffer.growSlots(category, amount - this.buffer.scrollCapacity);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((TextInputItem)this.canvas.menu.getElement((byte)5)).content.getElement((byte)0)).items = this.buffer.scrolls;
					}
				}
			}
			else if(category == 5)
			{
				this.resizeItems(amount);
			}
		}
	}
	private void readLabel()
	{
		setState(MODE_WAIT);
		this.displayText = this.reader.readString();
	}
	private void readMessage2()
	{
		setState(MODE_IDLE);
		this.queueText(this.reader.readString());
	}
	private void readCode()
	{
		setState(MODE_IDLE);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			short value = this.reader.readShort();
			this.addOption((new StringBuffer().append(Strings.get((byte)1, 1174)).append(ImageUtil.formatFixed(value, 0))).toString(), 181);
		}
		else
		{
			this.displayText = this.reader.readString();
		}
	}
	private void readPanel()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			// This int and the one at line 431 are read only to keep the following fields aligned.
			this.reader.readInt();
			// Masking with 255 reads the byte as unsigned, so -1 shows as 255.
			short first = (short)(this.reader.readByte() & 255);
			short second = (short)(this.reader.readByte() & 255);
			int width = this.reader.readInt();
			int height = this.reader.readInt();
			this.reader.readInt();
			byte rate = this.reader.readByte();
			byte optionCount = this.reader.readByte();
			String message = (new StringBuffer().append(Strings.get((byte)1, 1175)).append(first).append(Strings.get((byte)1, 1176))).append(second).append(Strings.get((byte)1, 1177)).toString();
			this.phase3 = 0;
			if(this.phase3 == 0)
			{
				this.lines2 = GuiUtil.wrapText(message, 220, GameConfig.defaultFont);
				int i = 0;
				if(optionCount > 0)
				{
					this.labels5 = new String[optionCount];
					this.labelIds = new int[optionCount];
					for(i = 0;i < optionCount;i++)
					{
            this.labelIds[i] = this.reader.readByte();
						// The second number shown is the option id times the rate. For example, id
						// 3 with rate 10 shows 30.
						this.labels5[i] = (new StringBuffer().append(Strings.get((byte)1, 1178)).append(this.labelIds[i]).append(Strings.get((byte)1, 1179)).append(this.labelIds[i] * rate).append(Strings.get((byte)1, 1180))).toString();
					}
				}
				this.offsetA = width;
				this.offsetB = height;
			}
			else if(this.phase3 == 1)
			{
				this.lines2 = GuiUtil.wrapText(this.reader.readString(), 220, GameConfig.defaultFont);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readChoice()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.boxed = false;
		}
		else if(kind == 0)
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
			this.boxed = false;
		}
		else if(kind == 2)
		{
			this.displayText = this.reader.readString();
			this.boxed = true;
		}
	}
	private void readMenu()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.wrapped = true;
			this.lines2 = GuiUtil.wrapText(this.reader.readString(), 220, GameConfig.defaultFont);
			this.labels5 = null;
			this.labelIds = null;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.wrapped = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readPrompt2()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.paginate(this.reader.readString());

		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readStatus4()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			short first = (short)(this.reader.readByte() & 255);
			byte second = this.reader.readByte();
			int firstCost = this.reader.readInt();
			int secondCost = this.reader.readInt();
			String message = (new StringBuffer().append(Strings.get((byte)1, 1181)).append(first).append(Strings.get((byte)1, 1182))).append(second).append(Strings.get((byte)1, 1183)).toString();
			this.titleA = (new StringBuffer().append(Strings.get((byte)1, 1187)).append(firstCost).append(Strings.get((byte)1, 1195))).toString();
			this.titleB = (new StringBuffer().append(Strings.get((byte)1, 1184)).append(secondCost).append(Strings.get((byte)1, 1195))).toString();
			this.phase3 = 0;
			if(this.phase3 == 0)
			{
				this.lines2 = GuiUtil.wrapText(message, 220, GameConfig.defaultFont);
				int i = 0;
				this.labels5 = new String[2];
				this.labelIds = new int[2];
				this.labelIds[i] = 92;
				this.labels5[i] = Strings.get((byte)1, 1185);
				this.labelIds[i + 1] = 93;
				this.labels5[i + 1] = Strings.get((byte)1, 1186);
			}
			else if(this.phase3 == 1)
			{
				this.lines2 = GuiUtil.wrapText(this.reader.readString(), 220, GameConfig.defaultFont);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readFlagOff()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.flagged = false;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.flagged = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readFlagOn()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.flagged = true;
		}
		else
		{
			this.setState(MODE_IDLE);
			// On failure the flag is cleared, just as in readFlagOff.
			this.flagged = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readStats()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			int first = this.reader.readInt();
			int second = this.reader.readInt();
			int third = this.reader.readInt();
			int fourth = this.reader.readInt();
			short firstLevel = (short)(this.reader.readByte() & 255);
			int fifth = this.reader.readInt();
			short secondLevel = (short)(this.reader.readByte() & 255);
			int sixth = this.reader.readInt();
			this.lines2 = new String[8];
			this.lines2[0] = Strings.get((byte)1, 1187);
			this.lines2[1] = Strings.get((byte)1, 1188);
			this.lines2[2] = Strings.get((byte)1, 1189);
			this.lines2[3] = Strings.get((byte)1, 1190);
			this.lines2[4] = Strings.get((byte)1, 1191);
			this.lines2[5] = Strings.get((byte)1, 1192);
			this.lines2[6] = (new StringBuffer().append(firstLevel).append(Strings.get((byte)1, 1193))).toString();
			this.lines2[7] = (new StringBuffer().append(secondLevel).append(Strings.get((byte)1, 1194))).toString();
			// hints must already hold at least 8 slots. Each hint lines up by index with the label
			// at the same index in lines2.
			this.hints[0] = (new StringBuffer().append(first).append(Strings.get((byte)1, 1195))).toString();
			this.hints[1] = (new StringBuffer().append(second).append(Strings.get((byte)1, 1195))).toString();
			// Hint 2 shows the fourth value and hint 3 the third. Hint 4 is their sum, so 10 and 5
			// show 15.
			this.hints[2] = (new StringBuffer().append(fourth).append(Strings.get((byte)1, 1195))).toString();
			this.hints[3] = (new StringBuffer().append(third).append(Strings.get((byte)1, 1195))).toString();
			this.hints[4] = (new StringBuffer().append(fourth + third).append(Strings.get((byte)1, 1195))).toString();
			// Row 5 has a label but no value.
			this.hints[5] = "";
			this.hints[6] = (new StringBuffer().append(fifth).append(Strings.get((byte)1, 1195))).toString();
			this.hints[7] = (new StringBuffer().append(sixth).append(Strings.get((byte)1, 1195))).toString();
			this.labels5 = null;
			this.labelIds = null;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readBookmark()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			Message2 message;
			(message = new Message2()).text = this.reader.readString();
			// Type 86 marks bookmark messages, and readHotspot uses 87. messages must already
			// exist.
			message.type = 86;
			this.messages.addElement(message);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readHotspot()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			Message2 message;
			(message = new Message2()).text = this.reader.readString();
			message.type = 87;
			this.messages.addElement(message);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readOptions2()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			// The option count reuses kind and is read as a signed byte.
			String[] entries = new String[kind = this.reader.readByte()];
			for(int i = 0;i < kind;i++)
			{
				entries[i] = this.reader.readString();
			}
			this.labels5 = null;
			this.labelIds = null;
			this.canvas.loadMessageList(entries);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readNote()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.paginate(this.reader.readString());
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	public final void paginate(String text)
	{
		String[] textLines;
		// The page count rounds up and is at least 1. For example, 12 lines at 5 per page gives 3
		// pages, and the last page holds 2 lines and 3 blanks.
		int length = (textLines = GuiUtil.wrapText(text, 220, GameConfig.defaultFont)).length;
		int row = 0;
		int col = 0;
		byte perPage = GameConfig.panelHeight;
		lines = null;
		if(length <= perPage)
		{
			lines = new String[1][perPage];
		}
		else if(length%perPage == 0)
		{
			lines = new String[length / perPage][perPage];
		}
		else
		{
			lines = new String[length / perPage + 1][perPage];
		}
		int i = 0;
		// Every cell is prefilled with an empty string, so pages never contain null. Empty text
		// gives one page of blanks.
		for(;i < lines.length;i++)
		{
			for(int j = 0;j < lines[i].length;j++)
			{
				lines[i][j] = "";
			}
		}
		for(i = 0;i < textLines.length;i++)
		{
			// The row advances after every perPage lines. The column wraps back into the page
			// width.
			if(col > 0 && col % perPage == 0)
			{
				row++;
			}
			lines[row][col % perPage] = textLines[i];
			col++;
		}
	}
	public final void updateHighlight(byte kind)
	{
		// Only slot indexes above 0 are checked, so both -1 and 0 are ignored.
		if(this.activeSlot2 > 0)
		{
			boolean found = false;
			Slot slot;
			// A non-null slot at this index must be a Clock, or the cast throws.
			if((slot = (Clock)this.slots[this.activeSlot2]) != null)
			{
				// Kind 0 matches slot phase 0, and kind 1 matches phase 5. All slots are cleared
				// only on a match.
				if(kind == 0)
				{
					if(slot.phase == 0) found = true;
				}
				else if(kind == 1)
				{
					if(slot.phase == 5) found = true;
				}
			}
			if(found)
			{
				clearSlots();
			}
		}
	}

	public final void selectItem(byte slot)
	{
		// The active slot is recorded before the cell is computed and the entity is placed.
		this.activeSlot2 = slot;
		PlayerState state = this.world.findState(this.world.posX, this.world.posY);
		// The cell index is computed before placeAt, which receives it.
		this.currentEntity.cellIndex = GuiUtil.directionBetween(this.currentEntity, state);
		LookupTable effectData = ((Clock)this.slots[slot]).effects;
		this.currentEntity.setAction((byte)4);
		this.currentEntity.placeAt(effectData.ids[0], this.currentEntity.cellIndex);
		this.sendLevelCheck((short)((Slot)this.slots[slot]).value);
		// A first effect kind of -1 means no effect is spawned.
		if(effectData.bytes[0] != -1)
		{
			effect = this.currentEntity.addEffect(effectData.bytes[0], effectData.secondValues[0], this.currentEntity.effectLayer(0), ParticleSystem.MODE_SEQUENTIAL, 0);
		}
		// The world position at the time of selection is kept in areaId and level.
		this.areaId = this.world.posX;
		this.level = this.world.posY;
	}

    // Packet handling of the game: reads server replies, sends requests and keeps the pending packet queues.

    /** Plays the action of the given slot by the current entity against the given target. */
    public final void playSlotAction(int index, PlayerState player, byte b1) {
        if (player == null) return;
        currentEntity.facing = GuiUtil.directionBetween(currentEntity, player);
        Clock slot;
        byte[] act = (slot = (Clock) slots[index]).effects.bytes;
        short[] anim = slot.effects.ids;
        short[] snd  = slot.effects.secondValues;

        // The effect arrays are indexed by stage. [1] plays on the caster. [2] plays on the caster
        // when areaMode is 0 and on the target otherwise. [3] plays around the target for area
        // actions. An id of -1 means no effect, and nothing is added while
        // GameData.isEnabled((byte)2, (byte)5) is false.
        currentEntity.setAction((byte) 5);
        currentEntity.setState(act[1], currentEntity.facing);
        if (anim[1] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5))
            currentEntity.addEffect(anim[1], snd[1], currentEntity.effectLayer(0), 0, 0);

        if (slot.areaMode == 0) {
            if (anim[2] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5))
                currentEntity.addEffect(anim[2], snd[2], currentEntity.effectLayer(1), 0, 0);
        } else if (slot.areaRange > 0) {
            if (anim[3] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5))
                player.addEffect(anim[3], snd[3], currentEntity.effectLayer(1), 0, 0);
            // A positive range hands the spread to playAreaEffect. A non-zero areaMode with a
            // range of 0 or less falls to the single-target branch below.
            playAreaEffect(slot.areaMode, slot.areaRange, index, player);
        } else if (anim[2] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5)) {
            player.addEffect(anim[2], snd[2], currentEntity.effectLayer(1), 0, 0);
        }
    }

    /** Adds the slot's effect to every active entity within range of the target; mode selects the affected side. */
    private void playAreaEffect(byte mode, short range, int index, PlayerState player) {
        if (!GameConfig.isSlotEnabled((byte)2, (byte)5)) return;
        LookupTable effect = ((Clock) slots[index]).effects;
        Enumeration en1 = world.playerMap.elements();
        while (en1.hasMoreElements()) {
            PlayerState p3;
            if ((p3 = (PlayerState) en1.nextElement()).active &&
                    GuiUtil.isInCircle(p3.posX, p3.posY, player.posX, player.posY, range)) {
                player.addEffect(effect.ids[3], effect.secondValues[3], currentEntity.effectLayer(1), 0, 0);
                // Mode 1 reaches side-0 players only, mode 2 reaches side-1 players and enemies,
                // and mode 3 reaches everyone in range. Enemies are never affected in mode 1.
                if (mode == 1) {
                    if (p3.side == 0) p3.addEffect(effect.ids[2], effect.secondValues[2], currentEntity.effectLayer(1), 0, 0);
                } else if (mode == 2) {
                    if (p3.side == 1) p3.addEffect(effect.ids[2], effect.secondValues[2], currentEntity.effectLayer(1), 0, 0);
                } else if (mode == 3) {
                    p3.addEffect(effect.ids[2], effect.secondValues[2], currentEntity.effectLayer(1), 0, 0);
                }
            }
        }
        Enumeration en2 = world.npcMap.elements();
        while (en2.hasMoreElements()) {
            PlayerState p3;
            if (!GuiUtil.isInCircle((p3 = (PlayerState) en2.nextElement()).posX, p3.posY, player.posX, player.posY, range)) continue;
            if (!p3.active) continue;
            if (mode == 2) {
                if (p3.side == 1) p3.addEffect(effect.ids[2], effect.secondValues[2], currentEntity.effectLayer(1), 0, 0);
            } else if (mode == 3) {
                p3.addEffect(effect.ids[2], effect.secondValues[2], currentEntity.effectLayer(1), 0, 0);
            }
        }
    }

    /** Replays the current entity's action against the world's current target. */
    public final void refreshCurrent(int index) {
        // State 5 is the acting state this method enters below, so a replay never restarts an
        // action already running. State 1 with action 13 is also left alone.
        if (currentEntity.state == 5) return;
        if (currentEntity.state == 1 && currentEntity.action == 13) return;

        currentEntity.setState((byte) 0, currentEntity.facing);

        resetState();

        PlayerState player = world.findEntity(world.targetId, world.targetType);
        currentEntity.facing = GuiUtil.directionBetween(currentEntity, player);

        currentEntity.setAction((byte) 5);
        currentEntity.setState(cellKinds[1], currentEntity.facing);

        if (cellX[1] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5))
            currentEntity.addEffect(cellX[1], cellY[1], currentEntity.effectLayer(0), 0, 0);
        // find may return null, and then only the caster's effect is played.
        if (player != null && cellX[2] != -1 && GameConfig.isSlotEnabled((byte)2, (byte)5))
            player.addEffect(cellX[2], cellY[2], currentEntity.effectLayer(1), 0, 0);
    }

    public final void update(short s) {
        resetState();
    }

    public final void playMusicTrack() {
        if (GameConfig.scrollOffset >= 0) GameConfig.currentMenu.play(new StringBuffer().append("/mid/").append(GameConfig.scrollOffset).append(".mid").toString());
    }

    public final void startGame(short s) {
        if (currentEntity == null) return;
        // The world is loaded and set up before the entity is attached. The target is then set to
        // the entity itself, with kind 3.
        world.load(s);
        world.attach(currentEntity);
        currentEntity.setAction((byte) 0);
        currentEntity.setState((byte) 0, currentEntity.facing);
        world.active = true;
        world.targetType = 3;
        world.targetId = ((PlayerState) currentEntity).id;
        world.selection = null;
        GameConfig.scrollOffset = world.musicId;
        // The old track is stopped before the new world's track starts; a negative musicId plays
        // nothing.
        GameConfig.currentMenu.stop();
        playMusicTrack();
        resetTurnState();
        currentEntity.refresh();
    }

    public final void resetTurnState() {
        // idleMode 1 survives a turn reset; every other value returns to 0.
        if (currentEntity.idleMode != 1) currentEntity.idleMode = 0;
        currentEntity.stepCount = 0;
        currentEntity.actionQueue.removeAllElements();
    }


    public final boolean sendRequestState() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(253, writer.toByteArray());
    }

    public final boolean sendChoice(byte b1, byte b2) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        return connection.send(321, writer.toByteArray());
    }

    public final boolean sendSelection(byte b1) {
        // Unlike most senders here, this leaves the phase unchanged, so queued packets can keep
        // flushing.
        writer.reset();
        writer.write(b1);
        return connection.send(182, writer.toByteArray());
    }

    public final boolean sendCreateRoom() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(mark);
        writer.write(authText);
        return connection.send(184, writer.toByteArray());
    }

    private void readLoginReply() {
        setState(MODE_IDLE);
        mark = reader.readByte();
        // The server message is present only when mark is 1, and reads must follow the packet
        // order exactly.
        if (mark == 1) hintA = reader.readString();
        authText         = reader.readString();
        byte pass  = reader.readByte();
        // Status 0 shows the server's text and stops, and status 2 opens the next screen. Any
        // other status shows a fixed text and clears mark.
        if      (pass == 0) {queueText(reader.readString());return;}
        else if (pass == 2) {
            if (mark == 2) detailCount = 2;
            if (mark == 1) detailCount = 1;
            canvas.setState((byte) 10, true);canvas.setNext((byte) 119);statusLabelB = authText;
        } else { queueText(Strings.get((byte)1, 1196));mark = 0;}
    }


    private void readSignupReply() {
        // The first byte is not used.
        reader.readByte();
        byte result;
        if ((result = reader.readByte()) != 1) {
            queueText(reader.readString());
            return;
        }
        queueText(Strings.get((byte) 1, 1197));
    }


    private void readAuthChallenge() {
        pendingAction3  = reader.readByte();
        slotCounter     = reader.readInt();
        addOption(reader.readString(), 183);
    }

    public final boolean sendAuthKey(boolean z) {
        writer.reset();
        // Echoes back the phase and check value received in readAuthChallenge, followed by the
        // choice as 1 or 0.
        writer.write(pendingAction3);
        writer.write(slotCounter);
        if (z) {
            writer.write((byte)1);
        } else {
            writer.write((byte)0);
        }
        return connection.send(183, writer.toByteArray());
    }

    public final boolean sendPlayerAction(byte b1) {
        writer.reset();
        writer.write(b1);
        return connection.send(185, writer.toByteArray());
    }

    private void readChatMessage() {
        byte pass = reader.readByte();
        String s = reader.readString();
        if (pass == 0) {
            addOption(s, 185);
        } else {
            queueText(s);
        }
    }

    public final boolean sendInventoryChange(byte b1, int i1) {
        writer.reset();
        writer.write(b1);
        writer.write(i1);
        return connection.send(186, writer.toByteArray());
    }

    private void readGameEvent() {
        byte pass = reader.readByte();
        pendingId = reader.readInt();
        // This byte is skipped. Event types 1 and 2 offer an option tied to 666 or 667, type 5
        // shows the text, and other types are ignored, though pendingId is still updated.
        reader.readByte();
        String s = reader.readString();
        if (pass == 1) {
            addOption(s, 666);
        } else if (pass == 2) {
            addOption(s, 667);
        } else if (pass == 5) queueText(s);
    }


    public final boolean sendPurchase(int i1) {
        writer.reset();
        writer.write(i1);
        return connection.send(318, writer.toByteArray());
    }

    public final boolean sendMove() {
        writer.reset();
        writer.write(RecordCache.reportMode);
        // Mode 1 reports the time elapsed since startTime, mode 2 sends startTime itself and mode
        // 3 sends two values. Mode 0 sends the mode byte alone. The mode is reset afterwards, so
        // each report goes out at most once.
        if (RecordCache.reportMode == (byte)1) {
            writer.write(GuiUtil.currentTimeMillis() - canvas.startTime);
        } else if (RecordCache.reportMode == (byte)2) {
            writer.write(canvas.startTime);
        } else if (RecordCache.reportMode == (byte)3) {
            writer.write(canvas.resultValue);
            writer.write(RecordCache.reportValue);
        }
        RecordCache.reportMode = (byte)0;
        return connection.send(1, writer.toByteArray());
    }

    public final boolean sendLogin(boolean z) {
        // -1 marks the login as pending until the reply sets it to 0 or 1.
        subType = -1;
        writer.reset();
        writer.write(GameConfig.buildDate);
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameConfig.areaCode);
        if (z) {
            // z picks slots 4 and 5 instead of 2 and 1. Integer.parseInt throws
            // NumberFormatException when the chosen slot is not numeric.
            writer.write(Integer.parseInt(GameConfig.inputValues[4]));
            writer.write(GameConfig.inputValues[5]);
        } else {
            writer.write(Integer.parseInt(GameConfig.inputValues[2]));
            writer.write(GameConfig.inputValues[1]);
        }
        return connection.send(277, writer.toByteArray());
    }

    /** Reads a count followed by that many (byte, int) pairs. */
    private int[][] readIntPairs(ByteStream r) {
        short count;
        // The count is a signed short, and a negative count makes the allocation throw
        // NegativeArraySizeException. The first value of each pair is a byte widened to int, so
        // casting it back to byte later is exact.
        int[][] pairs = new int[count = r.readShort()][2];
        for (int i = 0; i < count; i++) {
            byte a4 = r.readByte();
            int c1 = r.readInt();
            pairs[i][0] = (int) a4;
            pairs[i][1] = c1;
        }
        return pairs;
    }
    private void applyPairs(int[][] pairs) {
        for (int i = 0; i < pairs.length; i++)
            RecordCache.invalidateEntry((byte) pairs[i][0], String.valueOf(pairs[i][1]), false);
    }
    private void loadPairs(int[][] pairs) {
        for (int i = 0; i < pairs.length; i++) {
            DataEntry entry;
            (entry = RecordCache.loadEntry((byte) pairs[i][0], String.valueOf(pairs[i][1]))).stampNow();
        }
    }

    private void readItemList2() {
        byte status;
        if ((status = reader.readByte()) == 1) {
            String name;
            RecordCache.updateVersion(name = reader.readString());
            byte result;
            // Results 1, 0 and -1 all mark the login successful. Any other value leaves subType as
            // it was, which is -1 after sendLogin.
            if ((result = reader.readByte()) == 1) {
                subType = 1;
            } else if (result == 0) {
                applyPairs(readIntPairs(reader));
                loadPairs(readIntPairs(reader));
                // The third list is read only to move the reader past it, so the update flag byte
                // below is read from the right place.
                readIntPairs(reader);
                subType = 1;
            } else if (result == -1) {
                RecordCache.reinitialize();
                subType = 1;
            }
            canvas.updateFlag = reader.readByte();
        } else {
            subType = 0;
            errorText2 = reader.readString();
        }
    }

    public final boolean sendLeaveRoom() {
        writer.reset();
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameConfig.areaCode);
        return connection.send(271, writer.toByteArray());
    }

    private void readRoomInfo() {
        byte status;
        if ((status = reader.readByte()) == 1) {
            GameConfig.inputValues[3] = "1";
            GameConfig.inputValues[4] = String.valueOf(reader.readInt());
            GameConfig.inputValues[5] = reader.readString();
            GameConfig.inputValues[6] = String.valueOf(reader.readInt());
            GameConfig.inputValues[7] = reader.readString();
            canvas.setState((byte) 31, true);
        } else {
            canvas.back();
        }
    }
    private void readRoomError() {
        setState(MODE_IDLE);
        addOption(reader.readString(), 278);
    }

    /** Queues a registration request (packet 273) built from the given form fields. */
    public final void queueRegistration(String[] ss) {
        ByteStream packet;
        (packet = new ByteStream()).reset();
        packet.write(ss[0]);
        packet.write(ss[1]);
        packet.write(ss[2]);
        packet.write(ss[3]);
        packet.write(ss[4]);
        // Byte.parseByte throws NumberFormatException unless ss[5] is a number in -128..127. ss
        // must hold at least seven fields.
        packet.write(Byte.parseByte(ss[5]));
        packet.write(ss[6]);
        packet.write(Wait.registerCount);
        // The previous name is written only when registerCount is non-zero, so the first
        // registration packet has one field fewer.
        if (Wait.registerCount != 0) packet.write(Wait.lastName);
        lastLoginName = ss[0];
        lastLoginPass = ss[1];
        lastLoginHost           = ss[2];
        queuePacket(273, packet.toByteArray());
    }

    private void readRegisterReply() {
        setState(MODE_WAIT);
        byte status;
        if ((status = reader.readByte()) == 1) {
            Wait.registerCount++;
            // Capped at 127, the largest value a Java byte holds.
            if (Wait.registerCount > 127) Wait.registerCount = 127;
            Wait.lastName         = lastLoginName;
            phase2        = FLAG_ZERO;
            currentEntity.displayName   = lastLoginHost;
            GameConfig.inputValues[3] = "0";
            GameConfig.inputValues[0] = lastLoginName;
            GameConfig.inputValues[1] = lastLoginPass;
            // Slot 4 is copied into slot 2 before slot 4 is cleared below. Reversing that order
            // would copy an empty string.
            GameConfig.inputValues[2] = GameConfig.inputValues[4];
            GameConfig.isLoggedIn = false;
            GameConfig.inputValues[6] = "";
            GameConfig.inputValues[5] = "";
            GameConfig.inputValues[4] = "";
            RecordCache.resetCache();
            Wait.registered = true;
            displayText        = Strings.get((byte)1, 1198);
        } else {
            phase2 = FLAG_ONE;
            // Statuses -1 to -9 map to fixed texts. Any other failure status is followed by
            // message text in the packet, which is read only in that case.
            if      (status == -1) displayText = Strings.get((byte)1, 1199);
            else if (status == -2) displayText = Strings.get((byte)1, 1200);
            else if (status == -3) displayText = Strings.get((byte)1, 1201);
            else if (status == -4) displayText = Strings.get((byte)1, 1202);
            else if (status == -5) displayText = Strings.get((byte)1, 1203);
            else if (status == -6) displayText = Strings.get((byte)1, 1204);
            else if (status == -7) displayText = Strings.get((byte)1, 1205);
            else if (status == -8) displayText = Strings.get((byte)1, 1206);
            else if (status == -9) displayText = Strings.get((byte)1, 1207);
            else                   displayText = reader.readString();
            canvas.messageMode = 1;
            lastLoginName = "";
        }
    }

    public final boolean sendNextGroup() {
        writer.reset();
        // Group indices cycle through 0, 1 and 2; from 2 the next is (2+1) % 3 = 0.
        writer.write((byte)((GameScreen.groupIndex+1) % 3));
        queueText(new StringBuffer().append(Strings.get((byte)1, 1208)).append(groupNames[(GameScreen.groupIndex+1) % 3])
                .append(Strings.get((byte)1, 1209)).toString());
        return connection.send(268, writer.toByteArray());
    }

    private void readGroupIndex() {
        GameScreen.groupIndex = reader.readByte();
        // Only indices below 3 name a group; other values show nothing.
        if (GameScreen.groupIndex < 3) queueText(groupNames[GameScreen.groupIndex]);
    }

    public final boolean setSlotValue(byte b1, byte b2) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        baseX = b1;
        baseY = b2;
        return connection.send(3, writer.toByteArray());
    }

    public final boolean sendTradeOffer(boolean z) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(z);
        writer.write(MidiPlayer.lastId);
        return connection.send(217, writer.toByteArray());
    }

    public final boolean sendReady() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(249, writer.toByteArray());
    }

    public final void readItemIdNames() {
        byte status = reader.readByte();
        // The list is cleared before the status is checked, so a failed reply leaves it empty.
        itemList.removeAllElements();
        if (status == 1) {
            setState(MODE_WAIT);
            // The count is read as unsigned, so a reply holds 0 to 255 items.
            int count = reader.readByte() & 0xFF;
            for (int i = 0; i < count; i++) {
                String[] ss;
                (ss = new String[2])[0] = String.valueOf(reader.readShort());
                ss[1] = reader.readString();
                itemList.addElement(ss);
            }
        } else {
            setState(MODE_IDLE);
            queueText(Strings.get((byte)1, 1213));
        }
    }

    public final boolean sendSlotChange(short s, int i1) {
        setState(MODE_SEND);
        selectedIndex = i1;
        writer.reset();
        writer.write(s);
        return connection.send(250, writer.toByteArray());
    }

    /** Removes the pending item from the list once the server confirms it. */
    public final void readRemoveReply() {
        setState(MODE_IDLE);
        byte status;
        if ((status = reader.readByte()) == 1) {
            // When the selection is on the last row, it moves up one so it stays in range after
            // the removal; with a single item it is clamped to 0. The element removed is the one
            // recorded by sendSlotChange, not the screen selection.
            if (GameScreen.selectedIndex == itemList.size() - 1) {
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < 0) GameScreen.selectedIndex = 0;
            }
            canvas.redraw();
            itemList.removeElementAt(selectedIndex);
        }
    }

    public final boolean sendUseItem(short s) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(s);
        return connection.send(15, writer.toByteArray());
    }

    public final void readItemInfo() {
        setState(MODE_IDLE);
        byte status;
        if ((status = reader.readByte()) == 1) {
            infoLines2      = new String[4];
            // Entries 0 and 3 come first in the packet, and entries 1 and 2 are filled from the
            // fields that follow.
            infoLines2[0] = reader.readString();
            infoLines2[3] = reader.readString();
            byte kindValue = reader.readByte();
            // -1 means no kind and shows a fixed text; other values index ColorTable.names.
            infoLines2[1] = kindValue == -1 ? Strings.get((byte)1, 1214) : ColorTable.names[kindValue];
            infoLines2[2] = new StringBuffer().append(Strings.get((byte)1, 1215))
                    .append(reader.readUnsignedShort()).append("--").append(reader.readUnsignedShort()).toString();
            ready = true;
        } else {
            queueText(Strings.get((byte)1, 1216));
        }
    }

    public final boolean sendHeartbeat() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(39, writer.toByteArray());
    }

    public final void sendPendingEntries() {
        int size;
        // Nothing is sent for an empty list. The list is cleared after sending, whatever the send
        // returned.
        if ((size = labelList.size()) == 0) return;
        sendItemList(labelList);
        labelList.removeAllElements();
    }

    public final boolean sendItemList(Vector vector) {
        writer.reset();
        int size = vector.size();
        // The count goes out as one byte and each key as a short. The key string is parsed as an
        // int and only its low 16 bits are kept, and a non-numeric key throws
        // NumberFormatException.
        writer.write((byte)size);
        for (int i = 0; i < size; i++) {
            DataEntry entry = (DataEntry)vector.elementAt(i);
            writer.write(entry.type());
            writer.write((short) Integer.parseInt(entry.dataId));
        }
        return connection.send(11, writer.toByteArray());
    }

    public final boolean sendSearch() {
        writer.reset();
        counter3 = 100;
        loadMessage         = Strings.get((byte)1, 1217);
        return connection.send(10, writer.toByteArray());
    }

    public final boolean sendLeave(byte b1) {
        // The world is cleared before the leave request goes out, and counter3 drops to 0;
        // sendSearch sets it to 100.
        world.clear();
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        counter3 = 0;
        return connection.send(45, writer.toByteArray());
    }

    public final boolean sendLoginCredentials(String s1, String s2, String s3) {
        mode3 = 0;
        writer.reset();
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameConfig.areaCode);
        // s1 and s3 must be numeric strings, or Integer.parseInt throws.
        writer.write(Integer.parseInt(s1));
        writer.write(s2);
        writer.write(Integer.parseInt(s3));
        RecordCache.reportMode    = (byte)0;
        Blit.pending = 0;
        return connection.send(6, writer.toByteArray());
    }

    /** Sends the entity's tile position packed into three bytes, then its facing and action in one byte. */
    public final boolean isLocalUnit(GameState state) {
        writer.reset();
        int i1 = BattleContext.tileX(state.posX);
        int j1 = BattleContext.tileY(((PlayerState) state).posY);
        // Tile coordinates are packed as 12 bits each. This byte holds bits 8-11 of x in its low
        // nibble and bits 8-11 of y in its high nibble, and the next two bytes hold the low 8
        // bits. For x = 0x345 and y = 0x678 the bytes are 0x63, 0x45, 0x78; bits above 11 are
        // dropped.
        writer.write((byte)((i1 & 0xF00) >> 8 | (j1 & 0xF00) >> 4));
        writer.write((byte)(i1 & 0xFF));
        writer.write((byte)(j1 & 0xFF));
        int i2;
        // Facing takes the top three bits. With attrFlags set, bit 4 is raised as a flag and the
        // action is OR-ed in unmasked; otherwise the action is masked to four bits and bit 4 stays
        // clear. Facing 3 and action 2 give 0x72 with the flag and 0x62 without.
        if (attrFlags != 0) {
            i2 = state.facing << 5 & 0xE0 | (state.action | 0x10);
        } else {
            i2 = state.facing << 5 & 0xE0 | state.action & 0xF;
        }
        writer.write((byte)i2);
        // The timestamp is masked to 31 bits so the written int is never negative. It is present
        // only when attrFlags is set, so the packet length differs between the two modes.
        if (attrFlags != 0) writer.write((int)(GuiUtil.currentTimeMillis() & 0x7FFFFFFFL));
        return connection.send(133, writer.toByteArray());
    }

    /** Sends the oldest queued packet. */
    private boolean flushNextPacket() {
        int[] header;
        byte[] body;
        // Headers and bodies are parallel queues, and element 0 of each belongs to the same
        // packet, so every add and remove must touch both. Vector.elementAt throws on an empty
        // queue; flushIfReady checks for that before calling.
        header = (int[]) pendingLengths.elementAt(0);
        body = (byte[]) pendingPackets.elementAt(0);
        pendingLengths.removeElementAt(0);
        pendingPackets.removeElementAt(0);
        if (header[1] == 1) setState(MODE_SEND);
        return connection.send(header[0], body);
    }

    /** Queues a packet; some packet ids switch to MODE_SEND when they are sent. */
    public final void queuePacket(int i1, byte[] data) {
        int[] header;
        (header = new int[2])[0] = i1;
        header[1] = 0;
        // These ids put the protocol into MODE_SEND when flushed. flushIfReady sends only in
        // MODE_IDLE, so such a packet holds back the rest of the queue until the phase returns to
        // idle. Other ids leave the phase unchanged, so the next flush can go straight out.
        if (i1 == 211 || i1 == 254 || i1 == 229 || i1 == 273 || i1 == 46 || i1 == 302 || i1 == 306) header[1] = 1;
        pendingLengths.addElement(header);
        pendingPackets.addElement(data);
    }

    public final void queuePacketWithArg(int i1, byte[] data, int i2) {
        int[] header;
        (header = new int[2])[0] = i1;
        // Only a value of 1 switches to MODE_SEND on flush; any other value leaves the phase as it
        // is.
        header[1] = i2;
        pendingLengths.addElement(header);
        pendingPackets.addElement(data);
    }

    private void flushIfReady() {
        // Sends at most one packet per call, and none while the phase is not idle.
        if (phase == MODE_IDLE && pendingPackets.size() > 0 && pendingLengths.size() > 0) flushNextPacket();
    }

    /*
     * Client side of the game protocol: builds and sends request packets to the server,
     * handles outfit, item and action-result updates, and keeps item slot and target state.
     */

    /**
     * Sends a named request of the given mode through the packet queue. The name and time are
     * recorded before the mode is checked, so an unknown mode still blocks the same name for ten
     * seconds and returns false without sending. A null name throws.
     */
    public final boolean createEntry(byte mode, String name, String text, int value) {
        // The same name is not sent again within ten seconds
        if (name.equals(this.lastName) && GuiUtil.currentTimeMillis() - this.lastSendTime < 10000L) {
            queueText(Strings.get((byte) 1, 1218));
            return false;
        } else {
            this.lastSendTime = GuiUtil.currentTimeMillis();
            this.lastName = name;
            ByteStream packet;
            (packet = new ByteStream()).reset();
            switch (mode) {
                case 1:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(text);
                    packet.write(value);
                    packet.write(name);
                    break;
                // Modes 2 to 5 share one layout: mode, own kind, name.
                case 2:
                case 3:
                case 4:
                case 5:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(name);
                    break;
                // Mode 6 adds the world's current target kind and id after the name.
                case 6:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(name);
                    packet.write(this.world.targetType);
                    packet.write(this.world.targetId);
                    break;
                default:
                    return false;
            }
            this.queuePacket(160, packet.toByteArray());
            return true;
        }
    }

    /**
     * Encodes the flag inverted: true is sent as 0 and false as 1. This sends at once on the
     * shared writer; sendToggleTextNow builds the same body and queues it instead.
     */
    public final boolean sendToggleText(boolean flag, String text) {
        this.writer.reset();
        if (flag) {
            this.writer.write((byte) 0);
        } else {
            this.writer.write((byte) 1);
        }

        this.writer.write(text);
        this.queueText(Strings.get((byte) 1, 1219));
        return this.connection.send(48, this.writer.toByteArray());
    }

    /**
     * Builds into its own PacketReader rather than the shared writer, then queues the request
     * under the same opcode as sendToggleText.
     */
    public final void sendToggleTextNow(boolean flag, String text) {
        ByteStream packet;
        (packet = new ByteStream()).reset();
        if (flag) {
            packet.write((byte) 0);
        } else {
            packet.write((byte) 1);
        }
        packet.write(text);
        this.queueText(Strings.get((byte) 1, 1219));
        this.queuePacket(48, packet.toByteArray());
    }

    public final boolean sendStatusPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(46, this.writer.toByteArray());
    }

    /**
     * Same inverted flag encoding as sendToggleText, but on opcode 50 with a different notice.
     */
    public final boolean sendLevelText(boolean flag, String text) {
        this.writer.reset();
        if (flag) {
            this.writer.write((byte) 0);
        } else {
            this.writer.write((byte) 1);
        }

        this.writer.write(text);
        this.queueText(Strings.get((byte) 1, 1220));
        return this.connection.send(50, this.writer.toByteArray());
    }

    /**
     * Queued counterpart of sendLevelText. It uses its own PacketReader, not the shared writer.
     */
    public final void sendLevelTextNow(boolean flag, String text) {
        ByteStream packet;
        (packet = new ByteStream()).reset();
        if (flag) {
            packet.write((byte) 0);
        } else {
            packet.write((byte) 1);
        }
        packet.write(text);
        this.queueText(Strings.get((byte) 1, 1220));
        this.queuePacket(50, packet.toByteArray());
    }

    public final boolean sendFlagPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(49, this.writer.toByteArray());
    }

    /**
     * Counts slots whose id or kind differs between slots and altSlots, skipping slots whose kind
     * is -2. sendSlotDelta writes this as its record count and must use the same test, or the
     * count and the records will disagree. With 38 slots the total always fits in a byte.
     */
    public final byte countChangedSlots() {
        byte count = 0;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2 && (((Slot) this.slots[i]).id != ((Slot) this.altSlots[i]).id || ((Slot) this.slots[i]).kind != ((Slot) this.altSlots[i]).kind)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * True if any slot not of kind -2 holds, in altSlots, kind 0 and an id equal to the entity's
     * first profile field. That field must parse as an int, or parseInt throws
     * NumberFormatException.
     */
    public final boolean hasMatchingSlot() {
        boolean found = false;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2 && ((Slot) this.altSlots[i]).id == Integer.parseInt(this.currentEntity.equipped[0].name) && ((Slot) this.altSlots[i]).kind == 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Layout: the count byte, then for each changed slot its index byte, the new kind byte and the
     * new id. The new values are read from altSlots.
     */
    public final boolean sendSlotDelta() {
        this.setState(MODE_SEND);
        this.writer.reset();
        byte changed = this.countChangedSlots();
        this.writer.write(changed);

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2
                    && (((Slot) this.slots[i]).id != ((Slot) this.altSlots[i]).id || ((Slot) this.slots[i]).kind != ((Slot) this.altSlots[i]).kind)) {
                this.writer.write((byte) i);
                this.writer.write((byte) ((Slot) this.altSlots[i]).kind);
                this.writer.write(((Slot) this.altSlots[i]).id);
            }
        }

        return this.connection.send(34, this.writer.toByteArray());
    }

    public final boolean sendValue(short value) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(value);
        return this.connection.send(128, this.writer.toByteArray());
    }

    /**
     * Same opcode as sendScorePair, with the second value fixed at 0. lastValue keeps the sent
     * score as text.
     */
    public final boolean sendScore(short score) {
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(score);
        this.writer.write((short) 0);
        this.lastValue = String.valueOf(score);
        return this.connection.send(129, this.writer.toByteArray());
    }

    public final boolean sendScorePair(short first, short second) {
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.lastValue = String.valueOf(first);
        return this.connection.send(129, this.writer.toByteArray());
    }

    /**
     * The wire order is the reverse of the parameter order: second is written before first.
     */
    public final boolean sendPositionPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(second);
        this.writer.write(first);
        return this.connection.send(24, this.writer.toByteArray());
    }

    /**
     * The four values are kept with a permuted mapping: first goes to dataD, second to dataC,
     * third to dataA and fourth to dataB.
     */
    public final boolean sendPlacement(byte first, byte second, byte third, byte fourth) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.writer.write(third);
        this.writer.write(fourth);
        this.dataA = third;
        this.dataC = second;
        this.dataB = fourth;
        this.dataD = first;
        return this.connection.send(263, this.writer.toByteArray());
    }

    /**
     * The selection is kept in the static pendingSelection so that handleActionResult can name it
     * when the reply arrives.
     */
    public final boolean sendSelectAction(byte select, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(select);
        this.writer.write(second);
        pendingSelection = select;
        return this.connection.send(265, this.writer.toByteArray());
    }

    /**
     * Reads the reply to sendSelectAction. The read order must match the server layout: result
     * byte, then on success a sub-result byte, and a long only when the sub-result is 0.
     */
    public final void handleActionResult() {
        this.setState(MODE_IDLE);
        byte result;
        if ((result = this.reader.readByte()) == 1) {
            byte subResult;
            if ((subResult = this.reader.readByte()) == 0) {
                // The notice shows the time elapsed since the previous stamp, and this stamp then
                // becomes the new base.
                long stamp = this.reader.readLong();
                this.queueText(new StringBuffer().append(Strings.get((byte) 1, 1424)).append(GuiUtil.formatSeconds((int) (stamp - this.currentEntity.lastTimestamp))).toString());
                this.currentEntity.lastTimestamp = stamp;
            } else {
                // Only this branch clears pendingSelection back to -1.
                GameScreen.confirmPending = true;
                this.canvas.setDialogState(pendingSelection);
                pendingSelection = -1;
            }
        } else if (result == -1) {
            this.queueText(Strings.get((byte) 1, 1221));
        } else {
            // Any result other than 1 or -1 names the pending colour, so pendingSelection must
            // still hold the value sent.
            this.queueText(new StringBuffer().append(Strings.get((byte) 1, 1222)).append(ColorTable.names[pendingSelection]).append(Strings.get((byte) 1, 1223)).toString());
        }
    }

    /**
     * Applies one outfit slot change, then rebuilds the image cache for all eight entries.
     * outfitState ends as the state of the last active entry, or -1 when none is active.
     */
    public final void handleOutfitUpdate() {
        this.outfitState = -1;
        byte slot = this.reader.readByte();
        byte value = this.reader.readByte();
        // Maps the server's slot number to the outfit image index
        int[] order = new int[]{0, 2, 3, 6, 7, 1, 4, 5};
        this.buffer2[order[slot]] = value;

        for (int i = 0; i < this.buffer2.length; ++i) {
            // Value 1 loads the "y" image and value 2 loads the plain image. Each image is loaded
            // only once while it stays cached.
            if (this.buffer2[i] == 1) {
                if (GameConfig.blueNumImages[i] == null) {
                    GameConfig.blueNumImages[i] = GuiUtil.loadImage(new StringBuffer().append("/ui/outfit").append(i).append("y.png").toString());
                }

                this.outfitState = 1;
            } else if (this.buffer2[i] == 2) {
                if (GameConfig.redNumImages[i] == null) {
                    GameConfig.redNumImages[i] = GuiUtil.loadImage(new StringBuffer().append("/ui/outfit").append(i).append(".png").toString());
                }

                this.outfitState = 2;
            } else {
                // Any other value drops both cached images for that entry.
                GameConfig.redNumImages[i] = null;
                GameConfig.blueNumImages[i] = null;
            }
        }

        if (this.outfitState != -1) {
            // The shared bar image is kept only while at least one entry is active.
            if (GameConfig.reservedImage == null) {
                GameConfig.reservedImage = GuiUtil.loadImage("/ui/b_full.png");
            }
        } else {
            GameConfig.reservedImage = null;
        }
    }

    /**
     * All three fields are read before the lookup, so an unknown entity still consumes its bytes.
     */
    public final void handleItemUpdate() {
        byte slot = this.reader.readByte();
        int id = this.reader.readInt();
        byte value = this.reader.readByte();
        PlayerState entity;
        if ((entity = this.world.findEntity(id, slot)) != null) {
            entity.status = value;
        }
    }

    /**
     * Layout: server id, own kind, extra, action argument, a length byte, then the bytes.
     * actionArg is kept for handleConfirm. An array longer than 127 wraps the length negative, and
     * then no bytes are written.
     */
    public final boolean sendOutfitBytes(byte actionArg, byte[] bytes, byte extra) {
        this.setState(MODE_SEND);
        this.actionParam = actionArg;
        this.writer.reset();
        this.writer.write(((BattleContext) this.world).serverId);
        this.writer.write(((PlayerState) this.currentEntity).kind);
        this.writer.write(extra);
        this.writer.write(actionArg);
        byte len = (byte) bytes.length;
        this.writer.write(len);

        for (int i = 0; i < len; ++i) {
            this.writer.write(bytes[i]);
        }

        return this.connection.send(38, this.writer.toByteArray());
    }

    /**
     * Handles the reply to sendOutfitBytes. It leaves the state at MODE_WAIT, not MODE_IDLE.
     */
    private void handleOutfitReply() {
        this.setState(MODE_WAIT);
        byte status;
        if ((status = this.reader.readByte()) == 1) {
            byte subStatus;
            if ((subStatus = this.reader.readByte()) != 1) {
                // Each returned id is applied to the item group named by the actionParam saved
                // when the request was sent.
                byte count = this.reader.readByte();
                for (byte j = 0; j < count; ++j) {
                    byte id = this.reader.readByte();
                    this.buffer.removeItem(this.actionParam, id);
                }
                this.canvas.handleCancel2();
            } else {
                // A sub-status of 1 only changes the screen's sub-mode, and only in states 70 and
                // 3.
                byte hover = canvas.state;
                if (hover == 70) {
                    this.canvas.subMode = 1;
                } else if (this.canvas.state == 3) {
                    this.canvas.subMode = 1;
                }
            }
        } else {
            // On failure the server sends the text to show as a string after the status byte.
            this.canvas.handleCancel2();
            this.queueText(this.reader.readString());
        }
    }

    /**
     * Leaving target mode also resets the turn state before the position, direction and value go
     * out.
     */
    private boolean sendLevelCheck(short p) {
        this.setTargetMode(false);
        this.writer.reset();
        this.writer.write(this.currentEntity.posX);
        this.writer.write(this.currentEntity.posY);
        this.writer.write(this.currentEntity.facing);
        this.writer.write(p);
        return this.connection.send(143, this.writer.toByteArray());
    }

    /**
     * Layout: target id and kind, the target's position (0,0 when it is not found), own position
     * and direction, a short skill id and aim point, then a move-flags byte.
     */
    private boolean sendRequestWithItem(int index, int id, byte kind) {
        this.setTargetMode(false);
        this.writer.reset();
        this.writer.write(id);
        this.writer.write(kind);
        PlayerState client;
        if ((client = this.world.findEntity(id, kind)) != null) {
            this.writer.write(client.x);
            this.writer.write(client.y);
        } else {
            this.writer.write((short) 0);
            this.writer.write((short) 0);
        }

        this.writer.write(this.currentEntity.posX);
        this.writer.write(this.currentEntity.posY);
        this.writer.write(this.currentEntity.facing);
        // Index -1 uses the clock entry aimed at the entity's own cell. Any other index uses that
        // slot with the point chosen by applyTargetState.
        if (index == -1) {
            this.writer.write((short) ((Slot) this.clock).id);
            this.writer.write(this.currentEntity.x);
            this.writer.write(((PlayerState) this.currentEntity).y);
        } else {
            this.writer.write((short) ((Slot) this.slots[index]).id);
            this.writer.write(this.chosenX);
            this.writer.write(this.chosenY);
        }

        // From game mode 8 up the flags byte is always -1. Below that only the low 8 bits of
        // moveFlags are sent.
        if (RecordCache.gameMode >= 8) {
            this.writer.write((byte) -1);
        } else {
            this.writer.write((byte) (this.currentEntity.moveFlags & 255));
        }

        return this.connection.send(136, this.writer.toByteArray());
    }

    /**
     * Picks the aim point for the skill in the given slot and stores it in chosenX and chosenY. It
     * returns false only when a reach check fails. The slot entry must be a Clock.
     */
    private boolean applyTargetState(int index, PlayerState entity) {
        boolean ok = true;
        Clock entry;
        byte levelValue;
        int areaValue;
        // A stored target takes the remembered level and area, otherwise the world's current target
        if ((entry = (Clock) this.slots[index]).storedTarget > 0) {
            levelValue = this.level;
            areaValue = this.areaId;
        } else {
            levelValue = this.world.targetType;
            areaValue = this.world.targetId;
        }

        // With no movement and no item use, the aim point is the entity's own cell.
        if (entry.moveType == 0 && entry.itemUse == 0) {
            this.chosenX = this.currentEntity.x;
            this.chosenY = ((PlayerState) this.currentEntity).y;
        }

        // An attached item action is sent before the aim point is set to the own cell.
        if (entry.itemUse == 1) {
            this.sendItemAction(entry.actionType, entry.actionSubKind, entry.actionIndex);
            this.chosenX = this.currentEntity.x;
            this.chosenY = ((PlayerState) this.currentEntity).y;
        }

        if (entry.moveType == 1) {
            if (entry.targetType != 0 && entry.targetType != 1) {
                if (entry.targetType == 1) {
                    if (entry.aimType != 0 && entry.aimType != 1 && entry.aimType != 2) {
                        if (entry.aimType == 3) {
                        }
                    }
                } else if (entry.targetType == 2) {
                    // Target type 2 aims at the first waypoint of the path and records it as
                    // targetPoint.
                    if (entry.aimType == 0) {
                        PlayerState client = this.world.findEntity(areaValue, levelValue);
                        short[][] points = this.currentEntity.findPath(client.x, client.y, true);
                        this.chosenX = points[0][0];
                        this.chosenY = points[0][1];
                        this.currentEntity.targetPoint = points[0];
                    } else if (entry.aimType == 1) {
                        short[] pair = this.computeOffsetCoords(this.currentEntity, entry.distance);
                        short[][] points2 = this.currentEntity.findPath(pair[0], pair[1], true);
                        this.chosenX = points2[0][0];
                        this.chosenY = points2[0][1];
                        this.currentEntity.targetPoint = points2[0];
                    }
                }
            } else {
                if (entry.aimType == 0) {
                    // The own cell stays the aim point unless the target exists and can be
                    // reached. In that case the path is stored, the entity turns toward the
                    // target, and the path's end becomes the aim point.
                    PlayerState target = this.world.findEntity(areaValue, levelValue);
                    this.chosenX = this.currentEntity.x;
                    this.chosenY = ((PlayerState) this.currentEntity).y;
                    // A target that is not found leaves ok true. Only an unreachable target makes
                    // it false.
                    if (target != null && (ok = this.currentEntity.canReach((int) target.x, (int) target.y))) {
                        short[][] points = this.currentEntity.findPath(target.x, target.y, false);
                        this.currentEntity.path = points;
                        this.currentEntity.facing = GuiUtil.directionBetween(this.currentEntity, target);
                        this.chosenX = points[points.length - 1][0];
                        this.chosenY = points[points.length - 1][1];
                    }
                } else if (entry.aimType == 1) {
                    // Aims at the cell the skill's distance ahead of the entity, if it can be
                    // reached.
                    short[] pair = this.computeOffsetCoords(this.currentEntity, entry.distance);
                    this.chosenX = this.currentEntity.x;
                    this.chosenY = ((PlayerState) this.currentEntity).y;
                    if (ok = this.currentEntity.canReach((int) pair[0], (int) pair[1])) {
                        short[][] points2 = this.currentEntity.findPath(pair[0], pair[1], false);
                        this.currentEntity.path = points2;
                        this.chosenX = points2[points2.length - 1][0];
                        this.chosenY = points2[points2.length - 1][1];
                    }
                }

                this.playSlotAction(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
            }

            this.playSlotAction(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
        } else {
            this.playSlotAction(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
        }

        return ok;
    }

    // The point the given distance away from the entity in the direction it faces
    final short[] computeOffsetCoords(PlayerState entity, short distance) {
        short[] coords = new short[2];
        if (entity.facing == PlayerState.DIR_UP) {
            coords[1] = (short) (entity.y - distance);
            coords[0] = entity.x;
        } else if (entity.facing == PlayerState.DIR_DOWN) {
            coords[1] = (short) (entity.y + distance);
            coords[0] = entity.x;
        } else if (entity.facing == PlayerState.DIR_LEFT) {
            coords[0] = (short) (entity.x - distance);
            coords[1] = entity.y;
        } else if (entity.facing == PlayerState.DIR_RIGHT) {
            coords[0] = (short) (entity.x + distance);
            coords[1] = entity.y;
        }

        return coords;
    }

    public final boolean sendInteract(byte type, byte arg) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(type);
        this.writer.write(arg);
        return this.connection.send(40, this.writer.toByteArray());
    }

    /**
     * Mode -1 sends without entering MODE_SEND. id2 is cut to a short, and the world's room id
     * follows it.
     */
    public final boolean sendChannelSelect(byte mode, int id2) {
        if (mode != -1) {
            this.setState(MODE_SEND);
        }

        this.dualUnitState = mode;
        this.writer.reset();
        this.writer.write(mode);
        this.writer.write((short) id2);
        this.writer.write(this.world.roomId);
        return this.connection.send(131, this.writer.toByteArray());
    }

    public final boolean sendRefresh2() {
        this.setState(MODE_SEND);
        this.writer.reset();
        return this.connection.send(218, this.writer.toByteArray());
    }

    /**
     * Types 0 to 4 each read their own item group in the buffer. The result is null when the index
     * is not below that group's count, when the entry is null, or when the type is anything else.
     */
    private Equipment findItemDef(byte type, byte index) {
        Equipment item = null;
        if (type == 0) {
            if (index < this.buffer.baseCount && this.buffer.items[index] != null) {
                item = this.buffer.items[index];
            }
        } else if (type == 1) {
            if (index < this.buffer.basicCapacity && this.buffer.basics[index] != null) {
                item = this.buffer.basics[index];
            }
        } else if (type == 4) {
            if (index < this.buffer.potionCapacity && this.buffer.potions[index] != null) {
                item = this.buffer.potions[index];
            }
        } else if (type == 3) {
            if (index < this.buffer.scrollCapacity && this.buffer.scrolls[index] != null) {
                item = this.buffer.scrolls[index];
            }
        } else if (type == 2 && index < this.buffer.skillCapacity && this.buffer.skills[index] != null) {
            item = this.buffer.skills[index];
        }

        return item;
    }

    public final boolean sendItemAction(byte type, byte subKind, int index) {
        return this.sendItemActionExt(type, subKind, index, 0);
    }

    /**
     * Types 0, 1, 2, 3, 7 and 8 set confirmed. Types 0 to 3, and type 8 when its item exists,
     * cache the item's name, price and drawing fields for later display.
     */
    public final boolean sendItemActionExt(byte type, byte subKind, int index, int mode) {
        this.confirmed = false;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        // Action type in the low four bits, mode above them
        this.writer.write((byte) (type + (mode << 4)));
        this.actionKind = subKind;
        if (type == 0) {
            this.confirmed = true;
            this.writer.write(subKind);
            this.writer.write((byte) index);
            Equipment item = this.findItemDef(subKind, (byte) index);
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 1) {
            this.confirmed = true;
            this.writer.write((byte) index);
            Equipment item = this.currentEntity.equipped[(byte) index];
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 2) {
            this.confirmed = true;
            this.writer.write((byte) index);
            Equipment item = this.entries[(byte) index];
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 3) {
            this.confirmed = true;
            // Type 3 always reports action kind 2.
            this.actionKind = 2;
            this.writer.write(subKind);
            this.writer.write((byte) index);
            this.itemName = this.barItems[index].name;
            this.itemPrice = this.barItems[index].cost;
            this.baseIndex = this.barItems[index].baseIndex;
            this.centered = this.barItems[index].centered;
            this.baseSize = this.barItems[index].baseSize;
        } else if (type == 4) {
            // Types 4, 5 and 7 send the index as a full int, not a byte.
            this.actionKind = subKind;
            this.writer.write(subKind);
            this.writer.write(index);
        } else if (type == 5) {
            this.writer.write(index);
        } else if (type == 6) {
            // Type 6 writes the index before the sub-kind, the reverse of the other types.
            this.writer.write(index);
            this.writer.write(subKind);
        } else if (type == 7) {
            this.confirmed = true;
            this.actionKind = 0;
            this.writer.write(subKind);
            this.writer.write(index);
        } else if (type == 8) {
            this.confirmed = true;
            Equipment item = null;
            if (subKind == 0) {
                // A sub-kind other than 0 or 1 leaves item null, so nothing is cached but the
                // request is still sent. For a found item, actionKind becomes its rank.
                item = this.map.primaryItems[index];
            } else if (subKind == 1) {
                item = this.map.secondaryItems[index];
            }

            if (item != null) {
                this.actionKind = item.rank;
                this.itemName = item.getNameWithBonus();
                this.itemPrice = item.value;
                this.baseIndex = item.baseIndex;
                this.centered = item.centered;
                this.baseSize = item.baseSize;
            }

            this.writer.write(subKind);
            this.writer.write((byte) index);
        }

        return this.connection.send(43, this.writer.toByteArray());
    }

    /**
     * Shares opcode 43 with sendItemActionExt, using header 9 with mode 0, followed by the
     * sub-kind, index and amount.
     */
    public final boolean sendItemIndexed(byte subKind, int index, int amount) {
        this.confirmed = true;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.actionKind = subKind;
        this.writer.write((byte) 9);
        this.writer.write(subKind);
        this.writer.write(index);
        this.writer.write(amount);
        return this.connection.send(43, this.writer.toByteArray());
    }

    public final boolean sendPointPair(int first, int second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(223, this.writer.toByteArray());
    }

    /**
     * Uses header 4 like sendItemActionExt, but sends the item's rank and price directly and marks
     * ready.
     */
    public final boolean sendItemSelect(Equipment item) {
        this.confirmed = false;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write((byte) 4);
        this.writer.write(item.rank);
        this.writer.write(item.cost);
        this.actionKind = item.rank;
        this.itemName = item.getNameWithBonus();
        this.itemPrice = item.value;
        this.baseIndex = item.baseIndex;
        this.centered = item.centered;
        this.baseSize = item.baseSize;
        this.ready = true;
        return this.connection.send(43, this.writer.toByteArray());
    }

    /**
     * Only switching off resets the turn state.
     */
    public final void setTargetMode(boolean flag) {
        if (flag) {
            this.currentEntity.targetMode = 1;
        } else {
            this.currentEntity.targetMode = 0;
            this.resetTurnState();
        }
    }

    /**
     * Drops target mode and returns the entity to action 0 with animation 0, facing its current
     * way, before sending. The id is kept in currentId2.
     */
    public final boolean sendSelectIndex2(int id) {
        this.setTargetMode(false);
        this.currentEntity.setAction((byte) 0);
        this.currentEntity.setState((byte) 0, this.currentEntity.facing);
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(id);
        this.currentId2 = id;
        return this.connection.send(120, this.writer.toByteArray());
    }

    /**
     * first only decides isSelecting (-1 means off). Only second is sent.
     */
    public final boolean sendToggleSelect(int first, int second) {
        this.setState(MODE_SEND);
        if (first == -1) {
            this.isSelecting = false;
        } else {
            this.isSelecting = true;
        }

        this.writer.reset();
        this.writer.write(second);
        return this.connection.send(118, this.writer.toByteArray());
    }

    /**
     * Refused with a notice once the list already holds mode2 entries. While mode2 is 0, every
     * call is refused.
     */
    public final boolean sendChatEntry(int index, int id) {
        if (this.audio.entries.size() >= this.mode2) {
            this.queueText(Strings.get((byte) 1, 1224));
            return false;
        } else {
            this.setState(MODE_SEND);
            this.writer.reset();
            this.writer.write(id);
            return this.connection.send(122, this.writer.toByteArray());
        }
    }

    public final boolean sendIntPair(int first, int second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(121, this.writer.toByteArray());
    }

    public final boolean sendTriple(int first, int second, byte third) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.writer.write(third);
        return this.connection.send(123, this.writer.toByteArray());
    }

    public final boolean sendIntValue(int value) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(value);
        return this.connection.send(124, this.writer.toByteArray());
    }

    /*
     * Builds and sends the client's request packets and keeps the local state that their replies and
     * later requests rely on. Every builder except the snapshot ones reuses the single writer, so one
     * packet must be handed to the connection before the next is started.
     */

	/**
	 * All the plain builders below follow one pattern: enter MODE_SEND, reset the writer, write
	 * the fields in order, then return the result of connection.send.
	 */
	public final boolean sendIntRequest(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(126, writer.toByteArray());
	}

	public final boolean sendTargetAction(byte kind, byte option) {
		kindTag = kind;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(targetIndex);
		writer.write((byte) option);
		return connection.send(147, writer.toByteArray());
	}

	public final boolean sendSelection(byte kind, byte target) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		return connection.send(146, writer.toByteArray());
	}

	public final boolean sendTripleChoice(byte kind, byte target, byte option) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		writer.write(option);
		return connection.send(363, writer.toByteArray());
	}

	public final boolean sendPairAssign(byte key, byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		writer.write((byte) value);
		keyIndex = key;
		return connection.send(382, writer.toByteArray());
	}

	public final boolean sendPairClear(byte key, byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		writer.write((byte) value);
		keyIndex = key;
		return connection.send(383, writer.toByteArray());
	}

	/**
	 * A kind of 1 looks the unit up in currentEntity.units, and any other kind looks it up in
	 * roster.units, so target must be a valid index in that array. Only kind and target go on the
	 * wire.
	 */
	public final boolean sendUnitCommand(byte unused, byte kind, byte target, byte extra1, byte extra2) {
		kindTag = kind;
		targetIndex = target;
		if (kind == 1) {
			barCount = currentEntity.units[target].kind;
		} else {
			barCount = buffer.items[target].kind;
		}
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		return connection.send(148, writer.toByteArray());
	}

	public final boolean sendUnitOrder(byte kind, byte target, byte action, byte key) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		writer.write(action);
		writer.write(key);
		actionValue = action;
		keyIndex = key;
		return connection.send(149, writer.toByteArray());
	}

	public final boolean sendIdWithBytes(int id, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		writer.write(first);
		writer.write(second);
		return connection.send(151, writer.toByteArray());
	}

	public final boolean sendTargetSelection(byte kind, byte target) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		// The static target counter is cleared before sending, even when the send fails.
		GameScreen.targetCounter = 0;
		return connection.send(152, writer.toByteArray());
	}

	/**
	 * Reuses kindTag and targetIndex as left by an earlier selection or command, so it only makes
	 * sense after one of those has run.
	 */
	public final boolean sendStateByte(byte state) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kindTag);
		writer.write(targetIndex);
		writer.write(state);
		return connection.send(154, writer.toByteArray());
	}

	public final boolean sendAxisByte(byte position) {
		cursorPos2 = position;
		setState(MODE_SEND);
		writer.reset();
		writer.write(position);
		return connection.send(155, writer.toByteArray());
	}

	public final boolean sendShortValue(byte kind, short value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(156, writer.toByteArray());
	}

	public final boolean sendByteFlag(byte flag) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(flag);
		return connection.send(157, writer.toByteArray());
	}

	public final boolean sendEndTurn() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		return connection.send(73, writer.toByteArray());
	}

	public final boolean sendCancel2() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		return connection.send(78, writer.toByteArray());
	}

	/**
	 * data must hold 1 to 127 bytes. The length goes out as one signed byte, and data[0] is read
	 * whenever the canvas is unlocked.
	 */
	public final boolean sendBytesWithKey(byte key, byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		actionParam = key;
		if (!canvas.isLocked()) {
			actionFlag = data[0];
		}
		return connection.send(79, writer.toByteArray());
	}

	/**
	 * Same length rule as sendBytesWithKey. Here the first byte is kept as itemIndex while the
	 * canvas is unlocked.
	 */
	public final boolean sendBytes(byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		if (!canvas.isLocked()) {
			itemIndex = (short) data[0];
		}
		return connection.send(80, writer.toByteArray());
	}

	/**
	 * Only the low byte of item is sent, but the full value is kept. For example, item 300 goes
	 * out as 44 while itemIndex stays 300.
	 */
	public final boolean sendShortWithKind(short item, byte kind) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write((byte) item);
		itemIndex = item;
		return connection.send(81, writer.toByteArray());
	}

	/**
	 * dir is kept in direction but not sent. face is sent and also stored, and sendSpawnRequest
	 * later reuses it as faceDirection.
	 */
	public final boolean sendQuad2(byte face, byte dir, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		writer.write(face);
		writer.write(first);
		writer.write(second);
		direction = dir;
		faceDirection = face;
		return connection.send(75, writer.toByteArray());
	}

	/**
	 * The trailing short is present only when combo is 1, and it keeps only the low 16 bits of
	 * extra. For example, 70000 is sent as 4464.
	 */
	public final boolean sendSpawnRequest(byte combo, byte kind, int id, int extra) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		writer.write(faceDirection);
		writer.write(combo);
		comboCount = combo;
		writer.write(kind);
		writer.write(id);
		if (combo == 1) {
			writer.write((short) extra);
		}
		return connection.send(74, writer.toByteArray());
	}

	/**
	 * Same length limit as sendBytesWithKey, up to 127 bytes, but the first byte is not read, so
	 * an empty array is accepted.
	 */
	public final boolean sendDataBlock(byte combo, byte kind, byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(combo);
		writer.write(kind);
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		comboCount = combo;
		kindTag = kind;
		return connection.send(76, writer.toByteArray());
	}

	/**
	 * kind and target are written only when combo is 0, so the packet is two bytes shorter
	 * otherwise. focusedPosition is always the last field.
	 */
	public final boolean sendPlacement2(byte laneValue, byte combo, byte kind, byte target) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(laneValue);
		lane = laneValue;
		writer.write(combo);
		comboCount = combo;
		if (combo == 0) {
			writer.write(kind);
			writer.write(target);
			kindTag = kind;
			targetIndex = target;
		}
		writer.write(focusedPosition);
		return connection.send(158, writer.toByteArray());
	}

	public final boolean sendCount(int count) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(count);
		return connection.send(77, writer.toByteArray());
	}

	public final boolean sendFlag(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(b);
		return connection.send(189, writer.toByteArray());
	}

	// Shows a notice and waits for the 191 reply
	public final boolean sendFlagWithNotice(boolean b) {
		queueText(Strings.get((byte) 1, 1225));
		writer.reset();
		writer.write(b);
		connection.send(190, writer.toByteArray());
		pendingOp = 191;
		return true;
	}

	public final boolean sendToggle(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(b);
		return connection.send(192, writer.toByteArray());
	}

	public final boolean sendBoolByte(boolean b, byte value) {
		writer.reset();
		writer.write(b);
		writer.write(value);
		return connection.send(191, writer.toByteArray());
	}

	public final boolean sendIntWithNotice(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		queueText(Strings.get((byte) 1, 1226));
		return connection.send(193, writer.toByteArray());
	}

	public final boolean sendByteInt(byte kind, int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(195, writer.toByteArray());
	}

	public final boolean sendBytePair(byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		return connection.send(199, writer.toByteArray());
	}

	public final boolean sendReset() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(198, writer.toByteArray());
	}

	public final boolean sendClear() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(197, writer.toByteArray());
	}

	/**
	 * Sent as an explicit 1 or 0 byte rather than through the boolean writer.
	 */
	public final boolean sendBoolFlag(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		if (b) writer.write((byte) 1); else writer.write((byte) 0);
		return connection.send(200, writer.toByteArray());
	}

	public final boolean sendIntValue2(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(196, writer.toByteArray());
	}

	/**
	 * costTable must be set and costSlot must be a non-negative index into it. Only the low byte
	 * of the stored short is sent.
	 */
	public final boolean sendIndexedShort(byte first, byte costSlot, byte last) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write((byte) costTable[costSlot]);
		writer.write(last);
		return connection.send(150, writer.toByteArray());
	}

	public final boolean sendId(int id) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		return connection.send(159, writer.toByteArray());
	}

	/**
	 * Always replaces the array with a fresh one of eight empty strings.
	 */
	public final void resetLabels() {
		labels6 = null;
		labels6 = new String[8];
		for (int i = 0; i < labels6.length; i++) {
			labels6[i] = "";
		}
	}

	/**
	 * Allocates only when textFields is null, so a call after releaseTextFields recreates the
	 * arrays. An option byte of -1 is sent unchanged by sendTextFields.
	 */
	public final void resetTextFields() {
		if (textFields == null) {
			textFields = new String[8];
			optionBytes = new byte[5];
		}
		for (int i = 0; i < textFields.length; i++) {
			textFields[i] = "";
		}
		for (int i = 0; i < optionBytes.length; i++) {
			optionBytes[i] = -1;
		}
		dirty2 = false;
	}

	/**
	 * After this call, resetTextFields must run again before either text-field sender, or they
	 * fail on the null arrays.
	 */
	public final void releaseTextFields() {
		textFields = null;
		optionBytes = null;
		System.gc();
	}

	/**
	 * Fields 1 and 2 must be empty or parse as a short in the range -32768 to 32767. An empty
	 * field is sent as -1, and other text makes Short.parseShort throw NumberFormatException
	 * before anything is sent.
	 */
	public final boolean sendTextFields() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(textFields[0]);
		writer.write(optionBytes[0]);
		writer.write(optionBytes[1]);
		writer.write(optionBytes[2]);
		writer.write(optionBytes[3]);
		if (textFields[1].length() == 0) {
			writer.write((short) -1);
		} else {
			writer.write(Short.parseShort(textFields[1]));
		}
		if (textFields[2].length() == 0) {
			writer.write((short) -1);
		} else {
			writer.write(Short.parseShort(textFields[2]));
		}
		writer.write(optionBytes[4]);
		writer.write(dirty2 ? (byte) 1 : (byte) 0);
		clearSelection();
		return connection.send(229, writer.toByteArray());
	}

	/**
	 * Same layout as sendTextFields, but built in its own PacketReader and queued instead of sent,
	 * so the shared writer is left untouched.
	 */
	public final void sendTextFieldsCopy() {
		ByteStream snapshot;
		(snapshot = new ByteStream()).reset();
		snapshot.write(textFields[0]);
		snapshot.write(optionBytes[0]);
		snapshot.write(optionBytes[1]);
		snapshot.write(optionBytes[2]);
		snapshot.write(optionBytes[3]);
		if (textFields[1].length() == 0) {
			snapshot.write((short) -1);
		} else {
			snapshot.write(Short.parseShort(textFields[1]));
		}
		if (textFields[2].length() == 0) {
			snapshot.write((short) -1);
		} else {
			snapshot.write(Short.parseShort(textFields[2]));
		}
		snapshot.write(optionBytes[4]);
		snapshot.write(dirty2 ? (byte) 1 : (byte) 0);
		clearSelection();
		queuePacket(229, snapshot.toByteArray());
	}

	/**
	 * Sends InfoScreen's search form: its entries become the text fields and option bytes that
	 * sendTextFields writes.
	 */
	public final boolean refreshSettings() {
		textFields = settings;
		optionBytes = settingIndexes;
		dirty2 = flagEnabled;
		return sendTextFields();
	}

	// The requests of InfoScreen's forms (modes 3, 6, 5, 30, 8, 16, 17, 29), by the form's names.

	/** InfoScreen's mode 3 form: asks the player of that name to trade (sendRename, 201). */
	public final boolean renameCharacter(String name) {
		return sendRename(name);
	}

	public final boolean updateName(boolean flag, String name) {
		return sendToggleText(flag, name);
	}

	public final boolean updateTitle(boolean flag, String name) {
		return sendLevelText(flag, name);
	}

	public final boolean updateField(byte kind, int value, String text) {
		return sendRequest(kind, value, text);
	}

	/** InfoScreen's mail form sends: the game shows again, where the answer comes. */
	public final boolean addRecord(String to, String title, String body) {
		canvas.resumeGame();
		return sendMail(to, title, body);
	}

	public final void addAccount(String[] fields) {
		queueRegistration(fields);
	}

	public final void changePassword(String user, String oldText, String newText) {
		sendRegistration(user, oldText, newText);
	}

	public final boolean submitName(byte type, String target, byte extra) {
		return sendQueryAction(type, target, extra);
	}

	/**
	 * A changed price from InfoScreen's price form, which keeps it in statRecord itself: the price
	 * (kind 0) of the offer the market page is making (slot 0, its one lot); send lists it at once.
	 */
	public final void setValue(byte kind, byte slot, long value, boolean send) {
		canvas.offerPrice = value;
		if (send) {
			canvas.listOffer();
		}
	}

	/**
	 * InfoScreen's mail form, its draft kept by the canvas, goes back to the page it set
	 * (screenMode): the page shows again with its row first chosen.
	 */
	public final void navigate(byte first, byte rows) {
		canvas.changeState((byte) canvas.screenMode);
		if (canvas.menu2 != null) {
			canvas.menu2.selectedIndex = first;
		}
	}

	public final boolean sendByteRequest(byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		clearSelection();
		return connection.send(236, writer.toByteArray());
	}

	public final boolean sendIntMessage(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(230, writer.toByteArray());
	}

	public final boolean sendIntAction(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(279, writer.toByteArray());
	}

	public final boolean sendIntOption(int option) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(option);
		return connection.send(232, writer.toByteArray());
	}

	public final boolean sendByteOption(byte option) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(option);
		clearSelection();
		return connection.send(231, writer.toByteArray());
	}

	public final boolean sendByteAction(byte action) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(action);
		clearSelection();
		return connection.send(235, writer.toByteArray());
	}

	public final boolean sendBulkCommand(byte first, byte second, byte third, int id, int rating, int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		writer.write(third);
		writer.write(id);
		writer.write(rating);
		writer.write(value);
		clearSelection();
		return connection.send(233, writer.toByteArray());
	}

	public final boolean sendByteByteAction(byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		return connection.send(244, writer.toByteArray());
	}

	public final boolean sendNoArgAction() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(245, writer.toByteArray());
	}

	public final boolean sendIntSignal(int id) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		return connection.send(237, writer.toByteArray());
	}

	public final boolean sendIntInput(int amount) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(amount);
		return connection.send(234, writer.toByteArray());
	}

	public final boolean sendIntPayload(int payload) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(payload);
		return connection.send(275, writer.toByteArray());
	}

	public final boolean sendIntBytes(int keyId, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(keyId);
		writer.write(first);
		writer.write(second);
		return connection.send(255, writer.toByteArray());
	}

	public final boolean sendEmptyAction() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(274, writer.toByteArray());
	}

	public final boolean sendNamedEntry(String name, int playerId) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(playerId);
		// Track this entry for the pending operation
		infoDisplay = null;
		infoDisplay = new GameState();
		infoDisplay.pending = true;
		infoDisplay.name = name;
		((PlayerState) infoDisplay).id = playerId;
		return connection.send(54, writer.toByteArray());
	}

	public final boolean sendIntCode(int code) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(code);
		return connection.send(264, writer.toByteArray());
	}

	/**
	 * Stays in MODE_WAIT after a detail record and goes idle only for the message case. A negative
	 * property count throws NegativeArraySizeException, and zero gives an empty row table.
	 */
	private void handleBatchReply() {
		setState(MODE_WAIT);
		byte resultType;
		// 1 carries the detail record, anything else a message text
		if ((resultType = reader.readByte()) == 1) {
			callback.name = reader.readString();
			callback.subtitle = reader.readString();
			callback.category = reader.readByte();
			callback.amount = reader.readInt();
			callback.firstId = reader.readShort();
			callback.secondId = reader.readShort();
			callback.description = reader.readString();
			byte propCount = reader.readByte();
			callback.rows = new String[propCount][5];
			for (int i = 0; i < propCount; i++) {
				callback.rows[i][0] = String.valueOf(reader.readShort());
				callback.rows[i][1] = reader.readString();
				callback.rows[i][2] = String.valueOf(reader.readInt());
				callback.rows[i][3] = String.valueOf(reader.readInt());
				callback.rows[i][4] = String.valueOf(reader.readInt());
			}
			callback.refresh();
			// Consumes the byte that follows the rows so the reader ends past this reply.
			reader.readByte();
			return;
		}
		setState(MODE_IDLE);
		queueText(reader.readString());
	}

	/**
	 * Opcode 8 is shared by three builders, and the first byte selects the form: 4 or 0 here, 2, 1
	 * or 5 in sendTargetedMove, and 3 in sendTargetedAction. counter3 is cleared even when the
	 * move is refused.
	 */
	public final boolean sendMoveCommand(int targetId, byte direction, boolean readOnly) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}

		if (readOnly) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		if (readOnly) {
			writer.write((byte) 4);
		} else {
			writer.write((byte) 0);
		}
		writer.write(targetId);
		writer.write(direction);
		return connection.send(8, writer.toByteArray());
	}

	/**
	 * True when there is no current entity. False when its status is 1, its pose is 2 or it has
	 * fallen.
	 */
	private boolean canAct() {
		boolean b = true;
		if (currentEntity != null) {
			byte status = currentEntity.status;
			byte pose = currentEntity.pose;
			if (status == 1 || pose == 2 || currentEntity.fallen == 1) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * readOnly takes precedence over readOnly3. value2 is written before targetId, the reverse of
	 * the parameter order.
	 */
	public final boolean sendTargetedMove(boolean readOnly, int targetId, short value2, boolean readOnly3) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}
		if (value2 == ((BattleContext) world).localPlayerId) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		if (readOnly) {
			writer.write((byte) 2);
		} else if (readOnly3) {
			writer.write((byte) 1);
		} else {
			writer.write((byte) 5);
		}
		writer.write(value2);
		writer.write(targetId);
		return connection.send(8, writer.toByteArray());
	}

	public final boolean sendTargetedAction(short targetLevel, boolean readOnly) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}
		if (readOnly) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		writer.write((byte) 3);
		writer.write(targetLevel);
		return connection.send(8, writer.toByteArray());
	}

	/**
	 * Does not enter MODE_SEND. currentEntity must be non-null.
	 */
	public final boolean sendCardData() {
		writer.reset();
		writer.write(currentEntity.id);
		writer.write(((PlayerState) currentEntity).cardId);
		return connection.send(224, writer.toByteArray());
	}

	public final boolean sendPlacementRequest(int targetL, byte value5, int value6, byte loop) {
		writer.reset();
		writer.write(value5);
		writer.write(targetL);
		writer.write(value6);
		writer.write(loop);
		return connection.send(12, writer.toByteArray());
	}

	public final boolean sendEndPhase() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(66, writer.toByteArray());
	}

	/**
	 * Refused unless permission (0, 3) is granted, and the refusal is reported by a queued message
	 * instead of a packet.
	 */
	public final boolean sendChatMessage(String text) {
		if (!GameConfig.isSlotEnabled((byte) 0, (byte) 3)) {
			queueText(Strings.get((byte) 1, 1228));
			return false;
		}
		writer.reset();
		writer.write(text);
		queueText(Strings.get((byte) 1, 1229));
		return connection.send(58, writer.toByteArray());
	}

	/**
	 * Built in its own PacketReader and queued, leaving the shared writer free for immediate
	 * sends.
	 */
	public final void sendChatText2(String chatText) {
		if (!GameConfig.isSlotEnabled((byte) 0, (byte) 3)) {
			queueText(Strings.get((byte) 1, 1228));
			return;
		}
		ByteStream snapshot;
		(snapshot = new ByteStream()).reset();
		snapshot.write(chatText);
		queueText(Strings.get((byte) 1, 1229));
		queuePacket(58, snapshot.toByteArray());
	}

	public final boolean sendOptionRequest(boolean readOnly, int loop) {
		writer.reset();
		if (readOnly) writer.write((byte) 1); else writer.write((byte) 0);
		writer.write(loop);
		return connection.send(63, writer.toByteArray());
	}

	public final boolean sendIntSubmit(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(57, writer.toByteArray());
	}

	public final boolean sendByteIntSubmit(byte kind, int value) {
		this.setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(59, writer.toByteArray());
	}

	/**
	 * Refused while hasBattle is set. That flag is set only by handleFlagReply.
	 */
	public final boolean sendReady2() {
		if (hasBattle) {
			queueText(Strings.get((byte) 1, 1230));
			return false;
		}
		setState(MODE_SEND);
		writer.reset();
		return connection.send(344, writer.toByteArray());
	}

	/**
	 * The reply carries a message string only when the flag is false.
	 */
	private void handleFlagReply() {
		setState(MODE_IDLE);
		hasBattle = reader.readBoolean();
		if (hasBattle) {
			queueText(Strings.get((byte) 1, 1231));
			return;
		}
		queueText(reader.readString());
	}

	public final boolean sendLeave() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(60, writer.toByteArray());
	}

	/**
	 * The permission check applies only when readOnly is true. loop is sent in both forms, and
	 * readOnly3 only when readOnly is false.
	 */
	public final boolean sendCastRequest(boolean readOnly, int loop, boolean readOnly3) {
		if (readOnly && !GameConfig.isSlotEnabled((byte) 0, (byte) 1)) {
			queueText(Strings.get((byte) 1, 1232));
			return false;
		}
		writer.reset();
		writer.write(readOnly);
		if (readOnly) {
			writer.write(loop);
			queueText(Strings.get((byte) 1, 1236));
		} else {
			writer.write(loop);
			writer.write(readOnly3);
		}
		return connection.send(114, writer.toByteArray());
	}

	/**
	 * markState is set to 1 before sending and stays set even if the send fails.
	 */
	public final boolean sendMarkRequest(byte value5, int loop) {
		writer.reset();
		writer.write(value5);
		writer.write(loop);
		currentEntity.markState = 1;
		return connection.send(319, writer.toByteArray());
	}

	/**
	 * A locked current entity refuses the request. currentEntity must be non-null.
	 */
	public final boolean sendSelectIndex3(int index) {
		if (currentEntity.locked) {
			queueText(Strings.get((byte) 1, 1233));
			return false;
		}
		writer.reset();
		writer.write(index);
		return connection.send(112, writer.toByteArray());
	}

    // Request senders, pending-event list handling and timer selection.

    /**
     * Sends a new name to the server, rejecting it when the check fails or the
     * name is unchanged.
     */
    public final boolean sendRename(String newName) {
        // The slot check runs before the name comparison, so a disabled slot is reported even for
        // an unchanged name.
        if (!GameConfig.isSlotEnabled((byte) 0, (byte) 2)) {
            queueText(Strings.get((byte) 1, 1234));
            return false;
        }
        if (newName.equals(currentEntity.playerName)) {
            queueText(Strings.get((byte) 1, 1235));
            return false;
        }
        // writer is shared by every sender and reset at the start of each, so a request must be
        // fully built and sent before the next one starts.
        writer.reset();
        writer.write(newName);
        queueText(Strings.get((byte) 1, 1236));
        // title2 is set before the send result is known and is not rolled back if sending fails.
        title2 = newName;
        return connection.send(201, writer
                .toByteArray());
    }

    /**
     * Sends a typed integer value to the server.
     */
    public final boolean sendTypedValue(byte kind, int value) {
        writer.reset();
        writer.write(kind);
        writer.write(value);
        return connection.send(202, writer
                .toByteArray());
    }

    public final boolean sendTimedAction(byte actionId, byte actionArg,
            long time, boolean flag) {
        writer.reset();
        writer.write(flag);
        // inCall is updated before the slot check, so it stays true even when no empty slot is
        // found and nothing is sent.
        inCall = flag;
        if (flag) {
            byte slotIndex;
            if ((slotIndex = canvas.findEmptySlot()) != -1) {
                if (resumePending)
                    queueText(Strings.get(
                            (byte) 1,
                            1237));
                resumePending = false;
                pausePending = false;
                setState(MODE_SEND);
                cmdSlotB = actionId;
                blendMode = actionArg;
                // The long time is narrowed to int, so only its low 32 bits are sent.
                writer.write((int) time);
                writer.write(actionId);
                writer.write(actionArg);
                writer.write(
                        slotIndex);
                return connection.send(203, writer
                        .toByteArray());
            }
            queueText(Strings.get((byte) 1,
                    1238));
            return false;
        }
        resumePending = false;
        pausePending = false;
        writer
                .write((int) time);
        return connection.send(203, writer.toByteArray());
    }

    /**
     * Sends one boolean marker followed by one byte when the flag is false.
     */
    public final boolean sendBoolWithByte(boolean flag, byte value) {
        resumePending = false;
        pausePending = false;
        writer.reset();
        writer.write(flag);
        if (!flag)
            writer.write(value);
        return connection
                .send(206, writer.toByteArray());
    }

    /**
     * Sends a boolean toggle and updates the resume flags.
     */
    public final boolean sendAutoToggle(boolean flag) {
        // Enabling only raises resumePending and leaves pausePending as it was. Disabling clears
        // both.
        if (flag)
            resumePending = true;
        else {
            resumePending = false;
            pausePending = false;
        }
        setState(MODE_SEND);
        writer.reset();
        writer.write(flag);
        return connection.send(205, writer.toByteArray());
    }

    /**
     * Sends one boolean marker followed by one byte index and stores it as
     * current index.
     */
    public final boolean sendFlagAndByte(boolean flag, byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(flag);
        writer.write(aa);
        currentIndex2 = aa;
        return connection.send(161, writer.toByteArray());
    }

    /**
     * Sends one byte indexed value and stores it as current index.
     */
    public final boolean sendAaByte(byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(aa);
        currentIndex2 = aa;
        return connection.send(162, writer.toByteArray());
    }

    /**
     * Sends one action flag with one integer value.
     */
    public final boolean sendActionInt(byte flag, int value) {
        setState(MODE_SEND);
        // strictMode is true only for flag 0.
        if (flag == 0)
            strictMode = true;
        else
            strictMode = false;
        writer.reset();
        writer.write(flag);
        writer.write(value);
        return connection.send(163, writer.toByteArray());
    }

    /**
     * Sends an empty request.
     */
    public final boolean sendEmptyRequest() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(167, writer.toByteArray());
    }

    /**
     * Sends two byte values.
     */
    public final boolean sendBytePair2(byte first, byte second) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(first);
        writer.write(second);
        return connection.send(168, writer.toByteArray());
    }

    /**
     * Sends one byte indexed value and stores it as current index.
     */
    public final boolean sendAaSet(byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(aa);
        currentIndex2 = aa;
        return connection.send(169, writer.toByteArray());
    }

    /**
     * Sends an empty request.
     */
    public final boolean sendClearRequest() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(173, writer.toByteArray());
    }

    /**
     * Sends an integer plus one byte and resets the screen's frame counter when
     * the byte is zero.
     */
    public final boolean sendIntByteRequest(int count, byte value) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(count);
        writer.write(value);
        if (value == 0)
            GameScreen.frameCounter = 0;
        // count2 is kept for the later requests that append it: sendIntIntPair, sendAdValue and
        // sendSlotQuery.
        count2 = count;
        return connection.send(174, writer.toByteArray());
    }

    /**
     * Sends one index integer value.
     */
    public final boolean sendIndexInt(int index) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(index);
        return connection.send(342, writer.toByteArray());
    }

    /**
     * Sends two integer values followed by the stored count.
     */
    public final boolean sendIntIntPair(int a, int b) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(a);
        writer.write(b);
        writer.write(count2);
        return connection.send(175, writer.toByteArray());
    }

    /**
     * Sends an action without target entity coordinates.
     */
    public final boolean sendPositionAction(byte kind, int targetId, byte option, byte reserved,
            int value) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(kind);
        writer.write(targetId);
        writer.write(option);
        writer.write(value);
        // The low nibble stays 0 here to mark that no coordinates follow, unlike sendEntityAction.
        writer.write((byte) ((Blit.blitMode << 4) & 0xF0));
        if (Blit.blitMode == 1)
            writer.write((int) (GuiUtil.currentTimeMillis() - Blit.blitStart));
        else if (Blit.blitMode == 2)
            writer.write((int) GuiUtil.currentTimeMillis());
        else if (Blit.blitMode == 3)
            writer.write(canvas.cellSize);
        Blit.blitMode = 0;
        return connection.send(207, writer.toByteArray());
    }

    /**
     * Sends two byte values around the stored slot byte, followed by a boolean
     * marker.
     */
    public final boolean sendBoolBytes(byte option, boolean flag, byte target) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(target);
        writer.write(cmdSlotC);
        writer.write(option);
        writer.write(flag);
        return connection.send(341, writer.toByteArray());
    }

    /**
     * Sends an action along with the target entity's position.
     */
    public final boolean sendEntityAction(byte kind, int targetId, int slotIndex, int value) {
        writer.reset();
        writer.write(kind);
        writer.write(targetId);
        writer.write((byte) -1);
        writer.write(value);
        writer
                .write((byte) (((Blit.blitMode << 4) & 0xF0) | 1));
        PlayerState target;
        if ((target = world.findEntity(targetId, kind)) != null) {
            writer.write((short) target.posX);
            writer.write((short) target.posY);
        } else {
            // A target that is not found is sent as position 0,0, so the packet layout does not
            // change.
            writer.write((short) 0);
            writer.write(
                    (short) 0);
        }
        if (slots[slotIndex].slotState != 5)
            applyTargetState(slotIndex, target);
        // chosenX and chosenY are written after the optional applyTargetState call, so any change
        // that call makes is included.
        writer.write(chosenX);
        writer.write(chosenY);
        // Mode 0 appends no trailing int, so the packet length depends on blitMode. Mode 2 sends
        // canvas.startTime here, while sendPositionAction sends Painter.now().
        if (Blit.blitMode == 1)
            writer.write((int) (GuiUtil.currentTimeMillis() - Blit.blitStart));
        else if (Blit.blitMode == 2)
            writer.write((int) canvas.startTime);
        else if (Blit.blitMode == 3)
            writer.write(canvas.cellSize);
        // blitMode is cleared after each send, so the trailing value goes out once per mode
        // setting.
        Blit.blitMode = 0;
        return connection.send(207, writer.toByteArray());
    }

    /**
     * Sends the stored count with a new value and remembers that value.
     */
    public final boolean sendAdValue(int adValue) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(count2);
        writer.write(adValue);
        loopCounter = adValue;
        return connection.send(177, writer.toByteArray());
    }

    /**
     * Sends the stored count and the value last remembered by sendAdValue.
     */
    public final boolean sendSlotQuery() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(count2);
        // pendingCount is 0 until sendAdValue has been called.
        writer.write(loopCounter);
        return connection.send(178, writer.toByteArray());
    }

    public final boolean sendRequestB() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(95, writer.toByteArray());
    }

    public final boolean sendRequestC() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(82, writer.toByteArray());
    }

    public final boolean sendIndexByte(byte value) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        writer.write(value);
        return connection.send(83, writer.toByteArray());
    }

    public final boolean sendOptionByte(byte option) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        writer.write(option);
        return connection.send(85, writer.toByteArray());
    }

    public final boolean sendRequestD() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(84, writer.toByteArray());
    }

    public final boolean sendRequestE() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(91, writer.toByteArray());
    }

    public final boolean sendRequestF() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(92, writer.toByteArray());
    }

    public final boolean sendRequestG() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(94, writer.toByteArray());
    }

    public final boolean sendRequestH() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(93, writer.toByteArray());
    }

    public final boolean sendRequestI() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(86, writer.toByteArray());
    }

    public final boolean sendRequestJ() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(87, writer.toByteArray());
    }

    public final boolean sendRequestK() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(89, writer.toByteArray());
    }

    public final boolean sendRequestL() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(currentId2);
        return connection.send(88, writer.toByteArray());
    }

    public final boolean sendAcSetting(byte ac) {
        setState(MODE_SEND);
        writer.reset();
        // A negative argument resends the cached mode with marker 1. A non-negative one replaces
        // the cache and sends marker 0.
        if (ac >= 0) {
            headerFlag = ac;
            writer.write(ac);
            writer.write((byte) 0);
        } else {
            writer.write(headerFlag);
            writer.write(
                    (byte) 1);
        }
        return connection.send(181, writer
                .toByteArray());
    }

    public final boolean sendIndexedValue(byte kind, int value) {
        GameScreen.detailIndex = 0;
        setState(MODE_SEND);
        writer.reset();
        writer.write(kind);
        writer.write(value);
        return connection.send(247, writer.toByteArray());
    }

    /**
     * Sends an integer id followed by a text value.
     */
    public final boolean sendTextWithId(String text, int id) {
        writer.reset();
        writer.write(id);
        writer.write(text);
        return connection.send(303, writer.toByteArray());
    }

    /**
     * Sends a table and index selection and remembers the selected name.
     */
    public final boolean sendItemPrompt(byte table, byte index) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(table);
        writer.write(index);
        if (table == 0) {
            // An index past the primary list falls through into labels2 for that table. For
            // example, with four names in itemNamesA, index 6 selects labels2[0][2]. For a table
            // other than 0 to 2, itemName is left unchanged but the packet is still sent.
            if (index < itemNamesA.length)
                itemName = itemNamesA[index];
            else
                itemName = labels2[table][index
                        - itemNamesA.length];
        } else if (table == 1) {
            if (index < rowLabels.length)
                itemName = rowLabels[index][0];
            else
                itemName = labels2[table][index
                        - rowLabels.length];
        } else if (table == 2) {
            if (index < labelNames.length)
                itemName = labelNames[index];
            else
                itemName = labels2[table][index
                        - labelNames.length];
        }
        return connection.send(337, writer.toByteArray());
    }

    private void readPendingMessage() {
        setState(MODE_IDLE);
        byte result;
        // Only result 1 carries a message and sets ready. Any other result shows a text and leaves
        // ready unchanged.
        if ((result = reader.readByte()) == 1) {
            pendingMessage = reader
                    .readString();
            ready = true;
        } else
            queueText(Strings.get((byte) 1,
                    1239));
    }

    /**
     * Copies slot table between active and backup arrays, or restores from the
     * backup when false.
     */
    public final void syncSlots(boolean save) {
        for (int i = 0; i < slots.length; i++) {
            // Slots whose kind is -2 are neither saved nor restored.
            if (getSlotKind((byte) i) != -2)
                if (save) {
                    // A save always replaces the backup with fresh copies, discarding any earlier
                    // backup.
                    altSlots[i] = new Slot();
                    altSlots[i].slotState = slots[i].slotState;
                    altSlots[i].slotValue = slots[i].slotValue;
                    altSlots[i].slotCount = slots[i].slotCount;
                    altSlots[i].slotFlags = slots[i].slotFlags;
                } else if (altSlots[i] != null) {
                    slots[i].slotState = altSlots[i].slotState;
                    slots[i].slotValue = altSlots[i].slotValue;
                    slots[i].slotCount = altSlots[i].slotCount;
                    slots[i].slotFlags = altSlots[i].slotFlags;
                    // The backup is dropped after a restore, so restoring twice without a save in
                    // between leaves the slots unchanged the second time.
                    altSlots[i] = null;
                }
        }
    }

    /**
     * Builds the sorted display lines for one of the three entry groups and
     * updates the per-group counts and flags.
     */
    public final String[][] buildSortedLists(int kind) {
        String[][] lines = (String[][]) null;
        for (byte t = 0; t < 3; t++) {
            tabHasUnread[t] = false;
            tempBytes[t] = 0;
        }
        byte count;
        if ((count = (byte) audio.entries.size()) > 0) {
            Vector[] buckets = new Vector[3];
            for (byte j = 0; j < 3; j++)
                buckets[j] = new Vector();
            for (Enumeration entries = audio.entries
                    .elements(); entries.hasMoreElements();) {
                TimeTracker entry = (TimeTracker) entries.nextElement();
                int[] pair = new int[2];
                pair[0] = entry.flagsValue;
                pair[1] = entry.durationTicks;
                if (entry.category == 0) {
                    buckets[0].addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[0] = true;
                    }
                } else if (entry.category == 5 || entry.category == 7) {
                    buckets[2]
                            .addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[2] = true;
                    }
                } else {
                    buckets[1]
                            .addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[1] = true;
                    }
                }
            }
            for (byte j = 0; j < 3; j++) {
                tempBytes[j] = (byte) buckets[j].size();
            }
            int size;
            int[][] sorted = new int[size = buckets[kind]
                    .size()][2];
            for (byte j = 0; j < size; j++) {
                sorted[j] = (int[]) buckets[kind]
                        .elementAt(j);
            }
            // insertion sort by the first column
            for (byte j = 1; j < size; j++) {
                int key = sorted[j][0];
                int value = sorted[j][1];
                int pos = j;
                while (sorted[pos - 1][0] > key) {
                    sorted[pos][0] = sorted[pos
                            - 1][0];
                    sorted[pos][1] = sorted[pos
                            - 1][1];
                    if (--pos <= 0) {
                        break;
                    }
                }
                sorted[pos][0] = key;
                sorted[pos][1] = value;
            }
            // lines stays null when the requested group is empty, even if other groups have
            // entries.
            if (size > 0) {
                lines = new String[size][4];
                for (byte j = 0; j < size; j++) {
                    // Entries are looked up by the string form of durationTicks, which was carried
                    // through the sort in column 1. The table must therefore be keyed by that
                    // value.
                    TimeTracker entry = (TimeTracker) audio.entries
                            .get(String.valueOf(sorted[j][1]));
                    lines[j][0] = new StringBuffer()
                            .append("[").append(entry.flagsValue)
                            .append("]").append(entry.title).append("[")
                            .append(ColorTable.typeNames[entry.category])
                            .append(entry.paused ? Strings.get(
                                    (byte) 1,
                                    1753) : "").append("]")
                            .toString();
                    if (!entry.paused) {
                        lines[j][1] = entry.subtitle;
                    } else {
                        // Every paused entry shows the same two pairBuffer values, because the
                        // buffer is shared and not read from the entry.
                        lines[j][1] = new StringBuffer()
                                .append(entry.subtitle).append(
                                        Strings.get(
                                                (byte) 1,
                                                1240))
                                .append(pairBuffer[0]).append("/")
                                .append(pairBuffer[1]).toString();
                    }
                    if (entry.names != null) {
                        lines[j][1] = new StringBuffer()
                                .append(lines[j][1]).append(
                                        Strings.get(
                                                (byte) 1,
                                                1241)).toString();
                        for (byte n = 0; n < entry.names.length; n++) {
                            // A zero mark shows the name alone. Otherwise "rank/mark note" follows
                            // the name, for example rank 2, mark 5 gives "2/5 note".
                            lines[j][1] = new StringBuffer()
                                    .append(lines[j][1])
                                    .append("$#").append(entry.names[n])
                                    .append(" ").append(
                                            entry.marks[n] == 0 ? ""
                                                    : new StringBuffer()
                                                            .append(
                                                                    entry.ranks[n])
                                                            .append("/")
                                                            .append(
                                                                    entry.marks[n])
                                                            .append(
                                                                    " ")
                                                            .append(
                                                                    entry.notes[n])
                                                            .toString())
                                    .toString();
                        }
                    }
                    if (entry.countingDown
                            && entry.status == 0) {
                        lines[j][1] = new StringBuffer()
                                .append(lines[j][1]).append(
                                        Strings.get(
                                                (byte) 1,
                                                1242)).append(
                                        entry.remainingText(currentTime))
                                .toString();
                    }
                    lines[j][2] = ColorTable.statusNames[entry.status];
                    lines[j][3] = String.valueOf(entry.durationTicks);
                }
            }
        }
        return lines;
    }

    /**
     * Returns the label lines of the entry stored under the given key, or null.
     */
    public final String[] getLabelLines(int index, String name) {
        TimeTracker entry;
        // The index argument is not used, and the lookup goes by name alone.
        if ((entry = (TimeTracker) audio.entries
                .get(name)) != null) {
            return entry.labels;
        }
        return null;
    }

    /**
     * Finds the nearest future timed entry in the queue.
     */
    public final int computeNextTimer() {
        byte count;
        int nextTime = 0;
        int nextDuration = 0;
        if ((count = (byte) audio.entries.size()) > 0) {
            for (Enumeration entries = audio.entries
                    .elements(); entries.hasMoreElements();) {
                TimeTracker entry = (TimeTracker) entries.nextElement();
                int remaining;
                if (isTimerCandidate(entry)
                        && (remaining = entry
                                .remainingCentis(currentTime)) > 0)
                    if (nextTime <= 0) {
                        nextTime = remaining;
                        nextDuration = entry.durationTicks;
                    } else if (remaining < nextTime) {
                        nextTime = remaining;
                        nextDuration = entry.durationTicks;
                    }
            }
        }
        if (nextTime > 0) {
            // timerWarn is raised only when a timer was already running and the nearest entry's
            // durationTicks differs from the one being tracked.
            timerWarn = timerActive
                    && nextDuration != timerSlot;
            timerActive = true;
            timerStart = GuiUtil.currentTimeMillis();
            // This is an absolute deadline: a start of 1000 with 250 remaining gives 1250.
            elapsedTime2 = timerStart + nextTime;
            timerSlot = nextDuration;
        } else {
            timerWarn = false;
            timerActive = false;
            timerStart = 0L;
            elapsedTime2 = 0L;
            // timerSlot is -1 whenever no entry is counting down.
            timerSlot = -1;
        }
        return nextTime;
    }

    private boolean isTimerCandidate(TimeTracker entry) {
        // status == 0 already excludes status 3. A null entry is never a candidate.
        return entry == null ? false : entry.countingDown && entry.status != 3 && entry.status == 0;
    }

    /**
     * Stores two flag bytes.
     */
    public final void setFlagPair(byte first, byte second) {
        aiMode = first;
        handleMessage = second;
    }

    /**
     * Updates the screen phase.
     */
    public final void setPhase(byte phase) {
        // Phases 16 and 21 drop the renderer and restart the load counter and message.
        if (phase == 16 || phase == 21) {
            renderer = null;
            counter3 = 0;
            loadMessage = Strings.get(
                    (byte) 1, 1243);
        }
        // prevState always holds the phase that was active before this call.
        chatFilter = actionFlag;
        actionFlag = phase;
    }

    private void readEventList() {
        byte kind;
        // Kind 0 appends new entries, kind 1 removes entries by id, and any other kind reads
        // nothing further.
        if ((kind = reader.readByte()) == 0) {
            byte count;
            if ((count = reader.readByte()) > 0)
                for (byte i = 0; i < count; i++) {
                    EventEntry entry = new EventEntry();
                    entry.id = reader.readInt();
                    entry.name = reader.readString();
                    entry.valueA = reader.readShort();
                    entry.valueB = reader.readShort();
                    entry.kind = -1;
                    entry.text = "";
                    byte[] tags;
                    if ((tags = readBytes()) != null) {
                        for (byte j = 0; j < tags.length; j++) {
                            // Tags 6 to 39 and above 40 prepend a colour name, so the last such
                            // tag ends up leftmost in the text. Tag 40 sets kind 5, and tags 0 to
                            // 5 add no text.
                            if (tags[j] > 5
                                    && tags[j] < 40) {
                                entry.text = new StringBuffer()
                                        .append("[").append(
                                                ColorTable.colorNames[tags[j]])
                                        .append("]").append(entry.text)
                                        .toString();
                            } else if (tags[j] == 40) {
                                entry.kind = 5;
                            } else if (tags[j] > 40) {
                                entry.text = new StringBuffer()
                                        .append("[").append(
                                                ColorTable.colorNames[tags[j]])
                                        .append("]").append(entry.text)
                                        .toString();
                            }
                        }
                        // This runs after the loop, so a first tag of 2 or less overrides the kind
                        // 5 set by tag 40. tags[0] is read here, so a non-null tag array must hold
                        // at least one element.
                        if (tags[0] <= 2) {
                            entry.kind = tags[0];
                        }
                    }
                    pendingEvents
                            .addElement(entry);
                }
        } else {
            byte count;
            if (kind == 1
                    && (count = reader.readByte()) > 0) {
                for (byte i = 0; i < count; i++) {
                    int removedId = reader.readInt();
                    // Only the first entry with a matching id is removed for each id read. Ids not
                    // in the list are skipped without error.
                    for (byte j = 0; j < pendingEvents
                            .size(); j++) {
                        EventEntry entry;
                        if ((entry = (EventEntry) pendingEvents
                                .elementAt(j)).id == removedId) {
                            pendingEvents
                                    .removeElementAt(j);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void rebuildEventArrays() {
        // Clearing first means an empty list leaves all event arrays null and never stale.
        clearEventArrays();
        int size;
        if ((size = pendingEvents.size()) <= 0) {
            return;
        }
        eventNames = new String[size];
        eventValues = new short[size][2];
        eventIds = new int[size];
        eventKinds = new byte[size];
        eventTexts = new String[size];
        for (int i = 0; i < size; i++) {
            EventEntry entry = (EventEntry) pendingEvents
                    .elementAt(i);
            eventIds[i] = entry.id;
            eventNames[i] = entry.name;
            eventValues[i][0] = entry.valueA;
            eventValues[i][1] = entry.valueB;
            eventKinds[i] = entry.kind;
            eventTexts[i] = entry.text;
        }
    }

    public final void clearEventArrays() {
        eventIds = null;
        eventNames = null;
        eventValues = (short[][]) null;
        eventKinds = null;
        eventTexts = null;
    }

    public final void clearExtraArrays() {
        extraValues = null;
        extraNames = null;
        extraTypes = null;
        extraLabels = null;
    }

    /** One entry of the pending-event list. */
    final class EventEntry {
        int id;
        String name;
        short valueA;
        short valueB;
        byte kind;
        String text;
    }

    // 和服务器的网络连接和协议处理类

    public final void queueMessage(String text, int index) {
        Message msg = new Message();
        // Wrapped to a width of 220 with the default font before queuing.
        msg.lines = GuiUtil.wrapText(text, 220, GameConfig.defaultFont);
        msg.index = index;
        messages2.addElement(msg);
        // Only when nothing is showing does the head of messages2 become current; it is not
        // removed from the queue here.
        if (!hasCurrent) {
            if (messages2.size() > 0) {
                Message first = (Message) messages2.elementAt(0);
                lastText = currentText = first.lines;
                currentIndex = first.index;
            }
            hasCurrent = true;
            textOffset = 0;
        }
    }

    public final void queueText(String text) {
        Message msg = new Message();
        msg.lines = GuiUtil.wrapText(text, 220, GameConfig.defaultFont);
        msg.index = 0;
        messages2.addElement(msg);
        if (!hasCurrent) {
            if (messages2.size() > 0) {
                Message first = (Message) messages2.elementAt(0);
                lastText = currentText = first.lines;
                currentIndex = first.index;
            }
            hasCurrent = true;
            textOffset = 0;
        }
    }

    /**
     * Tutorial tip number tip, queued as a text that names it by its number, only while tips are
     * switched on.
     */
    private void showTip(byte tip) {
        if (GameConfig.showTips) {
            queueText(new StringBuffer().append(Strings.get((byte) 1, 1455)).append(' ').append((int) tip).toString());
        }
    }

    public final void setCurrentText(Message msg) {
        currentText = msg.lines;
        currentIndex = msg.index;
        hasCurrent = true;
        textOffset = 0;
        // Each line is 10 px high, so three lines give a textHeight of 30.
        textHeight = currentText.length * 10;
        if (lastText != null) {
            // equals on String[] compares identity, so pauseFlag only counts the same lines array
            // shown again in a row. Nothing is counted while lastText is null.
            if (msg.lines.equals(lastText)) {
                ++pauseFlag;
            } else {
                pauseFlag = 0;
                lastText = msg.lines;
            }
        }
    }

    public final void enqueuePending(String text) {
        // Null and empty text are ignored. Display starts right away only when nothing is pending
        // on screen.
        if (text == null || text.equals("")) return;
        pendingQueue.addElement(text);
        if (!hasPending) {
            advancePending();
        }
    }

    public final void advancePending() {
        // FIFO: the oldest text is taken. An empty queue leaves hasPending and the current text
        // unchanged.
        if (pendingQueue.size() <= 0) return;
        pendingText = (String) pendingQueue.elementAt(0);
        pendingQueue.removeElementAt(0);
        hasPending = true;
        pendingOffset = 0;
    }

    public final void enqueueWithReset(String text, int threshold, boolean refreshDelay) {
        if (text == null || text.equals("")) return;
        // A negative threshold never clears. Otherwise the whole queue is dropped once it holds
        // threshold or more items, before the new text is added.
        if (threshold >= 0 && pendingQueue.size() >= threshold) {
            pendingQueue.removeAllElements();
        }
        enqueuePending(text);
        if (refreshDelay) {
            updateScrollDelay();
        }
    }

    private void updateScrollDelay() {
        // The more text is waiting, the shorter the delay: more than 5 gives 3, 3 to 5 gives 5,
        // and 2 or fewer gives 10.
        if (pendingQueue.size() > 5) {
            scrollDelay = 3;
        } else if (pendingQueue.size() > 2) {
            scrollDelay = 5;
        } else {
            scrollDelay = 10;
        }
    }

    public final void clearPending() {
        pendingQueue.removeAllElements();
        // pendingText itself is left as is; only the flag and offset are reset.
        hasPending = false;
        pendingOffset = 0;
    }

    public final String formatEmpty(byte first, byte second) {
        String text = "";
        return "";
    }

    public final void buildLabels() { // 各个标签信息
        // Both arrays are sized by labelNames, which must have at least 19 entries for rows 0 to
        // 18.
        rowLabels = new String[labelNames.length][2];
        rowColors = new int[labelNames.length][2];
        for (byte row = 0; row < 5; row++) {
            fillLabelRow(row, row);
        }
        // Kinds below 2 show a different stat set and captions for rows 5, 7, 8 and 9. Rows 6 and
        // 10 to 18 read the same stats for both.
        if (currentEntity.kind < 2) {
            fillRangeRow(5, 17, 18);
            fillLabelRow(6, 13);
            fillLabelRow(7, 8);
            fillLabelRow(8, 16);
            fillLabelRow(9, 42);
            rowLabels[5][0] = Strings.get((byte)1, 1286);
            rowLabels[7][0] = Strings.get((byte)1, 1287);
            rowLabels[8][0] = Strings.get((byte)1, 1288);
            rowLabels[9][0] = Strings.get((byte)1, 1289);
        } else {
            fillRangeRow(5, 28, 29);
            fillLabelRow(6, 13);
            fillLabelRow(7, 11);
            fillLabelRow(8, 27);
            fillLabelRow(9, 43);
            rowLabels[5][0] = Strings.get((byte)1, 1290);
            rowLabels[7][0] = Strings.get((byte)1, 1291);
            rowLabels[8][0] = Strings.get((byte)1, 1292);
            rowLabels[9][0] = Strings.get((byte)1, 1293);
        }
        fillLabelRow(10, 9);
        fillLabelRow(11, 12);
        fillLabelRow(12, 40);
        fillLabelRow(13, 41);
        fillLabelRow(14, 26);
        fillLabelRow(15, 7);
        fillLabelRow(16, 10);
        fillLabelRow(17, 36);
        fillLabelRow(18, 38);
    }

    private void fillLabelRow(int row, int source) { // 标签标题
        // stats[source][0] is the base value and [1] the modifier. Rows 0 to 4 also append a
        // nonzero modifier in parentheses with a sign. Colour index 2 marks a negative modifier, 1
        // a positive one and 3 zero.
        if (row < 5) {
            rowLabels[row][0] = labelNames[row];
            rowColors[row][0] = GameConfig.progressColors[0];
            rowLabels[row][1] = GuiUtil.formatValue(currentEntity.statValues[source][0], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1]);
            rowColors[row][1] = GameConfig.progressColors[0];
            if (currentEntity.statValues[source][1] < 0) {
                rowColors[row][1] = GameConfig.progressColors[2];
                StringBuffer buffer = new StringBuffer();
                rowLabels[row][1] = buffer.append(rowLabels[row][1]).append("(").append(((currentEntity.statValues[source][1] > 0) ? "+" : "-")).append(GuiUtil.formatValue(currentEntity.statValues[source][1], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1])).append(")").toString();
            } else if (currentEntity.statValues[source][1] > 0) {
                rowColors[row][1] = GameConfig.progressColors[1];
                StringBuffer buffer = new StringBuffer();
                rowLabels[row][1] = buffer.append(rowLabels[row][1]).append("(").append(((currentEntity.statValues[source][1] > 0) ? "+" : "-")).append(GuiUtil.formatValue(currentEntity.statValues[source][1], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1])).append(")").toString();
            } else {
                rowColors[row][1] = GameConfig.progressColors[3];
            }
        } else {
            rowLabels[row][0] = labelNames[row];
            rowColors[row][0] = GameConfig.progressColors[0];
            rowLabels[row][1] = GuiUtil.formatValue(currentEntity.statValues[source][0], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1]);
            if (currentEntity.statValues[source][1] < 0) {
                rowColors[row][1] = GameConfig.progressColors[2];
            } else if (currentEntity.statValues[source][1] > 0) {
                rowColors[row][1] = GameConfig.progressColors[1];
            } else {
                rowColors[row][1] = GameConfig.progressColors[3];
            }
        }
    }

    private void fillRangeRow(int row, int from, int to) {
        rowLabels[row][0] = labelNames[row];
        rowColors[row][0] = GameConfig.progressColors[0];
        // Shown as "min--max" from two stats; the colour comes from the first stat's modifier
        // only.
        rowLabels[row][1] = new StringBuffer().append(GuiUtil.formatValue(currentEntity.statValues[from][0], ColorTable.valueFormats[from][0], ColorTable.valueFormats[from][1])).append("--").append(GuiUtil.formatValue(currentEntity.statValues[to][0], ColorTable.valueFormats[to][0], ColorTable.valueFormats[to][1])).toString();
        if (currentEntity.statValues[from][1] < 0) {
            rowColors[row][1] = GameConfig.progressColors[2];
        } else if (currentEntity.statValues[from][1] > 0) {
            rowColors[row][1] = GameConfig.progressColors[1];
        } else {
            rowColors[row][1] = GameConfig.progressColors[3];
        }
    }

    public final void applyStatusNames() {
        // Labels are rebuilt before the four info strings are handed to the canvas.
        buildLabels();
        canvas.helpLines3 = new String[]{currentEntity.infoName, currentEntity.infoTitle, currentEntity.infoGroup, currentEntity.infoExtra};
    }

    public final byte getMaxColumnIndex() {
        byte max = 0;
        if (columns.length == 1) {
            max = (byte) columns[0].length;
        } else if (columns.length == 2) {
            if (columns[0].length > columns[1].length) {
                max = (byte) columns[0].length;
            } else {
                max = (byte) columns[1].length;
            }
        } else if (columns.length == 3) {
            if (columns[0].length > columns[1].length) {
                max = (byte) columns[0].length;
            } else {
                max = (byte) columns[1].length;
            }
            if (max < columns[2].length) {
                max = (byte) columns[2].length;
            }
        }
        // Returns the largest column length minus one. Lengths 3, 5 and 2 give 4. With zero or
        // more than three columns, max stays 0 and the result is -1.
        return (byte) (max - 1);
    }

    private void advanceLine() {
        if (currentLine == null) {
            if (chatQueues[0].size() > 0) {
                currentLine = ((Blit) chatQueues[0].elementAt(0)).text;
                count = GameConfig.defaultFont.stringWidth(currentLine);
                chatQueues[0].removeElementAt(0);
                scrollPos = 0;
            }
        } else if (scrollPos * 10 >= count + 240) {
            if (chatQueues[0].size() > 0) {
                currentLine = ((Blit) chatQueues[0].elementAt(0)).text;
                count = GameConfig.defaultFont.stringWidth(currentLine);
                chatQueues[0].removeElementAt(0);
                scrollPos = 0;
            } else {
                currentLine = null;
            }
        } else {
            ++scrollPos;
        }
    }

    private void initQueues() {
        for (int i = 0; i < 8; i++) {
            // Eight message queues start at their own capacities, and two chat queues start at 8.
            // All of them grow by one element at a time.
            messageQueues[i] = new Vector(capacities[i], 1);
        }
        for (int q = 0; q < 2; q++) {
            chatQueues[q] = new Vector(8, 1);
        }
    }

    /**
     * Collects the ids of the filled slots among 14, in slot order with gaps removed; the result
     * has length 0 when no slot is filled.
     */
    public final short[] getOtherSlotIds() {
        short[] slots = null;
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (infoDisplay.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (infoDisplay.slots[i2] != null) {
                slots[j] = infoDisplay.slots[i2].sortKey;
                j = (byte) (j + 1);
            }
        }
        return slots;
    }

    public final short[] getSlotIds() {
        short[] slots = null;
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (currentEntity.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (currentEntity.slots[i2] != null) {
                slots[j] = currentEntity.slots[i2].sortKey;
                j = (byte) (j + 1);
            }
        }
        return slots;
    }

    public final short[] collectAllIds() {
        short[] buffSkills = buffer.getIds((byte) 0);
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (currentEntity.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        short[] slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (currentEntity.slots[i2] != null) {
                slots[j] = currentEntity.slots[i2].sortKey;
                j = (byte) (j + 1);
            }
        }
        short[] ids = null;
        // Buff ids come first, then slot ids in slot order. Returns null when both are empty. When
        // only buff ids exist, the array from getIds is returned as is.
        if (buffSkills != null || j > 0) {
            if (buffSkills != null && j > 0) {
                ids = new short[buffSkills.length + j];
                System.arraycopy(buffSkills, 0, ids, 0, buffSkills.length);
                System.arraycopy(slots, 0, ids, buffSkills.length, j);
            } else if (buffSkills != null) {
                ids = buffSkills;
            } else if (j > 0) {
                ids = new short[j];
                System.arraycopy(slots, 0, ids, 0, j);
            }
        }
        return ids;
    }

    public final void setSingleId(byte kind, short id) {
        // Wraps the id in a one-element array and applies it to imageCache.
        short[] ids = new short[]{id};
        applyEffectLocal(kind, ids, true);
    }

    public final void applyEffect(byte kind, short[] ids, byte flag) {
        ImageSequenceLoader effect = null;
        if (ids != null) {
            if (flag == 0) {
                effect = (ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(ColorTable.effectIds[kind]), false);
            }
            effect.setIds(GuiUtil.uniqueSorted(ids), flag);
            removeEffectsOfType(flag);
            actions.addElement(effect);
        }
    }

    public final void removeEffectsOfType(byte type) {
        byte i = 0;
        // i is not advanced after a removal because the next element shifts into the same index.
        while (i < actions.size()) {
            ImageSequenceLoader e = (ImageSequenceLoader) actions.elementAt(i);
            if (e.mode == type) {
                e.release();
                actions.removeElementAt(i);
            } else {
                ++i;
            }
        }
    }

    /**
     * At most one finished effect is dropped per call, then only the first effect of kind 0 is
     * applied to imageCache.
     */
    private void applyFirstEffect() {
        for (byte i = 0; i < actions.size(); i++) {
            ImageSequenceLoader e = (ImageSequenceLoader) actions.elementAt(i);
            if (e.isDone()) {
                actions.removeElementAt(i);
                break;
            }
        }
        for (byte i = 0; i < actions.size(); i++) {
            ImageSequenceLoader e = (ImageSequenceLoader) actions.elementAt(i);
            if (e.mode == 0) {
                imageCache = e.loadNext(imageCache);
                return;
            }
        }
    }

    public final void applyEffectLocal(byte kind, short[] ids, boolean global) {
        ImageSequenceLoader effect = null;
        if (ids != null) {
            effect = (ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(ColorTable.effectIds[kind]), false);
            // global writes into imageCache, otherwise into loadedImages. Null ids do nothing.
            if (global) {
                imageCache = effect.loadImages(GuiUtil.uniqueSorted(ids), imageCache);
            } else {
                loadedImages = effect.loadImages(GuiUtil.uniqueSorted(ids), loadedImages);
            }
        }
    }

    public final void applySingleEffect(int kind, int id) {
        ImageSequenceLoader effect = null;
        effect = (ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(ColorTable.effectIds[kind]), false);
        short[] ids = new short[]{(short) id};
        imageCache = effect.loadImages(GuiUtil.uniqueSorted(ids), imageCache);
    }

    private void applyMagicEffect(short[] ids) {
        // Effect group entry 6 updates the shared Skill.effectTable instead of a field of this
        // class.
        Skill.effectTable = ((ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(6), false)).loadImages(GuiUtil.uniqueSorted(ids), Skill.effectTable);
    }

    public final void applyShortEffect(int id) {
        // Effect group entry 7 writes into pageCache.
        ImageSequenceLoader effect = (ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(7), false);
        short[] ids = new short[]{(short) id};
        pageCache = effect.loadImages(GuiUtil.uniqueSorted(ids), pageCache);
    }

    public final void buildDataSource() {
        entryTable = null;
        // The entry count is cast to byte. entryTable stays null when the entity has no entries.
        byte count = (byte) currentEntity.entries.size();
        if (count > 0) {
            int[][] sorted = new int[count][2];
            byte i = 0;
            for (Enumeration keys = currentEntity.entries.elements(); keys.hasMoreElements();) {
                EntryInfo ni = (EntryInfo) keys.nextElement();
                sorted[i][0] = ni.order;
                sorted[i][1] = ni.id;
                i = (byte) (i + 1);
            }
            // 按排序键做插入排序
            for (byte t = 1; t < count; t = (byte) (t + 1)) {
                int key = sorted[t][0];
                int temp = sorted[t][1];
                int i2 = t;
                do {
                    if (sorted[i2 - 1][0] <= key) {
                        break;
                    }
                    sorted[i2][0] = sorted[i2 - 1][0];
                    sorted[i2][1] = sorted[i2 - 1][1];
                    i2--;
                } while (i2 > 0);
                sorted[i2][0] = key;
                sorted[i2][1] = temp;
            }
            entryTable = new EntryTable();
            entryTable.allocate(count);
            // Equal keys stop the shift because of <=, so entries with the same order keep their
            // enumeration order (stable sort, ascending by order).
            for (byte i3 = 0; i3 < count; i3 = (byte) (i3 + 1)) {
                // Entries are keyed by the decimal string of their id, so each sorted id is looked
                // up again to get the full record.
                EntryInfo ni2 = (EntryInfo) currentEntity.entries.get(String.valueOf(sorted[i3][1]));
                entryTable.names[i3] = ni2.name;
                entryTable.marks[i3] = 0;
                // States above 1 are clamped to 1; 0 and 1 pass through unchanged.
                entryTable.states[i3] = ni2.state > 1 ? (byte) 1 : ni2.state;
                entryTable.values[i3] = ni2.value;
                entryTable.positions[i3][0] = (short) ni2.x;
                entryTable.positions[i3][1] = ni2.y;
                entryTable.ids[i3] = ni2.id;
            }
            entryTable.finish();
        }
    }

    public final void buildSelectionMenu() {
        if (actionFlag == 30) {
            byte b = canvas.screenId;
            if (b == 21) {
                byte index = -1;
                byte i = (byte) activeIds.size();
                clearArrays();
                // Two passes over activeIds put online units (state 1) first and all others after
                // them. Both passes skip the own player id. The arrays are sized to the full
                // count, and the slot left at t holds the closing entry.
                if (i > 1) {
                    allocArrays(i);
                    byte t = 0;
                    UnitView ti;
                    for (Enumeration keys = activeIds.elements(); keys.hasMoreElements();) {
                        ti = (UnitView) keys.nextElement();
                        if (ti.id != ((PlayerState) currentEntity).id && ti.state == 1) {
                            // index ends at the last online unit written, and only that row gets
                            // the marker image cut from the UI sheet.
                            index = t;
                            names[index] = ti.name;
                            ids2[index] = ti.shownValue;
                            kinds[index] = ti.job;
                            flags[index] = ti.state;
                            ids[index] = ti.id;
                            t = (byte) (t + 1);
                        }
                    }
                    for (Enumeration keys2 = activeIds.elements(); keys2.hasMoreElements();) {
                        ti = (UnitView) keys2.nextElement();
                        if (ti.id != ((PlayerState) currentEntity).id && ti.state != 1) {
                            names[t] = ti.name;
                            ids2[t] = ti.shownValue;
                            kinds[t] = ti.job;
                            flags[t] = ti.state;
                            ids[t] = ti.id;
                            t = (byte) (t + 1);
                        }
                    }
                    names[t] = new StringBuffer().append(Strings.get((byte)1, 1298)).append(hasBattle ? Strings.get((byte)1, 1299) : Strings.get((byte)1, 1624)).toString();
                    // -1 marks the closing entry: no level text and no job icon.
                    ids2[t] = -1;
                    kinds[t] = -1;
                    flags[t] = -1;
                }
                if (canvas.dialog == null) {
                    return;
                }
                if (names == null) {
                    return;
                }
                canvas.dialog.reset();
                TableView panel = (TableView) canvas.dialog.getElement((byte) 0);
                panel.clearRows();
                panel.setColumnTitles(new String[]{Strings.get((byte)1, 1300), Strings.get((byte)1, 1377)}, 7802127, 16762624);
                Image icon = null;
                try {
                    icon = Image.createImage("/ui/jobSmall.png");
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                Image[] jobIcons = new Image[4];
                for (int m = 0; m < jobIcons.length; m++) {
                    // The sheet holds four 11x11 job icons side by side; a kinds value of 0 to 3
                    // picks one, and -1 gives no icon.
                    jobIcons[m] = Image.createImage(icon, m * 11, 0, 11, 11, 0);
                }
                for (int index2 = 0; index2 < names.length; index2++) {
                    ScrollingLabel[] rows = new ScrollingLabel[panel.getColumnCount()];
                    String[] ss = {names[index2], ((ids2[index2] == -1) ? null : new StringBuffer().append(ids2[index2]).append("").toString())};
                    for (int n = 0; n < panel.getColumnCount(); n++) {
                        rows[n] = new ScrollingLabel();
                        Image j = (n != 0 || kinds[index2] == -1) ? null : jobIcons[kinds[index2]];
                        Image f = (n != 0 || index != index2) ? null : Image.createImage(GameConfig.jobSmallImage, 44, 0, 9, 7, 0);
                        rows[n].setup(GuiUtil.joinImages(j, f), new int[]{16762624}, (ss[n] == null) ? null : new String[]{ss[n]}, null, null, 16762624, null, n != 0);
                    }
                    panel.addRow(rows);
                }
                canvas.dialog.activate(panel.focusIndex);
                canvas.dialogMode = 2;
            }
        }
    }

    public final boolean sendBuyRequest() {
        // The state is switched to sending before the request goes out. Code 209 carries an empty
        // body.
        setState(MODE_SEND);
        writer.reset();
        return connection.send(209, writer.toByteArray());
    }

    private void receiveItemList() {
        try {
            setState(MODE_WAIT);
            records.removeAllElements();
            // Fields are read in a fixed order that has to match what the server sends. loaded is
            // set only after the whole list was read; on an exception the items read so far stay
            // in records.
            short count = reader.readShort();
            for (int i = 0; i < count; i++) {
                ImageBank item = new ImageBank();
                item.id = reader.readInt();
                item.type = reader.readByte();
                item.name = reader.readString();
                item.info = reader.readString();
                item.cost = reader.readUnsignedShort();
                item.amount = reader.readUnsignedShort();
                records.addElement(item);
            }
            selectMode = true;
            ready2 = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final boolean sendUseRequest(int shopId) {
        setState(MODE_SEND);
        writer.reset();
        // Code 210 carries only the int id.
        writer.write(shopId);
        return connection.send(210, writer.toByteArray());
    }

    private void receiveLogin() {
        setState(MODE_WAIT);
        byte success = reader.readByte();
        // A success byte of 1 is followed by two strings, any other value by one error string.
        if (success == 1) {
            hintText = reader.readString();
            labelText = reader.readString();
            // A DataSource is created from labelText only when the hint matches this text.
            if (hintText.equals(Strings.get((byte)1, 1302))) {
                audioSink = new DataSource(labelText, 16777215, (short) 230);
            }
        } else {
            queueText(reader.readString());
        }
    }

    public final void sendRegistration(String user, String data, String correct) {
        ByteStream reader = new ByteStream();
        reader.reset();
        // Field order is data, user, correct. The packet is queued under code 211 rather than sent
        // at once.
        reader.write(data);
        reader.write(user);
        reader.write(correct);
        Message2 obj = new Message2();
        obj.text = Strings.get((byte)1, 1303);
        obj.code = 211;
        queuePacket(211, reader.toByteArray());
    }

    private void receiveLoginResult() {
        setState(MODE_WAIT);
        // The leading byte is read and discarded to reach the text.
        reader.readByte();
        Message2 obj = new Message2();
        obj.text = reader.readString();
        obj.code = 211;
        captionText = obj.text;
    }

    private void sendLogout() {
        queueText(Strings.get((byte)1, 1304));
        ready2 = true;
        // Tip 7 is shown once: flag 3 is set and saved under the player id, so later calls skip
        // it.
        if (!GameConfig.isFlagSet(3, ((PlayerState) currentEntity).stateFlags)) {
            showTip((byte) 7);
            GameConfig.setFlag(3, true);
            RecordCache.saveFirstInfo(((PlayerState) currentEntity).id, GameConfig.unlockBits);
        }
    }

    public final boolean sendIdList(Vector vector)
    {
        writer.reset();
        // Only the low 8 bits of the size are written, so the list must hold at most 255 ids; each
        // element's toString must parse as an int, or NumberFormatException is thrown.
        writer.write((byte) vector.size());
        for(int i = 0; i < vector.size(); i++)
            writer.write(Integer.parseInt(vector.elementAt(i).toString()));

        return connection.send(213, writer.toByteArray());
    }

    private void readInSession()
    {
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            hasBattle = true;
            byte n = reader.readByte();
            // The listed ints are read and dropped only to keep the reader aligned with the next
            // message field.
            for(int i = 0; i < n; i++)
                reader.readInt();

        } else
        {
            hasBattle = false;
            // The string is read and dropped for the same reason.
            reader.readString();
        }
    }

    public final boolean sendIndex(int n, boolean flag)
    {
        writer.reset();
        writer.write(n);
        return connection.send(212, writer.toByteArray());
    }

    private void toggleFlag()
    {
        byte flag;
        if((flag = reader.readByte()) == 1)
            canvas.selectedItem.visible = !canvas.selectedItem.visible;
    }

    public final void release()
    {
        // After release the connection is null, so no send method may be called until a new one is
        // set.
        connection.close2();
        connection = null;
        world.release();
        world = null;
        buffer.clearAll();
        audio.entries.clear();
        audio = null;
        GameConfig.currentMenu.stop();
        for(byte i = 0; i < slots.length; i++)
        {
            slots[i] = null;
            altSlots[i] = null;
        }

        imageCache.clear();
        pageCache.clear();
        columns = null;
        // messageQueues must already be allocated, or this loop throws NullPointerException.
        for(byte i = 0; i < messageQueues.length; i++)
            messageQueues[i].removeAllElements();

        ready3 = false;
    }

    private String applyTemplate(String s)
    {
        String as[] = new String[4];
        as[0] = currentEntity.playerName;
        as[1] = ColorTable.colors[currentEntity.colorIndex];
        as[2] = currentEntity.extraText.equals("") ? "" : currentEntity.extraText;
        as[3] = currentEntity.suffix;
        String s2 = s;
        // Token i is replaced by as[i], so placeholderTokens may hold at most four tokens.
        for(byte i = 0; i < GameConfig.placeholderTokens.length; i++)
            s2 = GuiUtil.replaceSubstring(s2, GameConfig.placeholderTokens[i], as[i]);

        return s2;
    }

    private void readEntry(Equipment item)
    {
        // Field order here must match the stream exactly, since every subtype in readNode keeps
        // reading right after these fields.
        item.cost = reader.readInt();
        item.name = reader.readString();
        item.sortKey = reader.readShort();
        // Masking keeps level in 0..255, so a wire byte of -56 becomes 200; weight below is not
        // masked and stays in -128..127.
        item.level = (short)(reader.readByte() & 0xff);
        item.applyFlags(reader.readByte());
        // bit 0: equipped, bit 1: locked, bits 4-7: tier
        byte flags = reader.readByte();
        // Example: flags 0x53 (binary 0101 0011) gives equipped true, locked true and tier 5; bits
        // 2 and 3 are not used here.
        item.equipped = (flags & 1) != 0;
        item.locked = (flags >> 1 & 1) != 0;
        item.tier = (byte)(flags >> 4 & 0xf);
        item.power = (short)(reader.readByte());
        item.slotIndex = reader.readByte();
        item.setShownValues();
    }

    private Equipment readNode(boolean full)
    {
        byte kind;
        // The leading kind byte picks the subclass; any kind other than 0 to 4 returns null after
        // consuming only that byte, so callers must handle null.
        if((kind = reader.readByte()) == 0)
        {
            BattleUnit unit = new BattleUnit();
            readEntry(unit);
            unit.star = reader.readByte();
            // Only BattleUnit depends on full; the four extra fields must be in the stream exactly
            // when full is true.
            if(full)
            {
                unit.tier2 = reader.readByte();
                unit.bonus = reader.readByte();
                unit.rank2 = reader.readByte();
                unit.unitId = reader.readShort();
            }
            return unit;
        }
        if(kind == 1)
        {
            BasicItem monster = new BasicItem();
            readEntry(monster);
            return monster;
        }
        if(kind == 2)
        {
            TwoStepItem step = new TwoStepItem();
            readEntry(step);
            return step;
        }
        if(kind == 3)
        {
            SlotItem town = new SlotItem();
            readEntry(town);
            town.selected2 = reader.readInt();
            return town;
        }
        if(kind == 4)
        {
            PayloadRecord bitmap = new PayloadRecord();
            readEntry(bitmap);
            bitmap.visible2 = reader.readBoolean();
            if(bitmap.visible2)
                bitmap.slot2 = reader.readShort();
            else
                bitmap.slot2 = -1;
            // The data array is assigned only when this marker byte is 1; its count is read as a
            // signed byte, so it must stay within 0..127.
            if(reader.readByte() == 1)
            {
                byte n = reader.readByte();
                bitmap.data = new byte[n];
                for(byte i = 0; i < n; i++)
                    bitmap.data[i] = reader.readByte();

            }
            return bitmap;
        } else
        {
            return null;
        }
    }

    public final void showEntryDialog(Equipment item)
    {
        Blit blit;
        (blit = new Blit()).kind = 7;
        blit.text = "";
        blit.allocate(1);
        blit.items[0] = item;
        blit.prices[0] = item.cost;
        blit.names[0] = item.name;
        // Tier is copied only for rank 0 items; rank 3 uses a different prompt text from all other
        // ranks.
        if(item.rank == 0)
            blit.tiers[0] = item.tier;
        if(item.rank == 3)
            blit.setText(new StringBuffer().append(Strings.get((byte)1, 1305)).append(item.name).toString());
        else
        blit.setText(new StringBuffer().append(Strings.get((byte)1, 1306)).append(item.name).toString());
        // The same dialog goes to queues 7 and 0 and into the history.
        queueItem((byte) 7, blit);
        queueItem((byte) 0, blit);
        addHistory(blit);
    }

    private void readItemNames()
    {
        setState(MODE_WAIT);
        itemNames = null;
        costTable = null;
        short total;
        // Both arrays are cleared first, so a total of zero or less leaves them null rather than
        // holding an older list.
        if((total = reader.readShort()) > 0)
        {
            itemNames = new String[total];
            costTable = new short[total];
            for(short i = 0; i < total; i++)
            {
                costTable[i] = reader.readShort();
                // Each label is the cost followed by a fixed suffix string.
                itemNames[i] = new StringBuffer().append(costTable[i]).append(Strings.get((byte) 1, 1307)).toString();
            }

        }
    }

    public final boolean sendConfirm()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(239, writer.toByteArray());
    }

    private void readAccountInfo()
    {
        setState(MODE_WAIT);
        currentEntity.sceneType = reader.readByte();
        currentEntity.extraText = reader.readString();
        currentEntity.sceneId = reader.readInt();
        currentEntity.sceneCount = reader.readInt();
        // This int is read and dropped to reach sessionId.
        reader.readInt();
        inventoryTitle = reader.readString();
        inventoryX = reader.readInt();
        inventoryY = reader.readInt();
    }

    public final boolean sendSelection(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(n);
        return connection.send(240, writer.toByteArray());
    }

    private void readCommandResult()
    {
        setState(MODE_IDLE);
        byte flag;
        // A flag of 1 requires currentEntity to be a PlayerState, because the value is stored
        // through that cast.
        if((flag = reader.readByte()) == 1)
        {
            ((PlayerState) currentEntity).shownValue = reader.readShort();
            setState(MODE_IDLE);
            // sendConfirm switches to MODE_SEND, so this branch ends in MODE_SEND, not idle.
            sendConfirm();
            queueText(Strings.get((byte) 1, 1308));
            return;
        } else
        {
            setState(MODE_IDLE);
            queueText(reader.readString());
            return;
        }
    }

    public final boolean sendCancel()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(242, writer.toByteArray());
    }

    private void readStatus3()
    {
        setState(MODE_WAIT);
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            // The confirm sets MODE_SEND, overriding the MODE_WAIT set above.
            sendConfirm();
            queueText(Strings.get((byte)1, 1309));
        } else
        {
            queueText(reader.readString());
        }
    }

    public final void addOption(String s, int i)
    {
        Message2 entry;
        (entry = new Message2()).text = s;
        entry.code = i;
        messages.addElement(entry);
    }

    private void readBankList()
    {
        // The leading string is read and not used.
        reader.readString();
        int n = reader.readInt();
        for(int i = 0; i < n; i++)
        {
            byte flag = reader.readByte();
            int k = reader.readInt();
            RecordCache.getEntry(flag, String.valueOf(k), false);
        }

        // Resources are committed once, after every pair has been loaded.
        RecordCache.flushPending();
    }

    public final boolean sendShort(short value)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(value);
        return connection.send(287, writer.toByteArray());
    }

    public final void handleResponse()
    {
        EntryTable page = readTable(reader);
        showItems(page);
        // Kind 14 pages also go to the callback, which must be set whenever such a page can
        // arrive.
        if(page.getNumber() == 14)
            callback.onPageData(page);
    }

    public final void handlePayment(String dialogTitle)
    {
        String resultText = reader.readString();
        String method = reader.readString();
        // The method name is kept because sendSmsCode sends it back.
        nameB = method;
        int code;
        // resultText and method are always read before the code so the stream stays aligned; a
        // non-zero code shows resultText and reads nothing more.
        if((code = reader.readInt()) == 0)
        {
            String[] options = null;
            if(method.equals("SMS"))
            {
                // Port and number are kept for computeFee.
                smsPort = reader.readString();
                smsNumber = reader.readString();
                canvas.openRechargeForm(method, null,dialogTitle);
                GameScreen screen = canvas;
                screen.changeState((byte)114);
                return;
            }
            if(method.equals("CARD"))
            {
                // cardType is kept for sendPayment.
                cardType = reader.readInt();
                byte n;
                if((n = reader.readByte()) > 0)
                {
                    options = new String[n];
                    for(byte i = 0; i < n; i++)
                        options[i] = reader.readString();

                }
                canvas.openRechargeForm(method, options,dialogTitle);
                GameScreen screen = canvas;
                screen.changeState((byte)114);
                return;
            }
            if(method.equals("CMCC_NEW_PLT") || method.equals("WAP"))
            {
                byte n;
                // With zero options nothing is opened and no state change is made.
                if((n = reader.readByte()) > 0)
                {
                    String s[] = new String[n];
                    for(byte i = 0; i < n; i++)
                        s[i] = reader.readString();

                    canvas.openRechargeForm(method, s,dialogTitle);
                    GameScreen screen = canvas;
                    screen.changeState((byte)114);
                    return;
                }
            } else
            if(method.equals("BANK_TRANSFER") || method.equals("ONLINE_BANKING"))
            {
                String bankInfo = reader.readString();
                GuiUtil.startLoader(midlet, bankInfo);
                return;
            }
        } else
        {
            queueText(resultText);
        }
    }

    public final boolean sendPayment(String playerName, String email, String bank, String codeA)
    {
        setState(MODE_SEND);
        writer.reset();
        // playerName must not be null, since equals is called on it; an empty name is replaced by
        // the first entry of GameData.slotNames.
        if(playerName.equals(""))
            writer.write(GameConfig.inputValues[0]);
        else
            writer.write(playerName);
        writer.write(email);
        writer.write(bank);
        writer.write(codeA);
        writer.write(cardType);
        return connection.send(289, writer.toByteArray());
    }

    public final boolean sendAmountCheck(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(n);
        return connection.send(290, writer.toByteArray());
    }

    public final void readPrompt()
    {
        setState(MODE_IDLE);
        byte flag = reader.readByte();
        Object placeholder = null;
        if(flag == 1)
        {
            canvas.state = 1;
            canvas.statusText = Strings.get((byte)1, 1310);
            return;
        } else
        {
            canvas.state = 2;
            String text = reader.readString();
            canvas.statusText = text;
            return;
        }

    }

    public final void readToken()
    {
        setState(MODE_WAIT);
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            displayText = reader.readString();
            // The menu's first item must be a ButtonWidget; if setting its text fails, the error
            // is printed and the text is still queued below.
            try
            {
                ((ScrollingTextPanel)canvas.menu.getElement((byte) 0)).setText(displayText);
            } catch(RuntimeException error)
            {
                RuntimeException copy = error;
                error.printStackTrace();
            }
        } else
        {
            displayText = reader.readString();
        }
        queueText(displayText);
    }

    public final byte computeFee(int n)
    {
        // Non-positive amounts return 2 without using the calculator; otherwise smsNumber and
        // smsPort come from the last SMS payment response and are null if none has arrived.
        if(n <= 0)
            return 2;
        SmsSender calc;
        return (calc = new SmsSender()).sendSms(smsNumber, smsPort, n);
    }

    public final boolean sendSmsCode(byte code)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(nameB);
        writer.write(code);
        return connection.send(299, writer.toByteArray());
    }

    public final void readPassword()
    {
        setState(MODE_IDLE);
        byte flag = reader.readByte();
        Object placeholder = null;
        if( flag == 1)
        {
            canvas.state = 1;
            canvas.statusText = Strings.get((byte)1, 1311);
            return;
        } else
        {
            canvas.state = 2;
            String text = reader.readString();
            canvas.statusText = text;
            return;
        }

    }

    public final boolean sendReceipt(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(n);
        return connection.send(292, writer.toByteArray());
    }

    public final void readCalendar()
    {
        setState(MODE_WAIT);
        byte n = reader.readByte();
        canvas.menu = new SceneManager();
        canvas.menu.loadFromResource("/data/ui/Activity_Calendar.bin");
        // The menu is reloaded even when no entries arrive; it is only filled and switched to mode
        // 2 when n is positive.
        if(n > 0)
        {
            calendarEntries = new String[n][2];
            calendarViews = new DataSource[n];
            for(byte i = 0; i < n; i++)
            {
                calendarEntries[i][0] = reader.readString();
                calendarEntries[i][1] = reader.readString();
                calendarViews[i] = new DataSource(calendarEntries[i][1], 0xffffff, (short) 210);
            }

            TableView panel = (TableView)canvas.menu.getElement(canvas.menu.activeId);
            int[] palette = {16777215};
            for(int i = 0; i < calendarEntries.length; i++)
            {
                ScrollingLabel[] rows = new ScrollingLabel[panel.getColumnCount()];
                for(int j = 0; j < panel.getColumnCount(); j++)
                {
                    rows[j] = new ScrollingLabel();
                    rows[j].setup(null, palette, new String[]{calendarEntries[i][0]}, null, null, -1, null, false);
                }

                panel.addRow(rows);
            }

            canvas.menu.activate(panel.focusIndex);
            canvas.menu.cursorMode = 2;
        }
    }

    public final void readPageTable()
    {
        setState(MODE_WAIT);
        camera = new MenuHandler();

        camera.game = canvas;
        camera.mode = 2;
        byte n = reader.readByte();
        camera.labels = new String[n];
        camera.subLabels = new String[n][];
        camera.counts = new byte[n];
        camera.actions = new int[n];
        camera.subActions = new int[n][];
        extraTable = new String[n][][];
        for(byte i = 0; i < n; i++)
        {
            camera.actions[i] = reader.readByte();
            camera.labels[i] = reader.readString();
            camera.counts[i] = reader.readByte();
            // A count of -1 marks an entry with no sub-items; its subLabels, values and extraTable
            // rows stay null.
            if(camera.counts[i] != -1)
            {
                camera.subLabels[i] = new String[camera.counts[i]];
                camera.subActions[i] = new int[camera.counts[i]];
                // Each extraTable row holds the value, a byte code, the label and a trailing
                // string, in that order.
                extraTable[i] = new String[camera.counts[i]][4];
                for(byte j = 0; j < camera.counts[i]; j++)
                {
                    camera.subActions[i][j] = reader.readInt();
                    extraTable[i][j][0] = Integer.toString(camera.subActions[i][j]);
                    extraTable[i][j][1] = Integer.toString(reader.readByte());
                    camera.subLabels[i][j] = reader.readString();
                    extraTable[i][j][2] = camera.subLabels[i][j];
                    extraTable[i][j][3] = reader.readString();
                }

            }
        }

        camera.start();
    }

    public final boolean sendNamedValue(int n, String s, byte actionType)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(s);
        return connection.send(293, writer.toByteArray());
    }

    public final void readTimeout()
    {
        setState(MODE_IDLE);
        actionType = reader.readByte();
        String text;
        String result;
        // A null string falls back to a stock message.
        if((text = reader.readString()) != null)
            result = text;
        else
            result = Strings.get((byte)1, 1312);
        queueText(result);
    }

    public final boolean sendStart()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(297, writer.toByteArray());
    }

    public final boolean sendVerify(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(n);
        return connection.send(345, writer.toByteArray());
    }

    public final boolean sendSession()
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(dayFrom);
        writer.write(yearFrom);
        writer.write(valueType);
        return connection.send(294, writer.toByteArray());
    }

    public final void readPaymentResult()
    {
        setState(MODE_WAIT);
        optionD = reader.readByte();
        if(optionD == 1)
        {
            actionType = 1;
            // amount is kept for sendAccount, which writes it back.
            amount = reader.readInt();
            message = reader.readString();
            byte pageCount = reader.readByte();
            byte tabCount = reader.readByte();
            timeoutSeconds = reader.readShort();
            if(timeoutSeconds > 0)
            {
                canvas.alignment = 1;
                // The multiply is done in int: the largest short, 32767 seconds, gives 32,767,000
                // ms, which fits. Example: 30 seconds puts the deadline 30000 ms after now. A zero
                // or negative timeout keeps the previous deadline.
                deadline = GuiUtil.currentTimeMillis() + (long)(timeoutSeconds * 1000);
            }
            short extra = reader.readShort();
            byte size;
            if((size = reader.readByte()) > 0)
            {
                String[] firstList = new String[size];
                String[] secondList = new String[size];
                for(byte i = 0; i < size; i++)
                {
                    firstList[i] = reader.readString();
                    secondList[i] = reader.readString();
                }

                // Arguments are passed in a different order than they were read: tabCount before
                // pageCount, and the second list before the first.
                canvas.openActivity(tabCount, pageCount,secondList, firstList, extra);
            }
            GameScreen screen = canvas;
            screen.changeState((byte)112);
            return;
        } else
        {
            errorText = reader.readString();
            canvas.setState((byte)43,true);
            return;
        }
    }

    public final boolean sendAccount(String name)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.write(dayFrom);
        writer.write(yearFrom);
        writer.write(amount);
        writer.write(name);
        return connection.send(295, writer.toByteArray());
    }

    public final void readAction()
    {
        setState(MODE_IDLE);
        actionType = reader.readByte();
        if(actionType == 0)
        {
            errorText = reader.readString();
            return;
        }
        if(actionType == 1)
        {
            // Action 1 replies at once with the current session fields.
            sendSession();
            return;
        }
        if(actionType == 2)
        {
            queueText(reader.readString());
            return;
        } else
        {
            queueText(reader.readString());
            return;
        }
    }

    public final void showItems(EntryTable table)
    {
        for(int i = 0; i < table.entries.length; i++)
            setSingleId((byte)5, Short.parseShort(table.entries[i].label));

    }

    // Moves pending keys already known to the registry out, then marks buffer entries and slots holding those ids.
    private void filterExpired()
    {
        Enumeration keys = currentEntity.pendingKeys.keys();
        Vector expired = new Vector();
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            if(currentEntity.registry.entries.containsKey(key))
            {
                currentEntity.pendingKeys.remove(key);
                expired.addElement(key);
            }
        }
        short ids[] = new short[expired.size()];
        for(byte i = 0; i < expired.size(); i++)
            ids[i] = Short.parseShort((String)expired.elementAt(i));

        // Matching buffer entries become -100; zero entries are skipped, so they never match.
        for(byte i = 0; i < buffer.statusEffects.length; i++)
            if(buffer.statusEffects[i] != 0 && containsShort(ids, buffer.statusEffects[i]))
                buffer.statusEffects[i] = -100;

        // Only kind 0 slots in state 0 are set to -1; slots in other states are left as they are.
        for(byte i = 0; i < slots.length; i++)
            if(getSlotKind(i) == 0 && ((Slot)slots[i]).state == 0 && containsShort(ids, (short) ((Slot)slots[i]).itemId))
                ((Slot)slots[i]).state = -1;

    }

    private boolean containsShort(short values[], short targetShort)
    {
        boolean found = false;
        // Linear scan; an empty array returns false.
        for(byte i = 0; i < values.length; i++)
            if(targetShort == values[i])
            {
                found = true;
                break;
            }

        return found;
    }

    public final void updateListEntry(PlayerState playerState)
    {
        UnitView view;
        // Only kind 3 players with a view registered under their entity id are copied; null input
        // or a missing table does nothing.
        if(playerState != null && activeIds != null && playerState.kind == 3 && (view = (UnitView)activeIds.get(String.valueOf(playerState.id))) != null)
        {
            view.hpCurrent = playerState.hp;
            view.hpMax = playerState.maxHp;
            view.mpCurrent = playerState.mp;
            view.mpMax = playerState.maxMp;
            view.shownValue = playerState.shownValue;
        }
    }

    final byte[] readBytes()
    {
        byte n;
        // The length prefix is a signed byte, so only 1..127 bytes can be returned; zero, and
        // prefixes of 128 or more (which read as negative), yield null and consume nothing
        // further.
        if((n = reader.readByte()) <= 0)
            return null;
        byte result[] = new byte[n];
        for(byte i = 0; i < n; i++)
            result[i] = reader.readByte();

        return result;
    }

    public final boolean sendRefresh()
    {
        // dirty is cleared before sending, so it stays cleared even if the send fails.
        dirty = false;
        writer.reset();
        return connection.send(313, writer.toByteArray());
    }

	private void readItemEntry2() {
		byte status;
		// A positive status carries an entry id. Status 1 adds a new entry and reads one more byte
		// (kind). Any other positive status only updates a known entry. A status of 0 or less
		// carries a text message instead. Every positive status uses up one free slot.
		if ((status = reader.readByte()) > 0) {
			String key = String.valueOf(reader.readShort());
			currentEntity.freeSlots--;
			addOption(Strings.get((byte) 1, 1313), 10000);
			if (status == 1) {
				GraphNode info = currentEntity.itemCatalog.find(key);
				CellData entry;
				(entry = new CellData()).id = Short.parseShort(key);
				entry.label = key;
				entry.type = reader.readByte();
				entry.iconId = info.flags;
				entry.typeId = info.category;
				entry.priority = (short) info.amount;
				if (entry.type == 0) {
					buffer.addStatus(entry.id);
				}
				// The hint fires only when the buffer size is exactly 3. Further kind-0 entries do
				// not repeat it.
				if (buffer.countStatus() == 3) {
					showTip((byte) 3);
				}
				entry.layer = status;
				currentEntity.entries.put(entry.label, entry);
				// The first entry ever stored triggers hint 1.
				if (currentEntity.entries.size() == 1) {
					showTip((byte) 1);
				}
			} else {
				// an already known entry only changes its status
				((CellData) currentEntity.entries.get(key)).layer = status;
			}
		} else {
			queueText(reader.readString());
		}
		dirty = true;
	}

	public final boolean sendSaveRequest() {
		writer.reset();
		return connection.send(314, writer.toByteArray());
	}

	public final boolean hasDialogs() {
		if (dialogQueue.size() > 0)
			return true;
		return false;
	}

	/**
	 * dialogQueue is used as a stack. Entries are appended here, and peekDialog and popDialog both
	 * work on the last element. Null dialogs are ignored.
	 */
	private void pushDialog(MenuPanel dialog) {
		if (null != dialog)
			dialogQueue.addElement(dialog);
	}

	public final void popDialog() {
		int size;
		if ((size = dialogQueue.size()) > 0)
			dialogQueue.removeElementAt(size - 1);
	}

	public final MenuPanel peekDialog() {
		MenuPanel dialog = null;
		int size;
		if ((size = dialogQueue.size()) > 0)
			dialog = (MenuPanel) dialogQueue.elementAt(size - 1);
		// flagN is raised here only while initialized is false. advanceDialog clears it once the
		// stack is empty.
		if (null != dialog && !initialized)
			flagN = true;
		return dialog;
	}

	public final void advanceDialog() {
		// currentDialog is cleared first so that no stale dialog stays referenced once the top of
		// the stack is popped.
		currentDialog = null;
		popDialog();
		currentDialog = peekDialog();
		if (null == currentDialog)
			flagN = false;
	}

	final void updateQueues() {
		// Each channel shows one item at a time. The flag marks that an item is current. The item
		// is taken from the head of its queue (FIFO) and expires when its elapsed time passes its
		// duration. A duration of 0 or less keeps it until it is cleared elsewhere.
		if (!flagM) {
			if (spriteQueue.size() > 0) {
				currentSprite = (ListMenu) spriteQueue.elementAt(0);
				flagM = true;
				spriteQueue.removeElementAt(0);
			}
		} else if (currentSprite.originX > 0) {
			// For a ListMenu, originX serves as its lifetime and originY as its elapsed time. A
			// menu with originX of 0 or less stays until something else clears flagM.
			currentSprite.originY += GameScreen.frameTimeMs;
			if (currentSprite.originY > currentSprite.originX) {
				flagM = false;
				currentSprite = null;
			}
		}
		// Dialogs differ from the other channels: the shown dialog is the last one pushed, and it
		// stays in dialogQueue. Only advanceDialog or the aging loop below removes it.
		if (!flagN) {
			if (dialogQueue.size() > 0)
				currentDialog = peekDialog();
		} else if (currentDialog != null && currentDialog.itemIndex > 0) {
			currentDialog.anchor += GameScreen.frameTimeMs;
			if (currentDialog.anchor > currentDialog.itemIndex)
				advanceDialog();

		}
		if (!flagO) {
			if (blocks.size() > 0) {
				currentEffect = (MenuHandler) blocks.elementAt(0);
				flagO = true;
				blocks.removeElementAt(0);
			}
		} else if (currentEffect.duration > 0) {
			currentEffect.elapsed += GameScreen.frameTimeMs;
			if (currentEffect.elapsed > currentEffect.duration) {
				flagO = false;
				currentEffect = null;
			}
		}
		if (!flagR) {
			if (soundQueue.size() > 0) {
				currentSound = (SoftKeyHandler) soundQueue.elementAt(0);
				flagR = true;
				soundQueue.removeElementAt(0);
			}
		} else if (currentSound.width > 0) {
			currentSound.height += GameScreen.frameTimeMs;
			if (currentSound.height > currentSound.width) {
				flagR = false;
				currentSound = null;
			}
		}
		if (!flagS) {
			if (animQueue.size() > 0) {
				currentAnim = (DialogScreen) animQueue.elementAt(0);
				flagS = true;
				animQueue.removeElementAt(0);
			}
		} else if (currentAnim.cursorStep > 0) {
			currentAnim.rowIndex += GameScreen.frameTimeMs;
			if (currentAnim.rowIndex > currentAnim.cursorStep) {
				flagS = false;
				currentAnim = null;
			}
		}
		if (!hasEvent) {
			if (eventQueue.size() > 0) {
				OptionForm event = (OptionForm) eventQueue.elementAt(0);
				canvas.showScreen(event);
				hasEvent = true;
				eventQueue.removeElementAt(0);
			}
		} else if (canvas.nextDisplay.duration > 0) {
			canvas.nextDisplay.elapsed += GameScreen.frameTimeMs;
			if (canvas.nextDisplay.elapsed > canvas.nextDisplay.duration) {
				hasEvent = false;
				canvas.resumeGame();
				canvas.nextDisplay = null;
			}
		}
		// age the entries still waiting in each queue and drop the expired ones
		int index = 0;
		byte b = 0;
		// Each aging loop advances b before it examines the element and steps it back with --b on
		// removal, so the element that slides into the freed index is checked next and not
		// skipped. An entry whose duration is 0 or less never ages and is never dropped here.
		while (b < spriteQueue.size()) {
			ListMenu value = (ListMenu) spriteQueue.elementAt(b);
			b++;
			if (value.originX > 0) {
				value.originY += GameScreen.frameTimeMs;
				if (value.originY > value.originX)
					spriteQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < blocks.size()) {
			MenuHandler value = (MenuHandler) blocks.elementAt(b);
			b++;
			if (value.duration > 0) {
				value.elapsed += GameScreen.frameTimeMs;
				if (value.elapsed > value.duration)
					blocks.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < dialogQueue.size()) {
			MenuPanel value = (MenuPanel) dialogQueue.elementAt(b);
			b++;
			if (value.itemIndex > 0) {
				value.anchor += GameScreen.frameTimeMs;
				if (value.anchor > value.itemIndex)
					dialogQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < eventQueue.size()) {
			OptionForm event = (OptionForm) eventQueue.elementAt(b);
			b++;
			if (event.duration > 0) {
				event.elapsed += GameScreen.frameTimeMs;
				if (event.elapsed > event.duration)
					eventQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < soundQueue.size()) {
			SoftKeyHandler sound = (SoftKeyHandler) soundQueue.elementAt(b);
			b++;
			if (sound.width > 0) {
				sound.height += GameScreen.frameTimeMs;
				if (sound.height > sound.width)
					soundQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < animQueue.size()) {
			DialogScreen anim = (DialogScreen) animQueue.elementAt(b);
			b++;
			if (anim.cursorStep > 0) {
				anim.rowIndex += GameScreen.frameTimeMs;
				if (anim.rowIndex > anim.cursorStep)
					animQueue.removeElementAt(--b);
			}
		}
	}

	private void readSpriteEntry() {
		// A true leading flag switches to MODE_IDLE before the entry is queued.
		if (reader.readBoolean())
			setState(MODE_IDLE);
		ListMenu menu = readSprite();
		spriteQueue.addElement(menu);
	}

	private ListMenu readSprite() {
		String name = reader.readString();
		byte count;
		String[] items = new String[count = reader.readByte()];
		for (byte b = 0; b < count; b++)
			items[b] = reader.readString();
		ListMenu menu;
		(menu = new ListMenu(name, this, items)).buttonMask = reader.readByte();
		String title = reader.readString();
		// An empty title or footer is stored as null.
		menu.titleText = title.equals("") ? null : title;
		String footer = reader.readString();
		menu.footerText = footer.equals("") ? null : footer;
		menu.scrollPos = reader.readShort();
		menu.itemOrder = readByteArray();
		menu.originX = reader.readInt();
		return menu;
	}

	private void readAnimEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		DialogScreen anim;
		(anim = new DialogScreen(this)).load(reader);
		anim.argBytes = readByteArray();
		anim.cursorStep = reader.readInt();
		animQueue.addElement(anim);
	}

	private void readLevelEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		byte type;
		if ((type = reader.readByte()) == 0) {
			String text = reader.readString();
			short duration = reader.readShort();
			baseIndex = reader.readByte();
			baseSize = reader.readShort();
			centered = reader.readBoolean();
			// The base index, size and centering fields must be set before the page lines are
			// built from them.
			buildPageLines(text, false, duration, false);
		} else {
			String s = reader.readString();
			short duration = reader.readShort();
			boolean flag = reader.readBoolean();
			short soundId = reader.readShort();
			setSingleId(type, soundId);
			showDialog(s, duration, flag);
			// coords holds a single pair: the sound id and 0.
			coords = new int[1][2];
			coords[0][0] = soundId;
			coords[0][1] = 0;
		}
		flagP = true;
	}

	private void readMessageEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		byte mode = reader.readByte();
		itemPrice = reader.readShort();
		applyEffectLocal((byte) 5, new short[] { (short) itemPrice }, true);
		byte bonusCount = reader.readByte();
		groups.removeAllElements();
		choices.removeAllElements();
		addLine(reader.readString(), GameConfig.rarityColors[0]);
		addLine(new StringBuffer().append(Strings.get((byte) 1, 1314)).append(
				reader.readShort()).toString(), GameConfig.rarityColors[4]);
		addLine(new StringBuffer().append(Strings.get((byte) 1, 1315)).append(
				reader.readShort()).toString(), GameConfig.rarityColors[4]);
		short requiredLevel;
		// the required level is shown in another colour when the player is below it
		if (((PlayerState) currentEntity).level < (requiredLevel = reader.readShort()))
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1316)).append(requiredLevel)
					.toString(), GameConfig.rarityColors[1]);
		else
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1316)).append(requiredLevel)
					.toString(), GameConfig.rarityColors[0]);
		int color = 0;
		if (bonusCount > 0)
			for (byte b = 0; b < bonusCount; b++) {
				// Each bonus line is sent as a colour int followed by its text.
				color = reader.readInt();
				addLine(new StringBuffer().append(Strings.get((byte) 1, 1317))
						.append(reader.readString()).toString(), color);
			}
		byte slotCount;
		if ((slotCount = reader.readByte()) > 0) {
			String slotNames = "";
			byte[] slotIds = new byte[slotCount];
			for (byte b = 0; b < slotCount; b++) {
				slotIds[b] = reader.readByte();
				// Every slot id indexes ColorTable.names and is prefixed with a space, so ids 2
				// and 5 give " name2 name5".
				slotNames = new StringBuffer().append(slotNames).append(" ").append(
						ColorTable.names[slotIds[b]]).toString();
			}
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1318)).append(slotNames)
					.toString(), GameConfig.rarityColors[0]);
		}
		int[] stats;
		(stats = new int[4])[0] = reader.readByte() & 0xff;
		stats[1] = reader.readByte();
		// Integer division drops the remainder, so a wire value of 25 is shown as 2.
		stats[2] = reader.readShort() / 10;
		short minValue = reader.readShort();
		short maxValue = reader.readShort();
		String rangeText = "";
		if (minValue > 0 && maxValue > 0)
			rangeText = new StringBuffer().append(minValue).append(
					Strings.get((byte) 1, 1321)).append("          ").append(
					maxValue).append(Strings.get((byte) 1, 1322)).toString();
		else if (minValue > 0)
			rangeText = new StringBuffer().append(minValue).append(
					Strings.get((byte) 1, 1321)).toString();
		else if (maxValue > 0)
			rangeText = new StringBuffer().append(maxValue).append(
					Strings.get((byte) 1, 1322)).toString();
		if (mode == 0) {
			if (!rangeText.equals("") && stats[0] > 0)
				addLine(new StringBuffer().append(rangeText).append("          ").append(
						stats[0]).append(Strings.get((byte) 1, 1752))
						.toString(), GameConfig.rarityColors[0]);
			else if (!rangeText.equals(""))
				addLine(rangeText, GameConfig.rarityColors[0]);
			else if (stats[0] > 0)
				addLine(new StringBuffer().append(stats[0]).append(
						Strings.get((byte) 1, 1752)).toString(),
						GameConfig.rarityColors[0]);
			addLine(new StringBuffer().append(
					stats[1] > 0 ? new StringBuffer().append(
							ImageUtil.formatFixed(stats[1], 1)).append(
							Strings.get((byte) 1, 1323)).toString() : Strings
							.get((byte) 1, 1324)).append(
					stats[2] > 0 ? new StringBuffer().append("          ")
							.append(stats[2]).append(Strings.get((byte) 1, 1325))
							.toString() : "").toString(),
					GameConfig.rarityColors[0]);
		} else
			addLine(Strings.get((byte) 1, 1319), GameConfig.rarityColors[2]);
		byte noteCount;
		if ((noteCount = reader.readByte()) > 0) {
			addLine(Strings.get((byte) 1, 1326), GameConfig.rarityColors[0]);
			for (int i = 0; i < noteCount; i++)
				addLine(reader.readString(), GameConfig.rarityColors[3]);
		}
		byte upgradeLevel;
		// a negative value means there is no next stage to describe
		if ((upgradeLevel = reader.readByte()) >= 0) {
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1320)).append(
					upgradeLevel).toString(), GameConfig.rarityColors[4]);
			color = reader.readInt();
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1396)).append(
					reader.readShort()).toString(), color);
			stats[0] = reader.readByte() & 0xff;
			stats[1] = reader.readByte();
			stats[2] = reader.readShort() / 10;
			minValue = reader.readShort();
			maxValue = reader.readShort();
			String nextRangeText;
			// stats[3] takes the minimum if it is positive, otherwise the maximum. When both are 0
			// it stays 0, and the next-stage stat lines are skipped.
			if (minValue > 0 && maxValue > 0) {
				stats[3] = minValue;
				nextRangeText = new StringBuffer().append(minValue).append(
						Strings.get((byte) 1, 1321)).append("          ").append(
						maxValue).append(Strings.get((byte) 1, 1322)).toString();
			} else if (minValue > 0) {
				stats[3] = minValue;
				nextRangeText = new StringBuffer().append(minValue).append(
						Strings.get((byte) 1, 1321)).toString();
			} else {
				stats[3] = maxValue;
				nextRangeText = new StringBuffer().append(maxValue).append(
						Strings.get((byte) 1, 1322)).toString();
			}
			if (stats[3] > 0) {
				if (!nextRangeText.equals("") && stats[0] > 0)
					addLine(
							new StringBuffer().append(nextRangeText).append(
									"          ").append(stats[0]).append(
									Strings.get((byte) 1, 1752)).toString(),
							GameConfig.rarityColors[0]);
				else if (!nextRangeText.equals(""))
					addLine(nextRangeText, GameConfig.rarityColors[0]);
				else if (stats[0] > 0)
					addLine(new StringBuffer().append(stats[0]).append(
							Strings.get((byte) 1, 1752)).toString(),
							GameConfig.rarityColors[0]);
				addLine(new StringBuffer().append(
						stats[1] > 0 ? new StringBuffer().append(
								ImageUtil.formatFixed(stats[1], 1)).append(
								Strings.get((byte) 1, 1323)).toString() : Strings
								.get((byte) 1, 1324)).append(
						stats[2] > 0 ? new StringBuffer().append(
								"          ").append(stats[2]).append(
								Strings.get((byte) 1, 1325)).toString() : "")
						.toString(), 0xFFFFFF);
			}
			byte nextNoteCount;
			if ((nextNoteCount = reader.readByte()) > 0) {
				addLine(Strings.get((byte) 1, 1326), GameConfig.rarityColors[0]);
				for (int i = 0; i < nextNoteCount; i++)
					addLine(reader.readString(), GameConfig.rarityColors[3]);
			}
		}
		ready = true;
		// groups was emptied at the start, so this is the index of its last element, or -1 if
		// nothing was added.
		lastIndex = (byte) (groups.size() - 1);
		flagQ = true;
	}

	private void readSoundEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		SoftKeyHandler sound;
		(sound = new SoftKeyHandler(name, this)).flags = reader.readByte();
		String title = reader.readString();
		sound.leftLabel = title.equals("") ? null : title;
		String footer = reader.readString();
		sound.rightLabel = footer.equals("") ? null : footer;
		sound.targetId = reader.readShort();
		sound.payload = readByteArray();
		sound.width = reader.readInt();
		soundQueue.addElement(sound);
	}

	private byte[] readByteArray() {
		byte count;
		// The count is a signed byte, so at most 127 elements are read. A negative count makes the
		// array allocation throw.
		byte[] result = new byte[count = reader.readByte()];
		for (byte b = 0; b < count; b++)
			result[b] = reader.readByte();
		return result;
	}

	private void readDialogEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		byte type = reader.readByte();
		String text = reader.readString();
		MenuPanel m;
		(m = new MenuPanel(name, text, reader.readInt(), this,
				type)).buttons = reader.readByte();
		String title = reader.readString();
		m.leftLabel = title.equals("") ? null : title;
		String footer = reader.readString();
		m.rightLabel = footer.equals("") ? null : footer;
		m.pendingAction = reader.readShort();
		m.data = readByteArray();
		m.itemIndex = reader.readInt();
		pushDialog(m);
	}

	private void readEventEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		OptionForm m;
		(m = new OptionForm(name, reader, this)).duration = reader.readInt();
		eventQueue.addElement(m);
	}

	public final boolean sendUserInfo() {
		// Dropping both players lets the next music entry create fresh ones.
		hasResource = false;
		soundPlayer = null;
		musicPlayer = null;
		// "1" stands for an unset value
		if (GameConfig.userId == null
				|| GameConfig.userId.equals("1")
				|| GameConfig.sessionKey == null
				|| GameConfig.sessionKey.equals("1"))
			return true;
		// Without a server group and line, nothing is sent and the call still reports success.
		writer.reset();
		writer.write(stateType);
		writer.write(GameConfig.userId);
		writer.write(GameConfig.sessionKey);
		return connection.send(288, writer.toByteArray());
	}

	private void readMusicEntry() {
		String first = null;
		String second = null;
		// The type is kept because sendUserInfo writes it back to the server.
		stateType = reader.readByte();
		first = reader.readString();
		second = reader.readString();
		// Both strings are always consumed first, so the stream stays aligned even when no player
		// is created. A player is only created when none of that kind exists yet.
		if (stateType == 0) {
			if (soundPlayer == null) {
				soundPlayer = new ServerRequest(this, first, second);
				return;
			}
			return;
		}
		if (!(stateType == 1))
			return;
		if (musicPlayer == null) {
			musicPlayer = new ServerRequest(this, first, second);
			return;
		}
	}

	public final boolean sendChoice(int choice) {
		writer.reset();
		writer.write(choice);
		return connection.send(320, writer.toByteArray());
	}

	private void resetSlotStates() {
		byte count = reader.readByte();
		for (byte b = 0; b < count; b++) {
			byte slotIndex = reader.readByte();
			Clock clock;
			(clock = (Clock) slots[slotIndex]).elapsed = clock.duration;
		}
	}

	private void applyEntityUpdate() {
		byte kind = reader.readByte();
		int playerId = reader.readInt();
		PlayerState player = world.findEntity(playerId, kind);
		// The value is read even when the player is not found, so the next field is read from the
		// right position.
		int value = reader.readInt();
		if (player != null)
			player.applyUpdate(value);
	}

	private void resetSlotsMatching(short[] ids, byte mode, short skipId) {
		for (byte b = 0; b < slots.length; b++)
			if (getSlotKind(b) == 0) {
				Clock clock = (Clock) slots[b];
				if (skipId != clock.id)
					for (byte i = 0; i < ids.length; i++) {
						// mode 0 matches by id, any other mode by category
						if (mode == 0) {
							if (clock.id == ids[i])
								clock.elapsed = clock.duration;
						} else if (clock.category == ids[i]) {
							clock.elapsed = clock.duration;
							clock.progress = 0;
						}
					}
			}
	}

	private boolean slotMatches(short[] ids, byte mode, short skipId,
			byte slot) {
		// Unlike resetSlotsMatching, this does not check the slot kind, so the caller must pass a
		// Clock slot.
		Clock clock = (Clock) slots[slot];
		if (skipId == clock.id)
			return false;
		for (byte b = 0; b < ids.length; b++) {
			if (mode == 0) {
				if (clock.id == ids[b])
					return true;
			} else if (clock.category == ids[b])
				return true;
		}
		return false;
	}

	private void enterScene(PlayerState player) {
		targetTicks = player.row;
		// currentTicks is 0 only while a scene is active. leaveScene sets it back to 1.
		currentTicks = 0;
		currentEntity.changeMode((byte) 4);
		// Scene point 0 is used for the entity's focus effect and point 1 for the player's target
		// marker.
		currentEntity.moveTo(player.sceneData.bytes[0],
				currentEntity.facing);
		focusRegion = currentEntity.addEffect(
				player.sceneData.ids[0],
				player.sceneData.secondValues[0],
				currentEntity.effectLayer(0), ParticleSystem.MODE_LOOP, 0);
		player.addEffect(player.sceneData.ids[1], player.sceneData.secondValues[1],
				currentEntity.effectLayer(0), ParticleSystem.MODE_LOOP, 0);
	}

	final void leaveScene() {
		currentTicks = 1;
		targetTicks = 1;
		// The focus effect is removed only once. Later calls see null and skip it.
		if (focusRegion != null) {
			currentEntity.removeStatus(focusRegion);
			focusRegion = null;
		}
	}

	private boolean sendStatusRequest() {
		writer.reset();
		writer.write(world.matchId);
		writer.write(world.turnId);
		return connection.send(322, writer.toByteArray());
	}

    // A state byte of 0 means the player is present, anything else removes it
    private void handleRemotePlayer()
    {
        reader.readByte();
        int id;
        String key = String.valueOf(id = reader.readInt());
        byte presence = reader.readByte();
        if (presence == 0)
        {
            GameState player;
            if ((player = (GameState) world.playerMap.get(key)) == null)
            {
                (player = (GameState) RecordCache.createPoolObject((byte) 3)).scene = world;
                ((PlayerState) player).key = key;
                ((PlayerState) player).id = id;
                world.addEntity(player);
                player.active = true;
            }
            else if (player.active && player.animState == 2)
            {
                player.respawning = true;
            }
            else
            {
                player.active = true;
            }
            player.setPosition(reader.readShort(), reader.readShort(), true);
            player.name = reader.readString();
            player.profession = reader.readByte();
            player.frame = 0;
            player.variant = reader.readByte();
            player.camp = reader.readByte();
            player.power = reader.readInt();
            player.setLook(reader.readShort());
            byte partCount = reader.readByte();
            player.setPartCount(partCount);
            for (byte part = 0; part < partCount; part++)
            {
                player.updateTile(reader.readShort(), part);
            }
            player.equipment = new Equipment();
            player.equipment.init((byte) 2);
            loadEquipment(player.equipment, 0);
            loadEquipment(player.equipment, 1);
            return;
        }
        world.removeEntity((byte) 3, String.valueOf(id));
    }

    // One of the two equipment sets of another player's record, in the layout of the other
    // slotted item lists: b n, n x (b slot, NODE full), kept by slot (of the 14 a player wears).
    private void loadEquipment(Equipment item, int set)
    {
        Equipment[] worn = item.sets[set] = new Equipment[14];
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++)
        {
            byte slot = reader.readByte();
            worn[slot] = readNode(true);
        }
    }

    private void handleEntityStyle()
    {
        reader.readByte();
        int id = reader.readInt();
        byte profession = reader.readByte();
        byte gender = reader.readByte();
        byte camp = reader.readByte();
        PlayerState entity;
        if ((entity = world.findEntity(id, (byte) 2)) != null)
        {
            entity.profession = profession;
            entity.variant = gender;
            entity.camp = camp;
        }
    }

    public final boolean requestBattleInfo(byte type)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(type);
        if (type == 1)
        {
            setState(STATE_IDLE);
            queueText(Strings.get((byte) 1, 1327));
        }
        return connection.send(325, writer.toByteArray());
    }

    private void showRankTable(String[] headers)
    {
        byte rowCount;
        String[][] rows = new String[rowCount = reader.readByte()][3];
        for (byte row = 0; row < rowCount; row++)
        {
            for (byte column = 0; column < 3; column++)
            {
                rows[row][column] = reader.readString();
            }
        }
        canvas.popup = new SceneManager();
        canvas.popup.loadFromResource("/data/ui/commList3.bin");
        TableView table;
        (table = (TableView) canvas.popup.getElement((byte) 0)).rowHeight = 22;
        table.setColumnTitles(headers, 7802127, 16762624);
        for (int row = 0; row < rows.length; row++)
        {
            ScrollingLabel[] cells = new ScrollingLabel[table.getColumnCount()];
            for (int column = 0; column < table.getColumnCount(); column++)
            {
                cells[column] = new ScrollingLabel();
                cells[column].setup(null, new int[]{GameConfig.listTextColor}, new String[]{rows[row][column]}, null, null, -1, null, column != 0);
            }
            table.addRow(cells);
        }
        canvas.popup.activate(table.focusIndex);
        canvas.popup.cursorMode = 2;
    }

    private void handleBattleInfo()
    {
        if (reader.readByte() == 0)
        {
            queueText(reader.readString());
            setState(STATE_IDLE);
            return;
        }
        battleResult = reader.readByte();
        if (battleResult == 0)
        {
            setState(STATE_POPUP);
            String[] headers = new String[3];
            for (byte column = 0; column < 3; column++)
            {
                headers[column] = reader.readString();
            }
            showRankTable(headers);
            return;
        }
        if (battleResult == 1)
        {
            setState(STATE_IDLE);
            return;
        }
        if (battleResult != 2 && battleResult != 4 && battleResult != 5 && battleResult != 6)
        {
            if (battleResult == 3)
            {
                setState(STATE_IDLE);
            }
            return;
        }
        pendingOp = 325;
        setState(STATE_POPUP);
        String[] headers = new String[3];
        for (byte column = 0; column < 3; column++)
        {
            headers[column] = reader.readString();
        }
        byte rowCount;
        String[][] rows = new String[rowCount = reader.readByte()][3];
        for (byte row = 0; row < rowCount; row++)
        {
            for (byte column = 0; column < 3; column++)
            {
                rows[row][column] = reader.readString();
            }
        }
        String summary = reader.readString();
        canvas.popup = new SceneManager();
        canvas.popup.loadFromResource("/data/ui/battleFieldInfo.bin");
        TextInputItem listPage;
        (listPage = (TextInputItem) canvas.popup.getElement((byte) 1)).title = new StringBuffer().append("    ").append(Strings.get((byte) 0, 10)).toString();
        TableView table;
        (table = (TableView) listPage.content.getElement((byte) 0)).rowHeight = 22;
        table.setColumnTitles(headers, 7802127, 16762624);
        for (int row = 0; row < rows.length; row++)
        {
            ScrollingLabel[] cells = new ScrollingLabel[table.getColumnCount()];
            for (int column = 0; column < table.getColumnCount(); column++)
            {
                cells[column] = new ScrollingLabel();
                cells[column].setup(null, new int[]{GameConfig.listTextColor}, new String[]{rows[row][column]}, null, null, -1, null, column != 0);
            }
            table.addRow(cells);
        }
        TextInputItem summaryPage;
        ((ScrollingTextPanel) (summaryPage = (TextInputItem) canvas.popup.getElement((byte) 0)).content.getElement((byte) 0)).setText(summary);
        summaryPage.title = new StringBuffer().append("    ").append(Strings.get((byte) 1, 1329)).toString();
        canvas.popup.activate(summaryPage.focusIndex);
        canvas.popup.cursorMode = 2;
    }

    final void handleOptionList()
    {
        byte count;
        byte[] values = new byte[count = reader.readByte()];
        String[] texts = new String[count];
        for (byte n = 0; n < count; n++)
        {
            values[n] = reader.readByte();
            texts[n] = reader.readString();
        }
        canvas.optionTexts[0] = texts;
        canvas.optionValues[0] = values;
    }

    public final void revive()
    {
        world.cancelTarget();
        currentEntity.targetX = 0;
        currentEntity.targetY = 0;
        canvas.closeMenus();
        currentEntity.stopMoving();
        currentEntity.resetAnimation();
        currentEntity.animState = 0;
        currentEntity.setState((byte) 0, currentEntity.facing);
        isLocalUnit(currentEntity);
        canvas.redraw();
        checkOnly = false;
        currentEntity.active = false;
        canvas.setState((byte) 10, true);
        autoPlay = true;
        canvas.tick = 0;
    }

    public final boolean sendMail(String first, String second, String third)
    {
        writer.reset();
        writer.write((byte) 1);
        writer.write((byte) 5);
        writer.write((byte) 3);
        writer.write((byte) 1);
        writer.write(first);
        writer.write(second);
        writer.write(third);
        return connection.send(336, writer.toByteArray());
    }

    public final void handleMail()
    {
        setState(STATE_IDLE);
        byte kind = reader.readByte();
        addOption(reader.readString(), 336);
        Message message;
        ((Message2) messages.lastElement()).kind = kind;
    }

    public final boolean requestJoin(int target)
    {
        writer.reset();
        writer.write(target);
        queueText(Strings.get((byte) 1, 1330));
        return connection.send(331, writer.toByteArray());
    }

    public final boolean requestDetail(int target)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(target);
        return connection.send(332, writer.toByteArray());
    }

    public final boolean sendApply(byte kind, int target)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(kind);
        writer.write(target);
        queueText(Strings.get((byte) 1, 1331));
        return connection.send(333, writer.toByteArray());
    }

    private void handleApplyResult()
    {
        setState(STATE_IDLE);
        if (reader.readByte() == 1)
        {
            return;
        }
        addOption(reader.readString(), 333);
    }

    private void handleConfirm()
    {
        if (reader.readByte() == 1)
        {
            setState(STATE_POPUP);
            dialogB = new MenuPanel(Strings.get((byte) 1, 1455), reader.readString(), 16777215, this, (byte) 1);
            return;
        }
        setState(STATE_IDLE);
        queueText(reader.readString());
    }

    private void handlePlaySound()
    {
        audio.unregister(String.valueOf(reader.readInt()));
        canvas.redraw();
    }

    private void handleSwitches()
    {
        byte count = reader.readByte();
        for (byte n = 0; n < count; n++)
        {
            byte index = reader.readByte();
            boolean value = reader.readBoolean();
            if (index >= 0 && index < GameConfig.enabledGrid[0].length)
            {
                GameConfig.enabledGrid[0][index] = value;
            }
        }
    }

    private void handleServerFlag()
    {
        scrollMode = reader.readBoolean();
    }

    public final boolean requestPanel(int panelId)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(panelId);
        return connection.send(365, writer.toByteArray());
    }

    public final void handlePanel()
    {
        setState(STATE_IDLE);
        if (reader.readByte() == 1)
        {
            MenuNode current = MenuNode.getCurrent();
            MenuNode panel;
            (panel = new MenuNode(current, canvas)).readFrom(reader);
            panel.activate();
            if (current != null)
            {
                current.setChild(panel);
            }
            MenuNode.setCurrent(panel);
            return;
        }
        queueText(reader.readString());
    }

    private void handleOptions()
    {
        byte count;
        if ((count = reader.readByte()) <= 0)
        {
            queueText(Strings.get((byte) 1, 1332));
            return;
        }
        GameConfig.options = new String[count];
        for (byte n = 0; n < count; n++)
        {
            GameConfig.options[n] = reader.readString();
        }
    }

    // A new item group, kept in pendingLabels: its title joins the canvas's list of its type
    // (type 0 lists every group, type 4 the rewards).
    private void updateGroup(byte type, ItemGroup group)
    {
        String[] old = canvas.listLabels[type];
        int count = old == null ? 0 : old.length;
        String[] titles = new String[count + 1];
        for (int n = 0; n < count; n++)
        {
            titles[n] = old[n];
        }
        titles[count] = group.title;
        canvas.listLabels[type] = titles;
    }

    private void handleItemGroup()
    {
        ItemGroup group;
        (group = new ItemGroup()).type = reader.readByte();
        String title = applyTemplate(reader.readString());
        byte count = reader.readByte();
        group.allocate(count);
        if (count > 0)
        {
            group.colors = new int[count];
            for (int n = 0; n < count; n++)
            {
                group.ids[n] = reader.readInt();
                reader.readByte();
                group.items[n] = readNode(true);
                group.icons[n] = group.items[n].sortKey;
                group.qualities[n] = group.items[n].tier;
                group.colors[n] = GameConfig.rarityColors[group.qualities[n]];
            }
        }
        group.color = 16736256;
        group.setTitle(title);
        pendingLabels.addElement(group);
        updateGroup(group.type, group);
        if (group.type != 0)
        {
            updateGroup((byte) 0, group);
        }
    }

    public final boolean sendQuery(byte queryType)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(queryType);
        this.queryType = queryType;
        return connection.send(367, writer.toByteArray());
    }

    private void handleQueryResult()
    {
        setState(STATE_IDLE);
        if (queryType == 1)
        {
            byte count;
            String[] names = new String[count = reader.readByte()];
            for (int n = 0; n < count; n++)
            {
                names[n] = reader.readString();
            }
            canvas.showList(names);
            return;
        }
        if (queryType == 4)
        {
            String title = reader.readString();
            byte visible = reader.readByte();
            canvas.profileVisible = visible != 0;
            String text = reader.readString();
            canvas.profileTitle = title;
            canvas.profileText = text.equals("") ? canvas.defaultProfileText : text;
            canvas.showInfo(title.equals("") ? Strings.get((byte) 1, 1333) : title, canvas.profileText);
        }
    }

    public final boolean sendQueryAction(byte type, String target, byte extra)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(type);
        writer.write(target);
        rememberQuery(type, target, extra);
        return connection.send(368, writer.toByteArray());
    }

    // For type 1 the target is a menu index whose label is shown instead
    private void rememberQuery(byte queryType, String target, byte queryExtra)
    {
        this.queryType = queryType;
        if (1 == queryType)
        {
            int index = Integer.parseInt(target);
            queryTarget = ((MapLabel) canvas.menu.getElement((byte) (index + 3))).text;
        }
        else
        {
            queryTarget = target;
        }
        this.queryExtra = queryExtra;
    }

    private void handleQueryAction()
    {
        setState(STATE_IDLE);
        if (reader.readByte() == 1)
        {
            canvas.applyQuery(queryType, queryTarget, queryExtra);
            return;
        }
        String text = reader.readString();
        if (queryType == 2)
        {
            canvas.showAlert(text, 2000);
            return;
        }
        queueText(text);
    }

    public final boolean requestList(byte page)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(page);
        writer.write(canvas.selectedIndex);
        return connection.send(370, writer.toByteArray());
    }

    private void handleList()
    {
        byte count;
        if ((count = reader.readByte()) > 0)
        {
            canvas.currentPage = reader.readByte();
            argCount = reader.readByte();
            labelMode = reader.readByte();
            labelsA = new String[count];
            entryValues = new byte[count];
            for (int n = 0; n < count; n++)
            {
                labelsA[n] = reader.readString();
                entryValues[n] = reader.readByte();
            }
        }
        else
        {
            labelsA = null;
            queueText(reader.readString());
        }
        setState(STATE_POPUP);
    }

    public final boolean requestReward(byte first, byte second)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(first);
        writer.write(second);
        writer.write(canvas.selectedIndex);
        return connection.send(369, writer.toByteArray());
    }

    private void handleReward()
    {
        setState(STATE_IDLE);
        if (reader.readByte() == 1)
        {
            resultCode = reader.readByte();
            String bonus;
            if (!(bonus = reader.readString()).equals(""))
            {
                resultTitle = new StringBuffer().append(Strings.get((byte) 1, 1334)).append(bonus).toString();
            }
            resultText = new StringBuffer().append(canvas.listLabels[4][canvas.selectedIndex]).append(Strings.get((byte) 1, 1335)).append(reader.readString())
                    .toString();
            return;
        }
        queueText(reader.readString());
    }

    public final boolean requestExchange(byte first, byte second)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(first);
        writer.write(second);
        writer.write(canvas.selectedIndex);
        return connection.send(371, writer.toByteArray());
    }

    private void handleExchange()
    {
        setState(STATE_IDLE);
        byte result = reader.readByte();
        queueText(reader.readString());
        if (result == 1)
        {
            String itemName = reader.readString();
            byte itemKind = reader.readByte();
            byte hasAmount = reader.readByte();
            int amount = -1;
            if (hasAmount == 1)
            {
                amount = reader.readInt();
            }
            currentEntity.addItem(itemName, itemKind, amount);
            requestList(canvas.currentPage);
        }
    }

    public final boolean sendTrade(int target, byte kind)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(target);
        writer.write(kind);
        lastCode = -1;
        return connection.send(375, writer.toByteArray());
    }

    private void handleTrade()
    {
        byte result;
        if ((result = reader.readByte()) == 0)
        {
            setState(STATE_IDLE);
            queueText(reader.readString());
            return;
        }
        if (result == 1)
        {
            setState(STATE_IDLE);
            lastCode = (short) reader.readByte();
            canvas.nextAction = 7;
            return;
        }
        if (result == 2)
        {
            screenState = 0;
            if (canvas.overlay != null)
            {
                canvas.overlay = null;
            }
            if (canvas.popup != null)
            {
                canvas.popup.close();
                canvas.popup = null;
            }
            if (canvas.menu != null)
            {
                canvas.menu.close();
                canvas.menu = null;
                return;
            }
        }
        else
        {
            setState(STATE_IDLE);
        }
    }

    private void handleInvite()
    {
        byte kind = reader.readByte();
        String sender = reader.readString();
        lastMessage = sender;
        addOption(new StringBuffer().append(Strings.get((byte) 1, 1336)).append(ColorTable.names[kind]).append(Strings.get((byte) 1, 1748)).append(sender)
                .append(Strings.get((byte) 1, 1337)).toString(), 374);
    }

    private void handlePropertyUpdate()
    {
        int id;
        if (Integer.toString(id = reader.readInt()).equals(((PlayerState) currentEntity).key))
        {
            currentEntity.setAttribute(reader.readInt(), reader.readString());
            currentEntity.equipped[13].name = ((PlayerState) currentEntity).title;
            return;
        }
        PlayerState entity;
        if ((entity = world.findEntity(id, (byte) 3)) != null)
        {
            entity.setAttribute(reader.readInt(), reader.readString());
            return;
        }
        reader.readInt();
        reader.readString();
    }

    public final boolean requestNotice(byte kind)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(kind);
        awaitingReply = true;
        return connection.send(376, writer.toByteArray());
    }

    private void handleNotice()
    {
        setState(STATE_IDLE);
        if (0 == reader.readByte())
        {
            if (awaitingReply)
            {
                awaitingReply = false;
                queueText(Strings.get((byte) 1, 1338));
            }
            return;
        }
        awaitingReply = false;
        String text = reader.readString();
        pushDialog(new MenuPanel(Strings.get((byte) 1, 1339), text, 16777215, this, (byte) 3));
        if (dialogQueue.size() > 0)
        {
            currentDialog = peekDialog();
        }
    }

    private void handleAnnouncement()
    {
        setState(STATE_IDLE);
        String title = reader.readString();
        String text = reader.readString();
        if (null != text && !"".equals(text))
        {
            pushDialog(new MenuPanel(title, text, 16777215, this, (byte) 3));
            currentDialog = null;
            currentDialog = peekDialog();
        }
    }

    public final boolean sendSelection(byte first, byte second, byte third, byte fourth)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(first);
        writer.write(second);
        writer.write(third);
        writer.write(fourth);
        return connection.send(380, writer.toByteArray());
    }

    private void handleSelection()
    {
        setState(STATE_IDLE);
        if (reader.readByte() == 1)
        {
            if (reader.readByte() == 1)
            {
                queueText(reader.readString());
                return;
            }
            kind = 1;
            canvas.clearItems();
            byte screenId = canvas.screenId;
            if (screenId == 118)
            {
                canvas.nextAction = 2;
                return;
            }
        }
        else
        {
            queueText(reader.readString());
        }
    }

    public final boolean requestRanking(byte first, byte second)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(first);
        writer.write(second);
        return connection.send(378, writer.toByteArray());
    }

    private void handleRanking()
    {
        setState(STATE_POPUP);
        if (reader.readByte() == 1)
        {
            canvas.currentPage = reader.readByte();
            argCount = reader.readByte();
            byte rowCount = reader.readByte();
            rankRows = new String[rowCount][3];
            for (int row = 0; row < rowCount; row++)
            {
                rankRows[row][0] = reader.readString();
                rankRows[row][1] = reader.readString();
                rankRows[row][2] = reader.readString();
            }
        }
        else
        {
            queueText(reader.readString());
        }
    }

    public final boolean sendFlag(byte flag)
    {
        writer.reset();
        writer.write(flag);
        return connection.send(381, writer.toByteArray());
    }

    public final boolean sendCode(String code)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(code);
        return connection.send(385, writer.toByteArray());
    }

    private void handleCodeResult()
    {
        setState(STATE_POPUP);
        byte result;
        if ((result = reader.readByte()) == 1)
        {
            queueText(Strings.get((byte) 1, 1340));
            return;
        }
        if (result == 0)
        {
            queueText(Strings.get((byte) 1, 1685));
            return;
        }
        if (result == 2)
        {
            queueText(Strings.get((byte) 1, 1341));
            return;
        }
        if (result == 3)
        {
            queueText(Strings.get((byte) 1, 1342));
            return;
        }
        if (result == 4)
        {
            queueText(Strings.get((byte) 1, 1343));
            return;
        }
        if (result == 101)
        {
            queueText(reader.readString());
        }
    }

    private void showBusyNotice()
    {
        queueText(Strings.get((byte) 1, 1344));
    }

    public final boolean requestStatus()
    {
        setState(STATE_WAITING);
        writer.reset();
        return connection.send(389, writer.toByteArray());
    }

    private void handleStatus()
    {
        setState(STATE_POPUP);
        byte result;
        if ((result = reader.readByte()) == 1)
        {
            byte count;
            byte[] states = new byte[count = reader.readByte()];
            for (int n = 0; n < count; n++)
            {
                states[n] = reader.readByte();
            }
            showStatus(states);
            return;
        }
        if (result == 0)
        {
            queueText(reader.readString());
        }
    }

    // Pairs each of the four labels with an on/off text
    public final void showStatus(byte[] states)
    {
        String[] labels;
        String[] values = new String[(labels = new String[]{Strings.get((byte) 1, 1345), Strings.get((byte) 1, 1346), Strings.get((byte) 1, 1537),
                Strings.get((byte) 1, 1347)}).length];
        for (int n = 0; n < labels.length; n++)
        {
            values[n] = states[n] == 1 ? Strings.get((byte) 1, 1348) : Strings.get((byte) 1, 900);
        }
        canvas.showTable(labels, values);
    }

    public final boolean sendOption(byte option)
    {
        setState(STATE_WAITING);
        writer.reset();
        writer.write(option);
        return connection.send(392, writer.toByteArray());
    }
}
