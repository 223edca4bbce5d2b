/*
 * Gives a look that is drawn from cached sprite assets: one animation set, an array of part
 * sheets, a shadow sheet keyed by type, and an optional overlay sheet, each taken with
 * RecordCache.getEntry and handed back with releaseEntry under its name2. The animation set paints
 * through paintAt or paintFrame and passes this object as the renderer, so drawCell decides how
 * each cell is drawn. Parts belong to the current animation set: switching to a different set
 * releases them, and allocateParts must run again before setPart has any effect.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog implements TileRenderer {
     
     public byte slot;
     public short id;
     public String name;
     public byte type, variant;
     public int level;
     public boolean visible;
     
     public String label = "";
     
     public boolean useDefaults;
     private AnimationSet spriteSet;
     
     public SpriteSheet[] parts = null;
     public short[] partIds = null;
     
     public byte state;
     public SpriteSheet overlay = null;
     public boolean overlayHidden = false;
     public short overlayId = -1;
     public int tick = -1;
     
     private byte animState = 0;
     private int frameCounter = 0;
     
     private SpriteSheet shadow = null;

     /**
      * Hands back the previous shadow before fetching the one for the new type, so each call
      * leaves exactly one shadow entry held.
      */
     public final void setType(byte type) {
          this.type = type;
          if (shadow != null) {
               RecordCache.releaseEntry((byte) 0, shadow.name2);
          }
          shadow = (SpriteSheet) RecordCache.getEntry((byte) 0, ColorTable.codes[this.type], false);
     }

     /**
      * Asking again for the set already held returns at once, so it is neither released nor
      * fetched again; -1 leaves the current set in place.
      */
     public final void setSpriteSet(short id) {
          if (id == -1) {
               return;
          } else if (spriteSet != null) {

               if (spriteSet.getNumber() == id) {
                    return;
               }

               clearParts();

               RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, spriteSet.name2);
               spriteSet = null;

          }

          spriteSet = (AnimationSet) RecordCache.getEntry(
                  RecordCache.TYPE_OBJECT, String.valueOf(id), false);
          spriteSet.ready = true;
     }

     /**
      * Does nothing while partIds exists, so a length change needs clearParts first; every slot
      * starts at id -1 with a null sheet.
      */
     public final void allocateParts(int length) {
          if (partIds != null) {
               return;
          }

          partIds = new short[length];
          for (int i = 0; i < length; ++i) {
               partIds[i] = -1;
          }
          parts = new SpriteSheet[length];
     }

     /**
      * Indexes outside the allocated array are ignored, and any exception is printed and
      * swallowed.
      */
     public final void setPart(short id, int index) {

          try {
               if (parts == null) {
                    return;
               } else if (index >= parts.length) {
                    return;
               }

               // as três primeiras partes usam o valor padrão da tabela
               if (useDefaults && ((index == 0) || (index == 1) || (index == 2)) && (id == -1)) {
                    id = ColorTable.codeTriples[type][variant][index];
               }

               partIds[index] = id;
               // The old sheet is released before the slot is cleared, so a replaced part never
               // keeps its cache entry.
               if (parts[index] != null) {
                    RecordCache.releaseEntry((byte) 0, parts[index].name2);
               }
               parts[index] = null;

               if (id == -1) {
                    return;
               } else {
                    parts[index] = (SpriteSheet) RecordCache.getEntry((byte) 0,
                            String.valueOf(id), false);
                    parts[index].ready = true;
               }

          } catch (Exception ex) {
               ex.printStackTrace();
          }
     }

     public final void drawFrame(Graphics g, int x, int y, int z, int layer) {
          if (spriteSet != null && spriteSet.isLoaded()) {
               // Halving the counter shows each frame for two calls: counts 0 and 1 give frame 0,
               // counts 2 and 3 give frame 1.
               int frameCode = frameCounter >> 1;

               spriteSet.paintAt(g, 0, layer, 2, frameCode, x, y, false, false, this,
                       (byte) 0);

               ++frameCounter;
          }
     }

     /**
      * Also nulls partIds, which lets allocateParts build a new array later.
      */
     private void clearParts() {
          if (parts == null) {
               return;
          }

          int length = parts.length;
          for (int n = 0; n < length; ++n) {
               Asset piece;
               if ((piece = parts[n]) != null) {
                    RecordCache.releaseEntry((byte) 0, piece.name2);
               }
          }

          parts = null;
          partIds = null;
     }

     /**
      * Paints a single frame shifted 10 px right and down, and does not advance frameCounter.
      */
     public final void drawAt(Graphics g, int x, int y) {
          if (spriteSet != null && spriteSet.isLoaded()) {
               spriteSet.paintFrame(g, 0, x + 10, y + 10, false, false, this, (byte) 0);
          }
     }

     /**
      * Each field is nulled after its release, so a second call releases nothing twice.
      */
     public final void release() {
          clearParts();

          if (spriteSet != null) {
               RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, spriteSet.name2);
          }

          spriteSet = null;

          if (shadow != null) {
               RecordCache.releaseEntry((byte) 0, shadow.name2);
          }

          shadow = null;

          if (this.overlay != null) {
               RecordCache.releaseEntry((byte) 0, overlay.name2);
          }

          overlay = null;
     }

     public final SpriteSheet[] getCells() {
          return parts;
     }

     public final void drawCell(Graphics g, SpriteSheet tile, int tileindex, int number, int x, int y, int xOff, int yOff, byte flags) {
          
          // Bit value 2 flips horizontally and bit value 1 vertically; a flags value of 3 flips
          // both ways.
          boolean xf = (flags & 2) != 0;
          boolean yf = (flags & 1) != 0;
           
          if (tileindex == 0) {
               // a camada 0 pode ser trocada pela sobreposição
               if (this.overlay == null || this.overlayHidden || this.state != 0) {
                    tile.drawFrameRect(g, number, x, y, xf, yf, (byte) 0);
                    return;
               }
               // While the overlay is still loading, layer 0 draws nothing at all, not even the
               // base tile.
               if (overlay.isLoaded()) {
                    overlay.drawFrameRect(g, number, x, y, xf, yf, (byte) 0);
                    return;
               }
          } else {
               tile.drawFrameRect(g, number, x, y, xf, yf, (byte) 0);
          }
     }

     // Look copied from the player for the profile view, and the profile's value
     public boolean mirrored;
     public byte tint;
     public byte face;
     public short headId;
     public int value;

     /** The body: the animation set of the outfit. */
     public final void setOutfit(short id) {
          setSpriteSet(id);
     }

     /** One part per accessory id, in order; null leaves the parts as they are. */
     public final void setAccessories(short[] ids) {
          if (ids == null) {
               return;
          }
          // When parts already exist, their length stays fixed: with three parts and five ids, the
          // last two ids are dropped by setPart.
          allocateParts(ids.length);
          for (int i = 0; i < ids.length; ++i) {
               setPart(ids[i], i);
          }
     }

     public final void setValue(int value) {
          this.value = value;
     }

     /**
      * -1 removes the overlay; any other value fetches the sheet named by that number after
      * releasing the old one.
      */
     public final void setOverlay(int overlayType) {
          if (overlay != null) {
               RecordCache.releaseEntry((byte) 0, overlay.name2);
          }
          if (overlayType == -1) {
               overlay = null;
          } else {
               overlay = (SpriteSheet) RecordCache.getEntry((byte) 0, String.valueOf(overlayType), false);
               overlay.ready = true;
          }
     }
}
