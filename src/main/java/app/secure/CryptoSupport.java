package app.secure;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** Encrypts data under a key alias and decrypts it again. */
public interface CryptoSupport {
    EncryptedPayload encryptPayload(byte[] data, String alias) throws ApiException;

    byte[] decryptPayload(EncryptedPayload payload) throws ApiException;
}
