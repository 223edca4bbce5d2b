import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width, with coloured spans and links marked up in the text:
 *   <#|c=RRGGBB|a=ACTION|$ARG0$ARG1>span text</#>
 * c is the span's colour (hex) and a makes the span a link with that action id; the part after
 * '$' holds the link's arguments, separated by '$' (none after a lone '$'). Each part may be left
 * out. Text outside a span has the block's colour, and '\n' starts a new line.
 */
public final class DataSource {
    /** The text without its mark-up. */
    private String text;
    /** Pieces of one line and one style: int[] {start, end, colour, line, x, link (-1 none)}. */
    Vector glyphs = new Vector();
    /** For each link, the indices (Integer) in glyphs of its pieces, in order. */
    Vector[] lineGroups;
    /** For each link, short[] {0, action}. */
    Vector markers = new Vector();
    /** For each link, its arguments (String[], null when it has none). */
    Vector links = new Vector();
    private int lineCount;

    public DataSource(String source, int color, short wrapWidth) {
        StringBuffer plain = new StringBuffer();
        // int[] {start, end, colour, link} in the text without mark-up
        Vector spans = new Vector();
        int pos = 0;
        int length = source.length();
        while (pos < length) {
            int open = source.indexOf("<#", pos);
            int close = open == -1 ? -1 : source.indexOf('>', open);
            int end = close == -1 ? -1 : source.indexOf("</#>", close);
            if (end == -1) {
                open = length;
            }
            if (open > pos) {
                spans.addElement(new int[] {plain.length(), plain.length() + open - pos, color, -1});
                plain.append(source.substring(pos, open));
            }
            if (end == -1) {
                break;
            }
            int spanColor = color;
            int link = -1;
            String[] parts = GuiUtil.splitString(source.substring(open + 2, close), "|");
            String[] args = null;
            for (int i = 0; parts != null && i < parts.length; i++) {
                if (parts[i].startsWith("c=")) {
                    spanColor = Integer.parseInt(parts[i].substring(2), 16);
                } else if (parts[i].startsWith("a=")) {
                    link = links.size();
                    markers.addElement(new short[] {0, Short.parseShort(parts[i].substring(2))});
                } else if (parts[i].startsWith("$")) {
                    args = GuiUtil.splitString(parts[i].substring(1), "$");
                }
            }
            if (link != -1) {
                links.addElement(args);
            }
            spans.addElement(new int[] {plain.length(), plain.length() + end - close - 1, spanColor, link});
            plain.append(source.substring(close + 1, end));
            pos = end + 4;
        }
        this.text = plain.toString();

        // Wrap by character, as GuiUtil.wrapText does.
        Font font = GameConfig.defaultFont;
        int line = 0;
        int x = 0;
        for (int s = 0; s < spans.size(); s++) {
            int[] span = (int[]) spans.elementAt(s);
            int start = span[0];
            int startX = x;
            for (int i = span[0]; i < span[1]; i++) {
                char c = this.text.charAt(i);
                int w = c == '\n' ? 0 : font.charWidth(c);
                if (c == '\n' || x + w > wrapWidth && x > 0) {
                    this.addGlyph(start, i, span, line, startX);
                    ++line;
                    x = 0;
                    startX = 0;
                    start = c == '\n' ? i + 1 : i;
                }
                x += w;
            }
            this.addGlyph(start, span[1], span, line, startX);
        }
        this.lineCount = line + 1;

        this.lineGroups = new Vector[this.links.size()];
        for (int i = 0; i < this.lineGroups.length; i++) {
            this.lineGroups[i] = new Vector();
        }
        for (int i = 0; i < this.glyphs.size(); i++) {
            int[] glyph = (int[]) this.glyphs.elementAt(i);
            if (glyph[5] != -1) {
                this.lineGroups[glyph[5]].addElement(new Integer(i));
            }
        }
    }

    private void addGlyph(int start, int end, int[] span, int line, int x) {
        if (end > start) {
            this.glyphs.addElement(new int[] {start, end, span[2], line, x, span[3]});
        }
    }

    public final int getLineCount() {
        return this.lineCount;
    }

    /**
     * Draws lines firstLine to lastLine (both included) from (x, y) down. Links are underlined;
     * the link numbered selectedLink (-1 none) is drawn on a highlight.
     */
    public final void paintText(int x, int y, int firstLine, int lastLine, Graphics g, int selectedLink) {
        if (lastLine > this.lineCount - 1) {
            lastLine = this.lineCount - 1;
        }
        for (int i = 0; i < this.glyphs.size(); i++) {
            int[] glyph = (int[]) this.glyphs.elementAt(i);
            if (glyph[3] < firstLine || glyph[3] > lastLine) {
                continue;
            }
            String s = this.text.substring(glyph[0], glyph[1]);
            int px = x + glyph[4];
            int py = y + (glyph[3] - firstLine) * GameConfig.lineHeight;
            int w = glyph[5] == -1 ? 0 : GameConfig.defaultFont.stringWidth(s);
            if (glyph[5] != -1 && glyph[5] == selectedLink) {
                g.setColor(7753216);
                g.fillRect(px, py, w, GameConfig.lineHeight);
            }
            GuiUtil.drawTextWithShadow(s, px, py, Graphics.TOP | Graphics.LEFT, -1, glyph[2], g);
            if (glyph[5] != -1) {
                g.setColor(glyph[2]);
                g.drawLine(px, py + GameConfig.lineHeight - 1, px + w, py + GameConfig.lineHeight - 1);
            }
        }
    }
}
