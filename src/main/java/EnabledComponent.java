public final class EnabledComponent extends Skill {

	public EnabledComponent()
	{
		this.enabled = true;
	}
}
