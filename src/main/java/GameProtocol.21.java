import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 和服务器的网络连接和协议处理类
public final class GameProtocol {

    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    BuffSet buffer = new BuffSet();
    byte[] byteBuffer = new byte[8];
    public static byte MODE_SEND = 1;                   // 发送模式
    public static byte MODE_WAIT = 2;                   // 接收模式
    public byte phase3 = 0;

    public Hashtable imageCache = new Hashtable();
    public Hashtable pageCache = new Hashtable();
    public PacketReader reader = new PacketReader();      // 数据接收工具类
    public PacketReader writer = new PacketReader();      // 数据发送工具类
    public int scrollPos = 0;                                   // 滚动位置计数器

    public String currentLine = null;               // 滚动消息显示
    private int count;
    public Hashtable loadedImages = new Hashtable();
    public byte level;

    public String message;

    public String[] names;                      // 玩家列表名称数组
    public short[] ids2;
    public byte[] kinds; // 玩家列表职业ID数组
    public byte[] flags;
    public int[] ids; // 玩家列表角色ID（唯一）
    public static boolean initialized = false;
    public byte layer;
    SparkBurst menu;
    public byte[][] byteMatrix;

    public String[][] labels2;
    public int[][] offsets;
    ListPanel listModel; // 列表模型
    public String[] infoLines;

    public DataSource audioSink;
    int[][] coords;

    public Hashtable activeIds; // 在线列表

    public byte argCount;

    public byte column;

    public byte mode;

    public byte boolKind;

    byte slotKind;

    public byte mark;

    public String pendingMessage;

    public Vector[] chatQueues;

    public byte actionFlag;

    public byte subState;

    public Vector[] messageQueues;

    public int[] capacities;

    public Character infoDisplay;

    public byte cmdSlotC;

    public byte cursorPos;

    public String[][] columns;

    public String[] currentText;

    public int currentIndex;

    public boolean hasCurrent;

    public int textOffset;

    public Vector messages2;

    public int textHeight;

    public String[] lastText;

    public byte pauseFlag; // 相同内容连续出现的次数

    public boolean hasPending;
    public int pendingOffset;

    public String pendingText;
    public Vector pendingQueue;

    public int scrollDelay;

    public final String[] labelNames;

    public String[][] rowLabels;

    public int[][] rowColors;

    public final void queueMessage(String text, int index) {
        Message msg = new Message();
        // Wrapped to a width of 220 with the default font before queuing.
        msg.lines = Painter.wrapText(text, 220, GameData.defaultFont);
        msg.index = index;
        messages2.addElement(msg);
        // Only when nothing is showing does the head of messages2 become current; it is not
        // removed from the queue here.
        if (!hasCurrent) {
            if (messages2.size() > 0) {
                Message first = (Message) messages2.elementAt(0);
                lastText = currentText = first.lines;
                currentIndex = first.index;
            }
            hasCurrent = true;
            textOffset = 0;
        }
    }

    public final void queueText(String text) {
        Message msg = new Message();
        msg.lines = Painter.wrapText(text, 220, GameData.defaultFont);
        msg.index = 0;
        messages2.addElement(msg);
        if (!hasCurrent) {
            if (messages2.size() > 0) {
                Message first = (Message) messages2.elementAt(0);
                lastText = currentText = first.lines;
                currentIndex = first.index;
            }
            hasCurrent = true;
            textOffset = 0;
        }
    }

    public final void setCurrentText(Message msg) {
        currentText = msg.lines;
        currentIndex = msg.index;
        hasCurrent = true;
        textOffset = 0;
        // Each line is 10 px high, so three lines give a textHeight of 30.
        textHeight = currentText.length * 10;
        if (lastText != null) {
            // equals on String[] compares identity, so pauseFlag only counts the same lines array
            // shown again in a row. Nothing is counted while lastText is null.
            if (msg.lines.equals(lastText)) {
                ++pauseFlag;
            } else {
                pauseFlag = 0;
                lastText = msg.lines;
            }
        }
    }

    public final void enqueuePending(String text) {
        // Null and empty text are ignored. Display starts right away only when nothing is pending
        // on screen.
        if (text == null || text.equals("")) return;
        pendingQueue.addElement(text);
        if (!hasPending) {
            advancePending();
        }
    }

    public final void advancePending() {
        // FIFO: the oldest text is taken. An empty queue leaves hasPending and the current text
        // unchanged.
        if (pendingQueue.size() <= 0) return;
        pendingText = (String) pendingQueue.elementAt(0);
        pendingQueue.removeElementAt(0);
        hasPending = true;
        pendingOffset = 0;
    }

    public final void enqueueWithReset(String text, int threshold, boolean refreshDelay) {
        if (text == null || text.equals("")) return;
        // A negative threshold never clears. Otherwise the whole queue is dropped once it holds
        // threshold or more items, before the new text is added.
        if (threshold >= 0 && pendingQueue.size() >= threshold) {
            pendingQueue.removeAllElements();
        }
        enqueuePending(text);
        if (refreshDelay) {
            updateScrollDelay();
        }
    }

    private void updateScrollDelay() {
        // The more text is waiting, the shorter the delay: more than 5 gives 3, 3 to 5 gives 5,
        // and 2 or fewer gives 10.
        if (pendingQueue.size() > 5) {
            scrollDelay = 3;
        } else if (pendingQueue.size() > 2) {
            scrollDelay = 5;
        } else {
            scrollDelay = 10;
        }
    }

    public final void clearPending() {
        pendingQueue.removeAllElements();
        // pendingText itself is left as is; only the flag and offset are reset.
        hasPending = false;
        pendingOffset = 0;
    }

    public final String formatEmpty(byte first, byte second) {
        String text = "";
        return "";
    }

    public final void buildLabels() { // 各个标签信息
        // Both arrays are sized by labelNames, which must have at least 19 entries for rows 0 to
        // 18.
        rowLabels = new String[labelNames.length][2];
        rowColors = new int[labelNames.length][2];
        for (byte row = 0; row < 5; row++) {
            fillLabelRow(row, row);
        }
        // Kinds below 2 show a different stat set and captions for rows 5, 7, 8 and 9. Rows 6 and
        // 10 to 18 read the same stats for both.
        if (currentEntity.kind < 2) {
            fillRangeRow(5, 17, 18);
            fillLabelRow(6, 13);
            fillLabelRow(7, 8);
            fillLabelRow(8, 16);
            fillLabelRow(9, 42);
            rowLabels[5][0] = Strings.get((byte)1, 1286);
            rowLabels[7][0] = Strings.get((byte)1, 1287);
            rowLabels[8][0] = Strings.get((byte)1, 1288);
            rowLabels[9][0] = Strings.get((byte)1, 1289);
        } else {
            fillRangeRow(5, 28, 29);
            fillLabelRow(6, 13);
            fillLabelRow(7, 11);
            fillLabelRow(8, 27);
            fillLabelRow(9, 43);
            rowLabels[5][0] = Strings.get((byte)1, 1290);
            rowLabels[7][0] = Strings.get((byte)1, 1291);
            rowLabels[8][0] = Strings.get((byte)1, 1292);
            rowLabels[9][0] = Strings.get((byte)1, 1293);
        }
        fillLabelRow(10, 9);
        fillLabelRow(11, 12);
        fillLabelRow(12, 40);
        fillLabelRow(13, 41);
        fillLabelRow(14, 26);
        fillLabelRow(15, 7);
        fillLabelRow(16, 10);
        fillLabelRow(17, 36);
        fillLabelRow(18, 38);
    }

    private void fillLabelRow(int row, int source) { // 标签标题
        // stats[source][0] is the base value and [1] the modifier. Rows 0 to 4 also append a
        // nonzero modifier in parentheses with a sign. Colour index 2 marks a negative modifier, 1
        // a positive one and 3 zero.
        if (row < 5) {
            rowLabels[row][0] = labelNames[row];
            rowColors[row][0] = GameData.progressColors[0];
            rowLabels[row][1] = Painter.formatValue(currentEntity.stats[source][0], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1]);
            rowColors[row][1] = GameData.progressColors[0];
            if (currentEntity.stats[source][1] < 0) {
                rowColors[row][1] = GameData.progressColors[2];
                StringBuffer buffer = new StringBuffer();
                rowLabels[row][1] = buffer.append(rowLabels[row][1]).append("(").append(((currentEntity.stats[source][1] > 0) ? "+" : "-")).append(Painter.formatValue(currentEntity.stats[source][1], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1])).append(")").toString();
            } else if (currentEntity.stats[source][1] > 0) {
                rowColors[row][1] = GameData.progressColors[1];
                StringBuffer buffer = new StringBuffer();
                rowLabels[row][1] = buffer.append(rowLabels[row][1]).append("(").append(((currentEntity.stats[source][1] > 0) ? "+" : "-")).append(Painter.formatValue(currentEntity.stats[source][1], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1])).append(")").toString();
            } else {
                rowColors[row][1] = GameData.progressColors[3];
            }
        } else {
            rowLabels[row][0] = labelNames[row];
            rowColors[row][0] = GameData.progressColors[0];
            rowLabels[row][1] = Painter.formatValue(currentEntity.stats[source][0], ColorTable.valueFormats[source][0], ColorTable.valueFormats[source][1]);
            if (currentEntity.stats[source][1] < 0) {
                rowColors[row][1] = GameData.progressColors[2];
            } else if (currentEntity.stats[source][1] > 0) {
                rowColors[row][1] = GameData.progressColors[1];
            } else {
                rowColors[row][1] = GameData.progressColors[3];
            }
        }
    }

    private void fillRangeRow(int row, int from, int to) {
        rowLabels[row][0] = labelNames[row];
        rowColors[row][0] = GameData.progressColors[0];
        // Shown as "min--max" from two stats; the colour comes from the first stat's modifier
        // only.
        rowLabels[row][1] = new StringBuffer().append(Painter.formatValue(currentEntity.stats[from][0], ColorTable.valueFormats[from][0], ColorTable.valueFormats[from][1])).append("--").append(Painter.formatValue(currentEntity.stats[to][0], ColorTable.valueFormats[to][0], ColorTable.valueFormats[to][1])).toString();
        if (currentEntity.stats[from][1] < 0) {
            rowColors[row][1] = GameData.progressColors[2];
        } else if (currentEntity.stats[from][1] > 0) {
            rowColors[row][1] = GameData.progressColors[1];
        } else {
            rowColors[row][1] = GameData.progressColors[3];
        }
    }

    public final void applyStatusNames() {
        // Labels are rebuilt before the four info strings are handed to the canvas.
        buildLabels();
        canvas.helpLines3 = new String[]{currentEntity.infoName, currentEntity.infoTitle, currentEntity.infoGroup, currentEntity.infoExtra};
    }

    Character currentEntity = null;

    public final byte getMaxColumnIndex() {
        byte max = 0;
        if (columns.length == 1) {
            max = (byte) columns[0].length;
        } else if (columns.length == 2) {
            if (columns[0].length > columns[1].length) {
                max = (byte) columns[0].length;
            } else {
                max = (byte) columns[1].length;
            }
        } else if (columns.length == 3) {
            if (columns[0].length > columns[1].length) {
                max = (byte) columns[0].length;
            } else {
                max = (byte) columns[1].length;
            }
            if (max < columns[2].length) {
                max = (byte) columns[2].length;
            }
        }
        // Returns the largest column length minus one. Lengths 3, 5 and 2 give 4. With zero or
        // more than three columns, max stays 0 and the result is -1.
        return (byte) (max - 1);
    }

    private void advanceLine() {
        if (currentLine == null) {
            if (chatQueues[0].size() > 0) {
                currentLine = ((Blit) chatQueues[0].elementAt(0)).text;
                count = GameData.defaultFont.stringWidth(currentLine);
                chatQueues[0].removeElementAt(0);
                scrollPos = 0;
            }
        } else if (scrollPos * 10 >= count + 240) {
            if (chatQueues[0].size() > 0) {
                currentLine = ((Blit) chatQueues[0].elementAt(0)).text;
                count = GameData.defaultFont.stringWidth(currentLine);
                chatQueues[0].removeElementAt(0);
                scrollPos = 0;
            } else {
                currentLine = null;
            }
        } else {
            ++scrollPos;
        }
    }

    private void initQueues() {
        for (int i = 0; i < 8; i++) {
            // Eight message queues start at their own capacities, and two chat queues start at 8.
            // All of them grow by one element at a time.
            messageQueues[i] = new Vector(capacities[i], 1);
        }
        for (int q = 0; q < 2; q++) {
            chatQueues[q] = new Vector(8, 1);
        }
    }

    /**
     * Collects the ids of the filled slots among 14, in slot order with gaps removed; the result
     * has length 0 when no slot is filled.
     */
    public final short[] getOtherSlotIds() {
        short[] slots = null;
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (infoDisplay.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (infoDisplay.slots[i2] != null) {
                slots[j] = infoDisplay.slots[i2].id;
                j = (byte) (j + 1);
            }
        }
        return slots;
    }

    public final short[] getSlotIds() {
        short[] slots = null;
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (currentEntity.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (currentEntity.slots[i2] != null) {
                slots[j] = currentEntity.slots[i2].id;
                j = (byte) (j + 1);
            }
        }
        return slots;
    }

    public final short[] collectAllIds() {
        short[] buffSkills = buffer.getIds((byte) 0);
        byte count = 0;
        for (byte i = 0; i < 14; i++) {
            if (currentEntity.slots[i] != null) {
                count = (byte) (count + 1);
            }
        }
        short[] slots = new short[count];
        byte j = 0;
        for (byte i2 = 0; i2 < 14; i2 = (byte) (i2 + 1)) {
            if (currentEntity.slots[i2] != null) {
                slots[j] = currentEntity.slots[i2].id;
                j = (byte) (j + 1);
            }
        }
        short[] ids = null;
        // Buff ids come first, then slot ids in slot order. Returns null when both are empty. When
        // only buff ids exist, the array from getIds is returned as is.
        if (buffSkills != null || j > 0) {
            if (buffSkills != null && j > 0) {
                ids = new short[buffSkills.length + j];
                System.arraycopy(buffSkills, 0, ids, 0, buffSkills.length);
                System.arraycopy(slots, 0, ids, buffSkills.length, j);
            } else if (buffSkills != null) {
                ids = buffSkills;
            } else if (j > 0) {
                ids = new short[j];
                System.arraycopy(slots, 0, ids, 0, j);
            }
        }
        return ids;
    }

    public final void setSingleId(byte kind, short id) {
        // Wraps the id in a one-element array and applies it to imageCache.
        short[] ids = new short[]{id};
        applyEffectLocal(kind, ids, true);
    }

    public final void applyEffect(byte kind, short[] ids, byte flag) {
        Effect3 effect = null;
        if (ids != null) {
            if (flag == 0) {
                effect = (Effect3) ResourceManager.load(ResourceManager.effectGroup, String.valueOf(ColorTable.effectIds[kind]), false);
            }
            effect.init(Painter.joinIds(ids), flag);
            removeEffectsOfType(flag);
            actions.addElement(effect);
        }
    }

    public final void removeEffectsOfType(byte type) {
        byte i = 0;
        // i is not advanced after a removal because the next element shifts into the same index.
        while (i < actions.size()) {
            Effect3 e = (Effect3) actions.elementAt(i);
            if (e.kind == type) {
                e.release();
                actions.removeElementAt(i);
            } else {
                ++i;
            }
        }
    }

    /**
     * At most one finished effect is dropped per call, then only the first effect of kind 0 is
     * applied to imageCache.
     */
    private void applyFirstEffect() {
        for (byte i = 0; i < actions.size(); i++) {
            Effect3 e = (Effect3) actions.elementAt(i);
            if (e.isDone()) {
                actions.removeElementAt(i);
                break;
            }
        }
        for (byte i = 0; i < actions.size(); i++) {
            Effect3 e = (Effect3) actions.elementAt(i);
            if (e.kind == 0) {
                imageCache = e.applyTo(imageCache);
                return;
            }
        }
    }

    public final void applyEffectLocal(byte kind, short[] ids, boolean global) {
        Effect3 effect = null;
        if (ids != null) {
            effect = (Effect3) ResourceManager.load(ResourceManager.effectGroup, String.valueOf(ColorTable.effectIds[kind]), false);
            // global writes into imageCache, otherwise into loadedImages. Null ids do nothing.
            if (global) {
                imageCache = effect.applyIds(Painter.joinIds(ids), imageCache);
            } else {
                loadedImages = effect.applyIds(Painter.joinIds(ids), loadedImages);
            }
        }
    }

    public final void applySingleEffect(int kind, int id) {
        Effect3 effect = null;
        effect = (Effect3) ResourceManager.load(ResourceManager.effectGroup, String.valueOf(ColorTable.effectIds[kind]), false);
        short[] ids = new short[]{(short) id};
        imageCache = effect.applyIds(Painter.joinIds(ids), imageCache);
    }

    private void applyMagicEffect(short[] ids) {
        // Effect group entry 6 updates the shared Skill.effectTable instead of a field of this
        // class.
        Skill.effectTable = ((Effect3) ResourceManager.load(ResourceManager.effectGroup, String.valueOf(6), false)).applyIds(Painter.joinIds(ids), Skill.effectTable);
    }

    public final void applyShortEffect(int id) {
        // Effect group entry 7 writes into pageCache.
        Effect3 effect = (Effect3) ResourceManager.load(ResourceManager.effectGroup, String.valueOf(7), false);
        short[] ids = new short[]{(short) id};
        pageCache = effect.applyIds(Painter.joinIds(ids), pageCache);
    }

    EntryTable entryTable;

    public final void buildDataSource() {
        entryTable = null;
        // The entry count is cast to byte. entryTable stays null when the entity has no entries.
        byte count = (byte) currentEntity.entries.size();
        if (count > 0) {
            int[][] sorted = new int[count][2];
            byte i = 0;
            for (Enumeration keys = currentEntity.entries.elements(); keys.hasMoreElements();) {
                EntryInfo ni = (EntryInfo) keys.nextElement();
                sorted[i][0] = ni.order;
                sorted[i][1] = ni.id;
                i = (byte) (i + 1);
            }
            // 按排序键做插入排序
            for (byte t = 1; t < count; t = (byte) (t + 1)) {
                int key = sorted[t][0];
                int temp = sorted[t][1];
                int i2 = t;
                do {
                    if (sorted[i2 - 1][0] <= key) {
                        break;
                    }
                    sorted[i2][0] = sorted[i2 - 1][0];
                    sorted[i2][1] = sorted[i2 - 1][1];
                    i2--;
                } while (i2 > 0);
                sorted[i2][0] = key;
                sorted[i2][1] = temp;
            }
            entryTable = new EntryTable();
            entryTable.allocate(count);
            // Equal keys stop the shift because of <=, so entries with the same order keep their
            // enumeration order (stable sort, ascending by order).
            for (byte i3 = 0; i3 < count; i3 = (byte) (i3 + 1)) {
                // Entries are keyed by the decimal string of their id, so each sorted id is looked
                // up again to get the full record.
                EntryInfo ni2 = (EntryInfo) currentEntity.entries.get(String.valueOf(sorted[i3][1]));
                entryTable.names[i3] = ni2.name;
                entryTable.marks[i3] = 0;
                // States above 1 are clamped to 1; 0 and 1 pass through unchanged.
                entryTable.states[i3] = ni2.state > 1 ? (byte) 1 : ni2.state;
                entryTable.values[i3] = ni2.value;
                entryTable.positions[i3][0] = (short) ni2.x;
                entryTable.positions[i3][1] = ni2.y;
                entryTable.ids[i3] = ni2.id;
            }
            entryTable.finish();
        }
    }

    public final void buildSelectionMenu() {
        if (actionFlag == 30) {
            byte b = canvas.screenId;
            if (b == 21) {
                byte index = -1;
                byte i = (byte) activeIds.size();
                clearArrays();
                // Two passes over activeIds put online units (state 1) first and all others after
                // them. Both passes skip the own player id. The arrays are sized to the full
                // count, and the slot left at t holds the closing entry.
                if (i > 1) {
                    allocArrays(i);
                    byte t = 0;
                    UnitView ti;
                    for (Enumeration keys = activeIds.elements(); keys.hasMoreElements();) {
                        ti = (UnitView) keys.nextElement();
                        if (ti.id != ((PlayerState) currentEntity).playerId && ti.state == 1) {
                            // index ends at the last online unit written, and only that row gets
                            // the marker image cut from the UI sheet.
                            index = t;
                            names[index] = ti.name;
                            ids2[index] = ti.level;
                            kinds[index] = ti.job;
                            flags[index] = ti.state;
                            ids[index] = ti.id;
                            t = (byte) (t + 1);
                        }
                    }
                    for (Enumeration keys2 = activeIds.elements(); keys2.hasMoreElements();) {
                        ti = (UnitView) keys2.nextElement();
                        if (ti.id != ((PlayerState) currentEntity).playerId && ti.state != 1) {
                            names[t] = ti.name;
                            ids2[t] = ti.level;
                            kinds[t] = ti.job;
                            flags[t] = ti.state;
                            ids[t] = ti.id;
                            t = (byte) (t + 1);
                        }
                    }
                    names[t] = new StringBuffer().append(Strings.get((byte)1, 1298)).append(hasBattle ? Strings.get((byte)1, 1299) : Strings.get((byte)1, 1624)).toString();
                    // -1 marks the closing entry: no level text and no job icon.
                    ids2[t] = -1;
                    kinds[t] = -1;
                    flags[t] = -1;
                }
                if (canvas.dialog == null) {
                    return;
                }
                if (names == null) {
                    return;
                }
                canvas.dialog.reset();
                ListPanel panel = (ListPanel) canvas.dialog.getChild((byte) 0);
                panel.clear();
                panel.setHeaders(new String[]{Strings.get((byte)1, 1300), Strings.get((byte)1, 1377)}, 7802127, 16762624);
                Image icon = null;
                try {
                    icon = Image.createImage("/ui/jobSmall.png");
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                Image[] jobIcons = new Image[4];
                for (int m = 0; m < jobIcons.length; m++) {
                    // The sheet holds four 11x11 job icons side by side; a kinds value of 0 to 3
                    // picks one, and -1 gives no icon.
                    jobIcons[m] = Image.createImage(icon, m * 11, 0, 11, 11, 0);
                }
                for (int index2 = 0; index2 < names.length; index2++) {
                    ListRow[] rows = new ListRow[panel.columnCount()];
                    String[] ss = {names[index2], ((ids2[index2] == -1) ? null : new StringBuffer().append(ids2[index2]).append("").toString())};
                    for (int n = 0; n < panel.columnCount(); n++) {
                        rows[n] = new ListRow();
                        Image j = (n != 0 || kinds[index2] == -1) ? null : jobIcons[kinds[index2]];
                        Image f = (n != 0 || index != index2) ? null : Image.createImage(GameData.uiSheet, 44, 0, 9, 7, 0);
                        rows[n].set(Painter.combineImages(j, f), new int[]{16762624}, (ss[n] == null) ? null : new String[]{ss[n]}, null, null, 16762624, null, n != 0);
                    }
                    panel.addRow(rows);
                }
                canvas.dialog.setView(panel.view);
                canvas.dialogMode = 2;
            }
        }
    }

    public final boolean sendBuyRequest() {
        // The state is switched to sending before the request goes out. Code 209 carries an empty
        // body.
        setState(MODE_SEND);
        writer.reset();
        return connection.send(209, writer.toBytes());
    }

    private void receiveItemList() {
        try {
            setState(MODE_WAIT);
            records.removeAllElements();
            // Fields are read in a fixed order that has to match what the server sends. loaded is
            // set only after the whole list was read; on an exception the items read so far stay
            // in records.
            short count = reader.readShort();
            for (int i = 0; i < count; i++) {
                ImageBank item = new ImageBank();
                item.id = reader.readId();
                item.type = reader.readByte();
                item.name = reader.readString();
                item.info = reader.readString();
                item.price = reader.readNumber();
                item.amount = reader.readNumber();
                records.addElement(item);
            }
            loaded = true;
            ready2 = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final boolean sendUseRequest(int shopId) {
        setState(MODE_SEND);
        writer.reset();
        // Code 210 carries only the int id.
        writer.writeInt(shopId);
        return connection.send(210, writer.toBytes());
    }

    private void receiveLogin() {
        setState(MODE_WAIT);
        byte success = reader.readByte();
        // A success byte of 1 is followed by two strings, any other value by one error string.
        if (success == 1) {
            hintText = reader.readString();
            labelText = reader.readString();
            // A DataSource is created from labelText only when the hint matches this text.
            if (hintText.equals(Strings.get((byte)1, 1302))) {
                audioSink = new DataSource(labelText, 16777215, (short) 230);
            }
        } else {
            queueText(reader.readString());
        }
    }

    public final void sendRegistration(String user, String data, String correct) {
        PacketReader reader = new PacketReader();
        reader.reset();
        // Field order is data, user, correct. The packet is queued under code 211 rather than sent
        // at once.
        reader.writeString(data);
        reader.writeString(user);
        reader.writeString(correct);
        Message2 obj = new Message2();
        obj.text = Strings.get((byte)1, 1303);
        obj.code = 211;
        queuePacket(211, reader.toBytes());
    }

    private void receiveLoginResult() {
        setState(MODE_WAIT);
        // The leading byte is read and discarded to reach the text.
        reader.readByte();
        Message2 obj = new Message2();
        obj.text = reader.readString();
        obj.code = 211;
        captionText = obj.text;
    }

    private void sendLogout() {
        queueText(Strings.get((byte)1, 1304));
        ready2 = true;
        // Tip 7 is shown once: flag 3 is set and saved under the player id, so later calls skip
        // it.
        if (!GameData.isFlagSet(3, ((PlayerState) currentEntity).stateFlags)) {
            showTip((byte) 7);
            GameData.setFlag(3, true);
            ResourceManager.saveFlags(((PlayerState) currentEntity).playerId, GameData.flagBits);
        }
    }

    Vector actions;
    Vector records;
    boolean loaded;
    String hintText;
    String labelText;
    String captionText;
    boolean ready2;
    boolean hasBattle;
}
