import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Packet handling of the game: reads server replies, sends requests and keeps the pending packet queues.
public final class GameProtocol {

    public final GameMIDlet    midlet;
    public GameScreen      canvas;
    Connection       connection;
    DataBuffer     buffer   = new DataBuffer();
    BattleContext        world    = new BattleContext(this);

    GameState      currentEntity  = null;
    byte[]             pairBuffer           = new byte[2];

    /** Send state: MODE_IDLE, MODE_SEND or MODE_WAIT */
    public byte    phase  = 0;
    public static byte MODE_IDLE      = 0;
    public static byte MODE_SEND      = 1;
    public static byte MODE_WAIT      = 2;

    boolean             checkOnly            = false;

    public boolean          autoFight           = false;

    public int             pendingOp           = 0;

    /** Result of the last registration: FLAG_ZERO on success, FLAG_ONE on failure */
    public byte    phase2         = 0;
    public static byte FLAG_ZERO           = 0;
    public static byte FLAG_ONE            = 1;

    public byte        mode3;

    public long         elapsedTime;

    public Hashtable        imageCache           = new Hashtable();

    public Hashtable        pageCache            = new Hashtable();

    /** Reader for incoming packets and writer for outgoing ones */
    public PacketReader           reader              = new PacketReader();
    public PacketReader           writer              = new PacketReader();

    public Vector           messageHistory  = new Vector();
    public int             scrollPos           = 0;
    public int           currentId2;

    /**
     * Both slots hold null until a queue is assigned.
     */
    public Vector[]         commandQueues = new Vector[2];

    public boolean          firstRow            = true;

    public Slot[]  slots   = new Slot[38];

    public int                cooldown              = 20;

    public static int       defaultDelay          = 1500;

    public int            frameDelay            = 20;

    /** Frame and effect data used by refreshCurrent */
    public byte[]          cellKinds;

    public short[]          cellX;

    public short[]          cellY;

    public boolean               ready3             = false;

    public Hashtable cooldowns                = new Hashtable();

    public int             areaId;
    public byte  heightTiles;

    public Vector             entries2;

    /** When not zero, position packets carry a flag bit and a timestamp */
    byte             attrFlags;

    public String          errorText2;

    /** Entries sent to the server by sendPendingEntries */
    private Vector             labelList;

    public int             counter3;

    public String          loadMessage;

    private Vector             deferredChunks;

    public byte                kind;

    private String             label;

    public byte              direction;

    public byte              faceDirection;

    public Bitmap[]    sprites;

    byte         cursorX;

    public byte              mark;

    public String         authText;

    public String        pendingName;

    public int            loginMode;

    public String       serverMessage;

    private byte            actionPhase;

    private int          checkValue;

    public int             pendingId;

    /** Result of the last login: -1 = pending, 0 = failed, 1 = succeeded */
    public byte              subType;

    /** Fields of the last registration request */
    String        lastLoginName;
    String        lastLoginPass;
    String       lastLoginHost;

    private String[]        groupNames;

    public byte           itemType;

    public byte             levelSubIndex;
    /** Item list data <br> Each Element is String[2]: <br> [0] = id <br> [1] = name */
    Vector itemList;

    /** Index of the item whose removal is pending */
    int selectedIndex;

    /** Item description lines */
    public String[]             infoLines2;

    /** Queued packet bodies waiting to be sent <br> Each Element is byte[] */
    Vector   pendingPackets;

    /** Queued packet headers <br> Each Element is int[2]: <br> [0] = packet id <br> [1] = 1 if sending it switches to MODE_SEND */
    Vector  pendingLengths;

    byte        dataB;

    /** Item description ready flag */
    public boolean      ready;

    public byte     actionFlag;

    public byte     subState;

    public byte     actionValue;

    /** Message shown after a registration attempt */
    public String           displayText;


    /** Plays the action of the given slot by the current entity against the given target. */
    public final void playSlotAction(int index, PlayerState player, byte b1) {
        if (player == null) return;
        currentEntity.facing = Painter.facingTowards(currentEntity, player);
        Clock slot;
        byte[] act = (slot = (Clock) slots[index]).effects.frames;
        short[] anim = slot.effects.effectIds;
        short[] snd  = slot.effects.effectArgs;

        // The effect arrays are indexed by stage. [1] plays on the caster. [2] plays on the caster
        // when areaMode is 0 and on the target otherwise. [3] plays around the target for area
        // actions. An id of -1 means no effect, and nothing is added while
        // GameData.isEnabled((byte)2, (byte)5) is false.
        currentEntity.changeState((byte) 5);
        currentEntity.setAnimation(act[1], currentEntity.facing);
        if (anim[1] != -1 && GameData.isEnabled((byte)2, (byte)5))
            currentEntity.addEffect(anim[1], snd[1], currentEntity.effectLayer(0), 0, 0);

        if (slot.areaMode == 0) {
            if (anim[2] != -1 && GameData.isEnabled((byte)2, (byte)5))
                currentEntity.addEffect(anim[2], snd[2], currentEntity.effectLayer(1), 0, 0);
        } else if (slot.areaRange > 0) {
            if (anim[3] != -1 && GameData.isEnabled((byte)2, (byte)5))
                player.addEffect(anim[3], snd[3], currentEntity.effectLayer(1), 0, 0);
            // A positive range hands the spread to playAreaEffect. A non-zero areaMode with a
            // range of 0 or less falls to the single-target branch below.
            playAreaEffect(slot.areaMode, slot.areaRange, index, player);
        } else if (anim[2] != -1 && GameData.isEnabled((byte)2, (byte)5)) {
            player.addEffect(anim[2], snd[2], currentEntity.effectLayer(1), 0, 0);
        }
    }

    /** Adds the slot's effect to every active entity within range of the target; mode selects the affected side. */
    private void playAreaEffect(byte mode, short range, int index, PlayerState player) {
        if (!GameData.isEnabled((byte)2, (byte)5)) return;
        Effect4 effect = ((Clock) slots[index]).effects;
        Enumeration en1 = world.players.elements();
        while (en1.hasMoreElements()) {
            PlayerState p3;
            if ((p3 = (PlayerState) en1.nextElement()).active &&
                    Painter.inRange(p3.posX, p3.posY, player.posX, player.posY, range)) {
                player.addEffect(effect.effectIds[3], effect.effectArgs[3], currentEntity.effectLayer(1), 0, 0);
                // Mode 1 reaches side-0 players only, mode 2 reaches side-1 players and enemies,
                // and mode 3 reaches everyone in range. Enemies are never affected in mode 1.
                if (mode == 1) {
                    if (p3.side == 0) p3.addEffect(effect.effectIds[2], effect.effectArgs[2], currentEntity.effectLayer(1), 0, 0);
                } else if (mode == 2) {
                    if (p3.side == 1) p3.addEffect(effect.effectIds[2], effect.effectArgs[2], currentEntity.effectLayer(1), 0, 0);
                } else if (mode == 3) {
                    p3.addEffect(effect.effectIds[2], effect.effectArgs[2], currentEntity.effectLayer(1), 0, 0);
                }
            }
        }
        Enumeration en2 = world.enemies.elements();
        while (en2.hasMoreElements()) {
            PlayerState p3;
            if (!Painter.inRange((p3 = (PlayerState) en2.nextElement()).posX, p3.posY, player.posX, player.posY, range)) continue;
            if (!p3.active) continue;
            if (mode == 2) {
                if (p3.side == 1) p3.addEffect(effect.effectIds[2], effect.effectArgs[2], currentEntity.effectLayer(1), 0, 0);
            } else if (mode == 3) {
                p3.addEffect(effect.effectIds[2], effect.effectArgs[2], currentEntity.effectLayer(1), 0, 0);
            }
        }
    }

    /** Replays the current entity's action against the world's current target. */
    public final void refreshCurrent(int index) {
        // State 5 is the acting state this method enters below, so a replay never restarts an
        // action already running. State 1 with action 13 is also left alone.
        if (currentEntity.state == 5) return;
        if (currentEntity.state == 1 && currentEntity.action == 13) return;

        currentEntity.setAnimation((byte) 0, currentEntity.facing);

        resetState();

        PlayerState player = world.find(world.targetId, world.targetKind);
        currentEntity.facing = Painter.facingTowards(currentEntity, player);

        currentEntity.changeState((byte) 5);
        currentEntity.setAnimation(cellKinds[1], currentEntity.facing);

        if (cellX[1] != -1 && GameData.isEnabled((byte)2, (byte)5))
            currentEntity.addEffect(cellX[1], cellY[1], currentEntity.effectLayer(0), 0, 0);
        // find may return null, and then only the caster's effect is played.
        if (player != null && cellX[2] != -1 && GameData.isEnabled((byte)2, (byte)5))
            player.addEffect(cellX[2], cellY[2], currentEntity.effectLayer(1), 0, 0);
    }

    public final void update(short s) {
        resetState();
    }

    public final void playMusicTrack() {
        if (GameData.scrollOffset >= 0) GameData.networkConnection.play(new StringBuffer().append("/mid/").append(GameData.scrollOffset).append(".mid").toString());
    }

    public final void startGame(short s) {
        if (currentEntity == null) return;
        // The world is loaded and set up before the entity is attached. The target is then set to
        // the entity itself, with kind 3.
        world.load(s);
        ResourceManager.setupWorld(world, false);
        currentEntity.world = world;
        world.attach(currentEntity);
        currentEntity.changeState((byte) 0);
        currentEntity.setAnimation((byte) 0, currentEntity.facing);
        world.active = true;
        world.targetKind = 3;
        world.targetId = ((PlayerState) currentEntity).id;
        world.selection = null;
        GameData.scrollOffset = world.musicId;
        // The old track is stopped before the new world's track starts; a negative musicId plays
        // nothing.
        GameData.networkConnection.stop();
        playMusicTrack();
        resetTurnState();
        currentEntity.refresh();
    }

    public final void resetTurnState() {
        // idleMode 1 survives a turn reset; every other value returns to 0.
        if (currentEntity.idleMode != 1) currentEntity.idleMode = 0;
        currentEntity.stepCount = 0;
        currentEntity.actionQueue.removeAllElements();
    }


    public final boolean sendRequestState() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(253, writer.toBytes());
    }

    public final boolean sendChoice(byte b1, byte b2) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        return connection.send(321, writer.toBytes());
    }

    public final boolean sendSelection(byte b1) {
        // Unlike most senders here, this leaves the phase unchanged, so queued packets can keep
        // flushing.
        writer.reset();
        writer.write(b1);
        return connection.send(182, writer.toBytes());
    }

    public final boolean sendCreateRoom() {
        setState(MODE_SEND);
        writer.reset();
        writer.write(mark);
        writer.write(authText);
        return connection.send(184, writer.toBytes());
    }

    private void readLoginReply() {
        setState(MODE_IDLE);
        mark = reader.readByte();
        // The server message is present only when mark is 1, and reads must follow the packet
        // order exactly.
        if (mark == 1) serverMessage = reader.readString();
        authText         = reader.readString();
        byte pass  = reader.readByte();
        // Status 0 shows the server's text and stops, and status 2 opens the next screen. Any
        // other status shows a fixed text and clears mark.
        if      (pass == 0) {queueText(reader.readString());return;}
        else if (pass == 2) {
            if (mark == 2) loginMode = 2;
            if (mark == 1) loginMode = 1;
            canvas.open((byte) 10, true);canvas.setNext((byte) 119);pendingName = authText;
        } else { queueText(Strings.get((byte)1, 1196));mark = 0;}
    }


    private void readSignupReply() {
        // The first byte is not used.
        reader.readByte();
        byte result;
        if ((result = reader.readByte()) != 1) {
            queueText(reader.readString());
            return;
        }
        queueText(Strings.get((byte) 1, 1197));
    }


    private void readAuthChallenge() {
        actionPhase  = reader.readByte();
        checkValue     = reader.readInt();
        addOption(reader.readString(), 183);
    }

    public final boolean sendAuthKey(boolean z) {
        writer.reset();
        // Echoes back the phase and check value received in readAuthChallenge, followed by the
        // choice as 1 or 0.
        writer.write(actionPhase);
        writer.write(checkValue);
        if (z) {
            writer.write((byte)1);
        } else {
            writer.write((byte)0);
        }
        return connection.send(183, writer.toBytes());
    }

    public final boolean sendPlayerAction(byte b1) {
        writer.reset();
        writer.write(b1);
        return connection.send(185, writer.toBytes());
    }

    private void readChatMessage() {
        byte pass = reader.readByte();
        String s = reader.readString();
        if (pass == 0) {
            addOption(s, 185);
        } else {
            queueText(s);
        }
    }

    public final boolean sendInventoryChange(byte b1, int i1) {
        writer.reset();
        writer.write(b1);
        writer.write(i1);
        return connection.send(186, writer.toBytes());
    }

    private void readGameEvent() {
        byte pass = reader.readByte();
        pendingId = reader.readInt();
        // This byte is skipped. Event types 1 and 2 offer an option tied to 666 or 667, type 5
        // shows the text, and other types are ignored, though pendingId is still updated.
        reader.readByte();
        String s = reader.readString();
        if (pass == 1) {
            addOption(s, 666);
        } else if (pass == 2) {
            addOption(s, 667);
        } else if (pass == 5) queueText(s);
    }


    public final boolean sendPurchase(int i1) {
        writer.reset();
        writer.write(i1);
        return connection.send(318, writer.toBytes());
    }

    public final boolean sendMove() {
        writer.reset();
        writer.write(ResourceManager.reportMode);
        // Mode 1 reports the time elapsed since startTime, mode 2 sends startTime itself and mode
        // 3 sends two values. Mode 0 sends the mode byte alone. The mode is reset afterwards, so
        // each report goes out at most once.
        if (ResourceManager.reportMode == (byte)1) {
            writer.write(Painter.now() - canvas.startTime);
        } else if (ResourceManager.reportMode == (byte)2) {
            writer.write(canvas.startTime);
        } else if (ResourceManager.reportMode == (byte)3) {
            writer.write(canvas.resultValue);
            writer.write(ResourceManager.reportValue);
        }
        ResourceManager.reportMode = (byte)0;
        return connection.send(1, writer.toBytes());
    }

    public final boolean sendLogin(boolean z) {
        // -1 marks the login as pending until the reply sets it to 0 or 1.
        subType = -1;
        writer.reset();
        writer.write(GameData.buildDate);
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameData.areaCode);
        if (z) {
            // z picks slots 4 and 5 instead of 2 and 1. Integer.parseInt throws
            // NumberFormatException when the chosen slot is not numeric.
            writer.write(Integer.parseInt(GameData.slotNames[4]));
            writer.write(GameData.slotNames[5]);
        } else {
            writer.write(Integer.parseInt(GameData.slotNames[2]));
            writer.write(GameData.slotNames[1]);
        }
        return connection.send(277, writer.toBytes());
    }

    /** Reads a count followed by that many (byte, int) pairs. */
    private int[][] readIntPairs(PacketReader r) {
        short count;
        // The count is a signed short, and a negative count makes the allocation throw
        // NegativeArraySizeException. The first value of each pair is a byte widened to int, so
        // casting it back to byte later is exact.
        int[][] pairs = new int[count = r.readShort()][2];
        for (int i = 0; i < count; i++) {
            byte a4 = r.readByte();
            int c1 = r.readInt();
            pairs[i][0] = (int) a4;
            pairs[i][1] = c1;
        }
        return pairs;
    }
    private void applyPairs(int[][] pairs) {
        for (int i = 0; i < pairs.length; i++)
            ResourceManager.addEntry((byte) pairs[i][0], String.valueOf(pairs[i][1]), false);
    }
    private void loadPairs(int[][] pairs) {
        for (int i = 0; i < pairs.length; i++) {
            DataEntry entry;
            (entry = ResourceManager.findEntry((byte) pairs[i][0], String.valueOf(pairs[i][1]))).update();
        }
    }

    private void readItemList2() {
        byte status;
        if ((status = reader.readByte()) == 1) {
            String name;
            ResourceManager.setOwner(name = reader.readString());
            byte result;
            // Results 1, 0 and -1 all mark the login successful. Any other value leaves subType as
            // it was, which is -1 after sendLogin.
            if ((result = reader.readByte()) == 1) {
                subType = 1;
            } else if (result == 0) {
                applyPairs(readIntPairs(reader));
                loadPairs(readIntPairs(reader));
                // The third list is read only to move the reader past it, so the update flag byte
                // below is read from the right place.
                readIntPairs(reader);
                subType = 1;
            } else if (result == -1) {
                ResourceManager.clearEntries();
                subType = 1;
            }
            canvas.updateFlag = reader.readByte();
        } else {
            subType = 0;
            errorText2 = reader.readString();
        }
    }

    public final boolean sendLeaveRoom() {
        writer.reset();
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameData.areaCode);
        return connection.send(271, writer.toBytes());
    }

    private void readRoomInfo() {
        byte status;
        if ((status = reader.readByte()) == 1) {
            GameData.slotNames[3] = "1";
            GameData.slotNames[4] = String.valueOf(reader.readInt());
            GameData.slotNames[5] = reader.readString();
            GameData.slotNames[6] = String.valueOf(reader.readInt());
            GameData.slotNames[7] = reader.readString();
            canvas.open((byte) 31, true);
        } else {
            canvas.back();
        }
    }
    private void readRoomError() {
        setState(MODE_IDLE);
        addOption(reader.readString(), 278);
    }

    /** Queues a registration request (packet 273) built from the given form fields. */
    public final void queueRegistration(String[] ss) {
        PacketReader packet;
        (packet = new PacketReader()).reset();
        packet.write(ss[0]);
        packet.write(ss[1]);
        packet.write(ss[2]);
        packet.write(ss[3]);
        packet.write(ss[4]);
        // Byte.parseByte throws NumberFormatException unless ss[5] is a number in -128..127. ss
        // must hold at least seven fields.
        packet.write(Byte.parseByte(ss[5]));
        packet.write(ss[6]);
        packet.write(Wait.registerCount);
        // The previous name is written only when registerCount is non-zero, so the first
        // registration packet has one field fewer.
        if (Wait.registerCount != 0) packet.write(Wait.lastName);
        lastLoginName = ss[0];
        lastLoginPass = ss[1];
        lastLoginHost           = ss[2];
        queuePacket(273, packet.toBytes());
    }

    private void readRegisterReply() {
        setState(MODE_WAIT);
        byte status;
        if ((status = reader.readByte()) == 1) {
            Wait.registerCount++;
            // Capped at 127, the largest value a Java byte holds.
            if (Wait.registerCount > 127) Wait.registerCount = 127;
            Wait.lastName         = lastLoginName;
            phase2        = FLAG_ZERO;
            currentEntity.displayName   = lastLoginHost;
            GameData.slotNames[3] = "0";
            GameData.slotNames[0] = lastLoginName;
            GameData.slotNames[1] = lastLoginPass;
            // Slot 4 is copied into slot 2 before slot 4 is cleared below. Reversing that order
            // would copy an empty string.
            GameData.slotNames[2] = GameData.slotNames[4];
            GameData.isLoggedIn = false;
            GameData.slotNames[6] = "";
            GameData.slotNames[5] = "";
            GameData.slotNames[4] = "";
            ResourceManager.resetAll();
            Wait.registered = true;
            displayText        = Strings.get((byte)1, 1198);
        } else {
            phase2 = FLAG_ONE;
            // Statuses -1 to -9 map to fixed texts. Any other failure status is followed by
            // message text in the packet, which is read only in that case.
            if      (status == -1) displayText = Strings.get((byte)1, 1199);
            else if (status == -2) displayText = Strings.get((byte)1, 1200);
            else if (status == -3) displayText = Strings.get((byte)1, 1201);
            else if (status == -4) displayText = Strings.get((byte)1, 1202);
            else if (status == -5) displayText = Strings.get((byte)1, 1203);
            else if (status == -6) displayText = Strings.get((byte)1, 1204);
            else if (status == -7) displayText = Strings.get((byte)1, 1205);
            else if (status == -8) displayText = Strings.get((byte)1, 1206);
            else if (status == -9) displayText = Strings.get((byte)1, 1207);
            else                   displayText = reader.readString();
            canvas.messageMode = 1;
            lastLoginName = "";
        }
    }

    public final boolean sendNextGroup() {
        writer.reset();
        // Group indices cycle through 0, 1 and 2; from 2 the next is (2+1) % 3 = 0.
        writer.write((byte)((GameScreen.groupIndex+1) % 3));
        queueText(new StringBuffer().append(Strings.get((byte)1, 1208)).append(groupNames[(GameScreen.groupIndex+1) % 3])
                .append(Strings.get((byte)1, 1209)).toString());
        return connection.send(268, writer.toBytes());
    }

    private void readGroupIndex() {
        GameScreen.groupIndex = reader.readByte();
        // Only indices below 3 name a group; other values show nothing.
        if (GameScreen.groupIndex < 3) queueText(groupNames[GameScreen.groupIndex]);
    }

    public final boolean setSlotValue(byte b1, byte b2) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        writer.write(b2);
        itemType = b1;
        levelSubIndex = b2;
        return connection.send(3, writer.toBytes());
    }

    public final boolean sendTradeOffer(boolean z) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(z);
        writer.write(Connection2.code);
        return connection.send(217, writer.toBytes());
    }

    public final boolean sendReady() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(249, writer.toBytes());
    }

    public final void readItemNames() {
        byte status = reader.readByte();
        // The list is cleared before the status is checked, so a failed reply leaves it empty.
        itemList.removeAllElements();
        if (status == 1) {
            setState(MODE_WAIT);
            // The count is read as unsigned, so a reply holds 0 to 255 items.
            int count = reader.readByte() & 0xFF;
            for (int i = 0; i < count; i++) {
                String[] ss;
                (ss = new String[2])[0] = String.valueOf(reader.readShort());
                ss[1] = reader.readString();
                itemList.addElement(ss);
            }
        } else {
            setState(MODE_IDLE);
            queueText(Strings.get((byte)1, 1213));
        }
    }

    public final boolean sendSlotChange(short s, int i1) {
        setState(MODE_SEND);
        selectedIndex = i1;
        writer.reset();
        writer.write(s);
        return connection.send(250, writer.toBytes());
    }

    /** Removes the pending item from the list once the server confirms it. */
    public final void readRemoveReply() {
        setState(MODE_IDLE);
        byte status;
        if ((status = reader.readByte()) == 1) {
            // When the selection is on the last row, it moves up one so it stays in range after
            // the removal; with a single item it is clamped to 0. The element removed is the one
            // recorded by sendSlotChange, not the screen selection.
            if (GameScreen.selectedIndex == itemList.size() - 1) {
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < 0) GameScreen.selectedIndex = 0;
            }
            refreshList();
            itemList.removeElementAt(selectedIndex);
        }
    }

    public final boolean sendUseItem(short s) {
        setState(MODE_SEND);
        writer.reset();
        writer.write(s);
        return connection.send(15, writer.toBytes());
    }

    public final void readItemInfo() {
        setState(MODE_IDLE);
        byte status;
        if ((status = reader.readByte()) == 1) {
            infoLines2      = new String[4];
            // Entries 0 and 3 come first in the packet, and entries 1 and 2 are filled from the
            // fields that follow.
            infoLines2[0] = reader.readString();
            infoLines2[3] = reader.readString();
            byte kindValue = reader.readByte();
            // -1 means no kind and shows a fixed text; other values index ColorTable.names.
            infoLines2[1] = kindValue == -1 ? Strings.get((byte)1, 1214) : ColorTable.names[kindValue];
            infoLines2[2] = new StringBuffer().append(Strings.get((byte)1, 1215))
                    .append(reader.readNumber()).append("--").append(reader.readNumber()).toString();
            ready = true;
        } else {
            queueText(Strings.get((byte)1, 1216));
        }
    }

    public final boolean sendHeartbeat() {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(39, writer.toBytes());
    }

    public final void sendPendingEntries() {
        int size;
        // Nothing is sent for an empty list. The list is cleared after sending, whatever the send
        // returned.
        if ((size = labelList.size()) == 0) return;
        sendItemList(labelList);
        labelList.removeAllElements();
    }

    public final boolean sendItemList(Vector vector) {
        writer.reset();
        int size = vector.size();
        // The count goes out as one byte and each key as a short. The key string is parsed as an
        // int and only its low 16 bits are kept, and a non-numeric key throws
        // NumberFormatException.
        writer.write((byte)size);
        for (int i = 0; i < size; i++) {
            DataEntry entry = (DataEntry)vector.elementAt(i);
            writer.write(entry.type());
            writer.write((short) Integer.parseInt(entry.key));
        }
        return connection.send(11, writer.toBytes());
    }

    public final boolean sendSearch() {
        writer.reset();
        counter3 = 100;
        loadMessage         = Strings.get((byte)1, 1217);
        return connection.send(10, writer.toBytes());
    }

    public final boolean sendLeave(byte b1) {
        // The world is cleared before the leave request goes out, and counter3 drops to 0;
        // sendSearch sets it to 100.
        world.clear();
        setState(MODE_SEND);
        writer.reset();
        writer.write(b1);
        counter3 = 0;
        return connection.send(45, writer.toBytes());
    }

    public final boolean sendLoginCredentials(String s1, String s2, String s3) {
        mode3 = 0;
        writer.reset();
        writer.write((byte)1);
        writer.write((byte)5);
        writer.write((byte)3);
        writer.write((byte)1);
        writer.write(GameData.areaCode);
        // s1 and s3 must be numeric strings, or Integer.parseInt throws.
        writer.write(Integer.parseInt(s1));
        writer.write(s2);
        writer.write(Integer.parseInt(s3));
        ResourceManager.reportMode    = (byte)0;
        Blit.pending = 0;
        return connection.send(6, writer.toBytes());
    }

    /** Sends the entity's tile position packed into three bytes, then its facing and action in one byte. */
    public final boolean sendPosition(GameState state) {
        writer.reset();
        int i1 = CountdownEntry.tileX(state.posX);
        int j1 = CountdownEntry.tileY(((ClientState) state).posY);
        // Tile coordinates are packed as 12 bits each. This byte holds bits 8-11 of x in its low
        // nibble and bits 8-11 of y in its high nibble, and the next two bytes hold the low 8
        // bits. For x = 0x345 and y = 0x678 the bytes are 0x63, 0x45, 0x78; bits above 11 are
        // dropped.
        writer.write((byte)((i1 & 0xF00) >> 8 | (j1 & 0xF00) >> 4));
        writer.write((byte)(i1 & 0xFF));
        writer.write((byte)(j1 & 0xFF));
        int i2;
        // Facing takes the top three bits. With attrFlags set, bit 4 is raised as a flag and the
        // action is OR-ed in unmasked; otherwise the action is masked to four bits and bit 4 stays
        // clear. Facing 3 and action 2 give 0x72 with the flag and 0x62 without.
        if (attrFlags != 0) {
            i2 = state.facing << 5 & 0xE0 | (state.action | 0x10);
        } else {
            i2 = state.facing << 5 & 0xE0 | state.action & 0xF;
        }
        writer.write((byte)i2);
        // The timestamp is masked to 31 bits so the written int is never negative. It is present
        // only when attrFlags is set, so the packet length differs between the two modes.
        if (attrFlags != 0) writer.write((int)(Painter.now() & 0x7FFFFFFFL));
        return connection.send(133, writer.toBytes());
    }

    /** Sends the oldest queued packet. */
    private boolean flushNextPacket() {
        int[] header;
        byte[] body;
        // Headers and bodies are parallel queues, and element 0 of each belongs to the same
        // packet, so every add and remove must touch both. Vector.elementAt throws on an empty
        // queue; flushIfReady checks for that before calling.
        header = (int[]) pendingLengths.elementAt(0);
        body = (byte[]) pendingPackets.elementAt(0);
        pendingLengths.removeElementAt(0);
        pendingPackets.removeElementAt(0);
        if (header[1] == 1) setState(MODE_SEND);
        return connection.send(header[0], body);
    }

    /** Queues a packet; some packet ids switch to MODE_SEND when they are sent. */
    public final void queuePacket(int i1, byte[] data) {
        int[] header;
        (header = new int[2])[0] = i1;
        header[1] = 0;
        // These ids put the protocol into MODE_SEND when flushed. flushIfReady sends only in
        // MODE_IDLE, so such a packet holds back the rest of the queue until the phase returns to
        // idle. Other ids leave the phase unchanged, so the next flush can go straight out.
        if (i1 == 211 || i1 == 254 || i1 == 229 || i1 == 273 || i1 == 46 || i1 == 302 || i1 == 306) header[1] = 1;
        pendingLengths.addElement(header);
        pendingPackets.addElement(data);
    }

    public final void queuePacketWithArg(int i1, byte[] data, int i2) {
        int[] header;
        (header = new int[2])[0] = i1;
        // Only a value of 1 switches to MODE_SEND on flush; any other value leaves the phase as it
        // is.
        header[1] = i2;
        pendingLengths.addElement(header);
        pendingPackets.addElement(data);
    }

    private void flushIfReady() {
        // Sends at most one packet per call, and none while the phase is not idle.
        if (phase == MODE_IDLE && pendingPackets.size() > 0 && pendingLengths.size() > 0) flushNextPacket();
    }

}
