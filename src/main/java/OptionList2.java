/*
 * Draws a three-column list of MessageRow items with a hint line near the bottom. Each row has a
 * check box, filled when the owner's enabled flag for that row on the current page is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class OptionList2 {
    public byte selected;
    final GameScreen owner;
    Vector items;
    private int rowX;
    private int rowY;
    private String[] labels;
    private int[] labelX;

    OptionList2(GameScreen owner) {
        this.owner = owner;
        this.items = new Vector();
        this.selected = 0;
        this.rowX = 22;
        // Headers are drawn at y 33, and rows start one line below them.
        this.rowY = 30 + GameConfig.lineHeight + 3;
        this.labels = new String[]{Strings.get((byte) 1, 745), Strings.get((byte) 1, 746), Strings.get((byte) 1, 747)};
        this.labelX = new int[]{6, 46, 116};
    }

    public final void paint(Graphics g) {
        OptionList2 self = this;
        GameScreen.getGraphics(self.owner).setColor(16762624);

        int i;
        for (i = 0; i < 3; ++i) {
            GameScreen.getGraphics(self.owner).drawString(self.labels[i], self.labelX[i], self.rowY - GameConfig.lineHeight, 0);
        }

        for (i = 0; i < this.items.size(); ++i) {
            if (this.selected == i) {
                this.getItem(i).paint(g, this.rowX, this.rowY + i * GameConfig.lineHeight, true);
            } else {
                this.getItem(i).paint(g, this.rowX, this.rowY + i * GameConfig.lineHeight, false);
            }

            // The check box sits 14 pixels left of the row.
            int row = i;
            OptionList2 self1 = this;
            int x = this.rowX;
            int y = this.rowY + row * GameConfig.lineHeight;
            GameScreen.getGraphics(self1.owner).setColor(16762624);
            GameScreen.getGraphics(self1.owner).drawRect(x - 14, y + 4, 10, 10);
            // Flags are indexed across pages: on page 1, with getEq returning 5, row 2 reads flag
            // 7.
            if (GameScreen.getEnabledFlags(self1.owner)[self1.owner.pageIndex * GameScreen.getEq(self1.owner) + row]) {
                GameScreen.getGraphics(self1.owner).fillRect(x - 12, y + 6, 7, 7);
            }
        }

        GameScreen.showMessageAt(owner, Strings.get((byte) 1, 748), 0, 208 - GameConfig.lineHeight - 36);
    }

    public final MessageRow getItem(int pos) {
        return (MessageRow) this.items.elementAt(pos);
    }
}
