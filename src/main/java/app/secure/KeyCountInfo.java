/*
 * An ErrorStatus for the KEY_ISSUED event that reports a fixed count of one under "Key count"
 * through getNumbers.
 */
package app.secure;

import java.util.Collections;
import java.util.Map;

public class KeyCountInfo extends ErrorStatus {
    public static final String KEY_COUNT = "Key count";
    private final Map<String,? extends Number> counts;

    public KeyCountInfo() {
        super(KeyEventSource.EventType.KEY_ISSUED);
        counts = buildCounts();

    }

    /**
     * The singleton map cannot be modified, so the reported count stays one.
     */
    private Map<String,? extends Number> buildCounts() {
        return Collections.<String, Integer>singletonMap(KEY_COUNT, 1);
    }

    @Override
    public Map<String, ? extends Number> getNumbers() {
        return counts;
    }
}
