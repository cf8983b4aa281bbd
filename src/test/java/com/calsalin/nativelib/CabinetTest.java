/*
 * Robolectric tests for the cabinet features. They drive the plugin through FlutterSide as Dart
 * would and observe the natives through NativeState values. They cover openCabinet starting
 * CabinetActivity with the data and model path and no transition, and CabinetActivity drawing,
 * closing on back, and finishing at once when the device reports only GL ES 2.0. They also cover
 * loadCabinetModel answering on the main thread after loading on a worker, the cabinet view's
 * show, hide, status, door and dispose calls, and saveBitmap's PNG capture. The field initialiser
 * gives each test its own activity and engine.
 */
package com.calsalin.nativelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calsalin.jiayiliang.FlutterSide.args;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.calsalin.jiayiliang.FlutterSide;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CabinetTest {
    private static final String CABINET = "{\"id\":\"gz1\",\"width\":900}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FlutterSide flutter = FlutterSide.launch();

    /** Waits up to 5 s for another thread's work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 tries 10 ms apart give the 5 s limit; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static int frames() {
        // Count of cabinet frames as NativeState reports it; tests compare it before and after
        // onDrawFrame to see whether nativeDraw ran.
        return (int) NativeState.number("cabinetFrames");
    }

    @Test
    public void openCabinetStartsTheCabinetScreenWithoutATransition() {
        flutter.call("openCabinet", args("data", CABINET, "modelPath", "/models"));
        Intent intent = shadowOf(flutter.activity).getNextStartedActivity();
        assertEquals(CabinetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CABINET, intent.getStringExtra("cabinet"));
        assertEquals("/models", intent.getStringExtra("modelPath"));
        // Both pending transition resource ids are 0, so neither an enter nor an exit animation is
        // set.
        assertEquals(0, shadowOf(flutter.activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(flutter.activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void cabinetScreenDrawsTheCabinetAndClosesOnBackOrWithoutGlEs30() {
        Intent intent = new Intent(flutter.activity, CabinetActivity.class).putExtra("cabinet", CABINET).putExtra("modelPath", "/models");
        CabinetActivity activity = Robolectric.buildActivity(CabinetActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.opengl_view) instanceof OpenglView);
        // The renderer is read by reflection so the test can call its GL callbacks directly; it
        // never uses the null GL arguments.
        RendererCabinetJNI renderer = ReflectionHelpers.getField(activity, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // NativeState holds the data's length as text: CABINET has 24 characters, so the value is
        // "24".
        assertEquals(String.valueOf(CABINET.length()), NativeState.get("cabinet"));
        int frames = frames();
        renderer.onDrawFrame(null);
        // One frame adds one draw, so the activity must have set the renderer visible; a hidden
        // renderer skips nativeDraw.
        assertEquals(frames + 1, frames());
        activity.onBack(null);
        assertTrue(activity.isFinishing());

        ConfigurationInfo gles20 = new ConfigurationInfo();
        // 0x20000 reports GL ES 2.0, below the 3.0 that FlutterSide set, so a new CabinetActivity
        // must finish during setup.
        gles20.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) flutter.activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles20);
        assertTrue(Robolectric.buildActivity(CabinetActivity.class, intent).setup().get().isFinishing());
        // The cabinet view has no renderer then, yet takes its calls and is disposed.
        PlatformView view = cabinetView(9);
        // With no renderer, a call carrying only renderList still answers true.
        assertEquals(true, flutter.call("cabinet_native_view/9", "changeCabinetStatus", args("renderList", Collections.emptyList())).value);
        view.dispose();
    }

    @Test
    public void loadCabinetModelLoadsOnAWorkerThenAnswersZeroOnTheMainThread() throws Exception {
        float models = NativeState.number("models");
        FlutterSide.Answer answer = flutter.call("loadCabinetModel", args("modelPath", "/models", "modelId", "m7"));
        // The models counter rising proves the load ran while the main looper was still not idled,
        // that is, on a worker.
        await(() -> NativeState.number("models") == models + 1);
        // Waits 50 ms more so that an answer sent straight from the worker would already be
        // recorded; there must be none, because the answer is posted to the main looper.
        Thread.sleep(50);
        assertFalse(answer.answered);
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is int 0 once the main looper runs the posted task.
        assertEquals(0, answer.value);
    }

    private PlatformView cabinetView(int id) {
        return flutter.activity.getFlutterEngine().getPlatformViewRegistry()
                .create(flutter.activity, "plugins/cabinet_view", id, args("data", CABINET, "modelPath", "/models"));
    }

    @Test
    public void cabinetViewShowsHidesAndDrivesTheRenderer() throws Exception {
        PlatformView view = cabinetView(7);
        assertTrue(view.getView() instanceof OpenglView);
        RendererCabinetJNI renderer = ReflectionHelpers.getField(view, "mRenderer");
        int frames = frames();
        renderer.onDrawFrame(null);
        // A new cabinet view starts hidden, so the frame draws nothing.
        assertEquals(frames, frames());

        String channel = "cabinet_native_view/7";
        assertEquals(true, flutter.call(channel, "show", args("data", "{}")).value);
        // show passes its data on; "{}" has length 2.
        assertEquals("2", NativeState.get("cabinet"));
        renderer.onDrawFrame(null);
        assertEquals(frames + 1, frames());
        assertEquals(true, flutter.call(channel, "hide", args()).value);
        renderer.onDrawFrame(null);
        // After hide, the frame count stays at frames + 1.
        assertEquals(frames + 1, frames());

        Map<String, Object> status = args("renderList", Arrays.asList("a", "b"), "transparentList", Collections.singletonList("c"),
                "unRenderList", Collections.emptyList());
        assertEquals(true, flutter.call(channel, "changeCabinetStatus", status).value);
        // Awaited because the change is applied off the calling thread. NativeState then holds the
        // list sizes: 2 rendered and 1 transparent.
        await(() -> NativeState.get("render").equals("2") && NativeState.get("transparent").equals("1"));

        String door = NativeState.get("door");
        assertEquals(true, flutter.call(channel, "doorAnimate", args("data", true)).value);
        // doorAnimate flips the door state between "0" and "1", whatever it was before.
        assertEquals(door.equals("0") ? "1" : "0", NativeState.get("door"));

        view.dispose();
        // Robolectric's GLSurfaceView.onPause doesn't wait for the GL thread, so the thread may exit
        // before it takes the queued reset: then the test runs the reset as the GL thread would have.
        List<Runnable> queued = ReflectionHelpers.getField(ReflectionHelpers.getField(view.getView(), "mGLThread"), "mEventQueue");
        queued.forEach(Runnable::run);
        // Dispose leaves the render count and the door at "0".
        await(() -> NativeState.get("render").equals("0") && NativeState.get("door").equals("0"));
        // After dispose the channel has no handler, so show gets no answer.
        assertFalse(flutter.call(channel, "show", args("data", "{}")).answered);
    }

    @Test
    public void saveBitmapWritesAPngAfterTheNextFrameOrAnswersFalse() throws Exception {
        PlatformView view = cabinetView(8);
        RendererCabinetJNI renderer = ReflectionHelpers.getField(view, "mRenderer");
        // An 8×6 surface, so the capture reads 192 bytes.
        renderer.onSurfaceChanged(null, 8, 6);
        File png = new File(tmp.getRoot(), "cabinet.png");
        FlutterSide.Answer answer = flutter.call("cabinet_native_view/8", "saveBitmap", args("path", png.getPath()));
        // No answer yet, because the save waits for the next onDrawFrame.
        assertFalse(answer.answered);
        renderer.onDrawFrame(null);
        // Still no answer after the frame, because it is posted to the main looper and arrives
        // only when that looper is idled.
        assertFalse(answer.answered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, answer.value);
        byte[] signature = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        // A PNG file starts with byte 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);

        // The directory does not exist, so FileOutputStream throws and the answer is false.
        answer = flutter.call("cabinet_native_view/8", "saveBitmap", args("path", tmp.getRoot() + "/missing/cabinet.png"));
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, answer.value);
    }
}
