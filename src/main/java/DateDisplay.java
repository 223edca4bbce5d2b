/*
 * Draws the decimal value in timestamp as up to three number parts, each followed by a 12x12 icon
 * from one sheet, or as text with unit labels, in the layout picked by mode. load reads mode and
 * colorIndex and sets dirty. The next paint then runs layout once to choose one or two lines
 * (layoutState, or the lines array for mode 1) from the current widths, clears dirty and draws.
 * The text parts are recomputed from timestamp on every call, but the line choice is not, so dirty
 * must be set again after timestamp or width changes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

/**
 * DateDisplay draws a number split into parts, in one of several layouts.
 *
 * The layout selected by {@code mode} controls whether the parts are drawn
 * with icons or with text labels, on one line or on two lines.
 */
public final class DateDisplay extends Widget {
	/**
	 * Layout selector: 0 to 4 are handled; any other value leaves layoutState unchanged and paint
	 * draws nothing.
	 */
	byte mode;
	/**
	 * Index into ColorPalette.palette used for every text part; it must lie within that array.
	 */
	private byte colorIndex;
	/**
	 * Split by decimal position: 123456 gives yearText 12, monthText 34, dayText 56 and
	 * yearMonthText 1234.
	 */
	long timestamp;
	// set to 1 when the enhancement reply fills the page (GameProtocol.handleItemLoad)
	int enabled;
	/**
	 * Set by load; paint reruns layout and clears it, so the layout is otherwise kept as computed.
	 */
	boolean dirty;
	/**
	 * Mode 1 only: either one combined line, or the yearText part on the first line and the rest
	 * on a second.
	 */
	private String[] lines;
	/**
	 * 1 means all parts on one line and 2 means two lines; mode 1 and unknown modes leave it as it
	 * was.
	 */
	byte layoutState;
	/**
	 * Sprite sheet read at x offsets 0, 12 and so on up to 84, each cell 12x12 at y 0.
	 */
	private Image icons;

	/**
	 * Creates the display and loads the small icon sheet drawn after the
	 * numeric parts.
	 */
	public DateDisplay(SceneManager manager) {
		super(manager);
		kind = 6;
		lines = new String[1];
		// The load call runs before the field is read, so icons takes the image GameConfig.imgCoin
		// holds after loading.
		GameConfig.loadCoinIcon(true);
		icons = GameConfig.imgCoin;
		// mode is still 0 here, so this runs the mode 0 width check; load later sets dirty so the
		// loaded mode is laid out on the next paint.
		this.layout();
	}

	private void layout() {
		// Each check reserves 12 pixels per icon and compares against width minus 2: with width
		// 100, mode 0 switches to two lines once its three parts measure 62 pixels or more.
		switch(this.mode) {
			case 0:
				// All three parts on one line if they fit.
				if(GameConfig.defaultFont.stringWidth(this.yearText() + this.monthText() + this.dayText()) + 36 >= this.width - 2) {
					this.layoutState = 2;
					return;
				}
				break;
			case 1:
				// Text with unit labels. Wrap into two lines only when needed.
				if(GameConfig.defaultFont.stringWidth(this.yearText() + Strings.get((byte)1, 267) + this.monthText() + Strings.get((byte)1, 268) + this.dayText() + Strings.get((byte)1, 269)) < this.width - 2) {
					this.lines = GuiUtil.setElement(this.lines, 0, this.yearText() + Strings.get((byte)1, 267) + this.monthText() + Strings.get((byte)1, 268) + this.dayText() + Strings.get((byte)1, 269));
					return;
				}

				this.lines = GuiUtil.setElement(this.lines, 0, this.yearText() + Strings.get((byte)1, 267));
				this.lines = GuiUtil.setElement(this.lines, 1, this.monthText() + Strings.get((byte)1, 268) + this.dayText() + Strings.get((byte)1, 269));
				return;
			case 2:
				// Reserves 24 pixels for the two icons that paint draws in this mode.
				if(GameConfig.defaultFont.stringWidth(this.yearText() + this.monthText()) + 24 >= this.width - 2) {
					this.layoutState = 2;
					return;
				}
				break;
			case 3:
				if(GameConfig.defaultFont.stringWidth(this.yearText() + this.monthText()) + 24 >= this.width - 2) {
					this.layoutState = 2;
					return;
				}
				break;
			case 4:
				// Nothing to measure, since paint draws a single part, so this mode counts as one
				// line.
				break;
			default:
				return;
		}

		// Reached only by modes 0, 2 and 3 when their parts fit, and by mode 4.
		this.layoutState = 1;
	}

	/** Loads mode and color index; a third byte is skipped. */
	public final void load(DataInputStream in) {
		try {
			super.load(in);
			this.mode = in.readByte();
			this.colorIndex = in.readByte();
			in.readByte();
			this.dirty = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String yearText() {
		String text;
		return text = Long.toString(this.timestamp / 10000L);
	}

	private String monthText() {
		String text;
		return text = Long.toString(this.timestamp % 10000L / 100L);
	}

	private String dayText() {
		String text;
		return text = Long.toString(this.timestamp % 100L);
	}

	private String yearMonthText() {
		String text;
		return text = Long.toString(this.timestamp / 100L);
	}


	/**
	 * Draws the value using the selected mode and icon sprite offsets.
	 */
	public final void paint(Graphics g, short scroll) {
		// Layout is deferred to paint and rerun only when dirty is set.
		if(this.dirty) {
			this.layout();
			this.dirty = false;
		}

		switch(this.mode) {
			case 0:
				int x = this.left;
				// Subtracting scroll moves the widget up as the view scrolls down.
				int y = this.top - scroll;
				if(this.layoutState == 1) {
					GuiUtil.drawTextWithShadow(this.yearText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.yearText());
					// Icons sit 3 pixels below the text top, and each one adds 12 to x, matching
					// the reserve used in layout.
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 0, 0, 12, 12, g);
					x += 12;
					GuiUtil.drawTextWithShadow(this.monthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.monthText());
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 12, 0, 12, 12, g);
					x += 12;
					GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.dayText());
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 24, 0, 12, 12, g);
					return;
				}

				// In the two-line form, yearText and its icon go on the first line, and monthText
				// and dayText go on the next, the same split that mode 1 uses.
				GuiUtil.drawTextWithShadow(this.yearText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.yearText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 0, 0, 12, 12, g);
				y += GameConfig.lineHeight;
				x = this.left;
				GuiUtil.drawTextWithShadow(this.monthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.monthText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 12, 0, 12, 12, g);
				x += 12;
				GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.dayText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 24, 0, 12, 12, g);
				return;
			case 1:
				// Draw the one or two prepared text lines.
				for(int i = 0; i < this.lines.length; ++i) {
					GuiUtil.drawTextWithShadow(this.lines[i], this.left, this.top - scroll + i * GameConfig.lineHeight, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				}

				return;
			case 2:
				x = this.left;
				y = this.top - scroll;
				if(this.layoutState == 1) {
					GuiUtil.drawTextWithShadow(this.yearMonthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.yearMonthText());
					// This mode uses icon cells 36 and 48 and mode 3 uses 60 and 72; the two modes
					// differ only in these offsets.
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 36, 0, 12, 12, g);
					x += 12;
					GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.dayText());
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 48, 0, 12, 12, g);
					return;
				}

				GuiUtil.drawTextWithShadow(this.yearMonthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.yearMonthText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 36, 0, 12, 12, g);
				y += GameConfig.lineHeight;
				x = this.left;
				GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.dayText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 48, 0, 12, 12, g);
				return;
			case 3:
				x = this.left;
				y = this.top - scroll;
				if(this.layoutState == 1) {
					GuiUtil.drawTextWithShadow(this.yearMonthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.yearMonthText());
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 60, 0, 12, 12, g);
					x += 12;
					GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
					x += GameConfig.defaultFont.stringWidth(this.dayText());
					GuiUtil.drawImageClipped(this.icons, x, y + 3, 72, 0, 12, 12, g);
					return;
				}

				GuiUtil.drawTextWithShadow(this.yearMonthText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.yearMonthText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 60, 0, 12, 12, g);
				y += GameConfig.lineHeight;
				x = this.left;
				GuiUtil.drawTextWithShadow(this.dayText(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth(this.dayText());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 72, 0, 12, 12, g);
		            break;
		        case 4:
				x = this.left;
				y = this.top - scroll;
				// Mode 4 draws the whole value without splitting it and adds the icon cell at 84,
				// always on one line.
				GuiUtil.drawTextWithShadow((new StringBuffer()).append(this.timestamp).toString(), x, y, GameConfig.anchorTop, -1, ColorPalette.palette[this.colorIndex], g);
				x += GameConfig.defaultFont.stringWidth((new StringBuffer()).append(this.timestamp).toString());
				GuiUtil.drawImageClipped(this.icons, x, y + 3, 84, 0, 12, 12, g);
		            break;
		}

	}

	/** Forwards a key to the event bus while the flag is set. */
	public final void onKey(int key) {
		// hasPadding serves here as the focus flag that setFocused sets.
		if(this.hasPadding) {
			EventBus.post(this.eventId, key);
		}

	}

	/** Drops the text lines and icon sheet references. */
	public final void release() {
		// paint is not meant to run after this, because lines.length would throw in mode 1.
		this.lines = null;
		this.icons = null;
	}

	/** Sets the flag that enables key forwarding. */
	public final void setFocused(boolean focused) {
		this.hasPadding = focused;
	}
}
