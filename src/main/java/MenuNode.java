/*
 * Builds a menu tree node by node from a byte stream. Each node reads a kind and a list of (code,
 * label) pairs and shows them as a cursor list (kind 1), a Menu widget (kind 0) or paged text
 * (kind 2). One static field names the node that currently receives keys and draws. Choosing an
 * entry either makes the child stored under it current or sends the entry's code through the
 * owner's game state. Going back from the root switches the owner's state and disposes the whole
 * tree.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuNode
{
    private MenuNode parent;
    private MenuNode[] children;
    private int[] codes;
    private String[] labels;
    /**
     * The root has depth 1 and each child one more. Only a depth-1 node changes the owner's state
     * when activated.
     */
    private byte depth;
    private byte kind;
    /**
     * The index of the highlighted entry. setChild, openChild and getLabel all work from it.
     */
    private byte cursor;
    private GameScreen owner;
    private Menu listMenu;
    private DataSource textBox;
    /**
     * For paged text, pageSize is the lines per page and pageOffset is the first line shown;
     * pageOffset moves in whole pages.
     */
    private byte pageSize;
    private byte pageOffset;
    private static MenuNode current;
    
    public MenuNode(final MenuNode parent, final GameScreen owner)
    {
        this.listMenu = null;
        this.pageSize = 0;
        this.pageOffset = 0;
        this.owner = owner;
        this.parent = parent;
        this.cursor = 0;
        this.depth = (byte)((parent == null) ? 1 : (parent.depth + 1));
    }
    
    public final void readFrom(final ByteStream packetReader)
    {
        // The leading int is read and dropped so that the fields after it line up.
        packetReader.readInt();
        this.kind = packetReader.readByte();
        final byte b = packetReader.readByte();
        // The three arrays share the entry count. A negative count fails here, and children stay
        // null until setChild fills them.
        this.codes = new int[b];
        this.labels = new String[b];
        this.children = new MenuNode[b];
        for (int i = 0; i < b; ++i)
        {
            this.codes[i] = packetReader.readInt();
            this.labels[i] = packetReader.readString();
        }
    }
    
    public final void activate()
    {
        switch (this.kind)
        {
            case 0:
            {
                this.listMenu = new Menu(this.labels);
                break;
            }
            case 2:
            {
                String s = "";
                // All labels are joined with no separator into one text, drawn white (16777215 is
                // 0xFFFFFF).
                for (int length = this.labels.length, i = 0; i < length; ++i)
                    s = new StringBuffer().append(s).append(this.labels[i]).toString();
                this.textBox = new DataSource(s, 16777215, (short)230);
                // For example, a 16-pixel font gives 215 / 16 = 13 lines per page.
                this.pageSize = (byte)(215 / GameConfig.fontHeight);
                this.pageOffset = 0;
                break;
            }
        }
        if (this.depth == 1)
            this.owner.setState((byte)124, true);
    }

    public static final MenuNode getCurrent()
    {
        return MenuNode.current;
    }

    public static final void setCurrent(final MenuNode menuNode)
    {
        MenuNode.current = menuNode;
    }

    public final void setChild(final MenuNode menuNode)
    {
        // The child goes under the entry the cursor points at, so the cursor must not move between
        // choosing an entry and attaching its child.
        this.children[this.cursor] = menuNode;
    }

    public final void dispose()
    {
        // Disposing frees the whole subtree depth-first. It also clears the static current node,
        // whichever node it is called on.
        if (this.children != null)
        {
            for (int length = this.children.length, i = 0; i < length; ++i)
            {
                if (this.children[i] != null)
                    this.children[i].dispose();
                this.children[i] = null;
            }
            this.children = null;
        }
        this.parent = null;
        this.labels = null;
        this.codes = null;
        MenuNode.current = null;
        this.listMenu = null;
    }

    public final void handleKey(final int n)
    {
        switch (this.kind)
        {
            case 1:
            {
                // The cursor moves before the key is tested, so a select key acts on the entry
                // already highlighted.
                this.cursor = GuiUtil.stepIndex(this.cursor, (byte)(this.labels.length - 1), n);
                if (n == -6 || n == -5)
                {
                    this.openChild();
                    return;
                }
                if (n == -7)
                {
                    this.goBack();
                    return;
                }
                break;
            }
            case 0:
            {
                this.listMenu.handleKey(n);
                // The result is -1 for nothing chosen, -2 for back, or the chosen index.
                final byte pollAction = this.listMenu.takeResult();
                // Clearing the result stops the same choice from being handled again on the next
                // key.
                this.listMenu.clearResult();
                if (pollAction != -1)
                {
                    if (pollAction == -2)
                        this.goBack();
                    else
                    {
                        this.cursor = pollAction;
                        this.openChild();
                    }
                }
                break;
            }
            case 2:
            {
                if (n == -1)
                {
                    if (this.pageOffset > 0)
                    {
                        this.pageOffset -= this.pageSize;
                    }
                }
                else if (n == -2 && this.pageOffset + this.pageSize < this.textBox.getLineCount())
                {
                    this.pageOffset += this.pageSize;
                }
                if (n == -6 || n == -5 || n == -7)
                {
                    this.goBack();
                    // The offset is reset so the text opens on its first page next time.
                    this.pageOffset = 0;
                    break;
                }
                break;
            }
        }
    }

    public final void draw(final Graphics graphics)
    {
        switch (this.kind)
        {
            case 1:
            {
                // The title is the parent's highlighted label, which is the entry that opened this
                // node. The root uses fixed string 315.
                final String s = (this.parent == null) ? Strings.get((byte)1, 315) : this.parent.getLabel();
                this.owner.drawTitleBar(s, graphics);
                this.owner.drawMenuRows((short)0, (short)25, this.labels, this.cursor, graphics, GameConfig.panelHeight, true);
                break;
            }
            case 0:
            {
                this.listMenu.paint(graphics);
                break;
            }
            case 2:
            {
                final String s2 = (this.parent == null) ? Strings.get((byte)1, 315) : this.parent.getLabel();
                this.owner.drawTitleBar(s2, graphics);
                // Shows the lines from pageOffset to pageOffset + pageSize - 1, capped at the line
                // count.
                this.textBox.paintText(5, 38, this.pageOffset, ((this.pageOffset + this.pageSize - 1 > this.textBox.getLineCount()) ? this.textBox.getLineCount() : (this.pageOffset + this.pageSize - 1)), graphics, -1);
                final int n = 0;
                final int n2 = 0;
                // Shows "page / pages". The total is the line count divided by the page size,
                // rounded up and at least 1; for example, 30 lines at 13 per page gives 3. A short
                // white line drawn between the numbers forms the slash.
                GuiUtil.drawNumber(110, 283, this.pageOffset / this.pageSize + 1, graphics);
                if (this.textBox.getLineCount() <= this.pageSize)
                    GuiUtil.drawNumber(130, 283, 1, graphics);
                else if (this.textBox.getLineCount() % this.pageSize == 0)
                    GuiUtil.drawNumber(130, 283, this.textBox.getLineCount() / this.pageSize, graphics);
                else
                    GuiUtil.drawNumber(130, 283, this.textBox.getLineCount() / this.pageSize + 1, graphics);
                graphics.setColor(16777215);
                graphics.drawLine(120, 288, 125, 283);
                break;
            }
        }
    }

    private void openChild()
    {
        // A stored child just becomes current; otherwise the entry's code goes out and this node
        // stays current.
        if (this.children[this.cursor] != null)
        {
            setCurrent(this.children[this.cursor]);
            return;
        }
        final int n = this.codes[this.cursor];
        this.owner.gameState.sendIntValue(n);
    }

    private void goBack()
    {
        // Backing out of the root puts the owner in state 11 and frees the tree.
        if (this.parent == null)
        {
            this.owner.setState((byte)11, true);
            this.dispose();
            return;
        }
        setCurrent(this.parent);
    }

    private String getLabel()
    {
        if (this.labels[this.cursor] != null)
            return this.labels[this.cursor];
        return "";
    }
    
    static {
        MenuNode.current = null;
    }
}
