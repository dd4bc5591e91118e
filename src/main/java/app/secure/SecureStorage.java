package app.secure;

public interface SecureStorage {

    void selectScope(KeyEventSource scope);

    void selectKind(KeyEventSource.EventType kind);

    void saveSlot(String key, int value);

    void removeKey(String name);

    void reset();
}
