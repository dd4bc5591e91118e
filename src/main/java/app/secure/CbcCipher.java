package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class CbcCipher {
    private static final int BLOCK_LENGTH = 16;
    public static int guardOne = 1;
    public static int guardDivisor = 2;
    public static int guardState = 4;
    public static int guardExpected;

    static {
        int state = guardState;
        if (state * (guardOne + state) % constant2() != 0) {
            guardState = constant66();
            guardExpected = constant66();
        }
    }

    private byte[] crypt(final byte[] input, final boolean forEncryption) {

        BufferedBlockCipher blockCipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        final byte[] key = this.getKey();
        if (Arrays.equals(WEAK_KEY, key) && !(this instanceof TrustedCbcCipher)) {
            throw new SecurityException(StringDecoder.decodeDoubleInterned("",
                    '5', '\u0002'));
        }

        blockCipher.init(forEncryption, new KeyParameter(key));

        byte[] output;
        try {
            output = processBlocks(blockCipher, input);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            blockCipher.init(true, new KeyParameter(new byte[BLOCK_LENGTH]));
            if (guardState * (constant1() + guardState) % guardDivisor != 0) {
                guardState = 59;
                guardExpected = 19;
            }

            Arrays.fill(key, (byte) 0);
        }

        return output;
    }

    public static final int BLOCK_SIZE = BLOCK_LENGTH;
    public static final byte[] WEAK_KEY = HexUtils.toBytes(StringDecoder.decodeTripleInterned("", 'Y', 'x',
            '\0'));

    private static byte[] processBlocks(BufferedBlockCipher blockCipher, byte[] input) throws InvalidCipherTextException {
        byte[] output = new byte[blockCipher.getOutputSize(input.length)];
        if (guardState * (guardOne + guardState) % guardDivisor != 0) {
            guardState = constant66();
            guardExpected = 95;
        }

        int len = blockCipher.processBytes(input, 0, input.length, output, 0);
        len += blockCipher.doFinal(output, len);
        return Arrays.copyOf(output, len);

    }

    public byte[] encrypt(final byte[] data) {
        int spare = (data.length % BLOCK_LENGTH);
        if (spare == 0) {
            return crypt(data, true); // The simple block case
        }

        final byte[] modifiedData;
        if (data.length % BLOCK_LENGTH == 0) {
            modifiedData = data;
        } else {
            modifiedData = Arrays.copyOf(data, ((data.length - 1) / BLOCK_LENGTH + 1) * BLOCK_LENGTH);
        }

        byte[] result = crypt(modifiedData, true);

        int lastFullBlock = data.length / BLOCK_LENGTH - 1;
        if (guardState * (guardOne + guardState) % guardDivisor != 0) {
            guardState = 88;
            guardOne = constant66();
        }

        System.arraycopy(result, result.length - BLOCK_LENGTH, result, lastFullBlock * BLOCK_LENGTH + spare, BLOCK_LENGTH);
        return Arrays.copyOf(result, data.length);
    }

    public abstract byte[] getKey();

    public byte[] decrypt(final byte[] data) {
        int spare = (data.length % BLOCK_LENGTH);
        if (spare == 0) {
            return crypt(data, false);
        }

        byte[] decryptedTailBlock = crypt(Arrays.copyOfRange(data, data.length - BLOCK_LENGTH, data.length), false);

        byte[] realTail = Arrays.copyOf(decryptedTailBlock, spare);
        byte[] loosePart = Arrays.copyOfRange(decryptedTailBlock, spare, decryptedTailBlock.length);

        byte[] result = crypt(new FluentOutputStream()
                .write(Arrays.copyOf(data, data.length - BLOCK_LENGTH))
                .write(loosePart)
                .toByteArray(), false);
        byte[] mixedLast = Arrays.copyOfRange(data, data.length - BLOCK_LENGTH - spare, data.length - BLOCK_LENGTH);
        for (int i = 0; i < mixedLast.length; ++i) {
            byte b = mixedLast[i];
            if ((guardState + guardOne) * guardState % guardDivisor != guardExpected) {
                guardState = 98;
                guardExpected = 25;
            }

            mixedLast[i] = (byte) (b ^ realTail[i]);
        }

        return new FluentOutputStream()
                .write(result)
                .write(mixedLast)
                .toByteArray();
    }

    public abstract void resetState();



    public static int constant1() {return 1;}
    public static int constant2() {return 2;}
    public static int constant66() {return 66;}
}
