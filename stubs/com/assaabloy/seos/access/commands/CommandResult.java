// Stand-in for the Seos protocol library's command result: status word and the object read from the answer.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

public class CommandResult {
    private final StatusWord status;
    private final Object responseData;

    public CommandResult(StatusWord status, Object responseData) {
        this.status = status;
        this.responseData = responseData;
    }

    public StatusWord status() {
        return status;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    public Object responseData() {
        return responseData;
    }
}
