/*
 * Flags a bump when the summed absolute per-axis change between the two newest samples in the
 * window exceeds the adjusted threshold, provided those two samples are closer in time than the
 * adaptive dt limit.
 */
package com.melrivex.accel.detector;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AlgABumpDetector extends SampleWindowBumpDetector {
    private static final float DEFAULT_WINDOW_DURATION = 0.2f;
    private static final float DEFAULT_THRESHOLD = 1.0f;

    public static final Parcelable.Creator<AlgABumpDetector> CREATOR = new Parcelable.Creator<AlgABumpDetector>() {
        public AlgABumpDetector createFromParcel(Parcel in) {
            return new AlgABumpDetector(in);
        }

        public AlgABumpDetector[] newArray(int size) {
            return new AlgABumpDetector[size];
        }
    };

    public AlgABumpDetector(Parcel in) {
        super(in);
    }
    
    public AlgABumpDetector() {
        // Setting the duration through setOption marks it as explicit, so computedWindowDuration
        // returns 0.2 s and the debounce is max(1.0, 0.2) = 1.0 s.
        setOption(OPT_WINDOW_DURATION, DEFAULT_WINDOW_DURATION);
        setOption(OPT_THRESHOLD, DEFAULT_THRESHOLD);
    }
    
    protected boolean processWindow(List<Sample> window) {
        boolean isBump = false;

        if (window.size() >= 2) {
            int wlen = window.size();
            Sample sample1 = window.get(wlen-1);
            Sample sample0 = window.get(wlen-2);

            float dt = (float)(sample1.timestamp-sample0.timestamp);

            float dx = Math.abs(sample1.values[0]-sample0.values[0]);
            float dy = Math.abs(sample1.values[1]-sample0.values[1]);
            float dz = Math.abs(sample1.values[2]-sample0.values[2]);

            float total = dx+dy+dz;
            // Example: changes of 0.4, 0.5 and 0.3 g sum to 1.2, which is above the default 1.0,
            // so this is a bump if the time gap is short enough.
            if (total > getAdjustedThreshold() && dt < getAdaptiveDtMax()) {
                isBump = true;
            }
        }

        return isBump;
    }

    @Override
    public String getName() {
        return "AlgA Bump Detector";
    }
}
