/**
 * A text of the message panel (GameProtocol.messages2): the text wrapped into lines and the line
 * the panel shows first.
 */
public final class Message {
    public int id;
    public int kind;
    public String text = "";
    public String[] lines;
    public int index;

    public Message() {
    }
}
