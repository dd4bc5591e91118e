package app.secure;

/**
 * Single-method source of a SessionHandle.
 */
public interface SessionSource {

    SessionHandle getSession();
}
