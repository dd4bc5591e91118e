package app.secure;

/** Base of the stores that encrypt with a key of their own rather than one held by Android's key store. */
public abstract class CryptoBase extends SecureDataStore {
}
