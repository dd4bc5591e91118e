// Stand-in for the React Native community package FBSDKPackage (Facebook SDK bridge); its native parts can't run here, so it adds no modules.
package com.facebook.reactnative.androidsdk;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class FBSDKPackage implements ReactPackage {

    private final com.facebook.CallbackManager callbackManager;

    public FBSDKPackage(com.facebook.CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
