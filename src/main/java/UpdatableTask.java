/**
 * Abstract unit of work with an update step, a priority byte and a next link for chaining.
 */
public abstract class UpdatableTask {
    public byte priority = 0;
    public UpdatableTask next = null;

    public abstract void update();
}
