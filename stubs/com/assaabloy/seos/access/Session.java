// Stand-in for the Seos protocol library's session with the Seos applet.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

public interface Session {
    CommandResult execute(Command command);

    /** The answer to the selection the session was opened with. */
    Object selectionResult();

    void close();
}
