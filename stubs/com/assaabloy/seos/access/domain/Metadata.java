// Stand-in for the Seos protocol library's metadata stored with an ADF.
package com.assaabloy.seos.access.domain;

public final class Metadata {
    private final byte[] bytes;

    public Metadata(byte[] bytes) {
        this.bytes = bytes.clone();
    }
}
