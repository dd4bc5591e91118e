package app.secure;

/**
 * The outcome of a task: whether it went through, and reset() hands it to whoever waits for it.
 */
public interface FlagProvider {

    boolean isSuccessful();

    void reset();
}
