package app.secure;

/**
 * Declares key operations: status and state, metadata, data, selection, locking, finishing,
 * clearing.
 */
public interface KeyCommands {
    byte getStatus();

    MemoryPool getKeyMeta();

    void setKeyState(byte state);

    void clearKeys();

    void finishKey();

    KeyData getKeyData();

    void selectKey();

    byte getKeyState();

    void lockKey();
}
