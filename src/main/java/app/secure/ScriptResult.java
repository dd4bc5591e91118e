package app.secure;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers to a server script's APDUs, in order.
 */
public class ScriptResult {
    private final List<ApduResult> results;

    public ScriptResult(List<ApduResult> results) {
        this.results = new ArrayList<ApduResult>(results);
    }

    public List<ApduResult> getResults() {
        return new ArrayList<ApduResult>(results);
    }
}
