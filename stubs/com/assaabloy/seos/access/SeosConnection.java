// Stand-in for the Seos protocol library's connection: opens sessions over a secure element connection.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Sends the selection; any status but 9000 fails the session. */
    public Session establishSession(SessionParameters parameters) throws IOException, SessionException {
        ApduResult selected = connection.send(parameters.getSelection().toApdu());
        if (selected.status() != StatusWord.NO_ERROR) {
            throw new SessionException("Selection failed: " + selected.status());
        }
        return new SeosSession(selected);
    }

    private final class SeosSession implements Session {
        private final ApduResult selectionResult;
        private boolean open = true;

        SeosSession(ApduResult selectionResult) {
            this.selectionResult = selectionResult;
        }

        @Override
        public CommandResult execute(Command command) {
            if (!open) {
                throw new SeosException("Session closed");
            }
            try {
                ApduResult result = connection.send(command.toApdu());
                Object data = result.status() == StatusWord.NO_ERROR ? command.parse(result.getData()) : null;
                return new CommandResult(result.status(), data);
            } catch (IOException e) {
                throw new SeosException("Command failed", e);
            }
        }

        @Override
        public Object selectionResult() {
            return selectionResult;
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
