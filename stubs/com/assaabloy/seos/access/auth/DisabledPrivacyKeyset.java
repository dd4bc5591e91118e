// Stand-in for the Seos protocol library's keyset that opens a session without privacy.
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

public class DisabledPrivacyKeyset extends PrivacyKeyset {
    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        super(keyNumber);
    }
}
