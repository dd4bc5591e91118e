/*
 * Implements SecureStorage with empty methods, so event, count, user and property calls are
 * accepted and dropped. trackEvent only reads the event type's label and discards it.
 */
package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpEventListener implements SecureStorage {
    private static final Logger LOG = LoggerFactory.getLogger(NoOpEventListener.class);

    @Override
    public void timeEvent(KeyEventSource.EventType kind) {
    }

    @Override
    public void setKeyCount(String key, int v) {
    }

    @Override
    public void setUserId(String key) { }

    @Override
    public void trackEvent(KeyEventSource source) {
        source.getEventType().getLabel();
    }

    @Override
    public void registerDeviceProperties() { }
}
