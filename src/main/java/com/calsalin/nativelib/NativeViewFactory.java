/*
 * Builds a NativeView for each platform view Flutter requests, passing it the messenger given at
 * construction together with the view id and the creation arguments. StandardMessageCodec decodes
 * those arguments, and the cast expects a string-keyed map.
 */
package com.calsalin.nativelib;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class NativeViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public NativeViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int id, Object args) {
        return new NativeView(context, id, messenger, (Map<String, Object>) args);
    }
}
