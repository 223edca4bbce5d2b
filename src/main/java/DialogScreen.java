/*
 * Builds a table dialog from a byte stream and lets the player pick a row. For rows that carry
 * sub-options, the player then picks from a pop-up menu, and the choice is sent back over the
 * owner's connection. load must run before handleKey or paint, because it fills the per-row arrays
 * that both index by the table's selected row. handleKey has two modes: 0 drives the table, and 1
 * drives the pop-up menu opened for one row, whose index is kept in choiceContext. Per-row and
 * per-sub-option flag bytes decide whether a key clears the owner's flag, sends a reply and
 * switches to MODE_SEND.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
    SceneManager loader = new SceneManager();
    private byte mode = 0;
    boolean paging;
    byte pageIndex;
    byte pageTotal;
    byte optionCount;
    String title;
    String okLabel;
    String cancelLabel;
    /**
     * One flag byte per row: bits 4, 2 and 0 steer the confirm keys (clear owner flag, send,
     * switch to MODE_SEND), and bits 5, 3 and 1 steer the cancel key.
     */
    byte[] flags;
    /**
     * Sub-option texts per row, parallel to childIds and nodeTypes; null for a row without
     * sub-options.
     */
    String[][] txtContents;
    private int choiceContext = 0;
    byte[][] nodeTypes;
    int[][] childIds;
    private String softLeft;
    private String softRight;
    private Menu menu;
    int[] recId;
    private GameProtocol owner;
    Hashtable images;
    short[] crtTexId;
    int targetId;
    /**
     * Extra bytes added to each choice packet; its length is read, so it must be set before a
     * send.
     */
    byte[] argBytes;
    int cursorStep;
    int rowIndex;

    public DialogScreen(GameProtocol owner) {
        this.okLabel = Strings.get((byte) 0, 0);
        this.cancelLabel = Strings.get((byte) 0, 1);
        this.flags = null;
        this.txtContents = null;
        this.nodeTypes = null;
        this.childIds = null;
        this.softLeft = Strings.get((byte) 0, 0);
        this.softRight = Strings.get((byte) 0, 1);
        this.menu = null;
        this.recId = null;
        this.targetId = 0;
        this.images = new Hashtable();
        this.crtTexId = null;
        this.owner = owner;
    }

    /**
     * Fields are read in a fixed order that must match the sender. The order is: title, column
     * count and headers, two layout ints, paging state, soft key labels, target id, then each row
     * with its cells, ids, flags, centre text and sub-options, and last the optional icon ids.
     */
    public final void load(ByteStream src) {
        this.title = src.readString();
        byte colNr;

        optionCount = src.readByte();
        String[] bar = new String[optionCount];

        for (byte bc = 0; bc < optionCount; ++bc) {
            bar[bc] = src.readString();
        }

        int colX = src.readInt();
        int rowX = src.readInt();
        this.paging = src.readBoolean();
        pageIndex = src.readByte();
        this.pageTotal = src.readByte();
        String _ok = src.readString();
        // An empty label becomes null, which leaves that soft key blank and makes it do nothing on
        // rows without sub-options.
        okLabel = _ok.equals("") ? null : _ok;
        String _cancel = src.readString();
        cancelLabel = _cancel.equals("") ? null : _cancel;
        this.targetId = src.readShort();
        byte rowNr = src.readByte();
        String[][] txt = new String[rowNr][optionCount];
        this.flags = new byte[rowNr];
        int[][] recIds = new int[rowNr][1];
        this.recId = new int[rowNr];
        this.txtContents = new String[rowNr][];
        this.childIds = new int[rowNr][];
        this.nodeTypes = new byte[rowNr][];
        String[] centerTxt = new String[rowNr];

        byte off;
        for (off = 0; off < rowNr; ++off) {
            for (byte i = 0; i < optionCount; ++i) {
                txt[off][i] = src.readString();
            }

            this.recId[off] = src.readInt();
            this.flags[off] = src.readByte();
            recIds[off][0] = src.readInt();
            centerTxt[off] = src.readString();
            byte isReq;
            // A zero or negative sub-option count leaves the row's arrays null, so its keys act on
            // the row directly instead of opening a menu.
            if ((isReq = src.readByte()) > 0) {
                this.txtContents[off] = new String[isReq];
                this.childIds[off] = new int[isReq];
                this.nodeTypes[off] = new byte[isReq];

                for (int c = 0; c < isReq; ++c) {
                    this.txtContents[off][c] = src.readString();
                    this.childIds[off][c] = src.readInt();
                    this.nodeTypes[off][c] = src.readByte();
                }
            } else {
                this.txtContents[off] = null;
                this.childIds[off] = null;
                this.nodeTypes[off] = null;
            }
        }

        boolean hasImage;
        if (hasImage = src.readBoolean()) {
            this.crtTexId = new short[rowNr];

            for (colNr = 0; colNr < rowNr; ++colNr) {
                this.crtTexId[colNr] = src.readShort();
                // An icon id of -1 marks a row without an icon.
                if (this.crtTexId[colNr] != -1) {
                    // An icon id is its pack's id times 1000 plus its place in the pack.
                    ImageSequenceLoader pack = (ImageSequenceLoader) RecordCache.getEntry(RecordCache.TYPE_PGG, String.valueOf(this.crtTexId[colNr] / 1000), false);
                    if (pack != null) {
                        // Images are merged into the shared table under the icon id as a string,
                        // which the row setup below looks up.
                        this.images = pack.loadImages(new short[]{this.crtTexId[colNr]}, this.images);
                    }
                }
            }
        }

        // The layout file is chosen by column count; for example, 3 columns load
        // /data/ui/commList3.bin.
        this.loader.loadFromResource(new StringBuffer("/data/ui/commList").append(this.optionCount).append(".bin").toString());
        this.loader.cursorMode = 2;
        TableView t;
        (t = (TableView) this.loader.getElement(this.loader.activeId)).setColumnTitles(bar, colX, rowX);
        t.clearRows();
        this.loader.activate((byte) 0);

        for (colNr = 0; colNr < txt.length; ++colNr) {
            ScrollingLabel[] rowArr = new ScrollingLabel[optionCount];

            for (int c = 0; c < this.optionCount; ++c) {
                rowArr[c] = new ScrollingLabel();
                // Only the first cell of each row gets the icon and the centre text; the other
                // cells carry plain text.
                if (c == 0) {
                    rowArr[c].setup((Image) (hasImage ? this.images.get(String.valueOf(this.crtTexId[colNr])) : null), recIds[colNr], new String[]{txt[colNr][c]}, centerTxt[colNr].equals("") ? null : centerTxt[colNr], null, 65280, null, false);
                } else {
                    rowArr[c].setup(null, recIds[colNr], new String[]{txt[colNr][c]}, null, null, -1, null, false);
                }
            }

            t.addRow(rowArr);
        }

        // The table took the focus while it was empty: with its rows, the first is chosen.
        t.setFocused(true);
        this.loader.updateScroll(t.scrollY);
    }

    /**
     * The key goes to the table first, so the row read back already reflects any move this key
     * made.
     */
    public final void handleKey(int k) {
        if (this.mode == 0) {
            this.loader.handleKey(k);
            TableView table = (TableView) this.loader.getElement((byte) 0);
            short row = table.selectedIndex;
            byte rowFlags;
            // On a row with sub-options, either soft key opens the menu on that row's texts
            // instead of replying.
            if (k != -6 && k != -5) {
                if (k == -7) {
                    if (this.txtContents[row] == null) {
                        if (this.cancelLabel != null) {
                            if (((rowFlags = this.flags[row]) >> 5 & 1) == 1) {
                                this.owner.flagS = false;
                            }

                            if ((rowFlags >> 3 & 1) == 1) {
                                // A reply on a row itself carries child id -1 to show that no
                                // sub-option was chosen.
                                this.sendChoice(false, (rowFlags >> 1 & 1) == 1, this.recId[row], -1);
                            }
                        }
                    } else {
                        this.mode = 1;
                        this.choiceContext = row;
                        this.menu = new Menu(this.txtContents[row]);
                    }
                }
            } else if (this.txtContents[row] == null) {
                if (this.okLabel != null) {
                    if (((rowFlags = this.flags[row]) >> 4 & 1) == 1) {
                        this.owner.flagS = false;
                    }

                    if ((rowFlags >> 2 & 1) == 1) {
                        this.sendChoice(true, (rowFlags & 1) == 1, this.recId[row], -1);
                    }
                }
            } else {
                this.mode = 1;
                this.choiceContext = row;
                this.menu = new Menu(this.txtContents[row]);
            }

            // Paging keys work alongside row handling. One asks for the previous page with code 2
            // while pageIndex is above 0; the other asks for the next page with code 3 while
            // pageIndex is below pageTotal.
            if (this.paging) {
                if (k == -3) {
                    if (this.pageIndex > 0) {
                        this.sendSimple(true);
                    }
                } else if (k == -4 && this.pageIndex < this.pageTotal) {
                    this.sendSimple(false);
                }
            }
        } else if (this.mode == 1) {
            this.menu.handleKey(k);
            byte choice;
            // takeResult gives -1 while nothing is chosen and -2 when the menu is backed out of,
            // which returns to the table.
            if ((choice = this.menu.takeResult()) != -1) {
                if (choice == -2) {
                    this.mode = 0;
                } else {
                    byte nodeFlags;
                    // Sub-option flags use bit 4 to clear the owner flag, bit 2 to send and bit 1
                    // to switch to MODE_SEND. The reply carries 0 as its first byte, the row's
                    // record id and the chosen child id.
                    if (((nodeFlags = this.nodeTypes[this.choiceContext][choice]) >> 4 & 1) == 1) {
                        this.owner.flagS = false;
                    }

                    if ((nodeFlags >> 2 & 1) == 1) {
                        this.sendChoice(false, (nodeFlags >> 1 & 1) == 1, this.recId[this.choiceContext], this.childIds[this.choiceContext][choice]);
                    }
                }
            }

            if (this.menu != null) {
                // Clearing after every key means each menu result is acted on only once.
                this.menu.clearResult();
            }
        }

    }

    public final void paint(Graphics g) {
        GuiUtil.drawTopPanel(this.title, g);
        if (this.mode == 0) {
            this.loader.paint(g);
            GuiUtil.drawBottomBar(this.okLabel, this.cancelLabel, g);
        } else if (this.mode == 1) {
            // In menu mode the table stays drawn beneath the menu, and the fixed soft labels
            // replace the server's labels, which may be null.
            this.loader.paint(g);
            this.menu.paint(g);
            GuiUtil.drawBottomBar(this.softLeft, this.softRight, g);
        }

    }

    /**
     * Packet layout: 1 or 0 for accepted, the record id, the child id, the argument count and the
     * argument bytes, written after rewinding the writer. Returns what the connection's send
     * reports.
     */
    private boolean sendChoice(boolean accepted, boolean pauseGame, int recordId, int childId) {
        if (pauseGame) {
            this.owner.setState(GameProtocol.MODE_SEND);
        }

        this.owner.writer.rewind();
        if (accepted) {
            this.owner.writer.write((byte) 1);
        } else {
            this.owner.writer.write((byte) 0);
        }

        this.owner.writer.write(recordId);
        this.owner.writer.write(childId);
        this.owner.writer.write((byte) this.argBytes.length);

        for (byte i = 0; i < this.argBytes.length; ++i) {
            this.owner.writer.write(this.argBytes[i]);
        }

        return this.owner.connection.send(this.targetId, this.owner.writer.toByteArray());
    }

    /**
     * Paging request: switches to MODE_SEND and clears the owner flag, then sends a one-byte
     * packet holding 2 or 3.
     */
    private boolean sendSimple(boolean firstPage) {
        this.owner.setState(GameProtocol.MODE_SEND);
        this.owner.flagS = false;
        this.owner.writer.rewind();
        if (firstPage) {
            this.owner.writer.write((byte) 2);
        } else {
            this.owner.writer.write((byte) 3);
        }

        return this.owner.connection.send(this.targetId, this.owner.writer.toByteArray());
    }
}
