package unnamed;

/**
 * One entry of item.bin: an item, a piece of equipment or a skill. Resources keeps one shared
 * instance per id, so the counts changed by one screen are seen by all.
 */
public final class Item {
	public int id;
	public String name;
	public String description;
	public int type;
	public short[] stats;
	public short[] extra;
	public int count;
	public int usedCount;
	public int price;
}
