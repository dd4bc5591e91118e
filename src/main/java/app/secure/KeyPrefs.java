/*
 * Moves stored encrypted key material from one SecureDataStore to another. It reads the encrypted
 * parts and IV strings from SharedPreferences, decrypts them with the source store and re-encrypts
 * them under the same alias with the target store. It then writes the new values and commits them.
 * An optional second part is moved the same way only when its entry exists. The static counter
 * fields only change one another and never feed into what is read or written.
 */
package app.secure;

import static app.secure.StringDecoder.decodeDoubleInterned;
import static app.secure.StringDecoder.decodeTripleInterned;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPrefs {

    private KeyPrefs() {}

    private static final Logger log = LoggerFactory.getLogger(KeyPrefs.class);

    /**
     * With these start values 47 * (1 + 47) = 2256, which is even, so the static block's branch is
     * skipped, counter stays 47 and pivot stays 0.
     */
    public static int counter = 47;
    public static int valueOne = 1;
    public static int modulus = 2;
    public static int pivot;

    static {
        if (counter * (valueOne + counter) % modulus != 0) {
            counter = getDefaultValue();
            pivot = getDefaultValue();
        }
    }

    // Re-encrypts the stored key parts from one store into the other and commits them to the preferences.
    public static boolean persistKey(SecureDataStore fromStore, SecureDataStore toStore, SharedPreferences prefs) {
        // The results are discarded; the calls still throw NullPointerException for a null store
        // before any preference is read.
        fromStore.getClass().getSimpleName();
        toStore.getClass().getSimpleName();

        // The alias may be null when the entry is absent; it is passed unchanged to every payload
        // and encrypt call.
        String alias = prefs.getString(decodeDoubleInterned("", (char) 158, (char) 1), null);
        EncryptedPayload payload = new EncryptedPayload(
                prefs.getString(decodeDoubleInterned("", (char) 200, (char) 5), null), EncryptedPayload.Encoding.PRIMARY,
                prefs.getString(decodeTripleInterned("", (char) 58, (char) 168, (char) 3), null), EncryptedPayload.Encoding.PRIMARY,
                alias
        );

        // Decryption runs before the editor exists, so if it throws, no preference is changed.
        byte[][] decrypted = fromStore.decryptParts(payload);
        EncryptedPayload migrated = toStore.encryptParts(decrypted, alias);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(decodeDoubleInterned("", (char) 7, (char) 5), migrated.getEncodedData(EncryptedPayload.Encoding.PRIMARY));
        editor.putString(decodeTripleInterned("", (char) 196, (char) 32, (char) 1), migrated.getEncodedIv(EncryptedPayload.Encoding.PRIMARY));
        editor.putString(decodeTripleInterned("", (char) 23, (char) 69, (char) 2), migrated.ivAsString());

        // The second part is optional; without it only the first part's three entries are
        // rewritten.
        String secondPart = prefs.getString(decodeDoubleInterned("", (char) 252, (char) 4), null);
        if (secondPart != null) {
            String secondIv = prefs.getString(decodeTripleInterned("", (char) 143, (char) 250, (char) 1), null);

            byte[] decryptedSecond = fromStore.decryptBytes(
                    new EncryptedPayload(secondPart, EncryptedPayload.Encoding.SECONDARY, secondIv, EncryptedPayload.Encoding.SECONDARY, alias)
            );

            // With counter 47 the product is even, giving 0, which equals pivot's default of 0, so
            // this branch does not run.
            if (counter * (counter + valueOne) % modulus != pivot) {
                counter = 41;
                pivot = 92;
            }

            EncryptedPayload migratedSecond = toStore.encryptPayload(decryptedSecond, alias);
            editor.putString(decodeDoubleInterned("", (char) 119, (char) 3), migratedSecond.dataAsString());
            editor.putString(decodeDoubleInterned("", (char) 163, (char) 2), migratedSecond.ivAsString());
        }

        // commit writes synchronously and reports success, which gates the reset below.
        boolean committed = editor.commit();
        // The old store is wiped only once the migrated parts are saved.
        if (committed) {
            fromStore.reset();
        }
        return committed;
    }

    public static int getDefaultValue() {
        return 11;
    }
}
