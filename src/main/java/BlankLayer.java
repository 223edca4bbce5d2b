import javax.microedition.lcdui.Graphics;

/**
 * Element subclass that draws nothing.
 */
public final class BlankLayer extends Element {

    public BlankLayer() {
        kind  = 5;
        state = 1;
        style = 1;
        layer = 6;
    }

    /** No border to draw */
    public final void paintBorder(Graphics g) {
        // Intentionally empty
    }

    /** No selection highlight */
    public final void paintSelection(Graphics g) {
        // Intentionally empty
    }

    /** No content to render */
    public final void paintContent(Graphics g) {
        // Intentionally empty
    }
}
