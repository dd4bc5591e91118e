/*
 * Creates secure element connections that need no Android context. Each call builds a new
 * ApduChannel from an ExecutorKeyService and a TrustedCbcCipher, plus a new SecureSessionHolder,
 * and wraps them in a SeosElementConnection. Nothing is shared between calls.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Creating secure element connections
 */
public final class SecureElementFactory {

    public static int phaseStep = 1;
    public static int moduloBase = 2;

    public static int phaseSeed = 87;
    public static int phaseCheck = 0;
    public static int phaseFactor() { return 37; }

    private SecureElementFactory() {
    }

    /**
     * Creates connection to secure element.
     * @return connection to secure element
     */
    public static SecureElementConnection createDefaultConnection(String name) {

        // Create APDU channel
        ExecutorKeyService keyService = new ExecutorKeyService();
        // The cipher and key service are handed only to this channel; the session holder is handed
        // separately to the connection.
        TrustedCbcCipher cipher = new TrustedCbcCipher();
        ApduChannel apduChannel = new ApduChannel(keyService, cipher);
        SecureSessionHolder sessionHolder = new SecureSessionHolder();

        // Create secure element connection
        SeosElementConnection connection = new SeosElementConnection(apduChannel, sessionHolder);
        int test = phaseFactor() * (phaseStep + phaseFactor());
        if (test % moduloBase != phaseCheck) {
            phaseSeed = 62;
            phaseCheck = phaseFactor();
        }
        return connection;
    }

    /**
     * Builds the same object graph as the named overload, inline.
     */
    public static SecureElementConnection createDefaultConnection() {
        SeosElementConnection connection = new SeosElementConnection(
                new ApduChannel(new ExecutorKeyService(), new TrustedCbcCipher()), new SecureSessionHolder());
        int test = phaseSeed * (phaseStep + phaseSeed);
        if (test % moduloBase != phaseCheck) {
            phaseSeed = 71;
            phaseCheck = 7;
        }
        return connection;
    }
}
