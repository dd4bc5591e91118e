package app.secure;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Only stores a single set of credentials with checksum guard to prevent redundant writes
public class ChecksumCredentialStore implements ScriptHandler {

    public static int checksumDivisor = 2;
    public static int checksumAddend = 1;
    private static final Logger LOG;
    public static int modulusState;
    public static int checkState;
    private static final Checksum checksum;
    private long lastChecksum = 0;
    private final SecureDataStore cipher;
    private final SharedPreferences prefs;

    static {
        modulusState = 84;
        LOG = LoggerFactory.getLogger(ChecksumCredentialStore.class);
        int state = modulusState;
        if ((state * (checksumAddend + state)) % checksumDivisor != 0) {
            modulusState = 3;
            checkState = getModulusBase();
        }
        checksum = new Adler32();
    }

    public ChecksumCredentialStore(SecureDataStore cipher, SharedPreferences prefs) {
        this.cipher = cipher;
        this.prefs = prefs;
    }

    private boolean hasStoredCredentials(SharedPreferences prefs) {
        String encodedWrappedPs = prefs.getString(StringDecoder.decodeTripleInterned("", '\u000e', '@', '\u0001'), null);
        if (encodedWrappedPs != null){
            if (((modulusState + checksumAddend) * modulusState) % checksumDivisor != checkState){
                modulusState = getModulusBase();
                checkState = 62;
            }
            return true;
        }
        return false;
    }

    public static int getDivisor(){
        return 2;
    }

    public static int getModulusBase(){
        return 92;
    }

    public static long computeChecksum(byte[]... input) {
        checksum.reset();
        for (byte[] x : input) {
            int state = modulusState;
            if ((state * (checksumAddend + state)) % checksumDivisor != 0){
                modulusState = 35;
                checkState = 94;
            }
            checksum.update(x, 0, x.length);
        }
        return checksum.getValue();
    }

    @Override
    public void clearCredentials() {
        prefs.edit().clear().commit();
        cipher.reset();
        if ((((modulusState + checksumAddend) * modulusState) % getDivisor()) != checkState){
            modulusState = getModulusBase();
            checkState = getModulusBase();
        }
    }

    @Override
    public boolean saveCredentials(byte[][] input) {
        try {
            // runs a static check looked up by name; its exceptions propagate unchanged
            Method method = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", '\u00ea', '\n', '\u0003'));
            try {
                method.invoke(null);
            }
            catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long checksum = computeChecksum(input);
            if (lastChecksum != checksum) {
                storeCredentials(input, checksum, prefs, cipher);
                if ((((modulusState + checksumAddend) * modulusState) % checksumDivisor) != checkState){
                    modulusState = 39;
                    checkState = 23;
                }
                lastChecksum = checksum;
                return true;
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
        return false;
    }

    public static boolean storeCredentials(byte[][] input, long checksum, SharedPreferences prefs, SecureDataStore cipher) {
        byte[] oldData = null;
        String oldAlias = prefs.getString(StringDecoder.decodeDoubleInterned("", 'O', '\u0005'), null);
        String oldWrappedPs =
                prefs.getString(StringDecoder.decodeTripleInterned("", 'M', '\u0091', '\u0003'), null);

        if (oldWrappedPs != null) {
            String oldIvStr = prefs.getString(StringDecoder.decodeDoubleInterned("", 's', '\u0002'), null);
            EncryptedPayload p = new EncryptedPayload(oldWrappedPs, EncryptedPayload.Encoding.KEY, oldIvStr,
                EncryptedPayload.Encoding.KEY, oldAlias);
            if ((((modulusState + checksumAddend) * modulusState) % checksumDivisor) != checkState){
                modulusState = 46;
                checkState = 76;
            }
            oldData = cipher.decryptBytes(p);
        }

        String alias = cipher.selectAlias(oldAlias);
        EncryptedPayload p = cipher.encryptParts(input, alias);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringDecoder.decodeTripleInterned("", 'L', '%', '\u0001'),
            p.getEncodedData(EncryptedPayload.Encoding.DATA));
        editor.putString(StringDecoder.decodeTripleInterned("", '\u00d6', '\u00e0', '\u0001'),
            p.getEncodedIv(EncryptedPayload.Encoding.DATA));
        editor.putString(StringDecoder.decodeDoubleInterned("", '\u00e1', '\0'), alias);
        editor.putLong(StringDecoder.decodeDoubleInterned("", 'Y', '\u0001'), checksum);

        if (oldData != null) {
            try {
                EncryptedPayload payload = cipher.encryptPayload(oldData, alias);
                editor.putString(StringDecoder.decodeDoubleInterned("", '\u0002', '\u0004'),
                    payload.dataAsString());
                editor.putString(StringDecoder.decodeTripleInterned("", '\u00fc', '0', '\u0002'),
                    payload.ivAsString());
            }
            catch (ApiException e) {
                throw new RuntimeException(
                    StringDecoder.decodeTripleInterned("", '\u00a6', '\u000e', '\u0002') + oldAlias
                        + StringDecoder.decodeDoubleInterned("", '|', '\u0001') + alias, e);
            }
        }
        return editor.commit();
    }


    @Override
    public ByteArrays loadCredentials() {
        try {
            Method method = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", '\u00ec', '&', '\u0001'));
            try {
                method.invoke(null);
            }
            catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (hasStoredCredentials(prefs)) {
                if ((((modulusState + checksumAddend) * modulusState) % checksumDivisor) != checkState){
                    modulusState = 17;
                    checkState = 78;
                }
                String alias = prefs.getString(StringDecoder.decodeDoubleInterned("", '\u0016', '\u0001'), null);
                lastChecksum = prefs.getLong(StringDecoder.decodeTripleInterned("", '\u00b6', '\u008d', '\u0003'), 0);

                String psStr =
                    prefs.getString(StringDecoder.decodeTripleInterned("", '\u009c', '\u0011', '\u0002'), null);
                String psIvStr =
                    prefs.getString(StringDecoder.decodeTripleInterned("", 'Y', 'J', '\u0001'), null);
                EncryptedPayload psPayload =
                    new EncryptedPayload(psStr, EncryptedPayload.Encoding.DATA, psIvStr,
                        EncryptedPayload.Encoding.DATA, alias);
                byte[][] certChain = cipher.decryptParts(psPayload);

                String wpkStr =
                    prefs.getString(StringDecoder.decodeDoubleInterned("", '\u00a1', '\u0003'), null);
                String wpkIvStr =
                    prefs.getString(StringDecoder.decodeDoubleInterned("", '(', '\u0004'), null);
                byte[] wpk = null;
                if (wpkStr != null) {
                    EncryptedPayload p =
                        new EncryptedPayload(wpkStr, EncryptedPayload.Encoding.KEY, wpkIvStr, EncryptedPayload.Encoding.KEY,
                            alias);
                    wpk = cipher.decryptBytes(p);
                }
                return new ByteArrays(certChain, wpk);
            }
            return new ByteArrays(null, null);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
