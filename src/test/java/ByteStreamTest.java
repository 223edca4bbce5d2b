/*
 * Checks ByteStream in both directions. Written values appear big-endian in the buffer and read
 * back in the order written, reset drops earlier bytes, and setBuffer reads unsigned values and
 * byte runs from a given array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The packet codec: big-endian values and length-prefixed UTF-8 strings, read back in order. */
public class ByteStreamTest {

    @Test
    public void writesBigEndianAndReadsBackInOrder() {
        ByteStream out = new ByteStream();
        out.write((short) 0x2425);
        out.write(-2);
        out.write(0x0102030405060708L);
        out.write(true);
        out.write("\u4f60\u597d");
        out.write("");
        byte[] bytes = out.toByteArray();
        // The int -2 is four bytes of two's complement and true is the single byte 1. A string
        // starts with a two-byte length: the first takes 6 bytes of UTF-8, so its prefix is 0, 6.
        assertArrayEquals(new byte[] {0x24, 0x25, -1, -1, -1, -2, 1, 2, 3, 4, 5, 6, 7, 8, 1, 0, 6},
                java.util.Arrays.copyOf(bytes, 17));

        ByteStream in = new ByteStream();
        in.wrap(bytes, bytes.length);
        assertEquals(0x2425, in.readShort());
        assertEquals(-2, in.readInt());
        assertEquals(0x0102030405060708L, in.readLong());
        assertEquals(true, in.readBoolean());
        assertEquals("\u4f60\u597d", in.readString());
        assertEquals("", in.readString());
        assertEquals(bytes.length, in.getPosition());
    }

    @Test
    public void resetStartsAFreshPacketInTheSameBuffer() {
        ByteStream out = new ByteStream();
        out.write(7);
        out.reset();
        out.write((byte) 9);
        assertArrayEquals(new byte[] {9}, out.toByteArray());
    }

    @Test
    public void readsUnsignedValuesAndByteRunsOfAReceivedPacket() {
        ByteStream in = new ByteStream();
        in.setBuffer(new byte[] {-1, -1, -2, -128, 0, 0, 0, 5, 6, 7, 8});
        assertEquals(255, in.readUnsignedByte());
        assertEquals(65534, in.readUnsignedShort());
        assertEquals(-128, in.readByte());
        // readBack round-trips through its own streams, so the position of `in` stays at 4.
        assertEquals(-2L, readBack(-2L));
        // The string reads a zero length from positions 4 and 5 and the byte at 6 is skipped. That
        // leaves 5 and 6 for readBytes, and 7 and 8 for readBytesInto, which fills from offset 1
        // and leaves slot 0 at zero.
        assertEquals("", in.readString());
        in.readByte();
        assertArrayEquals(new byte[] {5, 6}, in.readBytes((short) 2));
        assertArrayEquals(new byte[] {0, 7, 8}, in.readBytesInto(new byte[3], 1, (short) 2));
        assertEquals(11, in.getPosition());
    }

    private static long readBack(long value) {
        ByteStream out = new ByteStream();
        out.write(value);
        ByteStream in = new ByteStream();
        in.setBuffer(out.toByteArray());
        return in.readLong();
    }
}
