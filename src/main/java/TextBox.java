/*
 * Text entry widget in a SceneManager layout that uses the shared input handler
 * GameMIDlet.gameState for the actual typing. While focused, the widget is registered as that
 * handler's listener: the handler gets the maximum length, the current text and the input mode,
 * and it sends edits back through onText. paint draws the box, a blinking caret and either plain
 * text or text masked with asterisks. Losing focus detaches the handler through releaseInput.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class TextBox extends Widget implements TextListener {
    /**
     * Non-zero makes the widget ignore text and pass every key to navigation.
     */
    private byte inputLocked = 0;
    /**
     * 0 means numeric entry, 2 means masked entry, and any other value means plain alphanumeric
     * entry.
     */
    byte inputType = 1;
    /**
     * Passed to the input handler as the maximum text length.
     */
    private byte startIndex;
    String text = "";
    private byte borderColor;
    private byte fillColor;
    private byte textColor;
    private byte activeColor;
    /**
     * Counts paint calls since masked text last grew, capped at 40; below 40 the newest character
     * is shown unmasked.
     */
    private byte animFrame = 40;
    private String maskText = "******************";
    private boolean focused = false;

    public TextBox(SceneManager sceneManager) {
        super(sceneManager);
        kind = 2;
    }

    /**
     * Reads seven bytes after the base Widget data: lock, input type, maximum length, then border,
     * fill, text and active colour indices.
     */
    public final void load(DataInputStream in) {
        try {
            super.load(in);
            inputLocked = in.readByte();
            inputType = in.readByte();
            startIndex = in.readByte();
            borderColor = in.readByte();
            fillColor = in.readByte();
            textColor = in.readByte();
            activeColor = in.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The shared input handler is painted first, and the box is shifted up by the scroll offset y.
     */
    public final void paint(Graphics g, short y) {
        GameMIDlet.gameState.paint(g);
        if (animFrame < 40) {
            animFrame++;
        }
        g.setColor(ColorPalette.palette[fillColor]);
        g.fillRect(left, top - y, width, height);
        g.setColor(ColorPalette.palette[borderColor]);
        g.drawRect(left, top - y, width, height);
        byte colorIdx = textColor;

        if (focused) {
            // blinking caret behind the text up to the cursor
            if (screen.frameCounter % 6 < 3) {
                // The caret is drawn 3 frames on and 3 frames off, 4 pixels plus the width of the
                // text before the handler's cursor from the left edge.
                int w = g.getFont().stringWidth(text.substring(0, GameMIDlet.gameState.getCursor())) + 4;
                g.setColor(16777215);
                g.fillRect(left + w, top - y, 2, height);
            }
            colorIdx = activeColor;
        }

        if (inputType == 2) {
            // masked input: the last typed character stays visible for a few frames
            if (animFrame < 40) {
                // Example: text "abc" just typed shows as "**c" until animFrame reaches 40, and as
                // "***" after that.
                GuiUtil.drawTextWithShadow(
                    new StringBuffer(String.valueOf(maskText.substring(0, text.length() > 0 ? text.length() - 1 : 0))).append(text.length() >= 1
                        ? text.substring(text.length() - 1) : "")
                        .toString(),
                    left + 4, top - y, GameConfig.anchorTop, -1, ColorPalette.palette[colorIdx], g);
                return;
            }
            GuiUtil.drawTextWithShadow(maskText.substring(0, text.length()), left + 4, top - y, GameConfig.anchorTop, -1, ColorPalette.palette[colorIdx], g);
            return;
        }
        GuiUtil.drawTextWithShadow(text, left + 4, top - y, GameConfig.anchorTop, -1, ColorPalette.palette[colorIdx], g);
    }

    /**
     * When unlocked, a -1 or -2 key also moves focus while the handler's dirty flag is set. The
     * key always reaches the handler as well.
     */
    public final void onKey(int i) {
        if (inputLocked == 0) {
            if (GameMIDlet.gameState.dirty && (i == -1 || i == -2)) {
                screen.selectElement(focusIndex, i);
            }
            GameMIDlet.gameState.handleKey(i);
        } else {
            screen.selectElement(focusIndex, i);
        }
    }

    public final void release() {
    }

    /**
     * Growth of masked text restarts the reveal timer, so the newest character shows briefly.
     */
    public final void onText(String str) {
        if (inputLocked == 0) {
            if (inputType == 2) {
                if (text.length() < str.length()) {
                    animFrame = 0;
                }
            }
            text = str;
        }
    }

    /**
     * Gaining focus points the shared handler at this widget and loads its text and length. Losing
     * focus detaches the handler.
     */
    public final void setFocused(boolean f) {
        if (f) {
            GameMIDlet.gameState.enabled = true;
            GameMIDlet.gameState.listener = this;
            GameMIDlet.gameState.setMaxLength(startIndex);
            GameMIDlet.gameState.setText(text);
            if (inputType == 0) {
                GameMIDlet.gameState.setNumericMode();
            } else {
                GameMIDlet.gameState.setAlphaMode();
            }
        } else {
            releaseInput();
        }
        focused = f;
    }

    public static void releaseInput() {
        GameMIDlet.gameState.clearLock();
        GameMIDlet.gameState.enabled = false;
        GameMIDlet.gameState.listener = null;
    }

    /**
     * With notify false only the widget's copy changes, and the handler keeps its old text.
     */
    public final void setTextNotify(String text, boolean notify) {
        this.text = text;
        if (notify) {
            GameMIDlet.gameState.setText(text);
        }
    }

}
