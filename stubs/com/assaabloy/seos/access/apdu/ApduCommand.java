// Stand-in for the Seos protocol library's command APDU: CLA INS P1 P2 [Lc data] [Le] (short form).
package com.assaabloy.seos.access.apdu;

import java.util.Arrays;

public class ApduCommand {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        this.cla = (byte) cla;
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
        this.p2 = (byte) p2;
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    /** Parses the ISO 7816-4 short cases 1 to 4; any other length throws IllegalArgumentException. */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than its header");
        }
        if (apdu.length == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, null);
        }
        int first = apdu[4] & 0xFF;
        if (apdu.length == 5) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, first);
        }
        if (first == 0 || apdu.length < 5 + first || apdu.length > 6 + first) {
            throw new IllegalArgumentException("APDU length does not match Lc");
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + first);
        Integer le = apdu.length == 6 + first ? Integer.valueOf(apdu[5 + first] & 0xFF) : null;
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], data, le);
    }

    public byte[] toBytes() {
        int length = 4 + (data.length > 0 ? 1 + data.length : 0) + (le != null ? 1 : 0);
        byte[] out = new byte[length];
        out[0] = cla;
        out[1] = ins;
        out[2] = p1;
        out[3] = p2;
        int pos = 4;
        if (data.length > 0) {
            out[pos++] = (byte) data.length;
            System.arraycopy(data, 0, out, pos, data.length);
            pos += data.length;
        }
        if (le != null) {
            out[pos] = (byte) le.intValue();
        }
        return out;
    }

    /** SELECT by DF name (CLA 00, INS A4, P1 04). */
    public boolean isSelectAid() {
        return cla == 0x00 && ins == (byte) 0xA4 && p1 == 0x04;
    }

    public byte[] getData() {
        return data.clone();
    }
}
