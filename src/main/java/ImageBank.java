/**
 * A row of a server list of goods (GameProtocol.records): id, kind, name, description, price and
 * amount.
 */
public final class ImageBank {
    public int id;
    public byte type;
    public String name = "";
    public String info = "";
    public int cost;
    public int amount;

    public ImageBank() {
    }
}
