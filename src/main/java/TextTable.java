/**
 * Pairs an array of text rows with an int row count.
 */
public final class TextTable {
    public String[] rows;
    public int rowCount;
}
