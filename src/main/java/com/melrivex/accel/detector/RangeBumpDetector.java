/*
 * Measures, for each axis, how widely the change between consecutive samples swings across a
 * window. It reports a bump when the three swings added together exceed the adjusted threshold.
 * Subclasses also call getSlopeRanges and may weight its per-axis results.
 */
package com.melrivex.accel.detector;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** Detects a bump when the summed ranges of the per-axis slopes
 *  within the window exceed the adjusted threshold.
 */
public class RangeBumpDetector extends SampleWindowBumpDetector {

    public static final Parcelable.Creator<RangeBumpDetector> CREATOR = new Parcelable.Creator<RangeBumpDetector>() {
        public RangeBumpDetector createFromParcel(Parcel in) {
            return new RangeBumpDetector(in);
        }

        public RangeBumpDetector[] newArray(int size) {
            return new RangeBumpDetector[size];
        }
    };

    public RangeBumpDetector(Parcel in) {
        super(in);
    }

    public RangeBumpDetector() {
        super();
    }


    protected float[] getSlopeRanges(List<Sample> window) {
        double t;
        double t_prev;
        float dt;

        // With fewer than two samples, the seed min equals the seed max, so every range comes out
        // as 0.
        float[] v = (window.size() > 0 ? window.get(0).values : new float[] {0,0,0});
        float[] v_prev = (window.size() > 1 ? window.get(1).values : new float[] {0,0,0});

        // The seed is the first pair's difference, and it counts even when that pair's time gap
        // reaches the dt limit.
        float dx_max = v_prev[0] - v[0];
        float dx_min = dx_max;

        float dy_max = v_prev[1] - v[1];
        float dy_min = dy_max;

        float dz_max = v_prev[2] - v[2];
        float dz_min = dz_max;

        for (int i=1; i<window.size(); ++i) {
            v = window.get(i).values;
            v_prev = window.get(i-1).values;
            t = window.get(i).timestamp;
            t_prev = window.get(i-1).timestamp;

            dt = (float)(t-t_prev);
            // Pairs whose time gap reaches the adaptive dt limit are left out of the min and max.
            if (dt < getAdaptiveDtMax()) {
                float dx = v[0]-v_prev[0];
                float dy = v[1]-v_prev[1];
                float dz = v[2]-v_prev[2];

                if (dx_min > dx) {
                    dx_min = dx;
                }
                if (dx_max < dx) {
                    dx_max = dx;
                }

                if (dy_min > dy) {
                    dy_min = dy;
                }
                if (dy_max < dy) {
                    dy_max = dy;
                }

                if (dz_min > dz) {
                    dz_min = dz;
                }
                if (dz_max < dz) {
                    dz_max = dz;
                }
            }
        }
        // Example: x differences of 0.2, -0.3 and 0.1 give a range of 0.2 - (-0.3) = 0.5.
        float dx_range = dx_max - dx_min;
        float dy_range = dy_max - dy_min;
        float dz_range = dz_max - dz_min;
        return new float[] {dx_range, dy_range, dz_range};
    }

    /**
     * All three axes count equally here; the factor options are not applied.
     */
    protected boolean processWindow(List<Sample> window) {
        float[] slopeRanges = getSlopeRanges(window);
        float totalRange = slopeRanges[0] + slopeRanges[1] + slopeRanges[2];
        return totalRange > getAdjustedThreshold();
    }

    @Override
    public String getName() {
        return "Range Bump Detector";
    }
}
