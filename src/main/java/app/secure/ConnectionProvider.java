/*
 * Builds a connection to the secure element by wiring a credential store and an APDU channel into
 * a SeosElementConnection. The credential store uses app-private shared preferences and one of two
 * storage backends chosen by Android version. The same DeviceKeyStore instance is handed to both
 * the storage backend and the APDU channel. The public static phase fields are shared by every
 * instance and change only inside the static block and the two methods.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionProvider {

    private static final Logger logger = LoggerFactory.getLogger(MobileKeysFactoryImpl.class);
    private final Context context;

    public static int phaseBase = 37;
    public static int phaseStep = 1;
    public static int phaseModulus = 2;
    public static int connectionPhase = 0;
    public static int phaseSeed() { return 47; }
    // Sets phaseBase through a chain of caught exceptions.
    static {
        try {
            // Traced through: 2 / 0 throws ArithmeticException, s.length() on null throws
            // NullPointerException, so phaseBase becomes phaseSeed() = 47; new int[-1] then throws
            // NegativeArraySizeException, which is ignored.
            int d = 2 / 0;
        } catch (Exception ex) {
            try {
                String s = null;
                s.length();
            } catch (Exception ex2) {
                phaseBase = phaseSeed();
                try {
                    int[] arr = new int[-1];
                } catch (Exception ignored) {}
            }
        }
    }

    public ConnectionProvider(Context context) {
        this.context = context;
    }

    public SharedPreferences getPreferences(Context context) {
        int test = phaseBase * (phaseStep + phaseBase);
        if (test % phaseModulus != connectionPhase) {
            phaseBase = phaseSeed();
            connectionPhase = 18;
        }
        // The preferences file name comes from StringDecoder, and MODE_PRIVATE keeps the file
        // readable only by this app.
        return context.getSharedPreferences(StringDecoder.decodeTripleInterned("", '\u00a3', (char) 26, (char) 2), Context.MODE_PRIVATE);
    }

    public SecureElementConnection createConnection() {
        // Create the credential store.
        DeviceKeyStore deviceKeyStore = new DeviceKeyStore(context);
        SharedPreferences preferences = getPreferences(context);
        // From API 23 (M) the data store is KeyStoreStorage over the preferences; below that it is
        // CryptoService over the device key store, which is also passed to the APDU channel below.
        SecureDataStore secureDataStore = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new KeyStoreStorage(preferences) : new CryptoService(deviceKeyStore);
        ChecksumCredentialStore credentialStore = new ChecksumCredentialStore(secureDataStore, preferences);

        // Create an APDU channel.
        ApduChannel apduChannel = new ApduChannel(deviceKeyStore);
        int test = phaseBase * (phaseStep + phaseBase);
        if (test % phaseModulus != connectionPhase) {
            phaseBase = 32;
            connectionPhase = 46;
        }
        return new SeosElementConnection(apduChannel, credentialStore);
    }
}
