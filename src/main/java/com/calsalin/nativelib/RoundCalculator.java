package com.calsalin.nativelib;

public class RoundCalculator {

    /**
     * The angle of the line from (x1, y1) to (x2, y2), in degrees from the x axis towards the y
     * axis, in (-180, 180].
     */
    public static double calTwoPointAngleDegree(double x1, double y1, double x2, double y2) {
        return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
