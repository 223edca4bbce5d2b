/**
 * 角色视图聚合对象
 * 包含两个 ActorView 数组：frames 与 mirroredFrames，
 * readFrames/readMirroredFrames 分别从 ByteStream 读取。
 */
public final class FrameSet {

	/** 主关键帧数组 */
	private Dialog[] frames;

	/** 成对读取的帧数组 */
	private Dialog[] mirroredFrames;

	/** 从数据流读取指定数量的主关键帧 */
	public final void readFrames(ByteStream in)
	{
		// Each frame record is read in this fixed order: int level, two strings, type byte,
		// variant, slot, short id, boolean, short sprite set, a part-count byte followed by that
		// many shorts, a visibility boolean and an int overlay.
		int count = in.readInt();
		this.frames = new Dialog[count];
		for (int i = 0; i < count; i++) {
			this.frames[i] = new Dialog();
			this.frames[i].level = in.readInt();
			this.frames[i].label = in.readString();
			this.frames[i].name = in.readString();
			this.frames[i].setType(in.readByte());
			this.frames[i].variant = in.readByte();
			this.frames[i].slot = in.readByte();
			this.frames[i].id = in.readShort();
			this.frames[i].useDefaults = in.readBoolean();
			this.frames[i].setSpriteSet(in.readShort());
			byte numParts;
			this.frames[i].allocateParts(numParts = in.readByte());
			for (int j = 0; j < numParts; j++)
				this.frames[i].setPart(in.readShort(), j);
			this.frames[i].visible = in.readBoolean();
			this.frames[i].setOverlay(in.readInt());
		}
	}

	/**
	 * 从数据流读取成对的帧数据。
	 * 为每个类型 i 读取两帧（索引 i*2 和 i*2+1），存入 mirroredFrames。
	 */
	public final void readMirroredFrames(ByteStream in)
	{
		// The count is a signed byte, and each type gets two slots, so a count of 3 gives 6
		// frames, with type 1 at indexes 2 and 3.
		int count = in.readByte();
		this.mirroredFrames = new Dialog[count << 1];
		for (int i = 0; i < count; i++) {
			// One useDefaults flag read here is shared by both frames of the type.
			boolean useDefaults = in.readBoolean();
			for (int j = 0; j < 2; j++) {
				Dialog frame = new Dialog();
				frame.setType((byte) i);
				frame.useDefaults = useDefaults;
				frame.setSpriteSet(in.readShort());
				byte numParts;
				frame.allocateParts(numParts = in.readByte());
				for (int k = 0; k < numParts; k++)
					frame.setPart(in.readShort(), k);
				// The stream carries no id for these frames, so each one is fixed at 1.
				frame.id = 1;
				frame.setOverlay(in.readInt());
				this.mirroredFrames[(i << 1) + j] = frame;
			}
		}
	}

	/** @return 主关键帧数组 */
	public final Dialog[] getFrames()
	{
		return this.frames;
	}

	/** @return 成对读取的帧数组 */
	public final Dialog[] getMirroredFrames()
	{
		return this.mirroredFrames;
	}
}
