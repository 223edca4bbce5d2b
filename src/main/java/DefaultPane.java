/**
 * Skill subclass whose only change is setting its rank to 2.
 */
public final class DefaultPane extends Skill {
    public DefaultPane() {
        this.rank = 2;
    }
}
