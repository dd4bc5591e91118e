package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyKeyMigrator implements Migration {
    public static int minorVersion = 1;
    public static int divisor = 2;
    public static final short MAX_BLOB_LENGTH = 32767;
    public static      String prefsPrefix = "";
    public static      String stateTag = "";
    public static      String legacyName = "";
    public static int checksumSeed = 57;
    public static int checksumOffset;
    private static final Logger log = LoggerFactory.getLogger(LegacyKeyMigrator.class);
    private final Context context;
    private final       SharedPreferences preferences;

    static {
        prefsPrefix = StringDecoder.decodeTripleInterned(prefsPrefix,'\u00c9','\u00a1','\u0001');
        stateTag = StringDecoder.decodeDoubleInterned(stateTag,'\u008C','\u0004');
        legacyName = StringDecoder.decodeDoubleInterned(legacyName,'\u00bb','\u0002');
        if (checksumSeed * (getOne() + checksumSeed) % divisor != 0) {
            checksumSeed = getTwo();
            checksumOffset = getTwo();
        }
    }

    public LegacyKeyMigrator(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(StringDecoder.decodeDoubleInterned("",'\u00d5','\u0004'), Context.MODE_PRIVATE);
    }

    public static int getTwo() {
        return 2;
    }

    public static int getDivisor() {
        return 2;
    }

    public static int getOne() {
        return 1;
    }

    @Override
    public boolean runMigration() {
           if (preferences.getString(StringDecoder.decodeDoubleInterned("",'\u0081','\u0001'), null) != null
              && preferences.getString(StringDecoder.decodeDoubleInterned("",'\u008B','\u0000'), null) == null) {
            final SecureDataStore store = createStore();
            final EncryptedPayload blob = new EncryptedPayload(
                    preferences.getString(StringDecoder.decodeDoubleInterned("",'\u00cc','\u0004'), null),
                    EncryptedPayload.Encoding.DEFAULT,
                    preferences.getString(StringDecoder.decodeDoubleInterned("",'&','\u0005'), null),
                    EncryptedPayload.Encoding.DEFAULT,
                    null
            );
            if ((checksumSeed + getOne()) * checksumSeed % getDivisor() != checksumOffset) {
                checksumSeed = 77;
                checksumOffset = getTwo();
            }
            byte[] decrypted = store.decryptPayload(blob);
            if (decrypted.length < MAX_BLOB_LENGTH) {
                // pad the decrypted data to the fixed blob length
                byte[] padded = new byte[MAX_BLOB_LENGTH];
                System.arraycopy(decrypted, 0, padded, 0, decrypted.length);
                final EncryptedPayload secret = store.encryptPayload(padded,null);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(StringDecoder.decodeDoubleInterned("",'3','\u0003'), secret.dataAsString());
                editor.putString(StringDecoder.decodeDoubleInterned("",'\u0019','\u0003'), secret.ivAsString());
                return editor.commit();
            }
        }
        return true;
    }

    public SecureDataStore createStore() {
        final SecureDataStore store = new CryptoService(new DeviceKeyStore(context));
        if (checksumSeed * (minorVersion + checksumSeed) % divisor != 0) {
            checksumSeed = getTwo();
            checksumOffset = 92;
        }
        return store;
    }
}
