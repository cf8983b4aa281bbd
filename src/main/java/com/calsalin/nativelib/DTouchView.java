/*
 * Draws a joystick: a translucent pad circle centred in the view and a knob of a third of the
 * pad's radius, drawn at the centre plus a stored offset. Touch down and move put the knob under
 * the finger, held to the pad's rim, and report the offset divided by the radius, so each axis
 * lies in [-1, 1]. Up or cancel snaps the knob back and reports release. init() sets the colours,
 * and setListener must come before the first touch because each case calls the listener without a
 * null check.
 */
package com.calsalin.nativelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 移动摇杆: a round pad with a knob that follows the finger inside it. The listener gets the knob's
 * offset from the centre as a fraction of the pad's radius.
 */
public class DTouchView extends View {

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DTouchViewListener listener;
    /**
     * Knob offset from the view centre in pixels; zero while no finger is down.
     */
    private float knobX = 0f;
    private float knobY = 0f;

    public DTouchView(Context context) {
        super(context);
    }

    public void init() {
        padPaint.setColor(Color.argb(80, 0, 0, 0));
        knobPaint.setColor(Color.argb(220, 30, 136, 229));
    }

    public void setListener(DTouchViewListener listener) {
        this.listener = listener;
    }

    /**
     * Half the shorter side, so the pad fits a non-square view: a 300×200 view gives a radius of
     * 100.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, padPaint);
        canvas.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, r / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onActionDown();
                moveKnob(event);
                // Returning true on down keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0f;
                knobY = 0f;
                invalidate();
                listener.onActionUp();
                return true;
            // Other actions, such as a second finger going down, are not consumed.
            default:
                return false;
        }
    }

    /** Puts the knob under the finger, held inside the pad. */
    private void moveKnob(MotionEvent event) {
        float r = radius();
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float length = (float) Math.hypot(dx, dy);
        // A finger at (dx, dy) = (300, 400) with r = 100 has length 500, so both are scaled by 0.2
        // to (60, 80), which is on the rim.
        if (length > r) {
            dx *= r / length;
            dy *= r / length;
        }
        knobX = dx;
        knobY = dy;
        invalidate();
        // Dividing by r turns the example above into (0.6, 0.8).
        listener.onTouch(dx / r, dy / r);
    }
}
