// Stand-in for the Seos protocol library's privacy keyset used to open a session (the applet stand-in needs no key).
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

public abstract class PrivacyKeyset {
    private final KeyNumber keyNumber;

    protected PrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }
}
