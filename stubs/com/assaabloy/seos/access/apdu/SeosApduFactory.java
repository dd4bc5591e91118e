// Stand-in for the Seos protocol library's APDU builder (the command set the Seos applet stand-in answers).
package com.assaabloy.seos.access.apdu;

public final class SeosApduFactory {
    public static final int CLA_PROPRIETARY = 0x80;
    public static final int INS_SELECT = 0xA4;
    public static final int INS_CLEAR_FILE_SYSTEM = 0xEE;
    public static final int INS_INITIALIZE_FILE_SYSTEM = 0xEF;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(0x00, INS_SELECT, 0x04, 0x00, aid, 0);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] parameters) {
        return new ApduCommand(CLA_PROPRIETARY, INS_INITIALIZE_FILE_SYSTEM, 0x00, 0x00, parameters, null);
    }
}
