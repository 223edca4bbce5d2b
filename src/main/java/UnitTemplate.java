/**
 * Holds field defaults for a selectable template: base health 10, speed 3, attack 4 and defense 5,
 * and a maximum level of 10. It also carries animation state with facing -1, further numeric
 * attributes, skill ids, a script table, and raw icon and model bytes. It declares no methods of
 * its own.
 */
public final class UnitTemplate extends SelectionState{

     public int baseHealth = 10;
     public int baseSpeed = 3;
     public int baseAttack = 4;
     public int baseDefense = 5;

     public byte animFlags = (byte) 0;
     public byte animIndex = (byte) 0;
     public boolean looping = false;
     public byte hitStun = (byte) 0;
     public byte facing = (byte) -1;

     public int maxLevel = 10;

     public byte cooldown = (byte) 0;
     public short range = (short) 0;
     public short castRange = (short) 0;
     public short mana = (short) 0;
     public byte tier = (byte) 0;
     public byte rarity = (byte) 0;
     public short value = (short) 0;
     public byte power = (byte) 0;
     public short durability = (short) 0;
     public byte slotType = (byte) 0;
     public byte element = (byte) 0;
     public byte flags = (byte) 0;

     public short[] skillIds = null;

     public short cost = (short) 0;
     public byte minLevel = (byte) 0;
     public byte maxStack = (byte) 0;

     LookupTable script = null;

     public byte[] iconData = null;
     public byte[] modelData = null;

}
