/*
 * Renders the cabinet through the 3d-lib natives on a GLSurfaceView's GL thread and can capture a
 * frame to a PNG. The surface callbacks pass the constructor's data and model path to nativeInit
 * and keep the surface size for capture. Drawing happens only while visible is set. A save request
 * is stored as a runnable that the next onDrawFrame takes and runs after drawing, so glReadPixels
 * reads on the GL thread. The result is posted to the given handler. Both flags are volatile
 * because other threads set them.
 */
package com.calsalin.nativelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the cabinet through the 3d-lib natives. While hidden nothing is drawn.
 */
public class RendererCabinetJNI implements GLSurfaceView.Renderer {

    static {
        System.loadLibrary("3d-lib");
    }

    private final String data;
    private final String modelPath;
    private volatile boolean visible = false;
    /**
     * Holds one request at a time; a second request made before the next frame replaces the first.
     */
    private volatile Runnable pendingSave;
    /**
     * Last size from onSurfaceChanged; savePixels reads exactly this many pixels.
     */
    private int width;
    private int height;

    public RendererCabinetJNI(Context context, String data, String modelPath) {
        this.data = data;
        this.modelPath = modelPath;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeInit(data, modelPath);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A pending save still runs while the renderer is hidden.
        if (visible) {
            nativeDraw();
        }
        // The field is read once so the check and the run use the same request. It is cleared
        // before running, so each request runs for one frame only.
        Runnable save = pendingSave;
        if (save != null) {
            pendingSave = null;
            save.run();
        }
    }

    /**
     * After the next frame its pixels go to a PNG at path; the result (saved or not) is answered
     * on the handler's thread.
     */
    public void saveScreenToFile(String path, MethodChannel.Result result, Handler handler) {
        pendingSave = new Runnable() {
            @Override
            public void run() {
                final boolean saved = savePixels(path);
                // savePixels runs on the GL thread; only the answer is moved to the handler's
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(saved);
                    }
                });
            }
        };
    }

    private boolean savePixels(String path) {
        // RGBA uses four bytes per pixel, so an 8×6 surface needs 192 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bytes are copied raw into the bitmap, with no conversion.
        bitmap.copyPixelsFromBuffer(pixels);
        // GL's rows start at the bottom.
        Matrix flip = new Matrix();
        // Scaling y by -1 mirrors the rows, so the first row read, the bottom of the screen, ends
        // up at the bottom of the image.
        flip.postScale(1, -1);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; compress's boolean becomes the
            // answer.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A path that cannot be opened, such as one in a missing directory, answers false
            // instead of throwing.
            return false;
        }
    }

    public void changeGZStatus(List<String> renderList, List<String> transparentList, List<String> unRenderList) {
        // The lists become arrays for the native call; an empty list becomes an empty array.
        nativeChangeGZStatus(renderList.toArray(new String[0]), transparentList.toArray(new String[0]),
                unRenderList.toArray(new String[0]));
    }

    public native void setNewData(String data);

    public native void doorAnimate();

    private native void nativeInit(String data, String modelPath);

    private native void nativeResize(int width, int height);

    private native void nativeDraw();

    private native void nativeChangeGZStatus(String[] renderList, String[] transparentList, String[] unRenderList);
}
