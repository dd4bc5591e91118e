package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *
 * Handles/Moves the credentials key from shared preferences to the Secure Storage
 *
 */
public class LegacyKeyStore implements Migration {

    private final Context context;
    private SecureDataStore store;

    private static String pendingKeyName = StringDecoder.decodeTripleInterned("", 'V', '\u00aa', '\u0001');
    private static String legacyKeyName = StringDecoder.decodeDoubleInterned("", '\u00a5', '\u0003');
    private static String saltName = StringDecoder.decodeDoubleInterned("", '\u0081', '\u0001');
    private static String ivName = StringDecoder.decodeDoubleInterned("", '\u0096', '\u0005');
    private static String tagName = StringDecoder.decodeDoubleInterned("", 'E', '\u0001');
    private static final short certBlockSize = (short) 512;
    private static final short headerLength = (short) 134;
    private static final short maxChunkSize = (short) 32767;
    private static final Logger log = LoggerFactory.getLogger(LegacyKeyStore.class);
    private static final String[] fallbackKeyNames = new String[]{
            StringDecoder.decodeTripleInterned("", '\u00c8', 'e', '\u0001'),
            StringDecoder.decodeTripleInterned("", 'D', 'c', '\u0003'),
            StringDecoder.decodeDoubleInterned("", '@', '\u0004')};

    public LegacyKeyStore(Context context){
        this.context = context;
    }

    private SecureDataStore selectStore(SharedPreferences preferences) {

        boolean hasKeyStore = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean hasPendingKey = preferences.getString(StringDecoder.decodeDoubleInterned("", 'Z', '\u0005'), null) != null;

        if (hasKeyStore && hasPendingKey) {
            return openStore(preferences);
        } else {
            return createDefaultStore();
        }
    }

    private byte[] loadDecryptedKey(SharedPreferences preferences) {

        String encryptedKey = preferences.getString(StringDecoder.decodeDoubleInterned("", '{', '\u0001'), null);
        String iv = preferences.getString(StringDecoder.decodeDoubleInterned("", '\u001e', '\u0001'), null);
        String alias = preferences.getString(StringDecoder.decodeDoubleInterned("", '\u00b2', '\u0003'), null);

        byte[] encryptionKey = decryptKey(encryptedKey, iv, alias);

        if (encryptionKey == null) {
            for (String keyName : fallbackKeyNames) {
                encryptionKey = decryptKey(encryptedKey, iv, keyName);
                if (encryptionKey != null) {
                    return encryptionKey;
                }
            }
        }
        return encryptionKey;
    }

    private boolean saveKeys(byte[][] keys, SharedPreferences preferences) {

        long checksum = checksumOf(keys);

        String originalAlias = preferences.getString(StringDecoder.decodeTripleInterned("", '\u00ea', '\t', '\u0003'), null);

        byte[] decryptedOldKey = null;
        String oldKeyData = preferences.getString(StringDecoder.decodeDoubleInterned("", '\u00de', '\u0001'), null);
        if (oldKeyData != null) {
            String oldKeyIv = preferences.getString(StringDecoder.decodeTripleInterned("", '"', '\u00f3', '\0'), null);
            decryptedOldKey = store.decryptPayload(new EncryptedPayload(oldKeyData, EncryptedPayload.Encoding.DEFAULT, oldKeyIv,
                    EncryptedPayload.Encoding.DEFAULT, originalAlias));
        }

        String alias = store.selectAlias(originalAlias);

        EncryptedPayload encryptedKeys = store.encryptParts(keys, alias);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(StringDecoder.decodeTripleInterned("", '\u0017', 'n', '\u0002'), encryptedKeys.getEncodedData(EncryptedPayload.Encoding.DEFAULT));
        editor.putString(StringDecoder.decodeDoubleInterned("", 'j', '\u0004'), encryptedKeys.getEncodedIv(EncryptedPayload.Encoding.DEFAULT));
        editor.putString(StringDecoder.decodeDoubleInterned("", '9', '\0'), alias );
        editor.putLong(StringDecoder.decodeDoubleInterned("", 'E', '\0'), checksum);

        if (decryptedOldKey != null) {
            EncryptedPayload oldKey = store.encryptPayload(decryptedOldKey, alias);
            editor.putString(StringDecoder.decodeDoubleInterned("", 'O', '\u0005'), oldKey.dataAsString());
            editor.putString(StringDecoder.decodeDoubleInterned("", 'D', '\u0002'), oldKey.ivAsString());
        }
        return editor.commit();
    }

    private boolean clearKeys(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(StringDecoder.decodeDoubleInterned("", 'C', '\u0003'));
        editor.remove(StringDecoder.decodeTripleInterned("", '\u00ec', '\u00b0', '\u0002'));
        editor.remove(StringDecoder.decodeTripleInterned("", '\'', '\u00db', '\u0001'));
        return editor.commit();
    }

    /**
     *
     * Fetches the old encrypted key from Shared Preferences
     * Decrypts the old encrypted key from Shared Preferences
     * Splits the old key into an list of byte[] chunks
     * Save the chunks securely along with a checksum
     * On succesful save, remove the old key...
     *
     */
    @Override
    public boolean runMigration() throws ApiException {
        boolean success;

        SharedPreferences preferences = openPreferences(context);
        int certificateCount = preferences.getInt(StringDecoder.decodeDoubleInterned("", '\u00af', '\u0003'), 0);

        if (certificateCount > 0) {

            store = selectStore(preferences);

            byte[] decryptedKeySource = loadDecryptedKey(preferences);

            if (decryptedKeySource == null)
                return false;

            byte[][] chunks = splitChunks(decryptedKeySource);

            if (!Arrays.equals(new byte[0][0], chunks) && saveKeys(chunks, preferences)) {
                success = clearKeys(preferences);
            } else {
                return false;
            }
        } else {
            return true;
        }
        return success;
    }

    private byte[][] splitChunks(byte[] keySource) {

        ASN1InputStream asn1inputStream;
        List<byte[]> chunks = new ArrayList<>();

        try {
            byte[] headerChunk = new byte[certBlockSize];
            byte[] headerSrc = Arrays.copyOfRange(keySource, 0, headerLength);
            System.arraycopy(headerSrc, 0, headerChunk, 0, headerSrc.length);

            chunks.add(headerChunk);

            keySource = Arrays.copyOfRange(keySource, headerLength, keySource.length);

            asn1inputStream = new ASN1InputStream(keySource);

            ASN1Primitive asn1rn;
            do {
                asn1rn = asn1inputStream.readObject();

                // stops at the first object that is not an application tag 0x61
                if (asn1rn != null && asn1rn instanceof DERApplicationSpecific && asn1rn.getEncoded()[0] == (byte) 0x61) {
                    byte[] chunk = new byte[maxChunkSize];
                    DERApplicationSpecific appSpec = (DERApplicationSpecific) asn1rn;
                    int length = appSpec.getContents().length;

                    byte[] asnContent = new FluentOutputStream() // re-encodes the tag with a two-byte length
                            .write((byte) 0x61)
                            .writeLength(length, 2)
                            .write(appSpec.getContents())
                            .toByteArray();

                    System.arraycopy(asnContent, 0, chunk, 0, asnContent.length);

                    chunks.add(chunk);
                } else {
                    break;
                }
            } while (asn1rn != null);
        } catch (Exception e) {
            // unknown error in lib occurred: no chunks, so the migration fails and keeps the old key
            chunks.clear();
        }

        return chunks.toArray(new byte[][]{});
    }

    private long checksumOf(byte[][] keys) {

        Checksum checksum = new Adler32();
        checksum.reset();

        for (byte[] bytes : keys) {
            checksum.update(bytes, 0, bytes.length);
        }

        return checksum.getValue();
    }

    private SharedPreferences openPreferences(Context context) {
        while(true) {
            return context.getSharedPreferences(StringDecoder.decodeTripleInterned("", '!', '\u0004', '\u0003'), Context.MODE_PRIVATE);
        }
    }

    public SecureDataStore openStore(SharedPreferences preferences) {
        return new KeyStoreStorage(preferences);
    }

    public SecureDataStore createDefaultStore() {
        while(true) {
            return new CryptoService(new DeviceKeyStore(context));
        }
    }

    private byte[] decryptKey(String encryptedKey, String iv, String alias) {
        byte[] key = null;
        try {
            key = store.decryptPayload(new EncryptedPayload(encryptedKey, EncryptedPayload.Encoding.DEFAULT, iv,
                    EncryptedPayload.Encoding.DEFAULT, alias));
        } catch (ApiException ae) {
            // failed using existing key -- will try next
        }
        return key;
    }


}
