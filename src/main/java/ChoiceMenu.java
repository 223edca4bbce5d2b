/*
 * Shows a numbered list of options in a centred panel, below a few wrapped header lines, and
 * reports the chosen option over the owner's connection. The constructor sizes the panel from the
 * option and header row counts. paint recomputes the scroll window around the selection and draws
 * it, and handleKey reads that window, so digit keys act on the rows last painted. Confirm and
 * cancel keys check bit flags to decide whether to clear the owner's waiting flag and whether to
 * send a packet with a result byte, the selected index and the payload.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu {
    String title;
    String footer;
    private String[] options = null;
    private GameController owner;
    private int panelX = 30;
    private int visibleRows;
    private int selected = 0;
    private int count;
    private int labelRows = 0;
    private int panelHeight;
    private int scrollTop;
    private int scrollEnd;
    /**
     * Extra bytes added after the selection in each sent packet; its length is read on every send,
     * so it must be set before a confirm or cancel can send.
     */
    byte[] payload;
    private String[] labels;
    /**
     * Bits 0, 2 and 4 steer the confirm keys (switch owner to MODE_BUSY, send, clear waiting);
     * bits 1, 3 and 5 steer the cancel key the same way.
     */
    byte flags = 0;
    int targetId = 0;
    int gap;
    int extraPad;

    public ChoiceMenu(String optsStr, GameController owner, String[] options) {
        this.title = TextTable.getText((byte) 0, 0);
        this.footer = TextTable.getText((byte) 0, 1);
        this.owner = owner;
        this.options = options;
        this.count = options.length;
        this.labels = GuiUtil.wrapText(optsStr, 106, GameRes.defaultFont);
        this.labelRows = this.labels.length;
        // GameRes.panelHeight counts rows here, so the options get whatever rows the header lines
        // leave.
        this.visibleRows = GameRes.panelHeight - this.labelRows;
        // Example: with 8 panel rows, 2 header lines and 10 options, 12 >= 8 caps the height at 8
        // lines; with 3 options the height is 5 lines.
        if (this.count + this.labelRows >= GameRes.panelHeight) {
            this.panelHeight = GameRes.panelHeight * GameRes.lineHeight;
        } else {
            this.panelHeight = (this.count + this.labelRows) * GameRes.lineHeight;

        }
    }

    public final void handleKey(int keyCode) {
        if (keyCode >= '1' && keyCode <= '9') {
            // A digit picks a row of the painted window, not of the whole list: with scrollTop 2,
            // key '3' gives index 2 and selects option 4, then falls through as a confirm.
            int selIdx = keyCode - '1';
            if (selIdx < count && selIdx < visibleRows) {
                selected = scrollTop + selIdx;
                keyCode = -5;
            }
        }
        // Up and down step one option and wrap around at either end.
        if (keyCode == -1) {
            if (selected > 0) {
                selected--;
                return;
            }
            selected = count - 1;
            return;
        }
        if (keyCode == -2) {
            if (selected < count - 1) {
                selected++;
                return;
            }
            selected = 0;
            return;
        }
        // Confirm does nothing without a title, and cancel does nothing without a footer.
        if (keyCode == -6 || keyCode == -5) {
            if (title != null) {
                if ((flags >> 4 & 1) == 1) {
                    owner.waiting = false;
                    owner.delay++;
                }
                if ((flags >> 2 & 1) == 1 && sendSelection(true, (flags & 1) == 1)) {
                    return;
                }
            }
        } else if (keyCode == -7 && footer != null) {
            if ((flags >> 5 & 1) == 1) {
                owner.waiting = false;
                owner.delay++;
            }
            if ((flags >> 3 & 1) == 1 && sendSelection(false, (flags >> 1 & 1) == 1)) {
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        // Keeps the selection on the last visible row once it passes the window: with 4 visible
        // rows and selection 6, rows 3 to 6 are shown.
        if (count > visibleRows) {
            if (selected + 1 > visibleRows) {
                scrollTop = (byte) (selected + 1 - visibleRows);
                scrollEnd = (byte) (scrollTop + visibleRows);
            } else {
                scrollTop = 0;
                scrollEnd = visibleRows;
            }
        } else {
            scrollTop = 0;
            scrollEnd = count;
        }
        // Centres the panel on a 208-pixel-high screen; the box is 10 pixels taller to leave a
        // 5-pixel margin.
        int panelY = (208 - panelHeight) / 2;
        GuiUtil.drawPanelBox(panelX, panelY, 116, panelHeight + 10, 1184274, g);
        for (int li = 0; li < labels.length; li++) {
            GuiUtil.drawTextWithShadow(labels[li],
                    panelX + 5, panelY + 5 + li * GameRes.lineHeight,
                    GameRes.anchorTop, 0, 16762624, g);
        }
        // Options start below the header lines and are numbered from 1 within the window, matching
        // the digit keys.
        for (int i = scrollTop; i < scrollEnd; i++) {
            if (selected == i) {
                g.setColor(7753216);
                g.fillRect(panelX + 5,
                        panelY + 5 + (i - scrollTop + labelRows) * GameRes.lineHeight,
                        106,
                        GameRes.lineHeight);
                GuiUtil.drawTextWithShadow(new StringBuffer(String.valueOf(i - scrollTop + 1)).append(".").append(options[i]).toString(),
                        panelX + 5,
                        panelY + 5 + (i - scrollTop + labelRows) * GameRes.lineHeight,
                        GameRes.anchorTop, 0, 16375552, g);
            } else {
                GuiUtil.drawTextWithShadow(new StringBuffer(String.valueOf(i - scrollTop + 1)).append(".").append(options[i]).toString(),
                        panelX + 5,
                        panelY + 5 + (i - scrollTop + labelRows) * GameRes.lineHeight,
                        GameRes.anchorTop, 0, 16777215, g);
            }
        }
        GuiUtil.drawBottomBar(title, footer, g);
    }

    /**
     * Packet layout: 1 for confirm or 0 for cancel, the selected index, the payload length, then
     * the payload bytes. The writer is rewound first so no earlier packet is left in it, and the
     * result is whatever the connection's send reports.
     */
    private boolean sendSelection(boolean ok, boolean pauseGame) {
        if (pauseGame) {
            owner.applyMode(GameController.MODE_BUSY);
        }
        owner.writer.rewind();
        if (ok) {
            owner.writer.writeByte((byte) 1);
        } else {
            owner.writer.writeByte((byte) 0);
        }
        owner.writer.writeByte((byte) selected);
        owner.writer.writeByte((byte) payload.length);
        for (byte i = 0; i < payload.length; i++) {
            owner.writer.writeByte(payload[i]);
        }
        return owner.connection.send(targetId, owner.writer.toByteArray());
    }
}
