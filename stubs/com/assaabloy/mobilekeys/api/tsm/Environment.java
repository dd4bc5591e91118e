// Stand-in for the mobile keys SDK endpoint environment: the code stored on the endpoint.
package com.assaabloy.mobilekeys.api.tsm;

public class Environment {
    private final int code;

    public Environment(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
