/*
 * Loads a table of GraphNode entries from a stream and indexes each one by its label. The stream
 * starts with one count byte. Each node then reads itself and is stored both in order and by
 * label. Only after every node has been read does each one resolve its links. update() empties the
 * nodes and drops both the array and the index. The parallel arrays sized by allocate hold
 * per-entry fields for a list built elsewhere, and setRows creates unlabelled nodes for that path.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class EntryTable extends Asset {

    public final GraphNode find(String labelName) {
        // Returns null when no entry has that label. It needs readFrom or setRows to have created
        // the index, and update() not to have run since.
        return (GraphNode) entriesByName.get(labelName);
    }

    /**
     * Clears each node's stats, link names and label, then drops the array and the index. find and
     * entries cannot be used again until readFrom or setRows runs.
     */
    public final void update() {
        final int l = entries.length;
        for (int i = 0; i < l; i++) {
            final GraphNode ui;
            (ui = entries[i]).stats = null;
            ui.linkNames = null;
            ui.label = null;
            entries[i] = null;
        }

        entries = null;
        entriesByName.clear();
        entriesByName = null;
    }

    public final boolean readFrom(InputStream inputStream) {
        try {
            // The count is a single byte, so 0 to 255 entries. At end of stream read returns -1,
            // the array allocation throws, and the catch returns false.
            final int skillingLabelCount = inputStream.read();
            entries = new GraphNode[skillingLabelCount];
            entriesByName = new Hashtable();

            int i;
            GraphNode ui;
            for (i = 0;
                    i < skillingLabelCount; i++) {
                (ui = new GraphNode(this)).readFrom(inputStream);
                entries[i] = ui;
                // With duplicate labels the later node replaces the earlier one in the index,
                // while the array keeps both.
                entriesByName.put(ui.label, ui);
            }

            // This pass runs separately so that every entry is already created and indexed before
            // any node resolves its links.
            for (i = 0; i < skillingLabelCount; i++) {
                (ui = entries[i]).resolveLinks();
            }

            inputStream.close();
            return true;
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return false;
        }
    }
    public GraphNode[] entries;
    public Hashtable entriesByName = null;

    // The player's entry list sorted by order (GameProtocol.buildDataSource): per entry its name,
    // mark, state (0 or 1), value, place and id
    public String[] names;
    public byte[] marks;
    public byte[] states;
    public short[] values;
    public short[][] positions;
    public int[] ids;

    /**
     * Each array gets one slot per entry, and positions holds two shorts per entry. A negative
     * count throws NegativeArraySizeException.
     */
    public final void allocate(byte count) {
        this.names = new String[count];
        this.marks = new byte[count];
        this.states = new byte[count];
        this.values = new short[count];
        this.positions = new short[count][2];
        this.ids = new int[count];
    }

    /** The list is complete, as a loaded table is. */
    public final void finish() {
        this.loadState = 3;
        this.ready = true;
    }

    /** One empty row per byte of the table's row list (GameProtocol.readTable fills them). */
    public final void setRows(byte[] rows) {
        // The row count is the byte array's length; the byte values themselves are not read. The
        // new nodes have no labels yet, so the index is left empty.
        this.entries = new GraphNode[rows.length];
        this.entriesByName = new Hashtable();
        for (int i = 0; i < rows.length; i++) {
            this.entries[i] = new GraphNode(this);
        }
    }
}
