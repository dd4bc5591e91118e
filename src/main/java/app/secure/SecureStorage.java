package app.secure;

public interface SecureStorage {

    void selectScope(KeyEventSource event);

    void selectKind(KeyEventSource.EventType kind);

    void saveSlot(String applicationId, int keyCount);

    void removeKey(String name);

    void reset();
}
