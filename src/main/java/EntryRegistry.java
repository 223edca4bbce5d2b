/*
 * Keeps TimeTracker objects in a table keyed by their durationTicks as a string. Registering the
 * same key again replaces the entry, and unregistering resets the tracker before removing it;
 * unknown keys are ignored.
 */
import java.util.Hashtable;

public final class EntryRegistry {
    public Hashtable entries;

    public EntryRegistry() {
        this.entries = new Hashtable();
        new Hashtable();
    }

    public final void register(TimeTracker loader) {
        this.entries.put(String.valueOf(loader.durationTicks), loader);
    }

    public final void unregister(String key) {
        if ((TimeTracker) this.entries.get(key) != null) {
            ((TimeTracker) this.entries.get(key)).reset();
            this.entries.remove(key);
        }
    }
}
