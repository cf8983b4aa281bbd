/*
 * Full-screen activity that shows a cabinet in a GL surface view. It reads the "cabinet" and
 * "modelPath" extras, gives them to the JNI renderer and draws continuously on OpenGL ES 3.0. If
 * the device lacks ES 3.0, it closes.
 */
package com.calsalin.nativelib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class CabinetActivity extends FragmentActivity {
    private OpenglView mGLSurfaceView;
    private RendererCabinetJNI mRenderer;
    private final int CONTEXT_CLIENT_VERSION = 3; // GLES 3.0


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cabinet = getIntent().getStringExtra("cabinet");
        String modelPath = getIntent().getStringExtra("modelPath");
        setContentView(R.layout.activity_cabinet);
        initView(cabinet, modelPath);
    }

    /**
     * The renderer is created and made visible before the ES check. It is attached to the view
     * only when the check passes.
     */
    public final void initView(String cabinet, String modelPath) {
        mGLSurfaceView = findViewById(R.id.opengl_view);
        mRenderer = new RendererCabinetJNI(this, cabinet, modelPath);
        mRenderer.setVisible(true);
        if (detectOpenGLES30()) {
            // 检测是否支持GLES3.0
            mGLSurfaceView.setEGLContextClientVersion(CONTEXT_CLIENT_VERSION);
            mGLSurfaceView.setEGLConfigChooser(new OpenglConfigChooser());
            mGLSurfaceView.setRenderer(mRenderer);
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        } else {
            Log.e("opengles30", "OpenGL ES 3.0 not supported on device.  Exiting...");
            finish();
        }
    }

    public final boolean detectOpenGLES30() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
        // bits, so 0x30000 means 3.0.
        return info.reqGlEsVersion >= 0x30000;        // 检测是否支持GLES3.0
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL view must follow the activity lifecycle so its render thread pauses and resumes
        // with it.
        mGLSurfaceView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition, also when onBack
        // closes it.
        overridePendingTransition(0, 0);
    }

    public void onBack(View view) {
        finish();
    }
}
