/*
 * Gives React Native the mini-apps' HID access and notification modules.
 */
package co.garvezo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solvitix.hidaccess.RNSsHidaccessModule;
import com.solvitix.notifications.RNNotificationModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The mini-apps' own native modules: HID lock access and local notifications.
 */
public class MiniAppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds new instances, so every React context gets its own pair, and both
        // modules share that context.
        modules.add(new RNSsHidaccessModule(reactContext));
        modules.add(new RNNotificationModule(reactContext));
        return modules;
    }
}
