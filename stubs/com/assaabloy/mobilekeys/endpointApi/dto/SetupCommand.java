// Stand-in for the endpoint server DTO of one setup/update command: its type and the APDU script (hex) it carries.
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.ArrayList;
import java.util.List;

public class SetupCommand {

    public enum CommandType {
        CDM,
        POLL,
        PERSONALIZE,
        AKE
    }

    private CommandType commandType;
    private List<String> script = new ArrayList<>();

    public CommandType getCommandType() {
        return commandType;
    }

    public List<String> getScript() {
        return script == null ? new ArrayList<String>() : script;
    }
}
