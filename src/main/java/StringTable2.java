/**
 * Builds two fixed string arrays once, at class initialization, taking each element from a
 * Strings.get call with a byte argument and an index.
 */
public final class StringTable2 {

    /**
     * Eight entries, each with byte argument 1; positions follow the listed order, so the fourth
     * holds index 1704, below its neighbours.
     */
    public static final String[] defaultStrings = new String[]{Strings.get(
    (byte) 1, 1709), Strings.get((byte) 1, 1710),
        Strings.get((byte) 1, 1711), Strings.get(
        (byte) 1, 1704), Strings.get((byte) 1, 1706),
        Strings.get((byte) 1, 1712), Strings.get(
        (byte) 1, 1713), Strings.get((byte) 1, 1714)};

    /**
     * Final yet assigned in the static block, so it is set once before the class is used.
     */
    public static final String[] extraStrings;

    static {
        // Looked up here but never stored
        String[] otherStrings = new String[]{Strings.get(
        (byte) 1, 1630), Strings.get((byte) 1, 1631),
            Strings.get((byte) 1, 1632), Strings.get(
            (byte) 1, 1633), Strings.get((byte) 1, 1634),
            Strings.get((byte) 1, 1635), Strings.get(
            (byte) 1, 1636), Strings.get((byte) 1, 1637)};
        // Five entries; the second alone passes byte 0 and index 4, while the rest pass 1 with
        // indices 1638 and 1640 to 1642.
        extraStrings = new String[]{Strings.get(
        (byte) 1, 1638), Strings.get((byte) 0, 4),
            Strings.get((byte) 1, 1640), Strings.get(
            (byte) 1, 1641), Strings.get((byte) 1, 1642)};
        // Looked up here but never stored
        String[] extraStrings2 = new String[]{Strings.get(
        (byte) 1, 1643), Strings.get((byte) 1, 1756)};
    }

}
