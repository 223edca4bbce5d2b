import java.util.Hashtable;
import java.util.Vector;

public final class GameProtocol {
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    byte[] pairBuffer = new byte[2];
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public static byte FLAG_ZERO = 0;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public boolean ready3 = false;
    public int areaId;
    public byte level;
    public byte heightTiles;
    public boolean dirty;
    private byte aimPower;
    Vector events;
    byte sessionState;
    private int depth;
    String baseTitle;
    String statusText;
    private Hashtable labelMap;
    private int eventCount;
    public int counter3;
    public String loadMessage;
    private Vector deferredChunks;
    private short resetKey;
    byte curValue;
    private String label;
    public BattleUnit[] lists;
    public Bitmap[] sprites;
    public Hashtable activeIds;
    public Map map;
    public Skill[] slots2;
    private byte pendingAction2;
    long[][] longTables;
    private byte actionPhase;
    private byte handleDualUnitUpdate;
    private byte aiMode;
    private byte handleMessage;
    private Blit chatPacket;
    public byte subState;
    Vector pendingEvents;
    public byte targetIndex;
    public byte comboCount;
    public Vector messages;
    private byte handleStateChange;
    private byte contentType;
    private byte contentSubtype;

    private void readItemInfos() {
        try {
            this.setState(MODE_WAIT);
            this.clearEntries();
            byte b = this.reader.readByte();
            byte b2;
            if ((b2 = this.reader.readByte()) <= 0) {
                b2 = 1;
            }
            this.canvas.pageCount = b2;
            if (b > 0) {
                for (byte b3 = 0; b3 < b; ++b3) {
                    ItemInfo itemInfo;
                    (itemInfo = new ItemInfo()).id = this.reader.readInt();
                    itemInfo.name = this.reader.readString();
                    itemInfo.kind = 1;
                    itemInfo.level = this.reader.readByte();
                    this.events.addElement(itemInfo);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final boolean sendPair(byte b, byte b2) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.writeByte(b);
        this.writer.writeByte(b2);
        return this.connection.send(51, this.writer.toBytes());
    }

    private void readItemList() {
        try {
            this.setState(MODE_WAIT);
            this.clearEntries();
            byte b = this.reader.readByte();
            byte b2;
            if ((b2 = this.reader.readByte()) <= 0) {
                b2 = 1;
            }
            this.canvas.pageCount = b2;
            for (byte b3 = 0; b3 < b; ++b3) {
                ItemInfo itemInfo;
                (itemInfo = new ItemInfo()).id = this.reader.readInt();
                itemInfo.name = this.reader.readString();
                itemInfo.level = this.reader.readByte();
                this.events.addElement(itemInfo);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void readUnitUpdate() {
        final int int2 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        final byte byte4 = this.reader.readByte();
        this.reader.readShort();
        final Effect4 m;
        (m = new Effect4()).allocate((byte) 1);
        m.types[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.values[0] = this.reader.readShort();
        }
        final PlayerState entity;
        if ((entity = this.world.findEntity(int2, byte1)) == null) {
            return;
        }
        if (byte1 == 2) {
            ((FaceAssets) entity).reload();
        }
        if (entity.alive) {
            entity.setMode(byte2);
            entity.setAction(byte3, byte4);
            boolean b = false;
            if (byte1 == 3 && int2 == ((PlayerState) this.currentEntity).selfId) {
                if (GameData.isSlotEnabled((byte) 2, (byte) 5)) {
                    b = true;
                }
            } else if (GameData.isSlotEnabled((byte) 2, (byte) 4)) {
                b = true;
            }
            if (b && m.ids[0] != -1) {
                entity.spawnEffect(m.ids[0], m.values[0], entity.getSlotValue(0), 0, 0);
            }
        }
    }

    private void readDualUnits() {
        final byte byte1 = this.reader.readByte();
        final int int2 = this.reader.readInt();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        final int int3 = this.reader.readInt();
        final byte byte4 = this.reader.readByte();
        this.reader.readByte();
        final byte byte5 = this.reader.readByte();
        final byte byte6 = this.reader.readByte();
        final byte byte7 = this.reader.readByte();
        final byte byte8 = this.reader.readByte();
        final Effect4 m;
        (m = new Effect4()).allocate((byte) 1);
        m.types[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.values[0] = this.reader.readShort();
        }
        PlayerState entity;
        if ((entity = this.world.findEntity(int2, byte1)) != null && entity.alive) {
            if (m.types[0] != -1) {
                entity.setAction(m.types[0], byte2);
            }
            if (m.ids[0] != -1) {
                boolean b = false;
                if (byte1 == 3 && int2 == ((PlayerState) this.currentEntity).selfId) {
                    if (GameData.isSlotEnabled((byte) 2, (byte) 5)) {
                        b = true;
                    }
                } else if (GameData.isSlotEnabled((byte) 2, (byte) 4)) {
                    b = true;
                }
                if (b) {
                    final Effect effect;
                    if ((effect = entity.spawnEffect(m.ids[0], m.values[0], 0, Effect.DEFAULT_FLAG, byte4)) != null) {
                        effect.apply(byte5, byte6, byte7, byte8);
                    }
                }
            }
        }
        m.types[0] = this.reader.readByte();
        m.ids[0] = this.reader.readShort();
        if (m.ids[0] != -1) {
            m.values[0] = this.reader.readShort();
        }
        PlayerState entity2;
        if ((entity2 = this.world.findEntity(int3, byte3)) != null && entity2.alive) {
            if (m.types[0] != -1) {
                entity2.setAction(m.types[0], entity2.direction);
            }
            if (m.ids[0] != -1) {
                boolean b2 = false;
                if (byte3 == 3 && int3 == ((PlayerState) this.currentEntity).selfId) {
                    if (GameData.isSlotEnabled((byte) 2, (byte) 5)) {
                        b2 = true;
                    }
                } else if (GameData.isSlotEnabled((byte) 2, (byte) 4)) {
                    b2 = true;
                }
                if (b2) {
                    final Effect effect2;
                    (effect2 = entity2.spawnEffect(m.ids[0], m.values[0], 0, Effect.DEFAULT_FLAG, byte4)).apply(byte5, byte6, byte7, byte8);
                }
            }
        }
    }

    private final void readTarget(final Effect4 effect4, final int n) {
        effect4.types[n] = this.reader.readByte();
        final short[] ids = effect4.ids;
        final int n2 = n;
        final short n3;
        ids[n2] = (short) (n3 = this.reader.readShort());
        short n4 = n3;
        if (n3 != -1) {
            effect4.values[n2] = (short) (n4 = this.reader.readShort());
        }
    }

    private void readMoveEvents() {
        boolean b2 = true;
        boolean b4 = true;
        PlayerState entity = null;
        byte b5 = 0;
        final byte byte1 = this.reader.readByte();
        final boolean b6 = (byte1 & 0x1) != 0x0;
        final boolean b7 = (byte1 & 0x2) != 0x0;
        int n = -1;
        final Effect4 m = new Effect4();
        final int int1 = this.reader.readInt();
        final byte byte2;
        boolean b3;
        if ((byte2 = this.reader.readByte()) == 3 && int1 == ((PlayerState) this.currentEntity).selfId) {
            b3 = GameData.isSlotEnabled((byte) 2, (byte) 5);
        } else {
            b3 = GameData.isSlotEnabled((byte) 2, (byte) 4);
        }
        final int int2 = this.reader.readInt();
        final byte byte3 = this.reader.readByte();
        this.reader.readShort();
        final byte byte4 = this.reader.readByte();
        final short[] array = new short[2];
        if (byte4 == 0 || byte4 == 1) {
            array[0] = this.reader.readShort();
            array[1] = this.reader.readShort();
        }
        final int int3 = this.reader.readInt();
        final int int4 = this.reader.readInt();
        this.reader.readByte();
        final byte byte5 = this.reader.readByte();
        m.allocate((byte) 3);
        for (int n2 = 0; n2 < 3; ++n2) {
            this.readTarget(m, n2);
        }
        if (byte2 == this.currentEntity.entityType && int1 == ((PlayerState) this.currentEntity).selfId && !b6) {
            b2 = false;
            b4 = false;
        }
        if (b2) {
            if ((entity = this.world.findEntity(int1, byte2)) != null) {
                if (byte4 == 1) {
                    entity.stateArgs = array;
                } else if (byte4 == 0) {
                    entity.path = entity.buildPath(array[0], array[1], false);
                }
                if (byte2 == 2) {
                    ((FaceAssets) entity).reload();
                }
                if (entity.alive) {
                    if (m.types[0] != -1) {
                        if (b6) {
                            if (entity.slot != null) {
                                n = entity.slot.item.getId();
                                entity.slot.setFlag((byte) 5, true);
                                entity.slot.setValue(m.types[0], entity.direction, true);
                            }
                        } else if (entity.actionState != 5 || !b7) {
                            entity.setMode((byte) 5);
                            entity.setAction(m.types[0], byte5);
                            b5 = entity.getSlotValue(1);
                        }
                    }
                    if (m.ids[0] != -1 && b3) {
                        entity.spawnEffect(m.ids[0], m.values[0], entity.getSlotValue(0), 0, 0);
                    }
                }
            }
            PlayerState entity2;
            if ((entity2 = this.world.findEntity(int2, byte3)) != null && entity2.alive && m.ids[1] != -1 && b3) {
                entity2.spawnEffect(m.ids[1], m.values[1], b5, 0, 0);
            }
        }
        final byte byte7 = this.reader.readByte();
        boolean b9 = false;
        for (int b10 = 0; b10 < byte7; ++b10) {
            final int int7 = this.reader.readInt();
            final byte byte8 = this.reader.readByte();
            if (int7 == int1 && byte8 == byte2) {
                b9 = true;
            }
            final byte byte9 = this.reader.readByte();
            final int int8 = this.reader.readInt();
            final int int9 = this.reader.readInt();
            final int int10 = this.reader.readInt();
            final int int11 = this.reader.readInt();
            if (int7 == ((PlayerState) this.currentEntity).selfId && byte8 == 3 && int11 <= this.currentEntity.mp && int10 <= this.currentEntity.hp && (int1 != int7 || byte8 != byte2)) {
                if (entity != null) {
                    this.addText((byte) 1, new StringBuffer().append(Strings.getString((byte) 1, 948)).append(entity.name).append(Strings.getString((byte) 1, 949)).toString());
                }
                if (this.world.targetId == ((PlayerState) this.currentEntity).selfId && this.world.targetType == 3) {
                    this.world.targetId = int1;
                    this.world.targetType = byte2;
                }
            }
            final PlayerState entity3 = this.world.findEntity(int7, byte8);
            this.applyEntityState(entity3, (int) byte8);
            if (entity3 != null) {
                if (b4 && entity3.alive && m.ids[2] != -1 && b3) {
                    entity3.spawnEffect(m.ids[2], m.values[2], b5, 0, 0);
                }
                final short n6 = (short) (entity3.y - (entity3.maxBar - entity3.curBar));
                if (byte8 == 3 && (int7 == ((PlayerState) this.currentEntity).selfId || this.activeIds.containsKey(String.valueOf(int7)))
                        || byte2 == 3 && (int1 == ((PlayerState) this.currentEntity).selfId || this.activeIds.containsKey(String.valueOf(int1)))) {
                    boolean show = true;
                    if (byte8 == 3 && int7 != ((PlayerState) this.currentEntity).selfId && this.activeIds.containsKey(String.valueOf(int7))
                            && !GameData.isSlotEnabled((byte) 2, (byte) 2)) {
                        show = false;
                    }
                    if (show) {
                        if (byte9 == 0) {
                            entity3.setPosition(entity3.x, n6, n);
                        } else if (byte9 == 4) {
                            if (int8 > 0) {
                                entity3.applyChange(int8, entity3.x, (short) (n6 - GameData.fontHeight), n);
                            } else if (int8 < 0) {
                                entity3.applyChangeAt(0 - int8, entity3.x, n6, (byte) 1, (byte) 2, n);
                            }
                            if (int9 < 0) {
                                entity3.applyChangeAt(0 - int9, entity3.x, n6, (byte) 1, (byte) 1, n);
                            } else if (int9 > 0) {
                                entity3.applyChange(int9, entity3.x, (short) (n6 - GameData.fontHeight), n);
                            }
                        } else if (byte9 == 1) {
                            entity3.applyHeal(entity3.x, n6, n);
                        } else if (byte9 == 2) {
                            entity3.applyScale(entity3.x, n6, n);
                        } else if (byte9 == 3) {
                            entity3.applyRate(entity3.x, n6, n);
                        } else if (byte9 == 6) {
                            entity3.applyLimit(entity3.x, n6, n);
                        } else if (byte9 == 8) {
                            entity3.applyCap(entity3.x, n6, n);
                        } else if (byte9 == 7) {
                            entity3.applyFlag(entity3.x, n6, n);
                        } else if (byte9 == 9) {
                            entity3.applyBoost(entity3.x, n6, n);
                        } else if (int8 > 0) {
                            entity3.applyChangeAt(int8, entity3.x, n6, (byte) -1, (byte) 0, n);
                        } else if (int8 < 0) {
                            entity3.applyChangeAt(0 - int8, entity3.x, n6, (byte) 1, (byte) 2, n);
                        }
                        if (byte8 == 3 && int7 == ((PlayerState) this.currentEntity).selfId) {
                            if (int9 < 0) {
                                entity3.applyChangeAt(0 - int9, entity3.x, n6, (byte) 1, (byte) 1, n);
                            } else if (int9 > 0) {
                                entity3.applyChangeAt(int9, entity3.x, n6, (byte) 1, (byte) 3, n);
                            }
                        }
                    }
                }
                entity3.hp = int10;
                entity3.mp = int11;
                this.updateListEntry(entity3);
                if (int10 <= 0) {
                    entity3.hp = 0;
                    if (byte8 == 3 && int7 == ((PlayerState) this.currentEntity).selfId) {
                        PlayerState killer;
                        if ((killer = this.world.findEntity(int1, byte2)) != null) {
                            String text;
                            if (byte2 == 3) {
                                text = new StringBuffer().append(Strings.getString((byte) 1, 950)).append(ColorTable.names[killer.jobIndex])
                                        .append(Strings.getString((byte) 1, 1748)).append(killer.name).append(Strings.getString((byte) 1, 951))
                                        .toString();
                            } else {
                                text = new StringBuffer().append(Strings.getString((byte) 1, 950)).append(killer.name)
                                        .append(Strings.getString((byte) 1, 951)).toString();
                            }
                            this.statusText = new StringBuffer().append(text).append(this.baseTitle).toString();
                        } else {
                            this.statusText = this.baseTitle;
                        }
                        this.statusText = new StringBuffer().append(this.statusText).append(Strings.getString((byte) 1, 952)).toString();
                        this.clearSlots();
                        this.ready3 = false;
                        this.resetSlotTimers();
                    } else {
                        if (int7 == this.areaId && byte8 == this.level) {
                            this.clearSlots();
                        }
                        if (int7 == this.world.targetId && byte8 == this.world.targetType) {
                            this.world.cancelTarget();
                            this.world.panel.ready = false;
                        }
                    }
                    if (entity3.x > this.world.viewLeft && entity3.x < this.world.viewRight && entity3.y > this.world.viewTop && entity3.y < this.world.viewBottom) {
                        entity3.setHighlight((byte) 2);
                        entity3.spawnEffect(9000, 66, 0, 0, 0);
                        entity3.setMode((byte) 2);
                        entity3.setAction((byte) 4, entity3.direction);
                    } else {
                        entity3.setMode((byte) 0);
                        entity3.setAction((byte) 0, entity3.direction);
                        entity3.visible = false;
                    }
                }
            }
        }
        PlayerState attacker;
        if (!b9 && (attacker = this.world.findEntity(int1, byte2)) != null) {
            attacker.hp = int3;
            attacker.mp = int4;
            this.updateListEntry(attacker);
            if (attacker.hp <= 0) {
                attacker.hp = 0;
                if (byte2 == 3 && int1 == ((PlayerState) this.currentEntity).selfId) {
                    this.clearSlots();
                    this.ready3 = false;
                    this.resetSlotTimers();
                } else {
                    if (int1 == this.areaId && byte2 == this.level) {
                        this.clearSlots();
                    }
                    if (int1 == this.world.targetId && byte2 == this.world.targetType) {
                        this.world.cancelTarget();
                        this.world.panel.ready = false;
                    }
                }
                if (attacker.x > this.world.viewLeft && attacker.x < this.world.viewRight && attacker.y > this.world.viewTop && attacker.y < this.world.viewBottom) {
                    attacker.setHighlight((byte) 2);
                    attacker.spawnEffect(9000, 66, 0, 0, 0);
                    attacker.setAction((byte) 4, attacker.direction);
                    attacker.setMode((byte) 2);
                    return;
                }
                attacker.setMode((byte) 0);
                attacker.setAction((byte) 0, attacker.direction);
                attacker.visible = false;
            }
        }
    }

    private void readMessageEvent() {
        if (this.reader.readBoolean()) {
            final int int1 = this.reader.readInt();
            final String string = this.reader.readString();
            final Message2 element;
            (element = new Message2()).text = new StringBuffer(String.valueOf(string)).append(Strings.getString((byte) 1, 953)).toString();
            element.type = 114;
            element.time = int1;
            this.messages.addElement(element);
            return;
        }
        this.queueText(new StringBuffer(String.valueOf(this.reader.readString())).append(Strings.getString((byte) 1, 954)).toString());
    }

    private void readStatePrompt() {
        final int int1 = this.reader.readInt();
        this.world.playerMap.get(String.valueOf(int1));
        this.sessionState = this.reader.readByte();
        this.setMarker((byte) 4);
    }

    private void readNotice() {
        byte byte1;
        if ((byte1 = this.reader.readByte()) > 0) {
            this.queueText(new StringBuffer(String.valueOf(Strings.getString((byte) 1, 955))).append(byte1).append(Strings.getString((byte) 1, 956)).toString());
            return;
        }
        this.queueText(Strings.getString((byte) 1, 957));
    }

    private void readPairedNotice() {
        final String s = this.reader.readString();
        final String s2 = this.reader.readString();
        final int int1 = this.reader.readInt();
        final int int2 = this.reader.readInt();
        this.world.playerMap.get(String.valueOf(int1));
        this.world.playerMap.get(String.valueOf(int2));
        if (this.reader.readBoolean()) {
            this.sendChatText(new StringBuffer(String.valueOf(s2)).append(Strings.getString((byte) 1, 1750)).append(s).append(Strings.getString((byte) 1, 958)).toString());
            return;
        }
        this.sendChatText(new StringBuffer(String.valueOf(s)).append(Strings.getString((byte) 1, 959)).append(s2).toString());
    }

    public final void sendChatText(final String text) {
        final Blit c;
        (c = new Blit()).type = 7;
        c.name = "";
        c.putInt(0);
        c.putString(text);
        this.dispatchEvent((byte) 7, c);
    }

    private void readAttributes() {
        final short short1 = this.reader.readShort();
        PlayerState entity = null;
        for (short n = 0; n < short1; ++n) {
            final int int1 = this.reader.readInt();
            final byte byte1 = this.reader.readByte();
            final byte hair = this.reader.readByte();
            final byte face = this.reader.readByte();
            final byte weapon = this.reader.readByte();
            if (byte1 == 3) {
                if (int1 == ((PlayerState) this.currentEntity).selfId) {
                    return;
                }
                entity = (PlayerState) this.world.playerMap.get(String.valueOf(int1));
            } else if (byte1 == 2) {
                entity = (PlayerState) this.world.npcMap.get(String.valueOf(int1));
            }
            if (entity != null) {
                entity.hair = hair;
                entity.face = face;
                entity.weapon = weapon;
            }
        }
    }

    private void readTimerUpdate() {
        final int int1 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final int int2 = this.reader.readInt();
        final int int3 = this.reader.readInt();
        final PlayerState entity;
        if ((entity = this.world.findEntity(int1, byte1)) != null) {
            entity.hp = int2;
            entity.mp = int3;
        }
    }

    private void readEntityUpdate() {
        final int int1 = this.reader.readInt();
        final byte byte1 = this.reader.readByte();
        final String string = this.reader.readString();
        final byte byte2 = this.reader.readByte();
        final byte byte3 = this.reader.readByte();
        int int2 = -1;
        if (byte3 == 1) {
            int2 = this.reader.readInt();
        }
        final PlayerState entity;
        if ((entity = this.world.findEntity(int1, byte1)) == null) {
            if (this.currentEntity != null && int1 == ((PlayerState) this.currentEntity).selfId) {
                this.currentEntity.setText(string, byte2, int2);
                return;
            }
        } else {
            ((GameState) entity).setText(string, byte2, int2);
        }
    }

    private void handleResync() {
        this.applyFlagUpdates();
    }

    private void handleDataChunk() {
        final byte byte1;
        if ((byte1 = this.reader.readByte()) == 0) {
            this.queueText(Strings.getString((byte) 1, 960));
            final short n = (short) this.reader.readByte();
            for (int i = 0; i < n; ++i) {
                final byte byte2 = this.reader.readByte();
                final short short2 = this.reader.readShort();
                final DataEntry dataEntry;
                if ((dataEntry = (DataEntry) this.labelMap.remove(new StringBuffer().append(byte2).append("_").append(short2).toString())) != null) {
                    dataEntry.state = 2;
                }
            }
            return;
        }
        final byte byte3 = this.reader.readByte();
        final short short3;
        final String value = String.valueOf(short3 = this.reader.readShort());
        int int1 = this.reader.readInt();
        final short short4 = this.reader.readShort();
        final String string = new StringBuffer().append(byte3).append("_").append(short3).toString();
        final DataEntry dataEntry2;
        if ((dataEntry2 = (DataEntry) this.labelMap.get(string)) == null) {
            return;
        }
        // The first chunk carries the total size; later chunks carry their offset.
        if (dataEntry2.payload == null) {
            if (int1 < 0) {
                return;
            }
            dataEntry2.payload = new byte[int1];
            dataEntry2.dataSize = (short) int1;
            int1 = 0;
            dataEntry2.state = 1;
        }
        if (int1 < 0 || short4 < 0 || int1 > dataEntry2.payload.length - short4) {
            return;
        }
        this.reader.readBytes(dataEntry2.payload, int1, short4);
        if (dataEntry2.dataSize == int1 + short4) {
            dataEntry2.state = 3;
            final FileHandle resource;
            if ((resource = ResourceManager.findResource(byte3, value)) != null) {
                ResourceManager.loadResource(resource, this.depth != 2);
            }
            ResourceManager.releaseEntry(dataEntry2);
            this.labelMap.remove(string);
            if (this.labelMap.size() == 0) {
                this.eventCount = 0;
                if (this.depth == 2) {
                    this.resetSession();
                    this.finishLoading();
                    this.depth = 0;
                    return;
                }
                if (this.depth == 0) {
                    return;
                }
            } else if (this.depth == 2) {
                this.counter3 = (byte) (90 - this.labelMap.size() * 90 / this.eventCount);
                this.loadMessage = new StringBuffer().append(Strings.getString((byte) 1, 985)).append(ResourceManager.typeNames[dataEntry2.getDataType()]).append("...").toString();
            }
        }
    }

    private void resetSession() {
        this.world.clearEntities();
        this.startGame(this.resetKey);
        this.pendingEvents.removeAllElements();
        if (this.deferredChunks != null) {
            final int size;
            if ((size = this.deferredChunks.size()) > 0) {
                for (int i = 0; i < size; ++i) {
                    final DataEntry dataEntry;
                    ResourceManager.saveEntry((dataEntry = (DataEntry) this.deferredChunks.elementAt(i)).getDataType(), dataEntry.dataId, false);
                }
                this.deferredChunks.removeAllElements();
            }
            this.deferredChunks = null;
        }
    }
}
