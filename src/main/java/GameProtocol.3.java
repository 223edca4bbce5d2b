import java.util.Vector;

public final class GameProtocol {
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    public CharacterScreen renderer;
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    public Vector inbox = new Vector();
    int currentTime;
    /**
     * -1 means no slot is queued. processSlots sets it back to -1 after the queued action
     * succeeds.
     */
    private byte pendingSlot = -1;
    public boolean running = true;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public byte phase2 = 0;
    public static byte MODE_LINKED_ALT = 2;
    public long elapsedTime;
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    private int count;
    public Slot[] slots = new Slot[38];
    public Clock clock = new Clock();
    public boolean ready3 = false;
    public byte activeSlot2 = -1;
    public byte commandMode = 0;
    public byte level;
    /**
     * Holds the move queued by queuePending: kind, target id (-1 for own entity), then three
     * coordinates.
     */
    public int[] counts;
    /**
     * Index 0 means a move is queued. Index 1 is recomputed each tick and is true when nothing
     * blocks the move.
     */
    public boolean[] pendingFlags;
    public byte heightTiles;
    public boolean dirty;
    public byte colIndex;
    public String text;
    private String header;
    private byte aimDirection;
    private byte aimAngle;
    private byte aimPower;
    private int depth;
    public byte layer;
    private Vector entries;
    private int entryIndex;
    private Vector pendingEntries;
    byte viewState;
    public byte zoneId;
    byte categoryId;
    byte rowIndex;
    byte pageIndex;
    byte filterMode;
    public Skill[] slots2;
    public byte column;
    private byte pendingAction2;
    private Effect effect;
    private byte actionPhase;
    public byte itemType;
    public byte levelSubIndex;
    byte dataA;
    byte dataD;
    private byte unitFlag;
    private byte aiMode;
    private byte messageFlag;
    public byte actionFlag;
    public byte subState;
    public byte actionTarget;
    public byte historyIndex;
    public byte actionKind;
    public byte actionParam;
    public byte activeSlot;
    public byte barCount;
    public byte actionValue;
    public byte targetIndex;
    public byte comboCount;
    public byte cursorPos;
    public byte animFrame;
    public Vector messages;
    public byte pauseFlag;
    String captionText;
    byte outfitState;
    public InventoryScreen callback;
    String nameB;
    byte dayFrom;
    byte channel;
    String message;
    byte actionType;
    String errorText;
    byte optionD;
    public boolean flagM;
    public boolean flagN;
    public boolean flagO;
    public boolean flagP;
    public boolean flagQ;
    public boolean flagR;
    SoundCue currentSound;
    public boolean flagS;
    public boolean hasResource;
    private byte handlerState;
    /**
     * Static, so all instances share these values. currentTicks rises toward targetTicks by frame
     * time, and reaching it sends one status request.
     */
    static int targetTicks = 1;
    static int currentTicks = 1;
    public byte musicIndex;
    public static byte NONE = -1;
    private byte contentType;
    private byte contentSubtype;
    byte labelMode;
    byte lastKeyState;

    /**
     * True when any of slots 8 to 12 has an action type of 0 or more and a cooldown of -1 or more.
     * Those five entries must be non-null.
     */
    private boolean hasReadySlot() {
        boolean found = false;
        for (byte index = 8; index <= 12; index++) {
            if (slots[index].cooldown >= -1 && slots[index].actionType >= 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Runs only while ready3 is set and the player's entity has hp above 0. A queued slot is tried
     * first, then slots 8 to 12, then a plain auto-attack.
     */
    private void processSlots() {
        if (ready3 && currentEntity.hp > 0) {
            // A queued slot of type 2 is never run from here. A queued move or skill that fails
            // stays queued and is tried again next tick.
            if (pendingSlot != -1 && slots[pendingSlot].actionType != 2) {
                if (slots[pendingSlot].actionType == 0) {
                    if (tryMove(pendingSlot, false)) {
                        pendingSlot = -1;
                        return;
                    }
                } else if (slots[pendingSlot].actionType == 1 && trySkill(pendingSlot)) {
                    pendingSlot = -1;
                    return;
                }
            }
            if (ready3) {
                if (hasReadySlot()) {
                    int handled = 0;
                    // Only types 0 and 2 are tried in this scan, and the first success stops it. A
                    // type 1 slot here runs only when it is the queued slot.
                    for (byte index = 8; index <= 12; index++) {
                        if (slots[index].cooldown >= -1 && slots[index].actionType >= 0) {
                            if (slots[index].actionType == 0) {
                                if (tryMove(index, false)) {
                                    handled = 1;
                                    break;
                                }
                            } else if (slots[index].actionType == 2 && tryAutoAttack(false)) {
                                handled = 1;
                                break;
                            }
                        }
                    }
                    // When nothing in the scan succeeded, one more auto-attack is tried, so a
                    // failed type 2 slot leads to a second attempt on the same tick.
                    if (handled == 0) {
                        tryAutoAttack(false);
                        return;
                    }
                    return;
                }
                tryAutoAttack(false);
            }
        }
    }

    // Reads the received packet and dispatches each opcode in it.
    private void drainCommands() {
        connection.receive();
        if (reader.length <= 0) {
            return;
        }
        int pending = 0;
        // Each handler must read exactly its own payload, because the next short read here is
        // taken as the following opcode. Opcodes with no case, such as 395 and 396, read nothing,
        // so bytes after them would be parsed as opcodes.
        while (reader.position() < reader.length) {
            short opcode = reader.readShort();
            // The renderer sees the opcode before it is dispatched, and only while actionFlag is
            // -10.
            if (actionFlag == -10) {
                renderer.onOpcode(opcode);
            }
            dispatchOpcode((int) opcode);
        }
        // Reached only when the packet had data. An empty read returns early and leaves the reader
        // as it is.
        reader.reset();
    }

    // Applies the queued move once no dialog, sound or message is pending.
    private void dispatchPending() {
        if (!pendingFlags[0]) {
            return;
        }
        pendingFlags[1] = false;
        // pendingFlags[1] is rebuilt on every call. It is true only on a tick where actionFlag is
        // 10, animFrame is not 1, every blocking flag is clear, no sound is playing and both
        // message queues are empty.
        if (!pendingFlags[1] && actionFlag == 10 && animFrame != 1 && !flagS && !flagN && !flagM && !flagO && !flagR && currentSound == null && !flagP && !flagQ
                && inbox.size() == 0 && messages.size() == 0) {
            pendingFlags[1] = true;
            // heightTiles set to 1 holds the queued move. A clear tick that also finds dirty set
            // releases it by moving heightTiles to 2.
            if (heightTiles == 1 && dirty) {
                heightTiles = 2;
            }
        }
        if (!pendingFlags[1]) {
            return;
        }
        // heightTiles 0, as left by queuePending, and 2 let the move through. 1 keeps it waiting
        // for a later tick.
        if (heightTiles == 1) {
            return;
        }
        if (pendingFlags[0]) {
            // counts[1] of -1 targets the player's own entity. Any other value is an id looked up
            // with counts[0] as its kind.
            if (counts[1] != -1) {
                PlayerState playerState;
                (playerState = world.findPlayer(counts[1], (byte) counts[0])).moveTo((short) counts[2], (short) counts[3], (short) counts[4]);
                // The flag is cleared only on this path, after the other player has been moved.
                pendingFlags[0] = false;
                return;
            }
            currentEntity.moveTo((short) counts[2], (short) counts[3], (short) counts[4]);
        }
    }

    /**
     * Fills counts[0..4] as kind, target, x, y and a third coordinate, so counts needs at least 5
     * slots and pendingFlags at least 2. A new call overwrites a move still waiting.
     */
    private void queuePending(byte kind, int target, short first, short second, short third) {
        counts[0] = kind;
        counts[1] = target;
        counts[2] = first;
        counts[3] = second;
        counts[4] = third;
        pendingFlags[0] = true;
        // Resetting heightTiles drops any hold left by an earlier move, so the new move waits only
        // for the clear-tick conditions in dispatchPending.
        heightTiles = 0;
    }

    // Routes an incoming opcode to its handler.
    private void dispatchOpcode(int opcode) {
        switch (opcode) {
            case 1:
                handlePacket1();
                return;
            case 2:
                handlePacket2();
                return;
            case 3:
                handlePacket3();
                return;
            case 4:
                handlePacket4();
                return;
            case 5:
                handlePacket5();
                return;
            case 7:
                handlePacket7();
                return;
            case 8:
                handlePacket8();
                return;
            case 9:
                handlePacket9();
                return;
            case 10:
                handlePacket10();
                return;
            case 11:
                handlePacket11();
                return;
            case 13:
                handlePacket13();
                return;
            case 15:
                handlePacket15();
                return;
            case 24:
                handlePacket24();
                return;
            case 25:
                handlePacket25();
                return;
            case 26:
                handlePacket26();
                return;
            case 27:
                handlePacket27();
                return;
            case 28:
                handlePacket28();
                return;
            case 29:
                handlePacket29();
                return;
            case 30:
                handlePacket30();
                return;
            case 31:
                handlePacket31();
                return;
            case 32:
                handlePacket32();
                return;
            case 33:
                handlePacket33();
                return;
            case 34:
                handlePacket34();
                return;
            case 38:
                handlePacket38();
                return;
            case 39:
                handlePacket39();
                return;
            case 40:
                handlePacket40();
                return;
            case 41:
                handlePacket41();
                return;
            case 42:
                handlePacket42();
                return;
            case 43:
                handlePacket43();
                return;
            case 44:
                handlePacket44();
                return;
            case 45:
                handlePacket45();
                return;
            case 46:
                handlePacket46();
                return;
            case 48:
                handlePacket48();
                return;
            case 49:
                handlePacket49();
                return;
            case 50:
                handlePacket50();
                return;
            case 51:
                handlePacket51();
                return;
            case 52:
                handlePacket52();
                return;
            case 54:
                handlePacket54();
                return;
            case 57:
                handlePacket57();
                return;
            case 58:
                handlePacket58();
                return;
            case 59:
                handlePacket59();
                return;
            case 60:
                handlePacket60();
                return;
            case 61:
                handlePacket61();
                return;
            case 62:
                handlePacket62();
                return;
            case 63:
                handlePacket63();
                return;
            case 64:
                handlePacket64();
                return;
            case 65:
                handlePacket65();
                return;
            case 66:
                handlePacket66();
                return;
            case 68:
                handlePacket68();
                return;
            case 69:
                handlePacket69();
                return;
            case 70:
                handlePacket70();
                return;
            case 72:
                handlePacket72();
                return;
            case 73:
                handlePacket73();
                return;
            case 74:
                handlePacket74();
                return;
            case 75:
                handlePacket75();
                return;
            case 76:
                handlePacket76();
                return;
            case 77:
                handlePacket77();
                return;
            case 78:
                handlePacket78();
                return;
            case 79:
                handlePacket79();
                return;
            case 80:
                handlePacket80();
                return;
            case 81:
                handlePacket81();
                return;
            case 82:
                handlePacket82();
                return;
            case 83:
                handlePacket83();
                return;
            case 84:
                handlePacket84();
                return;
            case 85:
                handlePacket85();
                return;
            case 86:
                handlePacket86();
                return;
            case 87:
                handlePacket87();
                return;
            case 88:
                handlePacket88();
                return;
            case 89:
                handlePacket89();
                return;
            case 91:
                handlePacket91();
                return;
            case 92:
                handlePacket92();
                return;
            case 93:
                handlePacket93();
                return;
            case 94:
                handlePacket94();
                return;
            case 95:
                handlePacket95();
                return;
            case 96:
                callback.onMoveResult();
                return;
            case 97:
                callback.onReplyMessage();
                return;
            case 98:
                callback.onReplyStatus();
                return;
            case 99:
                callback.onEntriesReceived();
                return;
            case 100:
                callback.handlePacket100();
                return;
            case 101:
                callback.handlePacket101();
                return;
            case 102:
                callback.handlePacket102();
                return;
            case 103:
                callback.onReplyPair();
                return;
            case 105:
                callback.onBuildResult();
                return;
            case 106:
                callback.onLevelResult();
                return;
            case 107:
                callback.onStatsReceived();
                return;
            case 109:
                handlePacket109();
                return;
            case 114:
                handlePacket114();
                return;
            case 115:
                handlePacket115();
                return;
            case 116:
                handlePacket116();
                return;
            case 117:
                handlePacket117();
                return;
            case 118:
                handlePacket118();
                return;
            case 119:
                handlePacket119();
                return;
            case 120:
                handlePacket120();
                return;
            case 121:
                handlePacket121();
                return;
            case 122:
                handlePacket122();
                return;
            case 123:
                handlePacket123();
                return;
            case 124:
                handlePacket124();
                return;
            case 125:
                handlePacket125();
                return;
            case 126:
                handlePacket126();
                return;
            case 128:
                handlePacket128();
                return;
            case 129:
                handlePacket129();
                return;
            case 131:
                handlePacket131();
                return;
            case 132:
                handlePacket132();
                return;
            case 133:
                handlePacket133();
                return;
            case 135:
                handlePacket135();
                return;
            case 136:
                handlePacket136();
                return;
            case 137:
                handlePacket137();
                return;
            case 139:
                handlePacket139();
                return;
            case 140:
                handlePacket140();
                return;
            case 141:
                handlePacket141();
                return;
            case 144:
                handlePacket144();
                return;
            case 146:
                handlePacket146();
                return;
            case 147:
                handlePacket147();
                return;
            case 148:
                handlePacket148();
                return;
            case 149:
                handlePacket149();
                return;
            case 150:
                handlePacket150();
                return;
            case 151:
                handlePacket151();
                return;
            case 152:
                handlePacket152();
                return;
            case 154:
                handlePacket154();
                return;
            case 155:
                handlePacket155();
                return;
            case 156:
                handlePacket156();
                return;
            case 157:
                handlePacket157();
                return;
            case 158:
                handlePacket158();
                return;
            case 159:
                handlePacket159();
                return;
            case 160:
                handlePacket160();
                return;
            case 161:
                handlePacket161();
                return;
            case 162:
                handlePacket162();
                return;
            case 163:
                readSlotDefs(true);
                return;
            case 164:
                handlePacket164();
                return;
            case 165:
                handlePacket165();
                return;
            case 166:
                handlePacket166();
                return;
            case 167:
                handlePacket167();
                return;
            case 168:
                handlePacket168();
                return;
            case 169:
                handlePacket169();
                return;
            case 170:
                restoreBlock();
                return;
            case 171:
                handlePacket171();
                return;
            case 172:
                handlePacket172();
                return;
            case 173:
                readMethodTable((byte) 0);
                return;
            case 174:
                loadTable();
                return;
            case 175:
                handlePacket175();
                return;
            case 176:
                handlePacket176();
                return;
            case 177:
                handlePacket177();
                return;
            case 178:
                handlePacket178();
                return;
            case 179:
                handlePacket179();
                return;
            case 180:
                handlePacket180();
                return;
            case 181:
                handlePacket181();
                return;
            case 182:
                handlePacket182();
                return;
            case 183:
                handlePacket183();
                return;
            case 184:
                handlePacket184();
                return;
            case 185:
                handlePacket185();
                return;
            case 186:
                handlePacket186();
                return;
            case 189:
                handlePacket189();
                return;
            case 190:
                handlePacket190();
                return;
            case 191:
                handlePacket191();
                return;
            case 192:
                handlePacket192();
                return;
            case 193:
                handlePacket193();
                return;
            case 194:
                handlePacket194();
                return;
            case 195:
                handlePacket195();
                return;
            case 196:
                handlePacket196();
                return;
            case 197:
                handlePacket197();
                return;
            case 198:
                handlePacket198();
                return;
            case 199:
                handlePacket199();
                return;
            case 200:
                handlePacket200();
                return;
            case 201:
                handlePacket201();
                return;
            case 202:
                handlePacket202();
                return;
            case 203:
                handlePacket203();
                return;
            case 204:
                handlePacket204();
                return;
            case 205:
                handlePacket205();
                return;
            case 206:
                handlePacket206();
                return;
            case 207:
                handlePacket207();
                return;
            case 209:
                handlePacket209();
                return;
            case 210:
                handlePacket210();
                return;
            case 211:
                handlePacket211();
                return;
            case 212:
                handlePacket212();
                return;
            case 213:
                handlePacket213();
                return;
            case 215:
                handlePacket215();
                return;
            case 217:
                handlePacket217();
                return;
            case 218:
                handlePacket218();
                return;
            case 219:
                handlePacket219();
                return;
            case 220:
                handlePacket220();
                return;
            case 221:
                handlePacket221();
                return;
            case 223:
                handlePacket223();
                return;
            case 225:
                callback.onPurchaseResult();
                return;
            case 226:
                callback.onTransferResult();
                return;
            case 227:
                callback.onLinkResult();
                return;
            case 228:
                callback.onBindResult();
                return;
            case 229:
                handlePacket229();
                return;
            case 230:
                handlePacket230();
                return;
            case 231:
                handlePacket231();
                return;
            case 232:
                handlePacket232();
                return;
            case 233:
                handlePacket233();
                return;
            case 234:
                handlePacket234();
                return;
            case 235:
                handlePacket235();
                return;
            case 236:
                handlePacket236();
                return;
            case 237:
                handlePacket237();
                return;
            case 238:
                handlePacket238();
                return;
            case 239:
                handlePacket239();
                return;
            case 240:
                handlePacket240();
                return;
            case 241:
                handlePacket241();
                return;
            case 242:
                handlePacket242();
                return;
            case 243:
                handlePacket243();
                return;
            case 244:
                handlePacket244();
                return;
            case 245:
                handlePacket245();
                return;
            case 247:
                handlePacket247();
                return;
            case 248:
                handlePacket248();
                return;
            case 249:
                handlePacket249();
                return;
            case 250:
                handlePacket250();
                return;
            case 252:
                callback.onDetailsReceived();
                return;
            case 254:
                callback.handlePacket254();
                return;
            case 255:
                handlePacket255();
                return;
            case 259:
                callback.onEntryUpdate();
                return;
            case 262:
                handlePacket262();
                return;
            case 263:
                handlePacket263();
                return;
            case 264:
                handlePacket264();
                return;
            case 265:
                handlePacket265();
                return;
            case 266:
                handlePacket266();
                return;
            case 267:
                handlePacket267();
                return;
            case 268:
                handlePacket268();
                return;
            case 269:
                handlePacket269();
                return;
            case 270:
                handlePacket270();
                return;
            case 271:
                handlePacket271();
                return;
            case 272:
                handlePacket272();
                return;
            case 273:
                handlePacket273();
                return;
            case 274:
                readMethodTable((byte) 1);
                return;
            case 275:
                handlePacket275();
                return;
            case 276:
                callback.handlePacket276();
                return;
            case 277:
                handlePacket277();
                return;
            case 278:
                handlePacket278();
                return;
            case 279:
                handlePacket279();
                return;
            case 280:
                handlePacket280();
                return;
            case 281:
                handlePacket281();
                return;
            case 282:
                handlePacket282();
                return;
            case 283:
                handlePacket283();
                return;
            case 284:
                handlePacket284();
                return;
            case 285:
                handlePacket285();
                return;
            case 286:
                handlePacket286();
                return;
            case 287:
                handlePacket287();
                return;
            case 288:
                handlePacket288();
                return;
            case 289:
                handlePacket289();
                return;
            case 290:
                handlePacket290();
                return;
            case 292:
                handlePacket292();
                return;
            case 293:
                handlePacket293();
                return;
            case 294:
                handlePacket294();
                return;
            case 295:
                handlePacket295();
                return;
            case 296:
                callback.onRepairResult();
                return;
            case 297:
                handlePacket297();
                return;
            case 298:
                DeviceInfo.deviceId = reader.readString();
                DeviceSync.onDeviceIdReceived();
                return;
            case 299:
                handlePacket299();
                return;
            case 304:
                handlePacket304();
                return;
            case 306:
                handlePacket306();
                return;
            case 307:
                readMethodTable((byte) 3);
                return;
            case 308:
                handlePacket308();
                return;
            case 309:
                handlePacket309();
                return;
            case 310:
                handlePacket310();
                return;
            case 311:
                handlePacket311();
                return;
            case 312:
                handlePacket312();
                return;
            case 313:
                handlePacket313();
                return;
            case 315:
                handlePacket315();
                return;
            case 316:
                handlePacket316();
                return;
            case 318: {
                Message2 message;
                (message = new Message2()).text = reader.readString();
                message.opcode = 318;
                message.value = reader.readValue();
                messages.addElement(message);
                return;
            }
            case 323:
                handlePacket323();
                return;
            case 324:
                handlePacket324();
                return;
            case 325:
                handlePacket325();
                return;
            case 326:
                applyResponse();
                return;
            case 329:
                handlePacket329();
                return;
            case 330:
                handlePacket330();
                return;
            case 332:
                handlePacket332();
                return;
            case 333:
                handlePacket333();
                return;
            case 334:
                handlePacket334();
                return;
            case 336:
                handlePacket336();
                return;
            case 337:
                handlePacket337();
                return;
            case 340:
                handlePacket340();
                return;
            case 341:
                applyModeCommand();
                return;
            case 343:
                handlePacket343();
                return;
            case 344:
                handlePacket344();
                return;
            case 345: {
                setState(MODE_IDLE);
                Message2 message;
                (message = new Message2()).text = reader.readString();
                message.opcode = 345;
                messages.addElement(message);
                return;
            }
            case 346:
                handlePacket346();
                return;
            case 347:
                handlePacket347();
                return;
            case 348:
                handlePacket348();
                return;
            case 349:
                applyEntityState(currentEntity, 3);
                return;
            case 363:
                handlePacket363();
                return;
            case 364:
                handlePacket364();
                return;
            case 365:
                handlePacket365();
                return;
            case 366:
                handlePacket366();
                return;
            case 367:
                handlePacket367();
                return;
            case 368:
                handlePacket368();
                return;
            case 369:
                handlePacket369();
                return;
            case 370:
                handlePacket370();
                return;
            case 371:
                handlePacket371();
                return;
            case 372:
                handlePacket372();
                return;
            case 374:
                handlePacket374();
                return;
            case 375:
                handlePacket375();
                return;
            case 376:
                handlePacket376();
                return;
            case 377:
                handlePacket377();
                return;
            case 378:
                handlePacket378();
                return;
            case 379:
                handlePacket379();
                return;
            case 380:
                handlePacket380();
                return;
            case 382:
                handlePacket382();
                return;
            case 383:
                handlePacket383();
                return;
            case 384:
                handlePacket384();
                return;
            case 385:
                handlePacket385();
                return;
            case 386:
                handlePacket386();
                return;
            case 387:
                handlePacket387();
                return;
            case 388:
                handlePacket388();
                return;
            case 389:
                handlePacket389();
                return;
            case 395:
            case 396:
            default:
        }
    }

    /**
     * Always reads kind, text and flag in that order, whatever the kind, so the stream stays
     * aligned. Kinds other than 0 and 1 still replace text but leave canvas.state unchanged.
     */
    private void applyModeCommand() {
        setState(MODE_IDLE);
        byte kind = reader.readByte();
        text = reader.readString();
        byte flag = reader.readByte();
        if (kind == 1) {
            canvas.state = 3;
            return;
        }
        if (kind == 0) {
            canvas.state = 2;
            if (flag == 1) {
                applyEntityState(currentEntity, 3);
            }
        }
    }

    /**
     * Layout: column, count, then count pairs of a slot index and a record. allocateSlots must run
     * before the records so that slots2 is sized by column.
     */
    private void readSlotTable() {
        column = reader.readByte();
        colIndex = reader.readByte();
        allocateSlots(column);
        // A negative count gives an empty array and skips the loop instead of throwing.
        short[] values = new short[colIndex > 0 ? colIndex : 0];
        for (byte index = 0; index < colIndex; index++) {
            byte slotIndex = reader.readByte();
            // The record is read even when its index is out of range, so later bytes stay aligned.
            // Such a record is dropped from slots2, but its id still reaches applyMagicEffect.
            Skill record = readSlotRecord();
            if (slotIndex >= 0 && slotIndex < slots2.length) {
                slots2[slotIndex] = record;
            }
            values[index] = record.id;
        }
        applyMagicEffect(values);
    }

    /**
     * Reply to sendSelect under opcode 326. The mode returns to idle before the kind is read. Kind
     * 0 carries an error text, kind 1 a slot table and kind 2 a text to queue. Any other kind
     * reads nothing more.
     */
    private void applyResponse() {
        setState(MODE_IDLE);
        byte kind;
        if ((kind = reader.readByte()) == 0) {
            canvas.state = 2;
            text = reader.readString();
            return;
        }
        if (kind == 1) {
            readSlotTable();
            canvas.state = 0;
            canvas.updateCountLabel();
            canvas.highlightLastItem();
            return;
        }
        if (kind == 2) {
            queueText(reader.readString());
            canvas.state = 0;
        }
    }

    /**
     * Switches to MODE_SEND before sending. The mode goes back to MODE_IDLE only when a 326 reply
     * reaches applyResponse.
     */
    public final void sendSelect(byte selection) {
        setState(MODE_SEND);
        writer.clear();
        writer.writeByte(selection);
        connection.send(326, writer.toByteArray());
    }

    // Runs one game tick: connection timeouts, incoming packets and queued work.
    public final void update() {
        if (hasResource) {
            sendUserInfo();
        }
        // The tick counter wraps from 16777215 (0xFFFFFF) back to 0, so it always fits in 24 bits.
        if (currentTime == 16777215) {
            currentTime = 0;
        } else {
            currentTime++;
        }
        // Timeout checks run only while actionFlag is positive and Connection.timeoutCheck is set.
        // A connection that is neither connected nor ready stops the loop at once.
        if (actionFlag > 0 && Connection.timeoutCheck) {
            if (connection.state != Connection.STATE_CONNECTED && connection.state != Connection.STATE_READY) {
                running = false;
                return;
            }
            // Times are in milliseconds. After 70000 ms without an update to elapsedTime the loop
            // stops. After 40000 ms the connection is only marked unresponsive.
            if (TimeSource.now() - elapsedTime >= 70000L) {
                running = false;
                return;
            }
            if (TimeSource.now() - elapsedTime >= 40000L) {
                Connection.responsive = false;
            }
        }
        // Packets are applied before world.update, so state changes from this tick's packets are
        // part of the same world step.
        drainCommands();
        world.update();
        // A target that died during world.update is dropped here, before the slot logic below can
        // act on it.
        if (currentEntity != null && currentEntity.target != null && !currentEntity.target.alive) {
            currentEntity.target = null;
        }
        advanceLine();
        tickSlots();
        // The status request is sent once, on the tick the counter reaches targetTicks. For
        // example, with targetTicks 1000 and 60 ms frames starting from 1, after 17 frames the
        // count is 1021, which is clamped to 1000 and triggers the send. With both values at 1
        // nothing happens until targetTicks is raised.
        if (currentTicks < targetTicks) {
            currentTicks += GameScreen.frameTimeMs;
            if (currentTicks >= targetTicks) {
                currentTicks = targetTicks;
                sendStatusRequest();
            }
        }
        processSlots();
        // At most one inbox message moves to messages per tick, and only while actionFlag is 10.
        if (actionFlag == 10 && inbox.size() > 0) {
            messages.addElement((Message2) inbox.elementAt(0));
            inbox.removeElementAt(0);
        }
        flushPending();
        applyFirstEffect();
        flushIfReady();
        updateQueues();
        // Runs last so that its check sees this tick's message queues, including the message just
        // moved from the inbox.
        dispatchPending();
    }

    /**
     * Only slots whose kind is 0 are treated as Clock. Any other kind must not reach the cast.
     */
    private void clearSlots() {
        int changed = 0;
        for (byte index = 0; index < slots.length; index++) {
            if (getSlotKind(index) == 0) {
                Clock slot = (Clock) slots[index];
                // The active slot is shut down once its charges reach 0. The held effect is
                // applied once and then cleared, so it cannot be applied twice.
                if (activeSlot2 == index && slot.charges == 0) {
                    slot.activeState = 0;
                    activeSlot2 = -1;
                    if (effect != null) {
                        currentEntity.applyEffect(effect);
                        effect = null;
                    }
                    currentEntity.setAction((byte) 0);
                    currentEntity.playAnimation((byte) 0, currentEntity.facing);
                }
                // Every running slot has its progress reset. The entity's action and animation are
                // reset once, after the loop, if any slot changed.
                if (slot.activeState == 1) {
                    slot.progress = 0;
                    slot.activeState = 0;
                    changed = 1;
                }
            }
        }
        if (changed != 0) {
            currentEntity.setAction((byte) 0);
            currentEntity.playAnimation((byte) 0, currentEntity.facing);
        }
        // The active slot is cleared even if its charges remained, and any effect still held is
        // applied here.
        activeSlot2 = -1;
        if (effect != null) {
            currentEntity.applyEffect(effect);
            effect = null;
        }
    }

    /**
     * Refills the shared clock and every kind-0 slot to its full duration and marks each slot
     * inactive. Progress is left unchanged.
     */
    private void resetSlotTimers() {
        int count = 0;
        clock.remaining = clock.duration;
        for (byte index = 0; index < slots.length; index++) {
            if (getSlotKind(index) == 0) {
                Clock slot;
                (slot = (Clock) slots[index]).remaining = slot.duration;
                slot.activeState = 0;
            }
        }
    }
}
