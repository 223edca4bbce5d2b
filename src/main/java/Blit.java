/**
 * A line of the chat and message history (GameProtocol.messageHistory and the chat queues): its
 * channel style (type), sender, the text wrapped into parts, and the items a chat line links.
 * The statics hold the channel of the last chat packet and the time mode of the next action
 * packet.
 */
public final class Blit {
    public static byte channel;
    public static long stamp;
    public static int blitMode;
    public static int blitStart;
    public static int pending;

    public byte type;
    public int kind;
    public int style;
    public String title = "";
    public String name = "";
    public String sender = "";
    public byte senderType;
    public int time;
    public int slot;
    public byte slotIndex;
    public String text = "";
    public String[] parts = new String[0];
    public byte count;
    public byte skip;
    public int[] ids;
    public Equipment[] entries;
    public String[] names;
    public byte[] tiers;
    public Equipment[] items;
    public int[] prices;

    public Blit() {
    }

    /** Room for count linked items of a chat line. */
    public final void init(byte count) {
        ids = new int[count];
        entries = new Equipment[count];
        names = new String[count];
        tiers = new byte[count];
    }

    /** Room for count items of a shop line. */
    public final void allocate(int count) {
        items = new Equipment[count];
        prices = new int[count];
        names = new String[count];
        tiers = new byte[count];
    }

    public final void setStyle(int value) {
        style = value;
    }

    /** The text, wrapped to the width of the history. */
    public final void setText(String value) {
        text = value;
        parts = GuiUtil.wrapText(value, 220, GameConfig.defaultFont);
        count = (byte) parts.length;
    }

    public final void putInt(int value) {
        slotIndex = (byte) value;
    }

    public final void putString(String value) {
        setText(value);
    }
}
