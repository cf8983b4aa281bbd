/*
 * Renders the house through the 3d-lib natives on the GL thread. It passes the six constructor
 * strings to nativeInit when the surface is created and the size to nativeResize on each change.
 * Each frame, nativeDraw returns either null or a position array, and a non-null array goes to
 * positionChangeListener if one is set. The listener is copied to a local once per frame, so
 * clearing it from another thread cannot leave a null between the check and the call. The listener
 * runs on the GL thread.
 */
package com.calsalin.nativelib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the house through the 3d-lib natives. In mode 1 a frame can move the camera, and its new
 * position goes to the listener.
 */
public class RendererJNI implements GLSurfaceView.Renderer {

    static {
        // Both renderers load the same library; a repeated load in the same class loader is
        // ignored.
        System.loadLibrary("3d-lib");
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(float[] position);
    }

    public OnPositionChangeListener positionChangeListener;

    private final String house;
    private final String layout;
    private final String shuidian;
    private final String tile;
    private final String design;
    private final String layoutPath;

    public RendererJNI(Context context, String house, String layout, String shuidian, String tile, String design, String layoutPath) {
        this.house = house;
        this.layout = layout;
        this.shuidian = shuidian;
        this.tile = tile;
        this.design = design;
        this.layoutPath = layoutPath;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeInit(house, layout, shuidian, tile, design, layoutPath);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float[] position = nativeDraw();
        OnPositionChangeListener listener = positionChangeListener;
        if (position != null && listener != null) {
            listener.onPositionChanged(position);
        }
    }

    public native void setMode(int mode);

    public native void setMove(float x, float y);

    public native void resetMove();

    public native void showOutWall(boolean show);

    private native void nativeInit(String house, String layout, String shuidian, String tile, String design, String layoutPath);

    private native void nativeResize(int width, int height);

    /** Returns the camera's new position, or null when it didn't move. */
    private native float[] nativeDraw();
}
