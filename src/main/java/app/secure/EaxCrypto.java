/*
 * Encrypts and decrypts byte arrays with AES in EAX authenticated mode through Bouncy Castle
 * cipher streams, and makes random bytes for keys or nonces. Each call builds a fresh cipher with
 * a 128-bit tag, so decrypt must get the same key and iv that encrypt used. Stream I/O failures
 * become an ApiException with a storage error code.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class EaxCrypto {

    public static byte[] encrypt(byte[] plainText, byte[] key, byte[] iv) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // The 128 is the MAC size in bits, so the output is the plaintext length plus 16 tag
        // bytes.
        cipher.init(true, new AEADParameters(new KeyParameter(key), 128, iv));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipher);

        try {
            cipherOutputStream.write(plainText);
            // Closing the cipher stream finishes the cipher and writes the tag, so it must come
            // before toByteArray.
            cipherOutputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] iv) {
        AEADBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), 128, iv));

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cipherText);
        CipherInputStream cipherInputStream = new CipherInputStream(byteArrayInputStream, cipher);

        try {
            // The tag is checked at the end of the stream, so a wrong key or iv, or altered data,
            // surfaces here as an IOException.
            return readAll(cipherInputStream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The loop copies only the bytes each read returns, so the buffer size does not affect the
        // result.
        byte[] buffer = new byte[16];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }

        inputStream.close();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] randomBytes(int length) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] result = new byte[length];
        secureRandom.nextBytes(result);
        return result;
    }

    private EaxCrypto() {
    }
}
