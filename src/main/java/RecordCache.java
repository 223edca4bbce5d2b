import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Local record persistence subsystem.
 * 
 * Manages on-device record storage across five typed record stores
 * (img, obj, scn, pgg, wmp). Each type has an index of data records and
 * an in-memory asset cache; released sprite sheets and animation sets are
 * kept in an LRU list bounded at 100 units.
 * 
 * Design strategy:
 * • Lazy loading — entries are created and loaded on first access
 * • LRU eviction — the least-recently-released entry is evicted when the limit is reached
 * • Deferred writes — queued records are written a few at a time by servicePending()
 * • Object pooling — 17 free lists, one per task type, avoid repeated allocation
 * 
 * All state is held in static fields.
 */
public final class RecordCache {
    // ────────────────────────────────────────────────────────────────────────
    // CACHE MANAGEMENT: LRU list and bounded memory
    // ────────────────────────────────────────────────────────────────────────
    
    // LRU doubly-linked list — most recent at head, least recent at tail
    private static Asset lruHead = null;
    private static Asset lruTail = null;
    private static int cacheSize = 0;
    
    // ────────────────────────────────────────────────────────────────────────
    // DEFERRED WRITE QUEUE: Incremental flushing
    // ────────────────────────────────────────────────────────────────────────
    
    // Pending writes, drained by servicePending() and flushPending()
    private static Vector pendingWrites = new Vector();
    
    // Assets whose loading was deferred by requestEntry()
    public static Vector deferredRemovals = new Vector();
    
    // ────────────────────────────────────────────────────────────────────────
    // OBJECT POOLING: Free lists by type
    // ────────────────────────────────────────────────────────────────────────
    
    // 17 free lists, one per task type (indexed by the task's priority byte)
    private static UpdatableTask[] poolHeads = new UpdatableTask[17];
    
    // Asset type discriminators (used to index into field stores)
    public static byte TYPE_IMAGE   = 0;
    public static byte TYPE_OBJECT  = 1;
    public static byte TYPE_SCENE   = 2;
    public static byte TYPE_PGG     = 3;
    public static byte TYPE_WMP     = 4;
    
    // Persistent store names
    public static final String[] storeNames = {"img", "obj", "scn", "pgg", "wmp"};
    public static final String[] storeLabels = {
        Strings.get((byte) 1, 1419),
        Strings.get((byte) 1, 1420),
        Strings.get((byte) 1, 1421),
        Strings.get((byte) 1, 1422),
        Strings.get((byte) 1, 1423)
    };
    
    // ────────────────────────────────────────────────────────────────────────
    // IN-MEMORY CACHE: Field-indexed hash tables + record stores
    // ────────────────────────────────────────────────────────────────────────
    
    // Per-type in-memory asset caches (null until first use and after a reset)
    private static Hashtable[] cacheTables = new Hashtable[5];
    
    // Persistent RecordStore handles (platform-level storage)
    private static RecordStore[] recordStores = new RecordStore[5];
    
    // Field index store — maps data IDs to record metadata
    private static RecordStore indexStore;
    
    // Per-type field index — maps data ID strings to Data Record objects
    private static Hashtable[] typeTables = new Hashtable[5];
    
    // Dirty flag per store — set when records are written or created
    private static byte[] dirtyFlags = new byte[5];
    
    // Running total of bytes consumed by persistent storage
    private static int totalBytes = 0;
    
    // ────────────────────────────────────────────────────────────────────────
    // MISCELLANEOUS STATE
    // ────────────────────────────────────────────────────────────────────────
    
    // Controller that receives records which have not been loaded yet
    public static GameProtocol listener = null;
    
    private static int pendingId = -1;
    
    // Status bitfield: bit 0 = mode differs from the display's expected mode,
    // bit 1 = mode differs from MidiPlayer.lastId
    public static byte stateFlags;
    
    public static byte syncState = 0;
    
    // Modes the protocol keeps: display mode (high nibble of the login flags), game mode, and
    // the report sent with the next move (0 none, 1 elapsed time, 2 start time, 3 two values)
    public static byte displayMode = 0;
    public static byte gameMode = 0;
    public static byte reportMode = 0;
    public static int reportValue = 0;
    
    // ════════════════════════════════════════════════════════════════════════
    // CACHE EVICTION LOGIC (LRU)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Removes an asset entry from the LRU cache, updating prev/next pointers
     * and cache size counters.
     * 
     * Sequence:
     * 1. Adjust cacheSize by subtracting this entry's footprint
     * 2. Relink next/prev pointers to skip this entry
     * 3. Null the entry's prev/next to detach
     */
    private static void unlinkEntry(Asset asset) {
        adjustCacheSize(asset, false);
        
        // Repair LRU chain — link next to prev, or prev to next
        if (asset.next2 != null) {
            asset.next2.prev = asset.prev;
        } else {
            lruHead = asset.prev;
        }
        
        if (asset.prev != null) {
            asset.prev.next2 = asset.next2;
        } else {
            lruTail = asset.next2;
        }
        
        // Detach from chain
        asset.prev = null;
        asset.next2 = null;
    }

    /**
     * Updates cacheSize by ±delta based on asset type.
     * Evicts the LRU tail entry if size reaches 100 units on increase.
     * Sprite sheets contribute footprint; other types count 10 units.
     */
    private static void adjustCacheSize(Asset asset, boolean increase) {
        int delta;
        
        // Type 0 is sprite sheet — scale by pixel area
        if (asset.folderIndex == 0) {
            delta = (((SpriteSheet) asset).sheetHeight * ((SpriteSheet) asset).sheetWidth) >> 9;
        } else {
            delta = 10;
        }
        
        cacheSize += increase ? delta : -delta;
        
        // Evict the least recently released entry once the 100 threshold is reached
        if (increase && cacheSize >= 100 && lruTail != null) {
            Asset victim;
            Hashtable typeCache;
            
            victim = lruTail;
            unlinkEntry(lruTail);
            
            // Fetch type-specific cache; stop if missing
            if ((typeCache = cacheTables[victim.folderIndex]) == null) {
                return;
            }
            
            // Remove from cache and return to free list
            Asset cached = (Asset) typeCache.get(victim.name2);
            if (cached != null) {
                cached.flags = 0;
                typeCache.remove(victim.name2);
                cached.loadState = 0;
                recycle((UpdatableTask) cached);
            }
        }
        
        return;
    }

    // ════════════════════════════════════════════════════════════════════════
    // DEFERRED WRITE SUBSYSTEM
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Blocking flush of all pending writes. Synchronously processes the queue.
     */
    public static void flushPending() {
        while (pendingWrites.size() > 0) {
            commitEntry((DataEntry) pendingWrites.elementAt(0));
            pendingWrites.removeElementAt(0);
        }
        return;
    }

    /**
     * Incremental drain of pending writes.
     * 
     * Makes up to two passes; each pass writes one queued record if the
     * player's busyState is 0 or its kind is 1, and the loop stops once less
     * than 10ms of the display's frame budget remains.
     * 
     * Afterwards updates the two bits of stateFlags.
     */
    public static void servicePending() {
        int elapsed = 0;
        byte j;
        
        // Two write passes per call
        for (j = 0; j < 2; j++) {
            if (listener.currentEntity == null || pendingWrites.size() <= 0) {
                continue;
            }
            
            long tStart = System.currentTimeMillis();
            
            // Write if player idle or level==1
            if (listener.currentEntity.animState == 0 || listener.currentEntity.level == 1) {
                commitEntry((DataEntry) pendingWrites.elementAt(0));
                pendingWrites.removeElementAt(0);
            }
            
            elapsed += (int) (System.currentTimeMillis() - tStart);
            
            // Stop if remaining budget below 10ms
            if ((listener.canvas.frameBudget - elapsed) < 10) {
                break;
            }
        }
        
        // Bit 0: mode differs from the display's expected mode
        byte trackId = GuiUtil.quarterOf(listener.focusedPosition);
        if (trackId != listener.canvas.expectedMode) {
            stateFlags |= 1;
        } else {
            stateFlags &= 0xFE;
        }
        
        // Bit 1: mode differs from MidiPlayer.lastId
        if (trackId != MidiPlayer.lastId) {
            stateFlags |= 2;
        } else {
            stateFlags &= 0xFD;
        }
        
        return;
    }

    // ════════════════════════════════════════════════════════════════════════
    // MAINTENANCE VERSION MANAGEMENT
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Updates maintenance version if newer; persists to disk.
     */
    public static final void updateVersion(String version) {
        if (isNewerVersion(version)) {
            GameConfig.buildDate = version;
            saveUserInfo();
        }
        return;
    }

    /**
     * Compares given version to stored maintenance version.
     * Returns true if provided version is lexicographically greater.
     */
    public static final boolean isNewerVersion(String cmp) {
        if (cmp.compareTo(GameConfig.buildDate) > 0) {
            return true;
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════
    // INITIALIZATION & LIFECYCLE
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Loads the always-resident entries and pins them (lockCount = 1).
     * Called from openStores().
     */
    private static void preloadCommonEntries() {
        SpriteSheet sheet;
        AnimationSet anims;
        
        sheet = GameConfig.panelHolder = (SpriteSheet) getEntry((byte) 0, String.valueOf(1000), false);
        sheet.lockCount = 1;
        
        anims = (AnimationSet) getEntry(TYPE_OBJECT, String.valueOf(9000), false);
        anims.lockCount = 1;
        
        // Pin the sprite sheet for every code in the lookup table
        for (int i = 0; i < ColorTable.codes.length; i++) {
            sheet = (SpriteSheet) getEntry((byte) 0, ColorTable.codes[i], false);
            sheet.lockCount = 1;
        }
        
        // Animation sets 1 to 4
        anims = (AnimationSet) getEntry(TYPE_OBJECT, String.valueOf(1), false);
        anims.lockCount = 1;
        
        anims = (AnimationSet) getEntry(TYPE_OBJECT, String.valueOf(2), false);
        anims.lockCount = 1;
        
        anims = (AnimationSet) getEntry(TYPE_OBJECT, String.valueOf(3), false);
        anims.lockCount = 1;
        
        anims = (AnimationSet) getEntry(TYPE_OBJECT, String.valueOf(4), false);
        anims.lockCount = 1;
        
        return;
    }

    /**
     * Opens all five typed RecordStores and the index store.
     * 
     * Sequence:
     * 1. Create per-type field indices (Hashtable per store)
     * 2. Open five persistent store files (img, obj, scn, pgg, wmp)
     * 3. Enumerate and index all records from the index store
     * 4. Load the pinned common entries
     */
    public static void openStores() {
        DataEntry rec;
        RecordEnumeration re;
        
        try {
            // Reset running byte counter
            totalBytes = 0;
            
            // Open all five typed stores and create field tables
            for (int i = 0; i < 5; i++) {
                typeTables[i] = new Hashtable();
                recordStores[i] = RecordStore.openRecordStore(storeNames[i], true);
            }
            
            // Open the master index store and enumerate all records
            indexStore = RecordStore.openRecordStore("index", true);
            re = indexStore.enumerateRecords(null, null, false);
            
            while (re.hasNextElement()) {
                rec = new DataEntry();
                rec.infoIndex = re.nextRecordId();
                
                // Parse binary record and accumulate space usage
                if (rec.load(indexStore.getRecord(rec.infoIndex))) {
                    indexEntry(rec);
                    totalBytes += rec.dataSize;
                }
            }
            re.destroy();
            
            // Load pinned entries
            preloadCommonEntries();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return;
    }

    /**
     * Clears all in-memory caches and deletes the persistent stores.
     * Called from reinitialize().
     * 
     * Sequence:
     * 1. For each store type: update all cached entries, clear field tables
     * 2. Close and delete persistent record stores
     * 3. Close and delete the index store
     * 4. Null LRU chain
     */
    public static final void closeStores() {
        Hashtable typeCache;
        Enumeration e;
        Asset cached;
        
        try {
            for (int i = 0; i < 5; i++) {
                // Reset asset cache for this store
                typeCache = cacheTables[i];
                
                if (typeCache != null) {
                    e = typeCache.elements();
                    
                    // Release every cached entry
                    while (e.hasMoreElements()) {
                        cached = (Asset) e.nextElement();
                        if (cached != null) {
                            cached.update();
                        }
                    }
                    
                    typeCache.clear();
                    cacheTables[i] = null;
                }
                
                // Reset record field table
                if (typeTables[i] != null) {
                    typeTables[i].clear();
                }
                
                // Close and delete persistent store
                if (recordStores[i] != null) {
                    recordStores[i].closeRecordStore();
                    RecordStore.deleteRecordStore(storeNames[i]);
                }
            }
            
            // Destroy master index
            if (indexStore != null) {
                indexStore.closeRecordStore();
                RecordStore.deleteRecordStore("index");
            }
            
            // Clear LRU chain
            lruHead = null;
            lruTail = null;
            cacheSize = 0;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return;
    }

    /**
     * Removes every cached entry whose lockCount is 3 and whose priority2
     * differs from GameActor.lastBodyId, returning it to its pool.
     */
    public static final void evictUnused(int severity) {
        Hashtable typeCache;
        Enumeration e;
        Asset cached;
        
        for (int i = 0; i < 5; i++) {
            typeCache = cacheTables[i];
            if (typeCache == null) {
                continue;
            }
            
            e = typeCache.elements();
            while (e.hasMoreElements()) {
                cached = (Asset) e.nextElement();
                
                if (cached != null && cached.lockCount == 3 
                    && cached.priority2 != PlayerState.lastBodyId) {
                    
                    typeCache.remove(cached.name2);
                    recycle((UpdatableTask) cached);
                }
            }
        }
        
        return;
    }

    /**
     * Full memory reset — clears all caches, closes the stores and empties
     * the object pools.
     */
    public static final void resetCache() {
        Hashtable typeCache;
        Enumeration e;
        Asset cached;
        
        try {
            for (int i = 0; i < 5; i++) {
                // Clear asset cache
                typeCache = cacheTables[i];
                if (typeCache != null) {
                    e = typeCache.elements();
                    
                    while (e.hasMoreElements()) {
                        cached = (Asset) e.nextElement();
                        if (cached != null) {
                            cached.update();
                        }
                    }
                    
                    typeCache.clear();
                    cacheTables[i] = null;
                }
                
                // Close record store
                if (recordStores[i] != null) {
                    recordStores[i].closeRecordStore();
                }
                
                // Clear field table
                if (typeTables[i] != null) {
                    typeTables[i].clear();
                }
            }
            
            if (indexStore != null) {
                indexStore.closeRecordStore();
            }
            
            // Reset all object pools to empty
            UpdatableTask task;
            UpdatableTask next;
            
            for (int i = 0; i < 17; i++) {
                task = poolHeads[i];
                while (task != null) {
                    next = task.next;
                    task.next = null;
                    task = next;
                }
                poolHeads[i] = null;
            }
            
            lruHead = null;
            lruTail = null;
            cacheSize = 0;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Drive garbage collector
        collectGarbage();
        
        return;
    }

    // ════════════════════════════════════════════════════════════════════════
    // ENTRY LOOKUP AND PERSISTENCE
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Retrieves or creates a field record for the given type and name.
     * 
     * Strategy:
     * 1. Check typeTables; return if found
     * 2. Otherwise, create a new record, noting whether a bundled resource exists
     * 3. If the resource exists, write the record to the index store
     * 4. Mark the type's store as dirty
     */
    public static final DataEntry loadEntry(byte type, String entryName) {
        Hashtable typeTable;
        DataEntry cachedRecord;
        String cachedResources;
        
        // Lookup in field index
        if ((cachedRecord = (DataEntry) (typeTable = typeTables[type]).get(entryName)) == null) {
            // Record not in index — may still exist in resources
            cachedResources = entryName;
            
            InputStream is = " ".getClass()
                .getResourceAsStream(
                    new StringBuffer(String.valueOf(ImageUtil.dataPath))
                        .append(storeNames[type])
                        .append("/")
                        .append(cachedResources)
                        .append(".")
                        .append(storeNames[type])
                        .toString()
                );
            
            boolean fromResources = is != null;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            
            // Create field entry
            cachedRecord = new DataEntry(
                entryName,
                0,
                -1,
                0,
                type,
                fromResources,
                -1
            );
            
            indexEntry(cachedRecord);
            
            if (fromResources) {
                writeEntry(cachedRecord);
            }
            
            dirtyFlags[type] = 1;
        }
        
        return cachedRecord;
    }

    /**
     * Writes or updates an index record in the master index store.
     * - Serializes record to bytes
     * - If infoIndex==-1, add to persistent store and assign slot
     * - Otherwise, update existing slot
     */
    private static void writeEntry(DataEntry rec) {
        byte[] serialized;
        
        serialized = rec.toBytes();
        
        if (rec.infoIndex == -1) {
            // New entry — assign slot and persistent ID
            rec.infoIndex = addRecord(indexStore, serialized);
            
            // Add disk footprint if not file-backed
            if (!rec.isFile()) {
                totalBytes += rec.dataSize;
            }
        } else {
            // Update existing slot
            updateRecord(indexStore, rec.infoIndex, serialized);
        }
        
        return;
    }

    /**
     * Registers a record in the per-type field index.
     * Prevents duplicate entries for the same dataId.
     */
    private static void indexEntry(DataEntry rec) {
        int typeId;
        Hashtable typeTable;
        
        typeId = rec.typeFlags & 0xF;
        typeTable = typeTables[typeId];
        
        if (typeTable.containsKey(rec.dataId)) {
            return;
        }
        
        typeTable.put(rec.dataId, rec);
        return;
    }

    /**
     * Returns a task to the appropriate free list for reuse.
     * Object pools avoid allocation/deallocation churn.
     */
    public static final void recycle(UpdatableTask task) {
        byte priority;
        
        priority = task.priority;
        
        // Priority >= 17: invalid slot (no free list)
        if (priority >= 17) {
            return;
        }
        
        // Clear task and push to free list
        task.update();
        task.next = poolHeads[priority];
        poolHeads[priority] = task;
        
        return;
    }

    /**
     * Allocates a new task or re-uses a pooled instance.
     * Checks the type's free list before allocating.
     */
    public static UpdatableTask createPoolObject(byte priority) {
        // Priority >= 17: no pool for this type
        if (priority >= 17) {
            return null;
        }
        
        UpdatableTask task;
        
        // Try to reuse from free list
        if ((task = poolHeads[priority]) != null) {
            poolHeads[priority] = task.next;
            task.next = null;
        } else {
            // Free list empty — allocate fresh
            if (priority == 0)  task = new TileSprite();
            if (priority == 1)  task = new ActorSprite();
            if (priority == 2)  task = new Npc();
            if (priority == 3)  task = new GameState();
            if (priority == 4)  task = new ParticleSystem();
            if (priority == 5)  task = new FrameEffect();
            if (priority == 6)  task = new BlankLayer();
            if (priority == 7)  task = new SpriteSheet();
            if (priority == 8)  task = new AnimationSet();
            if (priority == 9)  task = new ImageSequenceLoader();
            if (priority == 10) task = new MapScreen();
            if (priority == 11) task = new TileMap();
            if (priority == 12) task = new Frame();
        }
        
        return task;
    }

    /**
     * Throws and catches a NumberFormatException, then requests
     * garbage collection via System.gc().
     */
    public static final void collectGarbage() {
        try {
            Integer.parseInt("a");
        } catch (Exception ignored) {
        }
        
        System.gc();
        return;
    }

    /**
     * Loads an asset's data according to its field record's state.
     * Returns false if the asset cannot be provided.
     */
    public static boolean requestEntry(Asset asset, boolean defer) {
        byte type;
        String name;
        DataEntry rec;
        byte loadState;
        
        type = asset.folderIndex;
        name = asset.name2;
        
        // Fetch field entry; create if missing
        rec = loadEntry(type, name);
        loadState = rec.state;
        
        // State 0: hand the record to the listener
        if (loadState == 0) {
            if (listener != null) {
                listener.registerLabel(rec);
                return true;
            }
            return false;
        }
        
        if (loadState == 2) {
            return false;
        }
        
        if (loadState == 1) {
            return true;
        }
        
        // Any other state: load now or defer
        if (rec.isFile()) {
            if (defer) {
                deferredRemovals.addElement(asset);
            } else {
                asset.loadFromResources();
            }
        } else if (defer) {
            deferredRemovals.addElement(asset);
        } else {
            byte[] bytes;
            
            // Fetch serialized bytes from record or store
            if ((bytes = rec.payload) == null) {
                bytes = readEntryBytes(type, name);
            }
            
            if (bytes != null) {
                asset.loadFromBytes(bytes);
                flushEntry(rec);
            }
        }
        
        return true;
    }

    /**
     * Updates the timestamp of records that are not backed by a resource file.
     */
    public static final void flushEntry(DataEntry rec) {
        if (rec.isFile()) {
            return;
        }
        
        rec.stampNow();
        return;
    }

    /**
     * Returns asset from cache without triggering a load.
     * Null if not yet cached or cache uninitialized for type.
     */
    public static final Asset peekEntry(byte type, String name) {
        Hashtable typeCache;
        
        if ((typeCache = cacheTables[type]) != null) {
            return (Asset) typeCache.get(name);
        }
        
        return null;
    }

    /**
     * Acquires an asset reference — lazy load if not cached.
     * Increments flags to track users; removes from LRU eviction list.
     * 
     * @param type the asset storage type index
     * @param name the asset ID or name
     * @param deferred if true, sprite sheets and animation sets are queued
     *                 in deferredRemovals instead of loaded immediately
     */
    public static Asset getEntry(byte type, String name, boolean deferred) {
        Hashtable typeCache;
        Asset cached;
        
        // Lazily create type cache if not present
        if ((typeCache = cacheTables[type]) == null) {
            typeCache = new Hashtable();
            cacheTables[type] = typeCache;
        }
        
        // If not in cache, allocate a fresh instance
        if ((cached = (Asset) typeCache.get(name)) == null) {
            // Allocate asset from pool
            if (type == TYPE_OBJECT) {
                cached = (AnimationSet) createPoolObject((byte) 8);
            } else if (type == 0) {
                cached = (SpriteSheet) createPoolObject((byte) 7);
            } else if (type == TYPE_PGG) {
                cached = (ImageSequenceLoader) createPoolObject((byte) 9);
            } else if (type == TYPE_WMP) {
                cached = (MapScreen) createPoolObject((byte) 10);
            } else if (type == TYPE_SCENE) {
                cached = (TileMap) createPoolObject((byte) 11);
            }
            
            // Initialize asset identity
            cached.name2 = name;
            cached.priority2 = (short) (name == null ? -1 : Integer.parseInt(name));
            
            // Deferred loading is only used when enabledGrid[0][5] is set
            if (!GameConfig.enabledGrid[0][5]) {
                deferred = false;
            }
            
            // Types other than sprite sheets and animation sets always load immediately
            if (type != 0 && type != TYPE_OBJECT) {
                if (!requestEntry(cached, false)) {
                    return null;
                }
                typeCache.put(name, cached);
            } else {
                // Sprite sheets and animation sets respect defer flag
                if (!requestEntry(cached, deferred)) {
                    return null;
                }
                typeCache.put(name, cached);
            }
        } else if (cached.flags <= 0 && (cached.prev != null || cached.next2 != null || lruHead == cached)) {
            // Currently evictable — remove from LRU list
            unlinkEntry(cached);
        }
        
        // Increment reference count
        cached.flags++;
        
        return cached;
    }

    /**
     * Finds and releases an asset by object reference.
     * Delegates to releaseEntry with asset's type and name.
     */
    public static final Asset findEntry(Asset asset) {
        return releaseEntry(asset.folderIndex, asset.name2);
    }

    /**
     * Decrements reference count; when it reaches 0 on an unpinned entry,
     * either keeps the entry in the LRU list or releases it.
     * 
     * Sequence (if refCount reaches 0 and lockCount is 0):
     * 1. If type is sprite sheet or TYPE_OBJECT, and enabledGrid[0][5] is set:
     *    - If the asset is still in deferredRemovals, remove it and release it
     *    - Otherwise, if ready, add to LRU head and adjust cacheSize; if not ready, release it
     * 2. Otherwise, release it immediately
     */
    public static final Asset releaseEntry(byte type, String assetId) {
        Hashtable typeCache;
        Asset cached;
        boolean spriteSet = false;
        
        if ((typeCache = cacheTables[type]) == null) {
            return null;
        }
        
        cached = (Asset) typeCache.get(assetId);
        if (cached == null || cached.flags <= 0) {
            return cached;
        }
        
        // Decrement reference count
        cached.flags--;
        
        if (cached.flags > 0 || cached.lockCount != 0) {
            return cached;
        }
        
        // Determine eviction path
        if ((cached.folderIndex == 0 || cached.folderIndex == TYPE_OBJECT) 
            && GameConfig.enabledGrid[0][5]) {
            
            // If this asset's load was deferred, drop it from the queue and release it
            for (int i = 0; i < deferredRemovals.size(); i++) {
                if (cached == deferredRemovals.elementAt(i)) {
                    deferredRemovals.removeElementAt(i);
                    spriteSet = true;
                    break;
                }
            }
            
            if (!spriteSet) {
                if (cached.ready) {
                    // Add to LRU head for eventual eviction
                    Asset entry = cached;
                    adjustCacheSize(cached, true);
                    
                    if (lruHead == null) {
                        lruTail = entry;
                        lruHead = entry;
                        entry.next2 = null;
                        entry.prev = null;
                    } else {
                        entry.prev = lruHead;
                        lruHead.next2 = entry;
                        lruHead = entry;
                    }
                } else {
                    spriteSet = true;
                }
            }
        } else {
            // Not kept in the LRU list; release immediately
            spriteSet = true;
        }
        
        // Remove from type cache and return to pool
        if (spriteSet) {
            typeCache.remove(assetId);
            cached.loadState = 0;
            recycle((UpdatableTask) cached);
        }
        
        return cached;
    }

    // ════════════════════════════════════════════════════════════════════════
    // DEFERRED OPERATIONS
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Queues a record for writing by servicePending() or flushPending().
     * Always returns true.
     */
    public static boolean queueWrite(DataEntry rec) {
        pendingWrites.addElement(rec);
        return true;
    }

    /**
     * Persists a record's bytes to its assigned slot in the type store.
     * Also updates the index store with new metadata.
     */
    private static void commitEntry(DataEntry rec) {
        byte[] bytes;
        
        boolean stored = true;
        if ((bytes = rec.payload) != null) {
            byte typeId = rec.getDataType();
            RecordStore store = recordStores[typeId];
            
            if (rec.cacheIndex != -1) {
                // Update existing slot
                if (updateRecord(store, rec.cacheIndex, bytes) == 1) {
                    dirtyFlags[typeId] = 1;
                } else {
                    stored = false;
                }
            } else {
                // Allocate new slot
                int slot = addRecord(store, bytes);
                if (slot >= 0) {
                    rec.cacheIndex = (short) slot;
                    dirtyFlags[typeId] = 1;
                } else {
                    stored = false;
                }
            }
        }
        
        // Update master index
        writeEntry(rec);
        
        // Clear in-memory bytes
        if (stored) {
            rec.payload = null;
        }
        return;
    }

    /**
     * Synchronously reads raw bytes from a typed store slot.
     * Returns null on failure.
     */
    public static synchronized byte[] readEntryBytes(byte type, String entryName) {
        Hashtable typeTable;
        DataEntry rec;
        RecordStore store;
        
        typeTable = typeTables[type];
        rec = (DataEntry) typeTable.get(entryName);
        store = recordStores[type];
        
        return readRecord(store, rec.cacheIndex);
    }

    /**
     * Appends a new record to a RecordStore.
     * Returns slot ID, -2 if store full, -1 on error.
     */
    private static synchronized int addRecord(RecordStore store, byte[] data) {
        try {
            return store.addRecord(data, 0, data.length);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return -2;  // Store full
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;  // Other error
        }
    }

    /**
     * Reads raw bytes from a RecordStore slot.
     * Returns null on error.
     */
    private static synchronized byte[] readRecord(RecordStore store, int slot) {
        byte[] result = null;
        try {
            result = store.getRecord(slot);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Updates an existing RecordStore slot with new bytes.
     * Returns 1 on success, -2 if store full, -1 on error.
     */
    private static synchronized int updateRecord(RecordStore store, int slot, byte[] data) {
        try {
            store.setRecord(slot, data, 0, data.length);
            return 1;
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return -2;  // Store full
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;  // Other error
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // PERSISTENT USER CONFIGURATION
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Serializes current GameConfig and GameScreen state to userinfo store.
     * Writes 16 string/byte fields in fixed order.
     */
    public static synchronized void saveUserInfo() {
        int recordCount;
        
        try {
            RecordStore store = RecordStore.openRecordStore("userinfo", true);
            recordCount = store.getNumRecords();
            
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            
            try {
                // Write account flag
                out.writeBoolean(LoginScreen.rememberAccount);
                
                // Write input fields 0-2
                out.writeUTF(GameConfig.inputValues[0]);
                out.writeUTF(GameConfig.inputValues[1]);
                out.writeUTF(GameConfig.inputValues[2]);
                
                // Write maintenance version and state
                out.writeUTF(GameConfig.buildDate);
                out.writeByte(GameConfig.loginStep);
                
                // Write input fields 3-7
                out.writeUTF(GameConfig.inputValues[3]);
                out.writeUTF(GameConfig.inputValues[4]);
                out.writeUTF(GameConfig.inputValues[5]);
                out.writeUTF(GameConfig.inputValues[6]);
                out.writeUTF(GameConfig.inputValues[7]);
                
                out.writeUTF(GameConfig.playerName);
                out.writeUTF(GameConfig.appKey);
                
                out.writeByte(GameConfig.mode);
                out.writeByte(LoginScreen.loginAttempts);
                out.writeUTF(LoginScreen.lastAccount);
                
                out.flush();
                
                // Update existing record or append
                byte[] serialized = bytes.toByteArray();
                if (recordCount == 1) {
                    store.setRecord(1, serialized, 0, serialized.length);
                } else {
                    store.addRecord(serialized, 0, serialized.length);
                }
                
            } catch (IOException ignored) {
            } finally {
                try {
                    out.close();
                    bytes.close();
                } catch (IOException ignored) {
                }
                store.closeRecordStore();
                System.gc();
            }
            
        } catch (RecordStoreNotOpenException ignored) {
        } catch (RecordStoreException ignored) {
        }
        
        return;
    }

    /**
     * Restores saved user configuration from userinfo store.
     * Returns true if a valid record was found and restored.
     */
    public static synchronized boolean loadUserInfo() {
        int recordCount;
        
        try {
            RecordStore store = RecordStore.openRecordStore("userinfo", true);
            recordCount = store.getNumRecords();
            
            byte[] data = null;
            try {
                if (recordCount == 1) {
                    data = store.getRecord(1);
                }
            } finally {
                store.closeRecordStore();
            }
            
            if (recordCount == 1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                
                try {
                    // Restore account flag
                    LoginScreen.rememberAccount = in.readBoolean();
                    
                    // Restore input fields 0-2
                    GameConfig.inputValues[0] = in.readUTF();
                    GameConfig.inputValues[1] = in.readUTF();
                    GameConfig.inputValues[2] = in.readUTF();
                    
                    // Restore maintenance state
                    GameConfig.buildDate = in.readUTF();
                    GameConfig.loginStep = in.readByte();
                    
                    // Restore input fields 3-7
                    GameConfig.inputValues[3] = in.readUTF();
                    GameConfig.inputValues[4] = in.readUTF();
                    GameConfig.inputValues[5] = in.readUTF();
                    GameConfig.inputValues[6] = in.readUTF();
                    GameConfig.inputValues[7] = in.readUTF();
                    
                    GameConfig.playerName = in.readUTF();
                    GameConfig.appKey = in.readUTF();
                    
                    GameConfig.mode = in.readByte();
                    LoginScreen.loginAttempts = in.readByte();
                    LoginScreen.lastAccount = in.readUTF();
                    
                } catch (IOException ex) {
                    return false;
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    System.gc();
                }
                
                return true;
            }
            
        } catch (RecordStoreNotOpenException ignored) {
        } catch (RecordStoreException ignored) {
        }
        
        return false;
    }

    /**
     * Looks up the firstinfo record for the given key and restores its
     * value into GameConfig.unlockBits.
     */
    public static synchronized void applyFirstInfo(int prefix) {
        int recordCount;
        
        try {
            RecordStore store = RecordStore.openRecordStore("firstinfo", true);
            recordCount = store.getNumRecords();
            
            // Try to find and restore matched record
            if (recordCount > 0) {
                findFirstInfoRecord(recordCount, store, prefix, true);
            }
            
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ignored) {
        } catch (RecordStoreException ignored) {
        }
        
        return;
    }

    /**
     * Saves a single key-value pair to firstinfo store.
     * If key already exists, updates; otherwise appends.
     */
    public static synchronized void saveFirstInfo(int key, byte value) {
        int recordCount;
        int slotId;
        
        try {
            RecordStore store = RecordStore.openRecordStore("firstinfo", true);
            recordCount = store.getNumRecords();
            
            byte[] serialized = GuiUtil.intToBytes(key, value);
            
            // Find existing or append new
            if (recordCount > 0) {
                slotId = findFirstInfoRecord(recordCount, store, key, false);
                if (slotId == -1) {
                    store.addRecord(serialized, 0, serialized.length);
                } else {
                    store.setRecord(slotId, serialized, 0, serialized.length);
                }
            } else {
                store.addRecord(serialized, 0, serialized.length);
            }
            
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ignored) {
        } catch (RecordStoreException ignored) {
        }
        
        return;
    }

    /**
     * Removes a record from firstinfo by key.
     * No-op if key not found.
     */
    public static synchronized void deleteFirstInfo(int key) {
        int recordCount;
        int slotId;
        
        try {
            RecordStore store = RecordStore.openRecordStore("firstinfo", true);
            recordCount = store.getNumRecords();
            
            if (recordCount > 0 && (slotId = findFirstInfoRecord(recordCount, store, key, false)) != -1) {
                store.deleteRecord(slotId);
            }
            
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ignored) {
        } catch (RecordStoreException ignored) {
        }
        
        return;
    }

    /**
     * Searches firstinfo store for a record by key.
     * 
     * Two modes:
     * • restore==true: store the matching record's value in GameConfig.unlockBits (0 if none); returns -1
     * • restore==false: return slot ID if found; -1 if not
     */
    private static synchronized int findFirstInfoRecord(int recordCount, RecordStore store, int key, boolean restore) {
        byte[] data;
        int[][] index;
        int result;
        RecordEnumeration re;
        
        index = new int[recordCount][3];
        int idx = 0;
        int nextId;
        result = -1;
        
        try {
            re = store.enumerateRecords(null, null, false);
            
            // Enumerate and cache record metadata
            while (re.hasNextElement()) {
                nextId = re.nextRecordId();
                data = store.getRecord(nextId);
                
                index[idx][0] = GuiUtil.bytesToInt(data);
                index[idx][1] = data[4];
                index[idx][2] = nextId;
                
                idx++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Search cache for matching key
        if (restore) {
            GameConfig.unlockBits = 0;
            for (int i = 0; i < recordCount; i++) {
                if (key == index[i][0]) {
                    GameConfig.unlockBits = (byte) index[i][1];
                    break;
                }
            }
        } else {
            for (int i = 0; i < recordCount; i++) {
                if (key == index[i][0]) {
                    result = index[i][2];
                    break;
                }
            }
        }
        
        return result;
    }

    // ════════════════════════════════════════════════════════════════════════
    // EMERGENCY RESET
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Full reset: deletes all stores, collects garbage, reopens them and
     * saves the user info with a fixed build date.
     */
    public static final void reinitialize() {
        closeStores();
        collectGarbage();
        openStores();
        GameConfig.buildDate = "2009-04-07-00";
        saveUserInfo();
        return;
    }

    /**
     * Removes an entry from the asset cache. If the type has a field index,
     * resets the record's state (when present) and acquires the entry again.
     */
    public static final void invalidateEntry(byte type, String name, boolean keepBytes) {
        Hashtable typeCache;
        Asset cached;
        DataEntry rec;
        
        try {
            // Evict from asset cache
            if ((typeCache = cacheTables[type]) != null 
                && (cached = (Asset) typeCache.get(name)) != null) {
                typeCache.remove(name);
                cached.loadState = 0;
                recycle((UpdatableTask) cached);
            }
            
            if (typeTables[type] == null) {
                return;
            }
            
            // Reset the field record's state, then reacquire
            if ((rec = (DataEntry) typeTables[type].get(name)) != null) {
                rec.state = 0;
                getEntry(type, name, false);
            } else {
                getEntry(type, name, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return;
    }
}
