/*
 * Plays a stream of effect cells from a DataBlock, one cell per tick, and spawns a pooled
 * FrameEffect particle for each record in the current cell. init binds the target, data, spawner
 * and start delay. syncTick then advances according to playMode, ages and recycles expired
 * particles, and sorts new ones into two lists split at layerThreshold. paintBorder draws the back
 * list and then the front list, shifted by offsets that may be randomly jittered. update returns
 * every owned particle to RecordCache and resets the fields so the pooled object can be used
 * again.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem extends Element {

	public byte flags5;
	private DataBlock dataSource;
	public ParticleSystem sibling;

	/**
	 * Starts at -1 so that the first syncTick advances to cell 0.
	 */
	private int index = -1;
	private int delayCount = 0;
	public int repeatCount = 0;
	public int playMode = 0;	
	public static byte MODE_SEQUENTIAL = 0;		
	private static byte MODE_COUNTED = 1;
	public static byte MODE_LOOP = 2;
	public static byte layerThreshold = 7;

	/**
	 * Index 0 holds particles whose layer is below layerThreshold and is painted first; index 1
	 * holds the rest and is painted over it.
	 */
	private FrameEffect[] particleLists = new FrameEffect[2];
	private Element target;
	private AnimationSet spawner;

	private byte baseX;
	private byte baseY;
	private byte randomRangeX;
	private byte randomRangeY;
	private short offsetX;
	private short offsetY;

	public ParticleSystem() {
		this.priority = 4;
	}

	/**
	 * Must run before syncTick, which reads dataSource and target. The scene is taken from the
	 * actor, so actor must not be null.
	 */
	public final void init(PlayerState actor, DataBlock data, AnimationSet anim, int delay) {
		this.target = actor;
		this.dataSource = data;
		this.spawner = anim;
		this.scene = this.target.scene;
		this.delayCount = delay;
	}

	private void insertParticle(int list, FrameEffect particle) {
		// Insert the particle before the first one whose layer (low nibble of
		// frameCount) is not lower, keeping the list sorted by ascending layer.
		try {
			FrameEffect current;
			if ((current = this.particleLists[list]) == null) {
				this.particleLists[list] = particle;
			} else {
				FrameEffect prev = null;
				while (current != null) {
					// An equal layer also stops the scan, so the new particle goes before older
					// particles of the same layer and is painted beneath them.
					if ((current.frameCount & 15) >= (particle.frameCount & 15)) {
						if (prev == null) {
							this.particleLists[list] = particle;
							particle.next3 = current;
						} else {
							prev.next3 = particle;
							particle.next3 = current;
						}
						return;
					}
					prev = current;
					current = current.next3;
				}
				prev.next3 = particle;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets every field except playMode and repeatCount. Particles already handed to the scene
	 * layers are not in these lists, so they are not recycled here.
	 */
	public final void update() {
		dataSource = null;
		ParticleSystem self = this;
		for (int i = 0; i < 2;) {
			// Release and recycle the particles in each list.
			for (FrameEffect current = self.particleLists[i]; current != null;) {
				FrameEffect next = current.next3;
				current.update();
				RecordCache.recycle(current);
				current = next;
			}
			self.particleLists[i++] = null;
		}

		self.index = -1;
		self.delayCount = 0;
		self.flags5 = 0;
		self.baseX = 0;
		self.baseY = 0;
		self.randomRangeX = 0;
		self.randomRangeY = 0;
		self.target = null;
		self.offsetX = 0;
		self.offsetY = 0;
		self.sibling = null;
		self.spawner = null;
	}

	/**
	 * The values are narrowed to bytes. The offsets are computed now and again at each loop
	 * restart in MODE_LOOP.
	 */
	public final void setOffsets(int baseXIn, int baseYIn, int rangeXIn, int rangeYIn) {
		this.baseX = (byte) baseXIn;
		this.baseY = (byte) baseYIn;
		this.randomRangeX = (byte) rangeXIn;
		this.randomRangeY = (byte) rangeYIn;
		this.computeOffsets();
	}

	/**
	 * With a positive range the offset is the base plus ImageUtil.randomInt(range). A zero or
	 * negative range leaves the offset at the base value.
	 */
	private void computeOffsets() {
		if (this.randomRangeX > 0) {
			this.offsetX = (short) (this.baseX + ImageUtil.randomInt(this.randomRangeX));
		} else {
			this.offsetX = this.baseX;
		}
		if (this.randomRangeY > 0) {
			this.offsetY = (short) (this.baseY + ImageUtil.randomInt(this.randomRangeY));
		} else {
			this.offsetY = this.baseY;
		}
	}

	/**
	 * Returns 0 when the stream has finished and should be dropped. Returns 1 otherwise, including
	 * on ticks spent counting down the start delay.
	 */
	public final byte syncTick() {
		if (this.delayCount > 0) {
			// Waiting...
			this.delayCount--;
			return 1;
		}
		if (this.playMode == 0) {
			// Move to next data cell.
			this.index++;
			// If we've played to the end, remove the stream.
			if (this.index >= this.dataSource.index) {
				return 0;
			}
		} else if (this.playMode == ParticleSystem.MODE_COUNTED) {
			// Stop when the repeat counter has run out, otherwise count down.
			if (this.repeatCount <= 0) {
				return 0;
			}
			this.repeatCount--;
			this.index++;
			if (this.index >= this.dataSource.index) {
				this.index = 0;
			}
		} else if (this.playMode == ParticleSystem.MODE_LOOP) {
			this.index++;
			// If we've played to the end, loop again.
			if (this.index >= this.dataSource.index) {
				// A repeatCount of 0 loops forever. With 3, the count drops to 2 and then 1 at the
				// ends of the first two passes, and the end of the third pass returns 0.
				if (this.repeatCount > 0) {
					if (this.repeatCount == 1) {
						return 0;
					}
					this.repeatCount--;
				}
				this.index = 0;
				this.computeOffsets();
			}
		}

		byte[][] cells = this.dataSource.cells[this.index];
		byte flags;
		// Bit 0 of the cell's flag byte mirrors a target of kind 2 or 3. The flag is only ever set
		// here and never cleared.
		if (((flags = this.dataSource.bytes[this.index]) & 1) != 0 && (this.target.kind == 2 || this.target.kind == 3)) {
			((PlayerState) this.target).mirror = true;
		}
		// Ages the existing particles before spawning new ones: a particle whose update3 returns
		// false is unlinked, released with update and recycled.
		for (int i = 0; i < 2; i++) {
			FrameEffect current = this.particleLists[i];
			FrameEffect prev = null;
			while (current != null) {
				FrameEffect next = current.next3;
				if (!current.update3()) {
					FrameEffect particle = current;
					if (prev == null) {
						this.particleLists[i] = next;
					} else {
						prev.next3 = next;
					}
					current = next;
					particle.update();
					RecordCache.recycle(particle);
				} else {
					prev = current;
					current = next;
				}
			}
		}
		for (int i = 0; i < cells.length; i++) {
			FrameEffect particle;
			(particle = (FrameEffect) RecordCache.createPoolObject((byte) 5)).load(this, this.spawner, cells[i]);
			int type;
			// Types 3, 4 and 5 go to scene layers 0, 1 and 2 instead of this system's lists. Every
			// other type, including 2, falls through to the layer sort.
			if ((type = particle.header & 15) != 2) {
				if (type == 3) {
					this.scene.addToLayer(particle, 0);
					continue;
				} else if (type == 4) {
					this.scene.addToLayer(particle, 1);
					continue;
				} else if (type == 5) {
					// Make the offsets relative to the palette origin.
					if (this.target == null) {
						particle.offsetX += this.x - this.scene.originX;
						particle.offsetY += this.y - this.scene.originY;
					} else {
						particle.offsetX += this.target.x - this.scene.originX;
						particle.offsetY += this.target.y - this.scene.originY;
					}
					this.scene.addToLayer(particle, 2);
					continue;
				}
			}
			// Sort into the back or front list by layer.
			if ((particle.frameCount & 15) < layerThreshold) {
				this.insertParticle(0, particle);
			} else {
				this.insertParticle(1, particle);
			}
		}
		return 1;
	}

	public final void paintBorder(Graphics graphics) {
		// Positions are taken relative to the scene's selectedCol and selectedRow.
		int cx = this.x - this.scene.selectedCol;
		int cy = this.y - this.scene.selectedRow;
		this.paintList(graphics, 0, cx, cy);
		this.paintList(graphics, 1, cx, cy);
	}

	public final void paintSelection(Graphics graphics) {
	}

	public final void paintContent(Graphics graphics) {
	}

	public final void paintList(Graphics graphics, int list, int px, int py) {
		// Paint the particles in the given list, shifted by this system's offsets.
		px += this.offsetX;
		py += this.offsetY;
		for (FrameEffect current = this.particleLists[list]; current != null; current = current.next3) {
			current.paint(graphics, px, py);
		}
	}
}
