// Stand-in for the Seos protocol library's session commands: GET DATA (80 CB id) and LIST ADF (80 A6 all withMetadata).
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Commands {
    public static final int INS_GET_DATA = 0xCB;
    public static final int INS_LIST_ADF = 0xA6;
    public static final int TAG_OID = 0x06;
    public static final int TAG_METADATA = 0x53;

    private Commands() {
    }

    public static Command getSeosObject(final SeosObject object) {
        return new Command() {
            @Override
            public ApduCommand toApdu() {
                return new ApduCommand(0x80, INS_GET_DATA, object.id() >> 8, object.id() & 0xFF, null, 0);
            }

            @Override
            public Object parse(byte[] data) {
                return object.read(data);
            }
        };
    }

    /** The answer is a list of OID TLVs (06), each followed by a metadata TLV (53) when asked for. */
    public static Command listAdf(final boolean withMetadata, final boolean all) {
        return new Command() {
            @Override
            public ApduCommand toApdu() {
                return new ApduCommand(0x80, INS_LIST_ADF, all ? 1 : 0, withMetadata ? 1 : 0, null, 0);
            }

            @Override
            public Object parse(byte[] data) {
                Map<Oid, Metadata> adfs = new LinkedHashMap<Oid, Metadata>();
                int pos = 0;
                while (pos < data.length) {
                    byte[] oid = value(data, pos, TAG_OID);
                    pos += 2 + oid.length;
                    byte[] metadata = new byte[0];
                    if (pos < data.length && (data[pos] & 0xFF) == TAG_METADATA) {
                        metadata = value(data, pos, TAG_METADATA);
                        pos += 2 + metadata.length;
                    }
                    adfs.put(new Oid(oid), new Metadata(metadata));
                }
                return adfs;
            }
        };
    }

    private static byte[] value(byte[] data, int pos, int tag) {
        if (pos + 2 > data.length || (data[pos] & 0xFF) != tag || pos + 2 + (data[pos + 1] & 0xFF) > data.length) {
            throw new SeosException("Malformed ADF list at " + pos);
        }
        return Arrays.copyOfRange(data, pos + 2, pos + 2 + (data[pos + 1] & 0xFF));
    }
}
