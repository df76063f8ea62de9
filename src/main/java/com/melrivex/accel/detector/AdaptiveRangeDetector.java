/*
 * Decides whether the newest accelerometer sample ends a bump. It compares a weighted sum of
 * per-axis slope ranges, taken from a short bump subwindow, against a threshold that rises when
 * the longer energy window is busy. The base class passes processWindow a window sized by
 * superWindowDuration, which here is the energy duration. getEnergy reads all of that window,
 * while getWindow cuts the bump subwindow from its tail and the parent's getSlopeRanges measures
 * it.
 */
package com.melrivex.accel.detector;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AdaptiveRangeDetector extends RangeBumpDetector {
    private static final float DEFAULT_ENERGY_WINDOW_DURATION = 0.5f;
    private static final float DEFAULT_ENERGY_MODIFIER = 0f;
    private static final float DEFAULT_ENERGY_THRESHOLD = 0.7f;
    /**
     * getWindow walks back past the bump duration until the subwindow holds at least this many
     * samples or reaches the start of the window.
     */
    private static final int MIN_SUBWINDOW_LENGTH = 3;

    public static final String OPT_ENERGY_WINDOW_DURATION = "energy_window_duration";
    public static final String OPT_ENERGY_MODIFIER = "energy_modifier";
    public static final String OPT_ENERGY_THRESHOLD = "energy_threshold";

    public static final Parcelable.Creator<AdaptiveRangeDetector> CREATOR = new Parcelable.Creator<AdaptiveRangeDetector>() {
        public AdaptiveRangeDetector createFromParcel(Parcel in) {
            return new AdaptiveRangeDetector(in);
        }

        public AdaptiveRangeDetector[] newArray(int size) {
            return new AdaptiveRangeDetector[size];
        }
    };
    /**
     * Options come solely from the parcel, so the energy defaults set below are not applied on
     * this path.
     */
    public AdaptiveRangeDetector(Parcel in) {
        super(in);
    }
    public AdaptiveRangeDetector() {
        setOption(OPT_ENERGY_WINDOW_DURATION, DEFAULT_ENERGY_WINDOW_DURATION);
        setOption(OPT_ENERGY_MODIFIER, DEFAULT_ENERGY_MODIFIER);
        setOption(OPT_ENERGY_THRESHOLD, DEFAULT_ENERGY_THRESHOLD);
    }

    protected boolean processWindow(List<Sample> window) {
        /* Uses two windows:
         * 1) "Energy" window, used to determine total energy in the signal
         * 2) "Bump" window used to determine the bump amplitude
         * The threshold is raised by the energy modifier when the energy
         * in the energy window exceeds the energy threshold.
         */
        boolean isBump = false;
        float energy = getEnergy(window);

        // Uses the raw window_duration option rather than the computed one, and returns a view
        // that shares its samples with window.
        List<Sample> bumpWindow = getWindow(window, getOption(OPT_WINDOW_DURATION), MIN_SUBWINDOW_LENGTH);

        float[] bumpSlopeRanges = getSlopeRanges(bumpWindow);
        // Unlike the parent's processWindow, each axis range is weighted by its factor option;
        // with all factors at 1.0 this is the plain sum.
        float totalBumpRanges = getOption(OPT_XFACTOR)*bumpSlopeRanges[0] + 
                                getOption(OPT_YFACTOR)*bumpSlopeRanges[1] + 
                                getOption(OPT_ZFACTOR)*bumpSlopeRanges[2];
        
        float adaptiveEnergyThreshold = getAdjustedThreshold();
        // Example: an adjusted threshold of 1.0, energy 0.9 above 0.7 and a modifier of 0.3 give
        // 1.3; with the default modifier of 0, energy never changes the threshold.
        if (energy > getOption(OPT_ENERGY_THRESHOLD)) {
            adaptiveEnergyThreshold += getOption(OPT_ENERGY_MODIFIER);
        }
        
        if (totalBumpRanges > adaptiveEnergyThreshold) {
            isBump = true;
        }
        
        return isBump;
    }

    /* Sums the squared per-axis changes between consecutive samples
     * whose time gap is below the adaptive dt maximum.
     */
    protected float getEnergy(List<Sample> window) {
        float energy = 0;
        for(int i=1; i<window.size(); ++i) {
            float[] v = window.get(i).values;
            float[] v_prev = window.get(i-1).values;
            double t = window.get(i).timestamp;
            double t_prev = window.get(i-1).timestamp;
            float dt = (float)(t-t_prev);
            
            if (dt < getAdaptiveDtMax()) {
                float dx = Math.abs(v[0]-v_prev[0]);
                float dy = Math.abs(v[1]-v_prev[1]);
                float dz = Math.abs(v[2]-v_prev[2]);
                
                // Example: a step of (0.1, 0.2, 0) adds 0.01 + 0.04 = 0.05.
                energy += dx*dx+dy*dy+dz*dz; 
            }
        }
        return energy;
    }

    /**
     * The debounce still uses computedWindowDuration, so only the window handed to processWindow
     * grows, to 0.5 s by default.
     */
    @Override
    protected float superWindowDuration() {
        return getOption(OPT_ENERGY_WINDOW_DURATION);
    }

    @Override
    public String getName() {
        return "Adaptive Range Detector";
    }
}
