/*
 * Creates a ScanPlatformView for each platform view Flutter requests. Each view gets the
 * messenger, context, activity and activity binding captured at construction, plus the view id. It
 * also gets the creation arguments, which StandardMessageCodec decodes and the code casts to a
 * string-keyed map.
 */
package com.calsalin.nativelib.scanview;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class ScanViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Context context;
    private final Activity activity;
    private final ActivityPluginBinding activityPluginBinding;

    public ScanViewFactory(BinaryMessenger messenger, Context context, Activity activity,
                           ActivityPluginBinding activityPluginBinding) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.context = context;
        this.activity = activity;
        this.activityPluginBinding = activityPluginBinding;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int id, Object args) {
        // Passes the context stored at construction; the context Flutter hands to create is not
        // used.
        return new ScanPlatformView(messenger, this.context, activity, activityPluginBinding, id, (Map<String, Object>) args);
    }
}
