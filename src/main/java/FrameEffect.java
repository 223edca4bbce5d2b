/*
 * Plays one short visual effect, decoded from a compact byte record, as a run of frames tied to a
 * ParticleSystem and its AnimationSet. load reads the record into the header, offset and parameter
 * fields. update3 moves to the next frame and returns false once the frame count is used up, and
 * paint draws the current frame at a given point. The low four bits of header pick the kind: a
 * sprite frame, an animation frame, an indexed animation, a shake that only moves the offsets, a
 * scene flash, or arc, pillar and ring shapes built from a colour list. update drops the
 * references and resets the frame counter.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameEffect extends UpdatableTask {

   private AnimationSet renderer;
   /**
    * Link to another effect; cleared by update.
    */
   public FrameEffect next3;
   /**
    * -1 until the first update3 or paint, then the zero-based frame being shown.
    */
   private int frameIndex = -1;
   /**
    * Bits 0-3 effect type, bit 4 vertical flip, bit 5 horizontal flip, bits 6 and 7 negative X and
    * Y offsets.
    */
   public byte header;
   /**
    * The high nibble is the number of frames update3 allows; the pillar effect compares the low
    * nibble with ParticleSystem.layerThreshold.
    */
   public byte frameCount;
   public short offsetX = 0;
   public short offsetY = 0;
   private SpriteSheet sprite;
   private byte colorIndex = -1;
   private byte paletteIndex = -1;
   /**
    * For types 3 and up, param1 bits 0-1 are the period, bits 2-4 the speed and bits 5-7 the
    * acceleration. The param2 high nibble is the colour count, and its low nibble is the shake
    * mode or the segment, layer or ring count. For type 0 param1 is the frame to draw; for type 2
    * it is the top bit of its data byte.
    */
   private byte param1;
   private byte param2;
   private int[] colors;
   private ParticleSystem context;


   public FrameEffect() {
      this.priority = 5;
   }

   /**
    * The record is header, X, Y and frame count, then bytes that depend on the type. Offsets are
    * read unsigned and lowered by 256 when their sign bit is set, so 250 becomes -6. Every path
    * returns true.
    */
   public final boolean load(ParticleSystem context, AnimationSet renderer, byte[] data) {
      this.context = context;
      this.renderer = renderer;
      int pos = 0;
      byte idx = data[pos++];
      this.header = idx;
      byte type = (byte)(idx & 15);
      this.offsetX = (short)(data[pos++] & 255);
      this.offsetY = (short)(data[pos++] & 255);
      // header bits 6 and 7 mark negative offsets
      if ((this.header & 64) > 0) {
         this.offsetX = (short)(this.offsetX - 256);
      }

      if ((this.header & 128) > 0) {
         this.offsetY = (short)(this.offsetY - 256);
      }

      this.frameCount = data[pos++];
      if (type == 0) {
         byte idx1 = data[pos++];
         this.sprite = this.renderer.frames[idx1];
         this.param1 = data[pos++];
      } else if (type == 1) {
         this.colorIndex = (byte)data[pos++];
      } else if (type == 2) {
         byte idx2 = data[pos++];
         this.param1 = (byte)(idx2 >> 7 & 1);
         this.paletteIndex = (byte)(idx2 & 127);
      } else {
         this.param1 = data[pos++];
         this.param2 = data[pos++];
         byte colorCount = (byte)(this.param2 >> 4 & 15);
         if (colorCount > 0) {
            this.colors = new int[colorCount];

            for(int count = 0; count < colorCount; ++count) {
               this.colors[count] = ImageUtil.readInt(data, pos);
               pos += 4;
            }

            return true;
         }

         // No colours: paint draws nothing for this effect.
         this.colors = new int[0];
      }

      return true;
   }

   public final void update() {
      this.context = null;
      this.renderer = null;
      this.next3 = null;
      this.frameIndex = -1;
   }

   /**
    * The first call moves frameIndex from -1 to 0. With a frame-count nibble of 3, calls return
    * true for frames 0, 1 and 2 and false on the fourth.
    */
   public final boolean update3() {
      ++this.frameIndex;
      if (this.frameIndex >= (this.frameCount >> 4 & 15)) {
         return false;
      } else {
         byte type = (byte)(this.header & 15);
         if (type == 3) {
            // shake: jitter the offset, alternating direction every frame
            int speed = this.param1 >> 2 & 7;
            int m = this.param2 & 15;
            // halfRange is half the speed, so speed 5 gives halfRange 2 and a main swing from
            // ImageUtil.randomInt(3, 7). Mode 0 swings vertically with small X jitter, mode 1
            // horizontally, mode 2 along one diagonal and mode 3 along the other. The loaded
            // offsets are overwritten each frame.
            int halfRange = speed >> 1;
            int dx;
            int offset;
            if (m == 0) {
               dx = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               this.offsetX = (short)ImageUtil.randomInt(-halfRange, halfRange);
               if (this.frameIndex % 2 == 0) {
                  this.offsetY = (short)dx;
               } else {
                  this.offsetY = (short)(-dx);
               }
            } else if (m == 1) {
               dx = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               this.offsetY = (short)ImageUtil.randomInt(-halfRange, halfRange);
               if (this.frameIndex % 2 == 0) {
                  this.offsetX = (short)dx;
               } else {
                  this.offsetX = (short)(-dx);
               }
            } else if (m == 2) {
               dx = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               offset = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               if (this.frameIndex % 2 == 0) {
                  this.offsetX = (short)dx;
                  this.offsetY = (short)offset;
               } else {
                  this.offsetX = (short)(-dx);
                  this.offsetY = (short)(-offset);
               }
            } else if (m == 3) {
               dx = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               offset = ImageUtil.randomInt(speed - halfRange, speed + halfRange);
               if (this.frameIndex % 2 == 0) {
                  this.offsetX = (short)dx;
                  this.offsetY = (short)(-offset);
               } else {
                  this.offsetX = (short)(-dx);
                  this.offsetY = (short)offset;
               }
            }
         }

         return true;
      }
   }

   /**
    * Returns true only when the flash filled the scene area. If paint runs before update3, frame 0
    * is drawn. Type 3 and types above 7 draw nothing here.
    */
   public final boolean paint(Graphics graphics, int x, int y) {
      boolean filled = false;
      // The scene grid gives the clip for renderer draws and the rectangle the flash fills.
      GridWidget grid = this.context.scene;
      if (this.frameIndex == -1) {
         this.frameIndex = 0;
      }

      byte type = (byte)(this.header & 15);
      boolean flipH = (this.header & 32) > 0;
      boolean flipV = (this.header & 16) > 0;
      if (type == 0) {
         this.sprite.drawFrameRect(graphics, this.param1 & 255, x + this.offsetX, y + this.offsetY, flipH, flipV, (byte)0);
      } else if (type == 1) {
         int idx = this.colorIndex & 255;
         // A colour index of 255 means no frame is drawn.
         if (idx != 255) {
            this.renderer.copyClip(grid);
            this.renderer.paintFrame(graphics, idx, x + this.offsetX, y + this.offsetY, flipH, flipV, null, (byte)0);
            this.renderer.resetClip();
         }
      } else if (type == 2) {
         this.renderer.copyClip(grid);
         this.renderer.paintIndexed(graphics, this.paletteIndex, this.frameIndex, x + this.offsetX, y + this.offsetY, flipH, flipV, null, (byte)0);
         this.renderer.resetClip();
      } else if (type == 4) {
         // full-area flash
         int colorCount = this.colors.length;
         if (colorCount > 0) {
            // A single colour blinks on even frames; several colours cycle, so frame 5 with 3
            // colours uses colors[2].
            if (colorCount == 1) {
               if (this.frameIndex % 2 == 0) {
                  graphics.setColor(this.colors[0]);
                  graphics.fillRect(grid.originX, grid.originY, grid.width, grid.height);
                  filled = true;
               }
            } else {
               int colorIndex = this.frameIndex % colorCount;
               graphics.setColor(this.colors[colorIndex]);
               graphics.fillRect(grid.originX, grid.originY, grid.width, grid.height);
               filled = true;
            }
         }
      } else if (type == 5) {
         // growing arc segments
         int speed = this.param1 >> 2 & 7;
         int segments = this.param2 & 15;
         int accel = this.param1 >> 5 & 7;
         int colorCount = this.colors.length;
         if (colorCount > 0 && segments > 0) {
            // The arcs are centred on offsetX and offsetY alone, with radius
            // BattleContext.diagonal; x and y are not used. Each segment starts 360/segments
            // degrees after the previous one and sweeps step*(speed + step*accel/2) degrees. So
            // speed 3 and accel 2 on frame 1 (step 2) sweep 2*(3+2) = 10.
            int radius = BattleContext.diagonal;
            int px = this.offsetX - radius;
            int py = this.offsetY - radius;
            int angle = 360 / segments;
            int sa = 0;
            int step = this.frameIndex + 1;
            int sweep = step * (speed + step * accel / 2);

            for(int i = 0; i < segments; ++i) {
               int colorIndex = i % colorCount;
               graphics.setColor(this.colors[colorIndex]);
               graphics.fillArc(px, py, radius << 1, radius << 1, sa, sweep);
               sa += angle;
            }

            return filled;
         }
      } else if (type == 6) {
         // expanding pillars with rounded base
         int speed = this.param1 >> 2 & 7;
         int layerCount = this.param2 & 15;
         int accel = this.param1 >> 5 & 7;
         int period = this.param1 & 3;
         int depth = this.frameCount & 15;
         int colorCount = this.colors.length;
         if (colorCount > 0 && period > 0) {
            // frameIndex splits into a layer (row, capped at the last layer) and a place within
            // it; with period 2, frame 3 gives row 1, column 1.
            int row = this.frameIndex / period;
            int column = this.frameIndex % period;
            if (row >= layerCount) {
               row = layerCount - 1;
            }

            // Below the threshold, each layer from row down to 0 is drawn, the largest first,
            // which gives steps 4 then 2 in the example above. Otherwise only the current layer is
            // drawn. Each pillar is a 200-pixel-tall rectangle ending at the base line, with the
            // lower half of an ellipse, 2*size wide and size tall, as its base.
            if (depth < ParticleSystem.layerThreshold) {
               for(int layer = row; layer >= 0; --layer) {
                  int step = layer * period + column + 1;
                  int size = step * (speed + step * accel / 2);
                  int colorIndex = layer % colorCount;
                  graphics.setColor(this.colors[colorIndex]);
                  graphics.fillRect(x + this.offsetX - size, y - 200 + this.offsetY, size << 1, 200);
                  graphics.fillArc(x + this.offsetX - size, y + this.offsetY - size / 2, size << 1, size, 0, -180);
               }

               return filled;
            }

            int lastStep = row * period + column + 1;
            int lastSize = lastStep * (speed + lastStep * accel / 2);
            int lastColor = row % colorCount;
            graphics.setColor(this.colors[lastColor]);
            graphics.fillRect(x + this.offsetX - lastSize, y - 200 + this.offsetY, lastSize << 1, 200);
            graphics.fillArc(x + this.offsetX - lastSize, y + this.offsetY - lastSize / 2, lastSize << 1, lastSize, 0, -180);
         }
      } else if (type == 7) {
         // expanding elliptical rings
         int speed = this.param1 >> 2 & 7;
         int ringCount = this.param2 & 15;
         int accel = this.param1 >> 5 & 7;
         int period = this.param1 & 3;
         int colorCount = this.colors.length;
         if (colorCount > 0 && period > 0) {
            // Up to ringCount rings are drawn from the current row down to row 0. Each is an
            // ellipse 2*size by size, outlined a second time 2 pixels wider on each side and 1
            // taller for a thicker line. Unlike the pillars, row is not capped, so the rings keep
            // growing while frames remain.
            int row = this.frameIndex / period;
            int column = this.frameIndex % period;
            int layer = row;

            for(int i = 0; i < ringCount; ++i) {
               int step = layer * period + column + 1;
               int size = step * (speed + step * accel / 2);
               int colorIndex = layer % colorCount;
               graphics.setColor(this.colors[colorIndex]);
               graphics.drawArc(x + this.offsetX - size, y + this.offsetY - size / 2, size << 1, size, 0, 360);
               graphics.drawArc(x + this.offsetX - size - 2, y + this.offsetY - size / 2 - 1, (size << 1) + 4, size + 2, 0, 360);
               if (--layer < 0) {
                  return filled;
               }
            }

            return filled;
         }
      }

      return filled;
   }
}
