/*
 * Runs the full-screen start-up sequence in three stages: a title image held for about 30 ticks, a
 * sound prompt that waits for a key, and a reel-style logo animation, after which it hands control
 * to the MIDlet's menu. handleStage takes a stage and a phase. Phase 0 loads the stage's images, 1
 * updates it once per tick, 2 paints it and 3 frees its resources. setStage runs phase 3 of the
 * old stage before phase 0 of the new one. The run loop on its own thread calls the update phase,
 * then a synchronous repaint, then sleeps so each tick lasts about 120 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable
{
    private int lastKey;
    private GameMIDlet midlet;
    /**
     * The tick loop runs while this is true. shutdown clears it, and run then frees the last
     * stage's resources.
     */
    private boolean running;
    /**
     * 0 is the title, 1 the sound prompt and 2 the logo animation.
     */
    private byte stage;
    /**
     * Ticks since the current stage began. setStage resets it to 0, and stages 0 and 2 use it as
     * their only timer.
     */
    private int frameCount;
    private Image titleImage;
    Image overlayImage;
    private Image logoAnim;
    private Image zsLogo;
    private Image animUpLogo;
    private Image animDownLogo;
    private Image animMidLogo;
    private Image machineUp;
    private Image machineDown;
    private Image backgroundImage;
    private Image titleLogo;
    private Image t4Logo;
    private MidiPlayer sound;
    /**
     * Set only for the length of paint, so phase 2 is the only phase that may draw.
     */
    private Graphics graphics;
    private Image buttonImage;
    private Image lineImage;
    
    public GameCanvas2(final GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.stage = 0;
        // The title images load before the thread starts, so the first tick and paint already have
        // them.
        this.handleStage(this.stage, (byte)0);
        this.running = true;
        // Every later update, and so every stage change, happens on this thread.
        new Thread(this).start();
    }
    
    public final void paint(final Graphics graphics) {
        this.graphics = graphics;
        this.handleStage(this.stage, (byte)2);
        // Cleared after painting so no drawing goes through a Graphics object the platform no
        // longer owns.
        this.graphics = null;
    }
    
    protected final void keyReleased(final int lastKey) {
        // The update phase reads this on each tick. It keeps its value until another key is
        // released.
        // The sound prompt clears it when it loads.
        this.lastKey = lastKey;
    }
    
    private void handleStage(final byte b, final byte b2) {
        switch (b) {
            case 0: {
                switch (b2) {
                    case 0: {
                        this.titleImage = GuiUtil.loadImage("/Main_Title.png");
                        this.overlayImage = GuiUtil.loadImage("/EImage.png");
                        break;
                    }
                    case 1: {
                        // More than 30 ticks at about 120 ms each is roughly 3.6 seconds of title.
                        if (this.frameCount > 30) {
                            this.setStage((byte)1);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.graphics.setColor(0);
                        // All stages paint for a fixed 240 by 320 screen.
                        this.graphics.fillRect(0, 0, 240, 320);
                        this.graphics.drawImage(this.titleImage, 3, 0, GameConfig.anchorTop);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (b2) {
                    case 0: {
                        this.buttonImage = GuiUtil.loadImage("/button.png");
                        this.lineImage = GuiUtil.loadImage("/line.png");
                        // Clearing the key means a release during the title stage cannot answer
                        // the prompt.
                        this.lastKey = 0;
                        this.sound = new MidiPlayer(1);
                        break;
                    }
                    case 1: {
                        // Key codes -6 and -5 turn sound on and play the tone. -7 turns it off.
                        // Any other key leaves the prompt waiting. Either answer moves to the
                        // animation stage.
                        if (this.lastKey == -6 || this.lastKey == -5) {
                            MidiPlayer.enabled = true;
                            this.sound.play("/tone.midi");
                            this.setStage((byte)2);
                            break;
                        }
                        if (this.lastKey == -7) {
                            MidiPlayer.enabled = false;
                            this.setStage((byte)2);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, 240, 320);
                        this.graphics.drawImage(this.titleImage, 3, 0, GameConfig.anchorTop);
                        this.graphics.setFont(GameConfig.defaultFont);
                        final String s2;
                        // The prompt is centred as (240 - width) >> 1, since the subtraction binds
                        // before the shift. For example, a 100-pixel string starts at x 70.
                        GuiUtil.drawTextWithShadow(s2 = Strings.get((byte)1, 193), 240 - GameConfig.defaultFont.stringWidth(s2) >> 1, 270, GameConfig.anchorTop, -1, 16777215, this.graphics);
                        this.graphics.drawImage(this.lineImage, 0, 290, GameConfig.anchorTop);
                        this.graphics.drawImage(this.buttonImage, 4, 296, GameConfig.anchorTop);
                        this.graphics.drawImage(this.buttonImage, 200, 296, GameConfig.anchorTop);
                        // The two soft-key labels sit just inside the two button images drawn at x
                        // 4 and 200.
                        GuiUtil.drawTextWithShadow(Strings.get((byte)0, 8), 14, 297, GameConfig.anchorTop, -1, 16777215, this.graphics);
                        GuiUtil.drawTextWithShadow(Strings.get((byte)0, 9), 210, 297, GameConfig.anchorTop, -1, 16777215, this.graphics);
                        break;
                    }
                    case 3: {
                        // Leaving the prompt drops all three images and the overlay. The title
                        // image is not needed again.
                        this.titleImage = null;
                        this.buttonImage = null;
                        this.lineImage = null;
                        if (this.overlayImage != null) {
                            this.overlayImage = null;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (b2) {
                    case 0: {
                        this.backgroundImage = GuiUtil.loadImage("/bg.png");
                        this.titleLogo = GuiUtil.loadImage("/title.png");
                        this.t4Logo = GuiUtil.loadImage("/t4logo.png");
                        this.logoAnim = GuiUtil.loadImage("/gAnimLogo.png");
                        this.zsLogo = GuiUtil.loadImage("/zsLogo.png");
                        this.animUpLogo = GuiUtil.loadImage("/animUpLogo.png");
                        this.animDownLogo = GuiUtil.loadImage("/animDownLogo.png");
                        this.animMidLogo = GuiUtil.loadImage("/animMidLogo.png");
                        this.machineUp = GuiUtil.loadImage("/machineMiddleUp.png");
                        this.machineDown = GuiUtil.loadImage("/machineMiddleDown.png");
                        break;
                    }
                    case 1: {
                        // The animation ends when the counter reaches 12 + rows + 10. With 5 rows
                        // that is frame 27: 12 ticks of the opening logos, one tick per row, then
                        // 10 ticks of the closing logos.
                        if (this.frameCount == 12 + GameConfig.skillTable.length + 10) {
                            this.shutdown();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, 240, 320);
                        // 18 background tiles 10 pixels apart cover x 31 to 201.
                        for (int i = 0; i < 18; ++i) {
                            this.graphics.drawImage(this.backgroundImage, 31 + i * 10, 55, GameConfig.anchorTop);
                        }
                        for (int i = 0; i < 3; ++i) {
                            // Three reels 52 pixels apart, at x 43, 95 and 147, match the three
                            // logo positions below.
                            this.graphics.drawImage(this.machineUp, 43 + i * 52, 102, GameConfig.anchorTop);
                            this.graphics.drawImage(this.machineDown, 43 + i * 52, 187, GameConfig.anchorTop);
                        }
                        if (this.frameCount < 12) {
                            this.graphics.drawImage(this.logoAnim, 43, 127, GameConfig.anchorTop);
                            this.graphics.drawImage(this.titleLogo, 95, 127, GameConfig.anchorTop);
                        }
                        else if (this.frameCount < 12 + GameConfig.skillTable.length) {
                            // Each table row gives one value per reel: 0 shows the down image, 1
                            // the middle image and 2 the up image. Each tick shows the next row.
                            final int n = this.frameCount - 12;
                            final Image[] array = new Image[3];
                            for (int j = 0; j < 3; ++j) {
                                if (GameConfig.skillTable[n][j] == 0) {
                                    array[j] = this.animDownLogo;
                                }
                                else if (GameConfig.skillTable[n][j] == 1) {
                                    array[j] = this.animMidLogo;
                                }
                                else if (GameConfig.skillTable[n][j] == 2) {
                                    array[j] = this.animUpLogo;
                                }
                            }
                            this.graphics.drawImage(array[0], 43, 127, GameConfig.anchorTop);
                            this.graphics.drawImage(array[1], 95, 127, GameConfig.anchorTop);
                            this.graphics.drawImage(array[2], 147, 127, GameConfig.anchorTop);
                        }
                        else {
                            this.graphics.drawImage(this.t4Logo, 43, 127, GameConfig.anchorTop);
                            this.graphics.drawImage(this.logoAnim, 95, 127, GameConfig.anchorTop);
                            this.graphics.drawImage(this.zsLogo, 147, 127, GameConfig.anchorTop);
                        }
                        break;
                    }
                    case 3: {
                        this.backgroundImage = null;
                        this.titleLogo = null;
                        this.t4Logo = null;
                        this.logoAnim = null;
                        this.zsLogo = null;
                        this.animUpLogo = null;
                        this.animDownLogo = null;
                        this.animMidLogo = null;
                        this.machineUp = null;
                        this.machineDown = null;
                        // The player made when the prompt loaded lives on through the animation
                        // and is stopped and dropped here.
                        this.sound.stop();
                        this.sound = null;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    private void setStage(final byte stage) {
        // The old stage is freed before the new stage loads, which keeps only one stage's images
        // alive at a time.
        this.handleStage(this.stage, (byte)3);
        this.stage = stage;
        this.frameCount = 0;
        this.handleStage(this.stage, (byte)0);
    }
    
    public final void run() {
        while (this.running) {
            final long now = GuiUtil.currentTimeMillis();
            // The update runs before the counter moves, so a stage's first update sees frameCount
            // 0.
            this.handleStage(this.stage, (byte)1);
            ++this.frameCount;
            this.repaint();
            // serviceRepaints blocks until paint has run, so each tick paints exactly the state
            // this update produced.
            this.serviceRepaints();
            final long n = GuiUtil.currentTimeMillis() - now;
            try {
                // The sleep tops the tick up to 120 ms. For example, 30 ms of work leaves a 90 ms
                // wait; 120 ms or more only yields. An interrupt just ends the wait early.
                if (n < 120L) {
                    synchronized (this) {
                        this.wait(120L - n);
                    }
                }
                else {
                    Thread.yield();
                }
            }
            catch (InterruptedException ex) {}
        }
        // Once the loop ends, whichever stage was running releases its resources.
        this.handleStage(this.stage, (byte)3);
    }
    
    private void shutdown() {
        this.overlayImage = null;
        this.titleImage = null;
        // This is called from the update phase, so the current tick still finishes before the loop
        // sees the flag. The menu is shown before the last stage's phase 3 runs.
        this.running = false;
        this.midlet.showMenu();
    }
}
