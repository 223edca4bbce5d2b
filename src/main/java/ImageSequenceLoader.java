/*
 * Loads PNG images that share one stored header from a single stream, where each image contributes
 * only its data chunk. readFrom parses the index: a format byte, a chunk count, for format 0 a
 * palette flag and a shared header, then one size per chunk, from which running offsets are built.
 * loadImages rebuilds all requested images in one pass, while setIds, loadNext and isDone spread
 * the same work over several calls. The stream is only read forward, so ids must come in
 * increasing chunk order; an id whose chunk lies behind the current position ends loadImages and
 * is skipped by loadNext.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageSequenceLoader extends Asset {
   private byte format;
   private short count;
   private short[] chunkSizes;
   private int[] chunkOffsets;
   private short dataPosition = 0;
   private boolean hasPalette = false;
   private byte[] header;
   private InputStream input;
   byte mode = 0;
   /**
    * index and total track a loadNext run; index equals total when nothing is left to load.
    */
   int index = 0;
   int total = 0;
   private short[] ids = null;
   /**
    * Bytes consumed since the end of the index, used to turn chunk offsets into skip distances.
    */
   private int streamOffset = 0;

   public ImageSequenceLoader() {
      this.folderIndex = RecordCache.TYPE_PGG;
      this.priority = 9;
   }

   /**
    * Clears per-stream state and closes the stream, so the next readFrom starts from scratch.
    */
   public final void update() {
      super.update();
      this.mode = 0;
      this.index = 0;
      this.total = 0;
      this.ids = null;
      this.streamOffset = 0;
      this.chunkSizes = null;
      this.chunkOffsets = null;
      this.header = null;

      try {
         if (this.input != null) {
            this.input.close();
         }

         this.input = null;
      } catch (Exception e) {
         // a failure while closing is ignored
      }
   }

   /**
    * Returns false for an empty sequence, leaving the stream set but no tables built. Example:
    * sizes 100, 40 and 70 give offsets 0, 100 and 140, counted from the first chunk.
    */
   public final boolean readFrom(InputStream inputStream) throws IOException {
      this.input = inputStream;
      this.format = (byte) inputStream.read();
      this.count = ImageUtil.readShort(inputStream);
      this.dataPosition = 3;
      if (this.count == 0) {
         return false;
      } else {
         int headerLen;
         if (this.format == 0) {
            this.hasPalette = ImageUtil.readBoolean(inputStream);
            headerLen = ImageUtil.readUnsignedShort(inputStream);
            this.header = new byte[headerLen];
            new DataInputStream(inputStream).readFully(this.header);
            this.dataPosition = (short) (this.dataPosition + headerLen + 1);
         }

         this.chunkSizes = new short[this.count];
         this.chunkOffsets = new int[this.count];
         headerLen = 0;

         for (int i = 0; i < this.count; ++i) {
            this.chunkSizes[i] = ImageUtil.readShort(inputStream);
            this.chunkOffsets[i] = headerLen;
            headerLen += this.chunkSizes[i];
         }

         this.dataPosition = (short) (this.dataPosition + (this.count << 1));
         return true;
      }
   }

   /**
    * Puts images for requestedIds into images, or a new table when it is null, and returns it; a
    * null id list only releases the cache entry. Ids map to chunks by subtracting name2 times
    * 1000: with name2 "12", id 12005 is chunk 5, and ids outside the chunk range are passed over.
    * An exception stops the pass, but the images already built are still returned.
    */
   public final Hashtable loadImages(short[] requestedIds, Hashtable images) {
      if (this.input == null) {
         return null;
      } else if (requestedIds == null) {
         RecordCache.releaseEntry(this.folderIndex, name2);
         return null;
      } else {
         if (images == null) {
            images = new Hashtable();
         }

         try {
            // The local offset starts at 0, so the stream is taken to sit at the first chunk,
            // right after the index.
            int streamOffset = 0;
            int assetBase = Integer.parseInt(this.name2) * 1000;
            int requestedCount = requestedIds.length;

            for (int i = 0; i < requestedCount; ++i) {
               short requestedId = requestedIds[i];
               int relativeIndex = requestedId - assetBase;
               if (relativeIndex >= 0 && relativeIndex < this.count) {
                  short size = this.chunkSizes[relativeIndex];
                  int skipBytes = this.chunkOffsets[relativeIndex] - streamOffset;
                  if (skipBytes < 0) {
                     break;
                  }

                  if (skipBytes > 0) {
                     this.input.skip(skipBytes);
                  }

                  Image image = this.buildImage(size);
                  String key = String.valueOf(requestedIds[i]);
                  // For a duplicate id, the first image stored is kept.
                  if (!images.containsKey(key)) {
                     images.put(key, image);
                  }

                  streamOffset = this.chunkOffsets[relativeIndex] + size;
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         RecordCache.releaseEntry(this.folderIndex, this.name2);
         return images;
      }
   }

   // Rebuilds a PNG from the shared header parts and one IDAT chunk read from the stream
   private Image buildImage(int dataLen) throws IOException {
      // The buffer holds the signature, the shared header, an optional extra chunk, eight bytes
      // for the data chunk's length and tag, the chunk bytes, and the end chunk.
      byte[] data = new byte[(ImageUtil.pngHeaderLength + dataLen + 8 + this.header.length)];
      int pos = 0;
      System.arraycopy(ImageUtil.pngSignature, 0, data, pos, ImageUtil.pngSignature.length);
      pos += ImageUtil.pngSignature.length;
      System.arraycopy(this.header, 0, data, pos, this.header.length);
      pos += this.header.length;
      if (this.hasPalette) {
         System.arraycopy(ImageUtil.pngHeaderChunk, 0, data, pos, ImageUtil.pngHeaderChunk.length);
         pos += ImageUtil.pngHeaderChunk.length;
      }

      // The stored chunk holds its data plus the four CRC bytes, which a PNG chunk length does not
      // count.
      ImageUtil.writeInt(data, pos, dataLen - 4);
      pos += 4;
      data[pos++] = 73;
      data[pos++] = 68;
      data[pos++] = 65;
      data[pos++] = 84;
      // readFully blocks until dataLen bytes have arrived and throws EOFException if the stream
      // ends first.
      new DataInputStream(this.input).readFully(data, pos, dataLen);
      pos += dataLen;
      System.arraycopy(ImageUtil.pngEndChunk, 0, data, pos, ImageUtil.pngEndChunk.length);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * Starts a loadNext run over ids. With no stream, or with null ids (which also release the
    * entry), index is set to total, so isDone reports true at once.
    */
   public final void setIds(short[] ids, byte mode) {
      this.mode = mode;
      if (this.input == null) {
         this.index = this.total;
      } else if (ids == null) {
         RecordCache.releaseEntry(this.folderIndex, name2);
         this.index = this.total;
      } else {
         this.ids = ids;
         this.total = ids.length;
         this.index = 0;
         this.streamOffset = 0;
      }
   }

   /**
    * Builds at most one image per call and advances index on every path that has work, including
    * out-of-range ids, ids behind the stream and failures, so a loop on isDone ends. Returns null
    * once the run is finished, releasing the entry at that point.
    */
   public final Hashtable loadNext(Hashtable hashtable) {
      if (this.input == null) {
         return null;
      } else if (this.index == this.total) {
         RecordCache.releaseEntry(this.folderIndex, name2);
         return null;
      } else {
         if (hashtable == null) {
            hashtable = new Hashtable();
         }

         try {
            int baseId = Integer.parseInt(this.name2) * 1000;
            int relativeIndex = this.ids[this.index] - baseId;
            if (relativeIndex < 0 || relativeIndex >= this.count) {
               ++this.index;
               return hashtable;
            }

            short size = this.chunkSizes[relativeIndex];
            int skipBytes = this.chunkOffsets[relativeIndex] - this.streamOffset;
            if (skipBytes < 0) {
               ++this.index;
               return hashtable;
            }

            if (skipBytes > 0) {
               this.input.skip(skipBytes);
            }

            Image image = this.buildImage(size);
            String key = String.valueOf(this.ids[this.index]);
            if (!hashtable.containsKey(key)) {
               hashtable.put(key, image);
            }

            this.streamOffset = this.chunkOffsets[relativeIndex] + size;
            ++this.index;
         } catch (Exception ex) {
            ex.printStackTrace();
            ++this.index;
         }

         return hashtable;
      }
   }

   /** True once every requested image has been taken (or there was nothing to take). */
   public final boolean isDone() {
      return this.index == this.total;
   }

   /** Gives the loader back to the cache, as a request for no ids does. */
   public final void release() {
      RecordCache.releaseEntry(this.folderIndex, name2);
   }
}
