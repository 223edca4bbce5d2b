/**
 * Plain data holder for one list entry; slot starts at -1.
 */
public final class ListItem {
	public int value;
	public String text;
	public byte type;
	public byte state;
	public byte slot = -1;

	public ListItem() {
	}
}
