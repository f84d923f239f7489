/*
 * value is final, so a holder never changes after construction.
 */
package holders;

/**
 * Holds one value; kind is the tag its creator passes and is not read.
 */
public final class ValueHolder {

    public final Object value;

    public ValueHolder(final int kind, final Object value) {
        this.value = value;
    }
}
