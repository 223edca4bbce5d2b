/**
 * A group of items the server shows together (a reward or a package): its kind, title, and for
 * each item its id, the item, its icon, quality and colour.
 */
public final class ItemGroup {
    public byte type;
    public String title = "";
    public int color;
    public int[] ids;
    public Equipment[] items;
    public short[] icons;
    public byte[] qualities;
    public int[] colors;

    public ItemGroup() {
    }

    public final void allocate(byte count) {
        ids = new int[count];
        items = new Equipment[count];
        icons = new short[count];
        qualities = new byte[count];
    }

    public final void setTitle(String text) {
        title = text;
    }
}
