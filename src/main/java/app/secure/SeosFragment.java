/*
 * Models one fragment of a framed message: a header byte followed by the body bytes. The header
 * holds the fragment type in its top three bits and a counter in its low five. toBytes builds that
 * wire form. FragmentType.fromHeaderByte maps a received header back to its type by masking off
 * the counter.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

public class SeosFragment {
    public static final int COUNTER_MASK = 31;
    public static final int MIN_COUNTER = 1;
    public static final int MID_COUNTER = 2;
    public static final int DEFAULT_COUNTER = 1;
    public static final int ONE_BYTE = 1;
    private final FragmentType type;
    private final int counter;
    private final byte[] body;

    public SeosFragment(FragmentType type, int counterValue, byte... body) {
        // Five bits hold 0 to 31, so a counter of 32 or more is rejected here.
        if (counterValue > 31) {
            throw new IllegalArgumentException("Counter value must fit into five bits");
        } else {
            this.type = type;
            this.counter = counterValue;
            this.body = body;
        }
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[this.body.length + 1];
        // Because & binds tighter than |, counter & 255 is applied first and then ORed with the
        // type bits. For example, FINAL (0x40) with counter 3 gives header 0x43.
        bytes[0] = (byte)(FragmentType.getHeaderByte(this.type) | this.counter & 255);
        System.arraycopy(this.body, 0, bytes, 1, this.body.length);
        return bytes;
    }

    public int getCounter() {
        return this.counter;
    }

    public boolean isExtension() {
        if (this.type == FragmentType.EXTENSION && this.counter == 1) {
            return true;
        } else {
            return false;
        }

    }

    public byte[] getBody() {
        return ArrayUtils.copy(this.body);
    }

    public FragmentType getType() {
        return this.type;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SeosFragment)) {
            return false;
        } else {
            SeosFragment that = (SeosFragment)o;
            // Two fragments are equal only when the counters match, the body contents match by
            // value and the types are the same.
            return this.counter != that.counter ? false : (!Arrays.equals(this.body, that.body) ? false : this.type == that.type);
        }
    }

    public int hashCode() {
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + this.counter;
        result = 31 * result + (this.body != null ? Arrays.hashCode(this.body) : 0);
        return result;
    }

    public String toString() {
        return "SeosLockProfileFragment{type=" + this.type + ", counter=" + this.counter + ", body=" + HexUtils.toHex(this.body) + '}';
    }

    public static enum FragmentType {
        INITIAL((byte)-128),
        INTERMEDIATE((byte)0),
        FINAL((byte)64),
        STAND_ALONE((byte)-64),
        EXTENSION((byte)-32);

        private static final byte EXTENSION_BITS = -32;
        private final byte headerByte;

        private FragmentType(byte headerByte) {
            this.headerByte = headerByte;
        }

        public static byte getHeaderByte(FragmentType type) {
            return type.headerByte;
        }

        public static FragmentType fromName(String name) {
            return Enum.valueOf(FragmentType.class, name);
        }

        public static FragmentType fromHeaderByte(byte headerByte) {
            FragmentType[] values = values();
            int len = values.length;

            for(int i = 0; i < len; ++i) {
                FragmentType ft = values[i];
                // Masking with -32 (0xE0) drops the five counter bits, so header 0x43 yields 0x40
                // and matches FINAL.
                if (ft.headerByte == (headerByte & -32)) {
                    return ft;
                }
            }

            // This is reached when no type uses the masked top bits, for example 0x20, 0x60 or
            // 0xA0; the masked byte is reported in hex.
            throw new EnumConstantNotPresentException(FragmentType.class, HexUtils.toHex((byte)(headerByte & -32)));
        }
    }
}
