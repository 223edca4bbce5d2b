/**
 * An event of a map object that waits for the object's data (GameProtocol.pendingEvents): the
 * object's id, the text shown for it and its state.
 */
public final class PendingEvent {
    public int id;
    public String text = "";
    public int status;

    public PendingEvent() {
    }
}
