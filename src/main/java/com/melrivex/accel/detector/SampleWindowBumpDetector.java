package com.melrivex.accel.detector;

import android.hardware.SensorEvent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public abstract class SampleWindowBumpDetector extends BumpDetector {
    public static final String OPT_WINDOW_DURATION = "window_duration";
    public static final String OPT_DEBOUNCE_DURATION = "debounce_duration";
    private static final float DEFAULT_WINDOW_DURATION = 0.04f;
    private static final float DEFAULT_DEBOUNCE_DURATION = 1.0f;

    protected static final float NANOSECONDS_IN_SECOND = 1e9f;
    protected static final float MIN_DEBOUNCE_DURATION = NANOSECONDS_IN_SECOND;
    protected static final float GRAVITY_METRIC = 9.81f;
    protected static final int SAMPLE_BUFFER_SIZE = 100;
    private static final int SUPER_WINDOW_MIN_SIZE = 5;

    protected List<Sample> samples = new ArrayList<Sample>();
    protected double lastBumpTime;
    protected long sampleNumber;

    public boolean didExplicitlySetWindowDuration = false;

    public SampleWindowBumpDetector() {
        setOption(OPT_WINDOW_DURATION, DEFAULT_WINDOW_DURATION);
        setOption(OPT_THRESHOLD, DEFAULT_THRESHOLD);
        setOption(OPT_DEBOUNCE_DURATION, DEFAULT_DEBOUNCE_DURATION);
        lastBumpTime = 0;
        didExplicitlySetWindowDuration = false;
    }

    public SampleWindowBumpDetector(Parcel in) {
        super(in);
    }

    @Override
    public void setOption(String key, Float val) {
        super.setOption(key, val);
        if (key.equals(OPT_WINDOW_DURATION)) {
            didExplicitlySetWindowDuration = true;
        }
    }

    @Override
    public boolean validateOption(String key, String val) {
        boolean ok = false;
        try {
            ok = (Float.parseFloat(val) >= 0);
        } catch (Exception e) {}
        return ok;
    }

    /* Each SampleWindowBumpDetector needs to implement this method.
     * The window ends with the most recent sample; returns whether
     * it contains a bump.
     */
    protected abstract boolean processWindow(List<Sample> window);
    public void displaySample(List<Sample> window, int indexOfCurrent) {

    }

    /* Used to obtain a subwindow of a window. This can be used
     * in cases where you are using a sliding window
     * (super-window), but then would like to calculate
     * using a smaller sub-window instead.
     * The subwindow is always time-sensitive
     * so the length of the return needs to be measured.
     * This will re-use samples from window. If you modify this
     * the samples underneath will also be modified.
     */
    protected List<Sample> getWindow(
            List<Sample> samples,
            float subWindowDuration,
            int minWindowSize) {

        Sample s = samples.get(samples.size()-1);
        double timeTo = s.timestamp;
        double timeFrom = timeTo - subWindowDuration;

        int window_tail = samples.size()-1;
        int walkbackIndex = window_tail;
        while (walkbackIndex > 0) {
            Sample x = samples.get(walkbackIndex);
            int window_size = window_tail + 1 - walkbackIndex;
            if (x.timestamp > timeFrom || window_size < minWindowSize) {
                walkbackIndex--;
            } else {
                break;
            }
        }

        List<Sample> window = samples.subList(walkbackIndex,window_tail+1);
        return window;
    }

    @Override
    public boolean processEvent(SensorEvent event) {
        super.processEvent(event);
        samples.add(new Sample(event));

        if (samples.size() > SAMPLE_BUFFER_SIZE) {
            samples.remove(0);
        }

        List<Sample> window = getWindow(samples, superWindowDuration(), SUPER_WINDOW_MIN_SIZE);

        sampleNumber++;

        boolean bumpDetected = processWindow(window);
        Sample s = samples.get(samples.size()-1);
        double currentTime = s.timestamp;
        if (bumpDetected) {
            float debounce = Math.max(getOption(OPT_DEBOUNCE_DURATION),computedWindowDuration());
            if ((currentTime-lastBumpTime < debounce)) {
                bumpDetected = false;
            } else {
                lastBumpTime = currentTime;
                bumpDetected = true;
            }
        }

        return bumpDetected;
    }

    public float computedWindowDuration() {
        return (didExplicitlySetWindowDuration ? getOption(OPT_WINDOW_DURATION) : 
                Math.max(2*getAdaptiveDtMax(), DEFAULT_WINDOW_DURATION));
    }
        

    /* The length of the window that gets passed to processWindow.
     * By default this is the computed window duration. Detectors that need
     * a larger window (e.g. an energy window) override this; other methods
     * can be used to determine a subwindow of this super-window.
     */
    protected float superWindowDuration() {
        return computedWindowDuration();
    }

    public void displayWindow(List<Sample> window) {
        for (int i=0; i<window.size(); ++i) {
            displaySample(window, i);
        }
    }
}
