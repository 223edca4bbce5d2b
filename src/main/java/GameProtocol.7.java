import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameProtocol {

    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    String lastText3 = "";
    byte[] pairBuffer = new byte[2];
    Vector entityList = new Vector();

    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;

    public byte phase2 = 0;

    public static byte FLAG_ZERO = 0;

    public byte phase3 = 0;
    public byte mode3;

    public static byte PHASE_LOADING = 1;
    public static byte MODE_LINKED_ALT = 2;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();

    public Slot[] slots = new Slot[38];
    public Hashtable loadedImages = new Hashtable();
    public short[] cellY;
    public boolean ready3 = false;
    public int areaId;
    public byte level;
    public byte heightTiles;
    public boolean dirty;
    public String[] names;
    public short[] ids2;
    public byte[] kinds;
    public byte[] flags;
    public int[] ids;
    private int depth;

    private Vector labelList;
    private Hashtable labelMap;
    private int eventCount;
    private Vector deferredChunks;

    public String scriptName;
    private short resetKey;
    public String defaultName;
    public byte[][] byteMatrix;
    public String[][] labels2;
    public String[][] labels3;
    public int[][] offsets;
    public String rootName;
    byte counter4;
    ListPanel listModel;
    byte curValue;
    public int[][][] grid;
    private String label;
    public byte direction;
    public Bitmap[] sprites;
    public Map map;

    public Skill[] slots2;

    public Skill cursor;
    Effect3 camera;

    Quest[] effects;

    byte dataA;
    byte dataB;
    byte dataC;
    byte dataD;

    public Vector[] chatQueues;
    public byte actionFlag;
    public byte subState;
    public byte actionTarget;
    public byte actionValue;

    public Vector messages;

    public int[] variables;

    boolean autoPlay;

    /**
     * Each change starts with a kind byte. Kind 0 places a unit read from the stream at an index,
     * and kind 2 clears that index. Any other kind reads nothing further.
     */
    private void applyEntityChanges() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte kind;
            if ((kind = reader.readByte()) == 0) {
                new BattleUnit();
                byte index = reader.readByte();
                // An out-of-range index abandons this and all remaining changes in the packet.
                if (index < 0 || index >= this.currentEntity.units.length) {
                    return;
                }
                BattleUnit unit = readNode(true);
                this.currentEntity.units[index] = ((Equipment) unit);
                if (this.actionFlag != 10) {
                    setSingleId(unit.rank, unit.sortKey);
                }
                if (this.currentEntity.isIndirect) {
                    // When the entity is indirect, registration and the slot list use the remapped
                    // index.
                    index = ColorTable.indexMap[index];
                }
                this.currentEntity.registerUnit(this.currentEntity.units[index].unitId, index);
                readSlotEntries(this.currentEntity, index, (byte) 1);
            } else if (kind == 2) {
                byte index = reader.readByte();
                if (index < 0 || index >= this.currentEntity.units.length) {
                    return;
                }
                this.currentEntity.units[index] = null;
                if (this.currentEntity.isIndirect) {
                    index = ColorTable.indexMap[index];
                }
                this.currentEntity.registerUnit((short) -1, index);
                this.currentEntity.slotLists[index].removeAllElements();
            }
        }
    }

    private void readSpriteTable() {
        // The first byte sizes the table and the second counts the entries sent. Each entry names
        // its own index, and a bad index stops reading the rest. A negative size byte throws
        // NegativeArraySizeException.
        this.buffer.count1 = reader.readByte();
        this.buffer.monsters = new Monster[this.buffer.count1];
        this.buffer.allocMonsters();
        byte count;
        this.buffer.count2 = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.monsters.length) {
                return;
            }
            this.buffer.monsters[id] = (Monster) readNode(false);
        }
    }

    private void readTileTable() {
        // Same layout as the sprite table: a size, then an entry count, then indexed entries.
        this.buffer.count3 = reader.readByte();
        this.buffer.twoSteps = new TwoStepItem[this.buffer.count3];
        this.buffer.allocTwoSteps();
        byte count;
        this.buffer.count4 = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.twoSteps.length) {
                return;
            }
            this.buffer.twoSteps[id] = (TwoStepItem) readNode(false);
        }
    }

    private void readEventTable() {
        // Same layout as the sprite table: a size, then an entry count, then indexed entries.
        this.buffer.count5 = reader.readByte();
        this.buffer.towns = new Town[this.buffer.count5];
        this.buffer.allocTowns();
        byte count;
        this.buffer.count6 = count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte id = reader.readByte();
            if (id < 0 || id >= this.buffer.towns.length) {
                return;
            }
            this.buffer.towns[id] = (Town) readNode(false);
        }
    }

    private void applyDialog() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            this.buffer.setItemAt(dataD, dataA);
            // The second item is set only when dataC is 0. dataC also selects the failure text
            // below.
            if (dataC == 0) {
                this.buffer.setItemAt(dataD, dataB);
            }
            byte count = reader.readByte();
            for (byte i = 0; i < count; i++) {
                byte index = reader.readByte();
                BattleUnit unit = (readNode(true));
                this.buffer.addEquipment(unit, index);
            }
        } else if (dataC == 1) {
            queueText(Strings.lookup((byte) 1, 982));
        } else {
            queueText(Strings.lookup((byte) 1, 983));
        }
    }

    private Slot readCommand(byte slotIndex, boolean keepHigher) {
        byte kind;
        if ((kind = this.reader.readByte()) == -1) {
            return new Slot();
        }
        // Kinds 0 to 2 and 5 carry a full clock record, and kinds 3 and 4 carry only a number and
        // a value. -1 and any other kind read nothing more and yield an empty Slot. Fields are
        // read in wire order, so reordering any read misaligns everything after it.
        if ((kind >= 0 && kind <= 2) || kind == 5) {
            Clock clock = null;
            clock = new Clock();
            clock.type = kind;
            clock.status = 1;
            clock.slotNumber = reader.readInt();
            // Packed flags: bits 0, 1 and 3 are values, bit 2 set means off
            byte bits = reader.readByte();
            clock.flagA = (byte) (bits & 1);
            clock.flagB = (byte) ((bits & 2) >> 1);
            clock.flagC = (bits & 4) == 0;
            clock.flagD = (byte) ((bits & 8) >> 3);
            clock.hintByte = reader.readByte();
            clock.maxValue = reader.readShort();
            clock.startValue = reader.readInt();
            clock.endValue = reader.readInt();
            clock.slotValue = reader.readShort();

            if (kind == 5) {
                clock.extraValue = reader.readShort();
                if (clock.extraValue != -1) {
                    clock.slotValue = (clock.extraValue);
                }
            }
            clock.costValue = reader.readShort();
            clock.rangeMin = reader.readShort();
            clock.rangeMax = reader.readShort();
            byte packed = reader.readByte();
            // The mask after the shift drops the sign extension of a negative byte. Example:
            // packed 0x5A gives lowNibble 10 and highNibble 5, and packed 0xF3 gives highNibble
            // 15.
            clock.lowNibble = (byte) (packed & 0xf);
            clock.highNibble = (byte) (packed >> 4 & 0xf);
            clock.bonusValue = reader.readShort();
            clock.linkId = reader.readByte();
            clock.baseValue = clock.endValue;
            clock.adjustedValue = reader.readInt();
            // -1 on the wire means no adjusted value, so it falls back to endValue. Otherwise,
            // when the slot already held a clock and keepHigher is set, the larger of the old and
            // new values wins.
            if (clock.adjustedValue == -1) {
                clock.adjustedValue = clock.baseValue;
            } else {
                int prevType;
                // This runs before the caller stores the new clock, so slots[slotIndex] still
                // holds the previous entry. That entry must be non-null.
                if (((prevType = this.slots[slotIndex].type) >= 0 && prevType <= 2) || prevType == 5) {
                    if (keepHigher) {
                        clock.adjustedValue = Math.max(((Clock) this.slots[slotIndex]).adjustedValue, clock.adjustedValue);
                    }
                }
            }
            if (clock.linkId != -1) {
                putCooldown((int) clock.linkId, clock.endValue);
            }
            Effect4 effect = new Effect4();
            byte effectCount = reader.readByte();
            effect.allocate(effectCount);
            for (byte j = 0; j < effectCount; j++) {
                effect.types[j] = reader.readByte();
                effect.values[j] = reader.readShort();
                // An extra short follows only when the value is not -1, and extras[j] keeps its
                // default otherwise.
                if (effect.values[j] != -1) {
                    effect.extras[j] = reader.readShort();
                }
            }
            clock.effects = effect;
            byte dataLength;
            if ((dataLength = reader.readByte()) > 0) {
                byte[] bytes = new byte[dataLength];
                for (byte j = 0; j < dataLength; j++) {
                    bytes[j] = reader.readByte();
                }
                clock.dataBytes = bytes;
            }
            byte extraLength;
            if ((extraLength = reader.readByte()) > 0) {
                byte[] bytes = new byte[extraLength];
                for (byte j = 0; j < extraLength; j++) {
                    bytes[j] = reader.readByte();
                }
                clock.extraBytes = bytes;
            }
            clock.hasPayload = reader.readByte();
            if (clock.hasPayload == 1) {
                clock.payloadValue = reader.readShort();
                clock.setPayload(reader.readByte());
            }
            clock.hasList = reader.readByte();
            if (clock.hasList == 1) {
                clock.listMode = reader.readByte();
                byte listLength = reader.readByte();
                clock.listValues = new short[listLength];
                for (byte j = 0; j < listLength; j++) {
                    // listMode 0 sends shorts. Any other mode sends single bytes, widened with
                    // their sign.
                    if (clock.listMode == 0)
                        clock.listValues[j] = reader.readShort();
                    else {
                        clock.listValues[j] = (short) (reader.readByte());
                    }
                }
            }
            return ((Slot) (clock));
        } else if (kind == 3 || kind == 4) {
            Slot slot = null;
            slot = new Slot();
            slot.type = kind;
            slot.status = 1;
            slot.slotNumber = reader.readInt();
            slot.slotValue = reader.readShort();
            return slot;
        } else {
            return new Slot();
        }
    }

    private void readCommands() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte index = reader.readByte();
            if (index < 0 || index >= this.slots.length) {
                break;
            }
            this.slots[index] = readCommand(index, true);
        }
        // Passing false leaves slots 8 to 12 out of the category refresh.
        flushCategories(false);
    }

    public final void flushCategories(boolean includeAll) {
        // Categories 0, 1, 4 and 5 are filled below, so categoryNames needs at least six entries.
        Vector[] vectors = new Vector[ColorTable.categoryNames.length];
        for (byte i = 0; i < ColorTable.categoryNames.length; i++) {
            vectors[i] = new Vector();
        }
        // The loop runs i up to 38, one past the last slot, but the range test below admits only 0
        // to 37, so slots[38] is never read. Slots 13 to 29 never contribute.
        for (byte i = 0; i <= slots.length; i++) {
            if ((i >= 0 && i <= 7) || (i >= 30 && i <= 37) || (i >= 8 && i <= 12)) {
                if (includeAll || i < 8 || i > 12) {
                    if (slots[i].type == 2) {
                        // Category 0 takes the level of units[4] at most once, however many type-2
                        // slots there are.
                        if (currentEntity.units[4] != null && vectors[0].size() <= 0) {
                            vectors[0].addElement(String.valueOf(currentEntity.units[4].level));
                        }
                    } else if (slots[i].type == 0) {
                        vectors[5].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 1) {
                        vectors[1].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 3 || slots[i].type == 4) {
                        vectors[4].addElement(String.valueOf(slots[i].slotValue));
                    } else if (slots[i].type == 5) {
                        if (slots[i].extraValue == -1) {
                            vectors[4].addElement(String.valueOf(slots[i].slotValue));
                        } else {
                            vectors[5].addElement(String.valueOf(slots[i].slotValue));
                        }
                    }
                }
            }
        }
        // If any key in a category is not yet in loadedImages, the whole category is passed on,
        // including keys already loaded. A category whose keys are all loaded is skipped.
        for (byte i = 0; i < vectors.length; i++) {
            byte missing = 0;
            byte size;
            if ((size = (byte) vectors[i].size()) > 0) {
                for (byte j = 0; j < size; j++) {
                    if (!loadedImages.containsKey((String) vectors[i].elementAt(j))) {
                        missing++;
                    }
                }
                if (missing > 0) {
                    short[] values = new short[size];
                    for (byte j = 0; j < size; j++) {
                        values[j] = Short.parseShort((String) vectors[i].elementAt(j));
                    }
                    applyEffectLocal(i, values, false);
                }
            }
        }
    }

    // Reads the resource list and registers the entries that still need loading.
    private void initLabels() {
        // depth stays 2 while resources are pending and drops to 0 once nothing is left to load.
        depth = 2;
        deferredChunks = new Vector();
        int count = reader.readCount();
        for (int i = 0; i < count; i++) {
            byte kind = reader.readByte();
            short id;
            String key = String.valueOf(id = reader.readShort());
            // This short is read only to keep the reader aligned.
            reader.readShort();
            DataEntry entry = null;
            // Deferred entries are collected whatever their state. labelMap and labelList must
            // already exist.
            if ((entry = ResourceManager.loadEntry(kind, key)).getDataType() == ResourceManager.TYPE_DEFERRED) {
                deferredChunks.addElement(entry);
            }
            if (entry.state != 0) {
                ResourceManager.release(entry);
            } else {
                entry.state = 1;
                // Keys take the form type_dataId, for example 3_120. They must match the key built
                // in registerLabel.
                String labelKey = new StringBuffer().append(entry.getDataType()).append("_").append(entry.dataId).toString();
                labelMap.put(labelKey, entry);
                labelList.addElement(entry);
            }
        }
        // Entries sharing a key replace each other in the map, so they count once here.
        eventCount = labelMap.size();
        // When nothing needs loading, the session resets and the search goes out at once.
        if (eventCount == 0) {
            depth = 0;
            resetSession();
            sendSearch();
        }
    }

    /**
     * Only entries still in state 0 are registered. eventCount is not changed here.
     */
    public final void registerLabel(DataEntry entry) {
        if (entry.state != 0) {
            return;
        }
        entry.state = 1;
        String labelKey = new StringBuffer().append(entry.getDataType()).append("_").append(entry.dataId).toString();
        labelMap.put(labelKey, entry);
        labelList.addElement(entry);
    }

    private final void handleCloseStep() {
        setState(MODE_IDLE);
        byte success;
        if ((success = reader.readByte()) == 0) {
            queueText(reader.readString());
            return;
        }
    }

    private final void handleMode() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            queueText(reader.readString());
        } else if (kind == 1) {
            this.currentEntity.savedState = ((PlayerState) this.currentEntity).currentState;
            this.currentEntity.prevPos = this.currentEntity.position;
            this.currentEntity.dirtyFlag = true;
            this.autoPlay = false;
            this.currentEntity.subCount = 0;
            this.currentEntity.pendingCount = 0;
            this.currentEntity.playSequence(9000, 67, 0, 0, 0);
            setPhase((byte) 10);
        } else if (kind == -1) {
            // The text is read only to keep the reader aligned.
            reader.readString();
        } else if (kind == -2) {
            Message message;
            (message = new Message()).id = 363;
            message.text = reader.readString();
            messages.addElement(message);
        }
    }

    private void startScene() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            resetKey = reader.readShort();
            this.world.lastPosition = reader.readShort();
            lastText3 = reader.readString();
            // mode3 is reset only when entering phase 40, not when already in it.
            if (this.actionFlag != 40) {
                this.mode3 = 0;
                setPhase((byte) 40);
            }
            scriptName = reader.readString();
            initLabels();
            // initLabels must run first so that the flush sees the entries it has just registered.
            ResourceManager.flushAll();
        } else {
            // Java evaluates arguments left to right, so the first short read becomes the first
            // argument.
            this.currentEntity.moveTo(reader.readShort(), reader.readShort(), true);
            this.currentEntity.resetFrame((byte) 0);
            this.currentEntity.setMode((byte) 0, PlayerState.DEFAULT_MODE);
            this.ready3 = false;
            this.world.mode = 3;
            this.world.pendingX = ((PlayerState) this.currentEntity).playerId;
            this.world.pendingTarget = null;
            this.currentEntity.dirtyFlag = true;
            setPhase((byte) 10);
        }
    }

    private void handleResult() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            finishRequest();
            byte subKind;
            if ((subKind = reader.readByte()) == 0 || subKind == 1) {
                setTargetMode(true);
                setState(MODE_IDLE);
                setPhase((byte) 10);
                if (this.canvas.menu2 != null) {
                    this.canvas.menu2 = null;
                }
                if (canvas.menu != null) {
                    canvas.menu.close();
                    canvas.menu = null;
                }
            } else if (subKind == 2) {
                this.currentEntity.clockValue = reader.readValue();
                return;
            } else if (subKind == 3) {
                ResourceManager.requestResource(ResourceManager.TYPE_ACTION, this.defaultName);
                return;
            }
            return;
        } else {
            setTargetMode(false);
            if (kind == -1) {
                queueText(Strings.lookup((byte) 1, 987));
            } else if (kind == -2) {
                queueText(Strings.lookup((byte) 1, 988));
            } else if (kind == -3) {
                queueText(Strings.lookup((byte) 1, 989));
            } else if (kind == -4) {
                queueText(Strings.lookup((byte) 1, 990));
            } else if (kind == -5) {
                queueText(Strings.lookup((byte) 1, 991));
            } else if (kind == -6) {
                queueText(Strings.lookup((byte) 1, 992));
            } else {
                queueText(reader.readString());
            }
        }
    }

    public final void captureFrameLinks() {
        clearArrays();
        // The player appears once in the roster and is left out. Example: a roster of 4 gives 3
        // entries. With no other players, the arrays stay as clearArrays left them.
        int size = world.rosterList.size() - 1;
        Enumeration enumeration = world.rosterList.elements();
        if (size > 0) {
            names = new String[size];
            ids2 = new short[size];
            kinds = new byte[size];
            flags = new byte[size];
            ids = new int[size];
            for (byte i = 0; i < size; i++) {
                GameState other;
                // Skip the player's own entry
                if ((other = ((GameState) enumeration.nextElement())) == currentEntity) {
                    other = ((GameState) enumeration.nextElement());
                }
                ids[i] = ((PlayerState) other).playerId;
                names[i] = other.playerName;
                ids2[i] = ((PlayerState) other).statValue;
                kinds[i] = other.colorIndex;
            }
        }
    }

    private void readSceneHeader() {
        setState(MODE_WAIT);
        applyLayout(currentEntity);
        this.currentEntity.turnNumber = reader.readInt();
        this.currentEntity.maxTurns = reader.readInt();
        this.currentEntity.turnLimit = reader.readInt();
        this.currentEntity.titleText = reader.readString();
        this.currentEntity.hostName = reader.readString();
        this.currentEntity.location = reader.readString();
        // This string is read only to keep the reader aligned.
        reader.readString();
        this.currentEntity.description = reader.readString();
        // The number of ints read is fixed by the length of variables, which must match what the
        // sender writes.
        for (byte i = 0; i < variables.length; i++) {
            variables[i] = reader.readInt();
        }
        entityList.removeAllElements();
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            Prize prize;
            (prize = new Prize()).amount = reader.readShort();
            prize.grade = reader.readByte();
            prize.level = reader.readShort();
            prize.title = reader.readString();
            prize.description = reader.readString();
            prize.locked = reader.readBoolean();
            entityList.addElement(prize);
        }
        rootName = reader.readString();
        counter4 = reader.readByte();
        byteMatrix = new byte[3][];
        labels2 = new String[3][];
        labels3 = new String[3][];
        offsets = new int[3][];
        // Three groups follow. A size of zero or less leaves that group's arrays null.
        for (byte i = 0; i < 3; i++) {
            byte size;
            if ((size = reader.readByte()) > 0) {
                byteMatrix[i] = new byte[size];
                labels2[i] = new String[size];
                labels3[i] = new String[size];
                offsets[i] = new int[size];
                for (byte j = 0; j < size; j++) {
                    byteMatrix[i][j] = reader.readByte();
                    labels2[i][j] = reader.readString();
                    labels3[i][j] = reader.readString();
                    offsets[i][j] = reader.readInt();
                }
            }
        }
    }

    public final boolean isMainEntity(PlayerState player) {
        // Kind 3 matches the side value 3 that applyItemAction checks before using the local
        // player.
        if (player.kind == 3 && player.playerId == ((PlayerState) currentEntity).playerId) {
            return true;
        }
        return false;
    }

    public final boolean sendMessage(short value) {
        setState(MODE_SEND);
        writer.clear();
        writer.writeByte((byte) 0);
        writer.writeShort(value);
        // The payload is a zero byte followed by the value, sent under code 347. The send result
        // is returned as is.
        return connection.send(347, writer.toBytes());
    }

    public final void removeSelected() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 1) {
            if (listModel != null) {
                listModel.removeItem((short) curValue);
                // curValue indexes both the list panel and entityList, so the two must stay in the
                // same order.
                entityList.removeElementAt(curValue);
                return;
            }
        } else {
            queueText(reader.readString());
        }
    }

    private void applyItemAction() {
        byte kind = reader.readByte();
        int id = reader.readInt();
        byte side = reader.readByte();
        short slotId = reader.readShort();
        short value = 0;
        byte stack = 1;
        byte flags = 0;
        String text = null;
        Effect4 effect = null;
        // Every field is read before the target is looked up, so a record for an unknown player is
        // still fully consumed.
        if (kind == 0 || kind == 3) {
            flags = reader.readByte();
            stack = reader.readByte();
            value = reader.readShort();
            text = reader.readString();
            effect = new Effect4();
            effect.allocate((byte) 1);
            effect.types[0] = reader.readByte();
            effect.values[0] = reader.readShort();
            if (effect.values[0] != -1) {
                effect.extras[0] = reader.readShort();
            }
        } else if (kind == 1) {
            stack = reader.readByte();
        }
        PlayerState target;
        if (side == 3 && id == ((PlayerState) currentEntity).playerId) {
            target = (PlayerState) currentEntity;
        } else {
            target = world.findPlayer(id, side);
        }
        if (target != null) {
            if (kind == 2) {
                Prize prize;
                if ((prize = target.findEntry(slotId)) != null) {
                    if (prize.extra != null) {
                        target.attachEffect(prize.extra);
                    }
                    if ((prize.rarity & 0xf) == 1 && isMainEntity(target)) {
                        queueText(prize.title + Strings.lookup((byte) 1, 994));
                    }
                    target.removeEntry(slotId);
                }
            } else if (kind == 0 || kind == 3) {
                Prize prize;
                (prize = new Prize()).amount = slotId;
                prize.rarity = flags;
                prize.grade = stack;
                prize.level = value;
                prize.title = text;
                // Only kind 0 announces a new entry, and only when the low nibble of its flags is
                // 1.
                if ((flags & 0xf) == 1 && kind == 0 && isMainEntity(target)) {
                    queueText(Strings.lookup((byte) 1, 995) + text + Strings.lookup((byte) 1, 996));
                }
                if (target.hasSlot && effect.values[0] != -1) {
                    prize.extra = target.createEffect(effect.values[0], effect.extras[0], target.valueAt(0), Effect.KIND_DEFAULT, 0);
                    if (prize.extra != null) {
                        prize.extra.strength = 1;
                    }
                }
                target.addEntry(prize);
            } else {
                Prize prize;
                if (kind == 1 && (prize = target.findEntry(slotId)) != null) {
                    if ((prize.rarity & 0xf) == 1 && isMainEntity(target)) {
                        // The message shows stack + 1, so a stored stack of 2 reads as 3.
                        queueText(prize.title + Strings.lookup((byte) 1, 997) + (stack + 1) + Strings.lookup((byte) 1, 1751));
                    }
                    prize.grade = stack;
                }
            }
        }
        // This runs even when no target was found.
        applyEntityState(target, side);
    }

    public final void dispatchEvent(byte channel, Blit item) {
        queueItem(channel, item);
        // Channel 0 is only queued. Channel 7 also goes to the first chat queue and is echoed
        // through sendPair, and every other channel is added to history.
        if (channel != 0) {
            if (channel == 7) {
                chatQueues[0].addElement(item);
                sendPair((byte) 1, item.slotIndex);
            } else {
                addHistory(item);
            }
        }
    }

}
