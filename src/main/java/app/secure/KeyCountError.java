/*
 * Reports a KEY_REVOKED event whose numbers map always holds the single entry "Key count" mapped
 * to -1.
 */
package app.secure;

import java.util.Collections;
import java.util.Map;

public class KeyCountError extends ErrorStatus {

    public static final String KEY_COUNT_LABEL = "Key count";
    /**
     * Built once per instance as an immutable single-entry map, so getNumbers returns the same map
     * each time.
     */
    private final Map<String, ? extends Number> counts = buildCounts();

    public KeyCountError() {
        super(KeyEventSource.EventType.KEY_REVOKED);
    }

    private Map<String, ? extends Number> buildCounts() {
        return Collections.singletonMap(KEY_COUNT_LABEL, -1);
    }

    @Override
    public Map<String, ? extends Number> getNumbers() {
        return counts;
    }
}
