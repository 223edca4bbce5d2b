/*
 * Runs a non-player character: each syncTick advances its movement and animation. While it is
 * focused and pressed, it runs an idle wander when state2 is set, and starts its dialogue or
 * trigger animation when the local player comes within 60 units. setData picks the icons that
 * paintContent draws and the bracketed tags that getTitle appends, and update clears this state so
 * the object can be reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends PlayerState {
    private short[] waypoints2 = null;
    private int stateTimer = 0;
    public byte state2 = 0;
    private byte idleTicks = 0;
    public static Image icon = null;
    public byte[] iconIds = null;
    private boolean inRange;
    public byte talkMode = 0;
    public byte triggerAction = -1;
    public short targetX = -1;
    public short targetY = -1;
    public String dialogText = "";
    public byte[] rawData = null;
    private boolean active2 = true;

    public Npc() {
        this.kind = 2;
        this.priority = 2;
        this.initDirection = 2;
        this.rawData = null;
    }

    /**
     * Returns 1 only after a full pass with the NPC focused and pressed; any earlier exit returns
     * 0.
     */
    public final byte syncTick() {
        if (this.animState == 1) {
            stepMove();
            if (!this.moving) {
                setAction((byte) 0);
                setState((byte) 0, this.facing);
            }

            // mode values are one-shot requests cleared here; for 6, a step count that is not a
            // multiple of 20 (45 gives 45 % 20 = 5) sets a wait of 50 and advances the animation.
            if (this.mode == 6) {
                this.mode = 0;
                if ((this.step % 20) > 0) {
                    this.waitTime = 50;
                    stepAnimation();
                }
            }

            if (this.mode == 4) {
                setStepScale(this.stepLevel, true, false);
                this.mode = 0;
            } else if (this.mode == 5) {
                this.mode = 0;
            }
        }

        super.syncTick();
        if (this.flags != Element.STATE_FOCUSED) {
            return 0;
        }

        // active2 mirrors pressed, and paintContent draws icons and caption only while it is true.
        if (this.pressed) {
            if (!this.active2) {
                this.active2 = true;
            }
        } else if (this.active2) {
            this.active2 = false;
        }

        if (!this.pressed) {
            return 0;
        }

        // state2 1 wanders again after 30 idle ticks; state2 2, set by refreshSprites, waits 100
        // ticks, then drops the old waypoints so the next wander centres on the current spot.
        // Neither starts while effects[0] is set.
        if (this.state2 == 1) {
            if (this.animState == 0) {
                this.idleTicks++;
                if (this.idleTicks >= 30 && !this.effects[0]) {
                    clearTiles();
                }
            }
        } else if (this.state2 == 2) {
            if (this.stateTimer < 100) {
                this.stateTimer++;
            } else if (!this.effects[0]) {
                this.waypoints2 = null;
                clearTiles();
            }
        }

        Element localPlayer = this.scene.player;
        // In range means within 60 on both axes, a square not a circle: from (100, 100) a player
        // at (160, 40) counts, but one at (161, 100) does not.
        if (localPlayer.x >= this.x - 60 && localPlayer.y >= this.y - 60 && localPlayer.x <= this.x + 60 && localPlayer.y <= this.y + 60) {
            // Actions fire only on the tick the player enters the square, because inRange stays
            // true until they leave it.
            if (!this.inRange) {
                if (this.talkMode == 1) {
                    if (this.triggerAction != -1 && this.animState == 0) {
                        setState(this.triggerAction, this.facing);
                    }

                    if (!this.dialogText.equals("") && this.needsRedraw) {
                        String message = this.dialogText;
                        // A "<pp/>" prefix hands the rest of the text to the actor named by this one's name.
                        if (this.dialogText.length() > 5 && this.dialogText.substring(0, 5).equals("<pp/>")) {
                            // name must parse as an int, or parseInt throws NumberFormatException
                            // out of syncTick; a missing actor still gets the prefix stripped from
                            // message.
                            PlayerState targetActor = this.scene.findEntity(Integer.parseInt(this.name), (byte) 2);
                            message = this.dialogText.substring(5);
                            if (targetActor != null) {
                                targetActor.hitFlag = 1;
                                targetActor.timestamp = GuiUtil.currentTimeMillis();
                                targetActor.tag = message;
                            }
                        }

                        // A prefixed message differs from dialogText, so only plain text is laid
                        // out and queued here; "<pp/>Hi" goes to the other actor as "Hi" and is
                        // not queued.
                        if (message.equals(this.dialogText)) {
                            TextBlock textBlock = new TextBlock();
                            textBlock.styleIndex = 7;
                            textBlock.text = this.title;
                            textBlock.allocate(0);
                            textBlock.layout(message);
                            this.scene.game.queueText(message);
                        }
                    }
                }

                this.inRange = true;
            }
        } else if (this.inRange) {
            if (this.talkMode == 1 && this.triggerAction != -1 && this.animState == this.triggerAction) {
                setState((byte) 0, this.facing);
            }
            this.inRange = false;
        }

        if (this.moving) {
            this.moving = false;
        }

        return 1;
    }

    // Builds the waypoints around the current position once, then walks to a random one.
    private void clearTiles() {
        // Five points stored as x, y pairs: the start point and points 8 units off along -x, +x,
        // +y and -y.
        if (this.waypoints2 == null) {
            this.waypoints2 = new short[10];
            this.waypoints2[0] = this.x;
            this.waypoints2[1] = this.y;
            this.waypoints2[2] = (short) (this.x - 8);
            this.waypoints2[3] = this.y;
            this.waypoints2[4] = (short) (this.x + 8);
            this.waypoints2[5] = this.y;
            this.waypoints2[6] = this.x;
            this.waypoints2[7] = (short) (this.y + 8);
            this.waypoints2[8] = this.x;
            this.waypoints2[9] = (short) (this.y - 8);
        }

        this.idleTicks = 0;
        this.state2 = 1;
        // index picks a pair: 2 reads waypoints2[4] and [5], the point (x + 8, y).
        int index = GuiUtil.abs(GuiUtil.randomBelow(5));
        moveStepTo(this.waypoints2[index << 1], this.waypoints2[(index << 1) + 1], (byte) 3);
    }

    public final void refreshSprites() {
        if (this.state2 > 0) {
            this.state2 = 2;
            this.stateTimer = 0;
        }
    }

    /**
     * A first byte of 4 or less is a single icon id and only it is kept; otherwise the whole array
     * is the id list. A non-null array needs at least one byte. needsRedraw, which gates dialogue
     * in syncTick, is true exactly when ids exist.
     */
    public final void setData(byte[] data) {
        this.rawData = data;
        this.iconIds = null;
        if (this.rawData != null) {
            if (this.rawData[0] <= 4) {
                this.iconIds = new byte[1];
                this.iconIds[0] = this.rawData[0];
            } else {
                this.iconIds = this.rawData;
            }
        }

        if (this.iconIds != null) {
            this.needsRedraw = true;
        } else {
            this.needsRedraw = false;
        }
    }

    public final void paintBorder(Graphics graphics) {
        super.paintBorder(graphics);
        if (this.flags != Element.STATE_FOCUSED) {
            return;
        }
    }

    /**
     * Each byte above 5 appends that entry of ColorTable.overrideNames in brackets; data {3, 7, 9}
     * adds tags for 7 and 9 and skips 3.
     */
    public final String getTitle() {
        String info = this.title;
        if (this.rawData != null) {
            for (byte i = 0; i < this.rawData.length; i++) {
                if (this.rawData[i] > 5) {
                    info = new StringBuffer(String.valueOf(info)).append("[").append(ColorTable.overrideNames[this.rawData[i]]).append("]").toString();
                }
            }
            return info;
        }
        return info;
    }

    /**
     * Positions are world coordinates minus the scene's selectedCol and selectedRow. Only a single
     * icon id of 4 or less draws, as a 12 by 13 cell at x = id * 12 of the icon strip, so id 3
     * reads from x 36.
     */
    public final void paintContent(Graphics graphics) {
        super.paintContent(graphics);
        int drawX = this.x - this.scene.selectedCol;
        int drawY = this.y - this.scene.selectedRow;
        if (this.active2) {
            if (this.iconIds != null && this.iconIds.length == 1 && this.iconIds[0] <= 4) {
                drawX -= 6;
                drawY += this.itemCount - 13;
                int floatOffset = 0;
                if (GameScreen.colorMode < 2) {
                    floatOffset = 1;
                }
                drawY -= floatOffset != 0 ? GameConfig.lineHeight : 0;
                int panelWidth = 0;
                if (this.scene.detailLevel >= 5) {
                    GuiUtil.drawImageClipped(icon, drawX, drawY, this.iconIds[0] * 12, 0, 12, 13, graphics);
                } else {
                    // For ids 0 and 2, a boxed mission label blinks on when tick % 8 is 5, 6 or 7.
                    // The icon always shifts left by a quarter of the font image's width plus 6,
                    // so it sits left of the box. Other ids keep panelWidth 0 and draw at drawX -
                    // 6.
                    if (this.iconIds[0] == 2) {
                        panelWidth = GameConfig.imgMissionFont.getWidth() >> 2;
                        if (this.scene.tick % 8 > 4) {
                            GuiUtil.drawTiledBox(drawX, drawY, (panelWidth * 3) + 10, GameConfig.imgMissionFont.getHeight() + 4, graphics);
                            GuiUtil.drawMissionLabel(drawX + 5, drawY + 2, this.iconIds[0], graphics);
                        }
                    } else if (this.iconIds[0] == 0) {
                        panelWidth = GameConfig.imgMissionFont.getWidth() >> 2;
                        if (this.scene.tick % 8 > 4) {
                            GuiUtil.drawTiledBox(drawX, drawY, (panelWidth * 3) + 10, GameConfig.imgMissionFont.getHeight() + 4, graphics);
                            GuiUtil.drawMissionLabel(drawX + 5, drawY + 2, this.iconIds[0], graphics);
                        }
                    }
                    GuiUtil.drawImageClipped(icon, drawX - panelWidth - 6, drawY, this.iconIds[0] * 12, 0, 12, 13, graphics);
                }
            }

            drawCaption(graphics, this.tag);
        }
    }

    /**
     * Returns the NPC's own fields to their constructor defaults after the base reset.
     */
    public final void update() {
        super.update();
        this.waypoints2 = null;
        this.iconIds = null;
        this.rawData = null;
        this.state2 = 0;
        this.talkMode = 0;
        this.triggerAction = -1;
        this.targetX = -1;
        this.targetY = -1;
        this.dialogText = "";
        this.inRange = false;
    }

    // Monster record of the spawn packet: an extra marker; interaction 1: fire talks at once
    public byte extraFlag;
    public byte extraType;
    public short extraIdA = -1;
    public short extraIdB = -1;
    public String extraText = "";
    public byte interaction;

    /** Stops a walk toward a target, before a server move. */
    public final void clearTarget() {
        this.moving = false;
        this.moveQueue.removeAllElements();
    }

    /** Starts the idle wander again from the current place. */
    public final void reload() {
        this.waypoints2 = null;
        this.state2 = 0;
        this.idleTicks = 0;
    }
}
