package app.secure;

/**
 * Single-method source of a Session2.
 */
public interface SessionSource {

    Session2 getSession();
}
