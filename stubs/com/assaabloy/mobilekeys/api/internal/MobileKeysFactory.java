// Stand-in for the mobile keys SDK internal factory interface that hands out the MobileKeys instance.
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;

public interface MobileKeysFactory {
    MobileKeys getMobileKeys();
}
