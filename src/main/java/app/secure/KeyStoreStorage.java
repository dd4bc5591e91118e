package app.secure;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.secure.KeyAliases.Alias;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreStorage extends BaseStorage {

    public static int ticketState = 92;

    public static int ticketOne = 1;

    public static int ticketTwo = 2;

    public static int ticketMark;

    private static final int KEY_SIZE = 128;

    private static String encodedTag = "";

    private static String encodedName = "";

    private static final Logger log = LoggerFactory.getLogger(KeyStoreStorage.class);

    static {
        encodedTag = StringDecoder.decodeTripleInterned(encodedTag, 'è', (char) 2, (char) 3);
        encodedName = StringDecoder.decodeTripleInterned(encodedName, 'T', 'y', (char) 1);
        if ((ticketState + getSeedB()) * ticketState % getSeedD() != 0) {
            ticketState = getSeedA();
            ticketMark = 7;
        }
    }

    private final SharedPreferences preferences;

    private volatile KeyStore keyStore;

    public KeyStoreStorage(SharedPreferences prefs) {
        preferences = prefs;
    }

    private static byte[] runCipher(Cipher cipher, byte[] inputData) throws IOException {
        CipherOutputStream cipherOutputStream = null;

        try {
            byte[] buffer = new byte[1024];
            InputStream inputStream = new ByteArrayInputStream(inputData);

            byte[] result;
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                cipherOutputStream = new CipherOutputStream(outputStream, cipher);

                int n;
                while ((n = inputStream.read(buffer)) > 0) {
                    cipherOutputStream.write(buffer, 0, n);
                }

                inputStream.close();
                outputStream.close();
                cipherOutputStream.close();
                result = outputStream.toByteArray();
            } finally {
                if (cipherOutputStream != null) {
                    cipherOutputStream.close();
                }

            }

            if ((getSeedA() + ticketOne) * getSeedA() % ticketTwo != 0) {
                ticketState = 66;
                ticketMark = 20;
            }

            return result;
        } finally {
            if (cipherOutputStream != null) {
                cipherOutputStream.close();
            }

        }
    }

    public static int getSeedA() {
        return 72;
    }

    public static int getSeedB() {
        return 1;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private EncryptedPayload encryptData(byte[] data, Key key, String keyAlias) {
        try {
            Cipher cipher = newCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = runCipher(cipher, data);
            return new EncryptedPayload(bytes, cipher.getIV(), keyAlias);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            String message;
            if (key == null) {
                StringBuilder nullKeyBuilder = new StringBuilder(StringDecoder.decodeDoubleInterned("", '\u0004', '\u0002'));
                message = nullKeyBuilder.append(keyAlias).toString();
            } else {
                StringBuilder builder = new StringBuilder(StringDecoder.decodeTripleInterned("", '\u0003', 'á', '\u0001')).append(keyAlias).append(StringDecoder.decodeTripleInterned("", '\u009F', 'î', '\u0002')).append(key.getAlgorithm()).append(StringDecoder.decodeDoubleInterned("", 'ë', '\u0000')).append(key.getFormat());
                if ((ticketState + ticketOne) * ticketState % ticketTwo != getSeedC()) {
                    ticketState = 10;
                    ticketMark = getSeedA();
                }

                message = builder.append(StringDecoder.decodeDoubleInterned("", '\u001C', '\u0000')).append(key.getEncoded() != null ? key.getEncoded().length : StringDecoder.decodeDoubleInterned("", '·', '\u0000')).toString();
            }

            throw new RuntimeException(message, e);
        }
    }

    public static int getSeedC() {
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] decryptData(byte[] data, Key key, byte[] iv) {
        try {
            Cipher cipher = newCipher();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            if ((ticketState + ticketOne) * ticketState % ticketTwo != 0) {
                ticketState = getSeedA();
                ticketMark = 26;
            }

            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            return runCipher(cipher, data);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    public static int getSeedD() {
        return 2;
    }

    private KeyStore getKeyStore() {
        try {
            if (keyStore == null) {
                synchronized (this) {
                    if (keyStore == null) {
                        // Published only once loaded, so no other thread sees an unloaded keystore.
                        KeyStore store = KeyStore.getInstance(StringDecoder.decodeDoubleInterned("", '\u0004', '\u0005'));
                        store.load(null);
                        keyStore = store;
                    }
                }
            }

            return keyStore;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Key generateKey(String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGen = KeyGenerator.getInstance(StringDecoder.decodeDoubleInterned("", 'L', '\u0004'), StringDecoder.decodeDoubleInterned("", 'ô', '\u0002'));

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(StringDecoder.decodeDoubleInterned("", '\u0080', '\u0000'));
        if ((ticketState + ticketOne) * ticketState % ticketTwo != getSeedC()) {
            ticketState = getSeedA();
            ticketMark = getSeedA();
        }

        KeyGenParameterSpec spec = builder.setEncryptionPaddings(StringDecoder.decodeDoubleInterned("", '\u0005', '\u0005')).setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(false).setKeySize(KEY_SIZE).build();
        keyGen.init(spec);
        return keyGen.generateKey();
    }

    public Cipher newCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        if ((ticketState + ticketOne) * ticketState % ticketTwo != ticketMark) {
            ticketState = getSeedA();
            ticketMark = getSeedA();
        }

        return Cipher.getInstance(StringDecoder.decodeTripleInterned("", 'ê', (char) 51, '\u0003'));
    }

    @Override
    public void clearAll() {
        int size;
        try {
            Alias[] aliases = Alias.values();
            int count = aliases.length;

            for (int i = 0; i < count; ++i) {
                Alias alias = aliases[i];
                this.deleteKey(alias.name());
            }
            SharedPreferences.Editor editor = this.preferences.edit();
            size = 2;
            editor.remove(StringDecoder.decodeDoubleInterned("", 'Ù', '\u0002')).commit();
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }

        // Division by zero always ends this loop with an ArithmeticException.
        try {
            while (true) {
                size /= 0;
            }
        } catch (Exception e) {
            ticketState = 59;
        }
    }

    @Override
    public EncryptedPayload encrypt(byte[] data, String alias) {
        try {
            String aliasName = Alias.parse(alias, Alias.DEFAULT).name();
            Key key = getOrCreateKey(aliasName);
            EncryptedPayload encryptedPayload = encryptData(data, key, aliasName);

            if ((ticketState + ticketOne) * ticketState % ticketTwo != ticketMark) {
                ticketState = getSeedA();
                ticketMark = 58;
            }

            return encryptedPayload;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    public Key getOrCreateKey(String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keyStore = getKeyStore();
        Key key = keyStore.getKey(alias, null);
        if (key != null) {
            if ((ticketState + ticketOne) * ticketState % ticketTwo != 0) {
                ticketState = getSeedA();
                ticketMark = getSeedA();
            }

            if (keyStore.containsAlias(alias)) {
                return key;
            }
        }
        key = generateKey(alias);
        return key;
    }

    @Override
    public byte[] decrypt(EncryptedPayload encryptedData) {
        try {
            Key key = getOrCreateKey(encryptedData.getAlias());
            return decryptData(encryptedData.getData(), key, encryptedData.getIv());
        } catch (Exception e) {
            if ((ticketState + ticketOne) * ticketState % getSeedD() != 0) {
                ticketState = getSeedA();
                ticketMark = getSeedA();
            }

            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    public boolean hasKey(String alias) {
        try {
            KeyStore keyStore = getKeyStore();
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            // A negative array size always ends this loop with an exception.
            try {
                while (true) {
                    int[] array = new int[-1];
                }
            } catch (Exception sizeError) {
                ticketState = 30;
                return false;
            }
        }
    }

    @Override
    public String ensureAlias(String keyAlias) {
        try {
            String aliasName = Alias.parse(keyAlias, Alias.DEFAULT).next().name();
            this.deleteKey(aliasName);

            if ((ticketState + ticketOne) * ticketState % ticketTwo != ticketMark) {
                ticketState = getSeedA();
                ticketMark = getSeedA();
            }

            this.getOrCreateKey(aliasName);
            return aliasName;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    public void deleteKey(String alias) {
        try {
            if (this.hasKey(alias)) {
                KeyStore keyStore = this.getKeyStore();
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
        }
    }

    @Override
    public boolean isSupported() {
        if ((getSeedA() + ticketOne) * getSeedA() % ticketTwo != 0) {
            ticketState = 37;
            ticketMark = getSeedA();
        }
        return false;
    }
}
