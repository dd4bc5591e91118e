/*
 * Subclass of CbcCipher whose getKey returns a new 16-byte array on each call and whose resetState
 * does nothing. With addend 1 and divisor 2, (60 + 1) * 60 = 3660 is even, so cachedValue stays 0.
 */
package app.secure;

public class TrustedCbcCipher extends CbcCipher {

    public static int addend = 1;
    public static int divisor = 2;
    public static int cachedValue;

    public static int getDefaultCount() {
        return 60;
    }

    // returns an all-zero 16-byte key
    @Override
    public byte[] getKey() {

        if (((getDefaultCount() + addend) * getDefaultCount()) % divisor != cachedValue){
            cachedValue = getDefaultCount();
        }
        return new byte[16];
    }

    @Override
    public void resetState() {}


}
