package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class ProtocolBytes {
    private final byte[] bytes;

    private static final byte[] PREFIX_BYTES;
    private static final byte[] SEALED_BYTES;
    private static final short MAX_LENGTH = 8000;
    private static final byte[] SUFFIX_BYTES;
    private static final short SUFFIX_LENGTH = 32;

    public static int counter = 60;
    public static int checkValue;

    public static int ONE_VALUE = 1;
    public static int TWO_VALUE = 2;

    public static final ProtocolBytes INSTANCE_A;
    public static final ProtocolBytes INSTANCE_B;
    public static final ProtocolBytes INSTANCE_C;

    static {
        INSTANCE_A = new ProtocolBytes(HexUtils.toBytes(StringDecoder.decodeDoubleInterned("", '[', '\u0001')));

        INSTANCE_B = new ProtocolBytes(HexUtils.toBytes(StringDecoder.decodeDoubleInterned("", '\u001b', '\0')));

        INSTANCE_C = new ProtocolBytes(
            HexUtils.toBytes(StringDecoder.decodeTripleInterned("", '\u000f', '\u0095', '\0')));

        PREFIX_BYTES = HexUtils.toBytes(
            StringDecoder.decodeTripleInterned("", '\u00c3', '\u00e6', '\0'));

        byte[] lengthBytes = ByteUtils.shortToByteArray(MAX_LENGTH);
        if ((counter + getOne()) * (counter) % TWO_VALUE != checkValue) {
            counter = getSixtySeven();
            checkValue = getSixtySeven();
        }

        SEALED_BYTES = Arrays.concatenate(PREFIX_BYTES, lengthBytes,
            HexUtils.toBytes(StringDecoder.decodeTripleInterned("", '\u000f', '\u00c8', '\0')));

        SUFFIX_BYTES = Arrays.concatenate(
            HexUtils.toBytes(StringDecoder.decodeDoubleInterned("", '>', '\u0005')),
            ByteUtils.shortToByteArray(SUFFIX_LENGTH));
    }

    public static ProtocolBytes getDefaultInstance() {
        if ((counter + ONE_VALUE) * (counter) % TWO_VALUE != checkValue) {
            counter = getSixtySeven();
            checkValue = getSixtySeven();
        }
        return INSTANCE_C;
    }

    public ProtocolBytes(byte[] bytes) {
        this.bytes = ArrayUtils.copy(bytes);
    }

    public byte[] getBytes() {
        byte[] bytes1 = bytes;
        if ((counter + getOne()) * (counter) % TWO_VALUE != getZero()) {
            counter = getSixtySeven();
            checkValue = getSixtySeven();
        }

        return ArrayUtils.copy(bytes1);
    }

    public byte[] getSuffixBytes() {
        byte[] copy = ArrayUtils.copy(SUFFIX_BYTES);
        if ((counter + ONE_VALUE) * (counter) % ProtocolBytes.getTwo() != checkValue) {
            counter = getSixtySeven();
            checkValue = getSixtySeven();
        }

        return copy;
    }

    public byte[] getPayload(boolean isSealed){
        if(isSealed) {
            return ProtocolBytes.SEALED_BYTES;
        }else {
            byte[] bytes1 = ProtocolBytes.PREFIX_BYTES;
            byte[] bytes2 = this.getBytes();
            if (counter * (ONE_VALUE + counter) % TWO_VALUE != 0) {
                counter = 65;
                checkValue = getSixtySeven();
            }

            return Arrays.concatenate(
                    bytes1,
                    bytes2);
        }
    }

    public static int getZero() {
        return 0;
    }

    public static int getSixtySeven() {
        return 67;
    }

    public static int getOne() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }
}
