// Stand-in for the Seos protocol library's readable object: its data object id and how its bytes read.
package com.assaabloy.seos.access.commands;

public abstract class SeosObject {
    private final int id;

    protected SeosObject(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public abstract Object read(byte[] data);
}
