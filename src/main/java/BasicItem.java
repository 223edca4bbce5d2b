public final class BasicItem extends Skill
{
	public BasicItem() {
		this.rank = 1;
	}
}
