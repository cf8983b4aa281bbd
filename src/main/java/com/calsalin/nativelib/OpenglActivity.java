/*
 * Hosts the 3D view of a house described by intent extras. It builds a RendererJNI from those
 * strings and attaches it to an OpenglView with an OpenGL ES 3 context. In mode 1 it adds a
 * DTouchView that drives mRenderer.setMove, height and field-of-view seek bars, and a floor-plan
 * image with a marker. Marker and camera follow each other: a tap on the image animates the marker
 * and moves the camera through calHousePosition, and renderer and view callbacks are posted back
 * to the UI thread to move and rotate the marker through calOffset. initView must run before the
 * other init methods because it reads mode, which they check.
 */
package com.calsalin.nativelib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class OpenglActivity extends FragmentActivity implements RendererJNI.OnPositionChangeListener, OpenglView.OnFovChangeListener {
    private static final String TAG = "OpenglActivity";

    /**
     * Requested ES major version; it is applied only when detectOpenGLES30 passes.
     */
    private final int CONTEXT_CLIENT_VERSION = 3;

    private OpenglView mGLSurfaceView;

    private RendererJNI mRenderer;

    /**
     * Created in onCreate on the UI thread, so renderer and view callbacks posted to it run there;
     * it also times the delayed hiding of the setting rows.
     */
    private Handler mHandler;

    /**
     * 0 or 1 from the "mode" extra; 0 shows the wall switch and lets OpenglView pinch and pan,
     * while 1 adds the seek bars, touch pad, floor-plan marker and tap-to-hide.
     */
    private int mode = 0;

    /**
     * True while a seek bar or the touch pad is being dragged; a pending hideSettingView run that
     * finds it true leaves the rows shown.
     */
    private boolean isSeek = false;

    private DTouchView touchView;

    /**
     * Centre of the house in the 720-unit image space, and with scale below the zoom applied
     * around it; calOffset and calHousePosition both build their matrix from these three values.
     */
    private float centerX = 0f;
    private float centerY = 0f;

    private float scale = 1f;

    private TextView mFloorHeightView;

    /**
     * Leaves at once when the "house" extra is null or empty, before any view is set up. The init
     * calls are ordered: initView reads mode, and the other three return early unless it is 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        String house = getIntent().getStringExtra("house");
        if (house == null || house.equals("")) {
            finish();
            return;
        }
        setContentView(R.layout.activity_opengl);
        centerX = getIntent().getFloatExtra("cx", 0f);
        centerY = getIntent().getFloatExtra("cy", 0f);
        scale = getIntent().getFloatExtra("scale", 1f);
        initView();
        initTouchView();
        initSettingView();
        initImgView();
    }

    public final void initSettingView() {
        if (mode != 1) return;
        SeekBar seekBarHeight = findViewById(R.id.seek_height);
        seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView tv = findViewById(R.id.eye_height_value);
                // Progress is hundredths of the shown value: 150 gives "1.5m", and 200 gives
                // "2.0", trimmed to "2m"; the camera gets progress times 10, so 150 becomes 1500.
                String result = String.format("%.1f", progress / 100f);
                if (result.endsWith(".0")) {
                    result = result.replace(".0", "");
                }
                tv.setText(result + "m");
                mGLSurfaceView.setCameraHeight(progress * 10f);
                // Any change keeps the rows up until the drag ends.
                isSeek = true;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeek = false;
                // Schedules the rows to hide 3 s after release unless another drag is active by
                // then.
                hideSettingView();
            }
        });
        SeekBar seekBarView = findViewById(R.id.seek_view);
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView tv = findViewById(R.id.eye_view_value);
                String result = String.format("%d°", progress);
                tv.setText(result);
                // Progress is passed to the native view unchanged as the field of view and shown
                // with a degree sign.
                mGLSurfaceView.setCameraFov(progress);
                isSeek = true;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeek = false;
                hideSettingView();
            }
        });
    }

    /**
     * Shows the floor-plan image and places the marker at the house centre; a tap on the image
     * slides the marker there and moves the camera to match.
     */
    public final void initImgView() {
        if (mode != 1) return;
        String imgPath = getIntent().getStringExtra("imgPath");
        findViewById(R.id.fl_img).setVisibility(View.VISIBLE);
        positionView = findViewById(R.id.position_view);
        ImageView imgView = findViewById(R.id.img_view);
        // calOffset maps the centre to (360, 360), so the marker starts in the middle of the
        // image.
        setViewPosition(new float[]{centerX, centerY});
        imgView.setImageURI(Uri.fromFile(new File(imgPath)));
        final float[] position = new float[2];
        int size = getResources().getDimensionPixelSize(R.dimen.ll_img_size);
        final float positionSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        // Records the press point in view coordinates (axes 0 and 1 are X and Y); returning false
        // lets the press go on to become the click handled below.
        imgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    position[0] = event.getAxisValue(0);
                    position[1] = event.getAxisValue(1);
                }
                return false;
            }
        });
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionView.getLayoutParams();
                final int oldTopMargin = params.topMargin;
                final int oldLeftMargin = params.leftMargin;
                // The marker's top-left margin moves to the press point, so its centre ends half
                // the marker size beyond it.
                final int dx = (int) (position[0] - oldLeftMargin);
                final int dy = (int) (position[1] - oldTopMargin);
                // Interpolates both margins linearly from the old position to the new one over 300
                // ms.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(300);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float rate = (float) animation.getAnimatedValue();
                        params.topMargin = oldTopMargin + (int) (rate * dy);
                        params.leftMargin = oldLeftMargin + (int) (rate * dx);
                        positionView.setLayoutParams(params);
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        float[] housePosition = new float[2];
                        // Converts image pixels back to 720-unit space from the marker centre;
                        // e.g. with a 360 px image and a 48 px marker, a press at (100, 50) gives
                        // ((100+24)×2, (50+24)×2) = (248, 148) before calHousePosition undoes the
                        // zoom and centring.
                        float rate = 720f / size;
                        housePosition[0] = (position[0] + positionSize * 0.5f) * rate;
                        housePosition[1] = (position[1] + positionSize * 0.5f) * rate;
                        calHousePosition(housePosition);
                        mGLSurfaceView.setCameraPos(housePosition[0], housePosition[1]);
                    }
                });
                valueAnimator.start();
            }
        });
    }

    public final void toggleSettingViewVisible(int visibility) {
        LinearLayout llHeight = findViewById(R.id.ll_eye_height);
        LinearLayout llView = findViewById(R.id.ll_eye_view);
        llView.setVisibility(visibility);
        llHeight.setVisibility(visibility);
    }

    /**
     * Adds the touch pad at the bottom centre of the GL layout; a press shows the setting rows, a
     * drag sends its x and y to the renderer, and release stops movement and schedules hiding.
     */
    public final void initTouchView() {
        if (mode != 1) return;
        FrameLayout glFrameLayout = findViewById(R.id.opengl_layout);
        touchView = new DTouchView(this);
        touchView.init();
        glFrameLayout.addView(touchView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.ui_pad_size),
                getResources().getDimensionPixelSize(R.dimen.ui_pad_size));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 30 is in pixels, not dp.
        layoutParams.bottomMargin = 30;
        touchView.setLayoutParams(layoutParams);
        touchView.clearAnimation();
        touchView.setVisibility(View.VISIBLE);
        touchView.setListener(new DTouchViewListener() {
            @Override
            public void onActionDown() {
                isSeek = true;
                toggleSettingViewVisible(View.VISIBLE);
            }

            @Override
            public void onActionUp() {
                mRenderer.resetMove();
                isSeek = false;
                hideSettingView();
            }

            @Override
            public void onReset() {

            }

            @Override
            public void onTouch(float x, float y) {
                mRenderer.setMove(x, y);
                isSeek = true;
            }
        });
    }

    /**
     * isSeek is checked when the runnable runs, not when it is posted, so several hides can be
     * pending at once; each hides the rows only if no drag is active at that moment.
     */
    public final void hideSettingView() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSeek) return;
                toggleSettingViewVisible(View.INVISIBLE);
                isSeek = false;
            }
        }, 3000);
    }

    /**
     * Reads the scene strings and mode from the intent, configures the view and creates the
     * renderer, and ends the activity when the device lacks OpenGL ES 3.0.
     */
    public final void initView() {
        String house = getIntent().getStringExtra("house");
        String layout = getIntent().getStringExtra("layout");
        String shuidian = getIntent().getStringExtra("shuidian");
        String tile = getIntent().getStringExtra("tile");
        String design = getIntent().getStringExtra("design");
        String layoutPath = getIntent().getStringExtra("layoutPath");
        int floorHeight = getIntent().getIntExtra("floorHeight", 0);
        mode = getIntent().getIntExtra("mode", 0);
        mGLSurfaceView = findViewById(R.id.opengl_view);
        mGLSurfaceView.setMode(mode);
        mGLSurfaceView.setFovListener(this);

        mFloorHeightView = findViewById(R.id.tv_floor_height);
        // The height label appears only for a positive value; the default 0 keeps it hidden.
        if (floorHeight > 0) {
            mFloorHeightView.setVisibility(View.VISIBLE);
            boolean isTW = getIntent().getBooleanExtra("isTW", false);
            String text = isTW ? "屋高: " : "层高: ";
            mFloorHeightView.setText(text + floorHeight + "mm");
        }

        LinearLayout llSwitchLayout = findViewById(R.id.ll_switch_layout);
        if (mode == 0) {
            llSwitchLayout.setVisibility(View.VISIBLE);
            boolean isTW = getIntent().getBooleanExtra("isTW", false);
            TextView tvOpacity = findViewById(R.id.tv_wall_opacity);
            String opacityText = isTW ? "牆透明:" : "墙透明:";
            tvOpacity.setText(opacityText);
            Switch wallSwitch = findViewById(R.id.wall_switch);
            wallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 开启透明效果
                        mRenderer.showOutWall(false);
                    } else {
                        //关闭透明效果
                        mRenderer.showOutWall(true);
                    }
                }
            });
        }

        if (mode == 1) {
            saveScreenListener();
        }

        // The renderer gets mode and the position listener before it is handed to the view.
        mRenderer = new RendererJNI(this, house, layout, shuidian, tile, design, layoutPath);
        mRenderer.setMode(mode);
        mRenderer.positionChangeListener = this;
        if (detectOpenGLES30()) {
            // 设置OpenGL ES的版本
            mGLSurfaceView.setEGLContextClientVersion(CONTEXT_CLIENT_VERSION);
            mGLSurfaceView.setEGLConfigChooser(new OpenglConfigChooser());
            // 设置Renderer到GLSurfaceView
            mGLSurfaceView.setRenderer(mRenderer);
            // 持续渲染
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        } else {
            finish();
        }
    }

    /**
     * 检测系统是否支持OpenGL ES 3.0
     */
    public final boolean detectOpenGLES30() {
        //得到活动管理器
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        //检测设备的配置信息
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x30000 is 3.0.
        return (info.reqGlEsVersion >= 0x30000);
    }

    /**
     * Pauses and resumes the GL thread together with the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }

    /**
     * Detaches this activity from the view and renderer callbacks so late events no longer reach
     * it.
     */
    @Override
    public void onDestroy() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.setFovListener(null);
        }
        if (mRenderer != null) {
            mRenderer.positionChangeListener = null;
        }
        super.onDestroy();
    }

    /**
     * True while a tap on the GL view has hidden the overlay controls.
     */
    private boolean isSaveScreen = false;

    /**
     * 点击画面时切换截图模式：隐藏或恢复界面控件
     */
    public final void saveScreenListener() {
        // Called only in mode 1, where initTouchView, run later in onCreate, has created touchView
        // before any click can arrive.
        mGLSurfaceView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click save screen");
                isSaveScreen = !isSaveScreen;
                if (isSaveScreen) {
                    findViewById(R.id.fl_img).setVisibility(View.INVISIBLE);
                    findViewById(R.id.img_back).setVisibility(View.INVISIBLE);
                    touchView.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.fl_img).setVisibility(View.VISIBLE);
                    findViewById(R.id.img_back).setVisibility(View.VISIBLE);
                    touchView.setVisibility(View.VISIBLE);
                    // Restoring the controls also shows the setting rows and schedules them to
                    // hide after 3 s.
                    toggleSettingViewVisible(View.VISIBLE);
                    isSeek = false;
                    hideSettingView();
                }
            }
        });
    }

    public void onBack(View view) {
        finish();
    }

    public ImageView positionView;

    /**
     * Maps a 720-space point into image pixels and centres the marker on it; calOffset rewrites
     * the array in place. E.g. with a 360 px image the rate is 0.5, so the centre (360, 360) gives
     * margins of 180 minus half the marker size.
     */
    public void setViewPosition(float[] position) {
        float positionSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        Log.d(TAG, String.format("before viewPosition: %f,%f", centerX, centerY));

        calOffset(position);

        int imgSize = getResources().getDimensionPixelSize(R.dimen.ll_img_size);
        float rate = imgSize / 720f;

        Log.d(TAG, String.format("after viewPosition: %f %f,%f", rate, position[0] * rate, position[1] * rate));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionView.getLayoutParams();
        params.leftMargin = (int) (position[0] * rate - positionSize * 0.5f);
        params.topMargin = (int) (position[1] * rate - positionSize * 0.5f);
        positionView.setLayoutParams(params);
    }

    /**
     * Renderer callback; the position is applied through mHandler so the view changes happen on
     * the UI thread.
     */
    @Override
    public void onPositionChanged(final float[] position) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setViewPosition(position);
            }
        });
    }

    /**
     * Rotates the marker to the angle RoundCalculator gives from the origin to (fov[0], -fov[1]);
     * y is negated before the angle is taken.
     */
    @Override
    public void onFovChanged(final float[] fov) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float angle = (float) RoundCalculator.calTwoPointAngleDegree(0, 0, fov[0], -fov[1]);
                positionView.setRotation(angle);
            }
        });
    }

    /**
     * Inverse of calOffset, mapping a point in the 720-unit image space back to house coordinates;
     * with centre (300, 300) and scale 2 the forward map is p → 2p − 240, so 248 maps back to (248
     * + 240) / 2 = 244.
     */
    public final void calHousePosition(float[] position) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-centerX, -centerY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX, centerY);
        matrix.postTranslate(360 - centerX, 360 - centerY);
        matrix.invert(matrix);
        matrix.mapPoints(position);
    }

    /**
     * Scales a point by scale about the house centre, then shifts so that centre lands at (360,
     * 360), the middle of the 720-unit space; with centre (300, 300) and scale 2, 310 becomes 380.
     */
    public final void calOffset(float[] position) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-centerX, -centerY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX, centerY);
        matrix.postTranslate(360 - centerX, 360 - centerY);
        matrix.mapPoints(position);
    }
}
