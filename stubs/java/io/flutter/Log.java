/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter;

/** Flutter's log, handed on to android.util.Log. */
public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
