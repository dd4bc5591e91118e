// Stand-in for the Seos protocol library's data object: an id with its stored bytes.
package com.assaabloy.seos.access.domain;

public final class DataObject {
    private final int id;
    private final byte[] data;

    public DataObject(int id, byte[] data) {
        this.id = id;
        this.data = data.clone();
    }

    public int id() {
        return id;
    }

    public byte[] seosData() {
        return data.clone();
    }
}
