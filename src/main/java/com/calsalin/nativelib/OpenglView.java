/*
 * Wraps a GLSurfaceView whose camera is driven by native methods from the 3d-lib library, turning
 * touch gestures into those calls. One finger rotates through glesRotate and passes the returned
 * array to the FOV listener; two fingers pinch-zoom and pan, except in mode 1. A press that ends
 * without a second finger or a move of over 10 px counts as a click. The tracking fields carry
 * state between the events of one gesture and are cleared on ACTION_UP.
 */
package com.calsalin.nativelib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class OpenglView extends GLSurfaceView {
    /**
     * Set while two fingers are down; the next single-finger move only re-seeds lastX and lastY,
     * so lifting one finger does not jump the rotation.
     */
    public boolean isDoublePointer = false;

    static {
        //加载So库
        System.loadLibrary("3d-lib");
    }

    public static boolean inited = false;

    /**
     * Called from surfaceDestroyed before the surface is torn down.
     */
    public native void glesReset();

    /**
     * Its result goes to OnFovChangeListener; a null result is not reported.
     */
    public native float[] glesRotate(float dx, float dy);

    public native void zoom(float rate);

    public native void move(float dx, float dy);

    public native void setCameraHeight(float height);

    public native void setCameraPos(float x, float y);

    public native void setCameraFov(int fov);

    private float firstX, firstY;
    private float lastX, lastY;
    /**
     * startDis is the finger spacing when a pinch began and lastDis the spacing at the previous
     * move; a lastDis of 0 means no pinch is in progress.
     */
    private float startDis, lastDis;
    /**
     * Previous positions of the tracked pan finger (P1) and the other one (P2); all four at 0
     * means unset.
     */
    private float lastP1X, lastP1Y, lastP2X, lastP2Y;

    private OnFovChangeListener mFovListener;

    public interface OnFovChangeListener {
        void onFovChanged(float[] fov);
    }

    public OpenglView(Context context) {
        this(context, null);
    }

    private OnClickListener mClickListener;

    public OpenglView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cleared by a second finger or a move of over 10 px, and set back to true after each release.
     */
    private boolean isClick = true;
    private int mode = 0;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFovListener(OnFovChangeListener l) {
        this.mFovListener = l;
    }

    public void setClickListener(OnClickListener l) {
        this.mClickListener = l;
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d("OpenglView", "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("OpenglView", "surfaceDestroyed");
        glesReset();
        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        // getAction() is not masked, so secondary-finger down and up events carry index bits and
        // fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 触屏开始
                x = event.getX();
                y = event.getY();
                lastX = x;
                lastY = y;
                firstX = x;
                firstY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                //触屏拖动
                if (event.getPointerCount() == 2) {
                    isDoublePointer = true;
                    isClick = false;
                    // Mode 1 turns off pinch and pan, but the two-finger touch still cancels the
                    // click.
                    if (mode == 1) break;
                    float lengthX = Math.abs(event.getX(0) - event.getX(1));
                    float lengthY = Math.abs(event.getY(0) - event.getY(1));
                    float dis = (float) Math.sqrt(lengthX * lengthX + lengthY * lengthY);
                    if (lastDis == 0) {
                        lastDis = dis;
                        startDis = dis;
                    } else {
                        float zoomRate = dis / lastDis;
                        lastDis = dis;
                        float intervalRate = dis / startDis;
                        // Zoom starts only once spacing moves more than 10% from the start: from
                        // 200 px, 215 gives 1.075 and is ignored, 230 gives 1.15 and zooms by 230
                        // / lastDis; lastDis is updated either way, so only the last step's ratio
                        // is applied.
                        if (intervalRate > 1.1 || intervalRate < 0.9)
                            this.zoom(zoomRate);
                    }
                    if (lastP1X == 0 && lastP1Y == 0 && lastP2X == 0 && lastP2Y == 0) {
                        lastP1X = event.getX(0);
                        lastP1Y = event.getY(0);
                        lastP2X = event.getX(1);
                        lastP2Y = event.getY(1);
                    } else {
                        // 取离上次第一个点更近的手指作为平移依据
                        float dx0 = event.getX(0) - lastP1X;
                        // Both fingers are measured from P1, so the finger nearest the old tracked
                        // one stays tracked even if pointer indices swap; its motion divided by
                        // 500, y negated, is the pan, e.g. 50 px right gives move(0.1, 0).
                        float dy0 = event.getY(0) - lastP1Y;
                        float dx1 = event.getX(1) - lastP1X;
                        float dy1 = event.getY(1) - lastP1Y;
                        float len0 = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0);
                        float len1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
                        if (len0 < len1) {
                            this.move(dx0 / 500f, -dy0 / 500f);
                            lastP1X = event.getX(0);
                            lastP1Y = event.getY(0);
                            lastP2X = event.getX(1);
                            lastP2Y = event.getY(1);
                        } else {
                            this.move(dx1 / 500f, -dy1 / 500f);
                            lastP1X = event.getX(1);
                            lastP1Y = event.getY(1);
                            lastP2X = event.getX(0);
                            lastP2Y = event.getY(0);
                        }
                    }
                } else if (event.getPointerCount() == 1) {
                    x = event.getX();
                    y = event.getY();
                    if (isDoublePointer) {
                        isDoublePointer = false;
                        lastX = x;
                        lastY = y;
                        lastP1X = 0;
                        lastP1Y = 0;
                        lastP2X = 0;
                        lastP2Y = 0;
                    } else {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        lastX = x;
                        lastY = y;
                        // Vertical drag goes first and horizontal second, each divided by 500.
                        float[] fov = glesRotate(dy / 500f, dx / 500f);
                        if (fov != null && mFovListener != null) {
                            mFovListener.onFovChanged(fov);
                        }
                    }
                    float firstLengthX = Math.abs(firstX - event.getX());
                    float firstLengthY = Math.abs(firstY - event.getY());
                    float firstLen = (float) Math.sqrt(firstLengthX * firstLengthX + firstLengthY * firstLengthY);
                    // Moving more than 10 px from the down point cancels the tap, as does a second
                    // finger.
                    if (firstLen > 10) {
                        isClick = false;
                    }
                }
                break;
            // Release fires the click if still valid and clears pinch and pan state for the next
            // gesture.
            case MotionEvent.ACTION_UP:
                //触屏结束
                checkClick();
                lastDis = 0;
                lastP1X = 0;
                lastP1Y = 0;
                lastP2X = 0;
                lastP2Y = 0;
                break;
            default:
                break;
        }
        // super.onTouchEvent is never called, so clicks reach mClickListener only through
        // checkClick.
        return true;
    }

    public final void checkClick() {
        if (isClick && mClickListener != null) {
            mClickListener.onClick(this);
        }
        isClick = true;
    }

}
