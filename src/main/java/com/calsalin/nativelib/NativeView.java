/*
 * Hosts an OpenGL ES 3.0 surface as a Flutter platform view and draws cabinet data through a
 * JNI-backed renderer. Each instance opens its own method channel named with the view id, and its
 * handlers pass show, hide, screenshot, status and door-animation requests to the renderer. The
 * renderer starts hidden and becomes visible after a show call. On devices without ES 3.0 no
 * renderer is attached, and dispose skips the GL-thread work.
 */
package com.calsalin.nativelib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

public class NativeView implements PlatformView, MethodChannel.MethodCallHandler{

    /**
     * Joined with the view id to name the channel, so view 7 listens on cabinet_native_view/7.
     */
    private final String channel_pre_name = "cabinet_native_view/";
    private TextView cabinetView;

    private OpenglView glView;
    private RendererCabinetJNI mRenderer;
    private MethodChannel channel;

    private final int CONTEXT_CLIENT_VERSION = 3;
    private boolean supportsEs3;

    /**
     * A main-looper handler that the renderer receives for screenshots; handleMessage here does
     * nothing with the messages.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Builds the GL view and the renderer from the creation params, which must contain the data
     * and modelPath strings.
     */
    public NativeView(@NonNull Context context, int id, @NonNull BinaryMessenger messenger, Map<String, Object> params) {
        Log.d("NativeView", "create Native view " + id);
        glView = new OpenglView(context);

        channel = new MethodChannel(messenger, String.format("%s%d", channel_pre_name, id));
        channel.setMethodCallHandler(this);

        String data = (String) params.get("data");
        String modelPath = (String) params.get("modelPath");

        mRenderer = new RendererCabinetJNI(context, data, modelPath);
        // Hidden until Dart calls show, so nothing is drawn before data is confirmed.
        mRenderer.setVisible(false);

        supportsEs3 = detectOpenGLES30(context);

        if (supportsEs3) {
            glView.setEGLContextClientVersion(CONTEXT_CLIENT_VERSION);
            glView.setEGLConfigChooser(new OpenglConfigChooser());

            // Set the renderer.
            glView.setRenderer(mRenderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        } else {
            // This is where you could create an OpenGL ES 2.x-compatible
            // renderer if you wanted to support both ES 2 and ES 3.
            Log.e("opengles30", "OpenGL ES 3.0 not supported on device.  Exiting...");
        }
    }

    public final boolean detectOpenGLES30(Context context) {
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits. 0x30000 means 3.0, so a
        // device reporting 0x30002 (3.2) also passes.
        return (info.reqGlEsVersion >= 0x30000);
    }

    @Override
    public View getView() {
        return glView;
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
        // Without GL ES 3.0 no renderer was set, so there is no GL thread to reset or pause.
        if (supportsEs3) {
            // The reset is queued onto the GL thread, where the renderer's GL state lives, before
            // the view is paused.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    glView.glesReset();
                }
            });
            glView.onPause();
        }
        glView.onDetachedFromWindow();
    }

    public final void saveScreenToFile(MethodCall methodCall, MethodChannel.Result result) {
        if (result == null || methodCall == null) return;
        if (glView == null) {
            result.success(null);
        }

        // Arguments must be a map with a path key. The path, the reply and mHandler are handed to
        // the renderer, which answers Dart.
        String path = (String)((Map<String, Object> )methodCall.arguments).get("path");

        mRenderer.saveScreenToFile(path, result, mHandler);
    }

    public final void toggleDoorAnimate(MethodCall methodCall, MethodChannel.Result result) {
        if (result == null || methodCall == null) return;
        if (glView == null) {
            result.success(null);
        }

        // Answers true right after asking the renderer to animate the doors.
        boolean open = (boolean)((Map<String, Object> )methodCall.arguments).get("data");
        mRenderer.doorAnimate();
        result.success(true);
    }

    public final void changeCabinetStatus(MethodCall methodCall, MethodChannel.Result result) {
        if (result == null || methodCall == null) return;
        if (glView == null) {
            result.success(null);
        }

        // Reads three string lists from the argument map, and renderList must be present because
        // it is logged. The change is queued on the GL thread so the renderer is updated only
        // there, and Dart receives true before that change runs.
        Map<String, Object> params = (Map<String, Object> ) methodCall.arguments;
        List<String> renderList = (List<String>)params.get("renderList");
        Log.d("NativeView", "changeCabinetStatus:" + renderList.toString());

        List<String> transparentList = (List<String>)params.get("transparentList");
        List<String> unRenderList = (List<String>)params.get("unRenderList");

        if (supportsEs3) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.changeGZStatus(renderList, transparentList, unRenderList);
                }
            });
        }

        result.success(true);
    }

    @Override
    public void onFlutterViewDetached() {
        Log.d("NativeView", "onFlutterViewDetached");
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, MethodChannel.Result result) {
        // Each recognised name is passed to a handler that answers the reply itself.
        switch (call.method) {
            case "show":
                show(call, result);
                break;
            case "hide":
                hide(call, result);
                break;
            case "saveBitmap":
                saveScreenToFile(call, result);
                break;
            case "changeCabinetStatus":
                changeCabinetStatus(call, result);
                break;
            case "doorAnimate":
                toggleDoorAnimate(call, result);
        }
    }

    public final void hide(MethodCall methodCall, MethodChannel.Result result) {
        // Only hides drawing; the renderer and its data stay loaded for a later show.
        mRenderer.setVisible(false);
        result.success(true);
    }

    /**
     * Makes the renderer visible and replaces its data only when a non-null data string is sent.
     */
    public final void show(MethodCall methodCall, MethodChannel.Result result) {
        String data = (String) ((Map<String, Object> )methodCall.arguments).get("data");
        mRenderer.setVisible(true);
        if (data != null) {
            mRenderer.setNewData(data);
        }
        result.success(true);
    }
}
