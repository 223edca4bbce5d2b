/**
 * Equipment subclass with rank 4, holding a slot number (−1 when unset), a visibility flag and an
 * optional byte payload.
 */
public final class PayloadRecord extends Equipment {
   public short slot2 = -1;
   public boolean visible2 = false;
   public byte[] data = null;

   public PayloadRecord() {
      this.rank = 4;
   }
}
