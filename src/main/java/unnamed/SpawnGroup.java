package unnamed;

/**
 * A trigger zone of a scene: the tiles (short[]{x, y}) and the script they run.
 */
public final class SpawnGroup {
	public Object[] positions;
	public Object[] script;

	public SpawnGroup(Object[] positions, Object[] script) {
		this.positions = positions;
		this.script = script;
	}
}
