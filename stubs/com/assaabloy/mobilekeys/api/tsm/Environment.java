// Stand-in for the mobile keys SDK endpoint environment: a code stored on the endpoint and the server URL it means.
package com.assaabloy.mobilekeys.api.tsm;

public class Environment {
    private final int code;
    private final String url;

    public Environment(int code, String url) {
        this.code = code;
        this.url = url;
    }

    public int code() {
        return code;
    }

    /** The server URL, or null for the one the app's setting names. */
    public String url() {
        return url;
    }
}
