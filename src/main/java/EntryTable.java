import java.io.InputStream;
import java.util.Hashtable;

public final class EntryTable extends Asset {

    public final GraphNode find(String labelName) {
        return (GraphNode) entriesByName.get(labelName);
    }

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
            final int skillingLabelCount = inputStream.read();
            entries = new GraphNode[skillingLabelCount];
            entriesByName = new Hashtable();

            int i;
            GraphNode ui;
            for (i = 0;
                    i < skillingLabelCount; i++) {
                (ui = new GraphNode(this)).readFrom(inputStream);
                entries[i] = ui;
                entriesByName.put(ui.label, ui);
            }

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
}
