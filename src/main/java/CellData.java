/**
 * Plain holder for one cell's type, layer, id, label, priority, size and icon.
 */
public final class CellData {

	public byte type;

	public byte layer;

	public short id;

	public String label;

	public short priority;

	String comment = "";

	public short sizeX;

	public short sizeY;

	public byte iconId;

	public byte typeId;
}
