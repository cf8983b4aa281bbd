/*
 * Tests for the 3D screen, from the open3D call that builds its intent through the activity's
 * gestures, sliders and plan marker, down to the renderer's calls into the native library. open3D
 * fills in a full set of default arguments and returns the intent the plugin started. start()
 * hands that intent to Robolectric to run the activity up to resumed. touch() and gesture() build
 * multi-pointer MotionEvents and drain the main looper, so that posted UI work has run before the
 * checks. The native side's state is read through NativeState, and most checks compare a value
 * before and after an action, not against a fixed number.
 */
package com.calsalin.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calsalin.jiayiliang.FlutterSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpenglActivityTest {
    /**
     * Spans (0,0) to (600,400). cx 300 and cy 200 below are its centre, so the centre maps to the
     * middle of the 720-unit plan.
     */
    private static final String HOUSE = "{\"points\":[{\"x\":0,\"y\":0},{\"x\":600,\"y\":400}]}";

    private final FlutterSide flutter = FlutterSide.launch();

    /** Calls open3D from Dart with a house (changed by keysAndValues) and answers the intent it starts. */
    private Intent open3D(Object... keysAndValues) {
        // The defaults are floor height 2800, mode 0, not TW, centre (300, 200) and scale 2. The
        // plan image path only has to be a file under the app's files folder.
        Map<String, Object> args = FlutterSide.args("house", HOUSE, "imgPath", flutter.activity.getFilesDir() + "/plan.png",
                "floorHeight", 2800, "mode", 0, "isTW", false, "cx", 300.0, "cy", 200.0, "scale", 2.0);
        // Each of these string extras carries its own key as its value, so the extras test can
        // tell them apart.
        for (String key : new String[]{"layout", "shuidian", "tile", "design", "layoutPath"}) args.put(key, key);
        // Applied after the defaults, so a key given here replaces the default: open3D("mode", 1)
        // turns mode 0 into 1.
        args.putAll(FlutterSide.args(keysAndValues));
        flutter.call("open3D", args);
        // Returns the intent without launching it. start() passes it to buildActivity, and setup()
        // runs create, start and resume.
        return shadowOf(flutter.activity).getNextStartedActivity();
    }

    private OpenglActivity start(Object... keysAndValues) {
        return Robolectric.buildActivity(OpenglActivity.class, open3D(keysAndValues)).setup().get();
    }

    /**
     * xy holds flattened pairs, one pointer for each, with ids 0, 1, and so on. {100,100,300,100}
     * makes two pointers, 200 px apart.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The action is used as given, so a two-finger step is a plain ACTION_MOVE with two
        // pointers; no ACTION_POINTER_DOWN or ACTION_POINTER_UP is ever sent.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The down uses only the first point of the first array, each later array is one move, and the
     * up uses the first point of the last array. Idling the main looper afterwards runs whatever
     * the gesture posted.
     */
    private static void gesture(View view, float[]... moves) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, moves[0][0], moves[0][1]));
        for (int i = 1; i < moves.length; i++) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, moves[i]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, moves[moves.length - 1][0], moves[moves.length - 1][1]));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(OpenglActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void open3DStartsTheScreenWithEveryExtra() {
        // Overrides mode and isTW so the extras test can see that the values given in the call
        // reach the intent, not the defaults.
        Intent intent = open3D("mode", 1, "isTW", true);
        assertEquals(OpenglActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(HOUSE, intent.getStringExtra("house"));
        for (String key : new String[]{"layout", "shuidian", "tile", "design", "layoutPath"}) {
            assertEquals(key, intent.getStringExtra(key));
        }
        assertEquals(flutter.activity.getFilesDir() + "/plan.png", intent.getStringExtra("imgPath"));
        assertEquals(2800, intent.getIntExtra("floorHeight", 0));
        assertEquals(1, intent.getIntExtra("mode", 0));
        // cx, cy and scale are passed as doubles but read with getFloatExtra, so they must be put
        // as floats. A Bundle answers the default 0 when the stored type differs.
        assertEquals(300f, intent.getFloatExtra("cx", 0), 0);
        assertEquals(200f, intent.getFloatExtra("cy", 0), 0);
        assertEquals(2f, intent.getFloatExtra("scale", 0), 0);
        assertTrue(intent.getBooleanExtra("isTW", false));
    }

    @Test
    public void withoutAHouseOrGlEs30TheScreenCloses() {
        // Android runs no more of the lifecycle after a finish in onCreate.
        assertTrue(Robolectric.buildActivity(OpenglActivity.class, open3D("house", "")).create().get().isFinishing());
        ConfigurationInfo gles20 = new ConfigurationInfo();
        // reqGlEsVersion packs the major version into the high 16 bits, so 0x20000 reports OpenGL
        // ES 2.0, and the full setup of start() must finish the screen.
        gles20.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) flutter.activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles20);
        assertTrue(start().isFinishing());
    }

    @Test
    public void mode0ShowsTheLabelsAndTheWallSwitchDrivesTheRenderer() {
        OpenglActivity activity = start();
        // In mode 0 both labels show, with the floor height in mm; isTW switches both texts, and a
        // floor height of 0 hides the height label.
        assertEquals("层高: 2800mm", text(activity, R.id.tv_floor_height));
        assertEquals("墙透明:", text(activity, R.id.tv_wall_opacity));
        Switch wallSwitch = activity.findViewById(R.id.wall_switch);
        // Checking the switch sets the native showOutWall to 0, and unchecking it sets it back to
        // 1.
        wallSwitch.setChecked(true);
        assertEquals("0", NativeState.get("showOutWall"));
        wallSwitch.setChecked(false);
        assertEquals("1", NativeState.get("showOutWall"));
        // onBack is the back button's click handler; null stands in for the view, which it does
        // not use.
        activity.onBack(null);
        assertTrue(activity.isFinishing());

        OpenglActivity tw = start("isTW", true);
        assertEquals("屋高: 2800mm", text(tw, R.id.tv_floor_height));
        assertEquals("牆透明:", text(tw, R.id.tv_wall_opacity));
        assertEquals(View.GONE, start("floorHeight", 0).findViewById(R.id.tv_floor_height).getVisibility());
    }

    @Test
    public void mode0DragRotatesPinchZoomsAndTwoFingersPan() {
        View glView = start().findViewById(R.id.opengl_view);
        float yaw = NativeState.number("yaw");
        // A one-finger drag of 50 px to the right adds 0.1 to yaw, which is 0.002 per pixel.
        gesture(glView, new float[]{100, 100}, new float[]{150, 100});
        assertEquals(yaw + 0.1f, NativeState.number("yaw"), 1e-4);

        float zoom = NativeState.number("zoom");
        // The step to 310 is within 10% of the start, so only the step to 340 zooms.
        gesture(glView, new float[]{100, 100}, new float[]{100, 100, 300, 100}, new float[]{100, 100, 310, 100},
                new float[]{100, 100, 340, 100});
        // The factor is 240/210, not 240/200, so the spread is measured against the previous
        // two-finger move (210 px), even though that move did not zoom.
        assertEquals(zoom * 240f / 210f, NativeState.number("zoom"), 1e-3);

        String pan = NativeState.get("pan");
        float panX = Float.parseFloat(pan.split(",")[0]);
        gesture(glView, new float[]{100, 100}, new float[]{100, 100, 300, 100}, new float[]{150, 100, 350, 100});
        // Both fingers lifted together: the next pan starts from its own first points.
        gesture(glView, new float[]{400, 300}, new float[]{400, 300, 600, 300}, new float[]{450, 300, 650, 300});
        // Each two-finger pan moves both fingers 50 px right, and together they add 0.2, so 0.1
        // each. Had the second pan started from the first one's last points, the jump from
        // (150,100) to (400,300) would have added far more.
        assertEquals(panX + 0.2f, Float.parseFloat(NativeState.get("pan").split(",")[0]), 1e-4);
    }

    @Test
    public void mode1PadMovesTheCameraAndShowsTheSlidersUntil3sAfterRelease() {
        OpenglActivity activity = start("mode", 1);
        FrameLayout layout = activity.findViewById(R.id.opengl_layout);
        // The pad is the last child added to the GL layout; a touch on its centre shows both
        // slider rows.
        View pad = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(pad instanceof DTouchView);
        int half = pad.getWidth() / 2;
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, half, half));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eye_height).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eye_view).getVisibility());
        // The finger moves half a half-width right and three half-widths down from the centre,
        // which is well outside the pad.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, half + half / 2f, half + 3 * half));
        // The knob stops at the pad's edge, in the finger's direction (0.5, 3).
        String[] move = NativeState.get("move").split(",");
        // The offset (0.5, 3) has length √(0.25 + 9) = √9.25 ≈ 3.04, so it is scaled to length 1:
        // about (0.164, 0.986).
        assertEquals(0.5 / Math.sqrt(9.25), Float.parseFloat(move[0]), 1e-4);
        assertEquals(3 / Math.sqrt(9.25), Float.parseFloat(move[1]), 1e-4);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, half, half));
        // Lifting the finger stops the camera at once, giving "0,0".
        assertEquals("0,0", NativeState.get("move"));
        // At 2.9 s after release the sliders still show; by 3.1 s both rows are INVISIBLE, not
        // GONE, so they keep their place in the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_eye_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_eye_height).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_eye_view).getVisibility());
    }

    @Test
    public void mode1SlidersSetTheEyeHeightAndTheViewAngle() {
        OpenglActivity activity = start("mode", 1);
        SeekBar height = activity.findViewById(R.id.seek_height);
        // Height progress is in centimetres: 200 shows "2m" and 150 shows "1.5m", and the renderer
        // gets 1500, in millimetres.
        height.setProgress(200);
        assertEquals("2m", text(activity, R.id.eye_height_value));
        height.setProgress(150);
        assertEquals("1.5m", text(activity, R.id.eye_height_value));
        assertEquals(1500f, NativeState.number("height"), 0);
        SeekBar angle = activity.findViewById(R.id.seek_view);
        // Setting 90 first makes the move to 60 a real change, so the listener runs even if the
        // bar already started at 60. The same holds for the height bar's 200 before 150.
        angle.setProgress(90);
        angle.setProgress(60);
        assertEquals("60°", text(activity, R.id.eye_view_value));
        assertEquals("60", NativeState.get("fov"));
    }

    private static void assertMarkerAt(OpenglActivity activity, int left, int top) {
        // positionView is the plan marker; its margins are its top-left corner in pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.positionView.getLayoutParams();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
    }

    @Test
    public void mode1PlanMarkerFollowsTapsRendererPositionsAndTheViewDirection() {
        OpenglActivity activity = start("mode", 1);
        View plan = activity.findViewById(R.id.img_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_img).getVisibility());
        // The plan is 180 px for 720 units; the 24 px marker is centred on (cx, cy), mapped to 360.
        assertMarkerAt(activity, 360 / 4 - 12, 360 / 4 - 12);

        plan.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 60));
        // The down sets the tap point and performClick runs the click handler. The 300 ms idle
        // lets any delayed update land, after which the marker's top-left sits at the tap point,
        // (100, 60).
        plan.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertMarkerAt(activity, 100, 60);
        // Marker centre (112, 72) px is (448, 288) on the plan, and (344, 164) in the house.
        assertEquals("344,164", NativeState.get("camera"));

        OpenglView glView = activity.findViewById(R.id.opengl_view);
        // (310, 200) maps to (380, 360) on the plan, as calOffset shows. A frame drawn on the
        // renderer reports the position, and the marker moves once the main looper runs the
        // update: (380/4 − 12, 360/4 − 12) = (83, 78).
        glView.setCameraPos(310, 200);
        RendererJNI renderer = ReflectionHelpers.getField(activity, "mRenderer");
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertMarkerAt(activity, 380 / 4 - 12, 360 / 4 - 12);

        // Rotates the camera by a vertical drag, then a horizontal one. The marker's rotation is
        // then −yaw, with yaw in radians, turned into degrees and kept in −180..180. A yaw of 0.1
        // gives about −5.73°.
        gesture(glView, new float[]{100, 100}, new float[]{100, 150});
        gesture(glView, new float[]{100, 100}, new float[]{150, 100});
        double yaw = NativeState.number("yaw");
        double expected = Math.toDegrees(Math.atan2(-Math.sin(yaw), Math.cos(yaw)));
        assertEquals(expected, activity.positionView.getRotation(), 0.01);
    }

    @Test
    public void mode1TapOnThe3dViewTogglesTheOverlayAndADragOrTwoFingersDoNot() {
        OpenglActivity activity = start("mode", 1);
        View glView = activity.findViewById(R.id.opengl_view);
        FrameLayout layout = activity.findViewById(R.id.opengl_layout);
        View pad = layout.getChildAt(layout.getChildCount() - 1);
        // A 5 px move still counts as a tap, and it hides the plan, the back button and the pad,
        // which showed when the screen opened.
        gesture(glView, new float[]{100, 100}, new float[]{105, 105});
        for (View view : new View[]{activity.findViewById(R.id.fl_img), activity.findViewById(R.id.img_back), pad}) {
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
        // A 20 px drag and a two-finger touch are not taps, so the pad stays hidden. The plain tap
        // after them shows everything again, the slider rows too.
        gesture(glView, new float[]{100, 100}, new float[]{120, 100});
        gesture(glView, new float[]{100, 100}, new float[]{100, 100, 300, 100});
        assertEquals(View.INVISIBLE, pad.getVisibility());
        gesture(glView, new float[]{100, 100});
        for (View view : new View[]{activity.findViewById(R.id.fl_img), activity.findViewById(R.id.img_back), pad,
                activity.findViewById(R.id.ll_eye_height), activity.findViewById(R.id.ll_eye_view)}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void calOffsetAndCalHousePositionMapBetweenHouseAndPlan() {
        OpenglActivity activity = start();
        // calOffset maps a house point to plan units in place, as 2 × (p − (300, 200)) + 360:
        // (310, 200) becomes (380, 360). calHousePosition undoes it.
        float[] point = {310, 200};
        activity.calOffset(point);
        assertEquals(380, point[0], 1e-3);
        assertEquals(360, point[1], 1e-3);
        activity.calHousePosition(point);
        assertEquals(310, point[0], 1e-3);
        assertEquals(200, point[1], 1e-3);
    }

    @Test
    public void angleOfTheLineBetweenTwoPoints() {
        // The angle runs from the first point to the second, in degrees: (0,0)→(1,1) is 45,
        // (1,1)→(0,1) is 180, and (2,2)→(2,0) is −90, so negative angles and 180 both occur.
        assertEquals(45, RoundCalculator.calTwoPointAngleDegree(0, 0, 1, 1), 1e-9);
        assertEquals(180, RoundCalculator.calTwoPointAngleDegree(1, 1, 0, 1), 1e-9);
        assertEquals(-90, RoundCalculator.calTwoPointAngleDegree(2, 2, 2, 0), 1e-9);
    }

    @Test
    public void rendererCallbacksReachTheNativesAndNewPositionsTheListener() {
        List<float[]> positions = new ArrayList<>();
        // Built directly, without an activity, with empty strings for every file argument; the
        // listener just collects each reported position.
        RendererJNI renderer = new RendererJNI(flutter.activity, HOUSE, "", "", "", "", "");
        renderer.positionChangeListener = positions::add;
        renderer.onSurfaceCreated(null, null);
        // onSurfaceCreated hands the house JSON to the native side, which records its length, and
        // onSurfaceChanged hands over the surface size.
        assertEquals(String.valueOf(HOUSE.length()), NativeState.get("house"));
        renderer.onSurfaceChanged(null, 640, 480);
        assertEquals("640x480", NativeState.get("size"));

        // A frame in mode 0 reports nothing, even with a move set. In mode 1 a frame with a move
        // reports one position, and after resetMove a frame adds no more.
        renderer.setMode(0);
        renderer.setMove(1, 0);
        renderer.onDrawFrame(null);
        assertTrue(positions.isEmpty());
        renderer.setMode(1);
        renderer.onDrawFrame(null);
        assertEquals(1, positions.size());
        assertNotNull(positions.get(0));
        renderer.resetMove();
        renderer.onDrawFrame(null);
        assertEquals(1, positions.size());
    }
}
