/*
 * Paints one row of a message list: a highlight bar when the row is selected, a read-state icon,
 * an optional star icon, the message text cut short, and a time string on the right. The four
 * icons are sliced once from one strip image in the static block and shared by all rows. The text
 * colour is chosen again from statusCode on every paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MessageRow {
	private int rowColor = 7753216;
	private int rowWidth = 176;
	int status = 0;
	int statusCode = -1;
	String text = Strings.get((byte)1, 1301);
	String timeText = "00/00";
	boolean hasAlarm = true;
	boolean isRead = false;
	private Image smallIcon;
	private Image icon;
	static Image iconStarred;
	private static Image iconUnread;
	private static Image iconRead;
	static Image iconFlagged;
	private int textColor = 0;
	private static int highlightColor;
	private static int warningColor;
	private static int defaultColor;

	static {
		Image image = GuiUtil.loadImage("/ui/email_icon.png");
		// The strip is cut into four 8×8 tiles at x 0, 8, 16 and 24.
		iconUnread = Image.createImage(image, 0, 0, 8, 8, 0);
		iconRead = Image.createImage(image, 8, 0, 8, 8, 0);
		iconStarred = Image.createImage(image, 16, 0, 8, 8, 0);
		iconFlagged = Image.createImage(image, 24, 0, 8, 8, 0);
		highlightColor = 16776960;
		warningColor = -1;
		defaultColor = 16777215;
	}

	final void paint(Graphics graphics, int x, int y, boolean selected) {
		if(selected) {
			graphics.setColor(rowColor);
			graphics.fillRect(x + 5, y, rowWidth - 10, GameConfig.lineHeight);
		}

		if(isRead) {
			icon = iconRead;
		} else {
			icon = iconUnread;
		}

		graphics.drawImage(icon, rowWidth - icon.getWidth() - 7, y + 3, 0);
		if(hasAlarm) {
			smallIcon = iconStarred;
			graphics.drawImage(smallIcon, rowWidth - 2, y + 5, GameConfig.largeSpacing);
		}

		// Status 4 uses the highlight colour, 5 uses the warning colour, and any other value uses
		// white.
		if(statusCode == 4) {
			textColor = highlightColor;
		} else if(statusCode == 5) {
			textColor = warningColor;
		} else {
			textColor = defaultColor;
		}

		// The clip keeps the text inside a 158×23 box so that it stays clear of the icons.
		graphics.setClip(x, y, 158, 23);
		// Text longer than seven characters keeps its first seven and gets "..", so "Hello world"
		// becomes "Hello w..".
		if(text.length() > 7) {
			GuiUtil.drawTextWithShadow((new StringBuffer(String.valueOf(text.substring(0, 7)))).append("..").toString(), x + 3, y, 0, -1, textColor, graphics);
		} else {
			GuiUtil.drawTextWithShadow(this.text, x + 3, y, 0, -1, this.textColor, graphics);
		}

		// The clip is reset to the full 176×208 area; it is not restored to the caller's earlier
		// clip.
		graphics.setClip(0, 0, 176, 208);
		// The time is placed left of the read-state icon, which is why it must be drawn after icon
		// has been set above.
		GuiUtil.drawTextWithShadow(this.timeText, this.rowWidth - this.icon.getWidth() - 10, y, GameConfig.largeSpacing, -1, this.textColor, graphics);
	}
}
