// Stand-in for React Native's CatalystInstance (the JS bridge). No JS engine runs here: every call
// into JS is recorded (module, function, arguments) so a run can read it; native modules are kept by name.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalystInstance {

    /** One call from Java into a JS module. */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final List<Object> arguments;

        JSCall(String module, String method, List<Object> arguments) {
            this.module = module;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return module + "." + method + arguments;
        }
    }

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final List<JSCall> jsCalls = Collections.synchronizedList(new ArrayList<JSCall>());
    private volatile boolean destroyed;

    public CatalystInstance(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public void callFunction(String module, String method, WritableNativeArray arguments) {
        jsCalls.add(new JSCall(module, method, arguments.toArrayList()));
    }

    public List<JSCall> getJSCalls() {
        synchronized (jsCalls) {
            return new ArrayList<>(jsCalls);
        }
    }

    /** Ends the bridge; the calls it recorded stay readable. */
    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public List<NativeModule> getNativeModules() {
        return new ArrayList<>(nativeModules.values());
    }
}
