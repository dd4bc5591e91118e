package app.secure;

public interface SecureStorage {

    void selectScope(KeyEventSource scope);

    void selectKind(KeyEventSource.Kind kind);

    void saveSlot(String key, int value);

    void removeKey(String name);

    void reset();
}
