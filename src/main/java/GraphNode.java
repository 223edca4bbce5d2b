/*
 * Nodes of a graph of entries read from a binary stream. readFrom fills a node's fields and the
 * names of the entries it links to. Once the EntryTable can find the other nodes, resolveLinks
 * looks each name up and adds this node to the target's linkedFrom vector, which builds the
 * reverse edges.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GraphNode {
    public String label;
    public String title = Strings.get((byte)1, 1754);
    public short maxCount = 1;
    public byte category = 0;
    public byte flags = 0;
    public byte priority = 1;
    public short amount;
    public short[] stats = null;
    public String[] linkNames = null;
    public Vector linkedFrom = null;
    private EntryTable loader;

    public GraphNode(EntryTable loader) {
        this.loader = loader;
    }

    /**
     * Names the loader cannot find are skipped silently. Calling this twice adds this node to each
     * target's list twice.
     */
    public final void resolveLinks() {
        if (this.linkNames == null) {
            return;
        }
        for (int i = 0; i < this.linkNames.length; ++i) {
            GraphNode entry;
            if ((entry = this.loader.find(this.linkNames[i])) == null) continue;
            if (entry.linkedFrom == null) {
                entry.linkedFrom = new Vector();
            }
            entry.linkedFrom.addElement(this);
        }
    }

    /**
     * Record layout: a short kept as a decimal string label, a category byte, a flags byte, four
     * stat shorts, a count byte n, then n shorts as link names. A count of 0 gives an empty
     * linkNames array.
     */
    public final void readFrom(InputStream inputStream) throws IOException {
        this.label = String.valueOf(ImageUtil.readShort(inputStream));
        this.category = (byte)inputStream.read();
        this.flags = (byte)inputStream.read();
        this.stats = new short[4];
        for (int i = 0; i < 4; ++i) {
            this.stats[i] = ImageUtil.readShort(inputStream);
        }
        int n = inputStream.read();
        this.linkNames = new String[n];
        for (int i = 0; i < n; ++i) {
            this.linkNames[i] = String.valueOf(ImageUtil.readShort(inputStream));
        }
    }
}
