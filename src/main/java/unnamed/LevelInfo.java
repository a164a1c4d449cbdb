package unnamed;

/**
 * A mission of the quest log: status 0 hidden text, 1 active, 2 done.
 */
public final class LevelInfo {
	public int id;
	public int status;
	public String detail;

	public LevelInfo(int id, String detail) {
		this.id = id;
		this.detail = detail;
	}
}
