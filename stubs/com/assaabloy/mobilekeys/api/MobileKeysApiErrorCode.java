// Stand-in for the mobile keys SDK error codes carried by MobileKeysException.
package com.assaabloy.mobilekeys.api;

public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR,
    ENDPOINT_NOT_SETUP,
    INVALID_INVITATION_CODE,
    SERVER_UNREACHABLE,
    SDK_BUSY
}
