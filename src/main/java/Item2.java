/**
 * Plain item record; construction sets state -1, direction 1, hidden false.
 */
public final class Item2 {

public int index;
	
	public short level;
	
	String name, description;
	
	byte state,direction;
	boolean hidden;
	
	public Item2(){
		state = -1;
		direction = 1;
		hidden = false;
	}

	public ParticleSystem sprite = null;
}
