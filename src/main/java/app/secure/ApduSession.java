package app.secure;

/**
 * An APDU session a BLE peer talks to: each complete incoming message is an APDU, its answer goes
 * back to the peer.
 */
public interface ApduSession {

    /**
     * @return the answer to send back, or null when there is none
     */
    byte[] transmitApdu(byte[] apdu);

    boolean isPendingOpen();

    boolean isSessionOpen();

    ApduSession getSession();

    void release();

    int getPriority();

    String getLabel();

    /**
     * Opens the session.
     *
     * @return a message to send to the peer first, or null
     */
    byte[] startSession();
}
