import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Decodes server packets from reader into game state and encodes requests through writer. The set
 * of active units is keyed by the decimal string of each unit id.
 */
public final class GameProtocol {
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    byte mode2 = 0;
    public Vector inbox = new Vector();
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public Slot[] slots = new Slot[38];
    public byte[] cellKinds;
    public byte level;
    public boolean dirty;
    byte attrFlags;
    public String[][] labels2;
    public int[][][] grid;
    public Bitmap[] sprites;
    public byte stage;
    public byte mapId;
    public int[] rowIds;
    public String[][] cells;
    byte lastAction;
    String[] headers;
    byte version;
    short lastShort;
    byte extra;
    String lastValue;
    public DataSource dataSource;
    public Vector groups;
    public Vector choices;
    byte flag;
    public Hashtable activeIds;
    Vector items;
    public String title2;
    public short titleTime;
    public Skill cursor;
    public byte mark;
    public byte lastIndex;
    public boolean ready;
    public byte actionFlag;
    public byte subState;
    public Vector messages;
    boolean hasBattle;

    public final void resetData() {
        this.stage = 0;
        this.mapId = 0;
        this.rowIds = null;
        this.cells = null;
        this.headers = null;
        // The request is only a hint, since the arrays were just released.
        System.gc();
    }

    private void readGrid() {
        this.setState(MODE_WAIT);
        this.version = this.reader.readByte();
        this.stage = this.reader.readByte();
        // A stage of zero or less leaves the previous rowIds, cells and headers untouched.
        if (this.stage > 0) {
            this.mapId = this.reader.readByte();
            this.lastAction = this.reader.readByte();
            byte by = this.reader.readByte();
            // Column headers are present only when this byte is 1. Otherwise headers is set to
            // null.
            if (by == 1) {
                this.headers = new String[this.lastAction];
                byte by2 = 0;
                while (by2 < this.lastAction) {
                    this.headers[by2] = this.reader.readString();
                    ++by2;
                }
            } else {
                this.headers = null;
            }
            this.rowIds = new int[this.stage];
            // Every row holds exactly lastAction cells, matching the header count.
            this.cells = new String[this.stage][this.lastAction];
            int n = 0;
            while (n < this.stage) {
                this.rowIds[n] = this.reader.readInt();
                byte by3 = 0;
                while (by3 < this.lastAction) {
                    this.cells[n][by3] = this.reader.readString();
                    ++by3;
                }
                ++n;
            }
        }
    }

    private void readExtraValue() {
        this.setState(MODE_WAIT);
        this.lastShort = this.reader.readShort();
        // All repeated bytes are consumed, but only the last survives in extra. A count of zero
        // leaves extra unchanged.
        byte by = this.reader.readByte();
        int n = 0;
        while (n < by) {
            this.extra = this.reader.readByte();
            ++n;
        }
    }

    private void readGameTime() {
        long l = this.reader.readLong();
        int n = this.reader.readInt();
        // The sign chooses the prefix and the magnitude is formatted: -250 gives the 1136 prefix
        // followed by 250. Zero takes the second branch.
        String string = n > 0 ? Strings.get((byte) 1, 1135) + Painter.format((long) n) : Strings.get((byte) 1, 1136) + Painter.format((long) -n);
        this.currentEntity.gameTime = l;
        // The open menu widget mirrors the new time only while actionFlag is 30 and hoverIndex is
        // 3.
        if (this.actionFlag == 30 && this.canvas.hoverIndex == 3) {
            ((Effect2)this.canvas.menu.getWidget((byte) 7)).value = this.currentEntity.gameTime;
        }
        if (GameData.isSlotEnabled((byte)1, (byte)5)) {
            Blit blit = new Blit();
            blit.type = 7;
            blit.text = "";
            // The history entry carries an int 0 followed by the text.
            blit.writeInt(0);
            blit.writeString(string);
            this.addHistory(blit);
        }
    }

    private void readExpUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        // A delta of zero falls to the second branch and shows 0.
        String string = n2 > 0 ? Strings.get((byte) 1, 1131) + Painter.format(n2, 1) : Strings.get((byte) 1, 1132) + Painter.format(-n2, 1);
        this.currentEntity.exp = n;
        this.sendChatText(string);
    }

    private void readAttackUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + Painter.format(n2, 0) : Strings.get((byte) 1, 1136) + Painter.format(-n2, 0);
        this.currentEntity.attack = n;
        this.sendChatText(string);
    }

    private void readDefenseUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        // The 1133 suffix follows the amount in both branches.
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + n2 + Strings.get((byte) 1, 1133) : Strings.get((byte) 1, 1136) + -n2 + Strings.get((byte) 1, 1133);
        this.currentEntity.defense = n;
        this.sendChatText(string);
    }

    private void readSpeedUpdate() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        String string = n2 > 0 ? Strings.get((byte) 1, 1135) + n2 + Strings.get((byte) 1, 1134) : Strings.get((byte) 1, 1136) + -n2 + Strings.get((byte) 1, 1134);
        this.currentEntity.speed = n;
        this.sendChatText(string);
    }

    private void readPlayerStats() {
        int n = this.reader.readInt();
        int n2 = this.reader.readInt();
        boolean bl = this.reader.readBoolean();
        if (!bl) {
            // In a partial update, stats are applied before slotIndex changes. In a full update
            // they are applied only after rank, x, mp, hp and counter have been read.
            this.currentEntity.applyStats(n2, this.currentEntity.stats, ((ClientState)this.currentEntity).baseStat);
        }
        this.currentEntity.slotIndex = n;
        if (bl) {
            ((PlayerState)this.currentEntity).rank = this.reader.readShort();
            this.currentEntity.x = this.reader.readInt();
            ((PlayerState)this.currentEntity).mp = this.reader.readInt();
            // A full update sets the maximum equal to the value just read, so mp and hp start out
            // full.
            this.currentEntity.maxMp = ((PlayerState)this.currentEntity).mp;
            this.currentEntity.hp = this.reader.readInt();
            this.currentEntity.maxHp = this.currentEntity.hp;
            // The unsigned 16-bit value is stored in a signed short, so counts above 32767 wrap
            // negative: 40000 is kept as -25536.
            this.currentEntity.counter = (short)this.reader.readUnsignedShort();
            this.currentEntity.applyStats(n2, this.currentEntity.stats, ((ClientState)this.currentEntity).baseStat);
            // The last argument is baseStat minus the span expEnd - expStart, cut to a short:
            // baseStat 500 with expStart 1000 and expEnd 1200 passes 300.
            this.queuePending((byte)-1, -1, ((PlayerState)this.currentEntity).rank, this.currentEntity.stats, (short)(((ClientState)this.currentEntity).baseStat - (this.currentEntity.expEnd - this.currentEntity.expStart)));
        }
    }

    private void readSlotTable() {
        // The table is replaced only when the lead byte is 0. Either way, dirty flag 10 is raised.
        if (this.reader.readByte() == 0) {
            this.setState(MODE_IDLE);
            this.setCellKinds(false);
            byte by = this.reader.readByte();
            byte by2 = 0;
            while (by2 < by) {
                byte by3 = this.reader.readByte();
                Slot slot = this.readCommand(by3, false);
                // Slot indices outside 0 to 37 are still parsed, which keeps the stream aligned,
                // and then dropped.
                if (by3 >= 0 && by3 < this.slots.length) {
                    this.slots[by3] = slot;
                }
                ++by2;
            }
            this.flushCategories(false);
        }
        this.setDirty((byte)10);
    }

    private void readLearnEntry() {
        ItemInfo2 itemInfo2;
        EntryInfo entryInfo;
        this.setState(MODE_WAIT);
        byte by = this.reader.readByte();
        // A positive result consumes one from counter. A result of 1 creates a new entry, and any
        // other positive result overwrites the count of the entry already stored under lastValue.
        if (by > 0) {
            --this.currentEntity.counter;
            if (by != 1) {
                ((EntryInfo)this.currentEntity.learned.get(this.lastValue)).count = by;
                return;
            }
            itemInfo2 = this.currentEntity.itemTable.lookup(this.lastValue);
            entryInfo = new EntryInfo();
            // lastValue must be a decimal short here, or parseShort throws NumberFormatException.
            entryInfo.id = Short.parseShort(this.lastValue);
            entryInfo.key = this.lastValue;
            // This flag byte exists on the wire only for newly learned entries.
            entryInfo.flag = this.reader.readByte();
            entryInfo.kind = itemInfo2.kind;
            entryInfo.title = itemInfo2.title;
            entryInfo.cost = (short)itemInfo2.cost;
            if (entryInfo.flag == 0) {
                this.buffer.add(entryInfo.id);
            }
            // The third entry with flag 0 opens menu 3, but only for rank 10 or lower.
            if (this.buffer.count() == 3 && ((PlayerState)this.currentEntity).rank <= 10) {
                this.openMenu((byte)3);
            }
            entryInfo.count = by;
            this.currentEntity.learned.put(entryInfo.key, entryInfo);
            // Learning the very first entry opens menu 1, under the same rank limit.
            if (this.currentEntity.learned.size() == 1 && ((PlayerState)this.currentEntity).rank <= 10) {
                this.openMenu((byte)1);
            }
        } else {
            this.queueText(Strings.get((byte) 1, 1137));
        }
    }

    public final void openMenu(byte by) {
        String[] stringArray;
        // by indexes a nine-entry table, so only 0 to 8 are valid.
        this.addMessage(by, (stringArray = new String[]{Strings.get((byte) 1, 1138), Strings.get((byte) 1, 1139), Strings.get((byte) 1, 1140), Strings.get((byte) 1, 1141), Strings.get((byte) 1, 1142), Strings.get((byte) 1, 1143), Strings.get((byte) 1, 1144), Strings.get((byte) 1, 1145), Strings.get((byte) 1, 1146)})[by]);
    }

    public final void addMessage(int type, String text) {
        Message2 message2 = new Message2();
        message2.text = text;
        message2.type = 4;
        message2.param = type;
        this.inbox.addElement(message2);
        // Every message also replaces the shared dataSource with its own text.
        this.dataSource = new DataSource(text, 16777215, (short)210);
    }

    public final void addInfoLine(String text, int color) {
        // groups and choices are parallel: index i in both describes the same line, so they must
        // always grow together.
        this.groups.addElement(text);
        this.choices.addElement(new Integer(color));
    }

    private void raiseFlag() {
        this.flag = 1;
    }

    public final boolean sendTypedRequest(byte by) {
        this.writer.clear();
        this.writer.write(by);
        this.writer.write(Painter.currentStamp());
        this.writer.write(this.currentEntity.sessionId);
        // Sending clears the flag that raiseFlag sets to 1.
        this.flag = 0;
        return this.connection.send(262, this.writer.toArray());
    }

    // Builds the detail lines (text and color) for the item named by lastValue.
    private void readItemDetails() {
        // Every field below is read in wire order whether or not it is displayed. Skipping a read
        // would shift every later field.
        byte mode = this.reader.readByte();
        ItemInfo2 itemInfo2;
        byte requiredCount;
        if ((itemInfo2 = (ItemInfo2)this.currentEntity.itemTable.entries.get(this.lastValue)) != null) {
            if (itemInfo2.prerequisites != null) {
                requiredCount = (byte)itemInfo2.prerequisites.size();
            } else {
                requiredCount = 0;
            }
        } else {
            requiredCount = 0;
        }
        this.groups.removeAllElements();
        this.choices.removeAllElements();
        this.addInfoLine(this.reader.readString(), GameData.textColors[0]);
        this.addInfoLine(Strings.get((byte) 1, 1314) + this.reader.readByte(), GameData.textColors[4]);
        if (itemInfo2 != null) {
            this.addInfoLine(Strings.get((byte) 1, 1315) + itemInfo2.cost, GameData.textColors[4]);
            EntryInfo entryInfo = (EntryInfo)this.currentEntity.learned.get(itemInfo2.key);
            if (entryInfo == null) {
                if (((PlayerState)this.currentEntity).rank < itemInfo2.minRank) {
                    this.addInfoLine(Strings.get((byte) 1, 1396) + itemInfo2.minRank, GameData.textColors[1]);
                } else {
                    this.addInfoLine(Strings.get((byte) 1, 1316) + itemInfo2.minRank, GameData.textColors[0]);
                }
            }
        } else {
            EntryInfo entryInfo = (EntryInfo)this.currentEntity.learned.get(this.lastValue);
            if (entryInfo != null) {
                // Only the low 8 bits of the stored cost are shown, as 0 to 255.
                this.addInfoLine(Strings.get((byte) 1, 1315) + (entryInfo.cost & 0xff), GameData.textColors[4]);
            }
        }
        if (requiredCount > 0) {
            for (byte b = 0; b < requiredCount; b++) {
                int color;
                if (this.currentEntity.learned.get(((ItemInfo2)itemInfo2.prerequisites.elementAt(b)).key) != null) {
                    color = GameData.textColors[0];
                } else {
                    color = GameData.textColors[1];
                }
                this.addInfoLine(Strings.get((byte) 1, 1317) + ((ItemInfo2)itemInfo2.prerequisites.elementAt(b)).title, color);
            }
        }
        byte typeCount = this.reader.readByte();
        if (typeCount > 0) {
            String typeText = "";
            byte[] types = new byte[typeCount];
            for (byte b = 0; b < typeCount; b++) {
                types[b] = this.reader.readByte();
                // Type codes outside typeNames are still consumed but add no text.
                if (types[b] >= 0 && types[b] < DataTables.typeNames.length) {
                    typeText = typeText + " " + DataTables.typeNames[types[b]];
                }
            }
            this.addInfoLine(Strings.get((byte) 1, 1318) + typeText, GameData.textColors[0]);
        }
        int[] values = new int[4];
        // Masking reads this byte as unsigned, so 0xC8 shows as 200 rather than -56. The next byte
        // stays signed.
        values[0] = this.reader.readByte() & 0xff;
        values[1] = this.reader.readByte();
        // Integer division drops the last digit: a raw 125 shows as 12.
        values[2] = this.reader.readShort() / 10;
        short first = this.reader.readShort();
        short second = this.reader.readShort();
        String line;
        if (first > 0 && second > 0) {
            line = first + Strings.get((byte) 1, 1321) + "          " + second + Strings.get((byte) 1, 1322);
        } else if (first > 0) {
            line = first + Strings.get((byte) 1, 1321);
        } else {
            line = second + Strings.get((byte) 1, 1322);
        }
        // A nonzero mode replaces the current-level lines with a single notice. The values above
        // are read anyway.
        if (mode == 0) {
            if (!line.equals("") && values[0] > 0) {
                this.addInfoLine(line + "          " + values[0] + Strings.get((byte) 1, 1752), GameData.textColors[0]);
            } else if (!line.equals("")) {
                this.addInfoLine(line, GameData.textColors[0]);
            } else if (values[0] > 0) {
                this.addInfoLine(values[0] + Strings.get((byte) 1, 1752), GameData.textColors[0]);
            }
            this.addInfoLine((values[1] > 0 ? TextFormat.formatValue(values[1], 1) + Strings.get((byte) 1, 1323) : Strings.get((byte) 1, 1324))
                    + (values[2] > 0 ? "          " + values[2] + Strings.get((byte) 1, 1325) : ""), GameData.textColors[0]);
        } else {
            this.addInfoLine(Strings.get((byte) 1, 1319), GameData.textColors[2]);
        }
        byte lineCount = this.reader.readByte();
        if (lineCount > 0) {
            this.addInfoLine(Strings.get((byte) 1, 1326), GameData.textColors[0]);
            for (int i = 0; i < lineCount; i++) {
                this.addInfoLine(this.reader.readString(), GameData.textColors[3]);
            }
        }
        // A negative next level means the whole next-level block is absent from the stream.
        byte nextLevel = this.reader.readByte();
        if (nextLevel >= 0) {
            this.addInfoLine(Strings.get((byte) 1, 1320) + nextLevel, GameData.textColors[4]);
            if (itemInfo2 != null) {
                EntryInfo entryInfo = (EntryInfo)this.currentEntity.learned.get(itemInfo2.key);
                if (entryInfo != null) {
                    int color;
                    // The rank needed for the next level grows by two per learned count: minRank 5
                    // with count 3 needs rank 11.
                    if (((PlayerState)this.currentEntity).rank < itemInfo2.minRank + (entryInfo.count << 1)) {
                        color = GameData.textColors[1];
                    } else {
                        color = GameData.textColors[0];
                    }
                    this.addInfoLine(Strings.get((byte) 1, 1396) + (itemInfo2.minRank + (entryInfo.count << 1)), color);
                } else {
                    int color;
                    if (((PlayerState)this.currentEntity).rank < itemInfo2.minRank) {
                        color = GameData.textColors[1];
                    } else {
                        color = GameData.textColors[0];
                    }
                    this.addInfoLine(Strings.get((byte) 1, 1396) + itemInfo2.minRank, color);
                }
            } else {
                // With no item table entry, the required rank shown is simply the current rank
                // plus one.
                int color = GameData.textColors[0];
                this.addInfoLine(Strings.get((byte) 1, 1396) + (((PlayerState)this.currentEntity).rank + 1), color);
            }
            values[0] = this.reader.readByte() & 0xff;
            values[1] = this.reader.readByte();
            values[2] = this.reader.readShort() / 10;
            short nextFirst = this.reader.readShort();
            short nextSecond = this.reader.readShort();
            String nextLine;
            if (nextFirst > 0 && nextSecond > 0) {
                values[3] = nextFirst;
                nextLine = nextFirst + Strings.get((byte) 1, 1321) + "          " + nextSecond + Strings.get((byte) 1, 1322);
            } else if (nextFirst > 0) {
                values[3] = nextFirst;
                nextLine = nextFirst + Strings.get((byte) 1, 1321);
            } else {
                values[3] = nextSecond;
                nextLine = nextSecond + Strings.get((byte) 1, 1322);
            }
            // values[3] holds whichever next-level amount chose the line. The block is shown only
            // when it is positive.
            if (values[3] > 0) {
                if (!nextLine.equals("") && values[0] > 0) {
                    this.addInfoLine(nextLine + "          " + values[0] + Strings.get((byte) 1, 1752), GameData.textColors[0]);
                } else if (!nextLine.equals("")) {
                    this.addInfoLine(nextLine, GameData.textColors[0]);
                } else if (values[0] > 0) {
                    this.addInfoLine(values[0] + Strings.get((byte) 1, 1752), GameData.textColors[0]);
                }
                this.addInfoLine((values[1] > 0 ? TextFormat.formatValue(values[1], 1) + Strings.get((byte) 1, 1323) : Strings.get((byte) 1, 1324))
                        + (values[2] > 0 ? "          " + values[2] + Strings.get((byte) 1, 1325) : ""), 16777215);
            }
            byte nextLineCount = this.reader.readByte();
            if (nextLineCount > 0) {
                this.addInfoLine(Strings.get((byte) 1, 1326), GameData.textColors[0]);
                for (int i = 0; i < nextLineCount; i++) {
                    this.addInfoLine(this.reader.readString(), GameData.textColors[3]);
                }
            }
        }
        // Detail lines go into the parallel groups and choices vectors, which are cleared first,
        // so each call replaces the previous list.
        this.ready = true;
        // The index is cut to a byte, so more than 128 lines would wrap.
        this.lastIndex = (byte)(this.groups.size() - 1);
    }

    private void readItemDetailsReply() {
        this.setState(MODE_IDLE);
        byte by = this.reader.readByte();
        if (by == 1) {
            this.readItemDetails();
            return;
        }
        this.queueText(Strings.get((byte) 1, 1147));
    }

    private void readMessageLine() {
        byte by = this.reader.readByte();
        // Flag 1 carries a name and an int and becomes a type 58 message. Any other value carries
        // plain text only.
        if (by == 1) {
            Message2 message2 = new Message2();
            message2.text = this.reader.readString() + Strings.get((byte) 1, 1148);
            message2.type = 58;
            message2.param = this.reader.readInt();
            this.messages.addElement(message2);
        } else {
            this.queueText(this.reader.readString());
        }
    }

    private void readPlayerList() {
        // Units are added or replaced by id, which is the string form of level. Units not in this
        // list are kept.
        this.hasBattle = this.reader.readBoolean();
        byte by = this.reader.readByte();
        UnitView unitView = null;
        int n = 0;
        while (n < by) {
            unitView = new UnitView(this.currentEntity.resources);
            unitView.level = this.reader.readInt();
            unitView.hpCurrent = this.reader.readInt();
            unitView.hpMax = this.reader.readInt();
            unitView.mpCurrent = this.reader.readInt();
            unitView.mpMax = this.reader.readInt();
            unitView.shownValue = this.reader.readShort();
            short n2 = this.reader.readShort();
            unitView.hasIcon = this.reader.readByte();
            unitView.iconIndex = this.reader.readByte();
            unitView.flags = this.reader.readByte();
            unitView.label = this.reader.readString();
            // An icon of -1 selects the table default, and only when hasDefaultIcon confirms both
            // indices are in range. Otherwise the unit keeps its current slot.
            if (n2 == -1) {
                if (hasDefaultIcon(unitView)) {
                    unitView.setSlot(DataTables.defaultIcons[unitView.iconIndex][unitView.flags][0], 0);
                }
            } else {
                unitView.setSlot(n2, 0);
            }
            this.activeIds.put(String.valueOf(unitView.level), unitView);
            ++n;
        }
        this.buildSelectionMenu();
    }

    private void readPlayerUpdates() {
        byte by = this.reader.readByte();
        int n = 0;
        while (n < by) {
            // All six fields are read even for unknown ids, so later records stay aligned.
            int n2 = this.reader.readInt();
            int n3 = this.reader.readInt();
            int n4 = this.reader.readInt();
            int n5 = this.reader.readInt();
            int n6 = this.reader.readInt();
            short n7 = this.reader.readShort();
            UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n2));
            if (unitView != null) {
                unitView.hpCurrent = n3;
                unitView.hpMax = n4;
                unitView.mpCurrent = n5;
                unitView.mpMax = n6;
                unitView.shownValue = n7;
            }
            ++n;
        }
    }

    private void readNotice() {
        String string = this.reader.readString();
        string = Strings.get((byte) 1, 1149) + string + Strings.get((byte) 1, 1150);
        this.queueText(string);
    }

    private void readActiveSelect() {
        this.setState(MODE_IDLE);
        Enumeration enumeration = this.activeIds.elements();
        while (enumeration.hasMoreElements()) {
            UnitView unitView = (UnitView)enumeration.nextElement();
            // Every unit's mark is cleared first, so at most one unit ends up marked.
            unitView.hasIcon = 0;
        }
        int n = this.reader.readInt();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            unitView.hasIcon = 1;
        }
        this.buildSelectionMenu();
    }

    private void readRemove() {
        this.setState(MODE_IDLE);
        int n = this.reader.readByte();
        int n2 = this.reader.readInt();
        String string = String.valueOf(n2);
        UnitView unitView = (UnitView)this.activeIds.get(string);
        String string2 = null;
        // An unknown id produces no text and no menu rebuild.
        if (unitView != null) {
            string2 = unitView.label;
            // Reason 1 picks text 1151. Any other value picks 1152.
            if (n == 1) {
                this.queueText(string2 + Strings.get((byte) 1, 1151));
            } else {
                this.queueText(string2 + Strings.get((byte) 1, 1152));
            }
            // Removing this player clears the whole set, as does leaving only one unit behind.
            if (n2 == ((PlayerState)this.currentEntity).selfId) {
                this.activeIds.clear();
            } else {
                this.activeIds.remove(String.valueOf(n2));
                if (this.activeIds.size() == 1) {
                    this.activeIds.clear();
                }
            }
            this.buildSelectionMenu();
        }
    }

    private void clearAll() {
        this.setState(MODE_IDLE);
        this.activeIds.clear();
        this.buildSelectionMenu();
        this.queueText(Strings.get((byte) 1, 1153));
    }

    private void readNamedEntry() {
        String string = this.reader.readString();
        int n = this.reader.readInt();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            this.queueText(Strings.get((byte) 1, 1154) + " " + string + " " + unitView.label + Strings.get((byte) 1, 1155));
        }
    }

    private void readUpdateSkill() {
        int n = this.reader.readInt();
        short n2 = this.reader.readShort();
        UnitView unitView = (UnitView)this.activeIds.get(String.valueOf(n));
        if (unitView != null) {
            if (n2 == -1) {
                if (hasDefaultIcon(unitView)) {
                    unitView.setSlot(DataTables.defaultIcons[unitView.iconIndex][unitView.flags][0], 0);
                }
            } else {
                unitView.setSlot(n2, 0);
            }
        }
    }

    private static boolean hasDefaultIcon(UnitView unitView) {
        // Each index is bounds-checked before it is used, so a malformed icon pair cannot index
        // past the table.
        return unitView.iconIndex >= 0 && unitView.iconIndex < DataTables.defaultIcons.length
                && unitView.flags >= 0 && unitView.flags < DataTables.defaultIcons[unitView.iconIndex].length
                && DataTables.defaultIcons[unitView.iconIndex][unitView.flags].length > 0;
    }

    private void readInventory() {
        int n = this.reader.readInt();
        Equipment equipment = this.readNode(false);
        // The id is registered before the equipment is queued.
        this.setSingleId(equipment.rank, equipment.sortKey);
        this.items.addElement(equipment);
        Message2 message2 = new Message2();
        message2.text = Strings.get((byte) 1, 1156);
        message2.type = 72;
        message2.param = n;
        this.messages.addElement(message2);
    }

    public final boolean sendBoolRequest(int n, boolean bl) {
        this.writer.clear();
        this.writer.write(n);
        this.writer.write(bl);
        return this.connection.send(72, this.writer.toArray());
    }

    private void readTitle() {
        int n = this.reader.readInt();
        String string = this.reader.readString();
        short s = this.reader.readShort();
        this.title2 = string;
        this.titleTime = s;
        Message2 message2 = new Message2();
        message2.text = string + Strings.get((byte) 1, 1157);
        message2.type = 201;
        message2.param = n;
        this.messages.addElement(message2);
    }
}
