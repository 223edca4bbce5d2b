/*
 * Draws falling sprite particles in two waves that take turns. reset sizes the arrays, sets the
 * number of waves from a duration (one per 125 units), and seeds wave one. Each paint call draws
 * the particles, moves them down and counts that wave's timer from 250. When the running wave's
 * timer reaches 125, the other wave is seeded, as long as more waves are due. Nothing is drawn or
 * advanced until the state is 0 and the sprite loaded by loadSprite is ready.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Falling particle effect drawn in up to two overlapping waves.
public final class ParticleEffect {

    public ParticleEffect() {
        // Horizontal sway offsets (46 entries) added to a particle's x position as it falls
        byte[] buf = new byte[46];
        // The values climb from -21 to 21 in steps of 2 and then fall back; entries 11 and 34 stay
        // 0. Stepping through the table swings a particle one way and back.
        buf[0] = -21;
        buf[1] = -19;
        buf[2] = -17;
        buf[3] = -15;
        buf[4] = -13;
        buf[5] = -11;
        buf[6] = -9;
        buf[7] = -7;
        buf[8] = -5;
        buf[9] = -3;
        buf[10] = -1;
        buf[12] = 1;
        buf[13] = 3;
        buf[14] = 5;
        buf[15] = 7;
        buf[16] = 9;
        buf[17] = 11;
        buf[18] = 13;
        buf[19] = 15;
        buf[20] = 17;
        buf[21] = 19;
        buf[22] = 21;
        buf[23] = 21;
        buf[24] = 19;
        buf[25] = 17;
        buf[26] = 15;
        buf[27] = 13;
        buf[28] = 11;
        buf[29] = 9;
        buf[30] = 7;
        buf[31] = 5;
        buf[32] = 3;
        buf[33] = 1;
        buf[35] = -1;
        buf[36] = -3;
        buf[37] = -5;
        buf[38] = -7;
        buf[39] = -9;
        buf[40] = -11;
        buf[41] = -13;
        buf[42] = -15;
        buf[43] = -17;
        buf[44] = -19;
        buf[45] = -21;
        swayOffsets = buf;
        // Used as the modulus that wraps each particle's frame counter into the sway table.
        swayLength = swayOffsets.length;
    }

    public final void loadSprite(byte b, int i) {
        // Loads the sprite once, and only while the state is 0.
        if (state == 0 && sprite == null) {
            sprite = (SpriteSheet) RecordCache.getEntry(b, String.valueOf(i), false);
        }
    }

    public final void reset(int i, int j, boolean flag) {
        count = i;
        // Integer division: j = 500 gives 4 waves, and j below 125 gives 0. With 0 waves, the
        // second-wave arrays are never allocated, and the first paint stops the effect after
        // drawing one frame.
        cycles = (byte) (j / 125);
        cyclesCompleted = 0;
        posXArr2 = new int[count];
        posYArr2 = new int[count];
        frameArr1 = new int[count];
        kindArr1 = new byte[count];
        if (cycles > 0) {
            posXArr3 = new int[count];
            posYArr3 = new int[count];
            frameArr2 = new int[count];
            kindArr2 = new byte[count];
        }
        spawn();
        running = true;
    }

    private void spawn() {
        activeFlags[0] = true;
        timer1 = 250;
        for (int i = 0; i < count; i++) {
            // Java's % keeps the sign, so x falls in 13..187 and y in -219..39, meaning most
            // particles start above the top. The frame starts at a random point, so the particles
            // sway out of step.
            posXArr2[i] = random.nextInt() % 88 + 100;
            posYArr2[i] = random.nextInt() % 130 - 90;
            frameArr1[i] = GuiUtil.abs(random.nextInt() % timer1);
            kindArr1[i] = (byte) GuiUtil.abs(random.nextInt() % 4);
        }
    }

    public final void paint(Graphics g) {
        // Returning here also freezes the timers, so the effect pauses rather than skipping ahead.
        if (state != 0 || sprite == null || !sprite.isLoaded()) {
            return;
        }
        if (running) {
            for (int i = 0; i < count; i++) {
                if (activeFlags[0]) {
                    // Kind 0 always draws frame 0. Other kinds switch between frames 1 and 2 every
                    // two ticks of timer1. Their kind, passed as the draw flags, steps 1→3→1 or
                    // 2→4→2 and never becomes 0.
                    if (kindArr1[i] == 0) {
                        sprite.drawFrameFlags(g, 0, posXArr2[i] + swayOffsets[frameArr1[i] % swayLength], posYArr2[i], kindArr1[i]);
                    } else {
                        if (timer1 % 4 < 2) {
                            sprite.drawFrameFlags(g, 1, posXArr2[i] + swayOffsets[frameArr1[i] % swayLength], posYArr2[i], kindArr1[i]);
                        } else {
                            sprite.drawFrameFlags(g, 2, posXArr2[i] + swayOffsets[frameArr1[i] % swayLength], posYArr2[i], kindArr1[i]);
                        }
                        kindArr1[i] = (byte) ((kindArr1[i] + 1) % 4 + 1);
                    }
                    // Each visible frame moves a particle down 2 pixels and advances its sway
                    // index by one.
                    posYArr2[i] += 2;
                    frameArr1[i] = (short) GuiUtil.abs(frameArr1[i] + 1);
                }
                if (activeFlags[1]) {
                    if (kindArr2[i] == 0) {
                        sprite.drawFrameFlags(g, 0, posXArr3[i] + swayOffsets[frameArr2[i] % swayLength], posYArr3[i], kindArr2[i]);
                    } else {
                        // This alternation follows timer1, not timer2.
                        if (timer1 % 4 < 2) {
                            sprite.drawFrameFlags(g, 1, posXArr3[i] + swayOffsets[frameArr2[i] % swayLength], posYArr3[i], kindArr2[i]);
                        } else {
                            sprite.drawFrameFlags(g, 2, posXArr3[i] + swayOffsets[frameArr2[i] % swayLength], posYArr3[i], kindArr2[i]);
                        }
                        kindArr2[i] = (byte) ((kindArr2[i] + 1) % 4 + 1);
                    }
                    posYArr3[i] += 2;
                    frameArr2[i] = (short) GuiUtil.abs(frameArr2[i] + 1);
                }
            }

            if (activeFlags[0]) {
                timer1--;
                if (timer1 <= 0) {
                    cyclesCompleted++;
                    activeFlags[0] = false;
                } else if (timer1 == 125 && cyclesCompleted < cycles) {
                    activeFlags[1] = true;
                    timer2 = 250;
                    for (int j = 0; j < count; j++) {
                        posXArr3[j] = random.nextInt() % 88 + 100;
                        posYArr3[j] = random.nextInt() % 130 - 90;
                        frameArr2[j] = GuiUtil.abs(random.nextInt() % timer1);
                        kindArr2[j] = (byte) GuiUtil.abs(random.nextInt() % 4);
                    }
                    cyclesCompleted++;
                }
            }

            if (activeFlags[1]) {
                timer2--;
                if (timer2 <= 0) {
                    cyclesCompleted++;
                    activeFlags[1] = false;
                } else if (timer2 == 125 && cyclesCompleted < cycles) {
                    // Wave two's midpoint reseeds wave one through spawn, which resets timer1 to
                    // 250.
                    spawn();
                    cyclesCompleted++;
                }
            }
        }

        // This sits outside the running block, so it also runs while the effect is already
        // stopped.
        if (cyclesCompleted >= cycles) {
            running = false;
            activeFlags[0] = (activeFlags[1] = false);
        }
    }

    /**
     * Any value other than 0 stops both painting and sprite loading.
     */
    public final void setState(byte state) {
        this.state = state;
    }

    private Random random = new Random();
    private byte state = 0;
    private byte cycles = 0;
    private byte cyclesCompleted = 0;
    private SpriteSheet sprite = null;
    private boolean running = true;
    private int posXArr2[];
    private int posYArr2[];
    private int frameArr1[];
    private int count;
    private short timer1 = 250;
    private byte kindArr1[];
    private int posXArr3[];
    private int posYArr3[];
    private int frameArr2[];
    private byte kindArr2[];
    private short timer2 = 250;
    /**
     * Index 0 marks wave one as active, index 1 wave two.
     */
    private boolean activeFlags[] = new boolean[2];
    private byte swayOffsets[];
    private int swayLength;
}
