/*
 * Registers a single React Native module, GoDeviceInfo, whose constants map exposes fixed device
 * values to JS. The Build fields come from the OS, and the locale is whatever
 * GoAppActivity.currentLocale holds when getConstants runs.
 */
package co.garvezo;

import android.os.Build;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the mini-apps the device's maker, model, Android version and locale as module constants.
 */
public class GoDeviceInfoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GoDeviceInfoModule(reactContext));
        return modules;
    }

    /**
     * Package-private, so instances come only from createNativeModules.
     */
    static class GoDeviceInfoModule extends ReactContextBaseJavaModule {

        GoDeviceInfoModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            // JS finds the module under this name.
            return "GoDeviceInfo";
        }

        @Override
        public Map<String, Object> getConstants() {
            Map<String, Object> constants = new HashMap<>();
            constants.put("manufacturer", Build.MANUFACTURER);
            constants.put("model", Build.MODEL);
            constants.put("osVersion", Build.VERSION.RELEASE);
            // Read from a static field at call time; a null locale goes into the map as null.
            constants.put("locale", GoAppActivity.currentLocale);
            return constants;
        }
    }
}
