/**
 * One of the 38 shortcut slots of GameProtocol (slots and altSlots): its kind, the id of the
 * skill, item or command it holds, and the server's value for it. Kinds 0 to 2 and 5 carry a
 * full Clock record; kinds 3 and 4 only an id and a value.
 */
public class Slot {
    public int id;
    public byte type;
    public byte kind;
    public byte status;
    public int state;
    public byte phase;
    public int cooldown;
    public int ownerId;
    public int itemId;
    public short slotValue;
    public short extraValue;
    public short value;
    public byte slotState;
    public byte slotCount;
    public byte slotFlags;

    public Slot() {
        type = -1;
    }
}
