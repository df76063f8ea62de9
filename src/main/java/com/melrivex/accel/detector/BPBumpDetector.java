/*
 * Runs each axis through a second-order recursive band-pass filter, producing one output per new
 * sample, and reports a bump when the summed absolute filter outputs exceed the adjusted
 * threshold. Both constructors derive the filter coefficients from f_low, f_high and fs and zero
 * the per-axis history. processWindow then reads only the three newest samples and updates that
 * history, so it must be called once per sample, in order. It ignores timestamps and assumes the
 * fixed rate fs.
 */
package com.melrivex.accel.detector;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BPBumpDetector extends SampleWindowBumpDetector {
    private static final float DEFAULT_F_LOW = 20f;
    private static final float DEFAULT_F_HIGH = 50f;
    private static final float DEFAULT_THRESHOLD = 1.5f;
    private static final float DEFAULT_FS = 100f; //hertz

    public static final String OPT_F_LOW = "f_low";
    public static final String OPT_F_HIGH = "f_high";

    public static final Parcelable.Creator<BPBumpDetector> CREATOR = new Parcelable.Creator<BPBumpDetector>() {
        public BPBumpDetector createFromParcel(Parcel in) {
            return new BPBumpDetector(in);
        }

        public BPBumpDetector[] newArray(int size) {
            return new BPBumpDetector[size];
        }
    };

    // Sampling frequency the bandpass filter is calculated for
    public static final String OPT_FS = "fs";
    float f_low;
    float f_high;
    float fs;
    /**
     * Passband width and centre frequency as fractions of fs; the defaults give bw = 0.3 and f =
     * 0.35.
     */
    float bw;
    float f;
    /**
     * Pole radius r = 1 - 3*bw, which is 0.1 with the defaults; k sets unity gain at the centre
     * frequency.
     */
    float r;
    float k;
    float a0;
    float a1;
    float a2;
    float b1;
    float b2;
    /**
     * Per-axis output history: before each step, p2 holds the last output and p3 the one before
     * it.
     */
    float xp1;
    float xp2;
    float xp3;
    float yp1;
    float yp2;
    float yp3;
    float zp1;
    float zp2;
    float zp3;

    /**
     * Options come from the parcel while the filter history restarts at zero, so a restored
     * detector filters from a cold start.
     */
    public BPBumpDetector(Parcel in) {
        super(in);
        bw = (getOption(OPT_F_HIGH) - getOption(OPT_F_LOW)) / getOption(OPT_FS);
        f = (getOption(OPT_F_HIGH) + getOption(OPT_F_LOW)) / 2 / getOption(OPT_FS);
        r = 1 - 3*bw;
        k = (float) ((1-2*r*Math.cos(2*Math.PI*f)+r*r) / (2-2*Math.cos(2*Math.PI*f)));
        a0 = 1-k;
        a1 = (float) ((k-r)*2*Math.cos(2*Math.PI*f));
        a2 = r*r-k;
        b1 = (float) (2*r*Math.cos(2*Math.PI*f));
        b2 = -(r*r);
        xp1 = 0; xp2 = 0; xp3 = 0;
        yp1 = 0; yp2 = 0; yp3 = 0;
        zp1 = 0; zp2 = 0; zp3 = 0;
    }
    
    public BPBumpDetector() {
        setOption(OPT_F_LOW,DEFAULT_F_LOW);
        setOption(OPT_F_HIGH,DEFAULT_F_HIGH);
        setOption(OPT_THRESHOLD,DEFAULT_THRESHOLD);
        setOption(OPT_FS, DEFAULT_FS);
        bw = (getOption(OPT_F_HIGH) - getOption(OPT_F_LOW)) / getOption(OPT_FS);
        f = (getOption(OPT_F_HIGH) + getOption(OPT_F_LOW)) / 2 / getOption(OPT_FS);
        r = 1 - 3*bw;
        k = (float) ((1-2*r*Math.cos(2*Math.PI*f)+r*r) / (2-2*Math.cos(2*Math.PI*f)));
        a0 = 1-k;
        a1 = (float) ((k-r)*2*Math.cos(2*Math.PI*f));
        a2 = r*r-k;
        b1 = (float) (2*r*Math.cos(2*Math.PI*f));
        b2 = -(r*r);
        xp1 = 0; xp2 = 0; xp3 = 0;
        yp1 = 0; yp2 = 0; yp3 = 0;
        zp1 = 0; zp2 = 0; zp3 = 0;
    }

    protected boolean processWindow(List<Sample> window) {
        boolean isBump = false;

        // With fewer than three samples, the filter state is left untouched and no bump is
        // reported.
        if (window.size() >= 3) {
            int wlen = window.size();
            Sample sample2 = window.get(wlen-1);
            Sample sample1 = window.get(wlen-2);
            Sample sample0 = window.get(wlen-3);

            // Computes y[n] = a0*x[n] + a1*x[n-1] + a2*x[n-2] + b1*y[n-1] + b2*y[n-2], with each
            // input scaled by its axis factor.
            xp1 = a0*getOption(OPT_XFACTOR)*sample2.values[0] + a1*getOption(OPT_XFACTOR)*sample1.values[0] + a2*getOption(OPT_XFACTOR)*sample0.values[0] + b1*xp2 + b2*xp3;
            yp1 = a0*getOption(OPT_YFACTOR)*sample2.values[1] + a1*getOption(OPT_YFACTOR)*sample1.values[1] + a2*getOption(OPT_YFACTOR)*sample0.values[1] + b1*yp2 + b2*yp3;
            zp1 = a0*getOption(OPT_ZFACTOR)*sample2.values[2] + a1*getOption(OPT_ZFACTOR)*sample1.values[2] + a2*getOption(OPT_ZFACTOR)*sample0.values[2] + b1*zp2 + b2*zp3;

            // The oldest slot must be shifted first; the reverse order would copy the new output
            // into both slots.
            xp3 = xp2;
            xp2 = xp1;
            yp3 = yp2;
            yp2 = yp1;
            zp3 = zp2;
            zp2 = zp1;

            float bp_score = Math.abs(xp1) + Math.abs(yp1) + Math.abs(zp1);
            isBump = bp_score > getAdjustedThreshold();
        }
        return isBump;
    }

    @Override
    public String getName() {
        return "Bandpass Bump Detector";
    }
}
