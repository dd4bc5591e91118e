/*
 * Immutable holder pairing a value with a long timestamp. The fields are final and have no
 * setters, but the value object is stored as given.
 */
package app.secure;

/**
 * A generic pair of type <value, timestamp>.
 */
public final class Timestamped<T> {
    private final long timestamp;
    private final T value;

    public Timestamped(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public final T getValue() {
        return value;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
