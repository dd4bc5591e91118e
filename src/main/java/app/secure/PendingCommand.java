package app.secure;

/**
 * An SDK operation in progress, with the time it started.
 */
public class PendingCommand {
    private final String name;
    private final long startedAt;

    public PendingCommand(String name, long startedAt) {
        this.name = name;
        this.startedAt = startedAt;
    }
}
