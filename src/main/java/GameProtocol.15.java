import java.util.Vector;

public final class GameProtocol
{
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    byte[] header = new byte[8];
    GameState currentEntity = null;
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    DataStore dataSource;
    int currentTime;
    public boolean running = true;
    public byte phase = 0;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    boolean checkOnly = false;
    public int pendingOp = 0;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public byte activeSlot2 = -1;
    public byte commandMode = 0;
    public boolean dirty;
    public byte colIndex;
    public byte layer;
    byte counter4;
    public DataSource audioSink;
    byte[][] dataBlocks;
    public int[][][] grid;
    private String label;
    public Bitmap[] sprites;
    public Map map;
    public String title2;
    public String errorText3;
    public Skill[] slots2;
    public long timestamp;
    public byte argCount;
    public String callName;
    public String lastText2;
    public byte column;
    public Skill cursor;
    public long duration;
    public String caption;
    public byte mode;
    private byte pendingAction2;
    public byte boolKind;
    Effect3 camera;
    Quest[] effects;
    int ids3[][];
    String names2[][];
    short codes[][];
    long longTables[][];
    byte byteTables[][];
    boolean inCall;
    public boolean resumePending;
    public boolean pausePending;
    public byte currentIndex2;
    public boolean strictMode;
    public byte loopState;
    public byte subState;
    public byte blendMode;
    public byte cmdSlotB;
    public String displayText;
    Vector blocks;

   private void beginScript() {
        byte flags = reader.readByte();
        if(flags == 1) {
            String name = title2;
            short avatarId = reader.readShort();
            map = new Map(this);
            map.title = name;
            map.code = avatarId;

            setDirty((byte)2);
            String caption = name + Strings.getString((byte)1, 1158);
            queueText(caption);
        } else {
            String title = reader.readString();
            queueText(title);
        }
    }

   private void endWait() {
        byte imageFlag = 0;
        if((imageFlag = reader.readByte()) > 0) {
            reader.readByte();
            Equipment eq = readNode(true);
            canvas.addItemToBag(eq);
            map.addItem(eq);
        }
        long gold = reader.readInt();
        canvas.setGoldValue(gold);
        if(pausePending && !resumePending) {
            queueText(Strings.getString((byte)1, 1160));
            canvas.confirmMode = 0;
        } else if(!pausePending && resumePending) {
            canvas.confirmMode = 3;
        }
        resumePending = false;
        pausePending = false;
    }

   private void beginPause() {
        pausePending = true;
        queueText(Strings.getString((byte)1, 1159));
    }

   private void finishStep() {
        if(pausePending && !resumePending) {
            queueText(Strings.getString((byte)1, 1160));
            canvas.confirmMode = 0;
        } else if(!pausePending && resumePending) {
            canvas.confirmMode = 3;
        }
        boolean finish = reader.readBoolean();
        if(!finish) {
            byte index = reader.readByte();
            map.advance(index);
            canvas.removeBagItem(index);
        } else {
            map.complete();
            canvas.clearBag();
        }
        resumePending = false;
        pausePending = false;
    }

   private void restoreSlot() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(inCall) {
                Equipment e = buffer.findSlotItem(cmdSlotB, blendMode);
                map.applyItem(e, blendMode);
                canvas.addItemWithSlot(e);
                buffer.setSlotUsed(cmdSlotB, blendMode, false);
            }
        } else {
            String info = reader.readString();
            queueText(info);
        }
        resumePending = false;
        pausePending = false;
    }

   private void finishBlock() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            byte b2 = reader.readByte();
            if(b2 > 0)
            {
                for(byte i1 = 0; i1 < b2; i1++)
                {
                    String s1 = Strings.getString((byte)1, 1161) + " " + reader.readString() + " x " + reader.readShort();
                    byte color = reader.readByte();
                    queueMessage(s1, color);
                }

            }
            byte b3 = reader.readByte();
            for(byte i1 = 0; i1 < b3; i1++) {
                readItemEntry();
            }
            map.flush();
            map.close();
            map = null;
            setDirty((byte)10);
        } else if(flags == 0) {
            if(map != null) {
                map.cancel();
                map.close();
                map = null;
                setDirty((byte)10);
                String cancelInfo = reader.readString();
                queueText(cancelInfo);
            }
        } else if(flags == -1) {
            canvas.confirmMode = 2;
            errorText3 = reader.readString();
        }
    }

   private void applySlot() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 0) {
            String s = Strings.getString((byte)1, 1162);
            queueText(s);
        } else {
            byte isLevel = reader.readByte();
            if(isLevel == 1) {
                buffer.clearAll();
                buffer.skillSlots[currentIndex2].active = true;
                currentEntity.setValue(reader.readByte(), reader.readShort());
            } else {
                buffer.skillSlots[currentIndex2].active = false;
                currentEntity.setValue((byte)0, (short)-1);
            }
            applyEntityState(currentEntity, 3);
            canvas.loadFabaoEquipScreen();
        }
    }

   private void updateEntry() {
        byte type = reader.readByte();
        int id = reader.readInt();
        byte has = reader.readByte();
        PlayerState ch = world.findEntity(id, type);
        if(has == 1) {
            byte slot = reader.readByte();
            short value = reader.readShort();
            if(ch != null) {
                ch.setValue(slot, value);
            }
        } else if(ch != null){
            ch.setValue((byte)0, (short)-1);
        }
        applyEntityState(ch, 3);
    }

   private void closeEntry() {
        setState(MODE_IDLE);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(buffer.skillSlots[currentIndex2].active && buffer.skillSlots[currentIndex2].ready) {
                currentEntity.stateCode = 5;
            }
            String s = Strings.getString((byte)1, 1163) + buffer.skillSlots[currentIndex2].getLabel() + Strings.getString((byte)1, 1623);
            queueText(s);
            buffer.skillSlots[currentIndex2] = null;
            buffer.skillSlots[currentIndex2] = new Skill();
            canvas.loadFabaoEquipScreen();
        } else {
            String s = Strings.getString((byte)1, 1164);
            queueText(s);
        }
    }

   private void setIdleMode() {
        setState(MODE_IDLE);
    }

   private void updateSlotInfo() {
        byte slot = reader.readByte();
        short oldLevel = (short)(reader.readByte() & 0xff);
        buffer.skillSlots[slot].minDamage = reader.readInt();
        buffer.skillSlots[slot].maxDamage = reader.readInt();
        buffer.skillSlots[slot].cooldown = reader.readInt();
        if(buffer.skillSlots[slot].range != oldLevel) {
            String s = Strings.getString((byte)1, 1165) + buffer.skillSlots[slot].baseName + Strings.getString((byte)1, 1166) + buffer.skillSlots[slot].range + Strings.getString((byte)1, 634);
            queueText(s);
        }
        buffer.skillSlots[slot].range = oldLevel;
    }

   public final void releaseSlots() {
        if(slots2 != null && column == slots2.length)
            buffer.clearSlots();
        slots2 = null;
    }

   private void allocateSlots(byte b) {
        slots2 = new Skill[10];
        for(int i = 0; i < 10; i++) {
            slots2[i] = new Skill();
        }
    }

   private void readHeader() {
        pendingOp = 169;
        byte flags = reader.readByte();
        if(flags == 1) {
            setState(MODE_WAIT);
            timestamp = reader.readLong();
            argCount = reader.readByte();
            callName = reader.readString();
            reader.readString();
        } else {
            String info = reader.readString();
            queueText(info);
            canvas.selectedIndex = -1;
            setState(MODE_IDLE);
        }
    }

   public final boolean sendStatus() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(canvas.selectedIndex);
        return connection.send(170, writer.toBytes());
    }

   public final void restoreBlock() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            byte slotIndex = reader.readByte();
            buffer.skillSlots[slotIndex] = readRecord();
            lastText2 = reader.readString();
            byte slot2 = reader.readByte();
            short state = reader.readShort();
            if(buffer.skillSlots[slotIndex].active) {
                currentEntity.setValue(slot2, state);
            }
            if(buffer.skillSlots[slotIndex].bonus == buffer.skillSlots[slotIndex].mode)
            {
                canvas.selectedIndex = -1;
            }
        } else {
            lastText2 = reader.readString();
            canvas.selectedIndex = -1;
        }
        queueText(lastText2);
    }

   public final boolean sendIndex(byte slot) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(slot);
        currentIndex2 = slot;
        return connection.send(388, writer.toBytes());
    }

   private void updateSlotFrame() {
        setState(MODE_IDLE);
        canvas.state = 0;
        byte flags = reader.readByte();
        if(flags == 1) {
            buffer.skillSlots[currentIndex2].grade = reader.readByte();
            currentEntity.nextTime = reader.readLong();
            String data = reader.readString();
            queueText(data);
            canvas.loadFabaoEquipScreen();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   private void lookupEntry() {
        int id = reader.readInt();
        String info = reader.readString();
        GameState npc = (GameState)world.entityMap.get(String.valueOf(id));
        applyEntityState(npc, 3);
        PlayerState ch = (PlayerState)currentEntity;
        if(id == ch.ownerId) {
            Blit messageBlock = new Blit();
            messageBlock.type = 7;
            messageBlock.text = "";
            messageBlock.setText(info);
            dispatchEvent(messageBlock.type, messageBlock);
        }
    }

   private void beginSection() {
        setState(MODE_WAIT);
        readSlotTable();
        readSlotDefs(false);
        setState(MODE_WAIT);
    }

   private void swapSlots() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            byte slot1 = reader.readByte();
            byte slot2 = reader.readByte();
            colIndex = reader.readByte();
            Skill temp = buffer.skillSlots[slot1];
            buffer.skillSlots[slot1] = slots2[slot2];
            slots2[slot2] = temp;
            canvas.refreshSlotScreen();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   private void readSlots() {
        byte count = reader.readByte();
        for(byte i = 0; i < count; i++) {
            byte slot = reader.readByte();
            buffer.skillSlots[slot] = readSlotRecord();
            String s = Strings.getString((byte)1, 1424) + buffer.skillSlots[slot].getLabel() + Strings.getString((byte)1, 1623);
            queueText(s);
        }
    }

   private void readSlotDefs(boolean isInit) {
        byte count = reader.readByte();
        buffer.setCount(count);
        if(isInit) {
            if(count <= 0) {
                setState(MODE_IDLE);
                if(strictMode)
                {
                    String str = Strings.getString((byte)1, 1167);
                    queueText(str);
                } else {
                    String str = Strings.getString((byte)1, 1168);
                    queueText(str);
                }
            } else {
                setState(MODE_WAIT);
            }
        }
        short power[] = new short[count];
        if(strictMode) {
            if(count > 0) {
                for(int i = 0; i < count; i++) {
                    byte slot = reader.readByte();
                    buffer.skillSlots[slot] = readSlotRecord();
                    if(buffer.skillSlots[slot].active) {
                        currentEntity.stateCode = buffer.skillSlots[slot].rank;
                    }
                    power[i] = buffer.skillSlots[slot].power;
                    applyMagicEffect(power);
                }
            }
        } else {
            Skill entry = new Skill();
            entry = null;
            if(count > 0) {
                for(int i = 0; i < count; i++) {
                    reader.readByte();
                    Skill temp = readSlotRecord();
                    if(temp.active) {
                        cursor = temp;
                    }
                }
            }
        }
    }

   private Skill readSlotRecord() {
        Skill entry = new Skill();
        entry.ready = true;
        entry.power = reader.readShort();
        entry.count = reader.readInt();
        entry.baseName = reader.readString();
        entry.active = reader.readBoolean();
        entry.range = (short)reader.readByte();
        entry.minDamage = reader.readInt();
        entry.maxDamage = reader.readInt();
        entry.tier = reader.readByte();
        entry.stackLimit = reader.readByte();
        entry.grade = reader.readByte();
        entry.rank = reader.readByte();
        entry.cooldown = reader.readInt();
        entry.bonus = reader.readByte();
        entry.mode = reader.readByte();
        entry.buffer[0] = reader.readByte();
        entry.buffer[1] = reader.readByte();
        entry.stage = reader.readByte();
        entry.hitCount = reader.readByte();
        entry.targetCount = reader.readByte();
        entry.slotCount = reader.readByte();
        entry.allocate(entry.hitCount);
        for(byte j = 0; j < entry.hitCount; j++) {
            if(j >= entry.slotCount) {
                entry.states[j] = -1;
                entry.names[j] = Strings.getString((byte)1, 1169);
                entry.costs[j] = -1;
            } else {
                entry.states[j] = reader.readByte();
                entry.names[j] = reader.readString();
                entry.values[j] = reader.readShort();
                entry.flags[j] = reader.readByte();
                entry.costs[j] = reader.readShort();
            }
        }
        return entry;
    }

   public final boolean sendTriple(byte b1, byte b2, byte b3) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(b1);
        writer.writeByte(b2);
        writer.writeByte(b3);
        return connection.send(269, writer.toBytes());
    }

   private void readTiming() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            duration = reader.readLong();
            reader.readString();
        } else {
            duration = reader.readLong();
            String info = reader.readString();
            queueText(info);
        }
    }

   public final boolean sendQuad(byte b1, byte b2, byte b3, byte b4) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(b1);
        writer.writeByte(b2);
        writer.writeByte(b3);
        writer.writeByte(b4);
        return connection.send(384, writer.toBytes());
    }

   private void readBlockHeader() {
        mode = 0;
        caption = "";
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            currentEntity.nextTime = reader.readLong();
            reader.readByte();
            for(int i = 0; i < 3; i++) {
                byte b2 = reader.readByte();
                for(int i1 = 0; i1 < b2; i1++) {
                    byte bt1 = reader.readByte();
                    byte bt2 = reader.readByte();
                    setSlotValue(bt1, bt2);
                }

            }

            pendingAction2 = reader.readByte();
            buffer.skillSlots[pendingAction2] = readRecord();
            mode = reader.readByte();
            caption = reader.readString();
        } else {
            String info = reader.readString();
            queueText(info);
        }
    }

   // Reads a skill record without its per-hit entries.
   private Skill readRecord() {
        Skill entry = new Skill();
        entry.ready = true;
        entry.power = reader.readShort();
        entry.count = reader.readInt();
        entry.baseName = reader.readString();
        entry.active = reader.readBoolean();
        entry.range = (short)reader.readByte();
        entry.minDamage = reader.readInt();
        entry.maxDamage = reader.readInt();
        entry.tier = reader.readByte();
        entry.stackLimit = reader.readByte();
        entry.grade = reader.readByte();
        entry.rank = reader.readByte();
        entry.cooldown = reader.readInt();
        entry.bonus = reader.readByte();
        entry.mode = reader.readByte();
        entry.buffer[0] = reader.readByte();
        entry.buffer[1] = reader.readByte();
        entry.stage = reader.readByte();

        return entry;
    }

   // Sets an entry's count and drops the entry once the count is zero.
   private void setSlotValue(byte slot, byte value) {
        buffer.entries[slot].count = value;
        if(value == 0) {
            buffer.entries[slot] = null;
        }
    }

   public final boolean sendSlotAux() {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(pendingAction2);
        return connection.send(387, writer.toBytes());
    }

   private void readSlotInit() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            pendingAction2 = reader.readByte();
            buffer.skillSlots[pendingAction2] = readRecord();
            String q = reader.readString();
            queueText(q);
        } else {
            String e = reader.readString();
            queueText(e);
        }
    }

   public final boolean sendChoice(boolean b, byte mode, short slots[]) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeBoolean(b);
        boolKind = (byte)(b ? ((byte) (1)) : 0);
        if(!b) {
            writer.writeByte(mode);
            writer.writeByte((byte)slots.length);
            for(byte i = 0; i < slots.length; i++) {
                writer.writeShort(slots[i]);
            }

        }
        return connection.send(272, writer.toBytes());
    }

   private void readFlag() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(boolKind != 1) {
                byte slot = reader.readByte();
                buffer.skillSlots[slot] = readSlotRecord();
                String str = Strings.getString((byte)1, 1171);
                queueText(str);
                canvas.buildListScreen();
            } else if(!reader.readBoolean()) {
                String str = Strings.getString((byte)1, 1170);
                queueText(str);
                setState(MODE_IDLE);
            }
        } else {
            setState(MODE_IDLE);
            String info = reader.readString();
            queueText(info);
        }
    }

   public final boolean sendMode(byte b1, byte b2, byte b3) {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(b1);
        boolKind = b1;
        writer.writeByte(b2);
        if(b1 != 0) {
            writer.writeByte(b3);
        }
        return connection.send(270, writer.toBytes());
    }

   private void readArrays() {
        setState(MODE_WAIT);
        byte flags = reader.readByte();
        if(flags == 1) {
            if(boolKind == 0) {
                byte count = reader.readByte();
                canvas.iconCosts = new short[count];
                canvas.sprites = new Bitmap[count];
                canvas.descriptions2 = new String[count];
                applyTable((byte)4, buffer.makeTable((byte)4), true);
                for(byte i = 0; i < count; i++) {
                    canvas.iconCosts[i] = reader.readByte();
                    canvas.sprites[i] = buffer.items[canvas.iconCosts[i]];
                    canvas.descriptions2[i] = canvas.sprites[i].name;
                }

                canvas.showItemList();
            } else if(boolKind == 1) {
                displayText = reader.readString();
            } else {
                currentEntity.nextTime = reader.readLong();
                displayText = reader.readString();
                byte b1 = reader.readByte();
                buffer.skillSlots[b1] = readSlotRecord();
                byte count = reader.readByte();
                canvas.iconCosts = new short[count];
                canvas.sprites = new Bitmap[count];
                canvas.descriptions2 = new String[count];
                for(byte i = 0; i < count; i++) {
                    canvas.iconCosts[i] = reader.readByte();
                    canvas.sprites[i] = buffer.items[canvas.iconCosts[i]];
                    canvas.descriptions2[i] = canvas.sprites[i].name;
                }

                canvas.showItemList();
            }
        } else {
            setState(MODE_IDLE);
            if(boolKind == 0) {
                String info = Strings.getString((byte)1, 1172);
                queueText(info);
            } else {
                String str = reader.readString();
                queueText(str);
            }
        }
    }

   private void readMethodTable(byte opCode) {
        pendingOp = 173;
        if(loopState == 0) {
            loopState = 1;
        }
        Effect3 picSet = new Effect3();
        picSet.type = opCode;
        if(opCode == 3) {
            boolean val = reader.readBoolean();
            if(val) {
                setState(MODE_IDLE);
            }
            picSet.level = reader.readShort();
        }
        byte caption_count = reader.readByte();
        picSet.names = new String[caption_count];
        picSet.descs = new String[caption_count][];
        picSet.flags = new byte[caption_count];
        picSet.ids = new int[caption_count];
        picSet.values = new int[caption_count][];
        if(opCode == 3) {
            picSet.modes = new byte[caption_count];
            picSet.subModes = new byte[caption_count][];
        }

        for(byte i = 0; i < caption_count; i++) {
            picSet.names[i] = reader.readString();
            picSet.flags[i] = reader.readByte();
            picSet.ids[i] = reader.readInt();
            if(opCode == 3) {
                picSet.modes[i] = reader.readByte();
            }
            byte picture_count = reader.readByte();
            picSet.descs[i] = new String[picture_count];
            picSet.values[i] = new int[picture_count];
            if(opCode == 3) {
                picSet.subModes[i] = new byte[picture_count];
            }
            for(byte j = 0; j < picture_count; j++) {
                picSet.descs[i][j] = reader.readString();
                picSet.values[i][j] = reader.readInt();
                if(opCode == 3) {
                    picSet.subModes[i][j] = reader.readByte();
                }
            }

        }

        if(opCode == 0 || opCode == 1 || opCode == 2) {
            setState(MODE_WAIT);
            camera = picSet;
        } else if(opCode == 3) {
            picSet.owner = canvas;
            picSet.finish();
            picSet.payload = readByteArray();
            picSet.priority = reader.readInt();
            blocks.addElement(picSet);
        }
    }

   public final void releaseTables() {
       if(effects != null) {
           for(byte i = 0; i < effects.length; i++) {
               effects[i] = null;
           }

       }
       effects = null;
       ids3 = (int[][])null;
       names2 = (String[][])null;
       codes = (short[][])null;
       longTables = (long[][])null;
       byteTables = (byte[][])null;
    }

}
