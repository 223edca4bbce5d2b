/**
 * Plain data holder for one list entry; slot starts at -1.
 */
public final class ListItem {
	public int id;
	public String label;
	public byte kind;
	public byte status;
	public byte slot = -1;
	// -3 marks the entry that replaces a finished one (GameProtocol.handleCurrentIdChange)
	public byte code;

	public ListItem() {
	}
}
