/*
 * Loads a named asset from bundled resources or from a byte array through the overridable readFrom
 * hook, and records 3 for success or 2 for failure in loadState. It also keeps list links and
 * flags, which update clears so the object can be reused.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Asset extends UpdatableTask {

	public String name2;

	public short priority2;

	public Asset next2;

	public Asset prev;

	public boolean ready = false;

	public byte folderIndex;

	// 3 after a successful load, 2 after a failed one
	public byte loadState = 0;

	public short flags = 0;

	public byte lockCount = 0;

	public final int getNumber()
	{
		// A name that is not numeric makes parseInt throw NumberFormatException.
		if (this.name2 == null) return -1;
		return Integer.parseInt(this.name2);
	}

	public void update()
	{
		this.prev = null;
		this.next2 = null;
		this.lockCount = 0;
		this.ready = false;
		this.loadState = 0;
	}

	public boolean isLoaded()
	{
		if (this.loadState == 3) return true;
		return false;
	}

	public boolean loadFromResources()
	{
		try {
			String folderName = RecordCache.storeNames[this.folderIndex];
			// For folder name f and name 7, the path is dataPath followed by f/7.f.
			InputStream in = getClass().getResourceAsStream(ImageUtil.dataPath + folderName + "/" + this.name2 + "." + folderName);
			try {
				if (readFrom(in)) {
					this.loadState = 3;
					return true;
				}
			} finally {
				// a sequence loader keeps the stream for the images it reads later
				if (in != null && !(this instanceof ImageSequenceLoader)) {
					try {
						in.close();
					} catch (IOException closeError) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when readFrom returns false or when any step throws, including the resource
		// lookup.
		this.loadState = 2;
		return false;
	}

	public boolean loadFromBytes(byte[] data)
	{
		try {
			if (readFrom(new ByteArrayInputStream(data))) {
				this.loadState = 3;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.loadState = 2;
		return false;
	}

	public boolean readFrom(InputStream in) throws IOException
	{
		// Reads nothing and reports success; subclasses override it to parse the stream.
		return true;
	}
}
