import java.util.Vector;

// Handlers for packets received from the server (entry lists, dialogs, slot and actor updates,
// shop, trade and task results) and the state they update.
public final class GameProtocol {

    public final GameMIDlet midlet;

    public GameScreen canvas;

    Connection connection;

    ByteBuffer buffer = new ByteBuffer();

    BattleContext world = new BattleContext(this);

    GameState currentEntity = null;

    byte[] pairBuffer = new byte[2];
    private byte pendingSlot = -1;

    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;

    public int pendingOp = 0;

    public byte phase2 = 0;

    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public byte phase3 = 0;

    public static byte MODE_LINKED_ALT = 2;

    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();

    public int scrollPos = 0;

    /**
     * Only slots whose kind is 0 hold Clock timers.
     */
    public Slot[] slots = new Slot[38];

    /**
     * Frame counter that tickSlots caps at 20.
     */
    public int cooldown = 20;
    public Clock clock = new Clock();

    /**
     * Index of the slot being cast, or -1 when none is.
     */
    public byte activeSlot2 = -1;

    public byte level;
    public byte heightTiles;
    public byte colIndex;

    public DataSource titleLabel;

    public Vector entries2;
    private long durationMs;
    
    private String header;

    public int pendingCount;

    /**
     * Shared by all instances, and buildInfoLines resets it to 6 on each call.
     */
    public static int lineLimit = 6;
    private byte[][] savedLayout;
    private String[][] savedLines;
    private int[][] savedCoords;
    private byte aimDirection;
    private byte aimAngle;
    private byte aimPower;
    public Vector queue;
    private String displayText2;

    /**
     * Low nibble of the layer flags byte.
     */
    byte attrFlags;

    public String lastMessage;
    public String[] names;
    public short[] ids2;
    public byte[] kinds;
    public byte[] flags;
    public int[] ids;
    Vector events;
    int[][] coords;
    byte[][] dataBlocks;
    public boolean busy;
    public byte viewMode;
    public MapCell[] mapCells;
    public TileSet[] tileSets;
    public Vector groups;
    public Vector choices;
    public Scene scene;
    public Npc[] npcs;
    public Npc selectedNpc;
    Effect[] effects;
    private StatusEffect effect;
    public byte baseX;
    public byte baseY;
    public boolean confirmed;
    public byte lastIndex;
    public boolean ready;
    public byte actionFlag;
    public byte subState;
    public byte actionType;
    public String itemName;
    public int itemPrice;
    public short baseSize;
    public boolean centered;
    public byte selectedRow;
    public byte selectedColumn;
    public byte targetIndex;
    public String[][] columns;
    public byte pageIndex;
    public Vector messages;
    public byte menuLevel;
    byte cursorRow;
    byte cursorColumn;
    byte scrollRow;
    byte scrollColumn;
    byte focusIndex;
    public byte popupType;
    public static byte NO_SELECTION = -1;
    byte markRow;
    byte markColumn;
	
    // Advances the global and per-slot cooldown and cast timers by one frame.
	private void tickSlots() {
        byte i;
        Clock timer;
        // The global counter rises by one per frame and stops at 20.
        if (cooldown < 20) {
            cooldown++;
        }
        int tmp = 0;
        if (clock.cooldownElapsed < clock.cooldownTime) {
            clock.cooldownElapsed += GameScreen.frameTimeMs;
            if (clock.cooldownElapsed >= clock.cooldownTime) {
                clock.cooldownElapsed = clock.cooldownTime;
            }
        }
        // Only kind-0 slots are Clock timers, so other kinds are skipped before the cast.
        for (i = 0; i < slots.length; i++) {
            if (getSlotKind(i) != 0) {
                continue;
            }
            timer = (Clock) slots[i];
            // A slot with a cast time of 0 ends as soon as it is active. Its status effect is
            // removed, and the entity goes back to action 0 and animation 0 in its current facing.
            if (activeSlot2 == i && timer.castTime == 0) {
                timer.state = 0;
                activeSlot2 = -1;
                if (effect != null) {
                    currentEntity.removeStatus(effect);
                    effect = null;
                }
                currentEntity.setAction((byte) 0);
                currentEntity.playAnimation((byte) 0, currentEntity.facing);
            }
            if (timer.state == 1) {
                // castElapsed is clamped so it never passes castTime. For example, with castTime
                // 1000 and 60 ms frames, frame 17 reaches 1020, which is stored as 1000.
                if (timer.castElapsed < timer.castTime) {
                    timer.castElapsed += GameScreen.frameTimeMs;
                    if (timer.castElapsed >= timer.castTime) {
                        timer.castElapsed = timer.castTime;
                    }
                }
                // A finished cast clears the active slot and all slots, sets state 2, then calls
                // tryMove for this slot.
                if (timer.castElapsed >= timer.castTime) {
                    activeSlot2 = -1;
                    clearSlots();
                    timer.state = 2;
                    tryMove((byte) i, false);
                }
            } else if (timer.cooldownElapsed < timer.cooldownTime) {
                timer.cooldownElapsed += GameScreen.frameTimeMs;
                if (timer.cooldownElapsed >= timer.cooldownTime) {
                    timer.cooldownElapsed = timer.cooldownTime;
                }
                if (timer.cooldownElapsed >= timer.cooldownTime) {
                    timer.state = 0;
                }
            }
        }
    }

    public final void resetState() {
        leaveScene();
        activeSlot2 = -1;
        if (effect != null) {
            currentEntity.removeStatus(effect);
            effect = null;
        }
        for (byte i = 0; i < slots.length; i++) {
            if (getSlotKind(i) != 0) {
                continue;
            }
            Clock timer = (Clock) slots[i];
            // Only casts in progress are cancelled, and cooldown progress is kept.
            if (timer.state == 1) {
                timer.castElapsed = 0;
                timer.state = 0;
            }
        }
    }

    private void addTitleMessage() {
        String text = reader.readString();
        Message2 msg;
        (msg = new Message2()).text = text;
        titleLabel = new DataSource(text, 0xffffff, (short) 210);
        msg.kind = 221;
        messages.addElement(msg);
    }

    public final int getValue(int index) {
        return ((Entry) entries2.elementAt(index)).value;
    }

    public final String getName(int index) {
        return ((Entry) entries2.elementAt(index)).name;
    }

    public final int getSlot(int index) {
        return ((Entry) entries2.elementAt(index)).slot;
    }

    public final int getLevel(int index) {
        return ((Entry) entries2.elementAt(index)).level;
    }

    private void loadEntries() {
        String detail;
        Entry entry;
        int i;
        header = "";
        entries2 = new Vector();
        setState(MODE_IDLE);
        String text = reader.readString();
        byte count;
        GameScreen.FLAG_DEFAULT = count = reader.readByte();
        // A count of 1 means a single item with a duration and a detail text, and text becomes the
        // header. Any other count is a list of that many entries captioned by text. A count of 0
        // reaches buildInfoLines as kind 0, the single-item layout.
        if (count == 1) {
            durationMs = reader.readLong();
            detail = reader.readString();
            header = text;
            buildInfoLines(0, detail, null);
        } else {
            // Fields are read in packet order, and a different order would misread every later
            // field of this packet.
            for (i = 0; i < count; i++) {
                (entry = new Entry()).slot = reader.readByte();
                entry.value = reader.readInt();
                entry.name = reader.readString();
                entry.amount = reader.readShort();
                entry.level = reader.readShort();
                entries2.addElement(entry);
            }
            buildInfoLines(entries2.size(), text, entries2);
        }
        setState(MODE_IDLE);
        ready = true;
    }

    private void buildInfoLines(int kind, String text, Vector entries) {
        // lineLimit starts at 6 for every call. It drops by one for each empty text or header and
        // rises by one when an effect count line is shown. It is static, so all instances see the
        // last value set.
        lineLimit = 6;
        busy = false;
        confirmed = false;
        coords = new int[1][2];
        coords[0][0] = itemPrice;
        coords[0][1] = 0;
        // In the single-item layout the text takes prefix 912 and the header takes prefix 913.
        // List layouts give the text prefix 913. An empty text or header gets no prefix and lowers
        // lineLimit.
        if (kind == 0) {
            if (!text.equals("")) {
                text = new StringBuffer().append(Strings.get((byte) 1, 912)).append(text).toString();
            } else {
                lineLimit--;
            }
            if (!header.equals("")) {
                header = new StringBuffer().append(Strings.get((byte) 1, 913)).append(header).toString();
            } else {
                lineLimit--;
            }
        } else if (!text.equals("")) {
            text = new StringBuffer().append(Strings.get((byte) 1, 913)).append(text).toString();
        } else {
            lineLimit--;
        }
        String[] lines = Painter.split(text, "\n");
        Vector rows;
        (rows =  new Vector()).addElement(itemName);
        rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 914)).append(baseSize).toString());
        rows.addElement(new StringBuffer().append(centered ? confirmed ? GameData.captionRetry : GameData.captionCancel : GameData.captionExit).append(GameData.captionOk).toString());
        rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 915)).append(GameScreen.tooltipText).toString());
        if (kind == 0) {
            if (durationMs > 0) {
                // durationMs is shown in whole seconds, so 90500 ms passes 90 to formatTime.
                rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 1059)).append(Painter.formatTime((int) (durationMs / 1000))).toString());
            }
            String[] extraLines;
            if ((extraLines = Painter.split(header, "\n")) != null) {
                for (int k = 0; k < extraLines.length; k++) {
                    rows.addElement(extraLines[k]);
                }
            }
        }
        // pendingCount selects the effects entry. A count of 1 or more adds a line and raises
        // lineLimit.
        if (effects[pendingCount].count >= 1) {
            lineLimit++;
            rows.addElement(new StringBuffer().append(Strings.get((byte) 1, 916)).append(effects[pendingCount].count).toString());
        }
        if (lines != null) {
            for (int k = 0; k < lines.length; k++) {
                rows.addElement(lines[k]);
            }
        }
        if (kind > 1) {
            rows.addElement(Strings.get((byte) 1, 917));
            for (int k = 0; k < entries.size(); k++) {
                rows.addElement(new StringBuffer().append(((Entry) entries.elementAt(k)).name).append("x").append(((Entry) entries.elementAt(k)).amount).toString());
            }
        }
        initFlags((byte) 1);
        byte rowCount;
        String[] rowTexts = new String[rowCount = (byte) rows.size()];
        for (byte idx = 0; idx < rowCount; idx++) {
            rowTexts[idx] = (String) rows.elementAt(idx);
        }
        dataBlocks = new byte[1][rowCount];
        // Each byte styles the row with the same index. Row 1, the price line, is 0 when gold
        // covers baseSize and 1 otherwise. Rows 0 to 3 are always added, so writes to indexes 1 to
        // 3 are in range.
        dataBlocks[0][1] = ((PlayerState) currentEntity).gold >= baseSize ? (byte) 0 : (byte) 1;
        dataBlocks[0][2] = 2;
        dataBlocks[0][3] = 2;
        if (effects[pendingCount].count >= 1) {
            dataBlocks[0][4] = 2;
        }
        if (kind > 1) {
            // With one text line and no effect line, the list heading lands on row 5, so lineLimit
            // is 6. Row 5 then gets style 2, and rows 6 onward, the "name x amount" lines, get
            // style 4.
            dataBlocks[0][lineLimit - 1] = 2;
            for (int col = lineLimit; col < rowCount; col++) {
                dataBlocks[0][col] = 4;
            }
            if (effects[pendingCount].count >= 1) {
                dataBlocks[0][5] = 0;
                dataBlocks[0][6] = 2;
            }
        } else if (durationMs > 0) {
            dataBlocks[0][4] = 2;
            if (rowCount >= 7) {
                for (int k = 7; k < rowCount; k++) {
                    dataBlocks[0][k] = 4;
                }
            }
        } else if (rowCount >= 6) {
            for (int k = 6; k < rowCount; k++) {
                dataBlocks[0][k] = 4;
            }
        }
        columns = new String[1][];
        columns[0] = Painter.wrapLines(rowTexts, null);
        // For n rows lastIndex is n-1.
        lastIndex = (byte) (rowTexts.length - 1);
        GameScreen.detailIndex = 0;
    }

    /**
     * Saves the info panel so that restoreState can bring back this exact layout. aimDirection,
     * aimAngle and aimPower hold lastIndex, FLAG_DEFAULT and detailIndex here.
     */
    public final void backupState() {
        savedLayout = dataBlocks;
        savedLines = columns;
        savedCoords = coords;
        aimDirection = lastIndex;
        aimAngle = GameScreen.FLAG_DEFAULT;
        aimPower = GameScreen.detailIndex;
        queue = entries2;
        displayText2 = GameScreen.tooltipText;
    }

    public final void restoreState() {
        dataBlocks = savedLayout;
        columns = savedLines;
        lastIndex = aimDirection;
        GameScreen.FLAG_DEFAULT = aimAngle;
        GameScreen.detailIndex = aimPower;
        entries2 = queue;
        GameScreen.tooltipText = displayText2;
        initFlags((byte) 1);
        coords = savedCoords;
    }

    /**
     * entries2 becomes null here, so getValue, getName, getSlot and getLevel throw until
     * loadEntries runs again.
     */
    public final void clearBackup() {
        queue = null;
        entries2 = null;
        savedLayout = (byte[][]) null;
        savedLines = (String[][]) null;
        GameScreen.FLAG_DEFAULT = 0;
    }

    private void readStageList() {
        byte result;
        setState(MODE_IDLE);
        // Only result 1 rebuilds the lists, with the item name followed by the server text, and
        // points lastIndex at the last group. Other results queue string 1239.
        if ((result = reader.readByte()) == 1) {
            groups.removeAllElements();
            choices.removeAllElements();
            addColoredLine(itemName, GameData.rarityColors[0]);
            addColoredLine(reader.readString(), GameData.rarityColors[4]);
            ready = true;
            lastIndex = (byte) (groups.size() - 1);
            return;
        }
        queueText(Strings.get((byte) 1, 1239));
    }

    private void readSlotUpdate() {
        int id = reader.readInt();
        byte slotKind = reader.readByte();
        // Coordinates are unsigned bytes in the range 0 to 255, so a raw -1 becomes 255.
        short x = (short) (reader.readByte() & 0xff);
        short y = (short) (reader.readByte() & 0xff);
        world.updateObject(id, slotKind, x, y);
    }

    private void readActorUpdate() {
        String key = String.valueOf(reader.readInt());
        byte type = reader.readByte();
        // Same unsigned 0 to 255 range as in readSlotUpdate.
        short x = (short) (reader.readByte() & 0xff);
        short y = (short) (reader.readByte() & 0xff);
        byte facing = reader.readByte();
        Actor actor = null;
        // The key is the id in decimal. Type 2 is looked up in npcMap and type 3 in playerMap. Any
        // other type, or a key not found, gets a fresh actor from ResourceManager.
        if (type == 2) {
            actor = (Actor) world.npcMap.get(key);
        } else if (type == 3) {
            actor = (Actor) world.playerMap.get(key);
        }
        if (actor == null) {
            actor = (Actor) ResourceManager.create((byte) 12);
        }
        actor.id = String.valueOf(key);
        actor.type = type;
        actor.x = x;
        actor.y = y;
        actor.facing = facing;
        // Only type 2 reads a trailing byte block after the facing byte.
        if (type == 2) {
            actor.setData(readBytes());
        }
        world.addActor(actor);
    }

    private void readMapInfo() {
        pendingOp = 217;
        GameData.defaultUrl = reader.readString();
        GameData.websiteUrl = reader.readString();
        connection.stop();
        GameData.networkConnection.stop();
        setState(MODE_WAIT);
    }

    // Low nibble: attribute flags; high nibble: display mode.
    private void readLayerFlags() {
        byte packed = reader.readByte();
        attrFlags = (byte) (packed & 0xf);
        // The shift is signed, so a set high bit gives a negative mode. For example, 0x23 gives
        // flags 3 and mode 2, while 0xA0 gives flags 0 and mode -6.
        ResourceManager.displayMode = (byte) (packed >> 4);
        if (ResourceManager.displayMode == 2 || ResourceManager.displayMode == 3) {
            canvas.startTime = Painter.now();
        }
        sendMove();
    }

    private void readMode() {
        applyMode(reader.readByte());
    }

    private void readDialog() {
        byte mode = reader.readByte();
        String text = reader.readString();
        // Mode 0 queues the text, and mode 1 opens a type-7 popup with an empty title. Other modes
        // consume the text and show nothing.
        if (mode == 0) {
            queueText(text);
            return;
        }
        if (mode == 1) {
            Blit blit;
            (blit = new Blit()).type = 7;
            blit.title = "";
            blit.setStyle(0);
            blit.setText(text);
            addHistory(blit);
        }
    }

    private void readItemList() {
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            GameData.setSlotEnabled(reader.readByte(), reader.readByte(), reader.readBoolean());
        }
        // Entry (0,0) is then set from the local Connection2.enabled, overriding whatever the list
        // sent for it.
        GameData.setSlotEnabled((byte) 0, (byte) 0, Connection2.enabled);
    }

    private void readConfirm() {
        setState(MODE_IDLE);
        // The flag is read before the branch, so it is consumed even when slot (0,0) ignores it.
        boolean flag = reader.readBoolean();
        // Slot (0,0) ignores the flag and toggles Connection2.enabled based on its currently shown
        // state. Switching on also calls playMusicTrack. The network connection is stopped either
        // way.
        if (baseX == 0 && 0 == baseY) {
            if (GameData.slotEnabled[0][0]) {
                Connection2.enabled = false;
                GameData.networkConnection.stop();
            } else {
                Connection2.enabled = true;
                GameData.networkConnection.stop();
                playMusicTrack();
            }
            GameData.setSlotEnabled((byte) 0, (byte) 0, Connection2.enabled);
        } else {
            GameData.setSlotEnabled(baseX, baseY, flag);
        }
        if (canvas.menu == null) {
            return;
        }
        ActionCell actionCell;
        ListPanel listPanel;
        ListRow[] rows = (listPanel = (ListPanel) (actionCell = (ActionCell) canvas.menu.getChild(baseX)).content.getChild(actionCell.content.selected)).getCells(baseY);
        int[] colors = {0xffffff};
        rows[1].setContent(null, colors, new String[]{GameData.iconPaths[actionCell.category][baseY][1]}, null, null, -1, null, true);
    }

    private void readResult() {
        ItemInfo info;
        byte result;
        String outcome;
        if ((result = reader.readByte()) == 0) {
            byte category = reader.readByte();
            int id = reader.readInt();
            String name = reader.readString();
            byte kindValue = reader.readByte();
            byte slotValue = reader.readByte();
            byte levelValue = reader.readByte();
            if (category == 0) {
                outcome = Strings.get((byte) 1, 923);
                if (actionFlag == 30 && subState == 13) {
                    (info = new ItemInfo()).id = id;
                    info.name = name;
                    info.kind = kindValue;
                    info.level = levelValue;
                    info.slot = slotValue;
                    // Without an overlay this returns before the result message below is queued.
                    if (canvas.overlay == null) {
                        return;
                    }
                    ListPanel listPanel = (ListPanel) canvas.overlay.getChild((byte) 1);
                    ListRow[] rows = canvas.buildListItems(listPanel, info, subState);
                    // An entry with a nonzero level goes before the first kind-0 entry whose level
                    // is 0 or 1. It is appended when no kind-0 entry exists. A zero level always
                    // appends.
                    if (info.level != 0) {
                        short matchCount = 0;
                        short listSize = (short) events.size();
                        for (short i = 0; i < listSize; i++) {
                            ItemInfo other;
                            if ((other = (ItemInfo) events.elementAt(i)).kind == 0) {
                                matchCount++;
                                if (other.level == 0) {
                                    // events and listPanel rows stay index-parallel, so both
                                    // receive the new entry at the same position i.
                                    events.insertElementAt(info, i);
                                    listPanel.insertRows(rows, i);
                                    break;
                                }
                                if (other.level == 1) {
                                    events.insertElementAt(info, i);
                                    listPanel.insertRows(rows, i);
                                    break;
                                }
                            }
                        }
                        if (matchCount == 0) {
                            events.addElement(info);
                            listPanel.addRows(rows);
                        }
                    } else {
                        events.addElement(info);
                        listPanel.addRows(rows);
                    }
                }
            } else {
                outcome = Strings.get((byte) 1, 924);
            }
            queueText(new StringBuffer().append(Strings.get((byte) 1, 925)).append(outcome).append(Strings.get((byte) 1, 939)).append(name).toString());
            return;
        }
        // Codes other than 0 and -1 to -6 queue no message.
        if (result == -1) {
            queueText(Strings.get((byte) 1, 918));
            return;
        } else if (result == -2) {
            queueText(Strings.get((byte) 1, 928));
            return;
        } else if (result == -3) {
            queueText(Strings.get((byte) 1, 919));
            return;
        } else if (result == -4) {
            queueText(Strings.get((byte) 1, 920));
            return;
        } else if (result == -5) {
            queueText(Strings.get((byte) 1, 921));
            return;
        } else if (result == -6) {
            queueText(Strings.get((byte) 1, 922));
        }
    }

    private void readTradeResult() {
        try {
            byte result;
            String outcome;
            if ((result = reader.readByte()) == 0) {
                byte category = reader.readByte();
                int id = reader.readInt();
                String name = reader.readString();
                if (category == 0) {
                    outcome = Strings.get((byte) 1, 923);
                    if (actionFlag == 30 && subState == GameScreen.defaultLevel) {
                        ItemInfo info;
                        (info = new ItemInfo()).id = id;
                        info.name = name;
                        info.kind = 1;
                        info.level = reader.readByte();
                        events.addElement(info);
                        if (canvas.menu == null) {
                            return;
                        }
                        ListPanel listPanel = (ListPanel) canvas.overlay.getChild((byte) 1);
                        listPanel.addRows(canvas.buildListItems(listPanel, info, GameScreen.defaultLevel));
                    } else {
                        // In category 0 the level byte is consumed even when no entry is added.
                        reader.readByte();
                    }
                } else {
                    outcome = Strings.get((byte) 1, 924);
                }
                queueText(new StringBuffer().append(Strings.get((byte) 1, 925)).append(outcome).append(Strings.get((byte) 1, 926)).append(name).toString());
            } else if (result == -1) {
                queueText(Strings.get((byte) 1, 927));
            } else if (result == -2) {
                queueText(Strings.get((byte) 1, 928));
            } else if (result == -3) {
                queueText(Strings.get((byte) 1, 929));
            } else if (result == -4) {
                queueText(Strings.get((byte) 1, 930));
            } else if (result == -5) {
                queueText(Strings.get((byte) 1, 931));
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final boolean sendRequest(byte kindCode, int value, String text) {
        setState(MODE_SEND);
        // writer is reused for every request, and reset drops the previous request's bytes.
        writer.reset();
        writer.writeByte(kindCode);
        // Kind 2 appends text and kind 3 appends value. Every other kind, 1 included, sends only
        // the kind byte.
        if (kindCode != 1) {
            if (kindCode == 2) {
                writer.writeString(text);
            } else if (kindCode == 3) {
                writer.writeInt(value);
            }
        }
        // text is kept so that readTaskResult can use it as the entry name and in its reply
        // messages.
        lastMessage = text;
        return connection.send(52, writer.toByteArray());
    }

    private void readTaskResult() {
        try {
            byte result;
            setState(MODE_IDLE);
            if ((result = reader.readByte()) == 1) {
                byte sub;
                if ((sub = reader.readByte()) == 1) {
                    queueText(Strings.get((byte) 1, 932));
                    canvas.clearItems();
                    canvas.state = 1;
                    return;
                } else if (sub == 2) {
                    int id = reader.readInt();
                    byte level = reader.readByte();
                    // Sub-result 2 adds an entry only when actionFlag is 30 and subState is 126.
                    // The confirmation is queued in other states too, but not when the overlay is
                    // missing.
                    if (actionFlag == 30 && subState == 126) {
                        ItemInfo info;
                        (info = new ItemInfo()).id = id;
                        info.name = lastMessage;
                        info.level = level;
                        events.addElement(info);
                        if (canvas.overlay == null) {
                            return;
                        }
                        ListPanel listPanel = canvas.getRowGroup((byte) 126);
                        listPanel.addRows(canvas.buildListItems(listPanel, info, (byte) 126));
                    }
                    queueText(new StringBuffer().append(Strings.get((byte) 1, 933)).append(lastMessage).append("。").toString());
                    return;
                } else if (sub == 3) {
                    queueText(new StringBuffer().append(Strings.get((byte) 1, 934)).append(lastMessage).toString());
                    canvas.removeCurrentItem();
                }
                return;
            } else if (result == 0) {
                queueText(reader.readString());
                return;
            } else if (result == -1) {
                queueText(Strings.get((byte) 1, 935));
                return;
            } else if (result == -2) {
                queueText(Strings.get((byte) 1, 936));
                return;
            } else if (result == -3) {
                queueText(Strings.get((byte) 1, 937));
                return;
            } else if (result >= -8 && result <= -4) {
                String suffix = "";
                if (result == -4) {
                    suffix = Strings.get((byte) 1, 938);
                } else if (result == -5) {
                    suffix = Strings.get((byte) 1, 939);
                } else if (result == -6) {
                    suffix = Strings.get((byte) 1, 940);
                } else if (result == -7) {
                    suffix = Strings.get((byte) 1, 941);
                } else if (result == -8) {
                    suffix = Strings.get((byte) 1, 942);
                }
                queueText(new StringBuffer().append(Strings.get((byte) 1, 943)).append(suffix).append(Strings.get((byte) 1, 944)).toString());
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void clearArrays() {
        names = null;
        ids2 = null;
        kinds = null;
        flags = null;
        ids = null;
    }

    public final void allocArrays(byte count) {
        // A count of 0 or less leaves the previous arrays in place, null or not.
        if (count > 0) {
            names = new String[count];
            ids2 = new short[count];
            kinds = new byte[count];
            flags = new byte[count];
            ids = new int[count];
        }
    }

    public final void clearEntries() {
        events.removeAllElements();
    }

    private void readList() {
        setState(MODE_WAIT);
        clearEntries();
        currentEntity.listType = reader.readByte();
        byte count = reader.readByte();
        byte pageSize;
        // A page size of 0 or less is stored as 1.
        if ((pageSize = reader.readByte()) <= 0) {
            pageSize = 1;
        }
        canvas.pageCount = pageSize;
        if (events.size() != 0) {
            clearEntries();
        }
        // The placeholder from createDefaultEvent is put first only when cursor2 is 0 and the
        // canvas is not dirty.
        if (canvas.cursor2 == 0 && !canvas.dirty) {
            ItemInfo info = createDefaultEvent();
            events.addElement(info);
        }
        for (byte idx = 0; idx < count; idx++) {
            ItemInfo info;
            (info = new ItemInfo()).id = reader.readInt();
            info.name = reader.readString();
            info.kind = reader.readByte();
            info.slot = reader.readByte();
            info.level = reader.readByte();
            events.addElement(info);
        }
    }

    private ItemInfo createDefaultEvent() {
        ItemInfo info;
        (info = new ItemInfo()).name = Strings.get((byte) 1, 946);
        info.level = 1;
        info.id = 0;
        info.kind = 5;
        info.slot = -1;
        return info;
    }

    /**
     * One row of the list read by loadEntries, with fields in packet order.
     */
    private static class Entry {
        byte slot;
        int value;
        String name;
        short amount;
        short level;
    }

}
