package app.secure;

/**
 * Single-method source of an ApduSession.
 */
public interface SessionSource {

    ApduSession getSession();
}
