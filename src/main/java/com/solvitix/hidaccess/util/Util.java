/*
 * Invokes a named JavaScript function on the SSHidModuleManager module through the React bridge,
 * passing at most one argument, serialized to JSON with one shared Gson instance.
 */
package com.solvitix.hidaccess.util;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.google.gson.Gson;

public class Util {

  private static final String SSHidModuleManager = "SSHidModuleManager";

  private static Gson gson = new Gson();

  public static void callJSfunction(String functionName, Object args, ReactContext reactContext) {
    CatalystInstance instance = reactContext.getCatalystInstance();
    WritableNativeArray params = new WritableNativeArray();
    // A null args sends an empty parameter array; otherwise one string, so "connectedWithReader"
    // arrives as the JSON text "\"connectedWithReader\"" with its quotes.
    if (args != null)
      params.pushString(gson.toJson(args));
    instance.callFunction(SSHidModuleManager, functionName, params);
  }
}
