/**
 * A trade with another player (GameProtocol.map): the partner's name and avatar, the items the
 * player puts up (primaryItems) and the partner's items (secondaryItems).
 */
public final class Map {
    private GameProtocol game;
    public String title;
    public short code;
    public Equipment[] primaryItems = new Equipment[10];
    public Equipment[] secondaryItems = new Equipment[10];

    public Map(GameProtocol game) {
        this.game = game;
    }

    /** An item the partner put up. */
    public final void addItem(Equipment item) {
        add(secondaryItems, item);
    }

    /** An item of the player's bag (slot) put up. */
    public final void applyItem(Equipment item, byte slot) {
        add(primaryItems, item);
    }

    private static void add(Equipment[] items, Equipment item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }

    /** The partner took back item index. */
    public final void advance(byte index) {
        if (index < 0 || index >= secondaryItems.length) {
            return;
        }
        for (int i = index; i < secondaryItems.length - 1; i++) {
            secondaryItems[i] = secondaryItems[i + 1];
        }
        secondaryItems[secondaryItems.length - 1] = null;
    }

    /** The partner took back everything they put up. */
    public final void complete() {
        for (int i = 0; i < secondaryItems.length; i++) {
            secondaryItems[i] = null;
        }
    }

    /** The trade went through: the items changed hands. */
    public final void flush() {
        for (int i = 0; i < primaryItems.length; i++) {
            primaryItems[i] = null;
        }
    }

    /** The trade was called off: the player's items are in the bag again. */
    public final void cancel() {
        for (int i = 0; i < primaryItems.length; i++) {
            if (primaryItems[i] != null) {
                primaryItems[i].visible = true;
            }
        }
        flush();
    }

    public final void close() {
        for (int i = 0; i < secondaryItems.length; i++) {
            secondaryItems[i] = null;
        }
        game = null;
    }
}
