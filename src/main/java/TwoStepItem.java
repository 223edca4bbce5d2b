/**
 * Equipment with rank set to 2. Everything else is inherited.
 */
public final class TwoStepItem extends Equipment 
{
	public TwoStepItem()
	{
		rank = 2;
	}
}
