package app.secure;

/**
 * Failure of a GATT operation. Thrown from the connection's event handlers and reported to the
 * connection's onError.
 */
public class GattException extends RuntimeException {

    /**
     * True when the link itself is unusable (a GATT call could not be started), false when only
     * the peer's answer was unexpected.
     */
    private final boolean linkFailure;

    public GattException(String message) {
        this(message, false);
    }

    public GattException(String message, boolean linkFailure) {
        super(message);
        this.linkFailure = linkFailure;
    }
}
