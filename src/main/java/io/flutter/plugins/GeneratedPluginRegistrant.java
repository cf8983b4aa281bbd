package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plug-in registrant, as Flutter's tool writes it: adds each plug-in to the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.calsalin.nativelib.NativeLibPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin native_lib, com.calsalin.nativelib.NativeLibPlugin", e);
    }
  }
}
