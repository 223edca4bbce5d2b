public class Equipment
{
    public boolean broken = false;
    public int cost;
    public String name = "";
    public byte bonus = 0;
    public byte tier;
    public byte slotIndex;
    public short level = 0;
    public byte rank;
    public boolean usable = true;
    public short maxHp;
    public short sortKey;
    public short power;
    public byte toggle = 0;
    public boolean equipped = false;
    public boolean visible = true;
    public boolean locked = false;
    public boolean hidden = false;
    // the item's state from the play-time reply; 0 once the item is loaded
    public byte state;
    // What an item action's confirmation shows (GameProtocol.sendItemActionExt): the price, the
    // colour index, the equipped mark and the level, as read
    public int value;
    public int baseIndex;
    public boolean centered;
    public short baseSize;
    // the equipment sets of another player's record (GameProtocol.handleRemotePlayer), by slot
    public Equipment[][] sets;
    
    /**
     * Appends "(" plus the level and a suffix only when level is positive, then "+bonus" only when
     * bonus is positive, so a zero or negative bonus shows nothing.
     */
    public final String getDisplayName()
    {
        String s = name;
        if (level > 0)
            s = new StringBuffer().append(s).append("(").append((int)level).append(Strings.get((byte)1, 1363)).toString();
        if (bonus > 0)
            s = new StringBuffer().append(s).append("+").append((int)bonus).toString();
        return s;
    }
    
    public final String getNameWithBonus()
    {
        String s = name;
        if (bonus > 0)
            s = new StringBuffer().append(s).append("+").append((int)bonus).toString();
        return s;
    }
    
    public final void init(final byte sets)
    {
        this.sets = new Equipment[sets][];
    }
    
    /** Takes the values the confirmation of an item action shows from the record as read. */
    public final void setShownValues()
    {
        value = cost;
        baseIndex = tier;
        centered = equipped;
        baseSize = level;
    }
    
    /**
     * True only when n reaches the required level and the item is flagged usable.
     */
    public final boolean isUsableAt(final int n)
    {
        boolean b = false;
        if (n >= level && usable)
            b = true;
        return b;
    }
    
    /**
     * Bit 0 sets usable and bit 1 sets broken. Each masked bit is 0 or 1, so both fields are
     * overwritten on every call. Higher bits are ignored.
     */
    public final void applyFlags(final byte b)
    {
        final int n;
        if ((n = (b & 0x1)) == 1)
            usable = true;
        else if (n == 0)
            usable = false;
        final int n2;
        if ((n2 = (b >> 1 & 0x1)) == 1)
            broken = true;
        else if (n2 == 0)
            broken = false;
    }
    
    /**
     * Any value other than 1 becomes 1. Returns true when the new state is 1.
     */
    public final boolean toggleState()
    {
        this.toggle = ((this.toggle == 1) ? (byte)0 : (byte)1);
        if (this.toggle == 1)
            return true;
        return false;
    }
}
