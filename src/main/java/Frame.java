/**
 * Holds a byte buffer and a header taken from it. setData uses the whole buffer as the header,
 * unless its first byte is 4 or less, in which case the header is a one-byte copy of that byte.
 * update clears both.
 */
public final class Frame extends UpdatableTask {
	public short offsetX;
	public short offsetY;
	private byte[] rawData = null;
	public byte kind = 3;
	public byte flags = 0;
	public String title;
	public byte[] header = null;

	public Frame() {
		priority = 12;
	}

	public final void setData(byte[] rawData) {
		this.rawData = rawData;
		header = null;
		if(this.rawData != null) {
			if(this.rawData[0] <= 4) {
				header = new byte[1];
				header[0] = this.rawData[0];
			} else {
				header = this.rawData;
			}
		}

	}

	public final void update() {
		header = null;
		rawData = null;
	}
}
