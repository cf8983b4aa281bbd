/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The factories by view type; Dart's AndroidView(viewType, creationParams) comes in as create. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformView create(Context context, String viewTypeId, int viewId, Object args) {
        return factories.get(viewTypeId).create(context, viewId, args);
    }
}
