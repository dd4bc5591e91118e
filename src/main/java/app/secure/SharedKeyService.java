/*
 * Declares a javacard Shareable interface, the type Java Card uses to let one applet call
 * another's methods across the applet firewall. Its methods pass only shorts, bytes and byte
 * arrays: offsets, lengths, flags and buffers for reading and writing records and blocks, key
 * handling, MAC and signature checks, PIN checks and counters.
 */
package app.secure;

import javacard.framework.Shareable;

public interface SharedKeyService extends Shareable {
    short getSize(short a, short b);

    void setCounter(short value, short offset);

    short readRecord(short offset, short object, short value, short flag);

    short getLimit();

    void writeHeader(short fileOffset, short flags, short keyOffset, short length, short readOffset, short readLength);

    short getExpiry(short fileOffset, short keyOffset);

    /**
     * Under Java Card firewall rules the implementing applet can access a caller's byte array only
     * if that array is global, such as the APDU buffer; otherwise a SecurityException is thrown.
     */
    byte getAccess(byte[] array, short offset, short object, short flag, short out);

    short processInput(byte[] array, short flags, short keyOffset, short length);

    void selectFile(short offset);

    short getKeyLength(short offset, short flags, short keyOffset, short length);

    void updateKey(short offset, short flags, short keyOffset);

    byte getFlags(short a, short b, short c, short d, short e);

    short readBlock(short fileOffset, short outOffset, byte[] out, short length, short extra);

    short checkPin(short a, short b, byte c);

    short getMaxLength();

    short getStatus();

    byte decryptBlock(byte[] output, short length);

    short computeMac(short offset, short length, short keyOffset, short mode, short algo);

    void loadData(byte[] data, short offset);

    short encryptBlock(byte [] output, short offset, short src, short length, short extra);

    byte getPriority(short offset, short keyOffset, short mode, short value);

    short getOffset(short offset, short length);

    void resetState();

    void writeBlock(short keyOffset, short flags, short offset, byte[] data, short keyValue);

    short getCounter();

    short verifySignature(short offset, short length, short offset2);

    short setLength(short offset, short value);

    short copyBlock(short offset, short mode, byte[] data, short keyOffset, short flags);

    short getIndex(short offset, short keyOffset);

    byte readByteFrom(short offset, short keyOffset);
}
