// One entry per command-slot id (0 to 16); GameConfig.loadedFlags keeps one flag per entry.
public final class ResourceTable {
    public static final byte[] entries = new byte[17];
}
