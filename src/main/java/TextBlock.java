/*
 * Lays out a message shown after a style-dependent prefix from ColorTable.rankNames, and paints it
 * with underlined keyword links. allocate sizes the keyword, link, type and end arrays, which must
 * be filled before layout runs. layout wraps the prefixed text to 166 pixels in the default font,
 * finds each keyword's character range in that text, and maps the range onto the wrapped lines.
 * For each line a keyword covers, it records one segment: the text, an x/y offset and {type,
 * keyword index, line}. paint draws the visible lines, then redraws each visible segment in its
 * tint with a yellow underline.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Wraps a message after its style prefix and lays out its underlined keyword links.
public final class TextBlock {

    /**
     * A size of 0 or less clears the link arrays, so layout and paint then skip keywords entirely.
     */
    public final void allocate(int i) {
        if (i <= 0) {
            keywords = null;
            links = null;
            linkTypes = null;
            linkEnds = null;
        } else {
            keywords = new String[i];
            links = new Skill[i];
            linkTypes = new byte[i];
            linkEnds = new int[i];
        }
    }

    public final void layout(String s) {
        // wrappedText keeps the raw message, while s1 has the replacements applied. All ranges
        // below are indexes into s1.
        StringBuffer stringBuffer = new StringBuffer(String.valueOf(ColorTable.rankNames[styleIndex]));
        wrappedText = stringBuffer.append(s).toString();
        String s1 = new StringBuffer(String.valueOf(ColorTable.rankNames[styleIndex])).append(GuiUtil.applyReplacements(s)).toString();
        lines = GuiUtil.mergeEqualsTokens(GuiUtil.wrapText(s1, 166, GameConfig.defaultFont));
        if (keywords != null) {
            int i = keywords.length;
            Hashtable hashtable = new Hashtable();
            // first and last character index of each keyword in s1
            int ranges[][] = new int[i][2];
            for (int j = 0; j < i; j++) {
                // Example for s1 = "P: ab ab" with two "ab" keywords: the first is found at 3,
                // gets range 3..4 and stores "5". The second search starts at 5 and finds 6..7.
                if (hashtable.containsKey(keywords[j])) {
                    // repeated keyword: search after its previous occurrence
                    int k = Integer.parseInt((String) hashtable.get(keywords[j]));
                    ranges[j][0] = s1.indexOf(keywords[j], k);
                    ranges[j][1] = (ranges[j][0] + keywords[j].length()) - 1;
                    if (ranges[j][0] != -1) {
                        hashtable.get(keywords[j]);
                        hashtable.put(keywords[j], String.valueOf(ranges[j][1] + 1));
                    }
                } else {
                    // A keyword that is not found gets start -1 and is skipped when segments are
                    // built.
                    ranges[j][0] = s1.indexOf(keywords[j]);
                    ranges[j][1] = (ranges[j][0] + keywords[j].length()) - 1;
                    if (ranges[j][0] != -1) {
                        hashtable.put(keywords[j], String.valueOf(ranges[j][1] + 1));
                    }
                }
            }

            int l = lines.length;
            // first and last character index of each wrapped line in s1
            short lineRanges[][] = new short[l][2];
            // Line offsets are cumulative line lengths; for example, lines "abc" and "de" give
            // 0..2 and 3..4. They match s1 only as far as the joined lines reproduce s1 character
            // for character.
            for (int i1 = 0; i1 < l; i1++) {
                if (i1 == 0) {
                    lineRanges[i1][0] = 0;
                    lineRanges[i1][1] = (short) (lines[i1].length() - 1);
                } else {
                    lineRanges[i1][0] = (short) (lineRanges[i1 - 1][1] + 1);
                    lineRanges[i1][1] = (short) (lineRanges[i1][0] + lines[i1].length() - 1);
                }
            }

            for (int i2 = 0; i2 < i; i2++) {
                if (ranges[i2][0] == -1) {
                    continue;
                }
                // The start and end lines come from GuiUtil.findRangeIndex over lineRanges. The
                // column is the start's offset within its own line.
                short startLine = GuiUtil.findRangeIndex(lineRanges, (short) ranges[i2][0]);
                short startColumn = (short) (ranges[i2][0] - lineRanges[startLine][0]);
                short endLine = GuiUtil.findRangeIndex(lineRanges, (short) ranges[i2][1]);
                if (startLine != endLine) {
                    // keyword wraps over several lines: one segment per line
                    int span = endLine - startLine;
                    for (int part = 0; part <= span; part++) {
                        if (part == 0) {
                            segmentTexts.addElement(s1.substring(ranges[i2][0], lineRanges[startLine][1] + 1));
                            short x = 0;
                            short y = 0;
                            // At column 0 nothing precedes the keyword, so no width needs to be
                            // measured.
                            if (startColumn == 0) {
                                x = 0;
                                y = (short) (startLine * GameConfig.lineHeight);
                            } else {
                                // The x offset is the pixel width of the line's text before the
                                // keyword.
                                String s3 = s1.substring(lineRanges[startLine][0], ranges[i2][0]);
                                x = (short) GameConfig.defaultFont.stringWidth(s3);
                                y = (short) (startLine * GameConfig.lineHeight);
                            }
                            segmentPositions.addElement(new short[]{
                                x, y
                            });
                            segmentInfo.addElement(new byte[]{
                                linkTypes[i2], (byte) i2, (byte) startLine
                            });
                            continue;
                        }
                        if (part == span) {
                            segmentTexts.addElement(s1.substring(lineRanges[endLine][0], ranges[i2][1] + 1));
                            short x = 0;
                            short y = 0;
                            x = 0;
                            y = (short) (endLine * GameConfig.lineHeight);
                            segmentPositions.addElement(new short[]{
                                x, y
                            });
                            segmentInfo.addElement(new byte[]{
                                linkTypes[i2], (byte) i2, (byte) endLine
                            });
                        } else {
                            segmentTexts.addElement(s1.substring(lineRanges[startLine + part][0], lineRanges[startLine + part][1] + 1));
                            short x = 0;
                            short y = 0;
                            x = 0;
                            y = (short) ((startLine + part) * GameConfig.lineHeight);
                            segmentPositions.addElement(new short[]{
                                x, y
                            });
                            segmentInfo.addElement(new byte[]{
                                linkTypes[i2], (byte) i2, (byte) (startLine + part)
                            });
                        }
                    }

                } else {
                    // The keyword fits on one line, so its own text is the segment.
                    segmentTexts.addElement(keywords[i2]);
                    short x = 0;
                    short y = 0;
                    if (startColumn == 0) {
                        x = 0;
                        y = (short) (startLine * GameConfig.lineHeight);
                    } else {
                        String s2 = s1.substring(lineRanges[startLine][0], ranges[i2][0]);
                        x = (short) GameConfig.defaultFont.stringWidth(s2);
                        y = (short) (startLine * GameConfig.lineHeight);
                    }
                    segmentPositions.addElement(new short[]{
                        x, y
                    });
                    // The keyword index and line are stored as bytes, so both must stay within the
                    // byte range.
                    segmentInfo.addElement(new byte[]{
                        linkTypes[i2], (byte) i2, (byte) startLine
                    });
                }
            }

        }
        lineCount = (byte) lines.length;
    }

    /**
     * j is the top y, k the first line to draw and l one past the last. Segments use the same line
     * window.
     */
    public final void paint(int i, int j, Graphics graphics, int k, int l) {
        frameCount++;
        // A color of -1 means no fixed color: magenta when highlighted, otherwise the style's
        // palette entry.
        if (color == -1) {
            if (highlighted) {
                graphics.setColor(0xff00ff);
            } else {
                graphics.setColor(GameConfig.palette[styleIndex]);
            }
        } else {
            graphics.setColor(color);
        }
        GuiUtil.drawLines(graphics, lines, 5, j, k, l);
        if (k == 0) {
            GuiUtil.drawTextWithShadow(ColorTable.rankNames[styleIndex], 5, j, GameConfig.anchorTop, -1, GameConfig.palette[styleIndex], graphics);
        }
        if (keywords == null) {
            return;
        }
        int firstLine = k;
        int endLine = l;
        Graphics g = graphics;
        int baseY = j;
        int baseX = 5;
        for (int i2 = 0; i2 < segmentTexts.size(); i2++) {
            byte info[] = (byte[]) segmentInfo.elementAt(i2);
            // only segments on the visible lines are drawn
            if (info[2] >= firstLine && info[2] < endLine) {
                int x = (((short[]) segmentPositions.elementAt(i2))[0] + baseX);
                int y = ((((short[]) segmentPositions.elementAt(i2))[1] + baseY) - (firstLine * GameConfig.lineHeight));
                String s = (String) segmentTexts.elementAt(i2);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                GuiUtil.drawTextWithShadow(s, x, y, 20, -1, ColorTable.tintColors[info[0]], g);
                g.setColor(0xffff00);
                // The underline sits one line height below the segment top and is as wide as the
                // segment text in the default font.
                g.drawLine(x, y + GameConfig.lineHeight, x + GameConfig.defaultFont.stringWidth(s), y + GameConfig.lineHeight);
            }
        }

    }
    /**
     * -1 leaves the choice between the highlight and the style palette to paint.
     */
    int color = -1;
    public static long lastTick = 0L;
    public static byte defaultAlign = 0;
    boolean highlighted = false;
    byte styleIndex;
    String text = "";
    byte padding = 3;
    int scrollOffset = 0;
    String wrappedText = null;
    String lines[] = null;
    String keywords[] = null;
    Skill links[] = null;
    byte linkTypes[] = null;
    int linkStarts[] = null;
    int linkEnds[] = null;
    private Vector segmentPositions; // x/y offset of each link segment
    private Vector segmentTexts; // text of each link segment
    private Vector segmentInfo; // {link type, keyword index, line} of each link segment
    private int frameCount = 0;
    byte maxLines = 0;
    byte lineCount = 0; // number of lines

    public TextBlock() {
        segmentPositions = new Vector();
        segmentTexts = new Vector();
        segmentInfo = new Vector();
        frameCount = 0;
    }
}
