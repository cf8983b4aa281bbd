/*
 * Callbacks for touch events: reset, press, release and drag deltas.
 */
package com.calsalin.nativelib;

/**
 * 触摸事件监听
 */
public interface DTouchViewListener {

    void onReset();

    void onActionDown();

    void onActionUp();

    void onTouch(float deltaX, float deltaY);
}
