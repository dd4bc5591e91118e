package app.secure;

import org.bouncycastle.util.encoders.Base64;

/**
 * Ciphertext with the IV it was made with and the alias of the key that made it. Stored parts
 * are kept as text in the preferences.
 */
public class EncryptedPayload {

    /** The stored record a text belongs to; every record is kept as Base64 text. */
    public enum Encoding {
        DEFAULT, KEY, DATA, PRIMARY, SECONDARY;

        public byte[] decode(String text) {
            return text == null ? null : Base64.decode(text);
        }

        public String encode(byte[] bytes) {
            return bytes == null ? null : Base64.toBase64String(bytes);
        }
    }

    private final byte[] data;
    private final byte[] iv;
    private final String alias;

    public EncryptedPayload(byte[] data, byte[] iv, String alias) {
        this.data = data;
        this.iv = iv;
        this.alias = alias;
    }

    public EncryptedPayload(String data, Encoding dataEncoding, String iv, Encoding ivEncoding, String alias) {
        this(dataEncoding.decode(data), ivEncoding.decode(iv), alias);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }

    public String getEncodedData(Encoding encoding) {
        return encoding.encode(data);
    }

    public String getEncodedIv(Encoding encoding) {
        return encoding.encode(iv);
    }

    public String dataAsString() {
        return getEncodedData(Encoding.DEFAULT);
    }

    public String ivAsString() {
        return getEncodedIv(Encoding.DEFAULT);
    }
}
