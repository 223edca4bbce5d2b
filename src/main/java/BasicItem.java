/**
 * Equipment whose rank starts at 1, which Inventory files among its basics.
 */
public final class BasicItem extends Equipment
{
	public BasicItem() {
		this.rank = 1;
	}
}
