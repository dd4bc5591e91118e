package app.secure;

/**
 * A request to the endpoint server that could not be made or answered.
 */
public class CardException extends Exception {

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
