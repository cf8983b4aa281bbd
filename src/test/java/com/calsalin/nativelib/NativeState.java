package com.calsalin.nativelib;

/** Reads the state that the 3d-lib stand-in keeps, e.g. "mode=1 showOutWall=0 ...". */
final class NativeState {
    static {
        System.loadLibrary("3d-lib");
    }

    static native String state();

    /** The value of one key of the state, e.g. get("fov") is "60". */
    static String get(String key) {
        for (String pair : state().split(" ")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        throw new IllegalArgumentException(key);
    }

    static float number(String key) {
        return Float.parseFloat(get(key));
    }
}
