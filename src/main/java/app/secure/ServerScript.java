package app.secure;

import java.util.ArrayList;
import java.util.List;

/**
 * A script from the endpoint server: the command APDUs to run on the Seos applet, in order.
 */
public class ServerScript {
    private final List<byte[]> commands;

    public ServerScript(List<byte[]> commands) {
        this.commands = new ArrayList<byte[]>(commands);
    }

    public List<byte[]> getCommands() {
        return new ArrayList<byte[]>(commands);
    }
}
