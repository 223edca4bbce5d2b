/**
 * Three parallel arrays sized together by allocate, so one index selects one entry in each.
 */
public final class LookupTable {

	public byte[] bytes = null;

	public short[] ids = null;

	public short[] secondValues = null;

	public final void allocate(byte size)
	{
		this.bytes = new byte[size];
		this.ids = new short[size];
		this.secondValues = new short[size];
	}
}
