/**
 * Plain holder of a byte array, a short index, a dirty flag and a three-level byte array.
 */
public final class DataBlock {
    public byte[] bytes;
    public short index = 0;
    public boolean dirty;
    public byte[][][] cells;

    public DataBlock() {
    }
}
