package app.secure;

/**
 * A response APDU from the card: response data followed by SW1 SW2.
 */
public class KeySlot {
    private final byte[] bytes;

    public KeySlot(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
