/*
 * Draws a red circle outline on a translucent surface placed above its window. initView sets up
 * the paint and registers the view as its own surface callback. When the surface is created, the
 * view records its width and height and starts a background thread that runs drawCircle once.
 * surfaceChanged refreshes the stored size but does not redraw.
 */
package com.calsalin.nativelib.scanview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Map;

public class ScanView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mSurfaceHolder;
    private Canvas mCanvas;

    private Context context;
    private Activity activity;
    private ActivityPluginBinding activityPluginBinding;
    //视图容器有效的 宽、高
    private int vw = 0;
    /**
     * vw and vh stay 0 until surfaceCreated reads the view size, and drawCircle uses them for the
     * centre and the radius.
     */
    private int vh = 0;


    private CaptureListener captureListener;
    private Application.ActivityLifecycleCallbacks lifecycleCallback;

    //画笔对象
    private Paint paint;


    public ScanView(Context context,
                    Activity activity,
                    ActivityPluginBinding activityPluginBinding,
                    Map<String, Object> option) {
        super(context, null);
        this.context = context;
        this.activity = activity;
        this.activityPluginBinding = activityPluginBinding;
        initView();
    }

    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public void dispose() {
    }

    public void pause() {
    }

    public final void initView() {
        //获取画笔对象
        paint = new Paint();
        paint.setColor(Color.RED);//设置颜色
        paint.setStrokeWidth(10.0f);//笔宽10像素
        paint.setStyle(Paint.Style.STROKE);//不填充

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);//设置生命周期回调接口的实现者
        setZOrderOnTop(true);//显示在顶层
        // The translucent format, together with the clear at the start of drawCircle, leaves
        // everything except the circle see-through.
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);//设置透明

    }

    //生命周期
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The size is stored before the drawing thread starts, so that thread reads the current
        // dimensions; each surface creation starts one new thread that draws a single frame.
        vw = this.getWidth();
        vh = this.getHeight();

        //在这个地方启动线程
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        vw = this.getWidth();
        vh = this.getHeight();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


    @Override
    public void run() {
        //绘制圆形
        drawCircle();
    }


    public final void drawCircle() {
        // lockCanvas may return null when the surface is not ready, in which case nothing is drawn
        // and unlockCanvasAndPost is not called.
        mCanvas = mSurfaceHolder.lockCanvas();//得到一个画布
        // For a 400 x 300 view the circle is centred at (200, 150) with radius 0.3 * 300 = 90; odd
        // sizes lose the half pixel in integer division.
        if (null != mCanvas) {
            //绘制内容
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//设置透明

            //圆
            mCanvas.drawCircle(vw / 2, vh / 2, (float) (0.3 * Math.min(vw, vh)), paint);
            //通知系统显示
            mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        }

    }

    /**
     * The platform view registers itself through setCaptureListener; the interface declares no
     * methods.
     */
    public interface CaptureListener {
    }

}
