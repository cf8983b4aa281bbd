/*
 * Tests for the orientation sensor stream and the scan platform view. The sensor test plays the
 * Dart side, starting and stopping the stream with listen and cancel and collecting what arrives.
 * The view test creates the view through the engine's registry, gives it a canvas it can lock, and
 * waits for its drawing. It then calls the view's own method channel, whose name ends in the view
 * id.
 */
package com.calsalin.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.calsalin.jiayiliang.FlutterSide;
import com.calsalin.nativelib.scanview.ScanPlatformView;
import com.calsalin.nativelib.scanview.ScanView;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorAndScanViewTest {
    private final FlutterSide flutter = FlutterSide.launch();

    @Test
    public void sensorStreamSendsOrientationValuesWhileDartListens() {
        SensorManager manager = (SensorManager) flutter.activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        // A shadow sensor of TYPE_ORIENTATION is added so the plugin has one to listen to. The
        // event carries 90, −12.5 and 3.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadow.addSensor(orientation);
        SensorEvent event = SensorEventBuilder.newBuilder(orientation, new float[]{90f, -12.5f, 3f}).build();

        String channel = "com.calsalin.nativelib/sensors/sensor";
        List<Object> events = new ArrayList<>();
        // The Dart-side handler keeps each payload the stream sends, so the test can count what
        // arrived after listen and after cancel.
        new MethodChannel(flutter.dart, channel).setMethodCallHandler((call, result) -> events.add(call.arguments));
        flutter.call(channel, "listen", null);
        assertTrue(shadow.hasListener(shadow.getListeners().get(0), orientation));
        shadow.sendSensorEventToListeners(event);
        // The float values arrive as a list of doubles.
        assertEquals(List.of(Arrays.asList(90.0, -12.5, 3.0)), events);

        // After cancel no listener is left, so a second event adds nothing and the count stays at
        // 1.
        flutter.call(channel, "cancel", null);
        assertTrue(shadow.getListeners().isEmpty());
        shadow.sendSensorEventToListeners(event);
        assertEquals(1, events.size());
    }

    @Test
    public void scanViewDrawsARedCircleAndTakesPauseAndDispose() throws Exception {
        PlatformView view = flutter.activity.getFlutterEngine().getPlatformViewRegistry()
                .create(flutter.activity, "calsalin.com/scan_view", 3, null);
        assertTrue(view instanceof ScanPlatformView);
        ScanView scanView = (ScanView) view.getView();

        Canvas canvas = new Canvas();
        // A 200 × 100 layout puts the view's centre at (100, 50), where the red circle of radius
        // 30 is expected.
        scanView.layout(0, 0, 200, 100);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };
        // Swaps in the fake holder, so that drawing goes to the test's canvas.
        ReflectionHelpers.setField(scanView, "mSurfaceHolder", holder);
        scanView.surfaceCreated(holder);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The circle is drawn asynchronously, so the loop polls every 10 ms for up to 500 tries,
        // about 5 s.
        for (int i = 0; i < 500 && drawn.getCirclePaintHistoryCount() == 0; i++) Thread.sleep(10);
        ShadowLegacyCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(0);
        assertEquals(100, circle.centerX, 0);
        assertEquals(50, circle.centerY, 0);
        assertEquals(30, circle.radius, 1e-4);
        assertEquals(Color.RED, circle.paint.getColor());

        // pause and dispose reach the view, which has nothing to stop.
        FlutterSide.Answer pause = flutter.call("calsalin.com/scan_view/method_3", "pause", null);
        assertTrue(pause.answered && pause.value == null && !pause.notImplemented);
        // resume has no handler and is answered notImplemented.
        assertTrue(flutter.call("calsalin.com/scan_view/method_3", "resume", null).notImplemented);
        view.dispose();
    }
}
