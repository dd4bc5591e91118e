/*
 * Robolectric tests for the credential layer. They round-trip data through the CBC and EAX ciphers
 * and through CryptoService, and check that tampered or too-short input is refused. They also
 * assert where each keystore-backed store and each preferences migration stops. bytes() supplies
 * fixed test data, and thrownBy() runs a call and returns what it threw. The migration tests seed
 * a preference file first, and the assertions require each migration to leave that file as it was.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.security.KeyStoreException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Credential stores, ciphers and migrations; hidden names decode to "" and their stops are asserted. */
@RunWith(RobolectricTestRunner.class)
public class CredentialStorageTest {

    /**
     * Robolectric's application context, used to build the stores and migrations and to open their
     * preference files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Deterministic data: byte i is (i * 7 + 3) cast to a byte, so bytes(3) is {3, 10, 17}. Equal
     * lengths always give equal arrays, which lets a decryption be compared with a fresh call.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    /**
     * Catches Throwable, so Errors are returned too. If nothing is thrown, fail() ends the test
     * and the trailing return null is never reached.
     */
    private static Throwable thrownBy(Runnable run) {
        try {
            run.run();
        } catch (Throwable t) {
            return t;
        }
        fail("nothing thrown");
        return null;
    }

    // Whole blocks go through plain CBC; a partial last block is handled by ciphertext stealing,
    // so the ciphertext keeps the input's length.
    @Test
    public void cbcCipherRoundTripsWholeAndOddLengths() {
        CbcCipher cipher = new TrustedCbcCipher();
        // 32 is a whole number of blocks and 37 is not, so one loop covers both the plain CBC path
        // and the stealing path.
        for (int length : new int[] {32, 37}) {
            byte[] plain = bytes(length);
            byte[] encrypted = cipher.encrypt(plain);
            // Equal length shows that no padding was added.
            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(plain, cipher.decrypt(encrypted));
        }
    }

    // Stealing needs one full block before the partial one: a single partial block is refused.
    @Test
    public void cbcCipherOddLengthNeedsAFullBlockFirst() {
        final CbcCipher cipher = new TrustedCbcCipher();
        // Five bytes leave no full block to steal from. The test expects an
        // IndexOutOfBoundsException here, not an ApiException.
        assertTrue(thrownBy(() -> cipher.encrypt(bytes(5))) instanceof IndexOutOfBoundsException);
    }

    @Test
    public void eaxCryptoRoundTripsAndRejectsTamperedData() {
        byte[] key = bytes(16);
        // A random IV; the same array must be passed to decrypt.
        byte[] iv = EaxCrypto.randomBytes(16);
        byte[] encrypted = EaxCrypto.encrypt(bytes(40), key, iv);
        // 40 plain bytes plus 16 more, the authentication tag that EAX appends.
        assertEquals(40 + 16, encrypted.length);
        assertArrayEquals(bytes(40), EaxCrypto.decrypt(encrypted, key, iv));

        // Flipping one ciphertext bit breaks tag verification. decrypt reports this as an
        // ApiException carrying DATA_STORAGE_DECRYPTION_FAILED; any other exception type fails the
        // cast.
        encrypted[3] ^= 1;
        Throwable t = thrownBy(() -> EaxCrypto.decrypt(encrypted, key, iv));
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ((ApiException) t).getErrorCode());
    }

    // The payload is stored as text in the preferences and read back from that text.
    @Test
    public void cryptoServiceRoundTripsThroughStoredText() {
        CryptoService service = new CryptoService(new TrustedCbcCipher());
        // The second argument is null here, while the KeyStoreStorage test passes a key alias name
        // in the same position.
        EncryptedPayload payload = service.encryptPayload(bytes(50), null);
        // Rebuilds the payload from its string forms, with DEFAULT encoding for both data and IV,
        // as a read back from preferences would.
        EncryptedPayload stored = new EncryptedPayload(payload.dataAsString(), EncryptedPayload.Encoding.DEFAULT,
                payload.ivAsString(), EncryptedPayload.Encoding.DEFAULT, null);
        assertArrayEquals(bytes(50), service.decryptPayload(stored));
    }

    @Test
    public void deviceKeyStoreStopsAtHiddenIntegrityCheck() {
        // With DeviceKeyStore as the cipher, the very first encryption ends in
        // NoSuchMethodException.
        CryptoService service = new CryptoService(new DeviceKeyStore(context));
        assertTrue(thrownBy(() -> service.encryptPayload(bytes(16), null)) instanceof NoSuchMethodException);
    }

    @Test
    public void keyStoreStorageStopsAtHiddenKeyStoreName() {
        SecureDataStore store = new KeyStoreStorage(context.getSharedPreferences("store", 0));
        // Encryption fails as DATA_STORAGE_ENCRYPTION_FAILED, and the loop below walks the cause
        // chain to show a KeyStoreException underneath.
        Throwable t = thrownBy(() -> store.encryptPayload(bytes(16), KeyAliases.Alias.DEFAULT.name()));
        assertEquals(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, ((ApiException) t).getErrorCode());
        // Stops at the first KeyStoreException or at the end of the chain. At the end t is null,
        // and the assertion fails.
        while (t != null && !(t instanceof KeyStoreException)) {
            t = t.getCause();
        }
        assertTrue(t instanceof KeyStoreException);
    }

    @Test
    public void checksumCredentialStoreResetsAndStopsAtHiddenIntegrityCheck() {
        SharedPreferences prefs = context.getSharedPreferences("credentials", 0);
        // A leftover entry for clearCredentials to remove. commit writes it synchronously before
        // the store is built.
        prefs.edit().putString("wrapped", "x").commit();
        ChecksumCredentialStore store = new ChecksumCredentialStore(new CryptoService(new TrustedCbcCipher()), prefs);
        store.clearCredentials();
        // After the reset the file holds no entries at all.
        assertTrue(prefs.getAll().isEmpty());

        // Saving and loading both end in NoSuchMethodException, even with TrustedCbcCipher as the
        // cipher.
        assertTrue(thrownBy(() -> store.saveCredentials(new byte[][] {bytes(8)})) instanceof NoSuchMethodException);
        assertTrue(thrownBy(store::loadCredentials) instanceof NoSuchMethodException);
    }

    // Both preference keys the migration checks decode to "": one key can't be set and unset.
    @Test
    public void preferencesMigrationNeverStartsOnFilledPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        // commit is synchronous, so the entry is present before the migration reads the file.
        prefs.edit().putString("", "stored").commit();
        // runMigration reports true, yet the checks below show the file still holds only its one
        // seeded entry.
        assertTrue(new PreferencesMigration(context).runMigration());
        assertEquals("stored", prefs.getString("", null));
        assertEquals(1, prefs.getAll().size());
    }

    @Test
    public void legacyKeyMigratorNeverStartsOnFilledPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        prefs.edit().putString("", "stored").commit();
        // Same outcome as PreferencesMigration: true is returned and the seeded entry is left
        // alone.
        assertTrue(new LegacyKeyMigrator(context).runMigration());
        assertEquals("stored", prefs.getString("", null));
        assertEquals(1, prefs.getAll().size());
    }

    // The certificate count and the key strings share the key "": a stored count is then read as a string.
    @Test
    public void legacyKeyStoreStopsAtHiddenPreferenceKeys() {
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        // On an empty file the migration returns true. Only after an int is stored does a second
        // run fail, with ClassCastException.
        assertTrue(new LegacyKeyStore(context).runMigration());
        prefs.edit().putInt("", 2).commit();
        assertTrue(thrownBy(() -> new LegacyKeyStore(context).runMigration()) instanceof ClassCastException);
    }
}
