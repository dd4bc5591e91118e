// Stand-in for the Seos protocol library's runner of server scripts (raw APDUs) outside a session.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SeosOfflineScriptExecutor {
    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Sends the APDUs in order; the first answer that is not 9000 ends the run and is the last result. */
    public List<ApduResult> execute(List<byte[]> apdus) throws IOException {
        List<ApduResult> results = new ArrayList<ApduResult>();
        for (byte[] apdu : apdus) {
            ApduResult result = connection.send(ApduCommand.parse(apdu));
            results.add(result);
            if (result.status() != StatusWord.NO_ERROR) {
                break;
            }
        }
        return results;
    }
}
