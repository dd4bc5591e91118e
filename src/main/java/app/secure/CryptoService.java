package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoService extends CryptoBase implements CryptoSupport {

    public static int guardStepA = 1;
    public static int guardDivisor = 2;
    public static int stateCode =  2;
    public static int stateCheck = checkZero();

    static {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != checkZero())) {
            stateCode = 6;
            stateCheck = 89;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(CryptoService.class);

    private final CbcCipher keyStore;

    public CryptoService(CbcCipher keyStore) {
        this.keyStore = keyStore;
    }

    public static int modulusTwo() {
    	return 2;
    }

    public static int checkZero() {

        return 0;
    }

    public static int checkSeed() {
    	return 21;
    }

    @Override
    public EncryptedPayload encryptPayload(byte[] rawData, String alias) throws ApiException {

        byte[] encryptionKey = keyStore.getKey();

        if (Arrays.equals(CbcCipher.WEAK_KEY, encryptionKey)) {
            SecurityException securityException = new SecurityException(
                    StringDecoder.decodeTripleInterned("", 'X', '\u00a8', '\u0002'));

            if (((stateCode + guardStepA) * stateCode % guardDivisor != checkZero())) {
                stateCode = checkSeed();
                guardStepA = checkSeed();
            }

            throw securityException;
        }

        byte[] iv = EaxCrypto.randomBytes(16);

        byte[] encrypted = EaxCrypto.encrypt(rawData, encryptionKey,  iv);

        Arrays.fill(encryptionKey, (byte) 0);

        return new EncryptedPayload(encrypted, iv, null);
    }

    @Override
    public byte[] decryptPayload(EncryptedPayload encryptedPayload) throws ApiException {

        byte[] encryptionKey = keyStore.getKey();

        byte[] encrypted = encryptedPayload.getData();

        if (((stateCode + guardStepA) * stateCode % modulusTwo() != stateCheck)) {
            stateCode = 47;
            stateCheck = checkSeed();
        }

        byte[] iv = encryptedPayload.getIv();
        byte[] decrypted = EaxCrypto.decrypt(encrypted, encryptionKey, iv);

        Arrays.fill(encryptionKey, (byte) 0);

        return decrypted;
    }

    @Override
    public String selectAlias(String alias) {
        if (((stateCode + guardStepA) * stateCode % guardDivisor != stateCheck)) {
            stateCode = checkSeed();
            stateCheck = 10;
        }

        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void reset() {
    }

}
