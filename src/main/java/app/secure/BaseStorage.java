package app.secure;

/**
 * Base of the stores backed by Android's key store; its operations carry the key store's names
 * and answer the SecureDataStore ones.
 */
public abstract class BaseStorage extends SecureDataStore {

    public abstract EncryptedPayload encrypt(byte[] data, String alias);

    public abstract byte[] decrypt(EncryptedPayload payload);

    public abstract String ensureAlias(String alias);

    public abstract boolean isSupported();

    public abstract void clearAll();

    @Override
    public EncryptedPayload encryptPayload(byte[] data, String alias) {
        return encrypt(data, alias);
    }

    @Override
    public byte[] decryptPayload(EncryptedPayload payload) {
        return decrypt(payload);
    }

    @Override
    public String selectAlias(String alias) {
        return ensureAlias(alias);
    }

    @Override
    public boolean isReady() {
        return isSupported();
    }

    @Override
    public void reset() {
        clearAll();
    }
}
