/*
 * Groups one map's name, tile, grid and object arrays with a Hashtable cache and a flags byte.
 */
import java.util.Hashtable;

public final class MapData {
    public Hashtable cache;
    public String[] names;
    public byte[] tileTypes;
    public byte[] tileFlags;
    public short[] tileIds;
    public short[][] tileGrid;
    public short[] objectData;
    public byte flags;

    /**
     * cache must be set first; flags keeps its value.
     */
    public final void reset() {
        this.cache.clear();
        this.names = null;
        this.tileTypes = null;
        this.tileFlags = null;
        this.tileIds = null;
        this.tileGrid = null;
        this.objectData = null;
    }
}
