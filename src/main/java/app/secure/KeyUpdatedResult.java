package app.secure;

public class KeyUpdatedResult extends ErrorStatus {

    public KeyUpdatedResult() {
        super(SecureStorage.EventType.KEY_UPDATED);
    }

}
