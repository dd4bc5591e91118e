package app.secure;

/**
 * The installer of an applet: creates the instance from the install parameters and registers it.
 */
public interface KeyRecord {
    void install(byte[] bytes, Short offset, Byte length);
}
