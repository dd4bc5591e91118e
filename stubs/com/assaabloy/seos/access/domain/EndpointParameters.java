// Stand-in for the Seos protocol library's endpoint parameters object, kept as its encoded bytes.
package com.assaabloy.seos.access.domain;

public final class EndpointParameters {
    private final byte[] bytes;

    public EndpointParameters(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
