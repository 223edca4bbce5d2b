public final class StringTable2 {

    public static final String[] defaultStrings = new String[]{StringTable.getText(
    (byte) 1, 1709), StringTable.getText((byte) 1, 1710),
        StringTable.getText((byte) 1, 1711), StringTable.getText(
        (byte) 1, 1704), StringTable.getText((byte) 1, 1706),
        StringTable.getText((byte) 1, 1712), StringTable.getText(
        (byte) 1, 1713), StringTable.getText((byte) 1, 1714)};

    public static final String[] extraStrings;

    static {
        // Looked up here but never stored
        String[] otherStrings = new String[]{StringTable.getText(
        (byte) 1, 1630), StringTable.getText((byte) 1, 1631),
            StringTable.getText((byte) 1, 1632), StringTable.getText(
            (byte) 1, 1633), StringTable.getText((byte) 1, 1634),
            StringTable.getText((byte) 1, 1635), StringTable.getText(
            (byte) 1, 1636), StringTable.getText((byte) 1, 1637)};
        extraStrings = new String[]{StringTable.getText(
        (byte) 1, 1638), StringTable.getText((byte) 0, 4),
            StringTable.getText((byte) 1, 1640), StringTable.getText(
            (byte) 1, 1641), StringTable.getText((byte) 1, 1642)};
        // Looked up here but never stored
        String[] extraStrings2 = new String[]{StringTable.getText(
        (byte) 1, 1643), StringTable.getText((byte) 1, 1756)};
    }

}
