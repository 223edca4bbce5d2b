import java.util.Hashtable;

public final class EntryRegistry {
    public Hashtable entries;

    public EntryRegistry() {
        this.entries = new Hashtable();
        new Hashtable();
    }

    public final void register(TimeFormatter loader) {
        this.entries.put(String.valueOf(loader.length), loader);
    }

    public final void unregister(String key) {
        if ((TimeFormatter) this.entries.get(key) != null) {
            ((TimeFormatter) this.entries.get(key)).clearData();
            this.entries.remove(key);
        }
    }
}
