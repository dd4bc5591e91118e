package app.secure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpEventListener implements SecureStorage {
    private static final Logger LOG = LoggerFactory.getLogger(NoOpEventListener.class);

    @Override
    public void selectKind(KeyEventSource.EventType kind) {
    }

    @Override
    public void saveSlot(String key, int v) {
    }

    @Override
    public void removeKey(String key) { }

    @Override
    public void selectScope(KeyEventSource source) {
        source.getEventType().getLabel();
    }

    @Override
    public void reset() { }
}
