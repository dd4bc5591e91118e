// Stand-in for the mobile keys SDK's listener told when the secure element's content changed.
package com.assaabloy.mobilekeys.api.secureelement;

public interface SecureElementListener {
    void onSecureElementChange();
}
