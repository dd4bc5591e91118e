package app.secure;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Message exchange over one GATT link, for the client and for the server role. Outgoing messages
 * are split by {@link ApduFragmenter} at the link's MTU; incoming fragments are joined until the
 * FINAL or STAND_ALONE one. A complete incoming message goes to the session, if there is one
 * (opened first if need be), and the session's answer is queued to go back; without a session it
 * is kept for receiveBuffer.
 */
public class MessageHandler {

    private final ApduFragmenter fragmenter = new ApduFragmenter();
    private final ApduSession session;
    private final Deque<byte[]> outgoing = new ArrayDeque<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** Not yet fragmented: it is split at first send, once the MTU is known. */
    private byte[] unsentMessage;
    private boolean messageComplete;

    /**
     * @param session answers the incoming messages, or null
     * @param message first message to send, or null
     */
    public MessageHandler(ApduSession session, byte[] message) {
        this.session = session;
        this.unsentMessage = message;
    }

    /**
     * A handler with a session serves any client; the session opens with the client's first
     * message.
     */
    public boolean accepts(DeviceSession device) {
        return session != null;
    }

    /**
     * @return true if there is something to send to the device
     */
    public boolean hasMorePayloads(DeviceInfo device) {
        return device != null && hasMorePayloads();
    }

    public boolean hasMorePayloads() {
        return unsentMessage != null || !outgoing.isEmpty();
    }

    public byte[] nextPayload() {
        if (unsentMessage != null) {
            byte[] message = unsentMessage;
            unsentMessage = null;
            queue(message);
        }
        return outgoing.poll();
    }

    /**
     * Starts a new incoming message if the last one was complete.
     */
    public void startReceiving() {
        if (messageComplete) {
            incoming.reset();
            messageComplete = false;
        }
    }

    public void appendFragment(byte[] value) {
        SeosFragment fragment = fragmenter.parseFragment(value);
        SeosFragment.FragmentType type = fragment.getType();
        if (type == SeosFragment.FragmentType.INITIAL || type == SeosFragment.FragmentType.STAND_ALONE) {
            incoming.reset();
        }
        byte[] body = fragment.getBody();
        incoming.write(body, 0, body.length);

        if (type == SeosFragment.FragmentType.FINAL || type == SeosFragment.FragmentType.STAND_ALONE) {
            messageComplete = true;
            if (session != null) {
                if (!session.isSessionOpen()) {
                    queue(session.startSession());
                }
                queue(session.transmitApdu(incoming.toByteArray()));
            }
        }
    }

    /**
     * @return the bytes received so far (the last complete message, if any); the buffer is emptied
     */
    public byte[] receiveBuffer() {
        byte[] received = incoming.toByteArray();
        incoming.reset();
        messageComplete = false;
        return received;
    }

    /**
     * Server role: one written fragment.
     */
    public void onData(byte[] value) {
        startReceiving();
        appendFragment(value);
    }

    public boolean hasPendingData() {
        return hasMorePayloads();
    }

    public byte[] getPendingData() {
        return nextPayload();
    }

    public void onMtuChanged(int mtu) {
        fragmenter.setMtu(mtu);
    }

    public void reset() {
        outgoing.clear();
        unsentMessage = null;
        receiveBuffer();
    }

    private void queue(byte[] message) {
        if (message != null) {
            for (SeosFragment fragment : fragmenter.fragment(message)) {
                outgoing.add(fragment.toBytes());
            }
        }
    }
}
