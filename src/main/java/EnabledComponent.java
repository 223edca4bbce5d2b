/**
 * A Skill subclass whose instances start with active set to true.
 */
public final class EnabledComponent extends Skill {

	public EnabledComponent()
	{
		this.active = true;
	}
}
