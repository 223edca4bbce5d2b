import java.util.Vector;

/**
 * Decodes server packets from a sequential PacketReader. Each handler must read every field in the
 * exact order and number the packet carries, or every later field is misread.
 */
public final class GameProtocol {
    public final GameMIDlet midlet;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    static int counter;
    String statusText = "";
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public byte phase2 = 0;
    public static byte STATE_PASSIVE = 0;
    public static byte STATE_WALK = 1;
    public byte phase3 = 0;
    public PacketReader reader = new PacketReader();
    public int currentId2;
    public boolean dirty;
    public short activeSlot;
    public int[] values;
    String[] itemNames;
    public DataSource audioSink;
    public boolean hasPendingAction;
    public short[][] specialSkills;
    public int[][][] grid;
    private String label;
    public Bitmap[] sprites;
    public Monster[] itemSlots;
    public GameMap map;
    public Panel[] panels;
    public long elapsedTime2;
    public byte subState;
    Vector pendingEvents;
    public Vector history;
    public int currentId;
    public byte historyIndex;
    public String[][] lines;
    public String cardNumber;
    public String[] labels8;
    public String lastText;
    public int[][] valueLists;
    public byte[] counts2;
    public byte respondingTo;

    // Splits the received text into pages of maxRows lines each.
    private void parseTextPages() {
        byte maxRows = UiConfig.maxVisibleRows;
        int row = 0;

        int idx = 0;
        setState(MODE_WAIT);
        // Only status 0 carries text; any other status leaves lines unchanged.
        if (reader.readByte() == 0) {
            // The string, id and bytes are read in packet order before any wrapping is done.
            String text = applyTemplate(reader.readString());
            applyObjectUpdate(reader.readInt(), readBytes());

            String[] lines = Painter.wrapText(text, 210, UiConfig.defaultFont);
            // Page count rounds up. With maxRows 5, 12 lines give 3 pages and 10 give 2, while
            // zero lines still give one blank page.
            if (lines.length <= maxRows) {
                this.lines = new String[1][maxRows];
            } else if (lines.length % maxRows == 0) {
                this.lines = new String[lines.length / maxRows][maxRows];
            } else {
                this.lines = new String[lines.length / maxRows + 1][maxRows];
            }
            String label = "";
            // Every slot starts as an empty string, so unfilled rows of the last page are never
            // null.
            for (int i = 0; i < this.lines.length; i++) {
                for (int j = 0; j < this.lines[i].length; j++) {
                    this.lines[i][j] = label;
                }
            }
            for (int i = 0; i < lines.length; ++i) {
                if (idx > 0 && idx % maxRows == 0) {
                    ++row;
                }
                this.lines[row][idx % maxRows] = lines[i];
                ++idx;
            }
        }
    }


    private final void applyObjectUpdate(int targetId, byte[] data) {
        // -1 means no target: no object and no pending event is touched.
        if (targetId == -1) return;
        String keyValue = String.valueOf(targetId);

        // Face assets take precedence; an actor with the same id is updated only when no face
        // entry exists.
        FaceAssets faceRef = (FaceAssets) world.faceAssets.get(keyValue);
        if (faceRef == null) {
            Actor actorRef = (Actor) world.actors.get(keyValue);
            if (actorRef != null) {
                actorRef.applyBytes(data);
            }
        } else {
            faceRef.applyBytes(data);
        }

        PendingEvent event = null;
        // Only the first pending event with this id is updated.
        for (byte i = 0; i < pendingEvents.size(); i++) {
            PendingEvent pe = (PendingEvent) pendingEvents.elementAt(i);
            if (pe.id == targetId) {
                event = pe;
                break;
            }
        }
        if (event != null) {
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    // Codes 6–39 and above 40 set the text to a bracketed color name when the code
                    // indexes colorNames. A later code overwrites an earlier one, and codes 0–5 or
                    // negative change nothing here.
                    if (data[i] > 5 && data[i] < 40) {
                        if (data[i] < ColorTable.colorNames.length) {
                            event.text = new StringBuffer().append("[").append(ColorTable.colorNames[data[i]]).append("]").toString();
                        }
                    } else if (data[i] == 40) {
                        event.status = 5;
                    } else if (data[i] > 40) {
                        if (data[i] < ColorTable.colorNames.length) {
                            event.text = new StringBuffer().append("[").append(ColorTable.colorNames[data[i]]).append("]").toString();
                        }
                    }
                }
                // The first byte becomes the status when it is 2 or less, negatives included;
                // otherwise the status ends as -1.
                event.status = -1;
                if (data.length > 0 && data[0] <= 2) {
                    event.status = data[0];
                }
            } else {
                // Null data resets the event to status -1 and empty text.
                event.status = -1;
                event.text = "";
            }
        }
    }

    private void applyObjectUpdates() {
        byte size = reader.readByte();
        for (byte i = 0; i < size; ++i) {
            applyObjectUpdate(reader.readInt(), readBytes());
        }
    }

    private void handleItemAdded() {
        setState(MODE_WAIT);
        if (reader.readByte() == 0) {
            TimeTracker item = readItemRecord();
            audio.add(item);
            queueText(new StringBuffer().append(Strings.getString((byte) 1, 1017)).append(item.title).append(Strings.getString((byte) 1, 1612)).toString());
            requestState((byte) 10);
            refreshDisplay();
        } else {
            queueText(Strings.getString((byte) 1, 1018));
        }
    }

    private void readDescriptions() {
        String text;

        byte size = reader.readByte();
        if (size > 0) {
            for (byte i = 0; i < size; i++) {
                // The string and count are read while building the text, then the byte for
                // queueMessage, matching packet order.
                text = new StringBuffer().append(Strings.getString((byte) 1, 1161)).append(" ").append(reader.readString()).append(" x ").append(reader.readShort()).toString();
                queueMessage(text, reader.readByte());
            }
        }

        // The second count is read even when the first was zero or negative.
        size = reader.readByte();

        for (byte i = 0; i < size; i++) {
            readItemEntry();
        }
    }

    private void applyFlagUpdates() {
        int val;

        // Fields follow in the order the bits are tested below, not in bit order.
        byte flags = reader.readByte();
        if ((flags & 1) > 0) {
            currentEntity.clock = reader.readValue();
        }
        if ((flags & ~0x7f) > 0) {
            currentEntity.flags = reader.readInt();
        }
        if ((flags & 0x20) > 0) {
            currentEntity.mode = reader.readInt();
        }
        if ((flags & 0x40) > 0) {
            currentEntity.state = reader.readInt();
        }
        if ((flags & 2) > 0) {
            readDescriptions();
        }
        if ((flags & 4) > 0) {
            val = reader.readInt();
            // When bit 8 is also set, the delta comes from its own short later in the packet, so
            // this difference is not applied. lastTime takes the new value either way; from 100 to
            // 130 the delta would be 30.
            if ((flags & 8) <= 0) {
                currentEntity.applyDelta(val - currentEntity.lastTime, currentEntity.duration, ((ClientState) currentEntity).serverTime);
            }
            currentEntity.lastTime = val;
        }
        // Bit 8 requires currentEntity to be both a PlayerState and a ClientState, or the casts
        // throw.
        if ((flags & 8) > 0) {
            ((PlayerState) currentEntity).targetId = reader.readShort();
            currentEntity.exp = reader.readInt();
            ((PlayerState) currentEntity).displayHp = reader.readInt();
            // hp and mp take the displayed values directly.
            currentEntity.hp = ((PlayerState) currentEntity).displayHp;
            currentEntity.displayMp = reader.readInt();
            currentEntity.mp = currentEntity.displayMp;
            // Read as unsigned but stored in a short, so values above 32767 become negative.
            currentEntity.speed = (short) reader.readUnsignedShort();
            currentEntity.applyDelta((int) reader.readShort(), currentEntity.duration, ((ClientState) currentEntity).serverTime);
            startSlot((byte) -1, -1, ((PlayerState) currentEntity).targetId, currentEntity.duration, (short) (((ClientState) currentEntity).serverTime - (currentEntity.startTime - currentEntity.baseTime)));
        }
    }

    private void handleCurrentIdChange() {
        setState(MODE_WAIT);
        byte result = reader.readByte();
        if (result == 0) {
            String key = String.valueOf(currentId);
            TimeTracker item = (TimeTracker) audio.timers.get(key);

            if (item != null) {
                // The title is looked up before removeItemById deletes the entry.
                queueText(new StringBuffer().append(Strings.getString((byte) 1, 1020)).append(item.title).toString());
            }

            removeItemById(currentId);

            int inner = reader.readInt();
            if (inner > 0) {
                history.removeElementAt(historyIndex);
                sendToggleSelect(currentId2, inner);
                currentId = inner;

                ListItem entry = new ListItem();
                entry.code = -3;
                history.addElement(entry);

                // historyIndex now points at the marker just appended in place of the removed
                // entry.
                historyIndex = (byte) (history.size() - 1);
                hasPendingAction = false;
            } else {
                hasPendingAction = true;
                sendSelectIndex2(currentId2);
            }
            // The success path returns after this byte, so only failure results reach
            // requestState(17).
            pairBuffer[0] = reader.readByte();
            return;
        } else if (result == -1) {
            queueText(Strings.getString((byte) 1, 1021));
        } else if (result == -2) {
            queueText(new StringBuffer().append(Strings.getString((byte) 1, 1022)).append(reader.readByte()).append(Strings.getString((byte) 1, 1023)).toString());
        }
        requestState((byte) 17);
    }

    private void applyTableUpdates() {
        byte size = reader.readByte();
        for (int i = size; i > 0; --i) {
            // All three bytes are read for every record, even when a1 is 0 and a3 goes unused, so
            // the next record starts in the right place.
            byte a1 = reader.readByte();
            byte a2 = reader.readByte();
            byte a3 = reader.readByte();
            if (a1 == 0) {
                buffer.setPair(a1, a2);
            } else {
                buffer.setTriple(a1, a2, a3);
            }
        }
    }

    public final void removeItemById(int id) {
        String keyValue = String.valueOf(id);
        TimeTracker removed = (TimeTracker) audio.timers.get(keyValue);
        removed = null;
        // Removal is by key, and the display refreshes even when no entry existed.
        audio.remove(keyValue);
        refreshDisplay();
    }

    private void setModeFromServer() {
        setState(MODE_WAIT);
        byte status = reader.readByte();
        if (status == 1) {
            // Status 1 means passive and 0 means walk; any other value leaves phase2 unchanged.
            phase2 = STATE_PASSIVE;
        } else if (status == 0) {
            this.phase2 = STATE_WALK;
        }
    }

    private void readPayloadTables() {
        byte size = reader.readByte();

        Vector vInt = new Vector();
        Vector vIntArr = new Vector();
        Vector vStringShort = new Vector();
        Vector vStringArr = new Vector();

        int totalItem = 0;
        int totalItemCount = 0;

        for (int idx = 0; idx < size; idx++) {
            byte type = reader.readByte();
            if (type == 0) {
                int value = reader.readInt();
                // Each scalar type adds one labelled row with its value in slot 0; the other nine
                // slots stay 0.
                vInt.addElement(Strings.getString((byte) 1, 1255));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 1) {
                short v = reader.readShort();
                vInt.addElement(Strings.getString((byte) 1, 1257));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 2) {
                int value = reader.readInt();
                vInt.addElement(Strings.getString((byte) 1, 1256));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 3) {
                int value = reader.readInt();
                vInt.addElement(Strings.getString((byte) 1, 1259));
                int[] arr = new int[10];
                arr[0] = value;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 4) {
                short v = reader.readShort();
                vInt.addElement(Strings.getString((byte) 1, 1260));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 5) {
                byte featType = reader.readByte();
                // An empty or negative group ends parsing at once, so labels8, valueLists and
                // counts2 keep their earlier contents.
                if (featType <= 0) return;
                Vector[] tempVectorArr = new Vector[7];
                for (byte i = 0; i < 7; i++) {
                    tempVectorArr[i] = new Vector();
                }
                int[] tempArr = null;
                Equipment[] equipmentArr = new Equipment[featType];
                for (byte i = 0; i < featType; i++) {
                    tempArr = new int[10];
                    // Row layout: 0 rank, 1 price, 2 sortKey, 3 weight, 4 tier, 5 leading byte, 6
                    // equipped, 7 level, 8 usable, 9 locked.
                    tempArr[5] = reader.readByte();
                    equipmentArr[i] = readNode(false);
                    tempArr[9] = equipmentArr[i].locked ? 1 : 0;
                    tempArr[0] = equipmentArr[i].rank;
                    tempArr[1] = equipmentArr[i].price;

                    String fName = equipmentArr[i].name;
                    tempArr[2] = equipmentArr[i].sortKey;
                    tempArr[4] = equipmentArr[i].tier;
                    tempArr[7] = equipmentArr[i].level;
                    tempArr[8] = equipmentArr[i].usable ? 1 : 0;
                    tempArr[6] = equipmentArr[i].equipped ? 1 : 0;
                    tempArr[3] = equipmentArr[i].weight;

                    // A nonzero rank clears the tier slot.
                    if (tempArr[0] != 0) {
                        tempArr[4] = 0;
                    }

                    // Sort keys are grouped by rank 0–6. Rows with other ranks are still listed
                    // but feed no effect.
                    if (tempArr[0] >= 0 && tempArr[0] < tempVectorArr.length) {
                        tempVectorArr[tempArr[0]].addElement(String.valueOf(tempArr[2]));
                    }
                    vStringShort.addElement(fName);
                    vStringArr.addElement(tempArr);
                    totalItemCount += 1;
                }
                // A type 5, 6 or 7 group uses up one unit of the outer size per row it holds,
                // counting the loop's own increment. For size 4 with a group of 3 rows, one entry
                // is left after the group.
                idx += featType - 1;

                for (byte i = 0; i < 7; i++) {
                    int vSize = tempVectorArr[i].size();
                    if (vSize > 0) {
                        short[] sarr = new short[vSize];
                        for (byte j = 0; j < vSize; j++) {
                            // Keys pass through String and back, so a sortKey outside short range
                            // throws here.
                            sarr[j] = Short.parseShort((String) tempVectorArr[i].elementAt(j));
                        }
                        applyEffectLocal(i, sarr, true);
                    }
                }
            } else if (type == 6) {
                byte featType = reader.readByte();
                if (featType <= 0) return;
                for (byte i = 0; i < featType; i++) {
                    int[] arr2 = new int[10];
                    arr2[5] = reader.readByte();
                    // Type 6 rows carry rank -2 and type 7 rows carry -1, which sets them apart
                    // from equipment rows.
                    arr2[0] = -2;
                    arr2[1] = reader.readInt();
                    String fName = reader.readString();
                    vStringShort.addElement(fName);
                    vStringArr.addElement(arr2);
                    totalItemCount++;
                }
                idx += featType - 1;
            } else if (type == 7) {
                byte featType = reader.readByte();
                if (featType <= 0) {
                    return;
                }
                for (byte i = 0; i < featType; i++) {
                    int[] arr2 = new int[10];
                    arr2[5] = reader.readByte();
                    arr2[0] = -1;
                    arr2[1] = reader.readInt();
                    arr2[3] = reader.readByte();
                    String fName = reader.readString();
                    arr2[2] = reader.readShort();
                    vStringShort.addElement(fName);
                    vStringArr.addElement(arr2);
                    totalItemCount++;
                }
                idx += featType - 1;
            } else if (type == 8) {
                lastText = reader.readString();
                vInt.addElement(Strings.getString((byte) 1, 1294));
                vIntArr.addElement(new int[10]);
                totalItem++;
            } else if (type == 9) {
                int v = reader.readInt();
                vInt.addElement(Strings.getString((byte) 1, 1250));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 10) {
                short v = reader.readShort();
                vInt.addElement(Strings.getString((byte) 1, 1024));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            } else if (type == 13) {
                short v = reader.readShort();
                vInt.addElement(Strings.getString((byte) 1, 1025));
                int[] arr = new int[10];
                arr[0] = v;
                vIntArr.addElement(arr);
                totalItem++;
            }
        }


        // Scalar rows come first, then group rows, matching the two counts in counts2.
        int totalAll = vInt.size() + vStringShort.size();
        labels8 = new String[totalAll];
        valueLists = new int[totalAll][];


        int cur = 0;
        for (byte i = 0; i < vInt.size(); i++) {
            labels8[cur] = (String) vInt.elementAt(i);
            valueLists[cur] = (int[]) vIntArr.elementAt(i);
            cur++;
        }

        for (byte i = 0; i < vStringShort.size(); i++) {
            labels8[cur] = (String) vStringShort.elementAt(i);
            valueLists[cur] = (int[]) vStringArr.elementAt(i);
            cur++;
        }


        // counts2 must already hold at least two entries; counts above 127 wrap when cast.
        counts2[0] = (byte) totalItem;
        counts2[1] = (byte) totalItemCount;
    }

    private void readItemDetails() {
        int id;
        String keyValue;
        String name;
        TimeTracker item;
        String text;
        String[] wrapped;

        setState(MODE_WAIT);
        // phase2 stays passive unless a nonzero status or an unknown item sets it to walk.
        phase2 = STATE_PASSIVE;
        if (reader.readByte() == 0) {
            keyValue = String.valueOf(id = reader.readInt());
            text = applyTemplate(reader.readString());
            item = (TimeTracker) audio.timers.get(keyValue);
            if (item != null) {
                name = item.title;
                cardNumber = new StringBuffer().append("[").append(item.flagsValue).append("]").append(name).append("[").append(LabelTable.names[item.mode]).append("]").toString();
                audioSink = new DataSource(text, 16777215, (short) 210);
                wrapped = Painter.wrapText(text, 210, UiConfig.defaultFont);

                int extra = 0;
                String[][] wrappedDetails = null;
                if (item.names != null) {
                    wrappedDetails = new String[item.names.length][];
                    String label;
                    for (byte i = 0; i < item.names.length; ++i) {
                        label = item.names[i];
                        // Rank, mark and note are shown only when the mark is nonzero.
                        label = new StringBuffer().append(label).append(" ").append(item.marks[i] == 0 ? "" : new StringBuffer().append(item.ranks[i]).append("/").append(item.marks[i]).append(" ").append(item.notes[i]).toString()).toString();
                        wrappedDetails[i] = Painter.wrapText(label, 220, UiConfig.defaultFont);
                        extra += wrappedDetails[i].length;
                    }
                    // One extra line is reserved for the heading written before the details.
                    extra++;
                }
                int total = wrapped.length + extra;

                int row = 0;
                int idx = 0;


                // Pages hold 5 lines. For example, 7 text lines plus details wrapping to 1 and 2
                // lines give 7 + 3 + 1 = 11 lines, so 3 pages.
                if (total <= 5) {
                    lines = new String[1][5];
                } else if (total % 5 == 0) {
                    lines = new String[total / 5][5];
                } else {
                    lines = new String[total / 5 + 1][5];
                }

                for (int i = 0; i < lines.length; i++) {
                    for (int j = 0; j < lines[i].length; j++) {
                        lines[i][j] = "";
                    }
                }

                for (int i = 0; i < wrapped.length; ++i) {
                    if (idx > 0 && idx % 5 == 0) {
                        row++;
                    }
                    lines[row][idx % 5] = wrapped[i];
                    idx++;
                }

                if (item.names != null) {
                    if (item.names.length > 0) {
                        if (idx > 0 && idx % 5 == 0) {
                            row++;
                        }
                        lines[row][idx % 5] = Strings.getString((byte) 1, 1026);
                        idx++;
                    }

                    for (int i = 0; i < wrappedDetails.length; ++i) {
                        for (byte j = 0; j < wrappedDetails[i].length; ++j) {

                            if (idx > 0 && idx % 5 == 0) {
                                row++;
                            }
                            lines[row][idx % 5] = wrappedDetails[i][j];
                            idx++;
                        }
                    }
                }
            } else {
                this.phase2 = STATE_WALK;
            }
            // Runs even when the item is unknown, so the rest of the packet is consumed.
            readPayloadTables();

        } else {
            this.phase2 = STATE_WALK;
        }
    }

    private void applyItemState() {
        int id;
        String keyValue;
        TimeTracker item;
        String name;

        byte kind;
        byte size;
        int idx;

        byte[] words = null;
        keyValue = String.valueOf(id = reader.readInt());
        kind = reader.readByte();

        size = reader.readByte();
        item = null;
        if (size > 0) {
            words = new byte[size];
            for (idx = 0; idx < size; ++idx) {
                words[idx] = reader.readByte();
            }
        }
        name = null;
        item = (TimeTracker) audio.timers.get(keyValue);
        if (item != null) {
            name = item.title;
            item.kind = kind;
            // Compares only up to the shorter of size and ranks.length. Each change builds a
            // message from names, marks and notes at the same index, so those arrays must be at
            // least as long as ranks.
            for (idx = 0; idx < size && item.ranks != null && idx < item.ranks.length; ++idx) {
                if (item.ranks[idx] != words[idx]) {
                    item.ranks[idx] = words[idx];
                    queueText(new StringBuffer().append(name).append(" ").append(item.names[idx]).append("  ").append(item.ranks[idx]).append("/").append(item.marks[idx]).append(" ").append(item.notes[idx]).toString());
                }
            }
            if (kind == 1) {
                queueText(new StringBuffer().append(name).append(" ").append(Strings.getString((byte) 1, 1027)).toString());
                // Kind 1 stops a running countdown and resets elapsedTime2.
                if (item.countingDown) {
                    item.countingDown = false;
                    elapsedTime2 = 0L;
                }
            } else if (kind == 3) {
                queueText(new StringBuffer().append(name).append(" ").append(Strings.getString((byte) 1, 1028)).toString());
            }
            refreshDisplay();
        }
        // Read whether or not the item was found, so the trailing update is always consumed.
        applyObjectUpdate(reader.readInt(), readBytes());
    }

    private void readEntityState(PlayerState s, byte kind) {
        // Kind 2 keeps the existing kind; turnFlags is cleared on every read.
        if (kind != 2) {
            s.setKind(kind);
        }
        s.turnFlags = 0;
        s.posX = reader.readByte();
        s.posY = reader.readByte();
        s.facing = reader.readByte();
        s.hp = reader.readInt();
        s.setMaxHp(reader.readInt());
        s.mp = reader.readInt();
        s.setMaxMp(reader.readInt());
        s.name = reader.readString();
    }

    private void readEntityDetails(PlayerState s, byte kind) {
        byte size = reader.readByte();
        s.setItemCount(size);
        for (byte i = 0; i < size; i++) {
            short itemType = reader.readShort();
            s.setItemSlot(itemType, i);
        }
        byte weaponType = reader.readByte();
        // Weapon and position bytes are read for every kind so the fields after them line up. Kind
        // 2 discards them and clears inBattle instead.
        byte posX = reader.readByte();
        byte poxY = reader.readByte();
        if (kind != 2) {
            s.setWeaponType(weaponType);
            s.setPosition(posX, poxY);
        } else {
            s.inBattle = false;
        }
        byte tMode = reader.readByte();
        short id = -1;
        // The target id is present only when tMode is 0 or more; otherwise -1 is passed.
        if (tMode >= 0) {
            id = reader.readShort();
        }
        s.setTarget(tMode, (int) id);
        byte prizeSize = reader.readByte();
        for (byte i = 0; i < prizeSize; i++) {
            Prize prize = new Prize();
            prize.grade = reader.readByte();
            prize.amount = reader.readShort();
            prize.level = reader.readShort();
            s.addPrize(prize);
        }
        // A byte with no use here is still read to keep later fields aligned.
        reader.readByte();
        byte stance = reader.readByte();
        // -1 is mapped to stance 5.
        if (stance == -1) {
            s.stance = 5;
        } else {
            s.stance = stance;
        }

        byte effectType = reader.readByte();
        // The effect short is present only when effectType is 0 or more.
        if (effectType >= 0) {
            s.setEffect(effectType, reader.readShort());
        }
    }

    private void readSlotEntries(GameState s, byte point, byte mode) {
        byte size;
        // The list is cleared before the mode check, so mode 0 leaves it empty.
        if (s != null && point != -1) {
            s.slots[point].removeAllElements();
        }
        if (mode == 0) {
            return;
        }
        size = reader.readByte();
        // Entries are read even when s is null or point is -1, only to advance the reader.
        // entry[3] always stays 0.
        for (int i = 0; i < size; i++) {
            short[] entry = new short[4];
            entry[0] = reader.readShort();
            entry[1] = reader.readShort();
            entry[2] = reader.readByte();
            if (s != null && point != -1) {
                s.slots[point].addElement(entry);
            }
        }
    }
}
