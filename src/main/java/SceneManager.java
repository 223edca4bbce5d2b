/*
 * Loads a form layout from a binary resource or stream and then drives it. Widgets are stored in a
 * Hashtable keyed by the decimal string of their focusIndex, and activeId names the one holding
 * focus. Keys go to the focused widget first. Arrow moves follow each widget's pad links through
 * selectElement, which shifts focus and scrolls so the new widget's bottom edge is in view.
 * Soft-key sprites found during loading decide which keys set cursorState. paint draws every
 * widget offset by scrollOffset and adds a scroll bar when the content is taller than the view.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SceneManager {
    short viewX;
    short viewY;
    short viewWidth;
    short viewHeight;
    /**
     * Counts paint calls and wraps to 0; TextBox uses it to blink its caret.
     */
    public int frameCounter = 0;
    public byte activeId;
    short contentHeight;
    public short scrollOffset;
    private short scrollPixels;
    /**
     * -1 means no soft-key sprite was found. 0 or 1 means one kind was loaded, and 2 means both
     * kinds.
     */
    byte cursorMode = -1;
    byte cursorState = -1;
    /**
     * -1000 means none. Otherwise it holds a direction key that had no neighbour to move to.
     */
    int pendingAction = -1000;
    Hashtable elements = new Hashtable();
    Widget focusedElement = null;
    private short savedScrollX;
    private short savedScrollY;

    /**
     * b is the widget that received key n. Codes -1, -2, -3 and -4 follow padLeft, padTop,
     * padRight and padBottom, and -1 in a link means there is no neighbour.
     */
    public final void selectElement(byte b, int n) {
        this.pendingAction = -1000;
        Widget pressedElement = this.getElement(b);
        if (n == -1) {
            if (pressedElement.padLeft != -1) {
                this.activeId = pressedElement.padLeft;
            }
        } else if (n == -2) {
            if (pressedElement.padTop != -1) {
                this.activeId = pressedElement.padTop;
            }
        } else if (n == -3) {
            if (pressedElement.padRight != -1) {
                this.activeId = pressedElement.padRight;
            }
        } else if (n == -4 && pressedElement.padBottom != -1) {
            this.activeId = pressedElement.padBottom;
        }
        // No move happened, so the key is kept in pendingAction for other code to handle.
        if (this.activeId == b) {
            this.pendingAction = n;
            return;
        }
        Widget focusedElement = this.getElement(this.activeId);
        // When moving between two kind-10 widgets, the one being left loses its highlight.
        if (pressedElement.kind == 10 && focusedElement.kind == 10) {
            ((TextInputItem)pressedElement).highlighted = false;
        }
        pressedElement.setFocused(false);
        focusedElement.setFocused(true);
        this.updateScroll((short)(focusedElement.top + focusedElement.height));
    }

    /**
     * Does nothing while no widget is active. Unlike selectElement, it jumps straight to b and
     * records it in focusedElement.
     */
    public final void activate(byte b) {
        if (this.activeId == -1) {
            return;
        }
        this.pendingAction = -1000;
        Widget focusedElement;
        if ((focusedElement = this.getElement(this.activeId)) == null) {
            return;
        }
        focusedElement.setFocused(false);
        if (this.activeId != b && focusedElement.kind == 10 && this.getElement(b).kind == 10) {
            ((TextInputItem)focusedElement).highlighted = false;
        }
        this.activeId = b;
        Widget focusedElement2;
        (focusedElement2 = this.getElement(b)).setFocused(true);
        this.focusedElement = focusedElement2;
        this.updateScroll((short)(focusedElement2.top + focusedElement2.height));
    }

    /**
     * n is the bottom edge of the focused widget. scrollOffset is how far that edge sits below the
     * view's bottom, or 0. Example: viewY 20, viewHeight 150, n 200 gives scrollOffset 30 and
     * scrollPixels 180.
     */
    void updateScroll(short n) {
        if (n - (this.viewY + this.viewHeight) > 0) {
            this.scrollOffset = (short)(n - (this.viewY + this.viewHeight));
        } else {
            this.scrollOffset = 0;
        }
        this.scrollPixels = (short)(n - this.viewY);
    }

    public final void clearSelection() {
        this.focusedElement = null;
        this.cursorState = -1;
    }

    /**
     * The focused widget sees the key first, with EventBus.form pointing at this manager during
     * the call. cursorMode 0 maps -5 and -6 to state 0, mode 1 maps -5 and -7 to state 1, and mode
     * 2 maps -6 to 0 and -7 to 1, with -5 giving 0.
     */
    public final void handleKey(int n) {
        Widget focusedElement = null;
        if (this.activeId != -1) {
            if ((focusedElement = this.getElement(this.activeId)) == null) {
                return;
            }
            EventBus.form = this;
            focusedElement.onKey(n);
        }
        if (this.cursorMode == 0) {
            if (n == -5 || n == -6) {
                this.cursorState = 0;
            }
        } else if (this.cursorMode == 1) {
            if (n == -5 || n == -7) {
                this.cursorState = 1;
            }
        } else if (this.cursorMode == 2) {
            if (n == -5 || n == -6) {
                this.cursorState = 0;
            } else if (n == -7) {
                this.cursorState = 1;
            }
        }
        // Records the widget that had focus (null when none) so the caller knows which element the
        // soft key applied to.
        if (this.cursorState != -1) {
            this.focusedElement = focusedElement;
        }
    }

    public final void paint(Graphics g) {
        if (this.frameCounter < 16777215) {
            ++this.frameCounter;
        } else {
            this.frameCounter = 0;
        }
        int top = this.viewY;
        int width = this.viewX + this.viewWidth;
        int clipHeight = this.viewHeight;
        int contentHeight = this.contentHeight;
        int pageHeight = this.viewHeight;
        int scrolled = this.scrollPixels;
        int x = width - 3;
        // Clipping to the view is only needed when content has scrolled past it.
        if (this.scrollOffset > 0) {
            g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }
        Enumeration elements = this.elements.elements();
        while (elements.hasMoreElements()) {
            Widget item;
            // Highlighted kind-7 sprites are skipped here. Only the active one is drawn
            // afterwards, so it lands on top, and other highlighted ones are not drawn at all.
            if ((item = (Widget)elements.nextElement()).kind == 7 && ((HighlightedSprite)item).highlighted) {
                continue;
            }
            item.paint(g, this.scrollOffset);
        }
        if (this.activeId != -1) {
            Widget item2;
            if ((item2 = this.getElement(this.activeId)) != null && item2.kind == 7 && ((HighlightedSprite)item2).highlighted) {
                item2.paint(g, this.scrollOffset);
            }
        }
        // scroll bar
        if (contentHeight > pageHeight) {
            g.setColor(8021322);
            g.drawRect(x - 4, top, 4, clipHeight);
            g.setColor(16375552);
            // Example: contentHeight 300 with a 150-pixel page gives 300 / 150 + 1 = 3 pages, no
            // remainder, so the thumb is 50 pixels. With scrolled at 180, i is 1 and the thumb
            // sits at top + 50 + 30 / 3 = top + 60.
            int pages = contentHeight / clipHeight + 1;
            if (contentHeight % pageHeight > 0) {
                ++pages;
            }
            int thumbHeight = pageHeight / pages;
            if (scrolled > pageHeight) {
                int i = scrolled / pageHeight;
                // At the very end of the content the thumb is pinned to the bottom of the bar.
                if (scrolled == contentHeight) {
                    g.fillRect(x - 3, top + clipHeight - thumbHeight, 2, thumbHeight);
                } else {
                    g.fillRect(x - 3, top + i * thumbHeight + scrolled % pageHeight / pages, 2, thumbHeight);
                }
            } else {
                g.fillRect(x - 3, top, 2, thumbHeight);
            }
        }
        if (this.scrollOffset > 0) {
            // Restores the full 176x208 screen clip.
            g.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Header layout: viewX, viewY, viewWidth and viewHeight as shorts, the active id byte, one
     * skipped byte, then contentHeight and scrollPixels as shorts, followed by the widget records.
     * A read error is printed and leaves whatever was loaded so far. The finally block closes the
     * stream even on the early return.
     */
    public final void loadFromResource(String s) {
        this.savedScrollX = 0;
        this.savedScrollY = 0;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            this.viewX = (short)dataInputStream.readShort();
            this.viewY = (short)dataInputStream.readShort();
            this.viewWidth = dataInputStream.readShort();
            this.viewHeight = dataInputStream.readShort();
            this.activeId = dataInputStream.readByte();
            dataInputStream.readByte();
            this.contentHeight = dataInputStream.readShort();
            this.scrollPixels = dataInputStream.readShort();
            this.readElements(dataInputStream);
            // With no active widget nothing gets focus. Otherwise activate gives focus to the
            // stored id, which also sets focusedElement and the scroll.
            if (this.activeId == -1) {
                return;
            }
            this.activate(this.activeId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same format as loadFromResource, but the caller owns the stream and it is left open.
     */
    public final void loadFromStream(DataInputStream dataInputStream) {
        this.savedScrollX = 0;
        this.savedScrollY = 0;
        try {
            this.viewX = (short)dataInputStream.readShort();
            this.viewY = (short)dataInputStream.readShort();
            this.viewWidth = dataInputStream.readShort();
            this.viewHeight = dataInputStream.readShort();
            this.activeId = dataInputStream.readByte();
            dataInputStream.readByte();
            this.contentHeight = dataInputStream.readShort();
            this.scrollPixels = dataInputStream.readShort();
            this.readElements(dataInputStream);
            if (this.activeId == -1) {
                return;
            }
            this.activate(this.activeId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A count byte, then for each widget a type byte followed by that widget's own data read by
     * its load. A repeated focusIndex replaces the earlier widget. An unknown type byte adds
     * nothing and reads no further bytes for that record.
     */
    private void readElements(DataInputStream dataInputStream) throws IOException {
        byte b = dataInputStream.readByte();
        for (byte i = 0; i < b; ++i) {
            byte byte1;
            if ((byte1 = dataInputStream.readByte()) == 1) {
                Widget item = new MapLabel(this);
                item.load(dataInputStream);
                this.elements.put(String.valueOf(item.focusIndex), item);
            } else if (byte1 == 9) {
                Widget item2 = new OptionList(this);
                item2.load(dataInputStream);
                this.elements.put(String.valueOf(item2.focusIndex), item2);
            } else if (byte1 == 11) {
                Widget item3 = new SpriteProp(this);
                item3.load(dataInputStream);
                this.elements.put(String.valueOf(item3.focusIndex), item3);
                // Merges soft-key kinds into cursorMode: kind5 0 alone gives 0, 1 alone gives 1,
                // and both give 2.
                if (((SpriteProp)item3).kind5 == 0) {
                    if (this.cursorMode == -1) {
                        this.cursorMode = 0;
                    } else if (this.cursorMode == 1) {
                        this.cursorMode = 2;
                    }
                } else if (((SpriteProp)item3).kind5 == 1) {
                    if (this.cursorMode == -1) {
                        this.cursorMode = 1;
                    } else if (this.cursorMode == 0) {
                        this.cursorMode = 2;
                    }
                }
            } else if (byte1 == 7) {
                Widget item4 = new HighlightedSprite(this);
                item4.load(dataInputStream);
                this.elements.put(String.valueOf(item4.focusIndex), item4);
            } else if (byte1 == 4) {
                Widget item5 = new ImageItem(this);
                item5.load(dataInputStream);
                this.elements.put(String.valueOf(item5.focusIndex), item5);
            } else if (byte1 == 2) {
                Widget item6 = new TextBox(this);
                item6.load(dataInputStream);
                this.elements.put(String.valueOf(item6.focusIndex), item6);
            } else if (byte1 == 8) {
                Widget item7 = new TableView(this);
                item7.load(dataInputStream);
                this.elements.put(String.valueOf(item7.focusIndex), item7);
            } else if (byte1 == 6) {
                Widget item8 = new DateDisplay(this);
                item8.load(dataInputStream);
                this.elements.put(String.valueOf(item8.focusIndex), item8);
            } else if (byte1 == 10) {
                // Each kind-10 widget gets its own nested SceneManager, which getPage reaches
                // through its content.
                Widget item9 = new TextInputItem(this, new SceneManager());
                item9.load(dataInputStream);
                this.elements.put(String.valueOf(item9.focusIndex), item9);
            } else if (byte1 == 3) {
                Widget item10 = new ScrollingTextPanel(this);
                item10.load(dataInputStream);
                this.elements.put(String.valueOf(item10.focusIndex), item10);
            } else if (byte1 == 5) {
                Widget item11 = new LabelledBar(this);
                item11.load(dataInputStream);
                this.elements.put(String.valueOf(item11.focusIndex), item11);
            } else if (byte1 == 12) {
                Widget item12 = new ItemGrid(this);
                item12.load(dataInputStream);
                this.elements.put(String.valueOf(item12.focusIndex), item12);
            }
        }
    }

    /**
     * Sets activeId to 0, not -1, so handleKey and activate still look up widget 0.
     */
    public final void deactivateCurrent() {
        Widget item;
        if ((item = this.getElement(this.activeId)) != null) {
            item.setFocused(false);
        }
        this.activeId = 0;
    }

    /** Same as clearElements: the layout is done with. */
    public final void close() {
        this.clearElements();
    }

    /** Back to the top of the layout before its content is filled again. */
    public final void reset() {
        this.scrollOffset = 0;
        this.scrollPixels = 0;
        this.cursorState = -1;
    }

    /** The grid of tab page p: element 0 of the page of tab p. */
    public final Widget getPage(byte p) {
        return ((TextInputItem) this.getElement(p)).content.getElement((byte) 0);
    }

    /**
     * Each widget gets release before the table is emptied. activeId is left unchanged.
     */
    public final void clearElements() {
        Enumeration elements = this.elements.elements();
        while (elements.hasMoreElements()) {
            Widget item;
            (item = (Widget)elements.nextElement()).release();
        }
        this.elements.clear();
        this.cursorState = -1;
    }

    /**
     * Returns null when no widget has that focusIndex.
     */
    public final Widget getElement(byte b) {
        Widget item;
        return item = (Widget)this.elements.get(String.valueOf(b));
    }
}
