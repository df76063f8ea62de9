/*
 * Checks bump detectors through Robolectric using synthetic accelerometer events. A phone lies
 * still with gravity on z and takes jolts along x. The bumps helpers feed 5 s of 100 Hz samples to
 * a detector and count the events for which processEvent returns true. Further tests cover
 * debounce, sensor gaps, the adaptive interval limit, option checks, passing detectors through an
 * Intent, and DtCollector's figures.
 */
package com.melrivex.accel.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BumpDetectorTest {
	/**
	 * Standard gravity in m/s², used to scale jolts given in g.
	 */
	private static final float G = 9.80665f;
	/**
	 * Nanoseconds per millisecond, since sensor timestamps are in nanoseconds.
	 */
	private static final long MS = 1000000L;
	/**
	 * One day in milliseconds, used to offset timestamps far from zero.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Builds an event of x g along x and 1 g on z, for example x=4 gives about 39.2 m/s² on x.
	 */
	private static SensorEvent event(long nanos, float x) {
		return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x * G, 0, G }).setTimestamp(nanos).build();
	}

	private static int bumps(BumpDetector detector, float jolt, long... joltsAt) {
		return bumps(0, detector, jolt, joltsAt);
	}

	/** Feeds 5 s of a phone lying still, sampled at 100 Hz, jolted along x at the given times (ms after the uptime). */
	private static int bumps(long uptime, BumpDetector detector, float jolt, long... joltsAt) {
		int bumps = 0;
		// Times run from 1000 to 5990 ms, 500 samples 10 ms apart.
		for (long t = 1000; t < 6000; t += 10) {
			float x = 0;
			for (long at : joltsAt) {
				// A jolt applies only to the sample whose time equals it exactly, so each jolt
				// lasts one sample.
				if (t == at) x = jolt;
			}
			if (detector.processEvent(event((uptime + t) * MS, x))) bumps++;
		}
		return bumps;
	}

	@Test
	public void eachDetectorFindsAJoltOnceAndNothingInAQuietStream() {
		BumpDetector[] detectors = { new AlgABumpDetector(), new BPBumpDetector(), new RangeBumpDetector(), new AdaptiveRangeDetector() };
		for (BumpDetector detector : detectors) {
			assertEquals(detector.getName(), 0, bumps(detector, 0));
		}
		// Fresh detectors are used so that state from the quiet run cannot affect the count.
		detectors = new BumpDetector[] { new AlgABumpDetector(), new BPBumpDetector(), new RangeBumpDetector(), new AdaptiveRangeDetector() };
		for (BumpDetector detector : detectors) {
			// Three jolts of 4 g, two of them 10 ms apart, are expected to count as a single bump.
			assertEquals(detector.getName(), 1, bumps(detector, 4, 2500, 2510, 2800));
		}
	}

	@Test
	public void debounceLetsALaterJoltThrough() {
		// Jolts 1500 ms apart are expected to count twice.
		assertEquals(2, bumps(new RangeBumpDetector(), 4, 2500, 4000));
		// one within the debounce second is held back, also after days of uptime
		assertEquals(1, bumps(5 * DAY, new AlgABumpDetector(), 4, 2500, 3480));
	}

	@Test
	public void changesAfterASensorPauseAreNoBump() {
		AlgABumpDetector detector = new AlgABumpDetector();
		// The quiet stream ends at 5990 ms, so the next event arrives after a gap of about one
		// second.
		bumps(detector, 0);
		// Even a 4 g change after that gap is expected not to count.
		assertFalse(detector.processEvent(event(7000 * MS, 4)));
	}

	@Test
	public void adaptiveDtMaxFollowsTheSensorIntervals() {
		BumpDetector detector = new AlgABumpDetector();
		// Before any event, the detector reports DEFAULT_DT_MAX.
		assertEquals(BumpDetector.DEFAULT_DT_MAX, detector.getAdaptiveDtMax(), 0);
		// Eleven events 10 ms apart give ten intervals of 0.01 s, and the expected value is 1.2
		// times that interval.
		for (int i = 0; i <= 10; i++) detector.processEvent(event((1000 + 10 * i) * MS, 0));
		assertEquals(1.2f * 0.01f, detector.getAdaptiveDtMax(), 1e-5);
		for (int i = 11; i <= 30; i++) detector.processEvent(event((1000 + 10 * i) * MS, 0));
		// After 31 events, still 10 ms apart, the value is expected to be 0.04.
		assertEquals(0.04f, detector.getAdaptiveDtMax(), 1e-6);
	}

	@Test
	public void optionsAreValidatedAndTheThresholdModifierRaisesTheThreshold() {
		BumpDetector detector = new AlgABumpDetector();
		// A negative or non-numeric threshold is rejected and leaves the default of 1.0.
		assertFalse(detector.setOption(BumpDetector.OPT_THRESHOLD, "-1"));
		assertFalse(detector.setOption(BumpDetector.OPT_THRESHOLD, "high"));
		assertEquals(1.0f, detector.getOption(BumpDetector.OPT_THRESHOLD), 0);
		assertTrue(detector.setOption(BumpDetector.OPT_THRESHOLD, "2"));
		detector.setThresholdModifier(0.5f);
		// Threshold 2 with modifier 0.5 is expected to give an adjusted threshold of 3.0.
		assertEquals(3.0f, detector.getAdjustedThreshold(), 0);
		// A 2.5 g jolt lies between 2 and 3, so it counts only for the detector without the
		// modifier.
		assertEquals(0, bumps(detector, 2.5f, 2500));
		BumpDetector unmodified = new AlgABumpDetector();
		unmodified.setOption(BumpDetector.OPT_THRESHOLD, "2");
		assertEquals(1, bumps(unmodified, 2.5f, 2500));
	}

	@Test
	public void detectorsTravelInAnIntentWithTheirOptions() {
		AlgABumpDetector algA = new AlgABumpDetector();
		algA.setOption(BumpDetector.OPT_THRESHOLD, "2.5");
		// isEnabled is a public field and must survive parceling.
		algA.isEnabled = false;
		Intent intent = new Intent().putExtra(BumpDetector.DETECTORS_EXTRA, new BumpDetector[] { algA, new AdaptiveRangeDetector() });
		Parcel parcel = Parcel.obtain();
		// The Intent is written to a Parcel and read back to mimic delivery to another component.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// The class loader is set so the detector Parcelables can be rebuilt from the received
		// extras.
		received.setExtrasClassLoader(BumpDetector.class.getClassLoader());

		List<BumpDetector> detectors = BumpDetector.detectorListFromIntent(received);
		assertEquals(2.5f, detectors.get(0).getOption(BumpDetector.OPT_THRESHOLD), 0);
		assertFalse(detectors.get(0).isEnabled);
		assertTrue(detectors.get(1) instanceof AdaptiveRangeDetector);
		assertTrue(detectors.get(1).isEnabled);
		// The AdaptiveRangeDetector was sent untouched, so this is expected to be its default
		// energy threshold.
		assertEquals(0.7f, detectors.get(1).getOption(AdaptiveRangeDetector.OPT_ENERGY_THRESHOLD), 0);
		// An Intent without DETECTORS_EXTRA is expected to yield null, not an empty list.
		assertNull(BumpDetector.detectorListFromIntent(new Intent()));
	}

	@Test
	public void dtCollectorKeepsItsFiguresOnceFrozen() {
		DtCollector collector = new DtCollector();
		// The gaps of 1000, 2000 and 3000 ns are expected to give a median of 2e-6 s and an
		// upper-percentile maximum of 3e-6 s.
		for (long t : new long[] { 1000, 2000, 4000, 7000 }) collector.newSensorTime(t);
		assertEquals(2e-6f, collector.getMedianDt(), 1e-12);
		assertEquals(3e-6f, collector.getMaxDtAtUpperPercentile(), 1e-12);
		collector.newSensorTime(8000);
		// A fourth gap of 1000 gives sorted gaps 1000, 1000, 2000, 3000, and the expected median
		// of 1.5e-6 is the mean of the middle two.
		assertEquals(1.5e-6f, collector.getMedianDt(), 1e-12);
		collector.freeze();
		// After freeze, a new time is ignored: the size stays at four intervals and both figures
		// stay the same.
		collector.newSensorTime(100000);
		assertEquals(4, collector.size());
		assertEquals(1.5e-6f, collector.getMedianDt(), 1e-12);
		assertEquals(3e-6f, collector.getMaxDtAtUpperPercentile(), 1e-12);
	}
}
