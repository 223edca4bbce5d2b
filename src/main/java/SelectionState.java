/**
 * Plain mutable holder: both indices and the cursor start at -1, pageSize at 6, direction at 0.
 */
public class SelectionState {
    public int startIndex = -1;
    public int endIndex = -1;
    public short pageSize = 6;
    public byte direction = 0;
    public short cursorIndex = -1;

    public SelectionState() {
    }
}
