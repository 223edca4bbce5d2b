/**
 * A task of the player's task list (GameProtocol.effects): its id, its code (value; the thousands
 * give the kind), the text of its conditions and the amount done.
 */
public final class Quest {
    public int id;
    public short value;
    public byte kind;
    public String flags = "";
    public short amount;
    public byte labelCount;
    public short extra;
    public int count;

    public Quest() {
    }
}
