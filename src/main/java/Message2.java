/**
 * A notice from the server waiting in GameProtocol's inbox and messages queues: its type (the
 * opcode or screen it belongs to), its text and the values that go with it.
 */
public final class Message2 {
    public int type;
    public String text = "";
    public int param;
    public int data;
    public long value;
    public int kind;
    public int category;
    public int extra;
    public byte flag;
    public int opcode;
    public int code;
    public int time;

    public Message2() {
    }
}
