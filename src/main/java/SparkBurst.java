/*
 * Draws falling sprite particles in two groups that take turns. init sizes the arrays and spawns
 * group A. Each render call moves every live particle down 2 pixels, sways it sideways with
 * wobbleTable, and counts its group's timer down from 250; at 125 it spawns the other group while
 * loops remain. Drawing only happens while state is 0 and the sprite is loaded.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SparkBurst {
	Random rng = new Random();
	private byte state = 0;
	/**
	 * Number of group spawns and expiries allowed, from loopTicks / 125; for example, 1000 gives
	 * 8.
	 */
	public byte loopCount = 0;
	public byte loopsDone = 0;
	SpriteSheet sprite = null;
	boolean alive = true;

	int[] xA;
	int[] yA;
	int[] frameA;
	int count;
	short timerA = 250;
	byte[] kindA;

	int[] xB;
	int[] yB;
	int[] frameB;
	byte[] kindB;
	short timerB = 250;
	private boolean[] groupActive = new boolean[2];

	/**
	 * Sideways offset per frame, 46 entries that ramp from -21 to 21 and back so each particle
	 * sways.
	 */
	private byte[] wobbleTable = {
		-21, -19, -17, -15, -13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 21, 19, 17,
		15, 13, 11, 9, 7, 5, 3, 1, 0, -1, -3, -5, -7, -9, -11, -13, -15, -17, -19, -21};
	int wobbleLength = wobbleTable.length;

	public final void loadSprite(byte type, int index) {
		// The sprite is fetched only once and only while the phase is 0.
		if ( (0 == state && sprite == null)) {
			sprite = (SpriteSheet)RecordCache.getEntry(type, String.valueOf(index),
												  false);
		}
	}

	public final void init(int count, int loopTicks, boolean alive) {
		this.count = count;
		this.loopCount = (byte)(loopTicks / 125);
		this.loopsDone = 0;

		this.xA = new int[this.count];
		this.yA = new int[this.count];
		this.frameA = new int[this.count];
		this.kindA = new byte[this.count];
		// With loopCount 0 the B arrays are never made, and the first render ends the effect
		// because loopsDone 0 already reaches loopCount.
		if (this.loopCount > 0) {
			this.xB = new int[this.count];
			this.yB = new int[this.count];
			this.frameB = new int[this.count];
			this.kindB = new byte[this.count];
		}

		this.spawnGroupA();

		this.alive = alive;
	}

	private void spawnGroupA() {
		this.groupActive[0] = true;

		this.timerA = 250;

		for (int n = 0; n < this.count; n++) {
			// Random.nextInt() can be negative, so x falls in -19 to 219 and y in -219 to 39, and
			// most particles start above the top.
			this.xA[n] = rng.nextInt() % 120 + 100;
			this.yA[n] = rng.nextInt() % 130 - 90;
			// A random phase from 0 to 249 starts each particle at a different point in the sway.
			this.frameA[n] = GuiUtil.abs(rng.nextInt() % this.timerA);
			this.kindA[n] = (byte)GuiUtil.abs(rng.nextInt() % 4);
		}

	}

	private void spawnGroupB() {
		this.groupActive[1] = true;
		this.timerB = 250;

		for (int n = 0; n < this.count; n++) {
			this.xB[n] = rng.nextInt() % 120 + 100;
			this.yB[n] = rng.nextInt() % 130 - 90;
			this.frameB[n] = GuiUtil.abs(rng.nextInt() % this.timerB);
			this.kindB[n] = (byte)GuiUtil.abs(rng.nextInt() % 4);
		}

	}

	public final void render(Graphics g) {
		if (0 == state && sprite != null) {
			if (sprite.isLoaded()) {
				this.renderGroups(g);
			}
		}
	}

	private void renderGroups(Graphics g) {
		if (this.alive) {
			for (int n = 0; n < this.count; n++) {
				if (this.groupActive[0]) {
					// Kind 0 always draws frame 0; other kinds draw frame 1 or 2 by the timer and
					// step 1 to 3 to 1 or 2 to 4 to 2, and the kind is passed to drawFrameFlags.
					if (this.kindA[n] == 0) {
						this.sprite.drawFrameFlags(g, 0, this.xA[n] + this.wobbleTable[ (this.frameA[n] % this.wobbleLength)],
										 this.yA[n], this.kindA[n]);
					} else {
						if ( (this.timerA % 4) < 2) {
							this.sprite.drawFrameFlags(g, 1, this.xA[n] + this.wobbleTable[ (this.frameA[n] % this.wobbleLength)],
										  this.yA[n], this.kindA[n]);
						} else {
							this.sprite.drawFrameFlags(g, 2, this.xA[n] + this.wobbleTable[ (this.frameA[n] % this.wobbleLength)],
										  this.yA[n], this.kindA[n]);
						}
						this.kindA[n] = (byte) ( ( (this.kindA[n] + 1) % 4) +
												1);
					}

					this.yA[n] += 2;
					this.frameA[n] = (short)GuiUtil.abs(this.frameA[n] + 1);
				}

				if (this.groupActive[1]) {
					if (this.kindB[n] == 0) {
						this.sprite.drawFrameFlags(g, 0, this.xB[n] + this.wobbleTable[ (this.frameB[n] % this.wobbleLength)],
										 this.yB[n], this.kindB[n]);
					} else {
						if ( (this.timerA % 4) < 2) {
							this.sprite.drawFrameFlags(g, 1, this.xB[n] + this.wobbleTable[ (this.frameB[n] % this.wobbleLength)],
										  this.yB[n], this.kindB[n]);
						} else {
							this.sprite.drawFrameFlags(g, 2, this.xB[n] + this.wobbleTable[ (this.frameB[n] % this.wobbleLength)],
										  this.yB[n], this.kindB[n]);
						}
						this.kindB[n] = (byte) ( ( (this.kindB[n] + 1) % 4) +
												1);
					}

					this.yB[n] += 2;
					this.frameB[n] = (short)GuiUtil.abs(this.frameB[n] + 1);
				}
			}

			// 两组交替：一组计时过半时生成另一组
			if (this.groupActive[0]) {
				this.timerA--;

				if (this.timerA <= 0) {
					// loopsDone counts both spawns and expiries: with loopCount 2, A spawning B at
					// 125 makes 1 and A expiring makes 2, which ends the effect.
					this.loopsDone++;
					this.groupActive[0] = false;
				} else if (this.timerA == 125 &&
						   this.loopsDone < this.loopCount) {
					this.spawnGroupB();
					this.loopsDone++;
				}
			}

			if (this.groupActive[1]) {
				this.timerB--;

				if (this.timerB <= 0) {
					this.loopsDone++;
					this.groupActive[1] = false;
				} else if (this.timerB == 125 &&
						   this.loopsDone < this.loopCount) {
					this.spawnGroupA();
					this.loopsDone++;
				}
			}

		}

		// Once the count is reached both groups stop at once, even those still falling.
		if (this.loopsDone >= this.loopCount) {
			this.alive = false;
			this.groupActive[1] = this.groupActive[0] =
					false;
		}
	}

	/**
	 * Any phase other than 0 stops both drawing and sprite loading.
	 */
	public final void setPhase(byte phase) {
		this.state = phase;
	}

	/** Same as setPhase. */
	public final void setMode(byte phase) {
		this.setPhase(phase);
	}

	/** Same as loadSprite. */
	public final void update(byte type, int index) {
		this.loadSprite(type, index);
	}
}
