/*
 * Wraps a mutable int id for use as a hash key. equals and hashCode depend on id alone.
 */
package unnamed;

public final class Handle {
	
	public int id;

	public Handle() {}
	
	public Handle(int id) {
		this.id = id;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof Handle)) {
			return false;
		} else {
			return ((Handle) obj).id == id;
		}
	}
	
	@Override
	public final int hashCode() {
		return id;
	}
}
