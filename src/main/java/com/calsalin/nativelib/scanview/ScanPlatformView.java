/*
 * Wraps a ScanView as a Flutter platform view and gives each instance its own method channel,
 * named from the view id. The constructor registers the channel handler and stores the Android
 * context objects. It then builds the ScanView and registers itself as that view's capture
 * listener. Flutter gets the view through getView, can send "pause" over the channel, and calls
 * dispose, which detaches the handler before disposing the ScanView.
 */
package com.calsalin.nativelib.scanview;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class ScanPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        ScanView.CaptureListener {
    private final Context context;
    private final Activity activity;
    private final ActivityPluginBinding activityPluginBinding;
    private final MethodChannel channel;
    //自主渲染的视图容器 extends SurfaceView
    private ScanView scanView;

    public ScanPlatformView(BinaryMessenger messenger,
                     Context context,
                     Activity activity,
                     ActivityPluginBinding activityPluginBinding,
                     int id,
                     Map<String, Object> params) {
        // With id 3 the channel name ends in method_3, and the Dart side must use that exact name
        // to reach this instance.
        channel = new MethodChannel(messenger, "calsalin.com/scan_view/method_" + id);
        channel.setMethodCallHandler(this);

        this.context = context;
        this.activity = activity;
        this.activityPluginBinding = activityPluginBinding;
        // Runs after the fields are assigned, because initForBinding hands context, activity and
        // binding to the new ScanView.
        initForBinding(params);
    }


    public final void initForBinding(Map<String, Object> params) {
        scanView = new ScanView(context, activity, activityPluginBinding, params);
        scanView.setCaptureListener(this);
    }


    @Override
    public View getView() {
        return scanView;//返回视图容器
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
        scanView.dispose();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        //接收flutter端的指令 ,--- 让暂停
        if (call.method.equals("pause")) {
            pause();
            result.success(null);
        } else {
            // Any method name other than pause is answered with notImplemented.
            result.notImplemented();
        }
    }

    public final void pause() {
        scanView.pause();
    }
}
