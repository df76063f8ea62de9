package com.melrivex.accel.detector;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class Sample {
    private static final double NANOSECONDS_IN_SECOND = 1e9;
    public float values[];
    public double timestamp; //seconds
    long index;

    /* Creates a sample from a sensor event by scaling
     * the values and the time to ease calculations.
     */
    public Sample(SensorEvent event) {
        values = new float[3];
        values[0] = event.values[0]/SensorManager.GRAVITY_EARTH;
        values[1] = event.values[1]/SensorManager.GRAVITY_EARTH;
        values[2] = event.values[2]/SensorManager.GRAVITY_EARTH;
        timestamp = event.timestamp/NANOSECONDS_IN_SECOND;
    }
}
