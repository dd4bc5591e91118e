// Stand-in for the Seos protocol library's keyset of a not yet personalized endpoint.
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

public class GenesisPrivacyKeyset extends PrivacyKeyset {
    public GenesisPrivacyKeyset() {
        super(KeyNumber.KEY_0);
    }
}
