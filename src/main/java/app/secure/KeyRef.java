package app.secure;

/**
 * A command APDU as sent to the card.
 */
public class KeyRef {
    private final byte[] bytes;

    public KeyRef(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
