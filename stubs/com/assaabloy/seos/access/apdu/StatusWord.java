// Stand-in for the Seos protocol library's ISO 7816 status words (SW1 SW2).
package com.assaabloy.seos.access.apdu;

public enum StatusWord {
    NO_ERROR(0x9000),
    WRONG_LENGTH(0x6700),
    SECURITY_STATUS_NOT_SATISFIED(0x6982),
    CONDITIONS_NOT_SATISFIED(0x6985),
    WRONG_DATA(0x6A80),
    FILE_NOT_FOUND(0x6A82),
    NOT_ENOUGH_MEMORY(0x6A84),
    INCORRECT_P1P2(0x6A86),
    INS_NOT_SUPPORTED(0x6D00),
    CLA_NOT_SUPPORTED(0x6E00),
    UNKNOWN(0x6F00);

    private final int value;

    StatusWord(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** The status word for SW1 SW2; codes this list does not name are UNKNOWN. */
    public static StatusWord fromBytes(byte sw1, byte sw2) {
        int sw = ((sw1 & 0xFF) << 8) | (sw2 & 0xFF);
        for (StatusWord word : values()) {
            if (word.value == sw) {
                return word;
            }
        }
        return UNKNOWN;
    }
}
