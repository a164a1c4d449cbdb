/*
 * Wraps an int so it can be used as a key in hash tables, with equality and hash code both taken
 * from value.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object object) {
        return object instanceof IntKey && ((IntKey) object).value == this.value;
    }

    @Override
    public final int hashCode() {
        return this.value;
    }
}
