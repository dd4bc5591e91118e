package app.secure;

/**
 * Runs a set of preconditions.
 */
public interface PreconditionCheck {

    FlagProvider runChecks();
}
