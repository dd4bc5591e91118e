/*
 * Wraps an event type and a key-value details map so they can be reported through KeyEventSource;
 * no numeric metrics are ever reported.
 */
package app.secure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ErrorStatus implements KeyEventSource {
    private final EventType status;
    private final Map<String, Object> details = new HashMap<>();

    public ErrorStatus(EventType status) {
        this.status = status;
    }

    /**
     * A null entries array leaves the details empty; if a key repeats, the later entry's value
     * replaces the earlier one.
     */
    public ErrorStatus(EventType status, Map.Entry<String, Object>... entries) {
        this.status = status;
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries) {
                details.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public EventType getEventType() {
        return status;
    }

    @Override
    public Map<String, ? extends Number> getNumbers() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> getDetails() {
        // Returns the backing map itself, so callers who change it change this object's details.
        return details;
    }
}
