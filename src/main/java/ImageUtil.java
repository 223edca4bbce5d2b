/*
 * Static helpers shared across the program: a time-seeded random source, big-endian packing of
 * ints and shorts in byte arrays and streams, length-prefixed UTF-8 strings, resource loading,
 * fixed-point formatting, and image drawing with flips and rotations. Plain draws go through MIDP
 * Graphics. Flipped or rotated draws go through DirectUtils' DirectGraphics, and a temporary clip
 * rectangle cuts a single region out of the whole transformed image. The static block works out
 * the frame interval and the PNG chunk sizes once, when the class loads.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	public static byte[] bitMasks = new byte[]{(byte)128, (byte)64, (byte)32, (byte)16, (byte)8, (byte)4, (byte)2, (byte)1};
	public static byte[][] maskTable = new byte[][]{{(byte)255, (byte)254, (byte)252, (byte)248, (byte)240, (byte)224, (byte)192, (byte)128, 0, 0, 0, 0, 0, 0, 0, 0}, {(byte)255, (byte)127, (byte)63, (byte)31, (byte)15, (byte)7, (byte)3, (byte)1, 0, 0, 0, 0, 0, 0, 0, 0}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)3, (byte)7, (byte)15, (byte)31, (byte)63, (byte)127, (byte)255}, {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)128, (byte)192, (byte)224, (byte)240, (byte)248, (byte)252, (byte)254, (byte)255}, {(byte)1, (byte)3, (byte)7, (byte)15, (byte)31, (byte)63, (byte)127, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255}, {(byte)128, (byte)192, (byte)224, (byte)240, (byte)248, (byte)252, (byte)254, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255}, {(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)254, (byte)252, (byte)248, (byte)240, (byte)224, (byte)192, (byte)128}, {(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)127, (byte)63, (byte)31, (byte)15, (byte)7, (byte)3, (byte)1}, {(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, 0, 0, 0, 0, 0, 0, 0, 0}, {(byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15, (byte)15}, {0, 0, 0, 0, 0, 0, 0, 0, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255}, {(byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240, (byte)240}};
	public static int framesPerSecond = 110;
	public static int frameIntervalMs;
	public static String dataPath;
	// Multiplier of a position byte read from a packet: 3 gives 24
	public static int unitScale = 8;
	private static Random random;
	public static final byte[] pngSignature;
	public static byte[] pngHeaderChunk;
	public static final byte[] pngEndChunk;
	public static final int pngHeaderLength;

	private static String zeros;

	static {
		// Integer division gives 1000 / 110 = 9 ms, not 9.09.
		frameIntervalMs = 1000 / framesPerSecond;
		dataPath = "/data/";
		// The seed is the current time, so each run produces a different sequence.
		random = new Random(GuiUtil.currentTimeMillis());
		pngSignature = new byte[]{(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
		// tRNS chunk with a single transparency entry
		pngHeaderChunk = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1, (byte)116, (byte)82, (byte)78, (byte)83, (byte)0, (byte)64, (byte)230, (byte)216, (byte)102};
		pngEndChunk = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130};
		// The three arrays have 8, 13 and 12 bytes, so this total is 33.
		pngHeaderLength = pngSignature.length + pngHeaderChunk.length + pngEndChunk.length;
		short[] transforms = new short[]{0, 16384, 8192, 180, 16474, 270, 90, 8282};
		int[] powersOfTen = new int[]{0, 10, 100, 1000, 10000};
		// zeros has six characters, so formatFixed can pad with at most six zeros.
		zeros = "000000";
	}

	public static final int randomInt(int min, int max) {
		// The sign bit is masked off so the modulo is never negative, and the result lies in [min,
		// max). For min 3 and max 7 the result is 3 to 6, and min >= max just returns min.
		return min >= max?min:(random.nextInt() & 2147483647) % (max - min) + min;
	}

	public static final int randomInt(int bound) {
		// The result lies in [0, bound); a bound of zero throws ArithmeticException from the
		// modulo.
		return (random.nextInt() & 2147483647) % bound;
	}

	public static final void writeInt(byte[] dest, int offset, int value) {
		// The most significant byte is written first, so 0x01020304 becomes 1, 2, 3, 4.
		dest[offset] = (byte)(value >>> 24);
		dest[offset + 1] = (byte)(value >> 16);
		dest[offset + 2] = (byte)(value >> 8);
		dest[offset + 3] = (byte)value;
	}

	public static final int readInt(byte[] src, int offset) {
		// Each byte is masked with 255 so that a negative byte does not spread its sign across the
		// higher bits.
		return (src[offset] & 255) << 24 | (src[offset + 1] & 255) << 16 | (src[offset + 2] & 255) << 8 | src[offset + 3] & 255;
	}

	public static final short readShort(byte[] src, int offset) {
		return (short)((255 & src[offset]) << 8 | 255 & src[offset + 1]);
	}

	public static final void writeShort(byte[] dest, int offset, int value) {
		dest[offset] = (byte)(value >> 8);
		dest[offset + 1] = (byte)value;
	}

	public static final boolean readBoolean(InputStream in) throws IOException {
		// Any non-zero byte counts as true, and that includes the -1 that read returns at the end
		// of the stream.
		return 0 != in.read();
	}

	public static final short readShort(InputStream in) throws IOException {
		// Stream reads are not masked, so hitting the end of the stream mid-value folds -1 into
		// the result.
		return (short)(in.read() << 8 | in.read());
	}

	public static final int readUnsignedShort(InputStream in) throws IOException {
		// Gives 0 to 65535 when both bytes are present.
		return in.read() << 8 | in.read();
	}

	public static final int readInt(InputStream in) throws IOException {
		return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
	}

	public static final String readUtf(InputStream in) throws IOException {
		short len;
		// The length is read as a signed short, so a length of zero or less returns an empty
		// string without reading further.
		if((len = readShort(in)) > 0) {
			byte[] buf = new byte[len];
			for(int off = 0, n; off < len && (n = in.read(buf, off, len - off)) > 0; off += n) {
			}
			return new String(buf, 0, len, "UTF-8");
		} else {
			return "";
		}
	}

	public static final void drawFlipped(Graphics g, Image img, int x, int y, boolean flipX, boolean flipY) {
		// flipX adds 2 and flipY adds 1, giving keys 0 to 3, and anchor 20 is TOP | LEFT. Key 3
		// uses a 180° rotation, which is the same as flipping both ways.
		int key = (flipX?2:0) | (flipY?1:0);
		if(key == 0) {
			g.drawImage(img, x, y, 20);
		} else if(key == 1) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 16384);
		} else if(key == 2) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 8192);
		} else if(key == 3) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 180);
		} else if(key == 4) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 16474);
		} else if(key == 5) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 270);
		} else if(key == 6) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 90);
		} else if(key == 7) {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, 8282);
		}

	}

	private static void drawRegionTransformed(Graphics g, Image img, int src_x, int src_y, int width, int height, int dst_x, int dst_y, int transform) {
		if(0 == transform) {
			// With no transform, the standard drawRegion cuts out the region directly.
			g.drawRegion(img, src_x, src_y, width, height, transform, dst_x, dst_y, 20);
		} else {
			// clip to the target region and draw the whole image transformed with Nokia's DirectGraphics
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.setClip(dst_x, dst_y, width, height);
			if(transform == 1) {
				// In a flipped image, source rows move to the opposite end. With a 64-high image,
				// a 16-high region at src_y 8 lands at rows 40 to 55, and dst_y - 64 + 16 + 8 =
				// dst_y - 40 shifts it to dst_y.
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - src_x, dst_y - img.getHeight() + height + src_y, 20, 16384);
			} else if(transform == 2) {
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - img.getWidth() + width + src_x, dst_y - src_y, 20, 8192);
			} else if(transform == 3) {
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - img.getWidth() + width + src_x, dst_y - img.getHeight() + height + src_y, 20, 180);
			} else if(transform == 4) {
				// For the rotating transforms the region's width and height swap roles, so src_y
				// offsets x and src_x offsets y.
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - src_y, dst_y - src_x, 20, 16474);
			} else if(transform == 5) {
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - img.getHeight() + height + src_y, dst_y - src_x, 20, 270);
			} else if(transform == 6) {
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - src_y, dst_y - img.getWidth() + width + src_x, 20, 90);
			} else if(transform == 7) {
				DirectUtils.getDirectGraphics(g).drawImage(img, dst_x - img.getHeight() + height + src_y, dst_y - img.getWidth() + width + src_x, 20, 8282);
			}

			g.setClip(clipX, clipY, clipW, clipH);
		}

	}

	public static final void drawRegionRotated(Graphics g, Image img, int src_x, int src_y, int width, int height, int transform, int dst_x, int dst_y) {
		// Only reorders the arguments for drawRegionTransformed.
		drawRegionTransformed(g, img, src_x, src_y, width, height, dst_x, dst_y, transform);
	}

	public static final void drawRegionFlipped(Graphics g, Image img, int src_x, int src_y, int width, int height, int dst_x, int dst_y, boolean flipX, boolean flipY) {
		// The transform is built from flipY alone, so it is always 0 or 1.
		drawRegionTransformed(g, img, src_x, src_y, width, height, dst_x, dst_y, 0 | (flipY?1:0));
	}

	public static byte[] loadResource(String path) {
		try {
			byte[] buffer = new byte[1024];
			// The resource is read in 1024-byte chunks. Any failure, including a missing resource,
			// ends in the catch and returns null.
			InputStream in = "".getClass().getResourceAsStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				int read;
				while((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				return out.toByteArray();
			} finally {
				if(in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String formatFixed(int value, int digits) {
		if(digits == 0) {
			return String.valueOf(value);
		} else {
			String str;
			int len;
			// With more digits than the scale, a point is inserted, so 12345 with 2 gives
			// "123.45". Otherwise zeros are padded in front, so 5 with 3 gives "0.005" and 123
			// with 3 gives "0.123".
			if((len = (str = String.valueOf(value)).length()) > digits) {
				return str.substring(0, len - digits) + "." + str.substring(len - digits);
			} else {
				String padding = zeros.substring(0, digits - len);
				return "0." + padding + str;
			}
		}
	}

	public static final byte flagsOf(boolean flipX, boolean flipY) {
		// Uses the same encoding as the key in drawFlipped, with 2 for flipX and 1 for flipY.
		byte flags = 0;
		if(flipX) {
			flags = 2;
		}

		if(flipY) {
			flags = (byte)(flags | 1);
		}

		return flags;
	}
}
