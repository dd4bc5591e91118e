// Part of the endpoint server stand-in: builds the raw APDU scripts (hex) the server sends for the Seos applet stand-in.
package endpointserver;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * APDUs (outside a session): create key 80 E0 00 00 [06 len OID 53 len metadata],
 * delete key 80 E4 00 00 [06 len OID], put data object 80 DA idHi idLo [data].
 */
final class ServerScripts {
    private static final String KEY_OID_PREFIX = "2B0601040181E4380101";
    private static final int SERVER_DATA_OBJECT_ID = app.secure.EndpointData.SERVER_DATA_OBJECT_ID;

    private ServerScripts() {
    }

    static String keyOid(int number) {
        return KEY_OID_PREFIX + String.format("%02X", number & 0xFF);
    }

    static List<String> createKey(String oidHex) {
        byte[] oid = HexUtils.toBytes(oidHex);
        byte[] metadata = ("key " + oidHex).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] data = concat(tlv(0x06, oid), tlv(0x53, metadata));
        return Collections.singletonList(apdu(0xE0, 0, 0, data));
    }

    static List<String> deleteKey(String oidHex) {
        return Collections.singletonList(apdu(0xE4, 0, 0, tlv(0x06, HexUtils.toBytes(oidHex))));
    }

    static List<String> writeEndpointData(byte[] endpointData) {
        List<String> script = new ArrayList<>();
        script.add(apdu(0xDA, SERVER_DATA_OBJECT_ID >> 8, SERVER_DATA_OBJECT_ID & 0xFF, endpointData));
        return script;
    }

    private static String apdu(int ins, int p1, int p2, byte[] data) {
        byte[] apdu = new byte[5 + data.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return HexUtils.toHex(apdu);
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] tlv = new byte[2 + value.length];
        tlv[0] = (byte) tag;
        tlv[1] = (byte) value.length;
        System.arraycopy(value, 0, tlv, 2, value.length);
        return tlv;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
