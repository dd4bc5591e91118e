// Stand-in for the React Native community package RNAndroidLocationEnablerPackage (location settings prompt); its native parts can't run here, so it adds no modules.
package com.heanoria.library.reactnative.locationenabler;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class RNAndroidLocationEnablerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
