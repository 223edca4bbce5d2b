/**
 * Plain holder for one piece of link text, with its width, type, character start and end, and
 * flags.
 */
public final class LinkSegment {

    public String text;
    public int width;
    public byte type;
    public int start;
    public int end;
    public byte flags;
}
