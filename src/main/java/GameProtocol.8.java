import java.util.Vector;

public final class GameProtocol
{
	public final GameMIDlet midlet;
    public GameScreen canvas;
    PacketBuffer buffer = new PacketBuffer();
    BattleContext world = new BattleContext(this);
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    static int counter;
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    byte mode2 = 0;
    int currentTime;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public int pendingOp = 0;
    public byte phase2 = 0;
    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public byte phase3 = 0;
    public PacketReader reader = new PacketReader();
    public Vector messageHistory = new Vector();
    public int currentId2;
    public Vector[] commandQueues = new Vector[2];
    boolean active = true;
    public boolean dirty;
    public short lastCode;
    String[] itemNames2;
    public byte[][] byteMatrix;
    public int lastReadTime;
    public String[] infoLines;
    public byte depth2;
    public String headerText;
    public DataSource audioSink;
    public boolean hasPendingAction;
    public short[][] pageDelays;
    public int[][][] grid;
    private String label;
    public SpriteImage[] sprites;
    public GameMap map;
    public Skill[] slots2;
    public Skill cursor;
    private byte aiMode;
    private byte handleMessage;
    private Blit chatPacket;
    public byte actionFlag;
    public byte subState;
    public Vector[] messageQueues;
    public int[] capacities;
    public boolean[] typeUsed;
    public GameState infoDisplay;
    public String[] pairLabels;
    public Vector history;
    public int currentId;
    public byte historyIndex;
    public String[][] lines;
    public String cardNumber;
    public byte targetIndex;
    boolean flagNew;
    
    public final void queueItem(final byte queue, final Blit packet) {
        if (this.messageQueues[queue].size() < this.capacities[queue]) {
            this.messageQueues[queue].addElement(packet);
        }
        else if (this.aiMode == queue && this.actionFlag == 20) {
            this.messageQueues[queue].addElement(packet);
            while (this.messageQueues[queue].size() > this.capacities[queue]) {
                if (this.handleMessage == 0) {
                    break;
                }
                this.messageQueues[queue].removeElementAt(0);
                --this.handleMessage;
                GameScreen.unreadCount = this.handleMessage;
            }
        }
        else {
            this.messageQueues[queue].addElement(packet);
            while (this.messageQueues[queue].size() > this.capacities[queue]) {
                this.messageQueues[queue].removeElementAt(0);
            }
        }
    }
    
    public final void addText(final byte queue, final String text) {
        if (this.actionFlag == 20 || this.actionFlag == 30) {
            this.commandQueues[queue].addElement(text);
        }
    }
    
    private void parseMessage() {
        byte channel = this.reader.readByte();
        if (Blit.channel == 0) {
            Blit.channel = (byte)((channel & 0xF0) >> 4);
        }
        if (Blit.channel == 2 || Blit.channel == 3) {
        	Blit.stamp = Painter.tick();
        }		

        final byte type = (byte)(channel & 0xF);
        if (this.aiMode != type && this.actionFlag == 20) {
            this.typeUsed[type] = true;
        }
        final int time = this.reader.readInt();
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            	this.chatPacket = new Blit();
            	this.chatPacket.kind = type;
            	this.chatPacket.time = time;
            	this.chatPacket.sender = this.reader.readText();
            	this.chatPacket.text = this.reader.readString();
                String message = this.applyTemplate(this.reader.readString());
                byte count;
                this.chatPacket.init(count= this.reader.readByte());
                 
                for (byte i = 0; i < count; ++i) {
                	this.chatPacket.ids[i] = this.reader.readInt();
                	this.reader.readByte();
                	this.chatPacket.entries[i] = this.readNode(true);
                	this.chatPacket.names[i] = this.chatPacket.entries[i].name;
                	this.chatPacket.tiers[i] = this.chatPacket.entries[i].tier;
                }
                this.chatPacket.slot = this.reader.readInt();
                final byte bubbleFlag = this.reader.readByte();
                this.chatPacket.setText(message);
                this.dispatchEvent(type, this.chatPacket);

                this.dispatchEvent((byte)0, this.chatPacket);
                
                if (6 == type) {
                    final PlayerState player = this.world.findEntity(this.chatPacket.time, this.chatPacket.senderType);
                    if (message.indexOf(Strings.get((byte)1, 998)) != -1 && player != null) {
                        player.setStatus((byte)3);
                        player.setEffect((byte)5, (byte)2);
                    }
                    if (bubbleFlag == 1 && player != null) {
                        player.chatFlag = 1;
                        player.chatTime = Painter.tick();
                        // strip the sender's name prefix from the message
                        player.chatText = message.substring((int)(byte)player.getName().length() + 1);
                    }
                }
                if (this.aiMode == 1 && this.actionFlag == 20) {
                    this.flagNew = false;
                    return;
                }
                if (type == 1 && this.chatPacket.time != ((PlayerState)this.currentEntity).entityId) {
                    this.flagNew = true;
                }
                break;
            default:
                break;
        }
    }
    
    public final byte getElapsedTicks() {
        byte ticks = -1;
        if (this.currentTime - this.lastReadTime < 300) {
            ticks = (byte)((this.currentTime - this.lastReadTime) / 100);
        }
        return ticks;
    }
    
    public final void addHistory(final Blit entry) {
        this.lastReadTime = this.currentTime;
        if (this.messageHistory.size() > 0) {
            if (entry.parts.length == 3) {
                this.messageHistory.removeAllElements();
            }
            else if (entry.parts.length == 2) {
                while (this.messageHistory.size() > 1) {
                    this.messageHistory.removeElementAt(0);
                }
                final Blit previous;
                (previous = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(previous.parts.length - 1);
                previous.count = (byte)previous.parts.length;
            }
            else if (entry.parts.length == 1) {
                while (this.messageHistory.size() > 2) {
                    this.messageHistory.removeElementAt(0);
                }
                if (this.messageHistory.size() == 2) {
                    Blit latest;
                    if ((latest = (Blit)this.messageHistory.elementAt(1)).parts.length >= 2) {
                        this.messageHistory.removeElementAt(0);
                        final Blit first;
                        (first = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(first.parts.length - 2);
                        first.count = (byte)first.parts.length;
                    }
                    else {
                        final Blit first;
                        (first = (Blit)this.messageHistory.elementAt(0)).skip = (byte)(first.parts.length - 1);
                        first.count = (byte)first.parts.length;
                    }
                }
                else {
                    final Blit previous;
                    if ((previous = (Blit)this.messageHistory.elementAt(0)).parts.length > 2) {
                        previous.skip = (byte)(previous.parts.length - 2);
                        previous.count = (byte)previous.parts.length;
                    }
                }
            }
        }
        this.messageHistory.addElement(entry);
    }
    
    private void readStatus() {
        final byte status = this.reader.readByte();
        this.currentEntity.sessionState = status;
        if (status == 0) {
            this.enqueueWithReset(Strings.get((byte)1, 999), 2, false);
        }
        else if (status == 1) {
            this.enqueueWithReset(Strings.get((byte)1, 1000), 2, false);
        }
    }
    
    private void readEntityUpdate() {
    	int entityId = this.reader.readInt();
        final GameState entity = (GameState)this.world.entityMap.get(String.valueOf(entityId));
        for (byte count = this.reader.readByte(), i = 0; i < count; ++i) {
            String.valueOf(this.reader.readByte());
            String.valueOf(this.reader.readShort());
        }
        entity.hp = ((PlayerState)entity).curHp = this.reader.readShort();
        entity.mp = entity.curMp = this.reader.readShort();
        entity.posX = this.reader.readInt();
        entity.posY = this.reader.readInt();
    }
    
    private void readEntityMove() {
        final byte type = this.reader.readByte();
        final int entityId = this.reader.readInt();
        final short level = this.reader.readShort();
        final int hp = this.reader.readInt();
        final int mp = this.reader.readInt();
        PlayerState player;
        if ((player = this.world.findEntity(entityId, type)) != null) {
            player.level = level;
            player.hp = hp;
            player.curHp = hp;
            player.mp = mp;
            player.curMp = mp;
            this.addHistoryEntry(type, entityId, player.level, player.facing, (short)(player.drawY - (player.spriteHeight - player.spriteOffset)));
        }
    }
    
    private void readServerInfo() {
        this.setState(MODE_WAIT);
        final byte status = this.reader.readByte();
        this.phase2 = FLAG_ZERO;
        if (status == 0) {
            this.phase2 = FLAG_ONE;
            this.showAlert(Strings.get((byte)1, 1060));
            return;
        }
        this.infoDisplay.world = this.world;
        this.infoDisplay.setLevel(this.reader.readShort());
        this.infoLines = new String[12];
        final byte category = this.reader.readByte();
        this.infoLines[0] = new StringBuffer().append(Strings.get((byte)1, 1001)).append(ColorTable.categoryNames[category]).toString();
        final byte kind = this.reader.readByte();
        this.infoDisplay.setKind(kind);
        this.infoLines[1] = new StringBuffer().append(Strings.get((byte)1, 1002)).append(ColorTable.kindNames[kind]).toString();
        this.infoLines[2] = new StringBuffer().append(Strings.get((byte)1, 1003)).append(String.valueOf(this.reader.readShort())).append(Strings.get((byte)1, 634)).toString();
        this.infoLines[3] = new StringBuffer().append(Strings.get((byte)1, 1004)).append(this.reader.readString()).toString();
        this.infoLines[4] = new StringBuffer().append(Strings.get((byte)1, 1005)).append(this.reader.readShort()).append(" ").toString();
        this.infoLines[5] = new StringBuffer().append(Strings.get((byte)1, 1006)).append(ColorTable.groupNames[this.reader.readByte()]).append("/").append(this.reader.readString()).toString();
        this.infoLines[6] = new StringBuffer().append(Strings.get((byte)1, 1007)).append(this.reader.readString()).append("/").append(this.reader.readString()).toString();
        this.infoLines[7] = new StringBuffer().append(Strings.get((byte)1, 1008)).append(this.reader.readString()).toString();
        if (kind <= 1) {
            this.infoLines[8] = new StringBuffer().append(Strings.get((byte)1, 1009)).append(this.reader.readInt()).append("--").append(this.reader.readInt()).toString();
        }
        else {
            this.infoLines[8] = new StringBuffer().append(Strings.get((byte)1, 1010)).append(this.reader.readInt()).append("--").append(this.reader.readInt()).toString();
        }
        this.infoDisplay.equipment[13] = new BattleUnit();
        for (byte slot = 0; slot < 14; ++slot) {
            if (this.reader.readByte() == 1) {
                if (slot == 13) {
                    this.infoDisplay.equipment[slot].iconId = 143;
                }
                else {
                    this.reader.readByte();
                    this.infoDisplay.setEquipment(slot, (BattleUnit)this.readNode(true));
                }
            }
        }
        this.applyFlagLabels((byte)0, this.getOtherSlotIds(), (byte)0);
        this.infoDisplay.setRank(this.reader.readByte());
        byte skillCount = this.reader.readByte();
        this.infoDisplay.initSkills(skillCount);
        for (int i = 0; i < skillCount; ++i) {
            this.infoDisplay.setSkill(this.reader.readShort(), i);
        }
        final String primary = this.reader.readString();
        final String secondary = this.reader.readString();
        final String tertiary = this.reader.readString();
        final int titleId = this.reader.readInt();
        final String title = this.reader.readString();
        this.infoDisplay.setTitle(titleId, title);
        this.infoDisplay.equipment[13].name = title;
        this.canvas.primaryText = "".equals(primary) ? Strings.get((byte)1, 1743) : primary;
        this.canvas.secondaryText = "".equals(secondary) ? Strings.get((byte)1, 1743) : secondary;
        this.canvas.tertiaryText = "".equals(tertiary) ? Strings.get((byte)1, 1743) : tertiary;
        this.infoLines[9] = new StringBuffer().append(Strings.get((byte)1, 1011)).append(this.canvas.primaryText).toString();
        this.infoLines[10] = new StringBuffer().append(Strings.get((byte)1, 1012)).append(this.canvas.secondaryText).toString();
        this.infoLines[11] = Strings.get((byte)1, 1013);
        this.infoDisplay.mode = ClientState.defaultMode;
    }
    
    private void readTimeSync() {
        final int posX = this.reader.readInt();
        this.currentEntity.moveBy(posX - this.currentEntity.posX, this.currentEntity.facing, ((ClientState)this.currentEntity).moveSpeed);
        this.currentEntity.posX = posX;
    }
    
    private ItemRecord readItemRecord() {
        final ItemRecord record = new ItemRecord();
        record.category = this.reader.readByte();
        record.id = this.reader.readInt();
        record.name = this.reader.readString();
        record.description = this.reader.readString();
        record.quantity = (short)(this.reader.readByte() & 0xFF);
        final byte flags = this.reader.readByte();
        record.quality = (byte)(flags & 0xF);
        record.timed = ((flags & 0x80) != 0x0);
        record.locked = ((flags & 0x40) != 0x0);
        record.stackable = ((flags & 0x20) != 0x0);
        if (record.timed) {
            record.duration = this.reader.readShort() * 10;
            record.startTime = this.currentTime;
        }
        byte count;
        if ((count = this.reader.readByte()) > 0) {
            record.initAttributes(count);
            for (byte b = 0; b < count; ++b) {
                record.attrNames[b] = this.reader.readString();
                record.attrMax[b] = this.reader.readByte();
                record.attrValues[b] = this.reader.readByte();
                record.attrDescriptions[b] = this.reader.readString();
                if (record.attrValues[b] > record.attrMax[b]) {
                    record.attrValues[b] = record.attrMax[b];
                }
            }
        }
        if ((count = this.reader.readByte()) > 0) {
            record.optionIndices = new byte[count];
            record.optionNames = new String[count];
            record.optionValues = new short[count][3];
            for (byte b2 = 0; b2 < count; ++b2) {
                record.optionIndices[b2] = b2;
                record.optionNames[b2] = this.reader.readString();
                record.optionValues[b2][0] = this.reader.readShort();
                record.optionValues[b2][1] = this.reader.readShort();
                record.optionValues[b2][2] = this.reader.readShort();
            }
        }
        if ((count = this.reader.readByte()) > 0) {
            record.tagNames = new String[count];
            record.tagLevels = new byte[count];
            for (int i = 0; i < count; ++i) {
                record.tagNames[i] = this.reader.readString();
                record.tagLevels[i] = this.reader.readByte();
            }
        }
        return record;
    }
    
    private void readInitData() {
        this.pairBuffer[0] = this.reader.readByte();
        this.pairBuffer[1] = this.reader.readByte();
        this.mode2 = this.reader.readByte();
        for (byte count = this.reader.readByte(), i = 0; i < count; ++i) {
            this.audio.add(this.readItemRecord());
        }
        this.readLastCode();
    }

    private void readMenuList() {
        this.setState(MODE_WAIT);
        this.history.removeAllElements();
        final String message = this.applyTemplate(this.reader.readString());

        final PlayerState player = (FaceAssets) this.world.characterMap.get(String.valueOf(this.world.localPlayerId));
        this.pairLabels = new String[2];
        this.pairLabels[0] = player.displayName;
        this.pairLabels[1] = message;

        byte optionCount = 0;
        int entryCount = 0;

        for (byte group = 0; group < 4; ++group) {
            final byte groupSize = this.reader.readByte();

            entryCount += groupSize;
            if (groupSize > 0) {
                for (byte b5 = 0; b5 < groupSize; ++b5) {
                    final ListItem entry = new ListItem();
                    if (group == 0) {
                        entry.kind = -4;
                    } else if (group == 1) {
                        entry.kind = -100;
                    } else if (group == 2) {
                        entry.kind = -2;
                    } else if (group == 3) {
                        entry.kind = -1;
                    }
                    entry.id = this.reader.readInt();
                    entry.label = this.reader.readString();
                        
                    if (group == 3 || group == 0 || group == 2) {
                        entry.status = this.reader.readByte();
                        if (entry.status == 0) {
                            entry.label = new StringBuffer().append(entry.label).append("[")
                                    .append(LabelTable.statusNames[0]).append("]").toString();
                        }
                    }
                    this.history.addElement(entry);
                }
            }
        }
        
        final byte extraCount = this.reader.readByte();
        
        ListItem option;
        
        for (byte i = 0; i < extraCount; ++i) {
            (option = new ListItem()).slot = this.reader.readByte();
            option.kind = this.reader.readByte();
            option.label = this.reader.readString();
            if (option.label.equals("")) {
                option.label = ColorTable.menuNames[option.kind];
            }
                        
            if (option.kind != -1) {
                this.history.addElement(option);
                optionCount = (byte)(optionCount + 1);
            }
        }
        
        if (this.history.size() > 0) {
            final ListItem closeEntry = new ListItem();
            closeEntry.kind = 61;
            closeEntry.label = Strings.get((byte)0, 1);
            this.history.addElement(closeEntry);
        }
        
        if (entryCount == 1 && optionCount == 0 && this.hasPendingAction) {
            final ListItem only;
            if ((only = (ListItem)this.history.elementAt(0)).kind == -100) {
                this.queuePacket(this.currentId2, only.id);
                this.historyIndex = 0;
            }
            else if (only.kind == -3 || only.kind == -4) {
                this.sendRequest(this.currentId2, only.id);
                this.currentId = only.id;
                this.historyIndex = 0;
            }
            else {
                this.updateDirty((byte)17);
            }
        }
        else if (entryCount <= 0 && optionCount <= 0) {
            this.updateDirty((byte)10);
        }
        else {
            this.updateDirty((byte)17);
        }
    }
 
    private void readPageContent() {
        this.pendingOp = 118;
        this.setState(MODE_WAIT);
        this.depth2 = this.reader.readByte();
        if (this.depth2 == 3) {
            final String message;
            this.audioSink = new DataSource(message = this.applyTemplate(this.reader.readString()), 16777215, (short)210);
            final String[] split = Painter.split(message, 210, GameData.font);
            int page = 0;
            int line = 0;
            final byte perPage = GameData.linesPerPage;
            if (split.length <= perPage) {
                this.lines = new String[1][perPage];
            }
            else if (split.length % perPage == 0) {
                this.lines = new String[split.length / perPage][perPage];
            }
            else {
                this.lines = new String[split.length / perPage + 1][perPage];
            }
            for (int i = 0; i < this.lines.length; ++i) {
                for (int j = 0; j < this.lines[i].length; ++j) {
                    this.lines[i][j] = "";
                }
            }
            for (int k = 0; k < split.length; ++k) {
                if (line > 0 && line % perPage == 0) {
                    ++page;
                }
                this.lines[page][line % perPage] = split[k];
                ++line;
            }
            return;
        }
        this.currentId = this.reader.readInt();
        this.cardNumber = this.reader.readString();
        final short number = this.reader.readShort();
        this.cardNumber = new StringBuffer().append("[").append(number).append("]").append(this.cardNumber).append("[").toString();
        final byte statusIndex = this.reader.readByte();
        this.cardNumber = new StringBuffer().append(this.cardNumber).append(LabelTable.statusNames[statusIndex]).append("]").toString();
        final String message = this.applyTemplate(this.reader.readString());
        this.audioSink = new DataSource(message, 16777215, (short)210);
        final String[] split = Painter.split(message, 210, GameData.font);
        final byte titleCount = this.reader.readByte();
        String[][] titleLines = null;
        int titleLineCount = 0;
        if (titleCount > 0) {
            titleLines = new String[titleCount][];
            this.headerText = Strings.get((byte)1, 1015);
            for (byte b = 0; b < titleCount; ++b) {
                final String title = this.reader.readString();
                this.headerText = new StringBuffer().append(this.headerText).append(" ").append(title).toString();
                titleLines[b] = Painter.split(title, 220, GameData.font);
                titleLineCount += titleLines[b].length;
            }
            ++titleLineCount;
        }
        else {
            this.headerText = null;
        }
        final byte itemCount = this.reader.readByte();
        int itemLineCount = 0;
        String[][] itemLines = null;
        if (itemCount > 0) {
            itemLines = new String[itemCount][];
            for (byte b2 = 0; b2 < itemCount; ++b2) {
                final String itemName = this.reader.readString();
                final byte required = this.reader.readByte();
                final byte owned = this.reader.readByte();
                final String unit = this.reader.readString();
                itemLines[b2] = Painter.split(new StringBuffer().append(itemName).append("  ").append((required == 0) ? "" : new StringBuffer().append(owned).append("/").append(required).append(" ").append(unit).toString()).toString(), 220, GameData.font);
                itemLineCount += itemLines[b2].length;
            }
            ++itemLineCount;
        }
        final int total = split.length + itemLineCount + titleLineCount;
        int page = 0;
        int line = 0;
        if (total <= 5) {
            this.lines = new String[1][5];
        }
        else if (total % 5 == 0) {
            this.lines = new String[total / 5][5];
        }
        else {
            this.lines = new String[total / 5 + 1][5];
        }
        for (int n8 = 0; n8 < this.lines.length; ++n8) {
            for (int n9 = 0; n9 < this.lines[n8].length; ++n9) {
                this.lines[n8][n9] = "";
            }
        }

        for (int n10 = 0; n10 < split.length; ++n10) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = split[n10];
            ++line;
        }
        if (titleLineCount > 0) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = Strings.get((byte)1, 1016);
            ++line;
            for (int n11 = 0; n11 < titleLines.length; ++n11) {
                for (int n12 = 0; n12 < titleLines[n11].length; ++n12) {
                    if (line > 0 && line % 5 == 0) {
                        ++page;
                    }
                    this.lines[page][line % 5] = titleLines[n11][n12];
                    ++line;
                }
            }
        }
        if (itemCount > 0) {
            if (line > 0 && line % 5 == 0) {
                ++page;
            }
            this.lines[page][line % 5] = Strings.get((byte)1, 1026);
            ++line;
            for (int n12 = 0; n12 < itemLines.length; ++n12) {
                for (int n13 = 0; n13 < itemLines[n12].length; ++n13) {
                    if (line > 0 && line % 5 == 0) {
                        ++page;
                    }
                    this.lines[page][line % 5] = itemLines[n12][n13];
                    ++line;
                }
            }
        }
        this.readPayloadTables();
    }

}
