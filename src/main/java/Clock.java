/**
 * The timer record of a skill, attack or item slot (slot kinds 0 to 2 and 5), as
 * GameProtocol.readCommand reads it, and the shared attack clock of GameProtocol. elapsed counts
 * up in milliseconds to duration; a cast counts castElapsed up to castTime; slots of one
 * cooldown group (groupId) share their cooldown.
 */
public final class Clock extends Slot {
    // wire record
    public byte flagA;
    public byte flagB;
    public boolean flagC;
    public byte flagD;
    public byte hintByte;
    public short maxValue;
    public int castTime;
    public int baseDuration;
    public short range;
    public short rangeMin;
    public short rangeMax;
    public byte lowNibble;
    public byte highNibble;
    public short bonusValue;
    public int groupId = -1;
    public int baseValue;
    public int adjustedValue;
    public LookupTable effects;
    public byte[] dataBytes;
    public byte[] extraBytes;
    public byte hasPayload;
    public short payloadValue;
    public byte payload;
    public byte hasList;
    public byte listMode;
    public short[] listValues;

    // timers
    public int duration;
    public int elapsed;
    public int castElapsed;
    public int progress;
    public int activeState;
    public int charges = -1;
    public int interval;
    public int tickInterval;

    // use of the slot
    public byte aimType;
    public byte targetType;
    public byte moveType;
    public byte itemUse;
    public byte areaMode;
    public short areaRange;
    public short distance;
    public byte triggersGlobal;
    public boolean noRepeat;
    public byte restricted;
    public byte bypass;
    public int requiredLevel;
    public int energyCost;
    public int category;
    public int storedTarget;
    public byte linkMode;
    public byte linkKind;
    public byte linkTarget;
    public byte linkValue;
    public byte actionType;
    public byte actionSubKind;
    public int actionIndex;
    public byte[] weaponKinds;
    public byte[] forms;

    public final void setPayload(byte value) {
        payload = value;
    }

    /** True when the slot may be used with the weapon kind (-1 for none) in hand. */
    public final boolean allowsWeapon(byte kind) {
        return weaponKinds == null || GuiUtil.containsByte(weaponKinds, kind);
    }

    public final boolean allowsForm(byte form) {
        return forms == null || GuiUtil.containsByte(forms, form);
    }
}
