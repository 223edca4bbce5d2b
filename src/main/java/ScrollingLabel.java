/*
 * Draws one line of multi-colour text, with an optional icon before it, inside a box. When
 * selected and too wide, the text scrolls left one step per draw call. setup stores the parts and
 * measures textWidth, and drawScrolling uses that width to choose centring, a static draw or the
 * scroll offset. setVectors replaces the four Vectors, and only on its first call it also parses
 * the fifth Vector into values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollingLabel {

    public String[] textLines;
    private int textWidth;
    public int[] offsets;
    public Image icon;
    String[] parts;
    String[] extras;
    int selectedIndex;
    int[] values;
    private boolean centered;
    private int scrollTick;
    Vector headers;
    Vector tags;
    Vector spans;
    Vector marks;
    private boolean firstLoad;

    public ScrollingLabel() {
		this.textLines = null;
		this.offsets = null;
		this.icon = null;
		this.parts = null;
		this.extras = null;
		this.selectedIndex = -1;
		this.values = null;
		this.centered = false;
		this.scrollTick = 0;
		this.firstLoad = true;
    }

    /**
     * textWidth is the sum of the default font widths of the non-null lines. Without lines, parts
     * and offsets are dropped, so drawScrolling draws only the icon. The four Vectors are created
     * only when s splits into parts.
     */
    public final void setup(final Image icon, final int[] offsets, final String[] textLines, final String s, final int[] values,
            final int selectedIndex, final String[] extras, final boolean centered) {
        this.icon = icon;
        this.offsets = offsets;
        this.textLines = textLines;
        if (s != null) {
            this.parts = GuiUtil.splitString(s, "$#");
        } else {
            this.parts = null;
        }
        this.selectedIndex = selectedIndex;
        this.values = values;
        this.extras = extras;
        this.centered = centered;
        if (this.textLines != null) {
            this.textWidth = 0;
            for (int i = 0; i < this.textLines.length; ++i) {
                if (this.textLines[i] != null) {
                    this.textWidth += GameConfig.defaultFont.stringWidth(this.textLines[i]);
                }
            }
        } else {
            this.parts = null;
            this.offsets = null;
        }
        if (this.parts != null) {
            this.headers = new Vector<>();
            this.tags = new Vector<>();
            this.spans = new Vector<>();
            this.marks = new Vector<>();
        }
    }

    /**
     * Nothing changes unless parts exist and exactly five Vectors are given. The fifth Vector
     * holds decimal strings, and a non-numeric one makes parseInt throw.
     */
    public final void setVectors(final Vector[] array) {
        if (this.parts == null || array.length != 5) {
            return;
        }
        this.headers = array[0];
        this.tags = array[1];
        this.spans = array[2];
        this.marks = array[3];
        if (this.firstLoad) {
            this.firstLoad = false;
            this.values = null;
            this.values = new int[array[4].size()];
            for (int i = 0; i < array[4].size(); ++i) {
                this.values[i] = Integer.parseInt((String) array[4].elementAt(i));
            }
        }
    }

    /**
     * scrollTick advances only while n5 is above 20 and b is true; otherwise it resets to 0. With
     * no icon, textWidth 150 and a box width n3 of 100, the overflow is 50. Ticks 0 to 50 shift
     * the text left by the tick, ticks 51 to 69 hold it at -50, and tick 70 restarts at 0.
     */
    public final void drawScrolling(final Graphics g, final short n, final short n2, final short n3, final short n4, final int n5,
            final boolean b) {
        if (n5 <= 20) {
            this.scrollTick = 0;
        } else {
            ++this.scrollTick;
        }
        if (!b) {
            this.scrollTick = 0;
        }
        if (this.textLines != null && this.offsets != null) {
            int n6 = 0;
            if (this.icon != null) {
                if (b) {
                    if (this.textWidth > n3 - this.icon.getWidth()) {
                        // The icon is centred vertically in height n4. The clip then confines the
                        // scrolling text to the part of the box right of the icon, after a 1-pixel
                        // gap.
                        g.drawImage(this.icon, n, n2 + (n4 - this.icon.getHeight() >> 1), 0);
                        g.setClip(n + this.icon.getWidth() + 1, n2, n3 - this.icon.getWidth() - 1, n4);
                        if (this.scrollTick <= this.textWidth - n3 + this.icon.getWidth()) {
                            GuiUtil.drawMultiColorText(n + this.icon.getWidth() - this.scrollTick + 1, n2, this.textLines, this.offsets, g);
                            return;
                        }
                        if (this.scrollTick - (this.textWidth - n3 + this.icon.getWidth()) >= 20) {
                            this.scrollTick = 0;
                            GuiUtil.drawMultiColorText(n + this.icon.getWidth() - this.scrollTick + 1, n2, this.textLines, this.offsets, g);
                            return;
                        }
                        GuiUtil.drawMultiColorText(n + this.icon.getWidth() - (this.textWidth - n3 + this.icon.getWidth()) + 1, n2, this.textLines, this.offsets, g);
                        return;
                    } else {
                        if (this.centered) {
                            // Centring uses the width left after the icon and the gap. For n3 100,
                            // an icon 16 wide and textWidth 43, the offset is (100-16-43-1)>>1 =
                            // 20.
                            n6 = n3 - this.icon.getWidth() - this.textWidth - 1 >> 1;
                        }
                        g.drawImage(this.icon, n + n6, n2 + (n4 - this.icon.getHeight() >> 1), 0);
                        GuiUtil.drawMultiColorText(n + this.icon.getWidth() + n6 + 1, n2, this.textLines, this.offsets, g);
                        return;
                    }
                } else {
                    // When not selected, the text is centred only if it fits. Otherwise it starts
                    // right after the icon and runs past the box.
                    if (this.textWidth <= n3 - this.icon.getWidth() - 1 && this.centered) {
                        n6 = n3 - this.icon.getWidth() - this.textWidth - 1 >> 1;
                    }
                    g.drawImage(this.icon, n + n6, n2 + (n4 - this.icon.getHeight() >> 1), 0);
                    GuiUtil.drawMultiColorText(n + this.icon.getWidth() + n6 + 1, n2, this.textLines, this.offsets, g);
                    return;
                }
            } else if (b) {
                if (this.textWidth > n3) {
                    if (this.scrollTick <= this.textWidth - n3) {
                        GuiUtil.drawMultiColorText(n - this.scrollTick, n2, this.textLines, this.offsets, g);
                        return;
                    }
                    if (this.scrollTick - (this.textWidth - n3) >= 20) {
                        this.scrollTick = 0;
                        GuiUtil.drawMultiColorText(n - this.scrollTick, n2, this.textLines, this.offsets, g);
                        return;
                    }
                    GuiUtil.drawMultiColorText(n - (this.textWidth - n3), n2, this.textLines, this.offsets, g);
                    return;
                } else {
                    if (this.centered) {
                        n6 = n3 - this.textWidth >> 1;
                    }
                    GuiUtil.drawMultiColorText(n + n6, n2, this.textLines, this.offsets, g);
                    return;
                }
            } else {
                if (this.textWidth <= n3 && this.centered) {
                    n6 = n3 - this.textWidth >> 1;
                }
                GuiUtil.drawMultiColorText(n + n6, n2, this.textLines, this.offsets, g);
                return;
            }
        } else {
            // With no text, only the icon is drawn, centred horizontally when centered is set.
            if (this.icon != null) {
                if (this.centered) {
                    g.drawImage(this.icon, n + (n3 - this.icon.getWidth() >> 1), n2 + (n4 - this.icon.getHeight() >> 1), 0);
                } else {
                    g.drawImage(this.icon, n, n2 + (n4 - this.icon.getHeight() >> 1), 0);
                }
            }
        }
    }
}
