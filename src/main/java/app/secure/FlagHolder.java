/*
 * Supplies a boolean fixed at construction as the FlagProvider result; reset does nothing, so the
 * value never changes.
 */
package app.secure;

public class FlagHolder implements FlagProvider {

    private final boolean flag;

    public FlagHolder(final boolean setting) {
        this.flag = setting;
    }

    @Override
    public boolean isSuccessful() {
        return flag;
    }

    @Override
    public void reset() {
    }
}
