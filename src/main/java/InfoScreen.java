/*
 * Builds a data-entry form whose fields depend on an integer mode and, in mode 1, on a variant. It
 * checks what the player types and writes the accepted values into the controller's game state or
 * into static buffers on GameScreen. The two short constructors go through buildFields for modes
 * 9, 15, 18, 28, 29 and 33. The five-argument constructor lays out the other modes and gives modes
 * 1 and 2 extra save commands. commandAction dispatches first on the command object and then on
 * mode; most accepted paths end in controller.resumeGame, while rejected input shows a timed alert
 * and leaves the form open. In mode 9, itemStateChanged grows a chain of up to four popup choices
 * from optionTable, and removeItems trims that chain whenever an earlier level changes.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InfoScreen
        extends Form
        implements CommandListener, ItemStateListener {

    /**
     * Selects both the layout built by the constructors and the branch commandAction takes; it is
     * fixed once the constructor returns.
     */
    private int mode = 0;
    /**
     * Some modes replace this with a command that has a different label before it is added.
     * commandAction compares commands by identity, so the object that gets added must be the one
     * held here.
     */
    private Command confirmCommand = new Command(Strings.get((byte) 1, 735), Command.OK,
            0);
    /**
     * Shared by every mode; each mode's cancel path is chosen in the back branch of commandAction.
     */
    private Command backCommand = new Command(Strings.get((byte) 0, 1), Command.CANCEL,
            1);
    private TextField primaryField;
    private TextField valueField;
    private TextField thirdField;
    private TextField fourthField;
    private TextField fifthField;
    private TextField sixthField;
    private TextField seventhField;
    private ChoiceGroup firstChoice;
    private ChoiceGroup flagChoice;
    private ChoiceGroup categoryChoice;
    private ChoiceGroup levelTwoChoice;
    private ChoiceGroup levelThreeChoice;
    private ChoiceGroup levelFourChoice;
    /**
     * Owner screen that receives results, shows alerts and resumes the game; every constructor
     * assigns it before building fields.
     */
    private final GameScreen controller;
    /**
     * Used only in mode 1: after saving or backing out, it makes the controller also switch to
     * state 10.
     */
    private boolean returnAfterSave;
    /**
     * Starts at 99 in every constructor path; setState overwrites it, and the value -1 also strips
     * submitCommand.
     */
    private byte stateCode;
    /**
     * Static, so all instances share it; the four-argument constructor writes it and mode 18 reads
     * it as the highest number allowed.
     */
    public static int maxLimit;
    /**
     * Selects the sub-layout and entry type in mode 1; variants 0 to 5 create a value field, and
     * any other value leaves valueField null.
     */
    private byte variant;
    /**
     * Added only by the mode 8 layout, and removed again when setState receives -1.
     */
    private Command submitCommand = new Command(Strings.get((byte) 1, 194),
            Command.CANCEL, 1);
    // Row 0 is the first level; rows 33 onward hold the fourth level
    private final String[][] optionTable =
            {
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 1621),
                            Strings.get((byte) 1, 599),
                            Strings.get((byte) 1, 666),
                            Strings.get((byte) 1, 1612),
                            Strings.get((byte) 1, 1622)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 664),
                            Strings.get((byte) 1, 301),
                            Strings.get((byte) 1, 733)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 665),
                            Strings.get((byte) 1, 195)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 1724),
                            Strings.get((byte) 1, 1725),
                            Strings.get((byte) 1, 1726),
                            Strings.get((byte) 1, 1720),
                            Strings.get((byte) 1, 196),
                            Strings.get((byte) 1, 197),
                            Strings.get((byte) 1, 198)},
                    null,
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 199),
                            Strings.get((byte) 1, 379),
                            Strings.get((byte) 1, 200),
                            Strings.get((byte) 1, 201),
                            Strings.get((byte) 1, 202),
                            Strings.get((byte) 1, 203),
                            Strings.get((byte) 1, 204),
                            Strings.get((byte) 1, 205),
                            Strings.get((byte) 1, 206)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 1727),
                            Strings.get((byte) 1, 1728),
                            Strings.get((byte) 1, 1729),
                            Strings.get((byte) 1, 1690),
                            Strings.get((byte) 1, 1691),
                            Strings.get((byte) 1, 207)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 208),
                            Strings.get((byte) 1, 209),
                            Strings.get((byte) 1, 210),
                            Strings.get((byte) 1, 1718),
                            Strings.get((byte) 1, 211),
                            Strings.get((byte) 1, 212),
                            Strings.get((byte) 1, 213),
                            Strings.get((byte) 1, 214)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 732),
                            Strings.get((byte) 1, 733)},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    {Strings.get((byte) 1, 19),
                            Strings.get((byte) 1, 215),
                            Strings.get((byte) 1, 216),
                            Strings.get((byte) 1, 217)},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            };
    /**
     * Options for flagChoice in mode 9; commandAction maps index 0 to flagEnabled false and any
     * other index to true.
     */
    private final String[] yesNoOptions =
            {Strings.get((byte) 1, 218),
                    Strings.get((byte) 0, 8)};
    /**
     * Public and static, so other screens can read it; in mode 15 the chosen entry's text is
     * stored as dateParts[6].
     */
    public static final String[] periodOptions =
            {Strings.get((byte) 1, 219),
                    Strings.get((byte) 1, 220),
                    Strings.get((byte) 1, 221)};
    /**
     * Counts of seconds: 43200 is 12 × 3600, so the three entries are 12, 24 and 48 hours.
     */
    public static final int[] durationSeconds =
            {43200, 86400, 172800};
    /**
     * Single-character strings compared one at a time by isAllowedText; only lowercase letters and
     * digits appear, so callers lowercase the input first.
     */
    private String[] allowedChars =
            {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Keeps the typed draft in GameScreen's static fields instead of submitting it; added only in
     * modes 1 and 2.
     */
    private Command saveCommand = new Command(Strings.get((byte) 1, 1715),
            Command.CANCEL, 1);
    /**
     * Like saveCommand, but it also sets compactLayout and asks the controller to confirm its
     * layout.
     */
    private Command saveAllCommand = new Command(Strings.get((byte) 1, 1716),
            Command.CANCEL, 1);
    /**
     * Offered in modes 1 and 2 in place of confirmCommand, which those layouts never add; its
     * handler repeats the confirm rules for those modes.
     */
    private Command altConfirmCommand = new Command(Strings.get((byte) 1, 735),
            Command.CANCEL, 0);
    /**
     * Package-visible copy of the last value-field text read by the mode 1 or mode 2 confirm
     * paths.
     */
    String pendingValue;
    /**
     * Depth of the mode 9 choice chain that the user last touched: 0 for the category and up to 3
     * for the fourth level. commandAction uses it to decide how many level strings to keep.
     */
    private int selectedLevel;

    // True when every character is a lowercase letter or a digit
    private boolean isAllowedText(String s) {
        // Starts true, so an empty string passes; any single character not found in the table
        // turns it false for good.
        boolean result = true;
        for (int i = 0; i < s.length(); i++) {
            // Takes a one-character substring so it can be compared with the string entries.
            // Example: "Ab1" lowercased to "ab1" passes, while "a_b" fails at "_".
            String tmpChar = s.substring(i, i + 1);
            int found = 0;
            for (int j = 0; j < allowedChars.length; j++) {
                if (tmpChar.equals(allowedChars[j])) {
                    found = 1;
                    break;
                }
            }
            // The outer loop keeps scanning after a miss, but nothing can set result back to true,
            // so the answer is still correct.
            if (found == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Constructor for the buildFields modes. controller is assigned before buildFields because
     * mode 29 reads controller.currentText and controller.title while building its field.
     */
    public InfoScreen(String title, GameScreen controller, int mode) {
        super(title);
        this.controller = controller;
        this.mode = mode;
        buildFields();
        this.controller.active2 = false;
    }

    /**
     * Same as the first constructor, plus the static upper bound for mode 18. It is written after
     * buildFields and is shared by every instance, so the last instance built this way sets the
     * bound that all of them check.
     */
    public InfoScreen(String title, GameScreen controller, int mode, int maxLimit) {
        super(title);
        this.controller = controller;
        this.controller.active2 = false;
        this.mode = mode;
        buildFields();
        InfoScreen.maxLimit = maxLimit;
    }

    /**
     * Here title is not the form title; it prefills primaryField in mode 1 variant 0 and in mode
     * 2. The form title always comes from string 1658, and modes 16 and 17 replace it with
     * setTitle.
     */
    public InfoScreen(int mode, boolean returnAfterSave, String title, GameScreen controller, int variant) {
        super(Strings.get((byte) 1, 1658));
        this.mode = mode;
        this.controller = controller;
        this.controller.active2 = false;
        this.returnAfterSave = returnAfterSave;
        this.stateCode = 99;

        // Stored as a byte; commandAction and the save handlers compare it with 0 to 5.
        this.variant = (byte) variant;
        switch (this.mode) {
            case 1:
                // A MIDP TextField constructor throws IllegalArgumentException when the initial
                // text is longer than the maximum size, so the shared static buffer is cut to the
                // 50 characters the value fields allow. Example: a 60-character buffer keeps its
                // first 50.
                if (GameScreen.numericBuffer.length() > 50) {
                    GameScreen.numericBuffer = GameScreen.numericBuffer.substring(0, 50);
                }
                // Variant 0 has two fields. primaryField allows 6 characters and is prefilled with
                // title, so title must be at most 6 characters long or the constructor throws.
                if (variant == 0) {
                    primaryField = new TextField(Strings.get((byte) 1, 237), title,
                            6, TextField.ANY);
                    valueField = new TextField(Strings.get((byte) 1, 238),
                            GameScreen.numericBuffer, 50, TextField.ANY);
                    this.append(primaryField);
                    this.append(valueField);
                } else if (variant == 1) {
                    valueField = new TextField(Strings.get((byte) 1, 222),
                            GameScreen.numericBuffer, 50,
                            TextField.ANY);
                    this.append(valueField);
                } else if (variant == 2) {
                    valueField = new TextField(Strings.get((byte) 1, 223),
                            GameScreen.numericBuffer, 50,
                            TextField.ANY);
                    this.append(valueField);
                } else if (variant == 3) {
                    // Variants 3 to 5 prefill with the game state's defaultName when no draft is
                    // buffered. defaultName must also fit within 50 characters.
                    if (GameScreen.numericBuffer.equals("")) {
                        valueField = new TextField(Strings.get((byte) 1, 224),
                                this.controller.gameState.defaultName, 50,
                                TextField.ANY);
                    } else {
                        valueField = new TextField(Strings.get((byte) 1, 224),
                                GameScreen.numericBuffer, 50,
                                TextField.ANY);
                    }
                    this.append(valueField);
                } else if (variant == 4) {
                    if (GameScreen.numericBuffer.equals("")) {
                        valueField = new TextField(Strings.get((byte) 1, 225),
                                this.controller.gameState.defaultName, 50,
                                TextField.ANY);
                    } else {
                        valueField = new TextField(Strings.get((byte) 1, 225),
                                GameScreen.numericBuffer, 50,
                                TextField.ANY);
                    }
                    this.append(valueField);
                } else if (variant == 5) {
                    if (GameScreen.numericBuffer.equals("")) {
                        valueField = new TextField(Strings.get((byte) 1, 226),
                                this.controller.gameState.defaultName, 50,
                                TextField.ANY);
                    } else {
                        valueField = new TextField(Strings.get((byte) 1, 226),
                                GameScreen.numericBuffer, 50,
                                TextField.ANY);
                    }
                    this.append(valueField);

                }
                break;
            case 2:
                // Mode 2 shows title in an uneditable field; commandAction still rejects it when
                // it is blank.
                primaryField = new TextField(Strings.get((byte) 1, 237), title,
                        6, TextField.UNEDITABLE);
                valueField = new TextField(Strings.get((byte) 1, 238),
                        GameScreen.numericBuffer, 50,
                        TextField.ANY);
                this.append(primaryField);
                this.append(valueField);
                break;
            case 3:
                // Modes 3 to 6 and 30 each use one empty name field (null initial text).
                // commandAction rejects the entry when it is empty or equal to the current
                // character's name.
                primaryField = new TextField(Strings.get((byte) 1, 227), null, 12,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 4:
                primaryField = new TextField(Strings.get((byte) 1, 228), null, 12,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 5:
                primaryField = new TextField(Strings.get((byte) 1, 229), null, 12,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 6:
                primaryField = new TextField(Strings.get((byte) 1, 230), null, 12,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 7:
                // Mode 7 uses two very short fields, at most 2 and 1 characters.
                primaryField = new TextField(Strings.get((byte) 1, 232), null, 2,
                        TextField.ANY);
                valueField = new TextField(Strings.get((byte) 1, 233), null, 1,
                        TextField.ANY);
                this.append(primaryField);
                this.append(valueField);
                break;
            case 8:
                // Mode 8 has three fields; the middle one is prefilled from controller.infoText,
                // which must fit within 12 characters. Only this mode also gets submitCommand.
                primaryField = new TextField(Strings.get((byte) 1, 234), null, 10,
                        TextField.ANY);
                valueField = new TextField(Strings.get((byte) 1, 235),
                        this.controller.infoText, 12,
                        TextField.ANY);
                thirdField = new TextField(Strings.get((byte) 1, 236), null, 150,
                        TextField.ANY);
                this.append(primaryField);
                this.append(valueField);
                this.append(thirdField);
                this.addCommand(submitCommand);
                break;
            case 10:
                // Mode 10 has one 50-character field, which commandAction stores as the profile
                // bio.
                primaryField = new TextField(Strings.get((byte) 1, 239), "", 50,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 11:
                // Mode 11 shows a fixed uneditable "GM" above a 50-character value field.
                primaryField = new TextField(Strings.get((byte) 1, 237), "GM", 12,
                        TextField.UNEDITABLE);
                valueField = new TextField(Strings.get((byte) 1, 238), null, 50,
                        TextField.ANY);
                this.append(primaryField);
                this.append(valueField);
                break;
            case 12:
                primaryField = new TextField(Strings.get((byte) 1, 240), "", 20,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 13:
                // Modes 13 and 14 replace confirmCommand before the shared addCommand at the end
                // of the constructor, so the replacement is the object that gets added and later
                // matched.
                primaryField = new TextField(Strings.get((byte) 1, 241), "", 6,
                        TextField.ANY);
                this.confirmCommand = new Command(Strings.get((byte) 1, 1457),
                        Command.OK, 0);
                this.append(primaryField);
                break;
            case 14:
                primaryField = new TextField(Strings.get((byte) 1, 242), "", 1,
                        TextField.ANY);
                this.confirmCommand = new Command(Strings.get((byte) 1, 1457),
                        Command.OK, 0);
                this.append(primaryField);
                break;
            case 16: {
                // Mode 16 is a registration-style form. The first three fields are prefilled with
                // a prefix plus GameData.userName, which must total at most 16 characters;
                // fourthField is prefilled with defaultCode, which must fit within 6.
                this.setTitle(Strings.get((byte) 1, 653));
                StringItem tmpItem1 = new StringItem(Strings.get((byte) 1, 243),
                        Strings.get((byte) 1, 244));
                StringItem tmpItem2 = new StringItem("", Strings.get((byte) 1, 245));
                primaryField = new TextField(Strings.get((byte) 1, 1575),
                        new StringBuffer().append(this.controller.gameState.accountPrefix)
                                .append(GameConfig.playerName).toString(), 16, TextField.ANY);
                valueField = new TextField(Strings.get((byte) 1, 1568),
                        new StringBuffer().append(this.controller.gameState.serverPrefix)
                                .append(GameConfig.playerName).toString(), 16, TextField.ANY);
                thirdField = new TextField(Strings.get((byte) 1, 1539),
                        new StringBuffer().append(this.controller.gameState.serverPrefix)
                                .append(GameConfig.playerName).toString(), 16, TextField.ANY);
                fourthField = new TextField(Strings.get((byte) 1, 246),
                        this.controller.gameState.defaultCode,
                        6,
                        TextField.ANY);
                fifthField = new TextField(Strings.get((byte) 1, 1562), "",
                        16, TextField.ANY);
                sixthField = new TextField(Strings.get((byte) 1, 1567), "", 18,
                        TextField.ANY);
                // Three question labels for firstChoice; commandAction sends the selected index
                // plus one as a string.
                String[] tmpLabel2 =
                        {Strings.get((byte) 1, 1563),
                                Strings.get((byte) 1, 1564),
                                Strings.get((byte) 1, 1565)};
                firstChoice =
                        new ChoiceGroup(Strings.get((byte) 1, 1566),
                                ChoiceGroup.POPUP, tmpLabel2,
                                null);
                // Items are appended in this order, so the question choice sits between fifthField
                // and sixthField on screen.
                this.append(tmpItem1);
                this.append(tmpItem2);
                this.append(primaryField);
                this.append(valueField);
                this.append(thirdField);
                this.append(fourthField);
                this.append(fifthField);
                this.append(firstChoice);
                this.append(sixthField);
                break;
            }
            case 17: {
                // Mode 17 is a four-field form with its own title. primaryField is prefilled from
                // GameData.slotNames[0], which must fit within 16 characters, and confirmCommand
                // is replaced with a label from table 0.
                this.setTitle(Strings.get((byte) 1, 247));
                this.confirmCommand = new Command(Strings.get((byte) 0, 0),
                        Command.OK,
                        1);
                primaryField = new TextField(Strings.get((byte) 1, 1575),
                        GameConfig.inputValues[0], 16, TextField.ANY);
                valueField = new TextField(Strings.get((byte) 1, 248), "", 16,
                        TextField.ANY);
                thirdField = new TextField(Strings.get((byte) 1, 1569), "",
                        16, TextField.ANY);
                fourthField = new TextField(Strings.get((byte) 1, 1570), "", 16,
                        TextField.ANY);
                String tmpItem3 = Strings.get((byte) 1, 249);
                this.append(new StringItem(Strings.get((byte) 1, 1574), tmpItem3));
                this.append(primaryField);
                this.append(valueField);
                this.append(thirdField);
                this.append(fourthField);
                break;
            }
            case 30:
                // Mode 30 is a 6-character name field, handled together with modes 3 to 6 in
                // commandAction.
                primaryField = new TextField(Strings.get((byte) 1, 231), null,
                        6,
                        TextField.ANY);
                this.append(primaryField);
                break;
            case 32:
                // Mode 32 allows three characters; commandAction rejects an empty entry or exactly
                // "0".
                primaryField = new TextField(Strings.get((byte) 1, 250),
                        "", 3, TextField.ANY);
                this.confirmCommand = new Command(Strings.get((byte) 0, 0),
                        Command.OK, 0);
                this.append(primaryField);
                break;
            default:
                break;
        }
        // Modes other than 1 and 2 get confirm and back. Modes 1 and 2 get save, save-all, back
        // and altConfirm, plus a hint line, and no confirmCommand, so their submission goes
        // through the altConfirm branch.
        if (this.mode != 1 && this.mode != 2) {
            this.addCommand(confirmCommand);
            this.addCommand(backCommand);
        } else {
            this.append(new StringItem("", Strings.get((byte) 1, 251)));
            this.addCommand(saveCommand);
            this.addCommand(saveAllCommand);
            this.addCommand(backCommand);
            this.addCommand(altConfirmCommand);
        }
        // This constructor sets no item-state listener, so itemStateChanged runs only for forms
        // built by buildFields.
        this.setCommandListener(this);
    }

    private void buildFields() {
        // Same starting state code as the five-argument constructor.
        this.stateCode = 99;

        switch (this.mode) {
            // Mode 9 appends six items at indexes 0 to 5. categoryChoice at index 5 is the anchor
            // for removeItems: level two lands at 6, level three at 7 and level four at 8. The two
            // numeric fields accept up to three digits; commandAction then caps them at 60.
            case 9:
                this.primaryField = new TextField(Strings.get((byte) 1, 252), "",
                        7,
                        TextField.ANY);
                this.valueField = new TextField(Strings.get((byte) 1, 253), "",
                        3,
                        TextField.NUMERIC);
                this.thirdField = new TextField(Strings.get((byte) 1, 254), "",
                        3,
                        TextField.NUMERIC);
                this.firstChoice =
                        new ChoiceGroup(Strings.get((byte) 1, 255), ChoiceGroup.POPUP,
                                ColorTable.options, null);
                this.flagChoice =
                        new ChoiceGroup(Strings.get((byte) 1, 256), ChoiceGroup.POPUP,
                                this.yesNoOptions,
                                null);
                // Built from row 0, so each category index is also the optionTable row used for
                // level two.
                this.categoryChoice =
                        new ChoiceGroup(Strings.get((byte) 1, 257),
                                ChoiceGroup.POPUP, this.optionTable[0], null);
                this.append(this.primaryField);
                this.append(this.valueField);
                this.append(this.thirdField);
                this.append(this.firstChoice);
                this.append(this.flagChoice);
                this.append(this.categoryChoice);
                break;
            case 15:
                // Mode 15 has six numeric fields read as two triples. commandAction combines each
                // triple as a*10000 + b*100 + c, the first triple as the start and the second as
                // the end.
                this.primaryField = new TextField(Strings.get((byte) 1, 258), "",
                        4,
                        TextField.NUMERIC);
                this.valueField = new TextField(Strings.get((byte) 1, 259), "",
                        2,
                        TextField.NUMERIC);
                this.thirdField = new TextField(Strings.get((byte) 1, 260), "",
                        2,
                        TextField.NUMERIC);
                this.fourthField = new TextField(Strings.get((byte) 1, 261), "",
                        4,
                        TextField.NUMERIC);
                this.fifthField = new TextField(Strings.get((byte) 1, 262), "",
                        2,
                        TextField.NUMERIC);
                this.sixthField = new TextField(Strings.get((byte) 1, 263), "",
                        2,
                        TextField.NUMERIC);
                this.seventhField = new TextField(Strings.get((byte) 1, 391), "", 2,
                        TextField.NUMERIC);
                // The period text picked here is copied into dateParts[6].
                this.firstChoice =
                        new ChoiceGroup(Strings.get((byte) 1, 393),
                                ChoiceGroup.POPUP, periodOptions, null);
                this.append(primaryField);
                this.append(valueField);
                this.append(thirdField);
                this.append(fourthField);
                this.append(fifthField);
                this.append(sixthField);
                this.append(firstChoice);
                break;
            case 18:
                // Mode 18 takes at most two digits, 0 to 99, and commandAction also checks them
                // against maxLimit. confirmCommand is replaced before the addCommand after the
                // switch, which is what makes the new label appear.
                this.primaryField = new TextField(Strings.get((byte) 1, 266),
                        "", 2, TextField.NUMERIC);
                this.append(primaryField);
                this.confirmCommand = new Command(Strings.get((byte) 1, 1457),
                        Command.OK, 0);
                break;
            case 28:
                // Mode 28 takes three numeric parts of 4, 2 and 2 digits, each label ending in a
                // fullwidth colon. commandAction weights them by 10000, 100 and 1.
                this.primaryField = new TextField(
                        Strings.get((byte) 1, 267) + "\uff1a", "", 4,
                        TextField.NUMERIC);
                this.valueField = new TextField(
                        Strings.get((byte) 1, 268) + "\uff1a", "", 2,
                        TextField.NUMERIC);
                this.thirdField = new TextField(
                        Strings.get((byte) 1, 269) + "\uff1a", "", 2,
                        TextField.NUMERIC);
                this.append(primaryField);
                this.append(valueField);
                this.append(thirdField);
                this.confirmCommand = new Command(Strings.get((byte) 1, 1457),
                        Command.OK, 0);
                break;
            case 29:
                // Mode 29: the literal 30 in the label matches the field's 30-character limit. The
                // field is prefilled with currentText unless that still equals the controller's
                // title, in which case it starts empty.
                this.primaryField = new TextField(Strings.get((byte) 1, 264) + 30
                        + Strings.get((byte) 1, 265),
                        this.controller.currentText.equals(this.controller.title) ? "" :
                                this.controller.currentText, 30, TextField.ANY);
                this.append(primaryField);
                break;
            case 33:
                // Mode 33 has one 16-character field; commandAction requires at least 6
                // characters.
                this.primaryField = new TextField(Strings.get((byte) 1, 1569),
                        "", 16, TextField.ANY);
                this.confirmCommand = new Command(Strings.get((byte) 0, 0),
                        Command.OK, 0);
                this.append(primaryField);
                break;
            default:
                break;
        }
        // Commands are added after the switch so that any confirmCommand replaced above is the one
        // registered. The item-state listener is installed only on this path.
        this.addCommand(confirmCommand);
        this.addCommand(backCommand);
        this.setItemStateListener(this);
        this.setCommandListener(this);
    }

    public final void setState(byte state) {
        // Removing a command that was never added has no effect in MIDP, so -1 is harmless for
        // modes without submitCommand.
        this.stateCode = state;
        if (this.stateCode == -1) {
            this.removeCommand(this.submitCommand);
        }
    }

    public final void commandAction(Command cmd, Displayable s) {
        // Dispatch is by object identity, not by command type; back, submit, save, save-all and
        // altConfirm all share type CANCEL.
        if (cmd == this.confirmCommand) {
            switch (mode) {
                case 1:
                    // In mode 1 an empty value is rejected first; variant 0 then also needs a
                    // non-blank primaryField.
                    pendingValue = valueField.getString();
                    if (pendingValue.trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 299), 2000);
                        break;
                    }
                    // Each variant v creates an entry of type v + 1. Only variant 0 passes the
                    // primary text, and variant 1 first requires a non-empty itemList. Example:
                    // variant 3 calls createEntry((byte) 4, value, null, 0).
                    if (variant == 0) {
                        if (primaryField.getString().trim().equals("")) {
                            controller.showAlert(Strings.get((byte) 1, 300), 2000);
                            return;
                        }
                        controller.gameState.createEntry((byte) 1, pendingValue,
                                primaryField.getString(), 0);
                    } else if (variant == 1) {
                        if (controller.gameState.itemList.size() <= 0) {
                            controller.showAlert(Strings.get((byte) 1, 490), 2000);
                            return;
                        }
                        controller.gameState.createEntry((byte) 2, pendingValue, null, 0);
                    } else if (variant == 2) {
                        controller.gameState.createEntry((byte) 3, pendingValue, null, 0);
                    } else if (variant == 3) {
                        controller.gameState.createEntry((byte) 4, pendingValue, null, 0);
                    } else if (variant == 4) {
                        controller.gameState.createEntry((byte) 5, pendingValue, null, 0);
                    } else if (variant == 5) {
                        controller.gameState.createEntry((byte) 6, pendingValue, null, 0);
                    }
                    // After the entry is created the shared GameScreen state is reset, the game
                    // resumes, and only then, if requested, the controller switches to state 10.
                    GameScreen.resetGameState();
                    controller.resumeGame();
                    if (returnAfterSave) {
                        controller.setState((byte) 10, true);
                    }
                    break;
                case 2:
                    pendingValue = valueField.getString();
                    if (pendingValue.trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 299), 2000);
                    } else {
                        if (primaryField.getString().trim().equals("")) {
                            controller.showAlert(Strings.get((byte) 1, 300), 2000);
                            return;
                        }
                        // Mode 2 differs from mode 1 variant 0 only in passing
                        // controller.selectedSlot instead of 0.
                        controller.gameState.createEntry((byte) 1, pendingValue,
                                primaryField.getString(), controller.selectedSlot);
                        GameScreen.resetGameState();
                        controller.resumeGame();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 30: {
                    // For modes 3 to 6 and 30, a null or empty entry shows alert 277. An entry
                    // equal to the current character name shows a mode-specific alert and changes
                    // nothing.
                    String characterName = primaryField.getString();
                    if (characterName != null && !"".equals(characterName)) {
                        if (characterName.equals(controller.gameState.currentEntity.playerName)) {
                            if (this.mode == 3) {
                                controller.showAlert(Strings.get((byte) 1, 172), 1500);
                            } else if (this.mode == 6) {
                                controller.showAlert(Strings.get((byte) 1, 173),
                                        1500);
                            } else if (this.mode == 5) {
                                controller.showAlert(Strings.get((byte) 1, 174),
                                        1500);
                            } else if (this.mode == 4) {
                                controller.showAlert(Strings.get((byte) 1, 175),
                                        1500);
                            } else if (this.mode == 30) {
                                controller.showAlert(Strings.get((byte) 1, 176), 1500);
                            }
                        } else {
                            // Each mode sends the new text to a different game-state call, and
                            // none of them trims it.
                            if (this.mode == 3) {
                                controller.gameState.renameCharacter(primaryField.getString());
                            } else if (this.mode == 6) {
                                controller.gameState.updateName(true, primaryField.getString());
                            } else if (this.mode == 5) {
                                controller.gameState.updateTitle(true, primaryField.getString());
                            } else if (this.mode == 4) {
                                controller.gameState.callback.sendText(primaryField.getString());
                            } else if (this.mode == 30) {
                                controller.gameState.updateField((byte) 2, 0,
                                        primaryField.getString());
                            }
                            // The cursor is reset before resuming, but only after a successful
                            // change.
                            controller.gameState.cursorPos = 0;
                            controller.resumeGame();
                        }
                    } else {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    }
                    break;
                }
                case 8:
                    // size() is the character count, so any of the three fields being empty blocks
                    // addRecord. This branch does not call resumeGame itself.
                    if (primaryField.size() == 0 || valueField.size() == 0 || thirdField.size() == 0) {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    } else {
                        controller.gameState.addRecord(primaryField.getString(), valueField.getString(),
                                thirdField.getString());
                    }
                    break;
                case 9:
                    // settings[0] is written before any check, so a later rejected field returns
                    // with settings[0] already updated and the other slots untouched.
                    controller.gameState.settings[0] = primaryField.getString().trim();
                    try {
                        // An empty field stores "-1". Otherwise the value must parse and be at
                        // most 60; "75" shows alert 278, and non-numeric text is caught, shows
                        // alert 282 and clears the field.
                        if (!valueField.getString().equals("")) {
                            if (Integer.parseInt(valueField.getString().trim()) > 60) {
                                controller.showAlert(Strings.get((byte) 1, 278),
                                        2000);
                                valueField.setString("");
                                return;
                            }
                            controller.gameState.settings[1] = valueField.getString().trim();
                        } else {
                            controller.gameState.settings[1] = "-1";
                        }
                    } catch (Exception ex) {
                        controller.showAlert(Strings.get((byte) 1, 282),
                                2000);
                        valueField.setString("");
                        return;
                    }
                    try {
                        // An empty third field stores "-1". If valueField is filled, the third
                        // value must be at most 60 and not below it: value 20 with third 10 shows
                        // alert 279. If valueField is empty, the third value must lie between 0
                        // and 60.
                        if (thirdField.getString().equals("")) {
                            controller.gameState.settings[2] = "-1";
                        } else if (!valueField.getString().equals("")) {
                            if (Integer.parseInt(thirdField.getString().trim()) > 60) {
                                controller.showAlert(Strings.get((byte) 1, 280),
                                        2000);
                                thirdField.setString("");
                                return;
                            } else if (Integer.parseInt(thirdField.getString().trim()) <
                                    Integer.parseInt(valueField.getString().trim())) {
                                controller.showAlert(Strings.get((byte) 1, 279),
                                        2000);
                                thirdField.setString("");
                                return;
                            } else {
                                controller.gameState.settings[2] = thirdField.getString().trim();
                            }
                        } else {
                            if (Integer.parseInt(thirdField.getString().trim()) > 60) {
                                controller.showAlert(Strings.get((byte) 1, 280),
                                        2000);
                                thirdField.setString("");
                                return;
                            } else if (Integer.parseInt(thirdField.getString().trim()) < 0) {
                                controller.showAlert(Strings.get((byte) 1, 281),
                                        2000);
                                thirdField.setString("");
                                return;
                            } else {
                                controller.gameState.settings[2] = thirdField.getString().trim();
                            }
                        }
                    } catch (Exception ex) {
                        controller.showAlert(Strings.get((byte) 1, 282),
                                2000);
                        thirdField.setString("");
                        return;
                    }
                    // The text and index of firstChoice go into settings[3] and settingIndexes[4].
                    // flagChoice index 0 clears flagEnabled.
                    controller.gameState.settings[3] =
                            firstChoice.getString(firstChoice.getSelectedIndex());

                    controller.gameState.settingIndexes[4] = (byte) firstChoice.getSelectedIndex();
                    if (flagChoice.getSelectedIndex() == 0) {
                        controller.gameState.flagEnabled = false;
                    } else {
                        controller.gameState.flagEnabled = true;
                    }

                    // The category text and index fill slot 4 and index slot 0; the deeper levels
                    // use slots 5 to 7 and index slots 1 to 3.
                    controller.gameState.settings[4] =
                            categoryChoice.getString(categoryChoice.getSelectedIndex());
                    controller.gameState.settingIndexes[0] = (byte) categoryChoice.getSelectedIndex();

                    // Only the levels the user reached are copied; deeper slots are blanked.
                    // Example: selectedLevel 1 stores the level-two text in settings[5] and sets
                    // settings[6] and settings[7] to "".
                    if (selectedLevel >= 1) {
                        controller.gameState.settings[5] =
                                levelTwoChoice.getString(levelTwoChoice.getSelectedIndex());
                        controller.gameState.settingIndexes[1] = (byte) levelTwoChoice.getSelectedIndex();

                        if (selectedLevel >= 2) {
                            controller.gameState.settings[6] =
                                    levelThreeChoice.getString(levelThreeChoice.getSelectedIndex());
                            controller.gameState.settingIndexes[2] = (byte) levelThreeChoice.getSelectedIndex();

                            if (selectedLevel >= 3) {
                                controller.gameState.settings[7] =
                                        levelFourChoice.getString(levelFourChoice.getSelectedIndex());
                                controller.gameState.settingIndexes[3] =
                                        (byte) levelFourChoice.getSelectedIndex();
                            } else {
                                controller.gameState.settings[7] = "";
                            }
                        } else {
                            controller.gameState.settings[6] = "";
                            controller.gameState.settings[7] = "";
                        }
                    } else {
                        controller.gameState.settings[5] = "";
                        controller.gameState.settings[6] = "";
                        controller.gameState.settings[7] = "";
                    }
                    // Settings are refreshed from the new values before the game resumes.
                    controller.gameState.refreshSettings();
                    controller.resumeGame();
                    break;
                case 10:
                    if (primaryField.size() == 0) {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    } else {
                        // Mode 10 saves the profile at once. Modes 12 to 14 only change the
                        // profile object here.
                        controller.gameState.callback.note = primaryField.getString();
                        controller.gameState.callback.sendSaveRecord();
                        controller.resumeGame();
                    }
                    break;
                case 12:
                    if (primaryField.size() == 0) {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    } else {
                        // Mode 12 trims before setName; modes 13 and 14 store the text untrimmed.
                        String strValue = primaryField.getString().trim();
                        controller.gameState.callback.sendText(strValue);
                        controller.resumeGame();
                    }
                    break;
                case 13:
                    if (primaryField.size() == 0) {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    } else {
                        controller.gameState.callback.inputName = primaryField.getString();
                        controller.resumeGame();
                    }
                    break;
                case 14:
                    if (primaryField.size() == 0) {
                        controller.showAlert(Strings.get((byte) 1, 277),
                                1500);
                    } else {
                        controller.gameState.callback.inputValue = primaryField.getString();
                        controller.resumeGame();
                    }
                    break;
                case 15: {
                    // Each of the six numeric fields is read in turn. Empty stores "0"; a negative
                    // value shows alert 283, clears that field and returns, leaving the parts
                    // already stored in dateParts.
                    if (!primaryField.getString().equals("")) {
                        if (Integer.parseInt(primaryField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            primaryField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[0] = primaryField.getString().trim();
                    } else {
                        controller.gameState.dateParts[0] = "0";
                    }
                    if (!valueField.getString().equals("")) {
                        if (Integer.parseInt(valueField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            valueField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[1] = valueField.getString().trim();
                    } else {
                        controller.gameState.dateParts[1] = "0";
                    }
                    if (!thirdField.getString().equals("")) {
                        if (Integer.parseInt(thirdField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            thirdField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[2] = thirdField.getString().trim();
                    } else {
                        controller.gameState.dateParts[2] = "0";
                    }
                    if (!this.fourthField.getString().equals("")) {
                        if (Integer.parseInt(this.fourthField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            this.fourthField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[3] = this.fourthField.getString().trim();
                    } else {
                        controller.gameState.dateParts[3] = "0";
                    }
                    if (!fifthField.getString().equals("")) {
                        if (Integer.parseInt(fifthField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            fifthField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[4] = fifthField.getString().trim();
                    } else {
                        controller.gameState.dateParts[4] = "0";
                    }
                    if (!sixthField.getString().equals("")) {
                        if (Integer.parseInt(sixthField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            sixthField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[5] = sixthField.getString().trim();
                    } else {
                        controller.gameState.dateParts[5] = "0";
                    }
                    // The period text is stored between the two numeric groups, at index 6.
                    controller.gameState.dateParts[6] =
                            firstChoice.getString(firstChoice.getSelectedIndex());
                    if (!seventhField.getString().equals("")) {
                        if (Integer.parseInt(seventhField.getString().trim()) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 283), 2000);
                            seventhField.setString("");
                            return;
                        }
                        controller.gameState.dateParts[7] = seventhField.getString().trim();
                    } else {
                        controller.gameState.dateParts[7] = "0";
                    }
                    // Parts 0 to 2 and 3 to 5 are weighted 10000, 100 and 1. Example: 1, 2 and 3
                    // give 10203.
                    int start =
                            Integer.parseInt(controller.gameState.dateParts[0]) * 10000 + Integer.parseInt(controller.gameState.dateParts[1]) * 100 + Integer.parseInt(controller.gameState.dateParts[2]);
                    int end =
                            Integer.parseInt(controller.gameState.dateParts[3]) * 10000 + Integer.parseInt(controller.gameState.dateParts[4]) * 100 + Integer.parseInt(controller.gameState.dateParts[5]);
                    // Both zero is rejected. An end of 0 is accepted as open-ended; otherwise end
                    // must be strictly greater than start, so start 10203 with end 10203 shows
                    // alert 285. Accepted values go into menu items 3 and 4.
                    if (end == 0 && start == 0) {
                        controller.showAlert(Strings.get((byte) 1, 284),
                                2000);
                        return;
                    } else if (end > start || end == 0) {
                        ((DateDisplay) controller.menu.getElement((byte) 3)).timestamp = start;
                        ((DateDisplay) controller.menu.getElement((byte) 4)).timestamp = end;
                        controller.resumeGame();
                    } else {
                        controller.showAlert(Strings.get((byte) 1, 285),
                                2000);
                        return;
                    }
                    break;
                }
                case 16:
                    // The checks run in order: both primary and value filled, fourthField filled,
                    // value equal to thirdField, allowed characters, length, then the question.
                    // The first failure shows its alert and stops.
                    if (primaryField.getString().trim().equals("") ||
                            valueField.getString().trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 286),
                                2000);
                    } else if (this.fourthField.getString().trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 287),
                                2000);
                    } else if (!valueField.getString().equals(thirdField.getString())) {
                        controller.showAlert(Strings.get((byte) 1, 291), 2000);
                    } else if (isAllowedText(primaryField.getString().toLowerCase())
                            && isAllowedText(valueField.getString().toLowerCase())) {
                        // Both trimmed texts need at least 6 characters, otherwise alert 289.
                        if (primaryField.getString().trim().length() >= 6
                                && valueField.getString().trim().length() >= 6) {
                            String qaString = "";
                            String qSelector = "0";
                            String answerStr = "";
                            boolean goFlag = true;
                            // The question text is required; without it goFlag stays false and
                            // nothing is submitted.
                            if (this.fifthField.getString().trim().equals("")) {
                                controller.showAlert(Strings.get((byte) 1, 290),
                                        2000);
                                goFlag = false;
                            } else {
                                qaString = this.fifthField.getString();
                                // 1 + index is computed as an int before the string is appended,
                                // so index 2 gives "3", not "12".
                                qSelector = 1 + this.firstChoice.getSelectedIndex() + "";
                                answerStr = this.sixthField.getString();
                            }
                            if (goFlag) {
                                // addAccount receives the fields in this fixed order: primary,
                                // value, fourthField, user name, question, selector, answer.
                                String[] values =
                                        {primaryField.getString(), valueField.getString(), this.fourthField.getString(), GameConfig.playerName,
                                                qaString, qSelector, answerStr};
                                controller.gameState.addAccount(values);
                                controller.resumeGame();
                            }
                        } else {
                            controller.showAlert(Strings.get((byte) 1, 289),
                                    2000);
                        }
                    } else {
                        controller.showAlert(Strings.get((byte) 1, 288),
                                2000);
                    }
                    break;
                case 17:
                    // Mode 17 checks in order: all four non-blank (1585), all in the allowed set
                    // (1586), and each at least 6 characters untrimmed (1603).
                    if (primaryField.getString().trim().equals("") ||
                            valueField.getString().trim().equals("") ||
                            thirdField.getString().trim().equals("") ||
                            this.fourthField.getString().trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 1585),
                                2000);
                    } else if (isAllowedText(primaryField.getString().toLowerCase())
                            && isAllowedText(valueField.getString().toLowerCase())
                            && isAllowedText(thirdField.getString().toLowerCase())
                            && isAllowedText(this.fourthField.getString().toLowerCase())) {
                        if (primaryField.getString().length() >= 6 &&
                                valueField.getString().length() >= 6 &&
                                thirdField.getString().length() >= 6 &&
                                this.fourthField.getString().length() >= 6) {
                            // thirdField must equal fourthField (else alert 292), and valueField
                            // must differ from fourthField (else alert 293). Only then does
                            // changePassword get primary, value and third.
                            if (!thirdField.getString().equals(this.fourthField.getString())) {
                                controller.showAlert(Strings.get((byte) 1, 292),
                                        2000);
                            } else if (valueField.getString().equals(this.fourthField.getString()))
                                controller.showAlert(Strings.get((byte) 1, 293),
                                        2000);
                            else {
                                controller.gameState.changePassword(primaryField.getString(),
                                        valueField.getString(),
                                        thirdField.getString());
                                controller.resumeGame();
                            }
                        } else {
                            controller.showAlert(Strings.get((byte) 1, 1603),
                                    2000);
                        }
                    } else {
                        controller.showAlert(Strings.get((byte) 1, 1586),
                                2000);
                    }
                    break;
                case 18: {
                    // The two-digit numeric field is checked in order: empty shows string 440 with
                    // a fullwidth exclamation mark, negative shows 294, and above maxLimit shows
                    // 295 followed by the limit. Example: maxLimit 20 with entry 25 is rejected
                    // and names 20.
                    String strValue = primaryField.getString().trim();
                    if (strValue.equals("")) {
                        controller.showAlert(new StringBuffer()
                                .append(Strings.get((byte) 1, 440))
                                .append("\uff01").toString(), 2000);
                    } else if (Integer.parseInt(strValue) < 0) {
                        controller.showAlert(
                                Strings.get((byte) 1, 294),
                                2000);
                    } else if (Integer.parseInt(strValue) > maxLimit) {
                        controller.showAlert(new StringBuffer()
                                .append(Strings.get((byte) 1, 295))
                                .append(maxLimit).append("\u3002").toString(), 2000);
                    } else {
                        // The accepted text is handed over through controller.inputText before
                        // resuming.
                        controller.inputText = strValue;
                        controller.resumeGame();
                    }
                    break;
                }
                case 28: {
                    // Each part that is empty becomes "0", and any negative part shows alert 296
                    // before anything is stored.
                    String newValue1 = primaryField.getString().trim();
                    String newValue2 = valueField.getString().trim();
                    String newValue3 = thirdField.getString().trim();
                    if (!newValue1.equals("")) {
                        if (Integer.parseInt(newValue1) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 296),
                                    2000);
                            return;
                        }
                    } else newValue1 = "0";
                    if (!newValue2.equals("")) {
                        if (Integer.parseInt(newValue2) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 296),
                                    2000);
                            return;
                        }
                    } else newValue2 = "0";
                    if (!newValue3.equals("")) {
                        if (Integer.parseInt(newValue3) < 0) {
                            controller.showAlert(Strings.get((byte) 1, 296),
                                    2000);
                            return;
                        }
                    } else
                        newValue3 = "0";
                    // The previous total is rebuilt from controller.labels with the same 10000,
                    // 100 and 1 weights, skipping empty labels.
                    long total1 = 0L;
                    if (!controller.labels[0].equals("")) {
                        total1 = Long.parseLong(controller.labels[0]) * 10000L;
                    }
                    if (!controller.labels[1].equals("")) {
                        total1 += Long.parseLong(controller.labels[1]) * 100L;
                    }
                    if (!controller.labels[2].equals("")) {
                        total1 += Long.parseLong(controller.labels[2]);
                    }
                    // Example: parts 1, 2 and 3 give 10203. A total above the character's
                    // money is rejected with alert 297.
                    long total2 =
                            Long.parseLong(newValue1) * 10000L + Long.parseLong(newValue2) * 100L + Long.parseLong(newValue3);
                    if (total2 > controller.gameState.currentEntity.money) {
                        controller.showAlert(Strings.get((byte) 1, 297), 2000);
                        return;
                    }
                    // statRecord.total is always set, but setValue runs only when the total
                    // actually changed. The labels are then overwritten, so the next edit compares
                    // against these values, and parseVersion runs before resuming.
                    controller.gameState.statRecord.total = total2;
                    if (total1 != total2) {
                        controller.gameState.setValue((byte) 0, (byte) 0, total2, false);
                    }
                    controller.labels[0] = newValue1;
                    controller.labels[1] = newValue2;
                    controller.labels[2] = newValue3;
                    controller.parseVersion();
                    controller.resumeGame();
                    break;
                }
                case 29: {
                    String strValue = primaryField.getString().trim();
                    // An unchanged name simply resumes. A changed one goes to submitName, and this
                    // branch does not resume the game.
                    if (strValue != null && strValue.equals(controller.currentText)) {
                        controller.resumeGame();
                    } else {
                        controller.gameState.submitName((byte) 2, strValue, (byte) 0);
                    }
                    break;
                }
                case 32: {
                    String strValue2 = primaryField.getString().trim();
                    // Only the exact strings "" and "0" are rejected.
                    if (strValue2.equals("") || strValue2.equals("0")) {
                        controller.showAlert(new StringBuffer()
                                .append(Strings.get((byte) 1, 440))
                                .append("\uff01").toString(), 2000);
                    } else {
                        controller.setInputText(strValue2);
                        controller.resumeGame();
                    }
                    break;
                }
                case 33: {
                    // Empty shows alert 298, and fewer than 6 characters shows alert 1648.
                    // Channels are loaded through the static GameMIDlet.gameState before the text
                    // is kept in inputText2.
                    String strValue3 = primaryField.getString().trim();
                    if (strValue3.equals("")) {
                        controller.showAlert(
                                Strings.get((byte) 1, 298),
                                2000);
                    } else {
                        if (strValue3.length() < 6) {
                            controller.showAlert(
                                    Strings.get((byte) 1, 1648),
                                    2000);
                        } else {
                            GameMIDlet.gameState.setText(strValue3);
                            controller.inputText2 = strValue3;
                            controller.resumeGame();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (cmd == this.backCommand) {
            // Every listed mode resumes the game. Mode 16 always switches to state 10 afterwards,
            // mode 1 does so only when returnAfterSave is set, and mode 8 first clears
            // controller.dirty.
            switch (this.mode) {
                case 1:
                    controller.resumeGame();
                    if (returnAfterSave) {
                        controller.setState((byte) 10, true);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 28:
                case 30:
                case 32:
                case 33:
                    controller.resumeGame();
                    break;
                case 8:
                    controller.dirty = false;
                    controller.resumeGame();
                    break;
                case 16:
                    controller.resumeGame();
                    controller.setState((byte) 10, true);
                    break;
                case 29:
                    controller.resumeGame();
                    break;
                default:
                    break;
            }
            // Backing out of modes 1 and 2 resets the shared GameScreen state, as their confirm
            // paths do after creating an entry.
            if (this.mode == 1 || this.mode == 2) {
                GameScreen.resetGameState();
            }
        } else if (cmd == this.submitCommand) {
            // Only mode 8 adds this command, and it always has all three fields. The game resumes,
            // the hover and list position are reset, and the three texts are copied into the
            // controller's info fields.
            controller.resumeGame();
            controller.screenMode = 0;
            controller.gameState.navigate((byte) 0, GameConfig.panelHeight);
            controller.infoTitle = primaryField.getString();
            controller.infoText = valueField.getString();
            controller.infoFooter = thirdField.getString();
        } else if (cmd == this.saveCommand) {
            // The primary text is kept in numericBufferAlt only for mode 2 and for mode 1 variant
            // 0; other mode 1 variants store "".
            if (this.mode == 2) {
                GameScreen.numericBufferAlt = "" + primaryField.getString();
            } else if (this.mode == 1) {
                if (variant == 0) {
                    GameScreen.numericBufferAlt = "" + primaryField.getString();
                } else GameScreen.numericBufferAlt = "";
            }
            // Mode, variant and value text are stored statically so that a later form can prefill
            // valueField from numericBuffer; help mode 0 marks a plain save.
            GameScreen.numericDefault = this.mode;
            GameScreen.numericDefaultExtra = variant;
            GameScreen.numericBuffer = valueField.getString();
            controller.setHelpMode(0);
            controller.resumeGame();
        } else if (cmd == this.saveAllCommand) {
            if (this.mode == 2) {
                GameScreen.numericBufferAlt = "" + primaryField.getString();
            } else if (this.mode == 1) {
                if (variant == 0) {
                    GameScreen.numericBufferAlt = "" + primaryField.getString();
                } else GameScreen.numericBufferAlt = "";
            }
            // Same draft storage as saveCommand, plus compactLayout, help mode 1 and
            // confirmLayout, all before resuming.
            GameScreen.compactLayout = true;
            GameScreen.numericDefaultExtra = variant;
            GameScreen.numericBuffer = valueField.getString();
            GameScreen.numericDefault = this.mode;
            controller.setHelpMode(1);
            controller.confirmLayout();
            controller.resumeGame();
        } else if (cmd == this.altConfirmCommand) {
            // Repeats the mode 1 confirm rules and variant-to-type mapping, because the mode 1 and
            // 2 layouts carry this command instead of confirmCommand.
            if (this.mode == 1) {
                pendingValue = valueField.getString();
                if (pendingValue.trim().equals("")) {
                    controller.showAlert(Strings.get((byte) 1, 299), 2000);
                    return;
                }
                if (variant == 0) {
                    if (primaryField.getString().trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 300), 2000);
                        return;
                    }
                    controller.gameState.createEntry((byte) 1, pendingValue,
                            primaryField.getString(), 0);
                } else if (variant == 1) {
                    if (controller.gameState.itemList.size() <= 0) {
                        controller.showAlert(Strings.get((byte) 1, 490), 2000);
                        return;
                    }
                    controller.gameState.createEntry((byte) 2, pendingValue, null, 0);
                } else if (variant == 2) {
                    controller.gameState.createEntry((byte) 3, pendingValue, null, 0);
                } else if (variant == 3) {
                    controller.gameState.createEntry((byte) 4, pendingValue, null, 0);
                } else if (variant == 4) {
                    controller.gameState.createEntry((byte) 5, pendingValue, null, 0);
                } else if (variant == 5) {
                    controller.gameState.createEntry((byte) 6, pendingValue, null, 0);
                }
                GameScreen.resetGameState();
                controller.resumeGame();
                if (returnAfterSave) {
                    controller.setState((byte) 10, true);
                }
            } else if (this.mode == 2) {
                // Repeats the mode 2 confirm path, including the selectedSlot argument.
                pendingValue = valueField.getString();
                if (pendingValue.trim().equals("")) {
                    controller.showAlert(Strings.get((byte) 1, 299), 2000);
                } else {
                    if (primaryField.getString().trim().equals("")) {
                        controller.showAlert(Strings.get((byte) 1, 300), 2000);
                        return;
                    }
                    controller.gameState.createEntry((byte) 1, pendingValue,
                            primaryField.getString(), controller.selectedSlot);
                    GameScreen.resetGameState();
                    controller.resumeGame();
                }
            }
        }
    }

    public final void setValues(String firstString, String secondString, String thirdString) {
        // All three fields must exist, which holds for the mode 8, 9, 15, 16, 17 and 28 layouts.
        this.primaryField.setString(firstString);
        this.valueField.setString(secondString);
        this.thirdField.setString(thirdString);
    }

    public final void itemStateChanged(Item item) {
        int selectIndex;
        String category;
        // A new category discards levels two to four (items 6 to 8) and resets the depth to 0.
        // Level two is built from the row matching the category index unless that row is null or
        // the placeholder was chosen. Example: index 4 hits a null row, so no level two appears.
        if (item == this.categoryChoice) {
            selectIndex = this.categoryChoice.getSelectedIndex();
            category = this.categoryChoice.getString(selectIndex);
            removeItems(5, 3);
            this.selectedLevel = 0;
            if (this.optionTable[selectIndex] != null
                    && !category.equals(Strings.get((byte) 1, 19))) {
                this.levelTwoChoice =
                        new ChoiceGroup(category, ChoiceGroup.POPUP, this.optionTable[selectIndex],
                                null);
                this.append(this.levelTwoChoice);
            }
        } else if (item == this.levelTwoChoice) {
            // Changing level two discards items 7 and 8. The level-three row is the category index
            // plus the level-two index. Example: category 1 with level-two index 2 uses row 3,
            // which has eight entries.
            selectIndex = this.levelTwoChoice.getSelectedIndex();
            category = this.levelTwoChoice.getString(selectIndex);
            removeItems(6, 2);
            this.selectedLevel = 1;
            selectIndex = this.categoryChoice.getSelectedIndex() + selectIndex;
            if (this.optionTable[selectIndex] != null
                    && !category.equals(Strings.get((byte) 1, 19))) {
                this.levelThreeChoice =
                        new ChoiceGroup(category, ChoiceGroup.POPUP, this.optionTable[selectIndex],
                                null);
                this.append(this.levelThreeChoice);
            }
        } else if (item == this.levelThreeChoice) {
            // Changing level three discards item 8. A fourth level appears only when this choice's
            // label, which is the text picked at level two, equals string 301 and the placeholder
            // was not chosen. It then uses row 32 plus the index: index 1 uses row 33.
            selectIndex = this.levelThreeChoice.getSelectedIndex();
            category = this.levelThreeChoice.getString(selectIndex);
            removeItems(7, 1);
            this.selectedLevel = 2;
            if (((Item) this.levelThreeChoice).getLabel()
                    .equals(Strings.get((byte) 1, 301))
                    && !category.equals(Strings.get((byte) 1, 19))) {
                selectIndex = 32 + selectIndex;
                if (this.optionTable[selectIndex] != null) {
                    this.levelFourChoice =
                            new ChoiceGroup(category, ChoiceGroup.POPUP, this.optionTable[selectIndex],
                                    null);
                    this.append(this.levelFourChoice);
                }
            }
        } else if (item == this.levelFourChoice) {
            // Choosing at the fourth level only records the depth; nothing further is built.
            this.selectedLevel = 3;
        }
    }

    // Deletes the form items after startingIndex and drops the matching choice levels
    private void removeItems(int startingIndex, int number) {
        // Deleting from the highest index down means each delete leaves the lower indexes in
        // place. The size check skips levels that were never appended. Example: (5, 3) deletes
        // items 8, 7 and 6 when present and keeps item 5, the category choice.
        for (int i = startingIndex + number; i > startingIndex; i--) {
            if (i < this.size()) {
                delete(i);
            }
        }
        // The discarded levels' references are dropped so that later checks such as item ==
        // levelThreeChoice cannot match a removed choice. A count of 3 clears all three levels, 2
        // clears levels three and four, and 1 clears only level four.
        if (startingIndex >= 5) {
            if (this.levelTwoChoice != null && number >= 3) {
                levelTwoChoice = null;
            }
            if (this.levelThreeChoice != null && number >= 2) {
                levelThreeChoice = null;
            }
            if (this.levelFourChoice != null && number >= 1) {
                levelFourChoice = null;
            }
        }
        // Requests a collection after dropping the removed choices; the JVM may ignore it.
        System.gc();
    }
}
