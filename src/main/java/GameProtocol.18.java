import java.util.Hashtable;

/*
 * Client side of the game protocol: builds and sends request packets to the server,
 * handles outfit, item and action-result updates, and keeps item slot and target state.
 */
public final class GameProtocol {
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    byte mode2 = 0;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public byte phase = 0;
    public static byte FLAG_ZERO = 0;
    public static byte FLAG_ONE = 1;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    public String currentLine = null;
    public int currentId2;
    public Slot[] slots = new Slot[38];
    public Slot[] altSlots = new Slot[38];
    public Hashtable loadedImages = new Hashtable();
    public Clock clock = new Clock();
    public short[] cellY;
    public int areaId;
    public byte level;
    public int pendingCount;
    public static int lineLimit = 6;
    public int[] ids;
    String[] itemNames2;
    public int pendingValue;
    byte curValue;
    public Equipment[] entries;
    public byte direction;
    public Bitmap[] sprites;
    byte actorCount;
    byte cursorZ;
    byte cursorW;
    String lastValue;
    public Map map;
    public Skill[] slots2;
    public String lastName;
    private long lastSendTime;
    byte dataA;
    byte dataB;
    byte dataC;
    byte dataD;
    private short chosenX;
    private short chosenY;
    private byte selectedChannel;
    public boolean confirmed;
    public boolean ready;
    public byte area;
    public byte actionFlag;
    public byte subState;
    public boolean isSelecting;
    public byte actionKind;
    public String itemName;
    public int itemPrice;
    public int baseIndex;
    public short baseSize;
    public boolean centered;
    public byte actionParam;
    public byte actionValue;
    public Bitmap[] barItems;
    byte outfitState;
    public static byte pendingSelection = -1;

    /**
     * Sends a named request of the given mode through the packet queue. The name and time are
     * recorded before the mode is checked, so an unknown mode still blocks the same name for ten
     * seconds and returns false without sending. A null name throws.
     */
    public final boolean sendNamedRequest(byte mode, String name, String text, int value) {
        // The same name is not sent again within ten seconds
        if (name.equals(this.lastName) && Painter.currentTime() - this.lastSendTime < 10000L) {
            queueText(TextTable.get((byte) 1, 1218));
            return false;
        } else {
            this.lastSendTime = Painter.currentTime();
            this.lastName = name;
            PacketReader packet;
            (packet = new PacketReader()).reset();
            switch (mode) {
                case 1:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(text);
                    packet.write(value);
                    packet.write(name);
                    break;
                // Modes 2 to 5 share one layout: mode, own kind, name.
                case 2:
                case 3:
                case 4:
                case 5:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(name);
                    break;
                // Mode 6 adds the world's current target kind and id after the name.
                case 6:
                    packet.reset();
                    packet.write(mode);
                    packet.write(((PlayerState) this.currentEntity).kind);
                    packet.write(name);
                    packet.write(this.world.targetKind);
                    packet.write(this.world.targetId);
                    break;
                default:
                    return false;
            }
            this.queuePacket(160, packet.toBytes());
            return true;
        }
    }

    /**
     * Encodes the flag inverted: true is sent as 0 and false as 1. This sends at once on the
     * shared writer; sendToggleTextNow builds the same body and queues it instead.
     */
    public final boolean sendToggleText(boolean flag, String text) {
        this.writer.reset();
        if (flag) {
            this.writer.write((byte) 0);
        } else {
            this.writer.write((byte) 1);
        }

        this.writer.write(text);
        this.queueText(TextTable.get((byte) 1, 1219));
        return this.connection.send(48, this.writer.toBytes());
    }

    /**
     * Builds into its own PacketReader rather than the shared writer, then queues the request
     * under the same opcode as sendToggleText.
     */
    public final void sendToggleTextNow(boolean flag, String text) {
        PacketReader packet;
        (packet = new PacketReader()).reset();
        if (flag) {
            packet.write((byte) 0);
        } else {
            packet.write((byte) 1);
        }
        packet.write(text);
        this.queueText(TextTable.get((byte) 1, 1219));
        this.queuePacket(48, packet.toBytes());
    }

    public final boolean sendStatusPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(46, this.writer.toBytes());
    }

    /**
     * Same inverted flag encoding as sendToggleText, but on opcode 50 with a different notice.
     */
    public final boolean sendLevelText(boolean flag, String text) {
        this.writer.reset();
        if (flag) {
            this.writer.write((byte) 0);
        } else {
            this.writer.write((byte) 1);
        }

        this.writer.write(text);
        this.queueText(TextTable.get((byte) 1, 1220));
        return this.connection.send(50, this.writer.toBytes());
    }

    /**
     * Queued counterpart of sendLevelText. It uses its own PacketReader, not the shared writer.
     */
    public final void sendLevelTextNow(boolean flag, String text) {
        PacketReader packet;
        (packet = new PacketReader()).reset();
        if (flag) {
            packet.write((byte) 0);
        } else {
            packet.write((byte) 1);
        }
        packet.write(text);
        this.queueText(TextTable.get((byte) 1, 1220));
        this.queuePacket(50, packet.toBytes());
    }

    public final boolean sendFlagPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(49, this.writer.toBytes());
    }

    /**
     * Counts slots whose id or kind differs between slots and altSlots, skipping slots whose kind
     * is -2. sendSlotDelta writes this as its record count and must use the same test, or the
     * count and the records will disagree. With 38 slots the total always fits in a byte.
     */
    public final byte countChangedSlots() {
        byte count = 0;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2 && (((Slot) this.slots[i]).id != ((Slot) this.altSlots[i]).id || ((Slot) this.slots[i]).kind != ((Slot) this.altSlots[i]).kind)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * True if any slot not of kind -2 holds, in altSlots, kind 0 and an id equal to the entity's
     * first profile field. That field must parse as an int, or parseInt throws
     * NumberFormatException.
     */
    public final boolean hasMatchingSlot() {
        boolean found = false;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2 && ((Slot) this.altSlots[i]).id == Integer.parseInt(this.currentEntity.profile.fields[0].value) && ((Slot) this.altSlots[i]).kind == 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Layout: the count byte, then for each changed slot its index byte, the new kind byte and the
     * new id. The new values are read from altSlots.
     */
    public final boolean sendSlotDelta() {
        this.setState(MODE_SEND);
        this.writer.reset();
        byte changed = this.countChangedSlots();
        this.writer.write(changed);

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind((byte) i) != -2
                    && (((Slot) this.slots[i]).id != ((Slot) this.altSlots[i]).id || ((Slot) this.slots[i]).kind != ((Slot) this.altSlots[i]).kind)) {
                this.writer.write((byte) i);
                this.writer.write((byte) ((Slot) this.altSlots[i]).kind);
                this.writer.write(((Slot) this.altSlots[i]).id);
            }
        }

        return this.connection.send(34, this.writer.toBytes());
    }

    public final boolean sendValue(short value) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(value);
        return this.connection.send(128, this.writer.toBytes());
    }

    /**
     * Same opcode as sendScorePair, with the second value fixed at 0. lastValue keeps the sent
     * score as text.
     */
    public final boolean sendScore(short score) {
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(score);
        this.writer.write((short) 0);
        this.lastValue = String.valueOf(score);
        return this.connection.send(129, this.writer.toBytes());
    }

    public final boolean sendScorePair(short first, short second) {
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.lastValue = String.valueOf(first);
        return this.connection.send(129, this.writer.toBytes());
    }

    /**
     * The wire order is the reverse of the parameter order: second is written before first.
     */
    public final boolean sendPositionPair(byte first, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(second);
        this.writer.write(first);
        return this.connection.send(24, this.writer.toBytes());
    }

    /**
     * The four values are kept with a permuted mapping: first goes to dataD, second to dataC,
     * third to dataA and fourth to dataB.
     */
    public final boolean sendPlacement(byte first, byte second, byte third, byte fourth) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.writer.write(third);
        this.writer.write(fourth);
        this.dataA = third;
        this.dataC = second;
        this.dataB = fourth;
        this.dataD = first;
        return this.connection.send(263, this.writer.toBytes());
    }

    /**
     * The selection is kept in the static pendingSelection so that handleActionResult can name it
     * when the reply arrives.
     */
    public final boolean sendSelectAction(byte select, byte second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(select);
        this.writer.write(second);
        pendingSelection = select;
        return this.connection.send(265, this.writer.toBytes());
    }

    /**
     * Reads the reply to sendSelectAction. The read order must match the server layout: result
     * byte, then on success a sub-result byte, and a long only when the sub-result is 0.
     */
    public final void handleActionResult() {
        this.setState(MODE_IDLE);
        byte result;
        if ((result = this.reader.readByte()) == 1) {
            byte subResult;
            if ((subResult = this.reader.readByte()) == 0) {
                // The notice shows the time elapsed since the previous stamp, and this stamp then
                // becomes the new base.
                long stamp = this.reader.readLong();
                this.queueText(new StringBuffer().append(TextTable.get((byte) 1, 1424)).append(Painter.formatDuration(stamp - this.currentEntity.lastTimestamp)).toString());
                this.currentEntity.lastTimestamp = stamp;
            } else {
                // Only this branch clears pendingSelection back to -1.
                GameScreen.confirmPending = true;
                this.canvas.setDialogState(pendingSelection);
                pendingSelection = -1;
            }
        } else if (result == -1) {
            this.queueText(TextTable.get((byte) 1, 1221));
        } else {
            // Any result other than 1 or -1 names the pending colour, so pendingSelection must
            // still hold the value sent.
            this.queueText(new StringBuffer().append(TextTable.get((byte) 1, 1222)).append(ColorTable.names[pendingSelection]).append(TextTable.get((byte) 1, 1223)).toString());
        }
    }

    /**
     * Applies one outfit slot change, then rebuilds the image cache for all eight entries.
     * outfitState ends as the state of the last active entry, or -1 when none is active.
     */
    public final void handleOutfitUpdate() {
        this.outfitState = -1;
        byte slot = this.reader.readByte();
        byte value = this.reader.readByte();
        // Maps the server's slot number to the outfit image index
        int[] order = new int[]{0, 2, 3, 6, 7, 1, 4, 5};
        this.buffer2[order[slot]] = value;

        for (int i = 0; i < this.buffer2.length; ++i) {
            // Value 1 loads the "y" image and value 2 loads the plain image. Each image is loaded
            // only once while it stays cached.
            if (this.buffer2[i] == 1) {
                if (GameData.blueNumImages[i] == null) {
                    GameData.blueNumImages[i] = Painter.loadImage(new StringBuffer().append("/ui/outfit").append(i).append("y.png").toString());
                }

                this.outfitState = 1;
            } else if (this.buffer2[i] == 2) {
                if (GameData.redNumImages[i] == null) {
                    GameData.redNumImages[i] = Painter.loadImage(new StringBuffer().append("/ui/outfit").append(i).append(".png").toString());
                }

                this.outfitState = 2;
            } else {
                // Any other value drops both cached images for that entry.
                GameData.redNumImages[i] = null;
                GameData.blueNumImages[i] = null;
            }
        }

        if (this.outfitState != -1) {
            // The shared bar image is kept only while at least one entry is active.
            if (GameData.extraImage == null) {
                GameData.extraImage = Painter.loadImage("/ui/b_full.png");
            }
        } else {
            GameData.extraImage = null;
        }
    }

    /**
     * All three fields are read before the lookup, so an unknown entity still consumes its bytes.
     */
    public final void handleItemUpdate() {
        byte slot = this.reader.readByte();
        int id = this.reader.readInt();
        byte value = this.reader.readByte();
        PlayerState entity;
        if ((entity = this.world.findEntity(id, slot)) != null) {
            entity.status = value;
        }
    }

    /**
     * Layout: server id, own kind, extra, action argument, a length byte, then the bytes.
     * actionArg is kept for handleConfirm. An array longer than 127 wraps the length negative, and
     * then no bytes are written.
     */
    public final boolean sendOutfitBytes(byte actionArg, byte[] bytes, byte extra) {
        this.setState(MODE_SEND);
        this.actionParam = actionArg;
        this.writer.reset();
        this.writer.write(((FileHandle) this.world).serverId);
        this.writer.write(((PlayerState) this.currentEntity).kind);
        this.writer.write(extra);
        this.writer.write(actionArg);
        byte len = (byte) bytes.length;
        this.writer.write(len);

        for (int i = 0; i < len; ++i) {
            this.writer.write(bytes[i]);
        }

        return this.connection.send(38, this.writer.toBytes());
    }

    /**
     * Handles the reply to sendOutfitBytes. It leaves the state at MODE_WAIT, not MODE_IDLE.
     */
    private void handleConfirm() {
        this.setState(MODE_WAIT);
        byte status;
        if ((status = this.reader.readByte()) == 1) {
            byte subStatus;
            if ((subStatus = this.reader.readByte()) != 1) {
                // Each returned id is applied to the item group named by the actionParam saved
                // when the request was sent.
                byte count = this.reader.readByte();
                for (byte j = 0; j < count; ++j) {
                    byte id = this.reader.readByte();
                    this.buffer.updateItem(this.actionParam, id);
                }
                this.canvas.handleCancel2();
            } else {
                // A sub-status of 1 only changes the screen's sub-mode, and only in states 70 and
                // 3.
                byte hover = canvas.state;
                if (hover == 70) {
                    this.canvas.subMode = 1;
                } else if (this.canvas.state == 3) {
                    this.canvas.subMode = 1;
                }
            }
        } else {
            // On failure the server sends the text to show as a string after the status byte.
            this.canvas.handleCancel2();
            this.queueText(this.reader.readString());
        }
    }

    /**
     * Leaving target mode also resets the turn state before the position, direction and value go
     * out.
     */
    private boolean sendLevelCheck(short p) {
        this.setTargetMode(false);
        this.writer.reset();
        this.writer.write(this.currentEntity.posX);
        this.writer.write(this.currentEntity.posY);
        this.writer.write(this.currentEntity.direction);
        this.writer.write(p);
        return this.connection.send(143, this.writer.toBytes());
    }

    /**
     * Layout: target id and kind, the target's position (0,0 when it is not found), own position
     * and direction, a short skill id and aim point, then a move-flags byte.
     */
    private boolean sendRequestWithItem(int index, int id, byte kind) {
        this.setTargetMode(false);
        this.writer.reset();
        this.writer.write(id);
        this.writer.write(kind);
        ClientState client;
        if ((client = this.world.findEntity(id, kind)) != null) {
            this.writer.write(client.x);
            this.writer.write(client.y);
        } else {
            this.writer.write((short) 0);
            this.writer.write((short) 0);
        }

        this.writer.write(this.currentEntity.posX);
        this.writer.write(this.currentEntity.posY);
        this.writer.write(this.currentEntity.direction);
        // Index -1 uses the clock entry aimed at the entity's own cell. Any other index uses that
        // slot with the point chosen by applyTargetState.
        if (index == -1) {
            this.writer.write((short) ((Slot) this.clock).id);
            this.writer.write(this.currentEntity.x);
            this.writer.write(((ClientState) this.currentEntity).y);
        } else {
            this.writer.write((short) ((Slot) this.slots[index]).id);
            this.writer.write(this.chosenX);
            this.writer.write(this.chosenY);
        }

        // From game mode 8 up the flags byte is always -1. Below that only the low 8 bits of
        // moveFlags are sent.
        if (ResourceManager.gameMode >= 8) {
            this.writer.write((byte) -1);
        } else {
            this.writer.write((byte) (this.currentEntity.moveFlags & 255));
        }

        return this.connection.send(136, this.writer.toBytes());
    }

    /**
     * Picks the aim point for the skill in the given slot and stores it in chosenX and chosenY. It
     * returns false only when a reach check fails. The slot entry must be a Clock.
     */
    private boolean applyTargetState(int index, PlayerState entity) {
        boolean ok = true;
        Clock entry;
        byte levelValue;
        int areaValue;
        // A stored target takes the remembered level and area, otherwise the world's current target
        if ((entry = (Clock) this.slots[index]).storedTarget > 0) {
            levelValue = this.level;
            areaValue = this.areaId;
        } else {
            levelValue = this.world.targetKind;
            areaValue = this.world.targetId;
        }

        // With no movement and no item use, the aim point is the entity's own cell.
        if (entry.moveType == 0 && entry.itemUse == 0) {
            this.chosenX = this.currentEntity.x;
            this.chosenY = ((ClientState) this.currentEntity).y;
        }

        // An attached item action is sent before the aim point is set to the own cell.
        if (entry.itemUse == 1) {
            this.sendItemAction(entry.actionType, entry.actionSubKind, entry.actionIndex);
            this.chosenX = this.currentEntity.x;
            this.chosenY = ((ClientState) this.currentEntity).y;
        }

        if (entry.moveType == 1) {
            if (entry.targetType != 0 && entry.targetType != 1) {
                if (entry.targetType == 1) {
                    if (entry.aimType != 0 && entry.aimType != 1 && entry.aimType != 2) {
                        if (entry.aimType == 3) {
                        }
                    }
                } else if (entry.targetType == 2) {
                    // Target type 2 aims at the first waypoint of the path and records it as
                    // targetPoint.
                    if (entry.aimType == 0) {
                        ClientState client = this.world.findEntity(areaValue, levelValue);
                        short[][] points = this.currentEntity.findPath(client.x, client.y, true);
                        this.chosenX = points[0][0];
                        this.chosenY = points[0][1];
                        this.currentEntity.targetPoint = points[0];
                    } else if (entry.aimType == 1) {
                        short[] pair = this.computeOffsetCoords(this.currentEntity, entry.distance);
                        short[][] points2 = this.currentEntity.findPath(pair[0], pair[1], true);
                        this.chosenX = points2[0][0];
                        this.chosenY = points2[0][1];
                        this.currentEntity.targetPoint = points2[0];
                    }
                }
            } else {
                if (entry.aimType == 0) {
                    // The own cell stays the aim point unless the target exists and can be
                    // reached. In that case the path is stored, the entity turns toward the
                    // target, and the path's end becomes the aim point.
                    PlayerState target = this.world.findEntity(areaValue, levelValue);
                    this.chosenX = this.currentEntity.x;
                    this.chosenY = ((ClientState) this.currentEntity).y;
                    // A target that is not found leaves ok true. Only an unreachable target makes
                    // it false.
                    if (target != null && (ok = this.currentEntity.canReach((int) target.x, (int) target.y))) {
                        short[][] points = this.currentEntity.findPath(target.x, target.y, false);
                        this.currentEntity.path = points;
                        this.currentEntity.direction = Painter.directionTo(this.currentEntity, target);
                        this.chosenX = points[points.length - 1][0];
                        this.chosenY = points[points.length - 1][1];
                    }
                } else if (entry.aimType == 1) {
                    // Aims at the cell the skill's distance ahead of the entity, if it can be
                    // reached.
                    short[] pair = this.computeOffsetCoords(this.currentEntity, entry.distance);
                    this.chosenX = this.currentEntity.x;
                    this.chosenY = ((ClientState) this.currentEntity).y;
                    if (ok = this.currentEntity.canReach((int) pair[0], (int) pair[1])) {
                        short[][] points2 = this.currentEntity.findPath(pair[0], pair[1], false);
                        this.currentEntity.path = points2;
                        this.chosenX = points2[points2.length - 1][0];
                        this.chosenY = points2[points2.length - 1][1];
                    }
                }

                this.playCard(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
            }

            this.playCard(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
        } else {
            this.playCard(index, this.world.findEntity(areaValue, levelValue), (byte) 5);
        }

        return ok;
    }

    // The point the given distance away from the entity in the direction it faces
    final short[] computeOffsetCoords(PlayerState entity, short distance) {
        short[] coords = new short[2];
        if (entity.direction == PlayerState.DIR_UP) {
            coords[1] = (short) (entity.y - distance);
            coords[0] = entity.x;
        } else if (entity.direction == PlayerState.DIR_DOWN) {
            coords[1] = (short) (entity.y + distance);
            coords[0] = entity.x;
        } else if (entity.direction == PlayerState.DIR_LEFT) {
            coords[0] = (short) (entity.x - distance);
            coords[1] = entity.y;
        } else if (entity.direction == PlayerState.DIR_RIGHT) {
            coords[0] = (short) (entity.x + distance);
            coords[1] = entity.y;
        }

        return coords;
    }

    public final boolean sendInteract(byte type, byte arg) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(type);
        this.writer.write(arg);
        return this.connection.send(40, this.writer.toBytes());
    }

    /**
     * Mode -1 sends without entering MODE_SEND. id2 is cut to a short, and the world's room id
     * follows it.
     */
    public final boolean sendChannelSelect(byte mode, int id2) {
        if (mode != -1) {
            this.setState(MODE_SEND);
        }

        this.selectedChannel = mode;
        this.writer.reset();
        this.writer.write(mode);
        this.writer.write((short) id2);
        this.writer.write(this.world.roomId);
        return this.connection.send(131, this.writer.toBytes());
    }

    public final boolean sendRefresh2() {
        this.setState(MODE_SEND);
        this.writer.reset();
        return this.connection.send(218, this.writer.toBytes());
    }

    /**
     * Types 0 to 4 each read their own item group in the buffer. The result is null when the index
     * is not below that group's count, when the entry is null, or when the type is anything else.
     */
    private Equipment findItemDef(byte type, byte index) {
        Equipment item = null;
        if (type == 0) {
            if (index < this.buffer.type0Count && this.buffer.type0Items[index] != null) {
                item = this.buffer.type0Items[index];
            }
        } else if (type == 1) {
            if (index < this.buffer.type1Count && this.buffer.type1Items[index] != null) {
                item = this.buffer.type1Items[index];
            }
        } else if (type == 4) {
            if (index < this.buffer.type4Count && this.buffer.type4Items[index] != null) {
                item = this.buffer.type4Items[index];
            }
        } else if (type == 3) {
            if (index < this.buffer.type3Count && this.buffer.type3Items[index] != null) {
                item = this.buffer.type3Items[index];
            }
        } else if (type == 2 && index < this.buffer.type2Count && this.buffer.type2Items[index] != null) {
            item = this.buffer.type2Items[index];
        }

        return item;
    }

    public final boolean sendItemAction(byte type, byte subKind, int index) {
        return this.sendItemActionExt(type, subKind, index, 0);
    }

    /**
     * Types 0, 1, 2, 3, 7 and 8 set confirmed. Types 0 to 3, and type 8 when its item exists,
     * cache the item's name, price and drawing fields for later display.
     */
    public final boolean sendItemActionExt(byte type, byte subKind, int index, int mode) {
        this.confirmed = false;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        // Action type in the low four bits, mode above them
        this.writer.write((byte) (type + (mode << 4)));
        this.actionKind = subKind;
        if (type == 0) {
            this.confirmed = true;
            this.writer.write(subKind);
            this.writer.write((byte) index);
            Equipment item = this.findItemDef(subKind, (byte) index);
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 1) {
            this.confirmed = true;
            this.writer.write((byte) index);
            Equipment item = this.currentEntity.inventory[(byte) index];
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 2) {
            this.confirmed = true;
            this.writer.write((byte) index);
            Equipment item = this.entries[(byte) index];
            this.itemName = item.getNameWithBonus();
            this.itemPrice = item.value;
            this.baseIndex = item.baseIndex;
            this.centered = item.centered;
            this.baseSize = item.baseSize;
        } else if (type == 3) {
            this.confirmed = true;
            // Type 3 always reports action kind 2.
            this.actionKind = 2;
            this.writer.write(subKind);
            this.writer.write((byte) index);
            this.itemName = this.barItems[index].name;
            this.itemPrice = this.barItems[index].value;
            this.baseIndex = this.barItems[index].baseIndex;
            this.centered = this.barItems[index].centered;
            this.baseSize = this.barItems[index].baseSize;
        } else if (type == 4) {
            // Types 4, 5 and 7 send the index as a full int, not a byte.
            this.actionKind = subKind;
            this.writer.write(subKind);
            this.writer.write(index);
        } else if (type == 5) {
            this.writer.write(index);
        } else if (type == 6) {
            // Type 6 writes the index before the sub-kind, the reverse of the other types.
            this.writer.write(index);
            this.writer.write(subKind);
        } else if (type == 7) {
            this.confirmed = true;
            this.actionKind = 0;
            this.writer.write(subKind);
            this.writer.write(index);
        } else if (type == 8) {
            this.confirmed = true;
            Equipment item = null;
            if (subKind == 0) {
                // A sub-kind other than 0 or 1 leaves item null, so nothing is cached but the
                // request is still sent. For a found item, actionKind becomes its rank.
                item = this.map.primaryItems[index];
            } else if (subKind == 1) {
                item = this.map.secondaryItems[index];
            }

            if (item != null) {
                this.actionKind = item.rank;
                this.itemName = item.getNameWithBonus();
                this.itemPrice = item.value;
                this.baseIndex = item.baseIndex;
                this.centered = item.centered;
                this.baseSize = item.baseSize;
            }

            this.writer.write(subKind);
            this.writer.write((byte) index);
        }

        return this.connection.send(43, this.writer.toBytes());
    }

    /**
     * Shares opcode 43 with sendItemActionExt, using header 9 with mode 0, followed by the
     * sub-kind, index and amount.
     */
    public final boolean sendItemIndexed(byte subKind, int index, int amount) {
        this.confirmed = true;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.actionKind = subKind;
        this.writer.write((byte) 9);
        this.writer.write(subKind);
        this.writer.write(index);
        this.writer.write(amount);
        return this.connection.send(43, this.writer.toBytes());
    }

    public final boolean sendPointPair(int first, int second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(223, this.writer.toBytes());
    }

    /**
     * Uses header 4 like sendItemActionExt, but sends the item's rank and price directly and marks
     * ready.
     */
    public final boolean sendItemSelect(Equipment item) {
        this.confirmed = false;
        GameScreen.detailIndex = 0;
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write((byte) 4);
        this.writer.write(item.rank);
        this.writer.write(item.price);
        this.actionKind = item.rank;
        this.itemName = item.getNameWithBonus();
        this.itemPrice = item.value;
        this.baseIndex = item.baseIndex;
        this.centered = item.centered;
        this.baseSize = item.baseSize;
        this.ready = true;
        return this.connection.send(43, this.writer.toBytes());
    }

    /**
     * Only switching off resets the turn state.
     */
    public final void setTargetMode(boolean flag) {
        if (flag) {
            this.currentEntity.targetMode = 1;
        } else {
            this.currentEntity.targetMode = 0;
            this.resetTurnState();
        }
    }

    /**
     * Drops target mode and returns the entity to action 0 with animation 0, facing its current
     * way, before sending. The id is kept in currentId2.
     */
    public final boolean sendSelectIndex2(int id) {
        this.setTargetMode(false);
        this.currentEntity.setAction((byte) 0);
        this.currentEntity.setAnimation((byte) 0, this.currentEntity.direction);
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(id);
        this.currentId2 = id;
        return this.connection.send(120, this.writer.toBytes());
    }

    /**
     * first only decides isSelecting (-1 means off). Only second is sent.
     */
    public final boolean sendToggleSelect(int first, int second) {
        this.setState(MODE_SEND);
        if (first == -1) {
            this.isSelecting = false;
        } else {
            this.isSelecting = true;
        }

        this.writer.reset();
        this.writer.write(second);
        return this.connection.send(118, this.writer.toBytes());
    }

    /**
     * Refused with a notice once the list already holds mode2 entries. While mode2 is 0, every
     * call is refused.
     */
    public final boolean sendChatEntry(int index, int id) {
        if (this.audio.entries.size() >= this.mode2) {
            this.queueText(TextTable.get((byte) 1, 1224));
            return false;
        } else {
            this.setState(MODE_SEND);
            this.writer.reset();
            this.writer.write(id);
            return this.connection.send(122, this.writer.toBytes());
        }
    }

    public final boolean sendIntPair(int first, int second) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        return this.connection.send(121, this.writer.toBytes());
    }

    public final boolean sendTriple(int first, int second, byte third) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(first);
        this.writer.write(second);
        this.writer.write(third);
        return this.connection.send(123, this.writer.toBytes());
    }

    public final boolean sendIntValue(int value) {
        this.setState(MODE_SEND);
        this.writer.reset();
        this.writer.write(value);
        return this.connection.send(124, this.writer.toBytes());
    }
}
