/*
 * Encodes numbers, booleans and strings into a byte array in big-endian order and reads them back.
 * One position cursor is shared by writes and reads and moves forward with each. A stream is
 * either filled through the write overloads and copied out with toByteArray, or loaded with wrap
 * or setBuffer and read back in the order the values were written. Strings carry a 16-bit length
 * before their UTF-8 bytes. The buffer never grows, so writing past its end throws
 * ArrayIndexOutOfBoundsException.
 */
import java.io.UnsupportedEncodingException;

public final class ByteStream {

   private int position = 0;
   /**
    * Starts at 1024 bytes and is replaced only by wrap or setBuffer; nothing resizes it.
    */
   private byte[] buffer;
   /**
    * Set by wrap and cleared by reset; the read and write methods neither update nor check it.
    */
   public int length;
   /**
    * Scratch arrays that hold one encoded value before it is copied into buffer at position.
    */
   private byte[] longBuffer = new byte[8];
   private byte[] intBuffer = new byte[4];
   private byte[] shortBuffer = new byte[2];
   private byte[] stringBytes;
   private byte byteTemp;
   private int intTemp;
   private String stringTemp;
   private short shortTemp;
   private long longTemp;


   public ByteStream() {
      this.buffer = new byte[1024];
      this.position = 0;
   }

   /**
    * Copies the first length bytes into a fresh array, so later changes to data do not reach the
    * stream; data must hold at least length bytes.
    */
   public final void wrap(byte[] data, int length) {
      this.length = length;
      this.position = 0;
      this.buffer = new byte[length];
      System.arraycopy(data, 0, this.buffer, 0, length);
   }

   /**
    * Keeps the given array itself rather than a copy, so caller and stream share it; length is
    * left as it was.
    */
   public final void setBuffer(byte[] data) {
      this.position = 0;
      this.buffer = data;
   }

   /**
    * Only the counters change; the old bytes stay in buffer until later writes overwrite them.
    */
   public final void reset() {
      this.position = 0;
      this.length = 0;
   }

   public final void rewind() {
      this.position = 0;
   }

   public final int getPosition() {
      return this.position;
   }

   /**
    * The high 32 bits go to bytes 0..3 and the low 32 bits to bytes 4..7, most significant first,
    * so 1L << 32 becomes 00 00 00 01 00 00 00 00.
    */
   public final void write(long value) {
      this.longBuffer[3] = (byte)((int)(value >> 32 & 255L));
      this.longBuffer[2] = (byte)((int)((value >> 32 & 65280L) >> 8));
      this.longBuffer[1] = (byte)((int)((value >> 32 & 16711680L) >> 16));
      this.longBuffer[0] = (byte)((int)((value >> 32 & -16777216L) >> 24));
      this.longBuffer[7] = (byte)((int)(value & 255L));
      this.longBuffer[6] = (byte)((int)((value & 65280L) >> 8));
      this.longBuffer[5] = (byte)((int)((value & 16711680L) >> 16));
      this.longBuffer[4] = (byte)((int)((value & -16777216L) >> 24));
      System.arraycopy(this.longBuffer, 0, this.buffer, this.position, 8);
      this.position += 8;
   }

   /**
    * Most significant byte first: 258 is written as 00 00 01 02.
    */
   public final void write(int value) {
      this.intBuffer[3] = (byte)(255 & value);
      this.intBuffer[2] = (byte)((65280 & value) >> 8);
      this.intBuffer[1] = (byte)((16711680 & value) >> 16);
      this.intBuffer[0] = (byte)((-16777216 & value) >> 24);
      System.arraycopy(this.intBuffer, 0, this.buffer, this.position, 4);
      this.position += 4;
   }

   public final void write(short value) {
      this.shortBuffer[1] = (byte)(255 & value);
      this.shortBuffer[0] = (byte)((65280 & value) >> 8);
      System.arraycopy(this.shortBuffer, 0, this.buffer, this.position, 2);
      this.position += 2;
   }

   public final void write(byte value) {
      this.buffer[this.position] = value;
      ++this.position;
   }

   public final void write(boolean value) {
      if(value) {
         this.write((byte)1);
      } else {
         this.write((byte)0);
      }

   }

   /**
    * Null and the empty string both write a zero length and no bytes, so readString returns an
    * empty string for either. Otherwise the UTF-8 byte count, not the character count, is written
    * as a signed short.
    */
   public final void write(String value) {
      if(value != null && !value.equals("")) {
         try {
            this.stringBytes = value.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

         short len = (short)this.stringBytes.length;
         this.write(len);
         System.arraycopy(this.stringBytes, 0, this.buffer, this.position, len);
         this.position += len;
      } else {
         this.write((short)0);
      }
   }

   /**
    * Copies bytes 0 up to position, which is what was written since the last rewind, reset, wrap
    * or setBuffer.
    */
   public final byte[] toByteArray() {
      byte[] result = new byte[this.position];
      System.arraycopy(this.buffer, 0, result, 0, this.position);
      return result;
   }

   public final byte readByte() {
      this.byteTemp = this.buffer[this.position];
      ++this.position;
      return this.byteTemp;
   }

   /**
    * The mask drops the sign, so the byte 0xFF reads as 255 rather than -1.
    */
   public final int readUnsignedByte() {
      this.intTemp = this.buffer[this.position] & 255;
      ++this.position;
      return this.intTemp;
   }

   public final boolean readBoolean() {
      return this.readByte() != 0;
   }

   public final int readInt() {
      this.intTemp = (255 & this.buffer[this.position]) << 24 | (255 & this.buffer[this.position + 1]) << 16 | (255 & this.buffer[this.position + 2]) << 8 | 255 & this.buffer[this.position + 3];
      this.position += 4;
      return this.intTemp;
   }

   public final long readLong() {
      this.longTemp = ((long)this.buffer[this.position] & 255L) << 56 | ((long)this.buffer[this.position + 1] & 255L) << 48 | ((long)this.buffer[this.position + 2] & 255L) << 40 | ((long)this.buffer[this.position + 3] & 255L) << 32 | ((long)this.buffer[this.position + 4] & 255L) << 24 | ((long)this.buffer[this.position + 5] & 255L) << 16 | ((long)this.buffer[this.position + 6] & 255L) << 8 | (long)this.buffer[this.position + 7] & 255L;
      this.position += 8;
      return this.longTemp;
   }

   /**
    * The bytes FF FE read as -2 here but as 65534 through readUnsignedShort.
    */
   public final short readShort() {
      this.shortTemp = (short)((255 & this.buffer[this.position]) << 8 | 255 & this.buffer[this.position + 1]);
      this.position += 2;
      return this.shortTemp;
   }

   public final int readUnsignedShort() {
      this.intTemp = (255 & this.buffer[this.position]) << 8 | 255 & this.buffer[this.position + 1];
      this.position += 2;
      return this.intTemp;
   }

   /**
    * A zero or negative length returns an empty string and reads no further bytes; otherwise the
    * next len bytes are decoded as UTF-8.
    */
   public final String readString() {
      short len = this.readShort();
      if(len > 0) {
         try {
            this.stringTemp = new String(this.buffer, this.position, len, "UTF-8");
         } catch (UnsupportedEncodingException ex){}

         this.position += len;
         return this.stringTemp;
      } else {
         return "";
      }
   }

   public final byte[] readBytes(short len) {
      byte[] bytes = new byte[len];
      System.arraycopy(this.buffer, this.position, bytes, 0, len);
      this.position += len;
      return bytes;
   }

   /**
    * Copies len bytes into dest from offset onward and returns that same dest array.
    */
   public final byte[] readBytesInto(byte[] dest, int offset, short len) {
      System.arraycopy(this.buffer, this.position, dest, offset, len);
      this.position += len;
      return dest;
   }
}
