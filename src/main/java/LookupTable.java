public final class LookupTable {

	public byte[] bytes = null;

	public short[] firstValues = null;

	public short[] secondValues = null;

	public final void allocate(byte size)
	{
		this.bytes = new byte[size];
		this.firstValues = new short[size];
		this.secondValues = new short[size];
	}
}
