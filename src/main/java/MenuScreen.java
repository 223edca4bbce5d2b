/*
 * Forms a tree of menu nodes loaded from a ByteStream, where each node shows a selectable list
 * (mode 0 or 1) or paged text (mode 2). The static current field points at the node that receives
 * keys and paints. Calls go load, then enter, then onKey and paint. openChild moves current to a
 * child node or passes the item id to the game. goBack moves up to the parent or, at the root,
 * switches the canvas to state 11 and releases the whole tree.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    private byte depth;
    private byte mode;
    private byte cursor;
    private int[] ids;
    private String[] labels;
    private MenuScreen parent;
    private MenuScreen[] children;
    private Menu listMenu;
    private GameCanvas2 renderer;
    private static MenuScreen current;
    private TextLayout textBox;
    private byte pageStep;
    private byte pageIndex;

    /**
     * The root has depth 1 and each child is one deeper than its parent.
     */
    public MenuScreen(MenuScreen screen, GameCanvas2 canvas) {
        this.listMenu = null;
        this.pageStep = 0;
        this.pageIndex = 0;
        this.renderer = canvas;
        this.parent = screen;
        this.cursor = 0;

        this.depth = (byte)(screen == null ? 1 : (screen.depth + 1));
    }

    /**
     * The leading int is read and discarded. A signed count byte follows, then that many pairs of
     * an int id and a string label. children starts with all entries null and is filled through
     * setChild.
     */
    public final void load(ByteStream ds) {
        ds.readInt();
        this.mode = ds.readByte();


        byte count = ds.readByte();

        this.ids = new int[count];
        this.labels = new String[count];
        this.children = new MenuScreen[count];

        for (int i = 0; i < count; i++) {
            this.ids[i] = ds.readInt();
            this.labels[i] = ds.readString();
        }
    }

    public final void enter() {
        switch (this.mode) {
            case 0: {
                this.listMenu = new Menu(this.labels);
                break;
            }
            case 2: {
                String text = "";
                for (int count = this.labels.length, i = 0; i < count; i++) {
                    text = text + this.labels[i];
                }
                // 16777215 is 0xFFFFFF, drawn in a box 166 wide.
                this.textBox = new TextLayout(text, 16777215, (short)166);
                // Lines per page. With a lineHeight of 13 this is 103/13 = 7. A lineHeight above
                // 103 gives 0, and then the divisions in paint throw.
                this.pageStep = (byte)(103 / GameConfig.lineHeight);
                this.pageIndex = 0;
                break;
            }
        }

        // Only the root switches the canvas into state 124.
        if (this.depth == 1) {
            this.renderer.changeState((byte)124, true);
        }
    }

    public static MenuScreen getCurrent() {
        return MenuScreen.current;
    }

    public static void setCurrent(MenuScreen screen) {
        MenuScreen.current = screen;
    }

    /**
     * Attaches the screen under the item at the cursor, so the cursor must already point there.
     */
    public final void setChild(MenuScreen screen) {
        this.children[this.cursor] = screen;
    }

    /**
     * Releases the children depth-first and clears current.
     */
    private void release() {
        if (this.children != null) {
            for (int i = 0, count = this.children.length; i < count; i++) {
                if (this.children[i] != null) {
                    this.children[i].release();
                }
                this.children[i] = null;
            }
            this.children = null;
        }
        this.parent = null;
        this.labels = null;
        this.ids = null;
        MenuScreen.current = null;
        this.listMenu = null;
    }

    // key codes: -1/-2 up/down, -5 fire, -6/-7 soft keys
    public final void onKey(int keyCode) {
        switch (this.mode) {
            case 0: {
                this.listMenu.handleKey(keyCode);
                byte selection = this.listMenu.takeResult();
                this.listMenu.clearResult();

                if (selection != -1) {
                    if (selection == -2) {
                        this.goBack();

                        return;
                    }

                    this.cursor = selection;
                    this.openChild();

                    return;
                }
                break;
            }

            case 1: {
                this.cursor = GuiUtil.cycleIndex(this.cursor, (byte)(this.labels.length - 1), keyCode);
                if (keyCode == -6 || keyCode == -5) {
                    this.openChild();
                    return;
                }

                if (keyCode == -7) {
                    this.goBack();
                    return;
                }
                break;
            }

            case 2: {
                if (keyCode == -1) {
                    // pageIndex moves only in steps of pageStep from 0. With 7 lines per page and
                    // 30 lines, it takes the values 0, 7, 14, 21 and 28, and stops there because
                    // 35 is not below 30.
                    if (this.pageIndex > 0) {
                        this.pageIndex = (byte)(this.pageIndex - this.pageStep);
                    }
                }
                else if (keyCode == -2 && this.pageIndex + this.pageStep < this.textBox.getLineCount()) {
                    this.pageIndex = (byte)(this.pageIndex + this.pageStep);
                }

                if (keyCode != -6 && keyCode != -5 && keyCode != -7) {
                    return;
                }

                this.goBack();
                this.pageIndex = 0;
                break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        switch (this.mode) {
            case 0: {
                this.listMenu.paint(graphics);
                break;
            }

            case 1: {
                String text;
                if (this.parent == null) {
                    text = StringTable.getText((byte)1, 315);
                } else {
                    text = this.parent.getLabel();
                }
                GameCanvas2.paintTitleBar(text, graphics);
                GameCanvas2.paintOptions((short)0, (short)25, this.labels, this.cursor, graphics, GameConfig.menuListHeight, true);

                break;
            }

            case 2: {
                String text;
                if (this.parent == null) {
                    text = StringTable.getText((byte)1, 315);
                } else {
                    text = this.parent.getLabel();
                }
                GameCanvas2.paintTitleBar(text, graphics);
                // The last line is capped at the line count. The page number is
                // pageIndex/pageStep+1, and the total is rounded up: 30 lines at 7 per page give 4
                // remainder 2, so 5 pages.
                this.textBox.paintText(5, 38, this.pageIndex, this.pageIndex + this.pageStep - 1 > this.textBox.getLineCount() ? this.textBox.getLineCount() : (this.pageIndex + this.pageStep - 1), graphics, -1);
                GuiUtil.drawNumber(78, 171, (this.pageIndex / this.pageStep) + 1, graphics);
                if (this.textBox.getLineCount() <= this.pageStep) {
                    GuiUtil.drawNumber(98, 171, 1, graphics);
                }
                else if (this.textBox.getLineCount() % this.pageStep == 0) {
                    GuiUtil.drawNumber(98, 171, this.textBox.getLineCount() / this.pageStep, graphics);
                }
                else {
                    GuiUtil.drawNumber(98, 171, (this.textBox.getLineCount() / this.pageStep) + 1, graphics);
                }
                graphics.setColor(16777215);
                graphics.drawLine(88, 176, 93, 171);

                break;
            }
        }
    }

    /**
     * An attached child becomes current. Otherwise the item's id from load is passed to openById.
     */
    private void openChild() {
        if (this.children[this.cursor] != null) {
            MenuScreen.current = this.children[this.cursor];
        }
        else {
            int stateId = this.ids[this.cursor];
            this.renderer.game.openById(stateId);
        }
    }

    private void goBack() {
        if (this.parent == null) {
            this.renderer.changeState((byte)11, true);
            this.release();
        }
        else {
            MenuScreen.current = this.parent;
        }
    }

    /**
     * Read by a child's paint as its title, so it shows the item that opened the child.
     */
    private String getLabel() {
        String label = "";
        if (this.labels[this.cursor] != null) {
            label = this.labels[this.cursor];
        }
        return label;
    }
}
