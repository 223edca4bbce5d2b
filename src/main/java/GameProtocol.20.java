import java.util.Enumeration;
import java.util.Vector;

// Request senders, pending-event list handling and timer selection.

public final class GameProtocol {

    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    BattleContext world = new BattleContext(this);
    public Renderer renderer;
    GameState currentEntity = null;
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    int currentTime;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public byte phase2 = 0;
    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public byte phase3 = 0;
    /** Reusable reader/writer. */
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public int currentId2;
    public Slot[] slots = new Slot[38];
    public Slot[] altSlots = new Slot[38];
    public byte[] cellKinds;
    public byte level;
    public boolean[] pendingFlags;
    public byte heightTiles;
    public boolean dirty;
    public byte colIndex;
    public DataSource titleLabel;
    private String[][] savedLines;
    byte attrFlags;
    public short lastCode;
    public String[] names;
    public int counter3;
    public String loadMessage;
    public String[][] labels2;
    public String[][] labels3;
    public String headerText;
    public String profileName;
    public Monster[] itemSlots;
    byte paramCount;
    byte optCount;
    public int targetIndex2;
    byte slotKind;
    byte slotLevel;
    byte slotMode;
    public Map map;
    public String title2;
    public String errorText3;
    public String caption;
    int count2;
    String titleA;
    String titleB;
    public String currentName;
    public String pendingName;
    public String lastSelectedName;
    String lastLoginName;
    String lastLoginPass;
    String lastLoginHost;
    public String lastName;
    private short chosenX;
    private short chosenY;
    boolean inCall;
    public boolean resumePending;
    public boolean pausePending;
    public byte currentIndex2;
    public boolean strictMode;
    private int pendingCount;
    public byte cachedMode;
    public String pendingMessage;
    public byte[] tabCounts;
    public boolean[] tabHasUnread;
    public boolean timerActive;
    public boolean timerWarn;
    public int timerSlot;
    public long timerStart;
    public long elapsedTime2;
    private byte aiMode;
    private byte handleMessage;
    public boolean ready;
    public byte prevState;
    public byte actionFlag;
    public byte subState;
    Vector pendingEvents;
    public int[] eventIds;
    public String[] eventNames;
    public short[][] eventValues;
    public byte[] eventKinds;
    public String[] eventTexts;
    public int[] extraValues;
    public String[] extraNames;
    public byte[] extraTypes;
    public String[] extraLabels;
    public byte actionTarget;
    public String itemName;
    public byte blendMode;
    public byte cmdSlotB;
    public byte cmdSlotC;
    public String[] itemNamesA;
    public String[] itemNamesC;
    public String[][] rowLabels;

    /**
     * Sends a new name to the server, rejecting it when the check fails or the
     * name is unchanged.
     */
    public final boolean sendRename(String newName) {
        // The slot check runs before the name comparison, so a disabled slot is reported even for
        // an unchanged name.
        if (!GameData.isSlotEnabled((byte) 0, (byte) 2)) {
            queueText(Strings.get((byte) 1, 1234));
            return false;
        }
        if (newName.equals(currentEntity.playerName)) {
            queueText(Strings.get((byte) 1, 1235));
            return false;
        }
        // writer is shared by every sender and reset at the start of each, so a request must be
        // fully built and sent before the next one starts.
        writer.reset();
        writer.writeString(newName);
        queueText(Strings.get((byte) 1, 1236));
        // title2 is set before the send result is known and is not rolled back if sending fails.
        title2 = newName;
        return connection.sendPacket(201, writer
                .toBytes());
    }

    /**
     * Sends a typed integer value to the server.
     */
    public final boolean sendTypedValue(byte kind, int value) {
        writer.reset();
        writer.writeByte(kind);
        writer.writeInt(value);
        return connection.sendPacket(202, writer
                .toBytes());
    }

    public final boolean sendTimedAction(byte actionId, byte actionArg,
            long time, boolean flag) {
        writer.reset();
        writer.writeBoolean(flag);
        // inCall is updated before the slot check, so it stays true even when no empty slot is
        // found and nothing is sent.
        inCall = flag;
        if (flag) {
            byte slotIndex;
            if ((slotIndex = canvas.findEmptySlot()) != -1) {
                if (resumePending)
                    queueText(Strings.get(
                            (byte) 1,
                            1237));
                resumePending = false;
                pausePending = false;
                setState(MODE_SEND);
                cmdSlotB = actionId;
                blendMode = actionArg;
                // The long time is narrowed to int, so only its low 32 bits are sent.
                writer.writeInt((int) time);
                writer.writeByte(actionId);
                writer.writeByte(actionArg);
                writer.writeByte(
                        slotIndex);
                return connection.sendPacket(203, writer
                        .toBytes());
            }
            queueText(Strings.get((byte) 1,
                    1238));
            return false;
        }
        resumePending = false;
        pausePending = false;
        writer
                .writeInt((int) time);
        return connection.sendPacket(203, writer.toBytes());
    }

    /**
     * Sends one boolean marker followed by one byte when the flag is false.
     */
    public final boolean sendBoolWithByte(boolean flag, byte value) {
        resumePending = false;
        pausePending = false;
        writer.reset();
        writer.writeBoolean(flag);
        if (!flag)
            writer.writeByte(value);
        return connection
                .sendPacket(206, writer.toBytes());
    }

    /**
     * Sends a boolean toggle and updates the resume flags.
     */
    public final boolean sendAutoToggle(boolean flag) {
        // Enabling only raises resumePending and leaves pausePending as it was. Disabling clears
        // both.
        if (flag)
            resumePending = true;
        else {
            resumePending = false;
            pausePending = false;
        }
        setState(MODE_SEND);
        writer.reset();
        writer.writeBoolean(flag);
        return connection.sendPacket(205, writer.toBytes());
    }

    /**
     * Sends one boolean marker followed by one byte index and stores it as
     * current index.
     */
    public final boolean sendFlagAndByte(boolean flag, byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeBoolean(flag);
        writer.writeByte(aa);
        currentIndex2 = aa;
        return connection.sendPacket(161, writer.toBytes());
    }

    /**
     * Sends one byte indexed value and stores it as current index.
     */
    public final boolean sendAaByte(byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(aa);
        currentIndex2 = aa;
        return connection.sendPacket(162, writer.toBytes());
    }

    /**
     * Sends one action flag with one integer value.
     */
    public final boolean sendActionInt(byte flag, int value) {
        setState(MODE_SEND);
        // strictMode is true only for flag 0.
        if (flag == 0)
            strictMode = true;
        else
            strictMode = false;
        writer.reset();
        writer.writeByte(flag);
        writer.writeInt(value);
        return connection.sendPacket(163, writer.toBytes());
    }

    /**
     * Sends an empty request.
     */
    public final boolean sendStatusRequest() {
        setState(MODE_SEND);
        writer.reset();
        return connection.sendPacket(167, writer.toBytes());
    }

    /**
     * Sends two byte values.
     */
    public final boolean sendBytePair2(byte first, byte second) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(first);
        writer.writeByte(second);
        return connection.sendPacket(168, writer.toBytes());
    }

    /**
     * Sends one byte indexed value and stores it as current index.
     */
    public final boolean sendAaSet(byte aa) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(aa);
        currentIndex2 = aa;
        return connection.sendPacket(169, writer.toBytes());
    }

    /**
     * Sends an empty request.
     */
    public final boolean sendClearRequest() {
        setState(MODE_SEND);
        writer.reset();
        return connection.sendPacket(173, writer.toBytes());
    }

    /**
     * Sends an integer plus one byte and resets the screen's frame counter when
     * the byte is zero.
     */
    public final boolean sendIntByteRequest(int count, byte value) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(count);
        writer.writeByte(value);
        if (value == 0)
            GameScreen.frameCounter = 0;
        // count2 is kept for the later requests that append it: sendIntIntPair, sendAdValue and
        // sendSlotQuery.
        count2 = count;
        return connection.sendPacket(174, writer.toBytes());
    }

    /**
     * Sends one index integer value.
     */
    public final boolean sendIndexInt(int index) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(index);
        return connection.sendPacket(342, writer.toBytes());
    }

    /**
     * Sends two integer values followed by the stored count.
     */
    public final boolean sendIntIntPair(int a, int b) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(a);
        writer.writeInt(b);
        writer.writeInt(count2);
        return connection.sendPacket(175, writer.toBytes());
    }

    /**
     * Sends an action without target entity coordinates.
     */
    public final boolean sendPositionAction(byte kind, int targetId, byte option, byte reserved,
            int value) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(kind);
        writer.writeInt(targetId);
        writer.writeByte(option);
        writer.writeInt(value);
        // The low nibble stays 0 here to mark that no coordinates follow, unlike sendEntityAction.
        writer.writeByte((byte) ((Blit.blitMode << 4) & 0xF0));
        if (Blit.blitMode == 1)
            writer.writeInt(Painter.now() - Blit.blitStart);
        else if (Blit.blitMode == 2)
            writer.writeInt(Painter.now());
        else if (Blit.blitMode == 3)
            writer.writeInt(canvas.cellSize);
        Blit.blitMode = 0;
        return connection.sendPacket(207, writer.toBytes());
    }

    /**
     * Sends two byte values around the stored slot byte, followed by a boolean
     * marker.
     */
    public final boolean sendBoolBytes(byte option, boolean flag, byte target) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(target);
        writer.writeByte(cmdSlotC);
        writer.writeByte(option);
        writer.writeBoolean(flag);
        return connection.sendPacket(341, writer.toBytes());
    }

    /**
     * Sends an action along with the target entity's position.
     */
    public final boolean sendEntityAction(byte kind, int targetId, int slotIndex, int value) {
        writer.reset();
        writer.writeByte(kind);
        writer.writeInt(targetId);
        writer.writeByte((byte) -1);
        writer.writeInt(value);
        writer
                .writeByte((byte) (((Blit.blitMode << 4) & 0xF0) | 1));
        PlayerState target;
        if ((target = world.findEntity(targetId, kind)) != null) {
            writer.writeShort(target.posX);
            writer.writeShort(target.posY);
        } else {
            // A target that is not found is sent as position 0,0, so the packet layout does not
            // change.
            writer.writeShort((short) 0);
            writer.writeShort(
                    (short) 0);
        }
        if (slots[slotIndex].slotState != 5)
            applyTargetState(slotIndex, target);
        // chosenX and chosenY are written after the optional applyTargetState call, so any change
        // that call makes is included.
        writer.writeShort(chosenX);
        writer.writeShort(chosenY);
        // Mode 0 appends no trailing int, so the packet length depends on blitMode. Mode 2 sends
        // canvas.startTime here, while sendPositionAction sends Painter.now().
        if (Blit.blitMode == 1)
            writer.writeInt(Painter.now() - Blit.blitStart);
        else if (Blit.blitMode == 2)
            writer.writeInt(canvas.startTime);
        else if (Blit.blitMode == 3)
            writer.writeInt(canvas.cellSize);
        // blitMode is cleared after each send, so the trailing value goes out once per mode
        // setting.
        Blit.blitMode = 0;
        return connection.sendPacket(207, writer.toBytes());
    }

    /**
     * Sends the stored count with a new value and remembers that value.
     */
    public final boolean sendAdValue(int adValue) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(count2);
        writer.writeInt(adValue);
        pendingCount = adValue;
        return connection.sendPacket(177, writer.toBytes());
    }

    /**
     * Sends the stored count and the value last remembered by sendAdValue.
     */
    public final boolean sendSlotQuery() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(count2);
        // pendingCount is 0 until sendAdValue has been called.
        writer.writeInt(pendingCount);
        return connection.sendPacket(178, writer.toBytes());
    }

    public final boolean sendRequestB() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(95, writer.toBytes());
    }

    public final boolean sendRequestC() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(82, writer.toBytes());
    }

    public final boolean sendIndexByte(byte value) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        writer.writeByte(value);
        return connection.sendPacket(83, writer.toBytes());
    }

    public final boolean sendOptionByte(byte option) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        writer.writeByte(option);
        return connection.sendPacket(85, writer.toBytes());
    }

    public final boolean sendRequestD() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(84, writer.toBytes());
    }

    public final boolean sendRequestE() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(91, writer.toBytes());
    }

    public final boolean sendRequestF() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(92, writer.toBytes());
    }

    public final boolean sendRequestG() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(94, writer.toBytes());
    }

    public final boolean sendRequestH() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(93, writer.toBytes());
    }

    public final boolean sendRequestI() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(86, writer.toBytes());
    }

    public final boolean sendRequestJ() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(87, writer.toBytes());
    }

    public final boolean sendRequestK() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(89, writer.toBytes());
    }

    public final boolean sendRequestL() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(currentId2);
        return connection.sendPacket(88, writer.toBytes());
    }

    public final boolean sendAcSetting(byte ac) {
        setState(MODE_SEND);
        writer.reset();
        // A negative argument resends the cached mode with marker 1. A non-negative one replaces
        // the cache and sends marker 0.
        if (ac >= 0) {
            cachedMode = ac;
            writer.writeByte(ac);
            writer.writeByte((byte) 0);
        } else {
            writer.writeByte(cachedMode);
            writer.writeByte(
                    (byte) 1);
        }
        return connection.sendPacket(181, writer
                .toBytes());
    }

    public final boolean sendIndexedValue(byte kind, int value) {
        GameScreen.detailIndex = 0;
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(kind);
        writer.writeInt(value);
        return connection.sendPacket(247, writer.toBytes());
    }

    /**
     * Sends an integer id followed by a text value.
     */
    public final boolean sendTextWithId(String text, int id) {
        writer.reset();
        writer.writeInt(id);
        writer.writeString(text);
        return connection.sendPacket(303, writer.toBytes());
    }

    /**
     * Sends a table and index selection and remembers the selected name.
     */
    public final boolean sendItemPrompt(byte table, byte index) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(table);
        writer.writeByte(index);
        if (table == 0) {
            // An index past the primary list falls through into labels2 for that table. For
            // example, with four names in itemNamesA, index 6 selects labels2[0][2]. For a table
            // other than 0 to 2, itemName is left unchanged but the packet is still sent.
            if (index < itemNamesA.length)
                itemName = itemNamesA[index];
            else
                itemName = labels2[table][index
                        - itemNamesA.length];
        } else if (table == 1) {
            if (index < rowLabels.length)
                itemName = rowLabels[index][0];
            else
                itemName = labels2[table][index
                        - rowLabels.length];
        } else if (table == 2) {
            if (index < itemNamesC.length)
                itemName = itemNamesC[index];
            else
                itemName = labels2[table][index
                        - itemNamesC.length];
        }
        return connection.sendPacket(337, writer.toBytes());
    }

    private void readPendingMessage() {
        setState(MODE_IDLE);
        byte result;
        // Only result 1 carries a message and sets ready. Any other result shows a text and leaves
        // ready unchanged.
        if ((result = reader.readByte()) == 1) {
            pendingMessage = reader
                    .readString();
            ready = true;
        } else
            queueText(Strings.get((byte) 1,
                    1239));
    }

    /**
     * Copies slot table between active and backup arrays, or restores from the
     * backup when false.
     */
    public final void syncSlots(boolean save) {
        for (int i = 0; i < slots.length; i++) {
            // Slots whose kind is -2 are neither saved nor restored.
            if (getSlotKind((byte) i) != -2)
                if (save) {
                    // A save always replaces the backup with fresh copies, discarding any earlier
                    // backup.
                    altSlots[i] = new Slot();
                    altSlots[i].slotState = slots[i].slotState;
                    altSlots[i].slotValue = slots[i].slotValue;
                    altSlots[i].slotCount = slots[i].slotCount;
                    altSlots[i].slotFlags = slots[i].slotFlags;
                } else if (altSlots[i] != null) {
                    slots[i].slotState = altSlots[i].slotState;
                    slots[i].slotValue = altSlots[i].slotValue;
                    slots[i].slotCount = altSlots[i].slotCount;
                    slots[i].slotFlags = altSlots[i].slotFlags;
                    // The backup is dropped after a restore, so restoring twice without a save in
                    // between leaves the slots unchanged the second time.
                    altSlots[i] = null;
                }
        }
    }

    /**
     * Builds the sorted display lines for one of the three entry groups and
     * updates the per-group counts and flags.
     */
    public final String[][] buildSortedLists(int kind) {
        String[][] lines = (String[][]) null;
        for (byte t = 0; t < 3; t++) {
            tabHasUnread[t] = false;
            tabCounts[t] = 0;
        }
        byte count;
        if ((count = (byte) audio.entries.size()) > 0) {
            Vector[] buckets = new Vector[3];
            for (byte j = 0; j < 3; j++)
                buckets[j] = new Vector();
            for (Enumeration entries = audio.entries
                    .elements(); entries.hasMoreElements();) {
                TimeTracker entry = (TimeTracker) entries.nextElement();
                int[] pair = new int[2];
                pair[0] = entry.flagsValue;
                pair[1] = entry.durationTicks;
                if (entry.category == 0) {
                    buckets[0].addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[0] = true;
                    }
                } else if (entry.category == 5 || entry.category == 7) {
                    buckets[2]
                            .addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[2] = true;
                    }
                } else {
                    buckets[1]
                            .addElement(pair);
                    if (entry.status == 1) {
                        tabHasUnread[1] = true;
                    }
                }
            }
            for (byte j = 0; j < 3; j++) {
                tabCounts[j] = (byte) buckets[j].size();
            }
            int size;
            int[][] sorted = new int[size = buckets[kind]
                    .size()][2];
            for (byte j = 0; j < size; j++) {
                sorted[j] = (int[]) buckets[kind]
                        .elementAt(j);
            }
            // insertion sort by the first column
            for (byte j = 1; j < size; j++) {
                int key = sorted[j][0];
                int value = sorted[j][1];
                int pos = j;
                while (sorted[pos - 1][0] > key) {
                    sorted[pos][0] = sorted[pos
                            - 1][0];
                    sorted[pos][1] = sorted[pos
                            - 1][1];
                    if (--pos <= 0) {
                        break;
                    }
                }
                sorted[pos][0] = key;
                sorted[pos][1] = value;
            }
            // lines stays null when the requested group is empty, even if other groups have
            // entries.
            if (size > 0) {
                lines = new String[size][4];
                for (byte j = 0; j < size; j++) {
                    // Entries are looked up by the string form of durationTicks, which was carried
                    // through the sort in column 1. The table must therefore be keyed by that
                    // value.
                    TimeTracker entry = (TimeTracker) audio.entries
                            .get(String.valueOf(sorted[j][1]));
                    lines[j][0] = new StringBuffer()
                            .append("[").append(entry.flagsValue)
                            .append("]").append(entry.title).append("[")
                            .append(LabelTable.typeNames[entry.category])
                            .append(entry.paused ? Strings.get(
                                    (byte) 1,
                                    1753) : "").append("]")
                            .toString();
                    if (!entry.paused) {
                        lines[j][1] = entry.subtitle;
                    } else {
                        // Every paused entry shows the same two pairBuffer values, because the
                        // buffer is shared and not read from the entry.
                        lines[j][1] = new StringBuffer()
                                .append(entry.subtitle).append(
                                        Strings.get(
                                                (byte) 1,
                                                1240))
                                .append(pairBuffer[0]).append("/")
                                .append(pairBuffer[1]).toString();
                    }
                    if (entry.names != null) {
                        lines[j][1] = new StringBuffer()
                                .append(lines[j][1]).append(
                                        Strings.get(
                                                (byte) 1,
                                                1241)).toString();
                        for (byte n = 0; n < entry.names.length; n++) {
                            // A zero mark shows the name alone. Otherwise "rank/mark note" follows
                            // the name, for example rank 2, mark 5 gives "2/5 note".
                            lines[j][1] = new StringBuffer()
                                    .append(lines[j][1])
                                    .append("$#").append(entry.names[n])
                                    .append(" ").append(
                                            entry.marks[n] == 0 ? ""
                                                    : new StringBuffer()
                                                            .append(
                                                                    entry.ranks[n])
                                                            .append("/")
                                                            .append(
                                                                    entry.marks[n])
                                                            .append(
                                                                    " ")
                                                            .append(
                                                                    entry.notes[n])
                                                            .toString())
                                    .toString();
                        }
                    }
                    if (entry.countingDown
                            && entry.status == 0) {
                        lines[j][1] = new StringBuffer()
                                .append(lines[j][1]).append(
                                        Strings.get(
                                                (byte) 1,
                                                1242)).append(
                                        entry.remainingText(currentTime))
                                .toString();
                    }
                    lines[j][2] = LabelTable.statusNames[entry.status];
                    lines[j][3] = String.valueOf(entry.durationTicks);
                }
            }
        }
        return lines;
    }

    /**
     * Returns the label lines of the entry stored under the given key, or null.
     */
    public final String[] getLabelLines(int index, String name) {
        TimeTracker entry;
        // The index argument is not used, and the lookup goes by name alone.
        if ((entry = (TimeTracker) audio.entries
                .get(name)) != null) {
            return entry.labels;
        }
        return null;
    }

    /**
     * Finds the nearest future timed entry in the queue.
     */
    public final int computeNextTimer() {
        byte count;
        int nextTime = 0;
        int nextDuration = 0;
        if ((count = (byte) audio.entries.size()) > 0) {
            for (Enumeration entries = audio.entries
                    .elements(); entries.hasMoreElements();) {
                TimeTracker entry = (TimeTracker) entries.nextElement();
                int remaining;
                if (isTimerCandidate(entry)
                        && (remaining = entry
                                .remainingCentis(currentTime)) > 0)
                    if (nextTime <= 0) {
                        nextTime = remaining;
                        nextDuration = entry.durationTicks;
                    } else if (remaining < nextTime) {
                        nextTime = remaining;
                        nextDuration = entry.durationTicks;
                    }
            }
        }
        if (nextTime > 0) {
            // timerWarn is raised only when a timer was already running and the nearest entry's
            // durationTicks differs from the one being tracked.
            timerWarn = timerActive
                    && nextDuration != timerSlot;
            timerActive = true;
            timerStart = Painter.now();
            // This is an absolute deadline: a start of 1000 with 250 remaining gives 1250.
            elapsedTime2 = timerStart + nextTime;
            timerSlot = nextDuration;
        } else {
            timerWarn = false;
            timerActive = false;
            timerStart = 0L;
            elapsedTime2 = 0L;
            // timerSlot is -1 whenever no entry is counting down.
            timerSlot = -1;
        }
        return nextTime;
    }

    private boolean isTimerCandidate(TimeTracker entry) {
        // status == 0 already excludes status 3. A null entry is never a candidate.
        return entry == null ? false : entry.countingDown && entry.status != 3 && entry.status == 0;
    }

    /**
     * Stores two flag bytes.
     */
    public final void setFlagPair(byte first, byte second) {
        aiMode = first;
        handleMessage = second;
    }

    /**
     * Updates the screen phase.
     */
    public final void setPhase(byte phase) {
        // Phases 16 and 21 drop the renderer and restart the load counter and message.
        if (phase == 16 || phase == 21) {
            renderer = null;
            counter3 = 0;
            loadMessage = Strings.get(
                    (byte) 1, 1243);
        }
        // prevState always holds the phase that was active before this call.
        prevState = actionFlag;
        actionFlag = phase;
    }

    private void readEventList() {
        byte kind;
        // Kind 0 appends new entries, kind 1 removes entries by id, and any other kind reads
        // nothing further.
        if ((kind = reader.readByte()) == 0) {
            byte count;
            if ((count = reader.readByte()) > 0)
                for (byte i = 0; i < count; i++) {
                    EventEntry entry = new EventEntry();
                    entry.id = reader.readInt();
                    entry.name = reader.readString();
                    entry.valueA = reader.readShort();
                    entry.valueB = reader.readShort();
                    entry.kind = -1;
                    entry.text = "";
                    byte[] tags;
                    if ((tags = readBytes()) != null) {
                        for (byte j = 0; j < tags.length; j++) {
                            // Tags 6 to 39 and above 40 prepend a colour name, so the last such
                            // tag ends up leftmost in the text. Tag 40 sets kind 5, and tags 0 to
                            // 5 add no text.
                            if (tags[j] > 5
                                    && tags[j] < 40) {
                                entry.text = new StringBuffer()
                                        .append("[").append(
                                                ColorTable.colorNames[tags[j]])
                                        .append("]").append(entry.text)
                                        .toString();
                            } else if (tags[j] == 40) {
                                entry.kind = 5;
                            } else if (tags[j] > 40) {
                                entry.text = new StringBuffer()
                                        .append("[").append(
                                                ColorTable.colorNames[tags[j]])
                                        .append("]").append(entry.text)
                                        .toString();
                            }
                        }
                        // This runs after the loop, so a first tag of 2 or less overrides the kind
                        // 5 set by tag 40. tags[0] is read here, so a non-null tag array must hold
                        // at least one element.
                        if (tags[0] <= 2) {
                            entry.kind = tags[0];
                        }
                    }
                    pendingEvents
                            .addElement(entry);
                }
        } else {
            byte count;
            if (kind == 1
                    && (count = reader.readByte()) > 0) {
                for (byte i = 0; i < count; i++) {
                    int removedId = reader.readInt();
                    // Only the first entry with a matching id is removed for each id read. Ids not
                    // in the list are skipped without error.
                    for (byte j = 0; j < pendingEvents
                            .size(); j++) {
                        EventEntry entry;
                        if ((entry = (EventEntry) pendingEvents
                                .elementAt(j)).id == removedId) {
                            pendingEvents
                                    .removeElementAt(j);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void rebuildEventArrays() {
        // Clearing first means an empty list leaves all event arrays null and never stale.
        clearEventArrays();
        int size;
        if ((size = pendingEvents.size()) <= 0) {
            return;
        }
        eventNames = new String[size];
        eventValues = new short[size][2];
        eventIds = new int[size];
        eventKinds = new byte[size];
        eventTexts = new String[size];
        for (int i = 0; i < size; i++) {
            EventEntry entry = (EventEntry) pendingEvents
                    .elementAt(i);
            eventIds[i] = entry.id;
            eventNames[i] = entry.name;
            eventValues[i][0] = entry.valueA;
            eventValues[i][1] = entry.valueB;
            eventKinds[i] = entry.kind;
            eventTexts[i] = entry.text;
        }
    }

    public final void clearEventArrays() {
        eventIds = null;
        eventNames = null;
        eventValues = (short[][]) null;
        eventKinds = null;
        eventTexts = null;
    }

    public final void clearExtraArrays() {
        extraValues = null;
        extraNames = null;
        extraTypes = null;
        extraLabels = null;
    }

    /** One entry of the pending-event list. */
    final class EventEntry {
        int id;
        String name;
        short valueA;
        short valueB;
        byte kind;
        String text;
    }
}
