package unnamed;

/**
 * A hero class or monster of property.bin: stats[0] battle sprite, stats[1] level field, stats[2..]
 * the base values of rows 0..18; knownIds the skills or enemy pattern; drops the drop pairs.
 */
public final class CharTemplate {
	public String name;
	public short[] stats;
	public short[] knownIds;
	public short[] drops;
}
