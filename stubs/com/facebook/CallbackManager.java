// Stand-in for the Facebook SDK's CallbackManager: the SDK's login/share callbacks; none are registered here.
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
