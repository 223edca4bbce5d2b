/**
 * formatTime turns a frame number into the time left, read as tenths of a second, as hh:mm:ss. It
 * returns an empty string unless timed is set, and "00:00:00" when under one second is left. The
 * other fields hold loaded data, and clearData drops the array and string references while keeping
 * the numbers, flags and ready.
 */
public final class TimeFormatter {

	int			totalTime;

	int			offset;

	public final String formatTime(int frameNum) {
		String str = "";
		if (timed) {
			int sec;
			if (frameNum >= offset) {
				// Time left is totalTime minus the frames since offset: totalTime 600, offset 100,
				// frame 250 gives 450, shown as "00:00:45".
				sec = totalTime - (frameNum - offset);
			} else {
				sec = totalTime - (frameNum + offset) % 16777215;
			}
			// Anything under 10 tenths, including negative values, shows as zeros.
			if (sec >= 10) {
				// 36000 tenths make an hour and 600 a minute; the last tenth is dropped by ss.
				int hour = sec / 36000;
				sec -= hour * 36000;
				int min = sec / 600;
				sec -= min * 600;
				int ss = sec / 10;
				// Each field is zero-padded to two digits; hours of 100 or more print in full.
				if (hour >= 10) {
					str = new StringBuffer(String.valueOf(str)).append(hour)
							.append(":").toString();
				} else {
					str = new StringBuffer(String.valueOf(str)).append("0")
							.append(hour).append(":").toString();
				}
				if (min >= 10) {
					str = new StringBuffer(String.valueOf(str)).append(min)
							.append(":").toString();
				} else {
					str = new StringBuffer(String.valueOf(str)).append("0")
							.append(min).append(":").toString();
				}
				if (ss >= 10) {
					str = new StringBuffer(String.valueOf(str)).append(ss)
							.toString();
				} else {
					str = new StringBuffer(String.valueOf(str)).append("0")
							.append(ss).toString();
				}
			} else {
				str = "00:00:00";
			}
		}
		return str;
	}

	byte[]		rawData		= null;

	String[]	lines		= null;

	byte		type, level;

	short		flags;

	String		title, author;

	int			length;
	
	boolean		timed, active;

	public TimeFormatter() {
	}

	byte[]		buffer		= null;

	boolean		ready		= false;

	String[]	names		= null;

	short[][]	grid		= null;

	String[]	labels		= null;

	byte[]		tiles		= null;

	byte[]		palette		= null;

	String[]	entries		= null;

	public final void clearData() {
		rawData = null;
		lines = null;
		title = null;
		author = null;
		labels = null;
		tiles = null;
		palette = null;
		entries = null;
		names = null;
		buffer = null;
	}
}
