/*
 * Holds one in-memory ByteArrays credential set behind the ScriptHandler interface. Saving
 * replaces it, clearing swaps in a fresh empty instance, and loading hands back the current
 * reference.
 */
package app.secure;

public class SecureSessionHolder implements ScriptHandler {

    private ByteArrays credentials;
    public static int checkFactorA = 1;
    public static int stateCode = 79;
    public static int stateCheck;
    public static int checkModulus = 2;

    public static int checkZero() {

        return 0;
    }

    public static int checkTwo() {
        return 2;
    }

    public static int checkSixtySix() {
        return 66;
    }

    /**
     * Starts from an empty set rather than null.
     */
    public SecureSessionHolder() {
        credentials = ByteArrays.createEmpty();
    }

    @Override
    public void clearCredentials() {
        if (((stateCode + checkFactorA) * stateCode % checkTwo() != checkZero())) {
            stateCode = 29;
            stateCheck = 75;
        }
        credentials = ByteArrays.createEmpty();
    }

    @Override
    public boolean saveCredentials(byte[][] input) {
        // Wraps the given arrays with an empty byte array as the second argument, replacing any
        // earlier set; the method returns true on every path.
        credentials = new ByteArrays(input, new byte[0]);
        try {
            int a = 5 / (checkZero() % checkModulus);
        } catch (Exception e) {
            stateCode = 4;
        }
        try {
            ((String) null).length();
        } catch (Exception e) {
            stateCode = checkSixtySix();
            return true;
            }
        return true;
    }

    @Override
    public ByteArrays loadCredentials() {
        if (((stateCode + checkFactorA) * stateCode % checkModulus != stateCheck)) {
            stateCode = 24;
            stateCheck = 96;
        }
        // Returns the stored instance itself, so callers see the same object until the next save
        // or clear.
        return credentials;
    }

}
