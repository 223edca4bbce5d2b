/*
 * Looks up display text by source and key. Source 0 indexes a fixed table in the code, source 1
 * reads the string from a language resource file and keeps the last 20 read in a ring cache, and
 * any other source gives null. A bad index prints a message and gives null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings {
	/**
	 * cacheCount counts the filled cache slots, up to 20. cacheIndex is the next slot to write and
	 * wraps to 0, so once the cache is full the oldest entry is overwritten first.
	 */
	private static byte cacheCount = 0;
	private static byte cacheIndex = 0;
	private static String[] cachedStrings = new String[20];
	private static short[] cachedKeys = new short[20];
	private static final String[] strings = new String[]{"\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88", "\u9009\u62e9", "\u5b8c\u6210", "'0'\u952e\u5feb\u901f\u67e5\u770b", "\u540c\u610f", "\u4e0d\u540c\u610f", "\u662f", "\u5426", "\u8be6\u60c5"};

	public static final String get(byte source, int key) {
		String value = null;
		if(source == 0) {
			if(key >= 0 && key < strings.length) {
				return strings[key];
			}

			System.out.println("常量自符串索引越界！");
		} else if(source == 1) {
			for(byte i = 0; i < cacheCount; ++i) {
				if(cachedKeys[i] == key) {
					return cachedStrings[i];
				}
			}

			InputStream in = null;
			DataInputStream dataIn = null;

			try {
				// Each resource file holds the strings of one hundred keys.
				byte file = (byte)(key / 100);
				// Key 257, for example, opens file 2 and reads its entry 57, after skipping the 57
				// strings stored before it.
				String path = (new StringBuffer()).append("/Language/Language").append(file).append(".str").toString();
				in = "".getClass().getResourceAsStream(path);
				dataIn = new DataInputStream(in);
				short count = dataIn.readShort();
				// Each file starts with a short count of its strings, and the key's offset within
				// the file must be below that count.
				if(key - file * 100 >= count || key < 0) {
					System.out.println("自符串数据流索引越界！");
					return null;
				}

				short entry = 0;

				while(true) {
					if(entry < count) {
						if(entry != key - file * 100) {
							dataIn.readUTF();
							++entry;
							continue;
						}

						value = dataIn.readUTF();
						cachedStrings[cacheIndex] = value;
						cachedKeys[cacheIndex] = (short)key;
						++cacheIndex;
						if(cacheIndex == 20) {
							cacheIndex = 0;
						}

						if(cacheCount < 20) {
							++cacheCount;
						}
					}

					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return value;
			} finally {
				try {
					if(dataIn != null) {
						dataIn.close();
					}

					if(in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			return value;
		}

		return value;
	}
}
