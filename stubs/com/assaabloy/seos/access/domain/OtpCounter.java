// Stand-in for the Seos protocol library's one-time-password counter value.
package com.assaabloy.seos.access.domain;

public final class OtpCounter {
    private final long counter;

    public OtpCounter(long counter) {
        this.counter = counter;
    }

    public long counter() {
        return counter;
    }
}
