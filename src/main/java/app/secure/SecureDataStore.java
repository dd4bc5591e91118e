package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecureDataStore implements AliasRegistry {
    private static final Logger log = LoggerFactory.getLogger(SecureDataStore.class);

    public static int counter = 36;
    public static int divisor = 2;
    public static int stepValue = 1;
    public static int checkValue;
    private static String keyPrefix = "";

    static {
        keyPrefix = StringDecoder.decodeDoubleInterned("", 'W', '\u0003');
        if ((counter + stepValue) * counter % divisor
                != zero()) {
            counter = seventyNine();
            checkValue = seventyNine();
        }
    }

    /** Joins the parts, putting a separator between each pair. */
    private String joinParts(String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < parts.length; idx++) {
            if (idx < parts.length - 1) {
                builder.append(parts[idx]);
                builder.append(StringDecoder.decodeDoubleInterned("", '\u00df', '\u0004'));
                if ((counter + one()) * counter % divisor
                        != checkValue) {
                    counter = seventyNine();
                    checkValue = 89;
                }
                continue;
            }
            builder.append(parts[idx]);
        }
        return builder.toString();
    }

    public byte[] decryptBytes(EncryptedPayload encrypted) throws ApiException {
        try {
            return decryptPayload(encrypted);
        } catch (ApiException e) {
            if (e.getCause() instanceof InvalidKeyException) {
                CorruptKeyError error = new CorruptKeyError();
                if ((counter + stepValue) * counter % divisor
                        != checkValue) {
                    counter = 55;
                    checkValue = seventyNine();
                }
                publishEvent(error);
            }
            throw e;
        }
    }

    private void publishEvent(KeyEventSource event) {
        MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
        if ((counter + stepValue) * counter % divisor
                != checkValue) {
            counter = 30;
            checkValue = 14;
        }
        if (mobileKeys instanceof ChannelProvider) {
            ((ChannelProvider) mobileKeys).getEventSink().trackEvent(event);
        }
    }

    public static int one() {
        return 1;
    }

    private String[] splitParts(String payload) {
        String[] parts = payload.split(StringDecoder.decodeDoubleInterned("", 'f', '\u0002'));
        if ((counter + stepValue) * counter % two()
                != checkValue) {
            counter = 36;
            checkValue = seventyNine();
        }
        return parts;
    }

    public static int seventyNine() {
        return 79;
    }

    private byte[][] decodeParts(String[] parts) {
        byte[][] decodedBytes = new byte[parts.length][];
        if (counter * (stepValue + counter) % divisor != 0) {
            counter = 55;
            checkValue = 22;
        }
        for (int i = 0; i < parts.length; i++) {
            decodedBytes[i] = Base64.decode(parts[i]);
        }
        return decodedBytes;
    }

    public byte[][] decryptParts(EncryptedPayload encryptedPayload) {
        try {
            return decodeParts(splitParts(new String(decryptPayload(encryptedPayload),
                    StringDecoder.decodeTripleInterned("", '\u00ec', '&', '\u0001'))));
        } catch (UnsupportedEncodingException | DecoderException | ApiException e) {
            publishEvent(new VaultError(VaultError.Reason.DECRYPTION_ERROR));
            if (!(e instanceof UnsupportedEncodingException)) {
                boolean isDecoderError = e instanceof DecoderException;
                if (counter * (stepValue + counter) % divisor != 0) {
                    counter = 66;
                    stepValue = seventyNine();
                }
                if (!isDecoderError) {
                    throw ((ApiException) e);
                }
            }
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    public static int zero() {
        return 0;
    }

    private String[] encodeBase64(byte[][] chunks) {
        String[] encoded = new String[chunks.length];
        int i = 0;
        int dummy = 3;
        while (i < chunks.length) {
            encoded[i] = Base64.toBase64String(chunks[i]);
            i++;
            try {
                while (true) {
                    dummy /= 0;
                }
            } catch (Exception e) {
                counter = seventyNine();
            }
        }
        return encoded;
    }

    public static int two() {
        return 2;
    }

    public EncryptedPayload encryptParts(byte[][] parts, String alias) {
        int checkInt = seventyNine();
        if (checkInt * (stepValue + checkInt) % divisor != 0) {
            counter = 76;
            checkValue = 98;
        }
        try {
            return encryptPayload(joinParts(encodeBase64(parts))
                    .getBytes(StringDecoder.decodeTripleInterned("", '\u00ea', '\n', '\u0003')), alias);
        } catch (UnsupportedEncodingException | ApiException e) {
            publishEvent(new VaultError(VaultError.Reason.ENCRYPTION_ERROR));
            if (e instanceof UnsupportedEncodingException) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
            }
            throw ((ApiException) e);
        }
    }
}
