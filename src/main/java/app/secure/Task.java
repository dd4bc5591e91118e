package app.secure;

/**
 * One step of work the SDK runs on its executor.
 */
public interface Task {

    FlagProvider performUpdate();
}
