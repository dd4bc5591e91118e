package app.secure;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory log of the BLE part's events, each with its time.
 */
public class EventLog {
    private static final int MAX_ENTRIES = 200;

    private final List<String> entries = new ArrayList<>();

    public synchronized void record(long timeMillis, String event) {
        if (entries.size() == MAX_ENTRIES) {
            entries.remove(0);
        }
        entries.add(timeMillis + " " + event);
    }
}
