/**
 * Holds one 16-byte record header: an id kept as a decimal string but stored as a short, a
 * version, a date stamp, a size, a flag byte, a cache index and a state. The flag byte's top bit
 * marks a file and its low four bits give the data type. load fills the fields from a 16-byte
 * array and toBytes writes them back at the same offsets (0, 2, 4, 8, 10, 11 and 15), so the two
 * methods must change together.
 */
final class DataEntry
{
    /**
     * Both load and toBytes size the record from this: 2+2+4+2+1+4+1 = 16 bytes.
     */
    public static byte RECORD_SIZE = 16;
    public String dataId;
    public short version;
    public int lastDate;
    public short dataSize;
    public byte typeFlags = 0;
    public int cacheIndex = -1;
    public byte[] payload;
    /**
     * Neither infoIndex nor payload is part of the 16-byte record; load and toBytes leave them
     * alone.
     */
    public int infoIndex = -1;
    public byte state = 0;
    
    public DataEntry()
    {
    }
    
    public DataEntry(final String dataId, final int version, final int lastDate, final int dataSize, final byte typeFlags, final boolean b, final int cacheIndex)
    {
        this.dataId = dataId;
        this.version = (short)version;
        this.lastDate = lastDate;
        // A date of -1 means "now": it is replaced with the current stamp.
        if (lastDate == -1)
            this.stampNow();
        this.dataSize = (short)dataSize;
        // The file flag sets the top bit (128) and state 3.
        if (b) {
            this.typeFlags |= (byte)128;
            this.state = 3;
        }
        final DataEntry dataEntry = this;
        // The type is added onto the flag byte. For type 5 with the file flag set this gives 0x85:
        // getDataType returns 5 and isFile returns true.
        dataEntry.typeFlags += typeFlags;
        this.cacheIndex = cacheIndex;
    }
    
    public final String toString()
    {
        return new StringBuffer().append("[dataType=").append(this.typeFlags & 15).append(",dataId=").append(this.dataId).append(",version=").append(this.version).append(",lastDate=").append(this.lastDate).append(",dataSize=").append(this.dataSize).append(",isFile=").append(this.isFile()).append(",state=").append(this.state).append(",infoIndex=").append(this.infoIndex).append("]").toString();
    }
    
    public final void stampNow()
    {
        // Whole seconds from the clock, cut to the last eight decimal digits; for example,
        // 123456789 becomes 23456789.
        this.lastDate = (int)(GuiUtil.currentTimeMillis() / 1000L) % 100000000;
    }
    
    public final boolean load(final byte[] array)
    {
        // Anything but exactly RECORD_SIZE bytes, including null, is refused before a field
        // changes.
        if (array == null || array.length != DataEntry.RECORD_SIZE)
            return false;
        try {
            int n = 0;
            this.dataId = String.valueOf(ImageUtil.readShort(array, n));
            n += 2;
            this.version = ImageUtil.readShort(array, n);
            n += 2;
            this.lastDate = ImageUtil.readInt(array, n);
            n += 4;
            this.dataSize = ImageUtil.readShort(array, n);
            n += 2;
            this.typeFlags = array[n++];
            this.cacheIndex = ImageUtil.readInt(array, n);
            n += 4;
            this.state = array[n++];
        }
        catch (Exception ex) {
            // Fields read before the failure keep their new values.
            return false;
        }
        return true;
    }
    
    public final byte[] toBytes()
    {
        final byte[] payload = new byte[DataEntry.RECORD_SIZE];
        int n = 0;
        // The id must parse as a decimal integer, or parseInt throws here.
        ImageUtil.writeShort(payload, n, Integer.parseInt(this.dataId));
        ImageUtil.writeShort(payload, n + 2, this.version);
        ImageUtil.writeInt(payload, n + 4, this.lastDate);
        ImageUtil.writeShort(payload, n + 8, this.dataSize);
        final int n2 = n + 10;
        // Offset 10 holds the flag byte, 11 to 14 the cache index, and 15 the state.
        payload[n2] = this.typeFlags;
        ImageUtil.writeInt(payload, n2 + 1, this.cacheIndex);
        payload[n2 + 1 + 4] = this.state;
        return payload;
    }
    
    /** Same as getDataType. */
    public final byte type()
    {
        return this.getDataType();
    }

    public final boolean isFile()
    {
        if ((this.typeFlags & 0x80) != 0x0)
            return true;
        return false;
    }
    
    public final byte getDataType()
    {
        return (byte)(this.typeFlags & 0xF);
    }
}
