package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint server answer: the endpoint's token (setup), the commands whose scripts the
 * secure element must run, and the keys the server revoked (update).
 */
public class EndpointAnswer {
    private String accessToken;
    private List<SetupCommand> commands;
    private List<String> revoked;

    public static EndpointAnswer parse(String body) {
        try {
            EndpointAnswer answer = new Gson().fromJson(body, EndpointAnswer.class);
            if (answer == null) {
                throw new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, "Empty answer from endpoint server");
            }
            return answer;
        } catch (JsonParseException e) {
            throw new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<SetupCommand> getCommands() {
        return commands == null ? new ArrayList<SetupCommand>() : commands;
    }

    public List<String> getRevoked() {
        return revoked == null ? new ArrayList<String>() : revoked;
    }

    /**
     * Runs each command's script on the secure element and reports it with the HTTP status of the
     * answer; the first failing APDU stops the run with SECURE_ELEMENT_ERROR.
     */
    public void runCommands(SeosSessionManager sessionManager, SetupEventEmitter emitter, int httpStatus) {
        for (SetupCommand command : getCommands()) {
            List<byte[]> apdus = new ArrayList<>();
            for (String hex : command.getScript()) {
                apdus.add(HexUtils.toBytes(hex));
            }
            ScriptResult result = sessionManager.executeScript(new ServerScript(apdus));
            for (ApduResult apduResult : result.getResults()) {
                if (apduResult.status() != StatusWord.NO_ERROR) {
                    emitter.onCommandError(command, InternalErrorCode.SECURE_ELEMENT_ERROR, httpStatus);
                    throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR,
                            "Server script " + command.getCommandType() + " failed: " + apduResult.status());
                }
            }
            emitter.onCommand(command, httpStatus);
        }
    }
}
