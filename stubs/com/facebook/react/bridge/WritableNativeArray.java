// Stand-in for React Native's WritableNativeArray: the argument list of a call into JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray {
    private final ArrayList<Object> values = new ArrayList<>();

    public void pushString(String value) {
        values.add(value);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
