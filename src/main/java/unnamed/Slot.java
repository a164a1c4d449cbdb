/*
 * A record of visible and active flags plus an Object payload. equals and hashCode use only the
 * private key, so two slots with the same key count as equal.
 */
package unnamed;

public final class Slot {
	
	private int key;
	
	public boolean visible;
	public boolean active;
	public Object[] payload;

	public Slot(int key, boolean visible, boolean active, Object[] payload) {
		this.key = key;
		this.visible = visible;
		this.active = active;
		this.payload = payload;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof Slot)) {
			return false;	
		} else {
			return ((Slot) obj).key == key;
		}
	}
	
	@Override
	public final int hashCode() {
		return key;
	}

}
