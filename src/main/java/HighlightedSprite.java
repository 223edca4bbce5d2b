/*
 * Draws a widget of kind 7 from sprite: the target's item when flipped and a target is set, a dark
 * cell when flipped without a target, and a light cell otherwise. When highlighted it adds a
 * blinking yellow frame and, for a while after focus, the target's item info. load reads the
 * highlight and flip flags, setFocused restarts the info timer, and each paint call advances it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HighlightedSprite extends Widget {
     Skill target;
     GameScreen sprite;
     /**
      * Counts paint calls since focus, capped at 42. Info shows while the count is 1 to 40, that
      * is, for 40 paints starting with the first paint after setFocused(true).
      */
     private byte flashTimer;
     private boolean flipped;
     boolean highlighted;

     public HighlightedSprite(SceneManager owner) {
          super(owner);
          target = null;
          highlighted = false;
          flipped = false;
          sprite = null;
          flashTimer = 0;
          kind = 7;
     }

     /**
      * Reads the base widget, then highlighted, flipped and one skipped byte; an IOException is
      * printed and keeps whatever was read before it.
      */
     public final void load(DataInputStream instream) {
          try {
               super.load(instream);
               highlighted = instream.readBoolean();
               flipped = instream.readBoolean();
               instream.readByte();
          } catch (IOException exception) {
               exception.printStackTrace();
          }
     }

     public final void paint(Graphics g, short scrollY) {
          HighlightedSprite gH = this;

          if (gH.flashTimer < 42) {
               gH.flashTimer++;
          }

          if (flipped) {
               if (target != null) {
                    if (sprite != null)
                         sprite.drawItem(left + 2, top - scrollY, g, target);
               } else if (sprite != null) {
                    sprite.drawDarkCell(left, top - scrollY, g);
               }
          } else {
               if (sprite != null)
                    sprite.drawLightCell(left, top - scrollY, g);
          }

          if (highlighted) {

               g.setColor(255, 255, 0);
               // a moldura alterna entre externa e interna a cada 3 quadros
               if (screen.frameCounter % 6 < 3) {
                    GuiUtil.drawCornerMarks(left, top - scrollY, width - 1, height - 1, g);
                    GuiUtil.drawCornerMarks(left - 1, top - scrollY - 1, width + 1, height + 1, g);
               } else {
                    GuiUtil.drawCornerMarks(left + 2, top - scrollY + 2, width - 5, height - 5, g);
                    GuiUtil.drawCornerMarks(left + 1, top - scrollY + 1, width - 3, height - 3, g);
               }
               gH = this;

               boolean isFlashing = false;

               if (gH.flashTimer >= 1 && gH.flashTimer <= 40) {
                    isFlashing = true;
               }

               if (isFlashing) {
                    sprite.drawItemInfo(target, left + 20, top - scrollY, g);
               }
          }
     }

     /**
      * Passes the key, with this widget's focus index, to the screen.
      */
     public final void onKey(int i) {
          screen.selectElement(focusIndex, i);
     }

     /**
      * Clears the item so later paints fall back to the cell drawings.
      */
     public final void release() {
          target = null;
     }

     public final void setFocused(boolean focused) {
          this.highlighted = focused;
          if (this.highlighted) {
               this.flashTimer = 0;
          }
     }

}
