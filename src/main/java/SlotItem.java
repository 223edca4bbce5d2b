/**
 * SlotItem is a Skill variant with rank 3 and a second selected index.
 */
public final class SlotItem extends Equipment {
	public int selected2;

	public SlotItem() {
		this.selected2 = -1;
		this.rank = 3;
	}
}
