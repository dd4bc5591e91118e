package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

/**
 * Relays a reader's APDUs to the applet selected when the session opened; closing it closes the
 * secure element connection.
 */
public class SecureElementReaderSession implements ReaderSession {
    private final SecureElementConnection connection;
    private boolean open;

    /**
     * standard selects with the topmost protocol bit set (contactless).
     */
    public SecureElementReaderSession(SecureElementConnection connection, byte[] appletId, boolean standard)
            throws IOException {
        this.connection = connection;
        connection.select(appletId, standard);
        open = true;
    }

    /**
     * A failed transmit answers UNKNOWN (6F00) to the reader.
     */
    @Override
    public ApduResult process(ApduCommand command) {
        try {
            return connection.send(command);
        } catch (IOException e) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open && connection.isConnectionOpen();
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            connection.close();
        }
    }
}
