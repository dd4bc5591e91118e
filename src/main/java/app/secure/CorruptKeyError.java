package app.secure;

public class CorruptKeyError extends ErrorStatus {
    public CorruptKeyError() {
        super(KeyEventSource.EventKind.CORRUPT_ENCRYPTION_KEY);
    }
}
