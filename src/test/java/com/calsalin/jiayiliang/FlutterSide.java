package com.calsalin.jiayiliang;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.calsalin.nativelib.EventBus;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Flutter's part for the tests and the example: the device (GL ES 3.0), the app's launch, and
 * the Dart end of the channels.
 */
public final class FlutterSide {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Dart's end of the channels. */
    public final BinaryMessenger dart;

    private FlutterSide(Intent intent) {
        // A new process: the tests share one, and EventBus would still hold the earlier tests' listeners.
        ReflectionHelpers.setStaticField(EventBus.class, "mEventMap", new SparseArray<>());
        ConfigurationInfo gles30 = new ConfigurationInfo();
        gles30.reqGlEsVersion = 0x30000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles30);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    public static FlutterSide launch(Intent intent) {
        return new FlutterSide(intent);
    }

    public static FlutterSide launch() {
        return new FlutterSide(new Intent(Intent.ACTION_MAIN));
    }

    /** A call's arguments, as Dart's map literal gives them. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Calls a method on a channel from Dart and lets the main thread run until it is idle. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        new MethodChannel(dart, channel).invokeMethod(method, arguments, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    public Answer call(String method, Object arguments) {
        return call("native_lib", method, arguments);
    }

    /** What a call answered Dart. */
    public static final class Answer implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer)" : error != null ? "error " + error
                    : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }
}
