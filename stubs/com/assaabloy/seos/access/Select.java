// Stand-in for the Seos protocol library's session selection: which applet or ADF a session opens on.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;

public final class Select {
    public static final int INS_SELECT_ADF = 0xA5;

    private final ApduCommand command;

    private Select(ApduCommand command) {
        this.command = command;
    }

    /** Selects the Seos applet itself, no ADF. */
    public static Select selectEmptySeos() {
        return new Select(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));
    }

    /** SELECT ADF (80 A5 04 00) with the OID TLV of the key. */
    public static Select extendedSelectAdf(Oid oid) {
        byte[] value = oid.getBytes();
        byte[] tlv = new byte[2 + value.length];
        tlv[0] = 0x06;
        tlv[1] = (byte) value.length;
        System.arraycopy(value, 0, tlv, 2, value.length);
        return new Select(new ApduCommand(0x80, INS_SELECT_ADF, 0x04, 0x00, tlv, 0));
    }

    public ApduCommand toApdu() {
        return command;
    }
}
