/*
 * Bridges the orientation sensor to a Flutter event stream. onListen creates a listener that
 * copies each event's float values, widened to double, into a new list for the sink, and registers
 * it at the normal rate. onCancel unregisters that listener and drops it. Accuracy changes are
 * ignored.
 */
package com.calsalin.nativelib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * While Dart listens, sends the orientation sensor's values to the sink as a list of doubles.
 */
public class SensorStreamHandler implements EventChannel.StreamHandler {
    private final SensorManager sensorManager;
    /**
     * Only the last listener from onListen is kept, and that is the one onCancel removes.
     */
    private SensorEventListener sensorEventListener;

    public SensorStreamHandler(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    @Override
    public void onListen(Object arguments, final EventChannel.EventSink events) {
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // A fresh list per event, so a list already sent is never changed.
                List<Double> values = new ArrayList<>();
                for (float value : event.values) {
                    values.add((double) value);
                }
                events.success(values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onCancel(Object arguments) {
        sensorManager.unregisterListener(sensorEventListener);
        sensorEventListener = null;
    }
}
