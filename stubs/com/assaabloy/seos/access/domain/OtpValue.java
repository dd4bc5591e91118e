// Stand-in for the Seos protocol library's one-time password.
package com.assaabloy.seos.access.domain;

public final class OtpValue {
    private final String value;

    public OtpValue(String value) {
        this.value = value;
    }

    public String formatted() {
        return value;
    }
}
