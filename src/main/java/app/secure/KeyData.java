package app.secure;

/**
 * The key material a key command works on.
 */
public interface KeyData {
}
