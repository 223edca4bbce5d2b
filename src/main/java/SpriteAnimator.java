/*
 * Drives an overlay sprite attached to a PlayerState host. It picks an AnimationSet by id from
 * RecordCache, chooses a frame set and direction, steps frames in advance, and draws the current
 * frame offset from the host inside the host's bounds. State 5 blocks animation changes until its
 * cycle ends, unless a caller bypasses it. After each setSprite, advance must run before draw
 * shows anything, since advance sets the frame that draw needs.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    private byte animState = -1;
    private byte frameSet = 0;
    private byte direction;
    private int frameIndex;
    public AnimationSet sprite;
    private byte currentFrame = -1;
    protected PlayerState host;

    public final void setAnimState(byte animState, boolean bypassBusy) {
        if (bypassBusy) {
            this.animState = animState;
        } else {
            // Changes are refused while this animator or its host is in state 5.
            if (this.animState != 5 && this.host.animState != 5) {
                this.animState = animState;
            }

        }
    }

    public final void setAnimation(byte animState, byte dir, boolean bypassBusy) {
        if (this.frameSet != animState || this.direction != dir) {
            if (animState == -1) {
                return;
            }

            // The direction is taken even when the busy check below keeps the old frame set.
            this.direction = dir;
            if (bypassBusy) {
                this.frameSet = animState;
                this.frameIndex = 0;
                return;
            }

            if (this.animState != 5 && this.host.animState != 5) {
                this.frameSet = animState;
                this.frameIndex = 0;
            }
        }

    }

    public final void setSprite(short spriteId) {
        if (this.sprite != null) {
            // Asking for the id already loaded keeps the sprite and its frame position.
            if (this.sprite.getNumber() == spriteId) {
                return;
            }

            RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, this.sprite.name2);
            this.sprite = null;
            this.currentFrame = -1;
        }

        this.frameIndex = 0;
        if (spriteId != -1) {
            this.sprite = (AnimationSet) RecordCache.getEntry(RecordCache.TYPE_OBJECT, String.valueOf(spriteId), false);
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (this.host.updateBounds != null && this.host.visible) {
            if (this.sprite == null || !this.sprite.isLoaded()) {
                return;
            }

            if (this.currentFrame == -1) {
                return;
            }

            // Directions 0 and 1 draw 18 pixels left, and 2 and 3 draw 18 pixels right. The
            // vertical offset is two thirds of boundsTop, so 30 gives 20.
            byte[] dirOffsets = new byte[]{-18, -18, 18, 18};
            int drawX = offsetX + (dirOffsets[this.direction] + this.host.offsetX);
            int drawY = offsetY + ((this.host.boundsTop << 1) / 3 + this.host.offsetY);
            this.sprite.copyClip(this.host.updateBounds);
            this.sprite.paintIndexed(g, this.currentFrame, this.frameIndex, drawX, drawY, false, false, null, (byte) 0);
            this.sprite.resetClip();
        }

    }

    public final void advance() {
        // The frame is looked up on every tick from layer 0, the frame set and the direction; -1
        // leaves the frame index unchanged.
        this.currentFrame = this.sprite.getLayerValue(0, this.frameSet, this.direction);
        if (this.currentFrame == -1) {
            return;
        }

        byte frameCount = this.sprite.getFrameFlags(this.currentFrame);
        ++this.frameIndex;
        if (this.frameIndex >= frameCount) {
            // A finished busy cycle drops back to state 0 and frame set 0.
            if (this.animState == 5) {
                this.animState = 0;
                this.frameSet = 0;
            }

            this.frameIndex = 0;
        }

    }

    public final void releaseSprite() {
        if (this.sprite != null) {
            RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, this.sprite.name2);
            this.sprite = null;
        }

    }
}
