/**
 * The order and widths of the player's stats in the player record (GameProtocol.applyLayout).
 * Each row is {stat index, source of the second value (1: a short follows, 2: a byte stored
 * minus one, else the last one is kept), width of the value (0 byte, 1 short, else int)}.
 * Every stat 0 to 43 goes out in index order as an int followed by a short modifier.
 */
public final class StatLayout {
    public static final byte[][] entries = new byte[44][];

    static {
        for (byte i = 0; i < entries.length; i++) {
            entries[i] = new byte[]{i, 1, 2};
        }
    }
}
