import java.util.Hashtable;
import java.util.Vector;

// Slot setup, cooldown bookkeeping, key and skill input, and the handling of selected slots and targets.
public final class GameProtocol {
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();

    public GameScreen canvas;
    public final GameMIDlet midlet;
    BattleContext world = new BattleContext(this);
    String lastText3 = "";
    byte[] pairBuffer = new byte[2];
    byte mode2 = 0;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public int counter2 = 0;
    boolean checkOnly = false;
    GameState currentEntity = null;
    public Vector inbox = new Vector();
    private byte pendingSlot = -1;
    public boolean autoFight = false;
    public int rowSwap = 0;
    public byte phase2 = 0;
    public static byte FLAG_ZERO = 0;
    public static byte PHASE_LOADING = 1;
    public long elapsedTime;
    public Hashtable pageCache = new Hashtable();
    public Vector[] commandQueues = new Vector[2];
    public boolean firstRow = true;
    /**
     * There are 38 entries, but only 0-12 and 30-37 are filled by initSlots.
     */
    public Slot[] slots = new Slot[38];
    public int cooldown = 20;
    public Clock clock = new Clock();
    /**
     * This field is static, so every instance shares the same global delay.
     */
    public static int defaultDelay = 1500;
    public int frameDelay = 20;
    public byte[] cellKinds;
    public short[] cellX;
    public short[] cellY;
    public boolean ready3 = false;
    public Hashtable cooldowns = new Hashtable();
    public byte activeSlot2 = -1;
    public byte commandMode = 0;
    public int areaId;
    public byte level;
    boolean active = true;
    boolean actionDone = false;
    public boolean shown;
    public int[] values;
    public boolean locked;
    private Vector history;
    byte step;
    public int groupId;
    public byte view;
    private String message;
    public byte subMode;
    byte stage;
    public Hashtable activeIds;
    public boolean doneSelecting;
    public String[] labels7;
    public byte cursor;
    public byte page;
    public byte row;
    public byte column;
    public byte tab;
    public byte choice;
    public GameState selectedTarget;

    // Category of a slot: 0 for types 0-2 and 5, 1 for type 3, 2 for type 4, -2 outside the slot ranges
    public final byte getSlotKind(byte type) {
        int result = -1;
        // Slots 13-29 are never created, so this range test must come before any slots[type]
        // access. An index in range whose type is outside 0-5 gives -1.
        if ((type >= 0 && type <= 7) || (type >= 8 && type <= 12) || (type >= 30 && type <= 37)) {
            if ((slots[type]).type >= 0 && (slots[type]).type <= 2 || (slots[type]).type == 5) {
                result = 0;
            } else if ((slots[type]).type == 3) {
                result = 1;
            } else if ((slots[type]).type == 4) {
                result = 2;
            }
        } else {
            result = -2;
        }

        return (byte) result;
    }

    private void initSlots() {
        for (byte i = 0; i < this.slots.length; ++i) {
            // Only indices 0-12 and 30-37 get a Slot; 13-29 stay null.
            if ((i >= 0 && i <= 7) || (i >= 8 && i <= 12) || (i >= 30 && i <= 37)) {
                this.slots[i] = new Slot();
            }
        }
    }

    /**
     * The three arrays are parallel and replaced together, so earlier cells are dropped. A
     * negative count throws NegativeArraySizeException.
     */
    public final void allocateCells(byte count) {
        this.cellKinds = new byte[count];
        this.cellX = new short[count];
        this.cellY = new short[count];
    }

    private void resetTimer() {
        ((Slot) this.clock).id = -1;
        Clock timer = this.clock;
        Clock timer2 = this.clock;
        // elapsed equal to duration (2000 each) lets the first basic attack go without waiting.
        this.clock.baseDuration = 2000;
        timer2.duration = 2000;
        timer.elapsed = 2000;
    }

    /**
     * The first value stored for a group wins. Keys and values are kept as decimal text.
     */
    private void putCooldown(int key, int value) {
        if (!cooldowns.containsKey(String.valueOf(key))) {
            cooldowns.put(String.valueOf(key), String.valueOf(value));
        }
    }

    /**
     * An unknown group gives 0, which refreshSlot treats as no cooldown (state 0).
     */
    private int getCooldown(int key) {
        String text;
        int value = 0;
        if ((text = (String) cooldowns.get(String.valueOf(key))) != null) {
            value = Integer.parseInt(text);
        }

        return value;
    }

    private void resetAttackTimer() {
        this.resetState();
        this.clock.elapsed = 0;
        this.clock.duration = this.clock.baseDuration;
    }

    /**
     * The state is 3 while a positive duration is set and 0 otherwise. Slots that are not kind 0
     * are left alone.
     */
    private void refreshSlot(byte slot) {
        if (this.getSlotKind(slot) == 0) {
            Clock entry;
            if ((entry = (Clock) this.slots[slot]).duration > 0) {
                entry.state = 3;
                return;
            }

            entry.state = 0;
        }
    }

    // Restarts the cooldown of a used slot and spreads it to slots sharing its id or cooldown group
    private void propagateCooldown(byte slot) {
        // Only kind-0 slots (types 0-2 and 5) carry cooldowns.
        if (this.getSlotKind(slot) != 0) {
            return;
        }
        this.resetState();
        Clock entry;
        // A type 2 slot has no timer of its own here; using it restarts the shared attack clock at
        // its baseDuration.
        if (((Slot) (entry = (Clock) this.slots[slot])).type == 2) {
            this.clock.elapsed = 0;
            this.clock.duration = this.clock.baseDuration;
        } else {
            entry.elapsed = 0;
            // The duration is baseDuration when positive. Otherwise it is defaultDelay if
            // triggersGlobal is set; otherwise the previous duration is kept.
            if (entry.baseDuration <= 0) {
                if (entry.triggersGlobal != 0) {
                    entry.duration = defaultDelay;
                }
            } else {
                entry.duration = entry.baseDuration;
            }
        }

        // Every kind-0 slot is visited. A cooldown on another slot is only ever lengthened, never
        // cut short: it is replaced only when the time left (duration - elapsed) is below the new
        // value. For example, duration 5000 and elapsed 4200 leave 800, which is under
        // defaultDelay 1500, so that slot restarts at 1500. With 2000 left it is untouched.
        for (byte i = 0; i < this.slots.length; ++i) {
            if (this.getSlotKind(i) == 0) {
                Clock other = (Clock) this.slots[i];
                // When the used slot has linkMode 1, sendQuad is called for each slot, and a true
                // result leaves that slot completely alone.
                if (entry.linkMode != 1 || !this.sendQuad(entry.linkKind, entry.linkTarget, entry.linkValue, i)) {
                    // Other type 2 slots are skipped here, since using a type 2 slot restarts the
                    // shared this.clock rather than per-slot timers.
                    if (((Slot) other).type >= 2 && ((Slot) other).type != 5) {
                        continue;
                    }

                    // Copies with the same id and type, including the used slot itself, restart
                    // with exactly the used slot's duration.
                    if (((Slot) other).id == ((Slot) entry).id && ((Slot) other).type == ((Slot) entry).type) {
                        other.elapsed = 0;
                        other.duration = entry.duration;
                        this.refreshSlot(i);
                    } else if (slot != i) {
                        // If the used slot has no triggersGlobal, only slots in the same group
                        // (not -1) are affected. They get the group value from cooldowns, which is
                        // 0 when the group has no entry.
                        if (entry.triggersGlobal == 0) {
                            // An idle slot (elapsed == duration, nothing left) takes the group
                            // value directly.
                            if (other.elapsed == other.duration) {
                                if (other.groupId != -1 && entry.groupId == other.groupId) {
                                    other.duration = this.getCooldown((int) entry.groupId);
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                                int cd = this.getCooldown((int) entry.groupId);
                                if (other.duration - other.elapsed < cd) {
                                    other.duration = cd;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            }
                        } else if (other.elapsed == other.duration) {
                            if (other.triggersGlobal != 0) {
                                if (other.groupId != -1) {
                                    if (entry.groupId == other.groupId) {
                                        int max = defaultDelay > this.getCooldown((int) entry.groupId) ? defaultDelay : this.getCooldown((int) entry.groupId);
                                        if (other.duration - other.elapsed < max) {
                                            other.duration = max;
                                            other.elapsed = 0;
                                            this.refreshSlot(i);
                                        }
                                    } else if (other.duration - other.elapsed < defaultDelay) {
                                        other.duration = defaultDelay;
                                        other.elapsed = 0;
                                        this.refreshSlot(i);
                                    }
                                } else if (other.duration - other.elapsed < defaultDelay) {
                                    other.duration = defaultDelay;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                                other.duration = this.getCooldown((int) entry.groupId);
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        } else if (other.triggersGlobal != 0) {
                            if (other.groupId != -1) {
                                if (entry.groupId == other.groupId) {
                                    int max = defaultDelay > this.getCooldown((int) entry.groupId) ? defaultDelay : this.getCooldown((int) entry.groupId);
                                    if (other.duration - other.elapsed < max) {
                                        other.duration = max;
                                        other.elapsed = 0;
                                        this.refreshSlot(i);
                                    }
                                } else if (other.duration - other.elapsed < defaultDelay) {
                                    other.duration = defaultDelay;
                                    other.elapsed = 0;
                                    this.refreshSlot(i);
                                }
                            } else if (other.duration - other.elapsed < defaultDelay) {
                                other.duration = defaultDelay;
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        } else if (other.groupId != -1 && entry.groupId == other.groupId) {
                            int cd = this.getCooldown((int) entry.groupId);
                            if (other.duration - other.elapsed < cd) {
                                other.duration = cd;
                                other.elapsed = 0;
                                this.refreshSlot(i);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only while auto fight is on, so a second call sends no position update.
     */
    public final void stopAutoFight() {
        if (this.autoFight) {
            this.autoFight = false;
            if (this.currentEntity != null) {
                this.currentEntity.setAction((byte) 0);
                this.currentEntity.setAnimation((byte) 0, this.currentEntity.direction);
                this.sendPosition(this.currentEntity);
            }
        }
    }

    /**
     * Only an entity with status 1 and an intent other than 1 goes back to the idle pose.
     */
    public final void cancelSelection() {
        if (this.currentEntity != null && this.currentEntity.intent != 1 && this.currentEntity.status == 1) {
            this.currentEntity.setAction((byte) 0);
            this.currentEntity.setAnimation((byte) 0, this.currentEntity.direction);
        }
    }

    public final void onKeyPressed(int key, boolean pressed) {
        byte slot;
        Clock entry;
        byte kind;
        int code;
        FaceAssets face;
        if (pressed) {
            // Keys 49-56 are the '1'-'8' keys. firstRow picks slots 0-7, otherwise 30-37; key 51
            // gives slot 2, or 32 on the second row.
            if (key >= 49 && key <= 56) {
                if (this.firstRow) {
                    slot = (byte) (key - 49);
                } else {
                    slot = (byte) (key - 49 + 30);
                }

                if ((kind = this.getSlotKind(slot)) <= -1) {
                    return;
                }

                if ((this.slots[slot]).rank == 0) {
                    this.queueText(Strings.get((byte) 1, 902));
                    return;
                }

                // While ready3 is armed, the pressed slot is remembered. This keeps tryMove's
                // failure messages quiet, and a successful use clears it again.
                if (this.ready3) {
                    this.pendingSlot = slot;
                }

                if (kind == 0) {
                    if (((Slot) (entry = (Clock) this.slots[slot])).type == 0) {
                        // With effects[1] and effects[2] both set, only slots with non-zero bypass
                        // may be used; effects[1] alone blocks type 0 outright.
                        if (this.currentEntity.effects[1] && this.currentEntity.effects[2]) {
                            if (entry.bypass == 0) {
                                return;
                            }
                        } else if (this.currentEntity.effects[1]) {
                            return;
                        }

                        // checkOnly is on only around this call so tryMove may start walking
                        // toward a distant target. It must be switched off again, or any other
                        // tryMove call would also walk.
                        this.checkOnly = true;
                        // Only bar slots 0-7 and 30-37 clear the pending slot on success, and
                        // noRepeat slots never arm ready3.
                        if (this.tryMove(slot, false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            if (!entry.noRepeat) {
                                this.ready3 = true;
                            }

                            this.pendingSlot = -1;
                        }

                        this.checkOnly = false;
                    } else if (((Slot) entry).type == 5) {
                        if (this.currentEntity.effects[3]) {
                            return;
                        }

                        if (this.tryMove(slot, false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            this.pendingSlot = -1;
                        }
                    } else if (((Slot) entry).type == 1) {
                        if (this.currentEntity.effects[3]) {
                            return;
                        }

                        if (this.trySkill(slot)) {
                            this.pendingSlot = -1;
                        }
                    } else if (((Slot) entry).type == 2) {
                        if (this.currentEntity.effects[2]) {
                            return;
                        }

                        this.checkOnly = true;
                        if (this.tryAutoAttack(false) && (slot <= 7 || slot >= 30 && slot <= 37)) {
                            this.ready3 = true;
                            this.pendingSlot = -1;
                        }

                        this.checkOnly = false;
                    }
                } else if (kind == 1) {
                    if (this.currentEntity.effects[3]) {
                        return;
                    }

                    // An item is used only when cooldown is exactly 20. It drops to 0 afterwards,
                    // so further presses are ignored until it is back at 20.
                    if (this.cooldown == 20) {
                        if (this.buffer.canUse((this.slots[slot]).id, ((PlayerState) this.currentEntity).inventory)) {
                            this.requestItemUse(this.world.targetType, this.world.targetId, (byte) -1, (byte) 0, (this.slots[slot]).id);
                            this.setState(MODE_IDLE);
                            this.cooldown = 0;
                        } else {
                            this.queueText(Strings.get((byte) 1, 990));
                        }
                    }
                } else if (kind == 2 && (code = this.activateSlotCommand(slot)) != 100000) {
                    key = code;
                }
            } else if (key == -5) {
                // Selecting acts only when the entity's status is 0 or its intent is non-zero.
                if (this.currentEntity.status == 0 || this.currentEntity.intent != 0) {
                    GameState entity;
                    if (this.world.targetType == 3 && this.world.targetId == ((PlayerState) this.currentEntity).id) {
                        this.world.clearTarget();
                    } else if (this.world.targetType == 2) {
                        if ((face = (FaceAssets) this.world.npcs.get(String.valueOf(this.world.targetId))) != null && face.status != 2) {
                            if (face.side == 1) {
                                if (!this.currentEntity.effects[2]) {
                                    this.ready3 = true;
                                }
                            } else if (face.interaction == 1) {
                                this.handleFace(face);
                            } else if (face.options != null && Painter.inRange(face.x, ((ClientState) face).y, this.currentEntity.x, ((ClientState) this.currentEntity).y, 80) && (!Painter.contains(face.options, (byte) 4) || face.options.length != 1)) {
                                this.sendSelectIndex2(this.world.targetId);
                            }
                        }
                    } else if (this.world.targetType == 3 && this.world.targetId != ((PlayerState) this.currentEntity).id && (entity = (GameState) this.world.players.get(String.valueOf(this.world.targetId))) != null) {
                        // A team member on side 0 opens the details screen (mode 15). A hostile
                        // player not in combatState 2 arms ready3 instead.
                        if (entity.side == 0 && entity.teamId == this.currentEntity.teamId) {
                            this.labels7[0] = entity.name;
                            this.labels7[1] = entity.title;
                            this.selectedTarget = entity;
                            this.canvas.selectedSlot = ((PlayerState) entity).id;
                            this.setScreenMode((byte) 15);
                        } else if (entity.side == 1 && entity.combatState != 2 && !this.currentEntity.effects[2]) {
                            this.ready3 = true;
                        }
                    }
                }
            } else if (key == 48) {
                // The '0' key leaves the scene and returns to command mode 0.
                this.leaveScene();
                if (this.commandMode != 0) {
                    this.world.resetMode((byte) 0);
                }

                this.world.setMode((byte) 0);
                this.commandMode = 0;
            }
        } else if (key >= 49 && key <= 56) {
            if (this.firstRow) {
                slot = (byte) (key - 49);
            } else {
                slot = (byte) (key - 49 + 30);
            }

            if ((kind = this.getSlotKind(slot)) == -1) {
                return;
            }

            if (kind == 2) {
                if (this.slots[slot].id >= 3 && this.slots[slot].id <= 6 && (code = this.activateSlotCommand(slot)) != 100000) {
                    key = code;
                }
            }
        }

        // Keys -1 to -4, including those mapped from command slots, disarm ready3 and reset state
        // before reaching the entity. -5 is passed on without that reset.
        if (key <= -1 && key >= -5) {
            if (key != -5) {
                this.ready3 = false;
                this.resetState();
            }

            this.currentEntity.handleKey(key, pressed);
        }

    }

    // Runs a command slot; ids 3-6 return a direction key code, everything else returns 100000
    private int activateSlotCommand(int slot) {
        // 100000 means no direction code; callers compare against it.
        int result = 100000;
        // loadedFlags is indexed by command id, and a set flag refuses the command with a message.
        if (GameData.loadedFlags[this.slots[slot].id]) {
            this.queueText(Strings.get((byte) 1, 903));
            return result;
        } else {
            if (this.slots[slot].id == 0) {
                this.canvas.changeState((byte) 0);
            } else if (this.slots[slot].id == 1) {
                this.canvas.changeState((byte) 16);
            } else if (this.slots[slot].id == 2) {
                this.canvas.openNpcFound();
            } else if (this.slots[slot].id == 3) {
                result = -1;
            } else if (this.slots[slot].id == 4) {
                result = -2;
            } else if (this.slots[slot].id == 5) {
                result = -3;
            } else if (this.slots[slot].id == 6) {
                result = -4;
            } else if (this.slots[slot].id == 7) {
                if (this.currentEntity.restState == 1) {
                    this.queueText(Strings.get((byte) 1, 904));
                } else {
                    if (this.currentEntity.intent == 1) {
                        this.currentEntity.intent = 0;
                    }

                    // Auto fight toggles only when restriction is 0. Either way the pose changes
                    // and the position is sent.
                    if (this.currentEntity.restriction == 0) {
                        this.autoFight = !this.autoFight;
                        if (this.autoFight) {
                            this.currentEntity.setAction((byte) 1);
                            this.currentEntity.setAnimation((byte) 3, this.currentEntity.direction);
                            this.currentEntity.idleTicks = 0;
                            this.sendPosition(this.currentEntity);
                        } else {
                            this.currentEntity.setAction((byte) 0);
                            this.currentEntity.setAnimation((byte) 0, this.currentEntity.direction);
                            this.sendPosition(this.currentEntity);
                        }
                    } else {
                        this.queueText(Strings.get((byte) 1, 1227));
                    }
                }
            } else if (this.slots[slot].id == 8) {
                this.sendHeartbeat();
            } else if (this.slots[slot].id == 9) {
                this.canvas.changeState((byte) 3);
                this.canvas.keyStates[2] = false;
            } else if (this.slots[slot].id == 10) {
                this.canvas.changeState((byte) 22);
            } else if (this.slots[slot].id == 11) {
                this.doneSelecting = true;
                this.selectEntry((byte) 0, ((PlayerState) this.currentEntity).id);
            } else if (this.slots[slot].id == 12) {
                if (this.activeIds.size() <= 0) {
                    this.queueText(Strings.get((byte) 1, 905));
                } else {
                    this.canvas.changeState((byte) 21);
                }
            } else if (this.slots[slot].id == 13) {
                this.canvas.active = false;
                this.setScreenMode((byte) 99);
            } else if (this.slots[slot].id == 14) {
                // resetMode runs only when switching from another mode; setMode runs every time.
                if (this.commandMode != 1) {
                    this.world.resetMode((byte) 1);
                }

                this.world.setMode((byte) 1);
                this.commandMode = 1;
            } else if (this.slots[slot].id == 15) {
                if (this.commandMode != 2) {
                    this.world.resetMode((byte) 2);
                }

                this.world.setMode((byte) 2);
                this.commandMode = 2;
            } else if (this.slots[slot].id == 16) {
                if (this.currentEntity.restState == 0) {
                    this.currentEntity.rest(true);
                } else {
                    this.currentEntity.standUp();
                }
            }

            return result;
        }
    }

    public final boolean tryMove(byte slot, boolean check) {
        Clock entry;
        // Nothing can start while activeSlot2 is not -1.
        if (this.activeSlot2 != -1) {
            return false;
        } else {
            // active and actionDone are set by startSlot and the range check. active goes false
            // once a slot with id above 0 is handled or the entity is sent walking. actionDone
            // says whether a cast began or an effect fired.
            this.active = true;
            this.actionDone = false;
            if ((entry = (Clock) this.slots[slot]).restricted == 1 && this.currentEntity.restriction == 1) {
                // Failure messages are shown only for slots 0-7, and only when no pending slot is
                // queued.
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 906));
                }

                return false;
            } else if (this.currentEntity.level < entry.requiredLevel) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 907));
                }

                return false;
            } else if (this.currentEntity.energy < entry.energyCost) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 908));
                }

                return false;
            } else if (!entry.allowsWeapon(this.currentEntity.equipment[4] != null ? this.currentEntity.equipment[4].category : (byte) -1)) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 909));
                }

                return false;
            } else if (!entry.allowsForm(this.currentEntity.form)) {
                if (slot <= 7 && this.pendingSlot == -1) {
                    this.queueText(Strings.get((byte) 1, 910));
                }

                return false;
            } else {
                byte targetType;
                // Type 0 always targets the player itself; other types look up the current world
                // target.
                if ((targetType = entry.type) == 0) {
                    this.startSlot(slot, this.currentEntity.kind, ((PlayerState) this.currentEntity).id, this.currentEntity.kind, ((PlayerState) this.currentEntity).id);
                } else {
                    PlayerState target = this.world.find(this.world.targetId, this.world.targetType);
                    // A slot in state 2 looks up its target by areaId and level instead of the
                    // current selection, matching what startSlot fires on.
                    if (entry.castTime > 0 && entry.state == 2) {
                        target = this.world.find(this.areaId, this.level);
                    }

                    if (target == null) {
                        return false;
                    }

                    if (target.status == 2) {
                        return false;
                    }

                    // Type 1 rejects side 1 targets and type 2 rejects side 0 targets.
                    if (targetType == 1 && target.side == 1) {
                        return false;
                    }

                    if (targetType == 2 && target.side == 0) {
                        return false;
                    }

                    // Out of range with check set, only false is reported. Otherwise the slot is
                    // queued on the entity (intent 3, queuedSlot) and active is cleared so the
                    // reset below is skipped. Type 3 never walks.
                    if (!Painter.inRange(target.x, target.y, this.currentEntity.x, ((ClientState) this.currentEntity).y, entry.range)) {
                        if (check) {
                            return false;
                        }

                        this.currentEntity.intent = 3;
                        if (targetType != 3 && this.checkOnly) {
                            this.currentEntity.moveTo((int) target.x, (int) target.y, (byte) 3);
                        }

                        this.currentEntity.queuedSlot = (byte) slot;
                        this.active = false;
                    } else {
                        if (check) {
                            return true;
                        }

                        this.startSlot((byte) slot, this.world.targetType, this.world.targetId, this.level, this.areaId);
                    }
                }

                // Still true only when no slot was taken up and nothing was queued; the slot state
                // and pose go back to idle.
                if (this.active) {
                    this.resetState();
                    entry.state = 0;
                    this.currentEntity.setAction((byte) 0);
                    this.currentEntity.setAnimation((byte) 0, this.currentEntity.direction);
                }

                return this.actionDone;
            }
        }
    }

    private void startSlot(byte slot, byte arg, int argId, byte kind, int id2) {
        // Slots with id 0 or less are ignored and leave active set, so tryMove resets the slot
        // afterwards.
        if (((Slot) this.slots[slot]).id > 0) {
            this.active = false;
            Clock entry;
            // A running cooldown returns with actionDone still false.
            if ((entry = (Clock) this.slots[slot]).elapsed < entry.duration) {
                return;
            }

            if (entry.state == 0) {
                // A slot with a cast time only enters state 1 and calls selectItem here; the
                // effect fires later, in state 2. A cast already running for the same id is not
                // restarted.
                if (entry.castTime > 0) {
                    if (this.activeSlot2 == -1) {
                        this.resetState();
                        entry.state = 1;
                        entry.castElapsed = 0;
                        this.selectItem(slot);
                        this.actionDone = true;
                        return;
                    }

                    if (((Slot) entry).id != ((Slot) this.slots[this.activeSlot2]).id) {
                        this.resetState();
                        entry.state = 1;
                        entry.castElapsed = 0;
                        this.selectItem(slot);
                        this.actionDone = true;
                        return;
                    }
                } else if (entry.elapsed >= entry.duration) {
                    // Type 5 applies an item action; other types queue the effect on the target.
                    // Either way the cooldown then spreads through propagateCooldown.
                    if (((Slot) entry).type == 5) {
                        this.applyItemAction(arg, argId, slot, ((Slot) entry).id);
                    } else {
                        this.queueEntity(slot, this.world.find(argId, arg), (byte) 5);
                        this.queueEntry(slot, argId, arg);
                    }

                    this.actionDone = true;
                    this.propagateCooldown((byte) slot);
                    return;
                }
            } else {
                // State 1 is a cast still in progress, so another attempt does nothing.
                if (entry.state == 1) {
                    return;
                }

                // State 2 fires on the (id2, kind) pair, which tryMove passes from areaId and
                // level. Type 5 is the exception and uses the current target.
                if (entry.state == 2 && entry.elapsed >= entry.duration) {
                    if (((Slot) entry).type == 5) {
                        this.applyItemAction(arg, argId, slot, ((Slot) entry).id);
                    } else {
                        this.queueEntity(slot, this.world.find(id2, kind), (byte) 5);
                        this.queueEntry(slot, id2, kind);
                    }

                    this.actionDone = true;
                    this.propagateCooldown((byte) slot);
                }
            }

        }
    }

    private boolean trySkill(int slot) {
        boolean ok = false;
        Clock entry;
        // A skill still on cooldown returns false with no message.
        if (((Slot) (entry = (Clock) this.slots[slot])).id > 0 && entry.elapsed >= entry.duration) {
            if (this.buffer.canCast(((Slot) entry).id, ((PlayerState) this.currentEntity).inventory)) {
                this.update((short) ((Slot) entry).id);
                this.sendChannelSelect((byte) -1, ((Slot) entry).id);
                ok = true;
                this.propagateCooldown((byte) slot);
            } else if (this.ready3 && this.pendingSlot == slot) {
                this.queueText(Strings.get((byte) 1, 911));
                this.pendingSlot = -1;
            } else {
                this.queueText(Strings.get((byte) 1, 911));
            }
        }

        return ok;
    }

    public final boolean tryAutoAttack(boolean check) {
        if (this.activeSlot2 != -1) {
            return false;
        } else {
            boolean result = false;
            if (this.world.targetType == 2) {
                FaceAssets face;
                if ((face = (FaceAssets) this.world.npcs.get(String.valueOf(this.world.targetId))) != null && face.status != 2 && face.side == 1) {
                    // frameDelay (20) is the reach for basic attacks.
                    if (Painter.inRange(face.x, ((ClientState) face).y, this.currentEntity.x, ((ClientState) this.currentEntity).y, this.frameDelay)) {
                        if (check) {
                            return true;
                        }

                        // Attacks are paced by the shared clock; resetAttackTimer makes the next
                        // one wait baseDuration.
                        if (this.clock.elapsed >= this.clock.duration) {
                            this.refreshTurn((short) ((Slot) this.clock).id);
                            this.sendIntBytes(-1, this.world.targetId, this.world.targetType);
                            result = true;
                            this.resetAttackTimer();
                        }
                    } else {
                        if (check) {
                            return false;
                        }

                        this.currentEntity.intent = 3;
                        if (this.checkOnly) {
                            this.currentEntity.moveTo((int) face.x, (int) ((ClientState) face).y, (byte) 3);
                        }

                        // A queuedSlot of -1 queues a basic attack rather than a slot.
                        this.currentEntity.queuedSlot = -1;
                    }
                }
            } else {
                GameState entity;
                if (this.world.targetType == 3 && this.world.targetId != ((PlayerState) this.currentEntity).id && (entity = (GameState) this.world.players.get(String.valueOf(this.world.targetId))) != null) {
                    // A player target must be hostile (side 1). Unlike an NPC, a player out of
                    // reach does not make the entity walk.
                    if (entity.side == 1 && Painter.inRange(entity.x, ((ClientState) entity).y, this.currentEntity.x, ((ClientState) this.currentEntity).y, this.frameDelay)) {
                        if (check) {
                            return true;
                        }

                        // A target in combatState 2 is within reach but is not attacked, so the
                        // result stays false.
                        if (entity.combatState != 2 && this.clock.elapsed >= this.clock.duration) {
                            this.refreshTurn(((Slot) this.clock).id);
                            this.sendIntBytes(-1, this.world.targetId, this.world.targetType);
                            result = true;
                            this.resetAttackTimer();
                            return result;
                        }
                    } else {
                        if (check) {
                            return false;
                        }
                    }
                }
            }

            return result;
        }
    }
}
