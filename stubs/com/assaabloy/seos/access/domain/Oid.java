// Stand-in for the Seos protocol library's object identifier of an ADF (a key), kept as its encoded bytes.
package com.assaabloy.seos.access.domain;

import java.util.Arrays;

public final class Oid {
    private final byte[] bytes;

    public Oid(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && Arrays.equals(bytes, ((Oid) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
