/*
 * An ErrorStatus built from just the CORRUPT_ENCRYPTION_KEY event type.
 */
package app.secure;

public class CorruptKeyError extends ErrorStatus {
    public CorruptKeyError() {
        super(KeyEventSource.EventType.CORRUPT_ENCRYPTION_KEY);
    }
}
