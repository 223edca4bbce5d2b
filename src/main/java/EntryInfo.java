/**
 * An entry of the player's entry list (GameState.entries) as the sorted list of GameProtocol.
 * buildDataSource reads it: its order, id, name, state, value and place.
 */
public final class EntryInfo {
    public int order;
    public int id;
    public String name = "";
    public byte state;
    public short value;
    public int x;
    public short y;

    public EntryInfo() {
    }
}
