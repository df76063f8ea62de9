package com.melrivex.accel.detector;

import android.content.Intent;
import android.hardware.SensorEvent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BumpDetector implements Parcelable {
    public final static String DETECTORS_EXTRA = "detectors";

    public final static String OPT_DT_MAX = "dt_max";
    public final static String OPT_XFACTOR = "x_factor";
    public final static String OPT_YFACTOR = "y_factor";
    public final static String OPT_ZFACTOR = "z_factor";
    public final static String OPT_THRESHOLD = "threshold";

    public final static float DEFAULT_THRESHOLD = 1.0f;
    public final static float DEFAULT_DT_MAX = 1.0f;
    public final static float DEFAULT_XFACTOR = 1.0f;
    public final static float DEFAULT_YFACTOR = 1.0f;
    public final static float DEFAULT_ZFACTOR = 1.0f;

    public final static int DT_SAMPLE_SIZE = 100;
    public final static float DT_MAX_PERCENTILE = 0.95f;
    /* Relative adjustment applied to the base threshold option
     * (e.g. 0.5 raises the threshold by 50%).
     */
    private float thresholdModifier;

    private DtCollector dtCollector = new DtCollector();
    private Map<String, Float> options = new HashMap<String, Float>();
    public Boolean isEnabled = true;
    // Can be used by other classes to keep track of whether or not this sensor is enabled

    public BumpDetector() {
        setOption(OPT_DT_MAX, DEFAULT_DT_MAX);
        setOption(OPT_XFACTOR, DEFAULT_XFACTOR);
        setOption(OPT_YFACTOR, DEFAULT_YFACTOR);
        setOption(OPT_ZFACTOR, DEFAULT_ZFACTOR);
    }

    public BumpDetector(Parcel in) {
        int optSize = in.readInt();
        for (int i=0; i<optSize; ++i) {
            String optKey = in.readString();
            float optVal = in.readFloat();
            setOption(optKey, optVal);
        }
        isEnabled = in.readInt() == 1;
    }

    abstract public String getName();

    /* Returns whether the given value is acceptable for the given option.
     */
    public abstract boolean validateOption(String key, String val);

    /* Attempts to set an option. If the option was valid (as determined by validateOption)
     * then returns true, otherwise it returns false.
     */ 
    public boolean setOption(String key, String val) {
        boolean ok = validateOption(key, val);
        if (ok) {
            setOption(key, Float.parseFloat(val));
        }
        return ok;
    }

    public void setOption(String key, Float val) {
        options.put(key, val);
    }

    public final float getOption(String key) {
        return options.get(key).floatValue();
    }

    public static List<BumpDetector> detectorListFromIntent(Intent intent) {
        Parcelable[] newDetectorList = intent.getParcelableArrayExtra(DETECTORS_EXTRA);
        List<BumpDetector> list = null;
        if (newDetectorList != null) {
            list = new ArrayList<BumpDetector>();
            for (Parcelable p : newDetectorList) {
                BumpDetector d = (BumpDetector) p;
                list.add(d);
            }
        }
        return list;
    }
    
    // Override this method in the child bump detector
    public boolean processEvent(SensorEvent event) {
        if (dtCollector != null && dtCollector.size() < DT_SAMPLE_SIZE) {
            dtCollector.newSensorTime(event.timestamp);
            if (dtCollector.size() >= DT_SAMPLE_SIZE) {
                dtCollector.freeze();
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(options.size());
        for (String optKey : options.keySet()) {
            out.writeString(optKey);
            out.writeFloat(getOption(optKey));
        }
        out.writeInt(isEnabled ? 1 : 0);
    }

    public String[] getOptionKeys() {
        Object[] keys = options.keySet().toArray();
        String[] rval = new String[keys.length];
        for (int i=0; i<keys.length; ++i) {
            rval[i] = (String)keys[i];
        }
        return rval;
    }

    // Overrides threshold as long as you'd like it to
    public void setThresholdModifier(float modifier) {
        thresholdModifier = modifier;
    }

    public float getAdjustedThreshold() {
        float t = getOption(OPT_THRESHOLD);
        return (1 + thresholdModifier)*t;
    }

    public float getAdaptiveDtMax() {
        // Falls back to the dt_max option until sensor intervals have been collected.
        float dtMax = getOption(OPT_DT_MAX);
        if (dtCollector.size() == 0) {
        } else if (dtCollector.size() < 20) {
            dtMax = 1.2f*dtCollector.getMedianDt();
        } else {
            dtMax = Math.max(dtCollector.getMaxDtAtUpperPercentile(),0.04f);
        }
        return dtMax;
    }

}
