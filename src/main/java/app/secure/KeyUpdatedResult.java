/*
 * Error-status result that carries only the KEY_UPDATED event type.
 */
package app.secure;

public class KeyUpdatedResult extends ErrorStatus {

    public KeyUpdatedResult() {
        super(KeyEventSource.EventType.KEY_UPDATED);
    }

}
