import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextBox extends Widget implements TextListener {
    private byte inputLocked = 0;
    byte inputType = 1;
    private byte startIndex;
    String text = "";
    private byte borderColor;
    private byte fillColor;
    private byte textColor;
    private byte activeColor;
    private byte animFrame = 40;
    private String maskText = "******************";
    private boolean focused = false;

    public TextBox(SceneManager sceneManager) {
        super(sceneManager);
        kind = 2;
    }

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

    public final void paint(Graphics g, short y) {
        GameMIDlet.state.update(g);
        if (animFrame < 40) {
            animFrame++;
        }
        g.setColor(Palette2.COLORS[fillColor]);
        g.fillRect(left, top - y, width, height);
        g.setColor(Palette2.COLORS[borderColor]);
        g.drawRect(left, top - y, width, height);
        byte colorIdx = textColor;

        if (focused) {
            // blinking caret behind the text up to the cursor
            if (sceneManager.frameCounter % 6 < 3) {
                int w = g.getFont().stringWidth(text.substring(0, GameMIDlet.state.getCursor())) + 4;
                g.setColor(16777215);
                g.fillRect(left + w, top - y, 2, height);
            }
            colorIdx = activeColor;
        }

        if (inputType == 2) {
            // masked input: the last typed character stays visible for a few frames
            if (animFrame < 40) {
                GuiUtil.drawTextWithShadow(
                    new StringBuffer(String.valueOf(maskText.substring(0, text.length() > 0 ? text.length() - 1 : 0))).append(text.length() >= 1
                        ? text.substring(text.length() - 1) : "")
                        .toString(),
                    left + 4, top - y, GameConfig.anchorTop, -1, Palette2.COLORS[colorIdx], g);
                return;
            }
            GuiUtil.drawTextWithShadow(maskText.substring(0, text.length()), left + 4, top - y, GameConfig.anchorTop, -1, Palette2.COLORS[colorIdx], g);
            return;
        }
        GuiUtil.drawTextWithShadow(text, left + 4, top - y, GameConfig.anchorTop, -1, Palette2.COLORS[colorIdx], g);
    }

    public final void onKey(int i) {
        if (inputLocked == 0) {
            if (GameMIDlet.state.passArrowKeys && (i == -1 || i == -2)) {
                sceneManager.selectElement(focusIndex, i);
            }
            GameMIDlet.state.handleKey(i);
        } else {
            sceneManager.selectElement(focusIndex, i);
        }
    }

    public final void release() {
    }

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

    public final void setFocused(boolean f) {
        if (f) {
            GameMIDlet.state.active = true;
            GameMIDlet.state.listener = this;
            GameMIDlet.state.setStartIndex(startIndex);
            GameMIDlet.state.setText(text);
            if (inputType == 0) {
                GameMIDlet.state.beginDefaultInput();
            } else {
                GameMIDlet.state.beginTypedInput();
            }
        } else {
            releaseInput();
        }
        focused = f;
    }

    public static void releaseInput() {
        GameMIDlet.state.close();
        GameMIDlet.state.active = false;
        GameMIDlet.state.listener = null;
    }

    public final void setTextNotify(String text, boolean notify) {
        this.text = text;
        if (notify) {
            GameMIDlet.state.setText(text);
        }
    }

}
