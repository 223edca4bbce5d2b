/*
 * Holds owned entries in five slot groups chosen by a kind byte: 0 items (BattleUnit), 1 basics, 2
 * skills, 3 scrolls and 4 potions. It also keeps a status list, four Skill cells and a string map.
 * Each group is a fixed array with a capacity and a filled-slot count. addItem and cloneItem pick
 * the group from an entry's rank, and lookups such as findItem and the sum methods scan a group
 * for entries whose cost equals a given value. Emptied slots become null, so groups can have
 * holes, which getIds compacts; growSlots and setItemCapacity resize groups, and clearAll drops
 * every array.
 */
import java.util.Hashtable;

public final class Inventory {

    /**
     * Each group pairs a capacity, which is its array length, with a count of filled slots. The
     * add, remove and clear methods keep the counts, and getIds sizes its result by them.
     */
    byte baseCount = 60;
    private byte itemCount = 0;
    byte basicCapacity = 12;
    byte basicCount = 0;
    byte skillCapacity = 20;
    byte skillCount = 0;
    byte scrollCapacity = 20;
    byte scrollCount = 0;
    byte potionCapacity = 20;
    byte potionCount = 0;
    public byte[] buffer;
    public String[] labels;
    /**
     * Plain array assignment, so this shares ColorTable's array rather than copying it.
     */
    public short[] shortTable = ColorTable.codeIds;
    /**
     * Field initializers run in order, so items and basics are sized from baseCount (60) and
     * basicCapacity (12) declared above. Moving these lines above those fields would build
     * zero-length arrays.
     */
    public BattleUnit[] items = new BattleUnit[baseCount];
    public BasicItem[] basics = new BasicItem[basicCapacity];
    /**
     * Maps decimal-string keys to decimal-string values and is filled through putValue.
     */
    private Hashtable valueMap;
    public TwoStepItem[] skills;
    public SlotItem[] scrolls;
    public PayloadRecord[] potions;
    /**
     * Length of statusEffects. addStatus, removeStatus and countStatus all start at index 1, so at
     * most 17 effects fit.
     */
    public byte statusCapacity;
    public byte unusedCount = 9;
    public short[] statusEffects;
    public static short lastId;
    // id of the player whose cell list came last (GameProtocol.readPlayerUpdate)
    public static short current;
    // potion group as GameProtocol.readItems reads it: its size, then the number of items sent
    public byte count;
    public byte imageCount;
    /**
     * Four Skill objects built by initCells; cellCount bounds the loops over them.
     */
    public Skill[] cells;
    private byte cellCount;

    /**
     * The skill, scroll, status and potion arrays are allocated before the clear and init calls
     * below, because those calls index them. The 17 labels come from Strings table 1, ids 1612
     * through 1628 in order.
     */
    public Inventory() {
		 this.cells = null;
		 this.cellCount = 4;
		 this.valueMap = new Hashtable();
		 this.skills = new TwoStepItem[this.skillCapacity];
		 this.scrolls = new SlotItem[this.scrollCapacity];
		 this.statusCapacity = 18;
		 this.statusEffects = new short[this.statusCapacity];
		 this.potions = new PayloadRecord[this.potionCapacity];
		 String[] strings = new String[17];
		 strings[0] = Strings.get((byte)1, 1612);
		 strings[1] = Strings.get((byte)1, 1613);
		 strings[2] = Strings.get((byte)1, 1614);
		 strings[3] = Strings.get((byte)1, 1615);
		 strings[4] = Strings.get((byte)1, 1616);
		 strings[5] = Strings.get((byte)1, 1617);
		 strings[6] = Strings.get((byte)1, 1618);
		 strings[7] = Strings.get((byte)1, 1619);
		 strings[8] = Strings.get((byte)1, 1620);
		 strings[9] = Strings.get((byte)1, 1621);
		 strings[10] = Strings.get((byte)1, 1622);
		 strings[11] = Strings.get((byte)1, 1623);
		 strings[12] = Strings.get((byte)1, 1624);
		 strings[13] = Strings.get((byte)1, 1625);
		 strings[14] = Strings.get((byte)1, 1626);
		 strings[15] = Strings.get((byte)1, 1627);
		 strings[16] = Strings.get((byte)1, 1628);
		 this.labels = strings;
		 this.clearBasic();
		 this.clearSkills();
		 this.clearScrolls();
		 this.initStatus();
		 this.clearPotions();
		 this.initCells((byte)3);
		 this.buffer = new byte[17];
    }

    /** An entry of kind 0 joins the status list; see addStatus. */
    public final void addOwned(int id) {
        this.addStatus((short) id);
    }

    public final void removeOwned(short id) {
        this.removeStatus(id);
    }

    /** Room for n rank-0 items; see setItemCapacity. */
    public final void setSize(byte n) {
        this.setItemCapacity(n);
    }

    public final void setEntry(BattleUnit unit, byte index) {
        this.addItem(unit, index);
    }

    /** The potion group takes the size in count and starts empty (its array is set by the caller). */
    public final void init() {
        // clearPotions loops up to the new capacity, so potions must already be at least count
        // long or it throws.
        this.potionCapacity = this.count;
        this.clearPotions();
    }

    /** Empties one slot of a group; see removeItem. */
    public final void resetSlot(byte kind, byte index) {
        this.removeItem(kind, index);
    }

    /** The new stack count of one slot of a group; see setStackCount. */
    public final void applyDelta(byte kind, byte index, byte value) {
        this.setStackCount(kind, index, value);
    }

    /**
     * Clears each group and then drops its array, along with the status list and the cells. After
     * this call, methods that index those arrays throw NullPointerException until the arrays are
     * replaced, for example by setItemCapacity for items. The cell loop needs cells to be
     * non-null.
     */
    public final void clearAll() {
        this.clearBasic();
        this.items = null;
        this.clearSkills();
        this.skills = null;
        this.clearScrolls();
        this.scrolls = null;
        this.statusEffects = null;
        this.clearPotions();
        this.potions = null;
        for (byte i = 0; i < this.cellCount; ++i) {
            this.cells[i] = null;
        }
        this.cells = null;
    }

    /**
     * Replaces items with an empty array of the given length and zeroes itemCount. Earlier entries
     * are dropped, whereas growSlots keeps them. A negative byte throws
     * NegativeArraySizeException.
     */
    public final void setItemCapacity(byte capacity) {
        this.baseCount = capacity;
        this.items = new BattleUnit[this.baseCount];
        this.itemCount = 0;
        for (int i1 = 0; i1 < this.baseCount; ++i1) {
            this.items[i1] = null;
        }
    }

    /**
     * Asks the first basic whose cost equals src whether it is usable at dst, and returns false
     * when no basic matches.
     */
    public final boolean applyToBasic(int src, short dst) {
        boolean result = false;
        for (byte byte0 = 0; byte0 < this.basicCapacity; ++byte0) {
            if (this.basics[byte0] != null && this.basics[byte0].cost == src) {
                result = this.basics[byte0].isUsableAt(dst);
                break;
            }
        }
        return result;
    }

    /**
     * The first value stored for a key wins. After putValue(7, 3), a later putValue(7, 5) leaves
     * "3" in the map.
     */
    public final void putValue(int key, short value) {
        String existing;
        if ((existing = (String) this.valueMap.get(String.valueOf(key))) != null) {
            String s = String.valueOf(value);
            return;
        }
        this.valueMap.put(String.valueOf(key), String.valueOf(value));
    }

    /**
     * Writes value into the power of slot byte1 in group byte0. A power of 0 also empties the slot
     * and lowers that group's count. The slot must hold an entry or the write throws
     * NullPointerException. Kind 0 and unknown kinds change nothing.
     */
    public final void setStackCount(byte byte0, byte byte1, byte byte2) {
        if (byte0 == 1) {
            this.basics[byte1].power = byte2;
            if (byte2 == 0) {
                this.basics[byte1] = null;
                this.basicCount--;
                return;
            }
        } else if (byte0 == 2) {
            this.skills[byte1].power = byte2;
            if (byte2 == 0) {
                this.skills[byte1] = null;
                this.skillCount--;
                return;
            }
        } else if (byte0 == 4) {
            this.potions[byte1].power = byte2;
            if (byte2 == 0) {
                this.potions[byte1] = null;
                this.potionCount--;
                return;
            }
        } else if (byte0 == 3) {
            this.scrolls[byte1].power = byte2;
            if (byte2 == 0) {
                this.scrolls[byte1] = null;
                this.scrollCount--;
            }
        }
    }

    /**
     * Kinds 2 and 4 scan to the end, so they return the last slot whose cost equals src. Kinds 0,
     * 1 and 3 return the first match. Returns null when nothing matches or the kind is unknown.
     */
    public final Equipment findItem(byte byte0, int src) {
        Equipment result = null;
        if (byte0 == 0) {
            for (byte byte2 = 0; byte2 < this.baseCount; ++byte2) {
                if (this.items[byte2] != null && this.items[byte2].cost == src) {
                    return this.items[byte2];
                }
            }
            return result;
        } else if (byte0 == 1) {
            for (byte byte2 = 0; byte2 < this.basicCapacity; ++byte2) {
                if (this.basics[byte2] != null && this.basics[byte2].cost == src) {
                    return this.basics[byte2];
                }
            }
            return result;
        } else if (byte0 == 2) {
            for (byte byte2 = 0; byte2 < this.skillCapacity; ++byte2) {
                if (this.skills[byte2] != null && this.skills[byte2].cost == src) {
                    result = this.skills[byte2];
                }
            }
            return result;
        } else if (byte0 == 4) {
            for (byte byte2 = 0; byte2 < this.potionCapacity; ++byte2) {
                if (this.potions[byte2] != null && this.potions[byte2].cost == src) {
                    result = this.potions[byte2];
                }
            }
            return result;
        } else if (byte0 == 3) {
            for (byte byte2 = 0; byte2 < this.scrollCapacity; ++byte2) {
                if (this.scrolls[byte2] != null && this.scrolls[byte2].cost == src) {
                    return this.scrolls[byte2];
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Returns the sortKey of the first basic whose cost matches, or -1 when none does.
     */
    public final short getBasicValue(int src) {
        short result = -1;
        for (byte byte0 = 0; byte0 < this.basicCapacity; ++byte0) {
            if (this.basics[byte0] != null && this.basics[byte0].cost == src) {
                result = this.basics[byte0].sortKey;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the ColorTable.palette entry indexed by the first matching basic's tier, or -1 when
     * none matches. The tier must be a valid palette index.
     */
    public final int getBasicRate(int src) {
        int result = -1;
        for (byte byte0 = 0; byte0 < this.basicCapacity; ++byte0) {
            if (this.basics[byte0] != null && this.basics[byte0].cost == src) {
                result = ColorTable.palette[this.basics[byte0].tier];
                break;
            }
        }
        return result;
    }

    /**
     * Integer division by 20, so a level of 45 gives 2 and levels 0 to 19 give 0. Returns -1 when
     * no basic matches.
     */
    public final int getBasicLevel(int src) {
        int result = -1;
        for (byte byte0 = 0; byte0 < this.basicCapacity; ++byte0) {
            if (this.basics[byte0] != null && this.basics[byte0].cost == src) {
                result = this.basics[byte0].level / 20;
                break;
            }
        }
        return result;
    }

    public final void clearBasic() {
        this.basicCount = (byte) 0;
        for (int n = 0; n < this.basicCapacity; ++n) {
            this.basics[n] = null;
        }
    }

    /**
     * Makes a larger array and copies the old entries to the same indices, so slot numbers stay
     * valid. Capacities are bytes and += narrows silently: 120 plus 10 wraps to -126, and the
     * allocation then throws. A negative amount makes the array shorter than the old one, so the
     * copy throws.
     */
    public final void growSlots(byte kind, int amount) {
        if (kind == 0) {
            this.baseCount += amount;
            BattleUnit[] buffer = new BattleUnit[this.baseCount];
            for (int i2 = 0; i2 < this.baseCount; ++i2) {
                buffer[i2] = null;
            }
            System.arraycopy(this.items, 0, buffer, 0, this.items.length);
            this.items = buffer;
            return;
        } else if (kind == 1) {
            this.basicCapacity += amount;
            BasicItem[] basics = new BasicItem[this.basicCapacity];
            for (int i2 = 0; i2 < this.basicCapacity; ++i2) {
                basics[i2] = null;
            }
            System.arraycopy(this.basics, 0, basics, 0, this.basics.length);
            this.basics = basics;
            return;
        } else if (kind == 2) {
            this.skillCapacity += amount;
            TwoStepItem[] skills = new TwoStepItem[this.skillCapacity];
            for (int i2 = 0; i2 < this.skillCapacity; ++i2) {
                skills[i2] = null;
            }
            System.arraycopy(this.skills, 0, skills, 0, this.skills.length);
            this.skills = skills;
            return;
        } else if (kind == 4) {
            this.potionCapacity += amount;
            PayloadRecord[] payloads = new PayloadRecord[this.potionCapacity];
            for (int i2 = 0; i2 < this.potionCapacity; ++i2) {
                payloads[i2] = null;
            }
            System.arraycopy(this.potions, 0, payloads, 0, this.potions.length);
            this.potions = payloads;
            return;
        } else if (kind == 3) {
            this.scrollCapacity += amount;
            SlotItem[] scrolls = new SlotItem[this.scrollCapacity];
            for (int i2 = 0; i2 < this.scrollCapacity; ++i2) {
                scrolls[i2] = null;
            }
            System.arraycopy(this.scrolls, 0, scrolls, 0, this.scrolls.length);
            this.scrolls = scrolls;
        }
    }

    /**
     * The result has exactly count elements and is filled from the non-null slots in index order.
     * The count must therefore match the filled slots, or the array ends in zeros or the write
     * overruns it. Returns null when the count is 0 or the kind is unknown.
     */
    public final short[] getIds(byte byte0) {
        short[] result = null;
        if (byte0 == 0) {
            byte byte2 = 0;
            if (this.itemCount > 0) {
                result = new short[this.itemCount];
                // Scanning the whole capacity skips holes. For slots [A, null, B] with a count of
                // 2, the result is {A.sortKey, B.sortKey}.
                for (int n2 = 0; n2 < this.baseCount; ++n2) {
                    if (this.items[n2] != null) {
                        result[byte2] = this.items[n2].sortKey;
                        ++byte2;
                    }
                }
                return result;
            }
        } else if (byte0 == 1) {
            byte byte2 = 0;
            if (this.basicCount > 0) {
                result = new short[this.basicCount];
                for (int n2 = 0; n2 < this.basicCapacity; ++n2) {
                    if (this.basics[n2] != null) {
                        result[byte2] = this.basics[n2].sortKey;
                        ++byte2;
                    }
                }
                return result;
            }
        } else if (byte0 == 2) {
            byte byte2 = 0;
            if (this.skillCount > 0) {
                result = new short[this.skillCount];
                for (int n2 = 0; n2 < this.skillCapacity; ++n2) {
                    if (this.skills[n2] != null) {
                        result[byte2] = this.skills[n2].sortKey;
                        ++byte2;
                    }
                }
                return result;
            }
        } else if (byte0 == 4) {
            byte byte2 = 0;
            if (this.potionCount > 0) {
                result = new short[this.potionCount];
                for (int n2 = 0; n2 < this.potionCapacity; ++n2) {
                    if (this.potions[n2] != null) {
                        result[byte2] = this.potions[n2].sortKey;
                        ++byte2;
                    }
                }
                return result;
            }
        } else if (byte0 == 3) {
            byte byte2 = 0;
            if (this.scrollCount > 0) {
                result = new short[this.scrollCount];
                for (int n2 = 0; n2 < this.scrollCapacity; ++n2) {
                    if (this.scrolls[n2] != null) {
                        result[byte2] = this.scrolls[n2].sortKey;
                        ++byte2;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Reads slot n directly, so an empty slot throws NullPointerException.
     */
    public final int getBasicCount(int n) {
        return this.basics[n].power;
    }

    /**
     * Adds the power of every basic whose cost matches. Stacks of 5 and 3 with the same cost give
     * 8, and no match gives 0.
     */
    public final int sumBasicCount(int src) {
        int result = 0;
        for (byte byte0 = 0; byte0 < this.basicCapacity; ++byte0) {
            if (this.basics[byte0] != null && this.basics[byte0].cost == src) {
                result += this.basics[byte0].power;
            }
        }
        return result;
    }

    public final void clearSkills() {
        this.skillCount = (byte) 0;
        for (int n = 0; n < this.skillCapacity; ++n) {
            this.skills[n] = null;
        }
    }

    /**
     * Always builds four fresh Skill cells and replaces any earlier ones.
     */
    public final void initCells(byte n) {
        this.cellCount = 4;
        this.cells = new Skill[this.cellCount];
        for (byte byte2 = 0; byte2 < this.cellCount; ++byte2) {
            this.cells[byte2] = new Skill();
        }
    }

    /**
     * Lowers the count only when the slot held something, so clearing the same slot twice leaves
     * the count right.
     */
    public final void removeItem(byte byte0, byte byte1) {
        if (byte0 == 1) {
            if (this.basics[byte1] != null) {
                this.basics[byte1] = null;
                this.basicCount--;
                return;
            }
        } else if (byte0 == 2) {
            if (this.skills[byte1] != null) {
                this.skills[byte1] = null;
                this.skillCount--;
                return;
            }
        } else if (byte0 == 4) {
            if (this.potions[byte1] != null) {
                this.potions[byte1] = null;
                this.potionCount--;
                return;
            }
        } else if (byte0 == 0) {
            if (this.items[byte1] != null) {
                this.items[byte1] = null;
                this.itemCount--;
                return;
            }
        } else if (byte0 == 3 && this.scrolls[byte1] != null) {
            this.scrolls[byte1] = null;
            this.scrollCount--;
        }
    }

    /**
     * Asks the first potion whose cost equals src whether it is usable at dst, and returns false
     * when no potion matches.
     */
    public final boolean applyPotion(int src, short dst) {
        boolean result = false;
        for (byte byte0 = 0; byte0 < this.potionCapacity; ++byte0) {
            if (this.potions[byte0] != null && this.potions[byte0].cost == src) {
                result = this.potions[byte0].isUsableAt(dst);
                break;
            }
        }
        return result;
    }

    public final void clearScrolls() {
        this.scrollCount = (byte) 0;
        for (int n = 0; n < this.scrollCapacity; ++n) {
            this.scrolls[n] = null;
        }
    }

    /**
     * Returns the live arrays, not copies. Writing into them bypasses the counts that getIds
     * relies on.
     */
    public final Equipment[] getItems(byte byte0) {
        if (byte0 == 0) {
            return this.items;
        } else if (byte0 == 1) {
            return this.basics;
        } else if (byte0 == 2) {
            return this.skills;
        } else if (byte0 == 4) {
            return this.potions;
        } else if (byte0 == 3) {
            return this.scrolls;
        } else {
            return null;
        }
    }

    /**
     * Adds the power of every matching potion into an int.
     */
    public final int getPotionCount(int src) {
        int result = 0;
        for (byte byte0 = 0; byte0 < this.potionCapacity; ++byte0) {
            if (this.potions[byte0] != null && this.potions[byte0].cost == src) {
                result += this.potions[byte0].power;
            }
        }
        return result;
    }

    public final void clearPotions() {
        this.potionCount = (byte) 0;
        for (int n = 0; n < this.potionCapacity; ++n) {
            this.potions[n] = null;
        }
    }

    public final int getSkillCount(int n) {
        return this.skills[n].power;
    }

    /**
     * Counts the slots from index 1 up that do not hold the -100 empty marker.
     */
    public final byte countStatus() {
        byte result = 0;
        for (byte byte0 = 1; byte0 < this.statusCapacity; ++byte0) {
            if (this.statusEffects[byte0] != -100) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Gives the same sum as getPotionCount, but += into a short narrows each step, so totals above
     * 32767 wrap negative.
     */
    public final short sumPotionCount(int src) {
        short result = 0;
        for (byte byte0 = 0; byte0 < this.potionCapacity; ++byte0) {
            if (this.potions[byte0] != null && this.potions[byte0].cost == src) {
                result += this.potions[byte0].power;
            }
        }
        return result;
    }

    /**
     * Needs cells to be non-null, so it fails after clearAll or clearCells.
     */
    public final void resetCells() {
        for (byte byte0 = 0; byte0 < this.cellCount; ++byte0) {
            this.cells[byte0].active = false;
        }
    }

    /**
     * Skill.registry is static, so this also clears it for every other Inventory.
     */
    public final void clearCells() {
        if (this.cells != null) {
            for (byte byte0 = 0; byte0 < this.cells.length; ++byte0) {
                this.cells[byte0] = null;
            }
        }
        Skill.registry.clear();
    }

    // -100 marks an empty status slot
    private void initStatus() {
        for (byte byte0 = 0; byte0 < this.statusCapacity; ++byte0) {
            this.statusEffects[byte0] = -100;
        }
    }

    /**
     * Fills the first empty slot from index 1. When all 17 slots are taken, the value is silently
     * dropped. Duplicates are allowed.
     */
    public final void addStatus(short value) {
        for (byte byte0 = 1; byte0 < this.statusCapacity; ++byte0) {
            if (this.statusEffects[byte0] == -100) {
                this.statusEffects[byte0] = value;
                return;
            }
        }
    }

    /**
     * Clears only the first slot holding the value, so a value added twice needs two removals.
     */
    public final void removeStatus(short value) {
        for (byte byte0 = 1; byte0 < this.statusCapacity; ++byte0) {
            if (this.statusEffects[byte0] == value) {
                this.statusEffects[byte0] = -100;
                return;
            }
        }
    }

    /**
     * Takes one from the power of potion slot byte0 and empties the slot when the power reaches 0.
     * The slot must hold a potion.
     */
    public final void consumePotion(byte byte0, byte byte1) {
        this.potions[byte0].power--;
        if (this.potions[byte0].power == 0) {
            this.potions[byte0] = null;
            this.potionCount--;
        }
    }

    /**
     * Bounds-checked read that returns null for a negative index, an index past the array or an
     * unknown kind, instead of throwing.
     */
    public final Equipment getItem(byte byte0, byte byte1) {
        Equipment result = null;
        if (byte1 < 0) {
            return result;
        } else {
            if (byte0 == 0) {
                if (byte1 < this.items.length) {
                    result = this.items[byte1];
                }
            } else if (byte0 == 1) {
                if (byte1 < this.basics.length) {
                    result = this.basics[byte1];
                }
            } else if (byte0 == 2) {
                if (byte1 < this.skills.length) {
                    result = this.skills[byte1];
                }
            } else if (byte0 == 4) {
                if (byte1 < this.potions.length) {
                    result = this.potions[byte1];
                }
            } else if (byte0 == 3) {
                if (byte1 < this.scrolls.length) {
                    result = this.scrolls[byte1];
                }
            } else {
                return result;
            }
            return result;
        }
    }


    /**
     * Copies the fields that all Equipment shares; object references such as name are shared, not
     * duplicated.
     */
    private static void copyFields(final Equipment dest, final Equipment src) {
        dest.cost = src.cost;
        dest.sortKey = src.sortKey;
        dest.rank = src.rank;
        dest.tier = src.tier;
        dest.level = src.level;
        dest.equipped = src.equipped;
        dest.name = src.name;
        dest.power = src.power;
        dest.usable = src.usable;
        dest.locked = src.locked;
    }

    /**
     * Builds a new object of the class that addItem expects for the source's rank and copies its
     * fields. Returns null for a null source or an unknown rank.
     */
    public final Equipment cloneItem(final Equipment src) {
        if (src == null) {
            return null;
        } else if (src.rank == 1) {
            final BasicItem clone = new BasicItem();
            copyFields(clone, src);
            return clone;
        } else if (src.rank == 2) {
            final TwoStepItem clone = new TwoStepItem();
            copyFields(clone, src);
            return clone;
        } else if (src.rank == 4) {
            final PayloadRecord clone = new PayloadRecord();
            copyFields(clone, src);
            return clone;
        } else if (src.rank == 0) {
            // A BattleUnit also carries rank2, tier2, star, unitId and bonus, so this branch
            // copies them by hand instead of calling copyFields.
            final BattleUnit item = (BattleUnit) src;
            final BattleUnit clone3 = new BattleUnit();
            BattleUnit clone4 = null;
            if (item != null) {
                clone3.cost = item.cost;
                clone3.sortKey = item.sortKey;
                clone3.rank = item.rank;
                clone3.rank2 = item.rank2;
                clone3.tier = item.tier;
                clone3.tier2 = item.tier2;
                clone3.star = item.star;
                clone3.unitId = item.unitId;
                clone3.level = item.level;
                clone3.equipped = item.equipped;
                clone3.bonus = item.bonus;
                clone3.name = item.name;
                clone3.power = item.power;
                clone3.usable = item.usable;
                clone3.locked = item.locked;
                clone4 = clone3;
            }
            final BattleUnit clone2 = clone4;
            return clone4;
        } else if (src.rank == 3) {
            final SlotItem clone5 = new SlotItem();
            copyFields(clone5, src);
            return clone5;
        } else {
            return null;
        }
    }

    /**
     * Sets visible to false on the entry in that slot. An empty or out-of-range slot is skipped
     * through getItem's null result.
     */
    public final void setItemFlag(byte byte0, byte byte1, boolean b) {
        Equipment item;
        if ((item = this.getItem(byte0, byte1)) != null) {
            item.visible = false;
        }
    }

    /**
     * Stores src in slot n of the group its rank selects and raises that group's count. Occupancy
     * is not checked, so writing over a filled slot counts it twice. The cast throws if the
     * runtime class does not match the rank. An unknown rank stores nothing.
     */
    public final void addItem(final Equipment src, final byte n) {
        byte rank;
        if ((rank = src.rank) == 0) {
            final BattleUnit item = (BattleUnit) src;
            this.items[n] = item;
            ++this.itemCount;
        } else if (rank == 1) {
            final BasicItem basic = (BasicItem) src;
            this.basics[n] = basic;
            ++this.basicCount;
        } else if (rank == 2) {
            final TwoStepItem skill = (TwoStepItem) src;
            this.skills[n] = skill;
            ++this.skillCount;
        } else if (rank == 4) {
            final PayloadRecord potion = (PayloadRecord) src;
            this.potions[n] = potion;
            ++this.potionCount;
        } else if (rank == 3) {
            final SlotItem scroll = (SlotItem) src;
            this.scrolls[n] = scroll;
            ++this.scrollCount;
        }
    }
}
