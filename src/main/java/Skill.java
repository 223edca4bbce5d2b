/*
 * Holds one skill's values plus parallel per-entry arrays, and two static hashtables shared by all
 * skills. getLabel builds a display name from a tier prefix, the base name and any bonus.
 */
import java.util.Hashtable;

public class Skill
{
    public byte mode = 0;
    public String baseName = Strings.get((byte)1, 187);
    public byte bonus;
    public byte tier = 0;
    public byte grade = 0;
    public int count;
    public byte rank;
    /**
     * Five tier prefixes from strings 178 to 182, so tier must stay in the range 0 to 4.
     */
    public static final String[] tierNames;
    /**
     * Four mode names, from strings 183 to 186.
     */
    public static final String[] modeNames;
    public String[] names = null;
    public byte[] states = null;
    public short[] values = null;
    public byte[] flags = null;
    public short[] costs = null;
    public short power;
    public int cooldown;
    public short range;
    public int minDamage;
    public int maxDamage;
    public byte stackLimit = 1;
    public byte targetCount;
    public byte hitCount;
    public byte slotCount;
    public byte stage;
    public boolean ready = false;
    public boolean active = false;
    public byte[] buffer = new byte[2];
    
    public Skill()
    {
        this.ready = false;
        this.active = false;
    }
    
    static
    {
        tierNames = new String[] { Strings.get((byte)1, 178), Strings.get((byte)1, 179), Strings.get((byte)1, 180), Strings.get((byte)1, 181), Strings.get((byte)1, 182) };
        modeNames = new String[] { Strings.get((byte)1, 183), Strings.get((byte)1, 184), Strings.get((byte)1, 185), Strings.get((byte)1, 186) };
    }
    
    public final void allocate(final byte b)
    {
        // A zero or negative count leaves every array null.
        if (b <= 0)
            return;
        this.names = new String[b];
        this.states = new byte[b];
        // This array is sized by slotCount, not the count, so slotCount must be set before
        // allocate runs.
        this.values = new short[this.slotCount];
        this.flags = new byte[b];
        this.costs = new short[b];
    }
    
    public final String getLabel()
    {
        // For example, tier 1 with bonus 3 gives the tier-1 prefix, then the base name, then
        // "(+3)".
        String s = new StringBuffer().append(Skill.tierNames[this.tier]).append(this.baseName).toString();
        if (this.bonus > 0)
            s = new StringBuffer().append(s).append("(+").append((int)this.bonus).append(")").toString();
        return s;
    }
    
    public final byte countFilled()
    {
        byte b = 0;
        if (this.states != null)
            for (byte b2 = 0; b2 < this.states.length; ++b2)
                if (this.states[b2] != -1)
                    ++b;
        return b;
    }
    
    static {
        // The registry is created when the class loads; effectTable is not created here.
        Skill.registry = new Hashtable();
    }
    
    public static Hashtable registry;
    // Images of effect group 6 (the skill icons), by id
    public static Hashtable effectTable;
}
