/**
 * Holds a prize's title, description, amount and level; rarity starts at -1 and grade at 1.
 */
public final class Prize
{
    String title;
    String description;
    byte rarity;
    byte grade;
    public int amount;
    public short level;
    boolean locked;
    public ParticleSystem extra;
    
    public Prize()
    {
        this.rarity = -1;
        this.grade = 1;
        this.locked = false;
        this.extra = null;
    }
}
