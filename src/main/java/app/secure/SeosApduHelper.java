package app.secure;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Simple collection of methods that process SEOS APDUs
 */
public final class SeosApduHelper {
    private static final byte[] selectPrefix = HexUtils.toBytes("");

    private static final int FCI_TEMPLATE_TAG = 0x6F;   //template tag for building response in SEOS select applet
    private static final int DF_NAME_TAG = 0x84;

    private SeosApduHelper() {
    }

    public static boolean hasSelectPrefix(byte[] aid) {
        if (aid.length > selectPrefix.length &&
                Arrays.equals(selectPrefix, Arrays.copyOf(aid, selectPrefix.length))) {
            return true;
        }
        return false;
    }

    /**
     * Build FCI response, works also with zero length fci
     * FCI = File Control Information returned as a response to the SELECT command.
     * The FCI contains the Dedicated File Name (DF name) field followed by the given data.
     */
    public static ApduResult buildFciResponse(byte[] fci) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(FCI_TEMPLATE_TAG);
        stream.write(fci.length + 2);   //length
        stream.write(DF_NAME_TAG);
        stream.write(fci.length);
        stream.write(fci, 0, fci.length);
        stream.write(StatusWord.NO_ERROR.toBytes(), 0, 2);

        return new ApduResult(stream.toByteArray());
    }

    public static boolean isSelectableAid(byte[] aid) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid) ||
                hasSelectPrefix(aid);
    }
}
