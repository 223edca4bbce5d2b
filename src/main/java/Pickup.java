/**
 * Skill subclass with score, level and count fields; it starts at rank 0.
 */
public final class Pickup extends Skill {
    public short score;
    public byte level = 1;
    public byte kind = 0;
    public byte state = 0;
    public byte count;

    public Pickup() {
        rank = 0;
    }
}
