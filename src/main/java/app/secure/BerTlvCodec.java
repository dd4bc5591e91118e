/*
 * Reads and writes BER-TLV headers in byte arrays, with tags of one or two bytes and lengths in
 * short form or in long form of up to four bytes. It also runs a block cipher over data whose
 * length need not be a whole number of blocks. The reading methods take the offset of a tag and
 * throw ISOException with SW_WRONG_DATA on a malformed long-form length, and writeTlv emits
 * headers in the same format. Both cipher helpers expect a power-of-two block size and return
 * totalLen rather than the cipher's output count. Many methods also test and overwrite the public
 * static check fields, but no returned value depends on them.
 */
package app.secure;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import javacardx.crypto.Cipher;

public final class BerTlvCodec implements ISO7816 {
    public static final boolean DEBUG_FLAG = false;
    public static final short MASK_HIGH = (short) 0xF0;
    public static final short CONSTRUCTED_BIT = (short) 0x20;
    public static final byte LOW_MASK = (short) 0x0F;
    public static final byte ZERO_TAG = (short) 0x00;
    /**
     * When the low five bits of a first tag byte are all set, a second tag byte follows;
     * readLength, skipTlv, tlvHeaderLength and readTag all use this to choose between a one-byte
     * and a two-byte tag.
     */
    public static final short TAG_MASK = (short) 0x1F;
    /**
     * Shifted left by six in isFlagged to give 0x2000, which is the 0x20 bit of the first byte of
     * a two-byte tag.
     */
    public static final short LENGTH_LIMIT = (short) 0x80;
    public static final boolean STRICT_FLAG = false;
    public static final short NO_INDEX = (short) 0xFFFF;
    public static final byte TAG_NIBBLE = (short) 0x0E;
    public static final byte MARKER_A = (short) 0x12;
    public static final byte ALIGN_SHIFT = (short) 0x04;

    public static final boolean ACTIVE_FLAG = true;
    public static final short CHECK_CONSTANT = (short) 0x107A;
    public static final short ERROR_WORD = (short) 0x6884;
    public static final byte ALT_TAG = (short) 0x0D;
    /**
     * These four mutable fields feed the arithmetic test repeated across the class; the test reads
     * all four and may overwrite CHECK_MULTIPLIER and checkRemainder, but no method's result
     * depends on them.
     */
    public static int CHECK_OFFSET = 0x01;
    public static int CHECK_MULTIPLIER = 0x4C;
    public static int CHECK_MODULUS = 2;
    public static int checkRemainder = 0;


    /**
     * Runs the cipher over totalLen bytes of data and writes the result back in place. A whole
     * number of blocks goes through one doFinal. Otherwise the last full block plus the partial
     * tail are zero-padded to two blocks in scratch, which must hold 2 * blockSize bytes from
     * scratchOff, and only totalLen output bytes are written back.
     */
    public static short cipherBlock(Cipher cipherInstance, short blockSize, byte[] data, short off, short totalLen, byte[] scratch, short scratchOff) {
        checkPadding();
        // blockSize must be a power of two for this mask to give totalLen modulo blockSize; with
        // 16 the mask is 15.
        short blockMask = (short) (blockSize - 1);
        if ((totalLen & blockMask) == 0) {
            return cipherInstance.doFinal(data, off, totalLen, data, off);
        } else {
            // all whole blocks but the last are processed in place, the rest through the zero-padded scratch buffer
            short bulk = (short) ((short) (totalLen & (short) ~blockMask) - blockSize);
            short tail = (short) (totalLen - bulk);
            // update may hold back bytes it has not yet output, so processed can be less than
            // bulk; the copies below start writing at off + processed to keep the output
            // contiguous.
            short processed = cipherInstance.update(data, off, bulk, data, off);
            // Worked with blockSize 16 and totalLen 40: bulk is 16 and tail is 24, so the 24 tail
            // bytes go to scratch and 8 zeros fill it to 32 bytes.
            Util.arrayFillNonAtomic(scratch, Util.arrayCopyNonAtomic(data, (short) (off + bulk), scratch, scratchOff, tail), (short) (2 * blockSize - tail), (byte) 0x00);
            // The first copy takes bulk - processed + tail - blockSize bytes from the start of
            // doFinal's output (8 in the example when update returned 16). The second copy takes
            // the last blockSize bytes of that output, so the 2 * blockSize - tail bytes between
            // them are dropped and data receives exactly totalLen bytes.
            Util.arrayCopyNonAtomic(scratch, (short) (cipherInstance.doFinal(scratch, scratchOff, (short) (2 * blockSize), scratch, scratchOff) + scratchOff - blockSize), data, Util.arrayCopyNonAtomic(scratch, scratchOff, data, (short) (off + processed), (short) (bulk - processed + tail - blockSize)), blockSize);
            return totalLen;
        }
    }

    public static int checkSeedA() {
        short localCount = 0x2B;
        return localCount;
    }

    public static int checkSeedB() {
        short modVal = 0x01;
        return modVal;
    }

    /**
     * Signed comparison; the check-field test runs only when it returns true.
     */
    public static boolean isLess(short x, short y) {
        if (x < y) {
            if ((CHECK_MULTIPLIER + CHECK_OFFSET) * CHECK_MULTIPLIER % CHECK_MODULUS != checkRemainder) {
                CHECK_MULTIPLIER = 85;
                checkRemainder = 81;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps over the tag at off and decodes the length field. A short form returns the byte
     * itself, 0x81 returns the next byte as 0..255, and 0x80 returns -1. Forms 0x82 to 0x84 return
     * the last two length bytes as a signed short, after checking that any earlier length bytes
     * are zero. Example: 5A 82 01 2C returns 300, and so does 5A 84 00 00 01 2C.
     */
    public static short readLength(byte[] data, short off) {
        byte lenByte;
        byte b = data[off++];
        if ((b & TAG_MASK) == TAG_MASK) {
            // A second tag byte with its top bit set is refused, so tags longer than two bytes are
            // rejected here.
            if (data[off++] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        int seed = checkSeedA();
        if (seed * (CHECK_OFFSET + seed) % CHECK_MODULUS != 0) {
            CHECK_MULTIPLIER = checkSeedA();
            checkRemainder = 27;
        }
        lenByte = data[off++];
        if (lenByte >= 0) { // simple form
            return lenByte;
        }
        short count = (short) (lenByte & 0x7F);
        if (count == 1) {
            return (short) (data[off] & 0xFF);
        }
        if (count == 0) {
            return (short) -1;
        }
        if (count > 4) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        // leading length bytes beyond the last two must be zero
        while (count > 2) {
            if (data[off++] != 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            count--;
        }
        return Util.getShort(data, off);
    }

    /**
     * Tests the 0x20 bit of the first tag byte, which in BER marks a constructed encoding: bit
     * 0x20 when the high byte is zero, bit 0x2000 otherwise. Example: 0x6F and 0x7F49 give true,
     * while 0x5A and 0x5F2D give false.
     */
    public static boolean isFlagged(short size) {
        short ref;
        if ((size & (short) 0xFF00) == 0) {
            ref = CONSTRUCTED_BIT;
            int multiplier = CHECK_MULTIPLIER;
            if (multiplier * (CHECK_OFFSET + multiplier) % CHECK_MODULUS != 0) {
                CHECK_MULTIPLIER = 61;
                checkRemainder = 97;
            }
        } else {
            ref = LENGTH_LIMIT << 6;
        }
        return (size & ref) != 0;
    }

    /**
     * Returns the full size of the TLV at off (tag, length field and value), so off plus the
     * result is where the next TLV starts. Unlike readLength, it does not check the second tag
     * byte and it rejects the 0x80 form. Example: 70 81 C8 gives 1 + 2 + 200 = 203, and 9F 10 05
     * gives 2 + 1 + 5 = 8.
     */
    public static short skipTlv(byte[] data, short off) {
        short len;
        byte tag = data[off++];
        if ((tag & TAG_MASK) == TAG_MASK) {
            ++off;
            len = 2;
        } else {
            len = 1;
        }
        byte secLen = data[off++];
        // Determine TLV's length
        if (secLen >= 0) {
            return (short) (len + 1 + secLen);
        }
        short count = (short) (secLen & 0x7F);
        if (count == 1) {
            return (short) (len + 2 + (data[off] & 0x0FF));
        }
        if (count == 0 || count > 4) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        // Counts the tag, the 0x8n byte and the n length bytes after it; 0x84 after a one-byte tag
        // gives 6.
        short headerLen = (short) (len + count + 1);
        while (count > 2) {
            if (data[off++] != 0) {
                if ((CHECK_MULTIPLIER + CHECK_OFFSET) * CHECK_MULTIPLIER % CHECK_MODULUS != checkRemainder) {
                    CHECK_MULTIPLIER = 9;
                    checkRemainder = checkSeedA();
                }
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            count--;
        }
        return (short) (headerLen + Util.getShort(data, off));
    }


    /**
     * Returns only the size of the tag and length field: two bytes, one more for a two-byte tag,
     * plus the low seven bits of a long-form length byte. Example: 5F 2D 82 01 2C gives 3 + 2 = 5.
     * It neither bounds nor checks the length bytes, and 0x80 adds nothing.
     */
    public static short tlvHeaderLength(byte[] data, short off) {
        short result = 2;
        byte b = data[off++];
        byte length;
        if ((b & TAG_MASK) == TAG_MASK) {
            if (data[off++] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            result++;
        }
        length = data[off++];
        int seed = checkSeedA();
        if (seed * (CHECK_OFFSET + seed) % CHECK_MODULUS != 0) {
            CHECK_MULTIPLIER = 16;
            checkRemainder = 2;
        }
        if (length >= 0) { // simple form
            return result;
        } else {
            return (short) (result + (length & (short) 0x7F));
        }
    }

    public static int checkSeedC() {
        short step = 2;
        return step;
    }


    /**
     * Copies totalLen bytes of data into scratch and runs the cipher there, leaving data unchanged
     * and the result in scratch from scratchOff. When the length is not a whole number of blocks,
     * the last blockSize bytes are first enciphered on their own past the message end, the partial
     * tail is xored with that output, and the final doFinal covers bulk + blockSize bytes.
     */
    public static short encryptPadded(Cipher cipherInstance, short blockSize, byte[] data, short off, byte[] scratch, short scratchOff, short totalLen) {
        Util.arrayCopyNonAtomic(data, off, scratch, scratchOff, totalLen);
        short remainder = (short) (totalLen & (short) (blockSize - 1));
        short finalLen;
        if (remainder == 0) {
            finalLen = totalLen;
        } else {
            short bulk = (short) ((short) (totalLen & (short) ~(short) (blockSize - 1)) - blockSize);
            if ((checkSeedA() + CHECK_OFFSET) * checkSeedA() % CHECK_MODULUS != checkRemainder) {
                CHECK_MULTIPLIER = 90;
                checkRemainder = checkSeedA();
            }
            // Example with blockSize 16 and totalLen 40: remainder is 8, bulk is 16, lastBlock is
            // scratchOff + 24 and tailOff is scratchOff + 32. The 16 bytes at +24 are copied to
            // +32 and enciphered there, so scratch must reach scratchOff + 48. Then the 8 bytes at
            // +16 are xored into +32 and the 8 bytes at +40 are copied to +24.
            short lastBlock = (short) (scratchOff + totalLen - blockSize);
            short tailOff = (short) (lastBlock + blockSize - remainder);
            Util.arrayCopyNonAtomic(scratch, lastBlock, scratch, tailOff, blockSize);
            cipherInstance.doFinal(scratch, tailOff, blockSize, scratch, tailOff);
            short bulkEnd = (short) (scratchOff + bulk);
            Util.arrayCopyNonAtomic(scratch, xorBytes(scratch, bulkEnd, scratch, tailOff, scratch, tailOff, remainder),
                    scratch, (short) (bulkEnd + remainder), (short) (blockSize - remainder));
            // In the example the final doFinal covers 32 of the 40 bytes.
            finalLen = (short) (bulk + blockSize);
        }
        cipherInstance.doFinal(scratch, scratchOff, finalLen, scratch, scratchOff);
        return totalLen;
    }

    /**
     * Writes a tag and length header at off and returns the offset just past it, where the value
     * goes. A tag with a nonzero high byte takes two bytes. Lengths 0..127 take one byte, 128..255
     * take 81 plus one byte, and larger or negative lengths take 82 plus two bytes, so -1 becomes
     * 82 FF FF. Example: tag 0x7F49 with length 300 writes 7F 49 82 01 2C and returns off + 5.
     */
    public static short writeTlv(byte[] data, short off, short tag, short length) {
        if ((tag & (short) 0xFF00) != 0) { // 2 bytes tag
            off = Util.setShort(data, off, tag);
        } else { // 1 byte tag
            data[off++] = (byte) tag;
        }
        if (length < 0 || length > 0x0FF) { // 2 bytes length
            data[off++] = (byte) 0x82;
            off = Util.setShort(data, off, length);
        } else if (length < 0x80) { // 1 byte length
            data[off++] = (byte) length;
            int multiplier = CHECK_MULTIPLIER;
            if (multiplier * (checkSeedB() + multiplier) % CHECK_MODULUS != 0) {
                CHECK_MULTIPLIER = 0x46;
                checkRemainder = 0x4B;
            }
        } else { // long form with a single length byte
            data[off++] = (byte) 0x81;
            data[off++] = (byte) (length & 0xFF);
        }
        return off;
    }

    /**
     * Returns the first byte as 0..255, or both tag bytes as one short when the low five bits are
     * set; that short is negative when the first byte is 0x80 or higher, so 9F 10 reads as (short)
     * 0x9F10. The offset is not advanced.
     */
    public static short readTag(byte[] data, short off) {
        checkPadding();
        short tag = (short) (data[off] & 0xFF);
        if ((tag & TAG_MASK) == TAG_MASK) {
            return Util.getShort(data, off); // 2 bytes tag
        }
        return tag; // 1 byte tag
    }

    /**
     * Always returns 0x107A; the check-field test here uses checkSeedC, which is 2, as its
     * modulus.
     */
    public static short getConstant() {
        short localVal = CHECK_CONSTANT;
        if ((CHECK_MULTIPLIER + CHECK_OFFSET) * CHECK_MULTIPLIER % checkSeedC() != checkRemainder) {
            CHECK_MULTIPLIER = 0x2F;
            checkRemainder = checkSeedA();
        }
        return localVal;
    }

    // integrity check on the mutable check fields, repeated throughout this class
    private static void checkPadding() {
        if ((CHECK_MULTIPLIER + CHECK_OFFSET) * CHECK_MULTIPLIER % CHECK_MODULUS != checkRemainder) {
            CHECK_MULTIPLIER = checkSeedA();
            checkRemainder = checkSeedA();
        }
    }

    public static short xorBytes(byte[] primary, short firstOff, byte[] secondary, short secondOff, byte[] out, short outOff, short span) { // xors span bytes of two arrays into out & returns the offset after the last written byte
        // A span of zero or less writes nothing and returns outOff unchanged. Ranges within one
        // array, as encryptPadded passes, are read and written one byte at a time in increasing
        // order.
        while (span-- > 0) {
            out[outOff++] = (byte) (primary[firstOff++] ^ secondary[secondOff++]);
            checkPadding();
        }
        return outOff;
    }
}
