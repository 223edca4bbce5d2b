/**
 * Holds one item's id, count, label, rarity and a slot index that starts at -1.
 */
public final class ItemEntry {
     int id;
     byte count, slotIndex = -1;
     String label;
     byte rarity;
}
