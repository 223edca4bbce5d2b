/*
 * Draws the current frame of a looping animation whose frame number is the shared animator's tick
 * modulo frameCount. frameData holds three bytes per frame: two values passed on to the animator's
 * sprite, then a flags byte.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedFrame {
    public BattleContext animator;
    public byte[] frameData;
    public byte originX;
    public byte originY;
    public byte frameCount;

    public AnimatedFrame() {
        this.originX = 0;
        this.originY = 0;
    }

    public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        int frame;
        // Example: tick 7 with frameCount 3 gives frame 1, so the flags come from index 5.
        byte flags = this.frameData[(frame = this.animator.tick % this.frameCount) * 3 + 2];
        // High bit marks a hidden frame; low bits toggle mirroring
        if((flags & -128) == 0) {
            if((flags & 2) > 0) {
                flipX = !flipX;
            }

            if((flags & 1) > 0) {
                flipY = !flipY;
            }

            this.animator.sprite.drawFrame(g, this.frameData[frame * 3], this.frameData[frame * 3 + 1], x, y, flipX, flipY);
        }
    }
}
