import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the session, screen and network state for one running game. It is built once per midlet
 * and screen pair, and reset() can then return most session fields to their starting values.
 */
public final class GameProtocol {
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection network;
    ByteBuffer buf = new ByteBuffer();
    /**
     * Field initializers run before the constructor body. BattleContext therefore receives this
     * while midlet, canvas, network and renderer are all still null.
     */
    BattleContext battleContext = new BattleContext(this);
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    /**
     * Static fields are shared by every instance and are not touched by reset().
     */
    static int counter;
    String lastText2 = "";
    ItemTable itemTable = new ItemTable();
    byte[] pairBuffer = new byte[2];
    byte mode2 = 0;
    public Vector messageQueueA = new Vector();
    GameView view;
    Vector packetBuffer = new Vector();
    int currentTime;
    private byte lastSelection = -1;
    public boolean running = true;
    public byte phase = 0;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public int counter2 = 0;
    boolean active = false;
    public boolean actionDone = false;
    public int pendingOp = 0;
    public byte phase2 = 0;
    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public byte phase3 = 0;
    public byte mode3;
    public static byte PHASE_LOADING = 1;
    public static byte MODE_LINKED_ALT = 2;
    public long elapsedTime;
    public Hashtable imageCache = new Hashtable();
    public Hashtable pageCache = new Hashtable();
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public Vector messageHistory = new Vector();
    public int scrollPos = 0;
    public String currentLine = null;
    private int scrollOffset;
    public int currentId2;
    /**
     * The two slots start null. Both the constructor and reset() fill them with fresh Vectors, and
     * the loops there assume a length of 2.
     */
    public Vector[] commandQueues = new Vector[2];
    public boolean slotsReady = true;
    /**
     * Both arrays hold 38 null entries until initSlots() or other code fills them.
     */
    public Slot[] slots = new Slot[38];
    public Slot[] altSlots = new Slot[38];
    public int cooldown = 20;
    public Hashtable loadedImages = new Hashtable();
    public Clock clock = new Clock();
    public static int defaultDelay = 1500;
    public int frameDelay = 20;
    public byte[] cellKinds;
    public short[] cellX;
    public short[] cellY;
    public boolean ready3 = false;
    public Hashtable cooldowns = new Hashtable();
    public byte activeSlot2 = -1;
    public byte commandMode = 0;
    public int areaId;
    public byte level;
    boolean firstUpdate = true;
    boolean endReached = false;
    public int[] counts;
    public boolean[] pendingFlags;
    public byte tabIndex;
    public boolean dirty;
    public byte colIndex;
    public String displayText2;
    public DataSource dataSource;
    public Vector entries2;
    private long durationMs;
    private String header;
    public int pendingCount;
    public static int lineLimit = 6;
    private byte[][] byteGrid;
    private String[][] textGrid;
    private int[][] valueGrid;
    private byte specialAction;
    private byte aimX;
    private byte aimY;
    public Vector queue;
    private String pendingTitle;
    byte attrFlags;
    public String lastMessage;
    public short lastCode;
    public String[] names;
    public short[] ids2;
    public byte[] kinds;
    public byte[] flags;
    public int[] ids;
    Vector events;
    byte sessionState;
    private int start;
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
    SparkBurst sparks;
    private Vector labelList;
    private Hashtable labelMap;
    private int eventCount;
    public int counter3;
    public String loadMessage;
    private Vector pendingList;
    public String scriptLoaded;
    private short resetKey;
    public String defaultName;
    public byte[][] byteTable;
    public String[][] stringTable;
    public String[][] stringTable2;
    public int[][] intTable;
    public String rootName;
    byte counter4;
    ListPanel listModel;
    byte curValue;
    public int lastReadTime;
    public String[] infoLines;
    public byte depth2;
    public String headerText;
    public DataSource dataSource2;
    public static int staticCount = 0;
    public boolean flagNew;
    public int focusedPosition;
    public byte[] byteData;
    int[][] coords;
    byte[][] dataBlocks;
    public boolean busy;
    public short[][] pageDelays;
    public int[][][] tableValues;
    public int[][][] pageCounts;
    public byte[][] pageLevels;
    Vector[] listGroup1;
    Vector[] listGroup2;
    Vector[] listGroup3;
    Vector[] listGroup4;
    Vector[] listGroup5;
    Vector[] listGroup6;
    public String nameText;
    public String valueText;
    public byte kind;
    String title;
    String[] tags;
    String message2;
    String message3;
    Equipment equipment;
    public String hint;
    public boolean hintVisible;
    public int timeValue;
    public int timeLimit;
    public String[] labels4;
    public short[][] labelCoords;
    public String label;
    int labelIndex;
    private String labelCaption;
    public String[][] textPairs;
    public Equipment[] entries;
    public byte direction;
    public byte faceDirection;
    public BattleUnit[] battleUnits;
    public Monster[] monsters;
    public TwoStepItem[] twoStepItems;
    public Bitmap[] bitmaps;
    public String[][] sortedLabels;
    public int[][] sortedRows;
    public int[] sortedIds;
    boolean sortFlag;
    boolean filterFlag;
    int sortIndex;
    int[] rowIds;
    String[] rowNames;
    short[] rowCodes;
    byte[] rowTypes;
    short selectedCode;
    boolean rowFlag;
    byte listType;
    int[] listIds;
    String[] listNames;
    short[] listCodes;
    byte[] listTypes;
    int listOffset;
    int listSize;
    int listCursor;
    byte tradeState;
    int[] tradeIds;
    String[] tradeNames;
    byte tradeMode;
    String tradeTitle;
    Equipment[] tradeEntries;
    byte shopMode;
    Equipment[] shopEntries;
    short[] shopPrices;
    short[] shopCounts;
    byte storeMode;
    Equipment[] storeEntries;
    byte[] storeFlags;
    String storeTitle;
    byte bagMode;
    Equipment[] bagEntries;
    String[] bagNames;
    String[] bagLabels;
    int[] bagIds;
    int[] bagCounts;
    int[] bagPrices;
    int[] bagLevels;
    byte bagPage;
    byte[] bagTypes;
    String bagTitle;
    public int removeIndex;
    public byte activeFlag;
    public byte lastAction;
    public int[] friendIds;
    public String[][] friendNames;
    byte kindMode;
    String[] pendingNames;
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
    Equipment lastEquipment;
    public Map map;
    public String errorText3;
    public short errorCode;
    public String callName;
    public Skill[] skills;
    public long timestamp;
    public byte argCount;
    public String skillTitle;
    public String skillDescription;
    public byte column;
    public Skill currentSkill;
    public long skillTime;
    public String caption;
    public byte mode;
    private byte pendingAction2;
    public byte boolKind;
    Effect3 effect3;
    Quest[] quests;
    int[][] rowValues;
    String[][] names2;
    short[][] codes;
    long[][] longTables;
    byte[][] byteTables;
    int zCount;
    public int maxCount;
    byte rowState;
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
    private Effect activeEffect;
    public byte mark;
    public String statusLabelA;
    public String statusLabelB;
    public int detailCount;
    public String hintA;
    private byte pendingAction3;
    private int slotCounter;
    public int pendingId;
    public byte subType;
    String lastLoginName;
    String lastLoginPass;
    String lastLoginHost;
    private String[] groupNames;
    public byte groupIndex;
    public byte groupCount;
    Vector itemList;
    int selectedIndex;
    public String[] infoLines2;
    public boolean showInfo;
    Vector pendingPackets;
    Vector pendingLengths;
    public String lastName;
    private long lastSendTime;
    byte unitSlotA;
    byte unitSlotB;
    byte unitSlotC;
    byte unitSlotD;
    private short unitValueA;
    private short unitValueB;
    private byte dualUnitState;
    public boolean confirmed;
    public short promptCode;
    public String[] promptLines;
    public byte[] promptTypes;
    public String[] promptOptions;
    public boolean promptVisible;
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
    public boolean[] boolFlags;
    public boolean sendPending;
    public boolean sendDone;
    public int phase4;
    public long startTime;
    public long elapsedTime2;
    private byte chatTab;
    private byte chatLine;
    public byte chatMode;
    public boolean ready;
    public Vector[] chatQueues;
    private ChatBox chatBox;
    public final String[] roleNames;
    public String[] chatLabels;
    public byte chatFilter;
    public byte chatChannel;
    public byte chatTarget;
    public Vector[] messageQueues;
    public int[] capacities;
    public boolean[] enabledSlots;
    public GameState pendingState;
    Vector pendingEvents;
    public int[] countsB;
    public String[] textsB;
    public short[][] shortTable;
    public byte[] modeBytes;
    public String[] extraLabelsA;
    public int[] extraValues;
    public String[] extraNames;
    public byte[] extraTypes;
    public String[] extraLabels;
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
    public Bitmap[] bitmaps2;
    public byte[][] byteLists;
    public int speed;
    public GameState pendingGameState;
    public byte animFrame;
    public Vector queueItems;
    public String displayText;
    public String[] directionNames;
    public int currentIndex;
    public boolean hasCurrent;
    public int textOffset;
    public Vector pendingCommands;
    public int textHeight;
    public String[] lastText;
    public byte pauseFlag;
    public boolean hasPending;
    public int pendingOffset;
    public String pendingText;
    public Vector pendingQueue;
    public int scrollDelay;
    public String[] buttonLabels;
    public String[] menuTitles;
    public int[] labelCounts;
    public final String[] statusNames;
    public String[][] rowLabels;
    public int[][] rowColors;
    Vector pendingActions;
    Vector records;
    boolean selectMode;
    String hintText;
    String labelText;
    String captionText;
    boolean ready2;
    byte outfitState;
    boolean outfitChanged;
    boolean outfitReady;
    public String[] itemNames;
    public short[] shortValues;
    public InventoryScreen inventoryScreen;
    public String inventoryTitle;
    public int inventoryX;
    public int inventoryY;
    String nameB;
    int nameWidth;
    int nameHeight;
    private String calendarTitle;
    private String calendarSubtitle;
    public String[][][] pageTexts;
    public String[][] calendarEntries;
    public DataSource[] dataSources;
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
    int pending;
    Vector dialogQueue;
    Vector blocks;
    Vector soundQueue;
    Vector animQueue;
    Vector eventQueue;
    Vector spriteQueue;
    public boolean wantsRefresh;
    SceneScript scene;
    public boolean pendingConfirm;
    public Dialog2 currentDialog;
    Effect3 secondEffect;
    public boolean flagP;
    public boolean flagQ;
    public boolean flagR;
    public boolean flagS;
    Notifier notifier;
    public boolean hasEvent;
    Overlay overlay;
    public boolean autoPlay;
    boolean hasResource;
    public boolean hasMusic;
    private SoundPlayer soundPlayer;
    private MusicPlayer musicPlayer;
    private byte soundState;
    static int soundVolume = 1;
    static int musicVolume = 1;
    public Effect focusRegion;
    public byte pendingTarget;
    Dialog2 dialogB;
    boolean scrollMode;
    public static byte defaultSelection = -1;
    public Vector pendingLabels;
    private byte scrollStart;
    public String selectedName;
    private byte labelStyle;
    String[] labelsA;
    byte[] labelFlags;
    byte labelMode;
    String resultText;
    byte resultCode;
    String resultTitle;
    private boolean rowValid;
    String[][] tableRows;

    // Entering MODE_SEND remembers the current time and shows the loading images.
    public final void setState(byte state) {
        if (state == MODE_SEND) {
            this.counter2 = this.currentTime;
            GameData.loadLoadingImages(true);
        } else {
            // Any value other than MODE_SEND takes this branch, including MODE_IDLE, MODE_WAIT or
            // an unknown byte. Each of these zeroes counter2 and passes false to the loading
            // images.
            this.counter2 = 0;
            GameData.loadLoadingImages(false);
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
        this.itemTable = null;
        // itemTable becomes a fresh object, so earlier references to the table no longer follow
        // this instance.
        this.itemTable = new ItemTable();
        this.running = true;
        this.phase = 0;
        this.pendingOp = 0;
        // Restarts the elapsed-time base so that timing measured from elapsedTime begins again at
        // the moment of the reset.
        this.elapsedTime = Painter.currentTime();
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
        this.buf = new ByteBuffer();
        this.ready3 = false;

        // Gives both command queues new, empty Vectors rather than emptying the old ones. Any
        // holder of an old queue keeps its contents.
        for (byte i = 0; i < 2; i++) {
            this.commandQueues[i] = new Vector();
        }

        // packetBuffer is emptied in place, so existing references to it see the empty Vector.
        this.packetBuffer.removeAllElements();
    }

    /**
     * Assigns every remaining field and then wires up the network, renderer and inventory objects.
     * midlet and canvas are set before any object that receives this is constructed in the body.
     */
    public GameProtocol(GameMIDlet midlet, GameScreen canvas) {
        new Vector();
        counts = new int[5];
        pendingFlags = new boolean[2];
        tabIndex = 0;
        dirty = true;
        colIndex = 0;
        displayText2 = "";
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
        start = 0;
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
        sparks = new SparkBurst();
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
        flagNew = true;
        focusedPosition = 40;
        byteData = null;
        coords = (int[][]) null;
        dataBlocks = (byte[][]) null;
        busy = false;
        pageDelays = (short[][]) null;
        tableValues = (int[][][]) null;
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
        battleUnits = null;
        monsters = null;
        twoStepItems = null;
        bitmaps = null;
        sortedLabels = (String[][]) null;
        sortedRows = (int[][]) null;
        sortedIds = null;
        listCursor = 0;
        bagTitle = "";
        kindMode = 2;
        pendingNames = null;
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
        skillDescription = "";
        column = 0;
        currentSkill = new Skill();
        skillTime = 0L;
        caption = "";
        mode = 0;
        pendingAction2 = 0;
        quests = null;
        zCount = 0;
        maxCount = 0;
        lines2 = null;
        labels5 = null;
        labelIds = null;
        titleA = "";
        titleB = "";
        hints = new String[8];
        activeEffect = null;
        mark = 0;
        statusLabelA = "";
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
        lastSendTime = Painter.currentTime();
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
        boolFlags = new boolean[3];
        sendPending = false;
        startTime = 0L;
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
        pendingState = null;
        pendingEvents = new Vector();
        countsB = null;
        textsB = null;
        shortTable = (short[][]) null;
        modeBytes = null;
        extraLabelsA = null;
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
        queueItems = new Vector();
        displayText = null;
        directionNames = new String[]{"wwww", "eeee"};
        currentIndex = 0;
        hasCurrent = false;
        textOffset = 0;
        pendingCommands = new Vector();
        textHeight = 10;
        lastText = null;
        pauseFlag = 0;
        hasPending = false;
        pendingOffset = 0;
        pendingText = "";
        pendingQueue = new Vector();
        scrollDelay = 10;
        buttonLabels = new String[]{Strings.get((byte) 1, 1251), Strings.get((byte) 1, 1252), Strings.get((byte) 1, 1253), Strings.get((byte) 1, 1254),
                Strings.get((byte) 1, 1285), Strings.get((byte) 1, 1255), Strings.get((byte) 1, 1256), Strings.get((byte) 1, 1257),
                Strings.get((byte) 1, 1258), Strings.get((byte) 1, 1295), Strings.get((byte) 1, 1296), Strings.get((byte) 1, 1297)};
        menuTitles = new String[]{Strings.get((byte) 1, 1259), Strings.get((byte) 1, 1260), Strings.get((byte) 1, 1261), Strings.get((byte) 1, 1262),
                Strings.get((byte) 1, 1263), Strings.get((byte) 1, 1264), Strings.get((byte) 1, 1265), Strings.get((byte) 1, 1266),
                Strings.get((byte) 1, 1267), Strings.get((byte) 1, 1268), Strings.get((byte) 1, 1269)};
        // Sized from menuTitles, so there is exactly one count per title: 11 in all. Adding a
        // title grows this array automatically.
        labelCounts = new int[menuTitles.length];
        statusNames = new String[]{Strings.get((byte) 1, 1270), Strings.get((byte) 1, 1271), Strings.get((byte) 1, 1272), Strings.get((byte) 1, 1273),
                Strings.get((byte) 1, 1274), Strings.get((byte) 1, 1286), Strings.get((byte) 1, 1275), Strings.get((byte) 1, 1287),
                Strings.get((byte) 1, 1288), Strings.get((byte) 1, 1289), Strings.get((byte) 1, 1276), Strings.get((byte) 1, 1277),
                Strings.get((byte) 1, 1278), Strings.get((byte) 1, 1279), Strings.get((byte) 1, 1280), Strings.get((byte) 1, 1281),
                Strings.get((byte) 1, 1282), Strings.get((byte) 1, 1283), Strings.get((byte) 1, 1284)};
        // There is one row per status name (19 rows) with two columns each. rowColors is built
        // with the same shape, so the two tables share indexes.
        rowLabels = new String[statusNames.length][2];
        rowColors = new int[statusNames.length][2];
        pendingActions = new Vector();
        records = new Vector();
        selectMode = false;
        hintText = "";
        labelText = "";
        captionText = "";
        ready2 = false;
        outfitState = -1;
        outfitChanged = false;
        itemNames = null;
        shortValues = null;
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
        wantsRefresh = false;
        pendingConfirm = false;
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
        soundState = 0;
        focusRegion = null;
        dialogB = null;
        scrollMode = false;
        pendingLabels = new Vector();
        labelsA = null;
        labelMode = -1;
        resultTitle = null;
        rowValid = false;
        tableRows = (String[][]) null;

        // midlet is final and must be assigned in every constructor path. Until this line it reads
        // as null, which is why BattleContext sees null.
        this.midlet = midlet;
        this.canvas = canvas;
        // Connection and CharacterScreen receive this only after midlet and canvas are set. If
        // they read either field during their own construction, they see the values passed in
        // here.
        network = new Connection(this);
        renderer = new CharacterScreen(this);
        this.running = true;
        this.phase = 0;
        this.pendingOp = 0;
        this.elapsedTime = Painter.currentTime();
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
        this.inventoryScreen = new InventoryScreen(this);
    }
}
