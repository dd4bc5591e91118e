package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * A Seos session that owns the secure element connection it runs on: closing the session closes
 * the connection that SeosSessionManager.openSession opened.
 */
public class SecureElementSession implements Session {
    private final SecureElementConnection connection;
    private final Session session;

    public SecureElementSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public CommandResult execute(Command command) {
        return session.execute(command);
    }

    @Override
    public Object selectionResult() {
        return session.selectionResult();
    }

    @Override
    public void close() {
        try {
            session.close();
        } finally {
            connection.close();
        }
    }
}
