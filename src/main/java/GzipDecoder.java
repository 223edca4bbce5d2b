/*
 * Inflates a gzip member held in a byte array into a new array whose size comes from the four-byte
 * trailer. decompress checks the signature and method byte, steps over the optional header fields
 * that the flag byte announces, reads the trailer size, then decodes deflate blocks in turn.
 * Stored blocks are copied as they are, and compressed blocks are decoded through Huffman trees
 * built by buildHuffmanTable and walked by decodeSymbol. The static cursor fields are shared by
 * readBits, decodeSymbol and readCodeLengths, and decompress resets them before reading, so the
 * helpers only make sense within one decompress call.
 */
import java.io.IOException;

public final class GzipDecoder {
   // current input byte
   private static int CIndex;
   // bit offset within the current input byte
   private static int AIndex;
   // read position in the input
   private static int elementIndex;
   /**
    * Extra-bit counts for length codes, indexed by length symbol minus 257; indices 29 and 30 are
    * never read because the decode loop rejects such symbols first.
    */
   private static final int[] lengthExtraBits = new int[]{
	      0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
   };
   /**
    * Smallest match length for each length code, with the same index as lengthExtraBits; the extra
    * bits are added to it.
    */
   private static final int[] lengthBase = new int[]{3,
      4,
      5,
      6,
      7,
      8,
      9,
      10,
      11,
      13,
      15,
      17,
      19,
      23,
      27,
      31,
      35,
      43,
      51,
      59,
      67,
      83,
      99,
      115,
      131,
      163,
      195,
      227,
      258,
      0,
      0
   };
   /**
    * Extra-bit counts for the 30 distance codes, indexed by the decoded distance symbol.
    */
   private static final int[] distExtraBits = new int[]{
	      0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
   };
   /**
    * Smallest back-reference distance for each distance code; the last code reaches 24577 plus up
    * to 13 extra bits, that is up to 32768.
    */
   private static final int[] distBase = new int[]{1,
      2,
      3,
      4,
      5,
      7,
      9,
      13,
      17,
      25,
      33,
      49,
      65,
      97,
      129,
      193,
      257,
      385,
      513,
      769,
      1025,
      1537,
      2049,
      3073,
      4097,
      6145,
      8193,
      12289,
      16385,
      24577
   };
   /**
    * Order in which a dynamic block lists the 3-bit lengths of the code-length alphabet: the i-th
    * length read belongs to symbol codeLengthOrder[i], and symbols not reached keep length 0.
    */
   private static final int[] codeLengthOrder = new int[]{16,
      17,
      18,
      0,
      8,
      7,
      9,
      6,
      10,
      5,
      11,
      4,
      12,
      3,
      13,
      2,
      14,
      1,
      15
   };

   public static byte[] decompress(byte[] data) throws IOException {
      elementIndex = 0;
      CIndex = 0;
      AIndex = 0;
      // Both reads consume whole bytes with the bit offset at 0, and multi-byte values are
      // assembled low byte first, as gzip stores them.
      if (readBits(data, 16) == 35615 && readBits(data, 8) == 8) {
         int flags = readBits(data, 8);
         // Skips the four time bytes and the extra-flags and OS bytes that follow the flag byte.
         elementIndex += 6;
         if ((flags & 4) != 0) {
            // Flag bit 4 marks an extra field: a two-byte length followed by that many bytes, all
            // skipped.
            elementIndex += readBits(data, 16);
         }

         // Flag bits 8 and 16 mark a zero-terminated name and comment; each loop stops just past
         // its zero byte, and direct indexing works here because the bit offset is still 0.
         if ((flags & 8) != 0) {
            do {
               if (data[elementIndex++] == 0) {
                  break;
               }
            } while(true);
         }

         if ((flags & 16) != 0) {
            do {
               if (data[elementIndex++] == 0) {
                  break;
               }
            } while(true);
         }

         // Flag bit 2 marks a two-byte header checksum, which is stepped over.
         if ((flags & 2) != 0) {
            elementIndex += 2;
         }

         int dataStart = elementIndex;
         // the uncompressed size is stored in the last four bytes
         elementIndex = data.length - 4;
         // The two 16-bit reads give the low and high halves; a size of 2^31 or more turns
         // negative and is rejected just below.
         int outputSize = readBits(data, 16) | readBits(data, 16) << 16;
         // deflate expands at most 258 bytes per two bits of input
         if (outputSize < 0 || outputSize > (long)(data.length - dataStart) * 1032L) {
            throw new IOException("Invalid GZIP size");
         }

         byte[] output = new byte[outputSize];
         int outPos = 0;
         // The trailer reads ended on a byte boundary, so the bit offset is 0 and decoding starts
         // at the first block byte.
         elementIndex = dataStart;

         int lastBlock;
         do {
            // Each block starts with a final-block bit and a two-bit type, read least significant
            // bit first; the outer loop ends after the block whose first bit was 1.
            lastBlock = readBits(data, 1);
            int blockType = readBits(data, 2);
            if (blockType == 0) {
               // A stored block starts on the next byte boundary; readBits has already moved the
               // read position past the partly used byte, so clearing the bit offset drops its
               // unused bits.
               AIndex = 0;
               int storedLength = readBits(data, 16);
               // The one's-complement copy of the length is read and discarded.
               readBits(data, 16);
               // Both bounds are checked before the copy, so a length overrunning input or output
               // ends in IOException rather than a partial copy.
               if (storedLength > data.length - elementIndex || storedLength > output.length - outPos) {
                  throw new IOException("Invalid GZIP block");
               }

               System.arraycopy(data, elementIndex, output, outPos, storedLength);
               elementIndex += storedLength;
               outPos += storedLength;
            } else {
               int symbol;
               int[] literalTable;
               int[] distanceTable;
               if (blockType == 2) {
                  // The counts come as 5, 5 and 4 bits with offsets 257, 1 and 4, so a block may
                  // describe 257 to 288 literal codes, 1 to 32 distance codes and 4 to 19
                  // code-length codes.
                  int literalCount = readBits(data, 5) + 257;
                  int distanceCount = readBits(data, 5) + 1;
                  int codeLengthCount = readBits(data, 4) + 4;
                  byte[] codeLengths = new byte[19];

                  for(int i = 0; i < codeLengthCount; ++i) {
                     codeLengths[codeLengthOrder[i]] = (byte)readBits(data, 3);
                  }

                  // The code-length alphabet has symbols 0 to 18; its tree then decodes the
                  // literal lengths and the distance lengths as two separate lists.
                  int[] codeLengthTable = buildHuffmanTable(codeLengths, 18);
                  literalTable = buildHuffmanTable(readCodeLengths(data, codeLengthTable, literalCount), literalCount - 1);
                  distanceTable = buildHuffmanTable(readCodeLengths(data, codeLengthTable, distanceCount), distanceCount - 1);
               } else {
                  // Fixed blocks use deflate's built-in lengths: 8 bits for 0–143, 9 for 144–255,
                  // 7 for 256–279 and 8 for 280–287, plus 5 bits for all 32 distance codes.
                  byte[] literalLengths = new byte[288];

                  for(int i = 0; i < 144; ++i) {
                     literalLengths[i] = 8;
                  }

                  for(int i = 144; i < 256; ++i) {
                     literalLengths[i] = 9;
                  }

                  for(int i = 256; i < 280; ++i) {
                     literalLengths[i] = 7;
                  }

                  for(int i = 280; i < 288; ++i) {
                     literalLengths[i] = 8;
                  }

                  literalTable = buildHuffmanTable(literalLengths, 288 - 1);
                  byte[] distanceLengths = new byte[32];

                  for(int i = 0; i < distanceLengths.length; ++i) {
                     distanceLengths[i] = 5;
                  }

                  distanceTable = buildHuffmanTable(distanceLengths, 32 - 1);
               }

               // Symbol 256 ends the block; smaller symbols are literal bytes and larger ones
               // start a length and distance pair.
               while((symbol = decodeSymbol(data, literalTable)) != 256) {
                  if (symbol > 256) {
                     // Example: symbol 266 gives index 9, base length 13 and one extra bit, so the
                     // length is 13 or 14.
                     symbol -= 257;
                     if (symbol >= 29) {
                        throw new IOException("Invalid GZIP length code");
                     }

                     int length = lengthBase[symbol];
                     int extraBits = lengthExtraBits[symbol];
                     if (extraBits > 0) {
                        length += readBits(data, extraBits);
                     }

                     int distanceCode = decodeSymbol(data, distanceTable);
                     if (distanceCode >= distBase.length) {
                        throw new IOException("Invalid GZIP distance code");
                     }

                     // Example: distance code 4 has base 5 and one extra bit, giving distance 5 or
                     // 6.
                     int distance = distBase[distanceCode];
                     extraBits = distExtraBits[distanceCode];
                     if (extraBits > 0) {
                        distance += readBits(data, extraBits);
                     }

                     // The source must lie inside bytes already written, and the whole match must
                     // fit in the output.
                     if (distance > outPos || length > output.length - outPos) {
                        throw new IOException("Invalid GZIP back reference");
                     }

                     int copyFrom = outPos - distance;

                     // overlapping copies are done in doubling steps
                     while(distance < length) {
                        // Trace with distance 1, length 5 and outPos 10: copy 1 byte from 9, then
                        // 2 bytes from 9, leaving length 2 and distance 4, and the final copy
                        // takes the last 2 bytes from 9. copyFrom stays fixed because the bytes
                        // from copyFrom repeat with the original period, so each doubled block is
                        // already written.
                        System.arraycopy(output, copyFrom, output, outPos, distance);
                        outPos += distance;
                        length -= distance;
                        distance <<= 1;
                     }

                     System.arraycopy(output, copyFrom, output, outPos, length);
                     outPos += length;
                  } else {
                     // A literal needs one free output byte; the trailer size is the limit.
                     if (outPos >= output.length) {
                        throw new IOException("Invalid GZIP size");
                     }

                     output[outPos++] = (byte)symbol;
                  }
               }
            }
         } while(lastBlock == 0);

         return output;
      } else {
         throw new IOException("Invalid GZIP format");
      }
   }

   /**
    * Reads count bits, least significant first, across byte boundaries. A zero offset means the
    * current byte is used up, so a new byte is loaded; otherwise the unused high bits of CIndex
    * are shifted down. Whole bytes are ORed in above them until count bits are present, and the
    * offset moves on modulo 8. Example: offset 5 and count 5 take 3 bits from the old byte and 2
    * from the next, leaving offset 2. A read ending on a byte boundary leaves offset 0, so the
    * next call starts on a fresh byte.
    */
   private static int readBits(byte[] data, int count) {
      int value;
      if (AIndex == 0) {
         value = data[elementIndex++] & 255;
         CIndex = value;
      } else {
         value = CIndex >> AIndex;
      }

      int shift = 8 - AIndex;

      while(shift < count) {
         CIndex = data[elementIndex++] & 255;
         value |= CIndex << shift;
         shift += 8;
      }

      AIndex += count;
      AIndex &= 7;
      return value & (1 << count) - 1;
   }

   /**
    * Walks the tree from the root one input bit at a time, lowest bit of each byte first. node
    * holds the current entry, so a 0 bit follows the index in its upper half and a 1 bit follows
    * the index in its lower half. The walk ends at the first entry with the sign bit set, and its
    * low 16 bits are the symbol.
    */
   private static int decodeSymbol(byte[] data, int[] table) {
      int node;
      for(node = table[0]; node >= 0; AIndex = AIndex + 1 & 7) {
         if (AIndex == 0) {
            CIndex = data[elementIndex++] & 255;
         }

         if ((CIndex & 1 << AIndex) == 0) {
            node = table[node >> 16];
         } else {
            node = table[node & '\uffff'];
         }
      }

      return node & '\uffff';
   }

   /**
    * Decodes count code lengths with the code-length tree. Symbols 0–15 are lengths; 16 repeats
    * the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
    * previous takes each written value, so a 16 after a 17 or 18, or at the very start, repeats
    * zero.
    */
   private static byte[] readCodeLengths(byte[] data, int[] table, int count) {
      byte[] lengths = new byte[count];
      int pos = 0;

      int value;
      for(int previous = 0; pos < count; previous = value) {
         value = decodeSymbol(data, table);
         if (value >= 16) {
            int repeat;
            if (value == 16) {
               repeat = 3 + readBits(data, 2);
               value = previous;
            } else if (value == 17) {
               repeat = 3 + readBits(data, 3);
               value = 0;
            } else {
               repeat = 11 + readBits(data, 7);
               value = 0;
            }

            while(repeat-- > 0) {
               lengths[pos++] = (byte)value;
            }
         } else {
            lengths[pos++] = (byte)value;
         }
      }

      return lengths;
   }

   /**
    * Builds a canonical Huffman tree for symbols 0..maxSymbol from their code lengths, where
    * length 0 means no code. Codes of equal length are numbered consecutively in symbol order,
    * each length starting after all shorter codes, and each code is inserted bit by bit.
    */
   private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
      int[] lengthCounts = new int[17];

      for(int i = 0; i < lengths.length; ++i) {
         ++lengthCounts[lengths[i]];
      }

      // Zero-length symbols must not use code numbers, so their count is cleared before the first
      // codes are derived.
      lengthCounts[0] = 0;
      int[] nextCode = new int[17];
      int code = 0;

      for(int bits = 1; bits <= 16; ++bits) {
         // Shift binds looser than plus, so this is (code plus the count of the previous length)
         // shifted left. Example: lengths 2, 1, 3, 3 for symbols 0–3 give first codes 0, 2 and 6
         // for lengths 1, 2 and 3, so the symbols get codes 10, 0, 110 and 111.
         code = code + lengthCounts[bits - 1] << 1;
         nextCode[bits] = code;
      }

      // tree nodes: upper 16 bits hold the 0-branch, lower 16 bits the 1-branch, leaves have the sign bit set
      int[] table = new int[(maxSymbol << 1) + 16];
      // Index 0 is the root, so a child index of 0 means no child yet; new nodes are numbered from
      // 1. A tree with maxSymbol+1 leaves has at most 2·maxSymbol+1 nodes, which the table size
      // covers.
      int nextNode = 1;

      for(int symbol = 0; symbol <= maxSymbol; ++symbol) {
         int value;
         if ((value = lengths[symbol]) != 0) {
            int symbolCode = nextCode[value]++;
            int node = 0;

            // The most significant code bit is matched first, because deflate sends Huffman codes
            // starting with that bit and decodeSymbol takes bits in arrival order.
            for(int bit = value - 1; bit >= 0; --bit) {
               if ((symbolCode & 1 << bit) == 0) {
                  // value is reused to hold the existing child index.
                  if ((value = table[node] >> 16) == 0) {
                     table[node] |= nextNode << 16;
                     node = nextNode++;
                  } else {
                     node = value;
                  }
               } else if ((value = table[node] & '\uffff') == 0) {
                  table[node] |= nextNode;
                  node = nextNode++;
               } else {
                  node = value;
               }
            }

            // The end node becomes a leaf, with the sign bit set and the symbol in the low bits.
            table[node] = Integer.MIN_VALUE | symbol;
         }
      }

      return table;
   }
}
