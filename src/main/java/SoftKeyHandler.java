/*
 * Shows a titled dialog with two soft-key labels and answers key presses by sending a reply
 * through the controller. Key codes -6 and -5 act on the left label and -7 on the right; a null
 * label disables its key. flags chooses, per side, whether to clear controller.flagR (bits 4 and
 * 5), whether to send (bits 2 and 3) and whether sending first switches the controller to
 * MODE_SEND (bits 0 and 1).
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeyHandler {
   int width;
   int height;
   String leftLabel = Strings.get((byte)0, 0);
   String rightLabel = Strings.get((byte)0, 1);
   byte flags = 0;
   int targetId = 0;
   private String title;
   byte[] payload;
   private GameProtocol controller;

   public SoftKeyHandler(String title, GameProtocol controller) {
      this.title = title;
      this.controller = controller;
   }

   /**
    * Example: flags 21 sets bits 0, 2 and 4, so a left key clears flagR, switches to MODE_SEND and
    * sends a positive reply, while the right key does nothing.
    */
   public final void handleKey(int keyCode) {
      if (keyCode == -6 || keyCode == -5) {
         if (this.leftLabel == null) {
            return;
         }

         if ((this.flags >> 4 & 1) == 1) {
            this.controller.flagR = false;
         }

         if ((this.flags >> 2 & 1) == 1) {
            this.sendPayload(true, (this.flags & 1) == 1);
            return;
         }

         return;
      }

      if (keyCode == -7) {
         if (this.rightLabel == null) {
            return;
         }

         if ((this.flags >> 5 & 1) == 1) {
            this.controller.flagR = false;
         }

         if ((this.flags >> 3 & 1) == 1) {
            this.sendPayload(false, (this.flags >> 1 & 1) == 1);
            return;
         }
      }

   }

   public final void paint(Graphics graphics) {
      GuiUtil.drawDialog(graphics, this.title, this.leftLabel, this.rightLabel);
   }

   /**
    * Writes into the rewound writer one byte, 1 or 0, for the side, one byte for the payload
    * length, then the payload, and sends it to targetId, returning send's result. payload must be
    * set before a sending key is pressed.
    */
   private boolean sendPayload(boolean positive, boolean lock) {
      if (lock) {
         this.controller.setState(GameProtocol.MODE_SEND);
      }

      this.controller.writer.rewind();
      if (positive) {
         this.controller.writer.write((byte)1);
      } else {
         this.controller.writer.write((byte)0);
      }

      this.controller.writer.write((byte)this.payload.length);

      for(byte i = 0; i < this.payload.length; ++i) {
         this.controller.writer.write(this.payload[i]);
      }

      return this.controller.connection.send(this.targetId, this.controller.writer.toByteArray());
   }
}
