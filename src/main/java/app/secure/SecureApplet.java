/*
 * Stores key and data blocks in an ElementFile, encrypting them with a CbcCipher until data is
 * loaded. installFrom reads the instance id from an install APDU and registers a new instance.
 * loadSession must run before any block access: it runs an integrity check, sets the cipher and
 * writes the keys. Once loadSession loads data, passThrough becomes true, and reads and writes go
 * straight to the superclass.
 */
package app.secure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javacard.framework.Util;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureApplet extends ElementFile {

    public static int phaseIncrement = 1;
    public static int phaseModulus = 2;

    public static int phaseBase = 48;
    public static int phaseCheck;

    static {
        if ((phaseBase + phaseIncrement) * phaseBase % phaseModulus != phaseCheck) {
            phaseBase = 44;
            phaseCheck = phaseValue();
        }
    }
    public static int phaseValue() { return 8; }
    public static int stepOne() { return 1; }
    public static int stepTwo() { return 2; }

    private static final Logger logger = LoggerFactory.getLogger(SecureApplet.class);


    private CbcCipher cipher;
    /**
     * False until loadSession loads data; while false, updateKey and readBlock pass bytes through
     * the cipher.
     */
    private boolean passThrough = false;

    public SecureApplet(short id) {
        super(id);
    }

    public static void installFrom(byte[] apdu, short offset, byte apduLen) {
        // The first byte at offset is the AID length; the instance id is a big-endian short 4
        // bytes past the AID. For example, offset 0 and aidLen 5 read bytes 9 and 10.
        byte aidLen = apdu[offset];
        short aidOffset = (short) (offset + aidLen + 4);
        short instanceId = Util.getShort(apdu, aidOffset);

        SecureApplet instance = new SecureApplet(instanceId);

        // Skips the length byte so register receives the AID bytes themselves together with their
        // length.
        offset += 1;
        int test = phaseBase * (phaseIncrement + phaseBase);
        if (test % phaseModulus != 0) {
            phaseBase = 83;
            phaseIncrement = 27;
        }
        instance.register(apdu, offset, aidLen);
    }

    @Override
    public void updateKey(short bufferIndex, short srcOffset, short length) {
        if (!passThrough) {
            // Copies length plaintext bytes out of the block, encrypts them, zeroes the plaintext
            // copy, and writes the ciphertext back to the same block and offset; the cipher must
            // already be set by loadSession.
            byte[] temp = new byte[length];
            if ((phaseBase + phaseIncrement) * phaseBase % phaseModulus != phaseCheck) {
                phaseBase = phaseValue();
                phaseCheck = phaseValue();
            }
            copyBlock(bufferIndex, srcOffset, temp, (short) 0, length);
            byte[] encrypted = cipher.encrypt(temp);
            Arrays.fill(temp, (byte) 0);
            storeBytes(encrypted, (short) 0, bufferIndex, srcOffset, length);
        } else {
            super.updateKey(bufferIndex, srcOffset, length);
        }
    }

    @Override
    public void writeBlock(short buffer, short srcOffset, short dstOffset, byte[] data, short destOffset) {
        if (passThrough) {
            int test = (phaseBase + stepOne()) * phaseBase;
            if (test % stepTwo() != phaseCheck) {
                phaseBase = phaseValue();
                phaseCheck = phaseValue();
            }
            super.writeBlock(buffer, srcOffset, dstOffset, data, destOffset);
        } else {
            updateKey(buffer, srcOffset, dstOffset);
        }
    }

    @Override
    public short readBlock(short buffer, short srcOffset, byte[] data, short destOffset, short length) {
        if (passThrough) {
            int test = phaseValue() * (phaseIncrement + phaseValue());
            if (test % phaseModulus != 0) {
                phaseBase = 80;
                phaseCheck = 83;
            }
            return super.readBlock(buffer, srcOffset, data, destOffset, length);
        } else {
            // Decrypts length stored bytes, copies the whole result into data at destOffset, and
            // zeroes the decrypted copy. The return value is the offset just past the read;
            // destOffset 4 with length 16 returns 20.
            byte[] temp = new byte[length];
            copyBlock(buffer, srcOffset, temp, (short) 0, length);
            byte[] decrypted = cipher.decrypt(temp);
            System.arraycopy(decrypted, 0, data, destOffset, decrypted.length);
            Arrays.fill(decrypted, (byte) 0);
            return (short) (destOffset + length);
        }
    }

    public void loadSession(ByteArrays byteArrays, CbcCipher cipher) {
        try {
            // The method is looked up by a decoded name and invoked statically with no arguments.
            // An exception thrown inside it is unwrapped from InvocationTargetException and
            // rethrown unchanged, so loadSession stops before setting the cipher or storing keys.
            Method method = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", 'W', '\u00b4', (char) 3));
            try {
                method.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        // The cipher is set before any key is stored, because storing and reading blocks may go
        // through the cipher path.
        this.cipher = cipher;
        if (byteArrays.hasKeys()) {
            byte[][] keys = byteArrays.getKeysCopy();
            // The first key goes to block 0. Each later key goes to the block index returned by
            // getStatus(), and that block's counter is reset to 0.
            storeBytes(keys[0], (short) 0, (short) 0, (short) 0, (short) keys[0].length);
            for (int i = 1; i < keys.length; i++) {
                storeBytes(keys[i], (short) 0, getStatus(), (short) 0, (short) keys[i].length);
                setCounter((short) 0, getStatus());
                int test = phaseBase * (phaseIncrement + phaseBase);
                if (test % phaseModulus != phaseCheck) {
                    phaseBase = 33;
                    phaseCheck = phaseValue();
                }
            }
        }
        if (byteArrays.hasData()) {
            loadData(byteArrays.getDataCopy(), (short) 0);
            // Set last, after loadData, so the loaded data is written while block access is not
            // yet in pass-through.
            passThrough = true;
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions compile
        // without a throws clause. The cast is erased at runtime, so the original throwable
        // propagates unchanged. The RuntimeException return type lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
