/*
 * Builds one modal input form for many game dialogs and turns what the user enters into calls on
 * the owning GameCanvas2 and its game object. An integer mode picks the layout. The five-argument
 * constructor lays out the modes in its own switch (1 to 8, 10 to 14, 16, 17, 30 and 32), while
 * the other two constructors hand off to buildItems for modes 9, 15, 18, 28, 29 and 33. When a
 * command fires, commandAction switches on the same mode to check the fields, store or send the
 * values, and close the form through ownerScreen.closeForm. In mode 9, itemStateChanged and
 * removeItemsFrom grow and prune a chain of dependent popups, and choiceLevel records how deep
 * that chain went so the submit step knows which levels to read.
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

/**
 * Acts as its own CommandListener for every mode. It is its own ItemStateListener only for forms
 * laid out by buildItems, so all event handling stays in this class.
 */
public final class MessageBox extends Form implements CommandListener , ItemStateListener
{

    /**
     * Picks both the layout built at construction and the branch taken in commandAction. It does
     * not change after the constructor returns.
     */
    private int mode;
    /**
     * OK-type command. Some modes swap it for a Command with another label before addCommand runs,
     * and commandAction compares commands by identity, so the swap must come before the command is
     * added.
     */
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Generic text slots whose meaning depends on mode. Only the slots a mode creates are
     * non-null, so each commandAction branch reads only the fields its own layout made.
     */
    private TextField primaryField;
    private TextField secondaryField;
    private TextField thirdField;
    private TextField fourthField;
    private TextField fifthField;
    private TextField sixthField;
    private TextField seventhField;
    /**
     * Popup reused by modes 9, 15 and 16 for three different lists: headings, periods and the
     * registration option.
     */
    private ChoiceGroup mainChoice;
    private ChoiceGroup yesNoChoice;
    /**
     * Level one of the mode 9 cascade. It always sits at form item index 5, which the index
     * arithmetic in itemStateChanged and removeItemsFrom depends on.
     */
    private ChoiceGroup firstLevelChoice;
    /**
     * Levels two to four exist only after itemStateChanged appends them. removeItemsFrom sets them
     * back to null when they leave the form.
     */
    private ChoiceGroup secondLevelChoice;
    private ChoiceGroup thirdLevelChoice;
    private ChoiceGroup fourthLevelChoice;
    /**
     * Every result goes through this screen: timed messages, closing the form, state changes and
     * access to the game object.
     */
    private final GameCanvas2 ownerScreen;
    /**
     * Set only by the five-argument constructor. When true, finishing or cancelling mode 1 also
     * moves the owner to state 10.
     */
    private boolean returnAfterSave;
    /**
     * Set to 99 by the constructors and buildItems, and to -1 by hideSyncCommand.
     */
    private byte state;
    /**
     * Upper bound for mode 18, set by the four-argument constructor. Because the field is static,
     * the most recently constructed form's limit is the one every mode 18 check uses.
     */
    private static int maxValue;
    /**
     * Variant of mode 1, from 0 to 5. It decides the field layout and the message kind passed to
     * sendMessage, which is subMode plus one.
     */
    private byte subMode;
    /**
     * Added only in mode 8, and taken off again by hideSyncCommand.
     */
    private Command syncCommand;
    // Cascading option lists for the category choices; rows 33-39 hang off the fourth level
    private final String[][] optionTable ;
    /**
     * Two entries for yesNoChoice. On submit, index 0 clears game.filterEnabled and index 1 sets
     * it.
     */
    private final String[] yesNoOptions;
    /**
     * Labels for the mode 15 period popup, index-aligned with periodSeconds.
     */
    public static final String[] periodNames = new String[] {
        StringTable.getText( (byte)1,  219), StringTable.getText( (byte)1, 220), StringTable.getText( (byte)1, 221)
    };
    /**
     * 12, 24 and 48 hours in seconds: 43200, 86400 and 172800.
     */
    public static final int[] periodSeconds = new int[] {
        3600 * 12, 3600 * 24, 3600 * 48
    };
    /**
     * Thirty-six one-character strings, a to z and 0 to 9. isAllowedChars matches each input
     * character against them.
     */
    private String[] allowedChars;
    /**
     * Shown only in modes 1 and 2, where it stores the draft without sending it.
     */
    private Command applyCommand;
    /**
     * Like applyCommand, but it also pauses, picks selection 1 and calls proceed on the owner.
     */
    private Command applyAndGoCommand;
    /**
     * Same label text as okCommand. In modes 1 and 2, where no OK command is added, it carries the
     * send logic.
     */
    private Command saveCommand;
    /**
     * In modes 1 and 2 this holds the message text from the second field, not a name.
     */
    private String enteredName;
    /**
     * Depth of the mode 9 cascade the user has changed: 0 after level one changes, up to 3 after
     * level four. commandAction reads levels two to four only up to this depth.
     */
    private int choiceLevel;

    /**
     * Returns true when every character of s is one of allowedChars; callers lowercase first, so
     * capitals pass as well. Each character is found by linear search over the 36 entries, and the
     * outer loop keeps going after a miss. An empty string has no character that can fail, so it
     * returns true, which is why callers test emptiness on their own. Example: "ab1" passes,
     * "ab_1" fails on the underscore.
     */
    private final boolean isAllowedChars(String s)
    {
        boolean flag = true;
        for(int i = 0; i < s.length(); i++)
        {
            // Taking one-character substrings lets the comparison use String.equals against the
            // table entries.
            String s1 = s.substring(i, i + 1);
            boolean flag1 = false;
            for(int k = 0; k < allowedChars.length; k++)
            {
                if(!s1.equals(allowedChars[k]))
                {
                    // Skips to the next table entry until one matches.
                    continue;
                }
                flag1 = true;
                break;
            }

            // One unmatched character is enough to make the whole string fail.
            if(flag1 == false)
            {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Builds a form for one of the buildItems modes with s as the title. i becomes the mode.
     */
    public MessageBox(String s, GameCanvas2 gamecanvas2, int i)
    {
        super(s);
        // The mode is set to 0 first and gets its real value further down, once the shared tables
        // exist.
        mode = 0;
        // In MIDP, Command type 4 is OK and type 3 is CANCEL. The last argument is priority, where
        // a lower number ranks higher.
        okCommand = new Command(StringTable.getText( (byte)1, 735), 4, 0);
        cancelCommand = new Command(StringTable.getText( (byte)0, 1), 3, 1);
        syncCommand = new Command(StringTable.getText( (byte)1, 194), 3, 1);
        // Only rows 0 to 3, 5 to 8 and 33 to 39 of the 48 are filled, so itemStateChanged checks
        // for null before it builds a popup from a row. Every row starts with text 19, and the
        // cascade treats that entry as opening no further level.
        String[][] table = new String[48][];
        table[0] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1621), StringTable.getText( (byte)1, 599), StringTable.getText( (byte)1, 666), StringTable.getText( (byte)1, 1612), StringTable.getText( (byte)1, 1622)
        };
        table[1] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 664), StringTable.getText( (byte)1, 301), StringTable.getText( (byte)1, 733)
        };
        table[2] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 665), StringTable.getText( (byte)1, 195)
        };
        table[3] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1724), StringTable.getText( (byte)1, 1725), StringTable.getText( (byte)1, 1726), StringTable.getText( (byte)1, 1720), StringTable.getText( (byte)1, 196), StringTable.getText( (byte)1, 197), StringTable.getText( (byte)1, 198)
        };
        table[5] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 199), StringTable.getText( (byte)1, 379), StringTable.getText( (byte)1, 200), StringTable.getText( (byte)1, 201), StringTable.getText( (byte)1, 202), StringTable.getText( (byte)1, 203), StringTable.getText( (byte)1, 204), StringTable.getText( (byte)1, 205), StringTable.getText( (byte)1, 206)
        };
        table[6] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1727), StringTable.getText( (byte)1, 1728), StringTable.getText( (byte)1, 1729), StringTable.getText( (byte)1, 1690), StringTable.getText( (byte)1, 1691), StringTable.getText( (byte)1, 207)
        };
        table[7] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 208), StringTable.getText( (byte)1, 209), StringTable.getText( (byte)1, 210), StringTable.getText( (byte)1, 1718), StringTable.getText( (byte)1, 211), StringTable.getText( (byte)1, 212), StringTable.getText( (byte)1, 213), StringTable.getText( (byte)1, 214)
        };
        table[8] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 732), StringTable.getText( (byte)1, 733)
        };
        // Rows 33 to 39 hold the same four entries. itemStateChanged picks one of them as 33 plus
        // the third-level index.
        table[33] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[34] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[35] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[36] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[37] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[38] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[39] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        optionTable = table;
        yesNoOptions = (new String[] {
            StringTable.getText( (byte)1,  218), StringTable.getText( (byte)0, 8 )
        });
        allowedChars = (new String[] {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", 
            "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", 
            "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", 
            "7", "8", "9"
        });
        applyCommand = new Command(StringTable.getText( (byte)1, 1715), 3, 1);
        applyAndGoCommand = new Command(StringTable.getText( (byte)1, 1716), 3, 1);
        saveCommand = new Command(StringTable.getText( (byte)1, 735), 3, 0);
        // buildItems reads ownerScreen, mode and the tables, so it runs only after all three are
        // assigned.
        ownerScreen = gamecanvas2;
        mode = i;
        buildItems();
    }

    /**
     * Builds a mode 18 numeric entry form whatever i is, and sets the static limit maxValue to j.
     */
    public MessageBox(String s, GameCanvas2 gamecanvas2, int i, int j)
    {
        super(s);
        mode = 0;
        okCommand = new Command(StringTable.getText( (byte)1, 735), 4, 0);
        cancelCommand = new Command(StringTable.getText( (byte)0, 1), 3, 1);
        syncCommand = new Command(StringTable.getText( (byte)1, 194), 3, 1);
        String[][] table = new String[48][];
        table[0] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1621), StringTable.getText( (byte)1, 599), StringTable.getText( (byte)1, 666), StringTable.getText( (byte)1, 1612), StringTable.getText( (byte)1, 1622)
        };
        table[1] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 664), StringTable.getText( (byte)1, 301), StringTable.getText( (byte)1, 733)
        };
        table[2] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 665), StringTable.getText( (byte)1, 195)
        };
        table[3] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1724), StringTable.getText( (byte)1, 1725), StringTable.getText( (byte)1, 1726), StringTable.getText( (byte)1, 1720), StringTable.getText( (byte)1, 196), StringTable.getText( (byte)1, 197), StringTable.getText( (byte)1, 198)
        };
        table[5] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 199), StringTable.getText( (byte)1, 379), StringTable.getText( (byte)1, 200), StringTable.getText( (byte)1, 201), StringTable.getText( (byte)1, 202), StringTable.getText( (byte)1, 203), StringTable.getText( (byte)1, 204), StringTable.getText( (byte)1, 205), StringTable.getText( (byte)1, 206)
        };
        table[6] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1727), StringTable.getText( (byte)1, 1728), StringTable.getText( (byte)1, 1729), StringTable.getText( (byte)1, 1690), StringTable.getText( (byte)1, 1691), StringTable.getText( (byte)1, 207)
        };
        table[7] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 208), StringTable.getText( (byte)1, 209), StringTable.getText( (byte)1, 210), StringTable.getText( (byte)1, 1718), StringTable.getText( (byte)1, 211), StringTable.getText( (byte)1, 212), StringTable.getText( (byte)1, 213), StringTable.getText( (byte)1, 214)
        };
        table[8] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 732), StringTable.getText( (byte)1, 733)
        };
        table[33] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[34] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[35] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[36] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[37] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[38] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[39] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        optionTable = table;
        yesNoOptions = (new String[] {
            StringTable.getText( (byte)1,  218), StringTable.getText( (byte)0, 8 )
        });
        allowedChars = (new String[] {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", 
            "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", 
            "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", 
            "7", "8", "9"
        });
        applyCommand = new Command(StringTable.getText( (byte)1, 1715), 3, 1);
        applyAndGoCommand = new Command(StringTable.getText( (byte)1, 1716), 3, 1);
        saveCommand = new Command(StringTable.getText( (byte)1, 735), 3, 0);
        ownerScreen = gamecanvas2;
        // i is not used here; the mode is always 18.
        mode = 18;
        buildItems();
        // Set after buildItems, which does not read maxValue. The check only runs later, when OK
        // fires.
        maxValue = j;
    }

    /**
     * Builds the forms for the modes in the switch below. s seeds the recipient field in modes 1
     * and 2, flag becomes returnAfterSave and j becomes subMode. The title is text 1658 unless a
     * mode sets its own.
     */
    public MessageBox(int i, boolean flag, String s, GameCanvas2 gamecanvas2, int j)
    {
        super(StringTable.getText( (byte)1, 1658));
        mode = 0;
        okCommand = new Command(StringTable.getText( (byte)1, 735), 4, 0);
        cancelCommand = new Command(StringTable.getText( (byte)0, 1), 3, 1);
        syncCommand = new Command(StringTable.getText( (byte)1, 194), 3, 1);
        String[][] table = new String[48][];
        table[0] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1621), StringTable.getText( (byte)1, 599), StringTable.getText( (byte)1, 666), StringTable.getText( (byte)1, 1612), StringTable.getText( (byte)1, 1622)
        };
        table[1] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 664), StringTable.getText( (byte)1, 301), StringTable.getText( (byte)1, 733)
        };
        table[2] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 665), StringTable.getText( (byte)1, 195)
        };
        table[3] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1724), StringTable.getText( (byte)1, 1725), StringTable.getText( (byte)1, 1726), StringTable.getText( (byte)1, 1720), StringTable.getText( (byte)1, 196), StringTable.getText( (byte)1, 197), StringTable.getText( (byte)1, 198)
        };
        table[5] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 199), StringTable.getText( (byte)1, 379), StringTable.getText( (byte)1, 200), StringTable.getText( (byte)1, 201), StringTable.getText( (byte)1, 202), StringTable.getText( (byte)1, 203), StringTable.getText( (byte)1, 204), StringTable.getText( (byte)1, 205), StringTable.getText( (byte)1, 206)
        };
        table[6] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 1727), StringTable.getText( (byte)1, 1728), StringTable.getText( (byte)1, 1729), StringTable.getText( (byte)1, 1690), StringTable.getText( (byte)1, 1691), StringTable.getText( (byte)1, 207)
        };
        table[7] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 208), StringTable.getText( (byte)1, 209), StringTable.getText( (byte)1, 210), StringTable.getText( (byte)1, 1718), StringTable.getText( (byte)1, 211), StringTable.getText( (byte)1, 212), StringTable.getText( (byte)1, 213), StringTable.getText( (byte)1, 214)
        };
        table[8] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 732), StringTable.getText( (byte)1, 733)
        };
        table[33] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[34] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[35] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[36] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[37] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[38] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        table[39] = new String[] {
            StringTable.getText( (byte)1, 19), StringTable.getText( (byte)1, 215), StringTable.getText( (byte)1, 216), StringTable.getText( (byte)1, 217)
        };
        optionTable = table;
        yesNoOptions = (new String[] {
            StringTable.getText( (byte)1,  218), StringTable.getText( (byte)0, 8 )
        });
        allowedChars = (new String[] {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", 
            "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", 
            "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", 
            "7", "8", "9"
        });
        applyCommand = new Command(StringTable.getText( (byte)1, 1715), 3, 1);
        applyAndGoCommand = new Command(StringTable.getText( (byte)1, 1716), 3, 1);
        saveCommand = new Command(StringTable.getText( (byte)1, 735), 3, 0);
        mode = i;
        ownerScreen = gamecanvas2;
        returnAfterSave = flag;
        // buildItems is not called here, so forms built by this constructor get no
        // ItemStateListener.
        state = 99;
        subMode = (byte)j;
        switch(mode)
        {
        case 1: // '\001'
        {
            // The message field below holds at most 50 characters, and a MIDP TextField rejects
            // initial text longer than its maximum size, so the saved draft is cut to 50 first.
            // Example: a 60-character draft keeps its first 50.
            if(GameCanvas2.lastMessage.length() > 50)
            {
                GameCanvas2.lastMessage = GameCanvas2.lastMessage.substring(0, 50);
            }
            // subMode 0 is the only variant with a recipient field; it holds up to 6 characters
            // and is seeded with s.
            if(j == 0)
            {
                primaryField = new TextField(StringTable.getText( (byte)1, 237), s, 6, 0);
                secondaryField = new TextField(StringTable.getText( (byte)1, 238), GameCanvas2.lastMessage, 50, 0);
                append(primaryField);
                append(secondaryField);
                break;
            }
            if(j == 1)
            {
                // Variants 1 and 2 show only the message field, each under its own label.
                secondaryField = new TextField(StringTable.getText( (byte)1, 222), GameCanvas2.lastMessage, 50, 0);
                append(secondaryField);
                break;
            }
            if(j == 2)
            {
                secondaryField = new TextField(StringTable.getText( (byte)1, 223), GameCanvas2.lastMessage, 50, 0);
                append(secondaryField);
                break;
            }
            if(j == 3)
            {
                // Variants 3 to 5 fall back to game.defaultMessage when there is no saved draft.
                if(GameCanvas2.lastMessage.equals(""))
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 224), ownerScreen.game.defaultMessage, 50, 0);
                } else
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 224), GameCanvas2.lastMessage, 50, 0);
                }
                append(secondaryField);
                break;
            }
            if(j == 4)
            {
                if(GameCanvas2.lastMessage.equals(""))
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 225), ownerScreen.game.defaultMessage, 50, 0);
                } else
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 225), GameCanvas2.lastMessage, 50, 0);
                }
                append(secondaryField);
                break;
            }
            if(j == 5)
            {
                if(GameCanvas2.lastMessage.equals(""))
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 226), ownerScreen.game.defaultMessage, 50, 0);
                } else
                {
                    secondaryField = new TextField(StringTable.getText( (byte)1, 226), GameCanvas2.lastMessage, 50, 0);
                }
                append(secondaryField);
            }
            break;
        }

        case 2: // '\002'
        {
            // 0x20000 is TextField.UNEDITABLE, so in mode 2 the recipient stays fixed to s.
            primaryField = new TextField(StringTable.getText( (byte)1, 237), s, 6, 0x20000);
            secondaryField = new TextField(StringTable.getText( (byte)1, 238), GameCanvas2.lastMessage, 50, 0);
            append(primaryField);
            append(secondaryField);
            break;
        }

        case 3: // '\003'
            // Modes 3 to 6 and 30 each show a single name field, and commandAction handles them in
            // one shared branch.
            primaryField = new TextField(StringTable.getText( (byte)1, 227), null, 12, 0);
            append(primaryField);
            break;

        case 4: // '\004'
            primaryField = new TextField(StringTable.getText( (byte)1, 228), null, 12, 0);
            append(primaryField);
            break;

        case 5: // '\005'
            primaryField = new TextField(StringTable.getText( (byte)1, 229), null, 12, 0);
            append(primaryField);
            break;

        case 6: // '\006'
            primaryField = new TextField(StringTable.getText( (byte)1, 230), null, 12, 0);
            append(primaryField);
            break;

        case 7: // '\007'
            // Mode 7 takes a two-character entry and a one-character entry.
            primaryField = new TextField(StringTable.getText( (byte)1, 232), null, 2, 0);
            secondaryField = new TextField(StringTable.getText( (byte)1, 233), null, 1, 0);
            append(primaryField);
            append(secondaryField);
            break;

        case 8: // '\b'
            primaryField = new TextField(StringTable.getText( (byte)1, 234), null, 10, 0);
            // The second field is prefilled with the owner's formSubtitle. The sync command added
            // below copies all three fields back into the owner.
            secondaryField = new TextField(StringTable.getText( (byte)1, 235), ownerScreen.formSubtitle, 12, 0);
            thirdField = new TextField(StringTable.getText( (byte)1, 236), null, 150, 0);
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            addCommand(syncCommand);
            break;

        case 10: // '\n'
            primaryField = new TextField(StringTable.getText( (byte)1, 239), "", 50, 0);
            append(primaryField);
            break;

        case 11: // '\013'
            // The recipient is fixed to the literal GM and cannot be edited.
            primaryField = new TextField(StringTable.getText( (byte)1, 237), "GM", 12, 0x20000);
            secondaryField = new TextField(StringTable.getText( (byte)1, 238), null, 50, 0);
            append(primaryField);
            append(secondaryField);
            break;

        case 12: // '\f'
            primaryField = new TextField(StringTable.getText( (byte)1, 240), "", 20, 0);
            append(primaryField);
            break;

        case 13: // '\r'
            primaryField = new TextField(StringTable.getText( (byte)1, 241), "", 6, 0);
            // Replaces okCommand before the addCommand at the end of this constructor, so the form
            // shows this label and commandAction still matches the same object.
            okCommand = new Command(StringTable.getText( (byte)1, 1457), 4, 0);
            append(primaryField);
            break;

        case 14: // '\016'
            // This field accepts a single character, which ends up in shopMenu.optionText.
            primaryField = new TextField(StringTable.getText( (byte)1, 242), "", 1, 0);
            okCommand = new Command(StringTable.getText( (byte)1, 1457), 4, 0);
            append(primaryField);
            break;

        case 16: // '\020'
            setTitle(StringTable.getText( (byte)1, 653));
            StringItem stringitem = new StringItem(StringTable.getText( (byte)1, 243), StringTable.getText( (byte)1, 244));
            StringItem stringitem1 = new StringItem("", StringTable.getText( (byte)1, 245));
            // The account field and both password fields are prefilled with a game prefix followed
            // by GameConfig.playerName. The password and its confirmation start out equal, so the
            // match check in commandAction fails only if the user edits one of them differently.
            primaryField = new TextField(StringTable.getText( (byte)1, 1575), (new StringBuffer()).append(ownerScreen.game.accountPrefix).append(GameConfig.playerName).toString(), 16, 0);
            secondaryField = new TextField(StringTable.getText( (byte)1, 1568), (new StringBuffer()).append(ownerScreen.game.passwordPrefix).append(GameConfig.playerName).toString(), 16, 0);
            thirdField = new TextField(StringTable.getText( (byte)1, 1539), (new StringBuffer()).append(ownerScreen.game.passwordPrefix).append(GameConfig.playerName).toString(), 16, 0);
            // The code field starts with game.defaultCode. commandAction refuses registration when
            // it is blank.
            fourthField = new TextField(StringTable.getText( (byte)1, 246), ownerScreen.game.defaultCode, 6, 0);
            fifthField = new TextField(StringTable.getText( (byte)1, 1562), "", 16, 0);
            sixthField = new TextField(StringTable.getText( (byte)1, 1567), "", 18, 0);
            String as[] = {
                StringTable.getText( (byte)1, 1563), StringTable.getText( (byte)1, 1564), StringTable.getText( (byte)1, 1565)
            };
            // Type 4 is Choice.POPUP. commandAction sends the selected index plus one.
            mainChoice = new ChoiceGroup(StringTable.getText( (byte)1, 1566), 4, as, null);
            append(stringitem);
            append(stringitem1);
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            append(fourthField);
            append(fifthField);
            // The popup sits between the fifth and sixth fields, in the same order register
            // receives them.
            append(mainChoice);
            append(sixthField);
            break;

        case 17: // '\021'
            setTitle(StringTable.getText( (byte)1, 247));
            // Replaces okCommand with an OK-type command labelled by text 0 of table 0, at
            // priority 1.
            okCommand = new Command(StringTable.getText( (byte)0, 0), 4, 1);
            // The account is prefilled from GameConfig.inputValues[0]; the three password fields
            // start empty.
            primaryField = new TextField(StringTable.getText( (byte)1, 1575), GameConfig.inputValues[0], 16, 0);
            secondaryField = new TextField(StringTable.getText( (byte)1, 248), "", 16, 0);
            thirdField = new TextField(StringTable.getText( (byte)1, 1569), "", 16, 0);
            fourthField = new TextField(StringTable.getText( (byte)1, 1570), "", 16, 0);
            String s1 = StringTable.getText( (byte)1, 249);
            append(new StringItem(StringTable.getText( (byte)1, 1574), s1));
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            append(fourthField);
            break;

        case 30: // '\036'
            // Mode 30 takes a name of up to 6 characters and shares the name checks of modes 3 to
            // 6.
            primaryField = new TextField(StringTable.getText( (byte)1, 231), null, 6, 0);
            append(primaryField);
            break;

        case 32: // ' '
            // Mode 32 takes up to 3 characters, and commandAction refuses both empty and "0".
            primaryField = new TextField(StringTable.getText( (byte)1, 250), "", 3, 0);
            okCommand = new Command(StringTable.getText( (byte)0, 0), 4, 0);
            append(primaryField);
            break;

        default:
            break;
        }
        // Modes 1 and 2 offer apply, apply-and-go, cancel and save instead of OK. Every other mode
        // gets OK and cancel.
        if(mode == 1 || mode == 2)
        {
            // Note line shown under the message fields in both message modes.
            append(new StringItem("", StringTable.getText( (byte)1, 251)));
            addCommand(applyCommand);
            addCommand(applyAndGoCommand);
            addCommand(cancelCommand);
            addCommand(saveCommand);
        } else
        {
            addCommand(okCommand);
            addCommand(cancelCommand);
        }
        setCommandListener(this);
    }

    /**
     * Lays out the modes used by the first two constructors, then registers this object as both
     * item-state and command listener. A mode with no case here gets no items, only OK and cancel.
     */
    private void buildItems()
    {
        state = 99;

        switch(mode)
        {
        case 33: // '!'
            // Mode 33 takes a code of up to 16 characters, and commandAction requires at least 6.
            primaryField = new TextField(StringTable.getText( (byte)1, 1569), "", 16, 0);
            okCommand = new Command(StringTable.getText( (byte)0, 0), 4, 0);
            append(primaryField);
            break;

        default:
            break;

        case 15: // '\017'
            // Constraint 2 is TextField.NUMERIC. The first three fields give a start value and the
            // next three an end value, each with widths 4, 2 and 2, and commandAction packs each
            // triple into one number.
            primaryField = new TextField(StringTable.getText( (byte)1, 258), "", 4, 2);
            secondaryField = new TextField(StringTable.getText( (byte)1, 259), "", 2, 2);
            thirdField = new TextField(StringTable.getText( (byte)1, 260), "", 2, 2);
            fourthField = new TextField(StringTable.getText( (byte)1, 261), "", 4, 2);
            fifthField = new TextField(StringTable.getText( (byte)1, 262), "", 2, 2);
            sixthField = new TextField(StringTable.getText( (byte)1, 263), "", 2, 2);
            seventhField = new TextField(StringTable.getText( (byte)1, 391), "", 2, 2);
            // Popup over periodNames. commandAction stores the selected label, not its index.
            mainChoice = new ChoiceGroup(StringTable.getText( (byte)1, 393), 4, periodNames, null);
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            append(fourthField);
            append(fifthField);
            append(sixthField);
            append(mainChoice);
            break;

        case 9: // '\t'
            // The mode 9 layout puts the first-level popup at item index 5. itemStateChanged and
            // removeItemsFrom rely on that index, so no item may be inserted before it.
            primaryField = new TextField(StringTable.getText( (byte)1, 252), "", 7, 0);
            secondaryField = new TextField(StringTable.getText( (byte)1, 253), "", 3, 2);
            thirdField = new TextField(StringTable.getText( (byte)1, 254), "", 3, 2);
            // The heading popup comes from LookupTables.headings. On submit, both its text and its
            // index are stored.
            mainChoice = new ChoiceGroup(StringTable.getText( (byte)1, 255), 4, LookupTables.headings, null);
            yesNoChoice = new ChoiceGroup(StringTable.getText( (byte)1, 256), 4, yesNoOptions, null);
            // The cascade starts from row 0 of optionTable.
            firstLevelChoice = new ChoiceGroup(StringTable.getText( (byte)1, 257), 4, optionTable[0], null);
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            append(mainChoice);
            append(yesNoChoice);
            append(firstLevelChoice);
            break;

        case 28: // '\034'
            // Labels end in a full-width colon. The widths 4, 2 and 2 match the packing in
            // commandAction.
            primaryField = new TextField((new StringBuffer()).append(StringTable.getText( (byte)1, 267)).append("\uFF1A").toString(), "", 4, 2);
            secondaryField = new TextField((new StringBuffer()).append(StringTable.getText( (byte)1, 268)).append("\uFF1A").toString(), "", 2, 2);
            thirdField = new TextField((new StringBuffer()).append(StringTable.getText( (byte)1, 269)).append("\uFF1A").toString(), "", 2, 2);
            append(primaryField);
            append(secondaryField);
            append(thirdField);
            // Replaced after the appends but before the addCommand at the end of this method, so
            // the new object is the one shown and matched.
            okCommand = new Command(StringTable.getText( (byte)1, 1457), 4, 0);
            break;

        case 18: // '\022'
            // A numeric field of at most two digits, so values run from 0 to 99 before the
            // maxValue check.
            primaryField = new TextField(StringTable.getText( (byte)1, 266), "", 2, 2);
            append(primaryField);
            okCommand = new Command(StringTable.getText( (byte)1, 1457), 4, 0);
            break;

        case 29: // '\035'
            // The label is built around the number 30, which is also the field's maximum length.
            // The field starts empty when the owner's message equals its title2, and otherwise
            // holds the current message.
            primaryField = new TextField((new StringBuffer()).append(StringTable.getText( (byte)1, 264)).append(30).append(StringTable.getText( (byte)1, 265)).toString(), ownerScreen.message.equals(ownerScreen.title2) ? "" : ownerScreen.message, 30, 0);
            append(primaryField);
            break;
        }
        // Adds whichever okCommand a case above left in place.
        addCommand(okCommand);
        addCommand(cancelCommand);
        setItemStateListener(this);
        setCommandListener(this);
    }

    /**
     * Sets state to -1 and takes syncCommand off the form, so the mode 8 form no longer offers it.
     */
    public final void hideSyncCommand(byte byte0)
    {
        state = -1;
        if(state == -1)
        {
            removeCommand(syncCommand);
        }
    }

    /**
     * Dispatches first on which command fired, compared by identity, then on mode. OK branches
     * check fields in a fixed order and return at the first failure after showing a timed message
     * through showMessage, which leaves the form open for correction. Successful branches hand the
     * values to the owner or the game and usually close the form.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            switch(mode)
            {
            case 1: // '\001'
                // The message text comes from the second field and must not be blank.
                enteredName = secondaryField.getString();
                if(enteredName.trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 299), 2000);
                    return;
                }
                // subMode 0 sends kind 1 with the recipient; subModes 1 to 5 send kinds 2 to 6
                // with no recipient.
                if(subMode == 0)
                {
                    if(primaryField.getString().trim().equals(""))
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 300), 2000);
                        return;
                    }
                    ownerScreen.game.sendMessage((byte)1, enteredName, primaryField.getString(), 0);
                } else
                if(subMode == 1)
                {
                    // Kind 2 needs at least one entry in game.recipients.
                    if(ownerScreen.game.recipients.size() <= 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 490), 2000);
                        return;
                    } else
                    {
                        ownerScreen.game.sendMessage((byte)2, enteredName, null, 0);
                    }
                } else
                if(subMode == 2)
                {
                    ownerScreen.game.sendMessage((byte)3, enteredName, null, 0);
                } else
                if(subMode == 3)
                {
                    ownerScreen.game.sendMessage((byte)4, enteredName, null, 0);
                } else
                if(subMode == 4)
                {
                    ownerScreen.game.sendMessage((byte)5, enteredName, null, 0);
                } else
                if(subMode == 5)
                {
                    ownerScreen.game.sendMessage((byte)6, enteredName, null, 0);
                }
                // The draft statics are cleared after sending and before the form closes.
                GameCanvas2.resetStatics();
                ownerScreen.closeForm();
                if(returnAfterSave)
                {
                    // Returning to state 10 happens only for forms built with flag true.
                    ownerScreen.changeState((byte)10, true);
                }
                return;

            case 2: // '\002'
                enteredName = secondaryField.getString();
                if(enteredName.trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 299), 2000);
                    return;
                }
                if(primaryField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 300), 2000);
                    return;
                }
                // Mode 2 passes the owner's tick as the last argument, where mode 1 passes 0.
                ownerScreen.game.sendMessage((byte)1, enteredName, primaryField.getString(), ownerScreen.tick);
                GameCanvas2.resetStatics();
                ownerScreen.closeForm();
                return;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 30: // '\036'
            {
                String s;
                // Null or empty input stops here with message 277, shown for 1500 ms.
                if((s = primaryField.getString()) == null || "".equals(s))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                // The player's own name is refused with a message chosen by mode. For mode 30 the
                // message is shown and the method returns after the chain.
                if(s.equals(ownerScreen.game.player.name))
                {
                    if(mode == 3)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 172), 1500);
                        return;
                    }
                    if(mode == 6)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 173), 1500);
                        return;
                    }
                    if(mode == 5)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 174), 1500);
                        return;
                    }
                    if(mode == 4)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 175), 1500);
                        return;
                    }
                    if(mode == 30)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 176), 1500);
                    }
                    return;
                }
                // Each mode passes the name to a different game call: lookup, request, invite,
                // shop query, or a named command with id 2.
                if(mode == 3)
                {
                    ownerScreen.game.lookupPlayer(primaryField.getString());
                } else
                if(mode == 6)
                {
                    ownerScreen.game.sendPlayerRequest(true, primaryField.getString());
                } else
                if(mode == 5)
                {
                    ownerScreen.game.sendPlayerInvite(true, primaryField.getString());
                } else
                if(mode == 4)
                {
                    ownerScreen.game.shopMenu.submitQuery(primaryField.getString());
                } else
                if(mode == 30)
                {
                    ownerScreen.game.sendNamedCommand((byte)2, 0, primaryField.getString());
                }
                // game.inputMode is reset before the form closes.
                ownerScreen.game.inputMode = 0;
                ownerScreen.closeForm();
                return;
            }

            case 8: // '\b'
                // size() counts characters, so an empty field among the three blocks submission.
                // This branch sends through submitForm and does not close the form.
                if(primaryField.size() == 0 || secondaryField.size() == 0 || thirdField.size() == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                ownerScreen.game.submitForm(primaryField.getString(), secondaryField.getString(), thirdField.getString());
                return;

            case 9: // '\t'
                // queryValues slots 0 to 2 hold the name and the lower and upper bounds. An empty
                // bound becomes "-1".
                ownerScreen.game.queryValues[0] = primaryField.getString().trim();
                try
                {
                    if(!secondaryField.getString().equals(""))
                    {
                        // A lower bound above 60 is refused and the field cleared. Non-numeric
                        // text makes parseInt throw, and the catch turns that into message 282.
                        if(Integer.parseInt(secondaryField.getString().trim()) > 60)
                        {
                            ownerScreen.showMessage(StringTable.getText( (byte)1, 278), 2000);
                            secondaryField.setString("");
                            return;
                        }
                        ownerScreen.game.queryValues[1] = secondaryField.getString().trim();
                    } else
                    {
                        ownerScreen.game.queryValues[1] = "-1";
                    }
                }
                catch(Exception exception)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 282), 2000);
                    secondaryField.setString("");
                    return;
                }
                try
                {
                    if(thirdField.getString().equals(""))
                    {
                        ownerScreen.game.queryValues[2] = "-1";
                    } else
                    if(!secondaryField.getString().equals(""))
                    {
                        if(Integer.parseInt(thirdField.getString().trim()) > 60)
                        {
                            ownerScreen.showMessage(StringTable.getText( (byte)1, 280), 2000);
                            thirdField.setString("");
                            return;
                        }
                        if(Integer.parseInt(thirdField.getString().trim()) < Integer.parseInt(secondaryField.getString().trim()))
                        {
                            ownerScreen.showMessage(StringTable.getText( (byte)1, 279), 2000);
                            thirdField.setString("");
                            return;
                        }
                        ownerScreen.game.queryValues[2] = thirdField.getString().trim();
                    } else
                    {
                        // Without a lower bound, the upper bound only has to lie between 0 and 60.
                        if(Integer.parseInt(thirdField.getString().trim()) > 60)
                        {
                            ownerScreen.showMessage(StringTable.getText( (byte)1, 280), 2000);
                            thirdField.setString("");
                            return;
                        }
                        if(Integer.parseInt(thirdField.getString().trim()) < 0)
                        {
                            ownerScreen.showMessage(StringTable.getText( (byte)1, 281), 2000);
                            thirdField.setString("");
                            return;
                        }
                        ownerScreen.game.queryValues[2] = thirdField.getString().trim();
                    }
                }
                catch(Exception exception1)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 282), 2000);
                    thirdField.setString("");
                    return;
                }
                // The heading popup stores its text in queryValues[3] and its index in
                // querySelections[4].
                ownerScreen.game.queryValues[3] = mainChoice.getString(mainChoice.getSelectedIndex());
                ownerScreen.game.querySelections[4] = (byte)mainChoice.getSelectedIndex();
                // yesNoChoice index 0 clears filterEnabled; index 1 sets it.
                if(yesNoChoice.getSelectedIndex() == 0)
                {
                    ownerScreen.game.filterEnabled = false;
                } else
                {
                    ownerScreen.game.filterEnabled = true;
                }
                // Level one is always read, since it always exists in mode 9.
                ownerScreen.game.queryValues[4] = firstLevelChoice.getString(firstLevelChoice.getSelectedIndex());
                ownerScreen.game.querySelections[0] = (byte)firstLevelChoice.getSelectedIndex();
                // choiceLevel limits which deeper popups are read, because unreached ones may be
                // null. Example: with choiceLevel 1, queryValues[5] gets the second level and
                // slots 6 and 7 become empty.
                if(choiceLevel >= 1)
                {
                    ownerScreen.game.queryValues[5] = secondLevelChoice.getString(secondLevelChoice.getSelectedIndex());
                    ownerScreen.game.querySelections[1] = (byte)secondLevelChoice.getSelectedIndex();
                    if(choiceLevel >= 2)
                    {
                        ownerScreen.game.queryValues[6] = thirdLevelChoice.getString(thirdLevelChoice.getSelectedIndex());
                        ownerScreen.game.querySelections[2] = (byte)thirdLevelChoice.getSelectedIndex();
                        if(choiceLevel >= 3)
                        {
                            ownerScreen.game.queryValues[7] = fourthLevelChoice.getString(fourthLevelChoice.getSelectedIndex());
                            ownerScreen.game.querySelections[3] = (byte)fourthLevelChoice.getSelectedIndex();
                        } else
                        {
                            ownerScreen.game.queryValues[7] = "";
                        }
                    } else
                    {
                        ownerScreen.game.queryValues[6] = "";
                        ownerScreen.game.queryValues[7] = "";
                    }
                } else
                {
                    ownerScreen.game.queryValues[5] = "";
                    ownerScreen.game.queryValues[6] = "";
                    ownerScreen.game.queryValues[7] = "";
                }
                // runQuery is called only after every slot from 0 to 7 is filled.
                ownerScreen.game.runQuery();
                ownerScreen.closeForm();
                return;

            case 10: // '\n'
                if(primaryField.size() == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                // The keyword is stored on the shop menu, then sent as a packet holding the player
                // id followed by the keyword, under message id 254.
                ownerScreen.game.shopMenu.keyword = primaryField.getString();
                ShopMenu shopmenu = ownerScreen.game.shopMenu;
                ByteStream byteStream;
                (byteStream = new ByteStream()).rewind();
                byteStream.write(shopmenu.game.player.id);
                byteStream.writeString(shopmenu.keyword);
                shopmenu.game.send(254, byteStream.toByteArray());
                ownerScreen.closeForm();
                return;

            case 12: // '\f'
                if(primaryField.size() == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                // Trimmed here; modes 13 and 14 store the raw text.
                String s2 = primaryField.getString().trim();
                ownerScreen.game.shopMenu.submitQuery(s2);
                ownerScreen.closeForm();
                return;

            case 13: // '\r'
                if(primaryField.size() == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                // The text is stored on the shop menu; nothing is sent from this branch.
                ownerScreen.game.shopMenu.codeText = primaryField.getString();
                ownerScreen.closeForm();
                return;

            case 14: // '\016'
                if(primaryField.size() == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 277), 1500);
                    return;
                }
                ownerScreen.game.shopMenu.optionText = primaryField.getString();
                ownerScreen.closeForm();
                return;

            case 15: // '\017'
                // Each of the six numeric fields becomes a rangeValues string. An empty field
                // counts as "0", and a negative one is refused with message 283 and cleared.
                if(!primaryField.getString().equals(""))
                {
                    if(Integer.parseInt(primaryField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        primaryField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[0] = primaryField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[0] = "0";
                }
                if(!secondaryField.getString().equals(""))
                {
                    if(Integer.parseInt(secondaryField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        secondaryField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[1] = secondaryField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[1] = "0";
                }
                if(!thirdField.getString().equals(""))
                {
                    if(Integer.parseInt(thirdField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        thirdField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[2] = thirdField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[2] = "0";
                }
                if(!fourthField.getString().equals(""))
                {
                    if(Integer.parseInt(fourthField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        fourthField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[3] = fourthField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[3] = "0";
                }
                if(!fifthField.getString().equals(""))
                {
                    if(Integer.parseInt(fifthField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        fifthField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[4] = fifthField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[4] = "0";
                }
                if(!sixthField.getString().equals(""))
                {
                    if(Integer.parseInt(sixthField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        sixthField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[5] = sixthField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[5] = "0";
                }
                // Slot 6 takes the selected period label, between the end triple and the seventh
                // field.
                ownerScreen.game.rangeValues[6] = mainChoice.getString(mainChoice.getSelectedIndex());
                if(!seventhField.getString().equals(""))
                {
                    if(Integer.parseInt(seventhField.getString().trim()) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 283), 2000);
                        seventhField.setString("");
                        return;
                    }
                    ownerScreen.game.rangeValues[7] = seventhField.getString().trim();
                } else
                {
                    ownerScreen.game.rangeValues[7] = "0";
                }
                // Pack each triple of fields into a single number as XXXXYYZZ
                int startValue = Integer.parseInt(ownerScreen.game.rangeValues[0]) * 10000 + Integer.parseInt(ownerScreen.game.rangeValues[1]) * 100 + Integer.parseInt(ownerScreen.game.rangeValues[2]);
                // Example: start fields 12, 5 and 7 give 120507, and end fields 12, 6 and 0 give
                // 120600. If both are zero the entry is refused; an end of 0 with a non-zero start
                // is accepted.
                int endValue;
                if((endValue = Integer.parseInt(ownerScreen.game.rangeValues[3]) * 10000 + Integer.parseInt(ownerScreen.game.rangeValues[4]) * 100 + Integer.parseInt(ownerScreen.game.rangeValues[5])) == 0 && startValue == 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 284), 2000);
                    return;
                }
                // A non-zero end must come strictly after the start, so equal values are refused
                // as well.
                if(endValue <= startValue && endValue != 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 285), 2000);
                    return;
                }
                ((ValueEntry)ownerScreen.filterPanel.getEntry((byte)3)).value = startValue;
                ((ValueEntry)ownerScreen.filterPanel.getEntry((byte)4)).value = endValue;
                // Start and end have just been written into filter entries 3 and 4 of the owner's
                // filterPanel before the form closes.
                ownerScreen.closeForm();
                return;

            case 16: // '\020'
                // Registration checks run in this order: account and password present, code
                // present, password equal to its confirmation, only a-z and 0-9 after lowercasing,
                // and both at least 6 characters after trimming.
                if(primaryField.getString().trim().equals("") || secondaryField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 286), 2000);
                    return;
                }
                if(fourthField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 287), 2000);
                    return;
                }
                if(!secondaryField.getString().equals(thirdField.getString()))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 291), 2000);
                    return;
                }
                if(!isAllowedChars(primaryField.getString().toLowerCase()) || !isAllowedChars(secondaryField.getString().toLowerCase()))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 288), 2000);
                    return;
                }
                if(primaryField.getString().trim().length() < 6 || secondaryField.getString().trim().length() < 6)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 289), 2000);
                    return;
                }
                // flag stays true only when the fifth field has text; the three optional values
                // are gathered together with it.
                boolean flag = true;
                String s3 = null;
                String s5 = null;
                String s6 = null;
                // An empty fifth field shows message 290 and leaves flag false, so the switch
                // breaks and nothing is registered.
                if(fifthField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 290), 2000);
                    flag = false;
                } else
                {
                    s3 = fifthField.getString();
                    // The popup index is sent one-based, so the first option becomes "1".
                    s5 = (new StringBuffer()).append(1 + mainChoice.getSelectedIndex()).toString();
                    s6 = sixthField.getString();
                }
                if(flag)
                {
                    // register receives account, password, code, GameConfig.playerName, fifth
                    // field, option number and sixth field, in that order. The confirmation field
                    // is not sent.
                    String as1[] = {
                        primaryField.getString(), secondaryField.getString(), fourthField.getString(), GameConfig.playerName, s3, s5, s6
                    };
                    ownerScreen.game.register(as1);
                    ownerScreen.closeForm();
                    return;
                }
                break;

            case 17: // '\021'
                // A password change needs all four fields filled, only a-z and 0-9, at least 6
                // characters each (untrimmed here), the new password equal to its confirmation,
                // and the new password different from the second field.
                if(primaryField.getString().trim().equals("") || secondaryField.getString().trim().equals("") || thirdField.getString().trim().equals("") || fourthField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 1585), 2000);
                    return;
                }
                if(!isAllowedChars(primaryField.getString().toLowerCase()) || !isAllowedChars(secondaryField.getString().toLowerCase()) || !isAllowedChars(thirdField.getString().toLowerCase()) || !isAllowedChars(fourthField.getString().toLowerCase()))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 1586), 2000);
                    return;
                }
                if(primaryField.getString().length() < 6 || secondaryField.getString().length() < 6 || thirdField.getString().length() < 6 || fourthField.getString().length() < 6)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 1603), 2000);
                    return;
                }
                if(!thirdField.getString().equals(fourthField.getString()))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 292), 2000);
                    return;
                }
                if(secondaryField.getString().equals(fourthField.getString()))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 293), 2000);
                    return;
                }
                // The fourth field served only as the confirmation and is not passed on.
                ownerScreen.game.changePassword(primaryField.getString(), secondaryField.getString(), thirdField.getString());
                ownerScreen.closeForm();
                return;

            case 18: // '\022'
                String s4;
                // The trimmed number must be present, non-negative and at most maxValue, and
                // message 295 names the limit. Example: with maxValue 20, 25 is refused and 7 is
                // stored in ownerScreen.inputText.
                if((s4 = primaryField.getString().trim()).equals(""))
                {
                    ownerScreen.showMessage((new StringBuffer()).append(StringTable.getText( (byte)1, 440)).append("\uFF01").toString(), 2000);
                    return;
                }
                if(Integer.parseInt(s4) < 0)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 294), 2000);
                    return;
                }
                if(Integer.parseInt(s4) > maxValue)
                {
                    ownerScreen.showMessage((new StringBuffer()).append(StringTable.getText( (byte)1, 295)).append(maxValue).append("\u3002").toString(), 2000);
                    return;
                } else
                {
                    // The accepted text, not a parsed number, is handed to the owner.
                    ownerScreen.inputText = s4;
                    ownerScreen.closeForm();
                    return;
                }

            case 28: // '\034'
                String s7 = primaryField.getString().trim();
                String s8 = secondaryField.getString().trim();
                String s9 = thirdField.getString().trim();
                // Empty parts default to "0"; a negative part stops with message 296.
                if(!s7.equals(""))
                {
                    if(Integer.parseInt(s7) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 296), 2000);
                        return;
                    }
                } else
                {
                    s7 = "0";
                }
                if(!s8.equals(""))
                {
                    if(Integer.parseInt(s8) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 296), 2000);
                        return;
                    }
                } else
                {
                    s8 = "0";
                }
                if(!s9.equals(""))
                {
                    if(Integer.parseInt(s9) < 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 296), 2000);
                        return;
                    }
                } else
                {
                    s9 = "0";
                }
                // l1 is the previous value, packed from the owner's labels2 in the same way as the
                // new one. Example: 1, 30 and 0 pack to 13000.
                long l1 = 0L;
                if(!ownerScreen.labels2[0].equals(""))
                {
                    l1 = (long)(Long.parseLong(ownerScreen.labels2[0]) * 10000L);
                }
                if(!ownerScreen.labels2[1].equals(""))
                {
                    l1 += (long)(Long.parseLong(ownerScreen.labels2[1]) * 100L);
                }
                if(!ownerScreen.labels2[2].equals(""))
                {
                    l1 += Long.parseLong(ownerScreen.labels2[2]);
                }
                long l2;
                // A value above player.maxTime is refused.
                if((l2 = (long)(Long.parseLong(s7) * 10000L + Long.parseLong(s8) * 100L + Long.parseLong(s9))) > ownerScreen.game.player.maxTime)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 297), 2000);
                    return;
                }
                ownerScreen.game.timeSetting.value = l2;
                // timeSetting.value is always updated, but setTime is called only when the packed
                // value differs from the previous one.
                if(l1 != l2)
                {
                    ownerScreen.game.setTime((byte)0, (byte)0, l2, false);
                }
                // labels2 receives the filled-in strings, so an empty field is remembered as "0".
                ownerScreen.labels2[0] = s7;
                ownerScreen.labels2[1] = s8;
                ownerScreen.labels2[2] = s9;
                // The owner is refreshed before the form closes, once labels2 holds the new parts.
                ownerScreen.refresh();
                ownerScreen.closeForm();
                return;

            case 29: // '\035'
                String s1;
                if((s1 = primaryField.getString().trim()) != null)
                {
                    // Unchanged text closes the form without calling sendText.
                    if(s1.equals(ownerScreen.message))
                    {
                        ownerScreen.closeForm();
                        return;
                    }
                    // Changed text is sent with sendText, and this path does not close the form.
                    ownerScreen.game.sendText((byte)2, s1, (byte)0);
                }
                break;

            case 32: // ' '
                String s10;
                // Both empty input and "0" are refused with text 440 followed by a full-width
                // exclamation mark.
                if((s10 = primaryField.getString().trim()).equals("") || s10.equals("0"))
                {
                    ownerScreen.showMessage((new StringBuffer()).append(StringTable.getText( (byte)1, 440)).append("\uFF01").toString(), 2000);
                    return;
                }
                ownerScreen.applyInput(s10);
                ownerScreen.closeForm();
                return;

            case 33: // '!'
                String s11;
                if((s11 = primaryField.getString().trim()).equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 298), 2000);
                    return;
                }
                // A code must be at least 6 characters after trimming. An accepted code is saved
                // through GameMIDlet.state and also kept on the owner.
                if(s11.length() < 6)
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 1648), 2000);
                    return;
                } else
                {
                    GameMIDlet.state.saveCode(s11);
                    ownerScreen.enteredCode = s11;
                    ownerScreen.closeForm();
                    return;
                }
            }
            // OK in a mode without its own branch, or in mode 16 with an empty fifth field, ends
            // here without closing the form.
            return;
        }
        // Cancel closes the form in every listed mode; some modes add a side effect before or
        // after.
        if(command == cancelCommand)
        {
            switch(mode)
            {
            case 1: // '\001'
                // Mode 1 returns to state 10 after closing only when returnAfterSave is set.
                ownerScreen.closeForm();
                if(returnAfterSave)
                {
                    ownerScreen.changeState((byte)10, true);
                }
                break;

            case 8: // '\b'
                // Mode 8 also clears the owner's enabled flag, then falls into the plain close
                // used by mode 29.
                ownerScreen.enabled = false;
                // fall through
            case 29: // '\035'
                ownerScreen.closeForm();
                break;

            case 16: // '\020'
                ownerScreen.closeForm();
                // Cancelling registration always moves the owner to state 10, whatever
                // returnAfterSave holds.
                ownerScreen.changeState((byte)10, true);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 17: // '\021'
            case 18: // '\022'
            case 28: // '\034'
            case 30: // '\036'
            case 32: // ' '
            case 33: // '!'
                ownerScreen.closeForm();
                break;
            }
            // Cancelling either message form also discards the draft statics.
            if(mode == 1 || mode == 2)
            {
                GameCanvas2.resetStatics();
            }
            return;
        }
        if(command == syncCommand)
        {
            // Closes first, then resets mode2 and requests a sync sized by GameConfig.panelHeight.
            // The three mode 8 fields are then copied into the owner's formTitle, formSubtitle and
            // caption2.
            ownerScreen.closeForm();
            ownerScreen.mode2 = 0;
            ownerScreen.game.requestSync((byte)0, GameConfig.panelHeight);
            ownerScreen.formTitle = primaryField.getString();
            ownerScreen.formSubtitle = secondaryField.getString();
            ownerScreen.caption2 = thirdField.getString();
            return;
        }
        if(command == applyCommand)
        {
            // Apply keeps the draft instead of sending it. The recipient goes to
            // GameCanvas2.emptyString (empty for mode 1 variants other than 0) and the message to
            // lastMessage, which the five-argument constructor reads back when the next message
            // form is built.
            if(mode == 2)
            {
                GameCanvas2.emptyString = (new StringBuffer()).append(primaryField.getString()).toString();
            } else
            if(mode == 1)
            {
                if(subMode == 0)
                {
                    GameCanvas2.emptyString = (new StringBuffer()).append(primaryField.getString()).toString();
                } else
                {
                    GameCanvas2.emptyString = "";
                }
            }
            // The mode and subMode are parked in GameCanvas2.SCALE and frameCount3 beside the
            // draft.
            GameCanvas2.SCALE = mode;
            GameCanvas2.frameCount3 = subMode;
            GameCanvas2.lastMessage = secondaryField.getString();
            // Selection 0 marks a plain apply; apply-and-go uses 1.
            ownerScreen.setSelection(0);
            ownerScreen.closeForm();
            return;
        }
        if(command == applyAndGoCommand)
        {
            if(mode == 2)
            {
                GameCanvas2.emptyString = (new StringBuffer()).append(primaryField.getString()).toString();
            } else
            if(mode == 1)
            {
                if(subMode == 0)
                {
                    GameCanvas2.emptyString = (new StringBuffer()).append(primaryField.getString()).toString();
                } else
                {
                    GameCanvas2.emptyString = "";
                }
            }
            // Same draft storage as apply, plus pausing, selection 1 and a proceed call on the
            // owner before the form closes.
            GameCanvas2.paused = true;
            GameCanvas2.frameCount3 = subMode;
            GameCanvas2.lastMessage = secondaryField.getString();
            GameCanvas2.SCALE = mode;
            ownerScreen.setSelection(1);
            ownerScreen.proceed();
            ownerScreen.closeForm();
            return;
        }
        if(command == saveCommand)
        {
            // Save repeats the OK send logic for modes 1 and 2, since those forms show save
            // instead of OK. In other modes it does nothing.
            switch(mode)
            {
            case 1: // '\001'
                enteredName = secondaryField.getString();
                if(enteredName.trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 299), 2000);
                    return;
                }
                if(subMode == 0)
                {
                    if(primaryField.getString().trim().equals(""))
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 300), 2000);
                        return;
                    }
                    ownerScreen.game.sendMessage((byte)1, enteredName, primaryField.getString(), 0);
                } else
                if(subMode == 1)
                {
                    if(ownerScreen.game.recipients.size() <= 0)
                    {
                        ownerScreen.showMessage(StringTable.getText( (byte)1, 490), 2000);
                        return;
                    } else
                    {
                        ownerScreen.game.sendMessage((byte)2, enteredName, null, 0);
                    }
                } else
                if(subMode == 2)
                {
                    ownerScreen.game.sendMessage((byte)3, enteredName, null, 0);
                } else
                if(subMode == 3)
                {
                    ownerScreen.game.sendMessage((byte)4, enteredName, null, 0);
                } else
                if(subMode == 4)
                {
                    ownerScreen.game.sendMessage((byte)5, enteredName, null, 0);
                } else
                if(subMode == 5)
                {
                    ownerScreen.game.sendMessage((byte)6, enteredName, null, 0);
                }
                GameCanvas2.resetStatics();
                ownerScreen.closeForm();
                if(returnAfterSave)
                {
                    ownerScreen.changeState((byte)10, true);
                }
                return;

            case 2: // '\002'
                enteredName = secondaryField.getString();
                if(enteredName.trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 299), 2000);
                    return;
                }
                if(primaryField.getString().trim().equals(""))
                {
                    ownerScreen.showMessage(StringTable.getText( (byte)1, 300), 2000);
                    return;
                }
                ownerScreen.game.sendMessage((byte)1, enteredName, primaryField.getString(), ownerScreen.tick);
                GameCanvas2.resetStatics();
                ownerScreen.closeForm();
                return;

            default:
                return;
            }
        }
    }

    /**
     * Overwrites the first three text fields. It needs a mode that created all three, such as 8,
     * 9, 15 or 28; otherwise the call hits a null field and throws.
     */
    public final void setFields(String s, String s1, String s2)
    {
        primaryField.setString(s);
        secondaryField.setString(s1);
        thirdField.setString(s2);
    }

    /**
     * Keeps the mode 9 cascade consistent. Changing a level deletes every deeper popup and sets
     * choiceLevel to that level's depth. It then appends the next popup when the chosen entry has
     * a row in optionTable and is not the text 19 entry.
     */
    public final void itemStateChanged(Item item)
    {
        if(item == firstLevelChoice)
        {
            // The selected index of level one is both the row number for level two and half of the
            // sum used for level three.
            int i = firstLevelChoice.getSelectedIndex();
            String s = firstLevelChoice.getString(i);
            // In mode 9, item 5 is level one and items 6 to 8 are the deeper levels, so (5, 3)
            // deletes items 8, 7 and 6.
            removeItemsFrom(5, 3);
            choiceLevel = 0;
            // The row number equals the first-level index. Example: index 1 builds level two from
            // row 1, while index 4 builds nothing because row 4 is null.
            if(optionTable[i] != null && !s.equals(StringTable.getText( (byte)1, 19)))
            {
                secondLevelChoice = new ChoiceGroup(s, 4, optionTable[i], null);
                append(secondLevelChoice);
            }
        } else
        if(item == secondLevelChoice)
        {
            int j = secondLevelChoice.getSelectedIndex();
            String s1 = secondLevelChoice.getString(j);
            removeItemsFrom(6, 2);
            choiceLevel = 1;
            // The row is the sum of both indices. Example: first index 1 with second index 2 uses
            // row 3; first 1 with second 3 uses row 4, which is null, so no third level appears.
            int k = j + firstLevelChoice.getSelectedIndex();
            if(optionTable[k] != null && !s1.equals(StringTable.getText( (byte)1, 19)))
            {
                thirdLevelChoice = new ChoiceGroup(s1, 4, optionTable[k], null);
                append(thirdLevelChoice);
            }
        } else
        if(item == thirdLevelChoice)
        {
            int l = thirdLevelChoice.getSelectedIndex();
            String s2 = thirdLevelChoice.getString(l);
            removeItemsFrom(7, 1);
            choiceLevel = 2;
            // A fourth level appears only when the third popup's label is text 301 and the chosen
            // entry is not the text 19 entry. Its row is 32 plus the third-level index (1 to 7), and only
            // rows 33 to 39 exist.
            if(thirdLevelChoice.getLabel().equals(StringTable.getText( (byte)1, 301)) && !s2.equals(StringTable.getText( (byte)1, 19)) && optionTable[32 + l] != null)
            {
                fourthLevelChoice = new ChoiceGroup(s2, 4, optionTable[32 + l], null);
                append(fourthLevelChoice);
            }
        } else
        if(item == fourthLevelChoice)
        {
            // Level four has nothing below it, so only the depth is recorded.
            choiceLevel = 3;
        }
    }

    // Deletes the dependent choice groups that follow index i and drops their references
    private void removeItemsFrom(int i, int j)
    {
        // Deletes from the highest index downwards so the lower indices stay valid. Indices at or
        // beyond size() are skipped, so fewer than j popups on the form is fine. Example: (6, 2)
        // tries item 8, then item 7.
        for(int k = j + i; k > i; k--)
        {
            if(k < size())
            {
                // delete shifts later items down, so deleting from the end avoids touching an item
                // that has moved.
                delete(k);
            }
        }

        // Setting the deleted levels to null stops itemStateChanged and commandAction from
        // matching or reading a popup that is no longer on the form. j sets how deep the clearing
        // reaches: 3 clears from level two, 2 from level three, 1 only level four.
        if(i >= 5)
        {
            if(secondLevelChoice != null && j >= 3)
            {
                secondLevelChoice = null;
            }
            if(thirdLevelChoice != null && j >= 2)
            {
                thirdLevelChoice = null;
            }
            if(fourthLevelChoice != null && j >= 1)
            {
                fourthLevelChoice = null;
            }
        }
        // Asks for a garbage collection once the popups are dropped.
        System.gc();
    }
}
