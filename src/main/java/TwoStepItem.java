/**
 * Equipment with ticksPerStep set to 2. Everything else is inherited.
 */
public final class TwoStepItem extends Equipment 
{
	public TwoStepItem()
	{
		ticksPerStep = 2;
	}
}
