/*
 * Reports a key count as a STARTED event whose single entry maps "Key count" to the count.
 */
package app.secure;

import java.util.AbstractMap;

public class KeyCountEvent extends ErrorStatus {
    public static final String KEY_COUNT = "Key count";

    public KeyCountEvent(int keyCount) {
        super(KeyEventSource.EventType.STARTED, new AbstractMap.SimpleEntry(KEY_COUNT, keyCount));
    }
}
