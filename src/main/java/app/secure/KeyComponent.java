package app.secure;

import java.math.BigInteger;

import javacard.security.CryptoException;

/** One number of a Java Card key (such as DSA's P, Q, G or Y), kept unsigned. */
public class KeyComponent {
    private BigInteger value;

    public BigInteger getBigInteger() {
        if (value == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        return value;
    }

    public void setBigInteger(BigInteger value) {
        this.value = value;
    }

    public void setValue(byte[] buffer, short offset, short length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, offset, bytes, 0, length);
        value = new BigInteger(1, bytes);
    }

    /** Writes the unsigned big-endian bytes at offset and returns their count. */
    public short getValue(byte[] buffer, short offset) {
        byte[] bytes = getBigInteger().toByteArray();
        int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        System.arraycopy(bytes, start, buffer, offset, bytes.length - start);
        return (short) (bytes.length - start);
    }

    public void clear() {
        value = null;
    }

    public boolean isInitialized() {
        return value != null;
    }
}
