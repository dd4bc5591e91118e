// Stand-in for React Native's ReactInstanceManager: loads the JS bundle file, builds the packages'
// native modules into a ReactApplicationContext with its bridge, and passes host events on.
// No JS engine runs here; calls into JS are recorded on the CatalystInstance.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final ReactInstanceManagerBuilder config;
    private final List<ReactRootView> attachedRootViews = new ArrayList<>();
    private DefaultHardwareBackBtnHandler backBtnHandler;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(ReactInstanceManagerBuilder config) {
        this.config = config;
        this.backBtnHandler = config.backBtnHandler;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Loads the bundle and creates every package's native modules, once. */
    public ReactContext createReactContext() {
        if (currentReactContext != null) {
            return currentReactContext;
        }
        try {
            // Loaded only: no JS engine runs it here.
            Files.readAllBytes(new File(config.jsBundleFile).toPath());
        } catch (IOException e) {
            throw new RuntimeException("Unable to load JS bundle " + config.jsBundleFile, e);
        }
        ReactApplicationContext context = new ReactApplicationContext(config.application);
        if (config.currentActivity != null) {
            context.onHostResume(config.currentActivity);
        }
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : config.packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithInstance(new CatalystInstance(modules));
        currentReactContext = context;
        return context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    void attachRootView(ReactRootView rootView) {
        createReactContext();
        attachedRootViews.add(rootView);
        // Only the view's module name goes to runApplication here; React Native also passes the
        // root tag and the view's initial properties.
        WritableNativeArray args = new WritableNativeArray();
        args.pushString(rootView.getJSModuleName());
        currentReactContext.getCatalystInstance().callFunction("AppRegistry", "runApplication", args);
    }

    void detachRootView(ReactRootView rootView) {
        if (attachedRootViews.remove(rootView) && currentReactContext != null) {
            WritableNativeArray args = new WritableNativeArray();
            args.pushString(rootView.getJSModuleName());
            currentReactContext.getCatalystInstance().callFunction("AppRegistry", "unmountApplicationComponentAtRootTag", args);
        }
    }

    /**
     * The activity argument is ignored here: any call clears the context's current activity,
     * unlike React Native, which acts only when the given activity is its current one.
     */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backBtnHandler = handler;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }

    /** Ends the React instance: its context and bridge are destroyed. */
    public void destroy() {
        if (currentReactContext != null) {
            currentReactContext.destroy();
            currentReactContext = null;
        }
    }

    /** JS gets the back press first; with no JS handler running here, the host's default follows. */
    public void onBackPressed() {
        if (currentReactContext != null) {
            WritableNativeArray args = new WritableNativeArray();
            args.pushString("hardwareBackPress");
            currentReactContext.getCatalystInstance().callFunction("RCTDeviceEventEmitter", "emit", args);
        }
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (currentReactContext != null) {
            currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
