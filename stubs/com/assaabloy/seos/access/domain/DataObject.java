// Stand-in for the Seos protocol library's data object: its stored bytes.
package com.assaabloy.seos.access.domain;

public final class DataObject {
    private final byte[] data;

    public DataObject(byte[] data) {
        this.data = data.clone();
    }

    public byte[] seosData() {
        return data.clone();
    }
}
