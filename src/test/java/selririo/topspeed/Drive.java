/*
 * Provides test helpers that act through Robolectric's shadow services. Fixes go through the
 * location manager's shadow and accelerometer readings through the sensor manager's. Time moves
 * only when the main looper is idled. Fix times are FIX_CLOCK_BASE plus
 * SystemClock.elapsedRealtime(), the same sum now() returns, so tests can compute expected
 * durations from the returned times. The view helpers find, click and list the texts of visible
 * TextViews.
 */
package selririo.topspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the phone for the tests: GPS fixes, accelerometer readings, the clock and the screen.
 */
final class Drive {
	/** The fixes' clock: the phone's monotonic clock from this time on. */
	static final long FIX_CLOCK_BASE = 1300000000000L;
	/**
	 * Metres per degree of latitude on the same 6,371,000 m sphere as Distance, about 111,195, so
	 * a fix placed n metres north measures back as about n metres.
	 */
	static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void addAccelerometer() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** The time now by the fixes' clock. */
	static long now() {
		return FIX_CLOCK_BASE + SystemClock.elapsedRealtime();
	}

	/** A fix {@code metres} north of the start line; returns its time. */
	static long fix(double metres, float speed, float accuracy) {
		return fix(0, 0, metres, speed, accuracy);
	}

	/** A fix {@code metres} north of a start line at {@code latitude, longitude}; returns its time. */
	static long fix(double latitude, double longitude, double metres, float speed, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Only latitude changes, so every offset runs due north of the start.
		fix.setLatitude(latitude + metres / METRES_PER_DEGREE);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setAccuracy(accuracy);
		fix.setTime(now());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// idle(0) runs any work the delivery queued on the main looper before the caller asserts.
		idle(0);
		return fix.getTime();
	}

	/** An accelerometer reading of {@code alongCar} m/s² along the car. */
	static void accelerate(float alongCar) {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setTimestamp(SystemClock.elapsedRealtimeNanos())
				.setValues(new float[] { 0f, 0f, alongCar }).build());
	}

	/** XmasTree takes no G-force launch in the first 1.5 s of its screen, by the wall clock. */
	static void letTreeSettle() {
		try {
			// Looper idling advances SystemClock but not System.currentTimeMillis(), so only a
			// real sleep passes that guard; 1600 ms leaves 100 ms to spare.
			Thread.sleep(1600);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void idle(long millis) {
		// Runs every task due within the span and advances SystemClock by millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until {@code done}, for work on other threads; 10 s at most. */
	static void await(BooleanSupplier done) {
		// A real-time bound of 10 s, in nanoseconds. On timeout the method returns without
		// failing, and the caller's assertion fails instead.
		long end = System.nanoTime() + 10000000000L;
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Yielding gives other threads time to finish the awaited work.
			Thread.yield();
		}
		// A final idle runs whatever that work posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item {@code id} of the options menu that {@code activity} makes. */
	static void choose(Activity activity, int id) {
		// A fresh menu is built from the activity's own callbacks each time, so items that
		// onPrepareOptionsMenu hides or adds are taken into account.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		if (menu.findItem(id) == null) {
			throw new AssertionError("no menu item " + id);
		}
		activity.onOptionsItemSelected(menu.findItem(id));
		idle(0);
	}

	/** Clicks the shown view under {@code root} whose text is {@code text}. */
	static void click(View root, String text) {
		View found = find(root, text);
		if (found == null) {
			throw new AssertionError("no " + text + " in " + texts(root));
		}
		found.performClick();
		idle(0);
	}

	static View find(View view, String text) {
		// Only the view's own visibility is checked, so a visible TextView under a hidden group
		// still matches; Buttons match too, since they are TextViews.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView
				&& text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of every shown TextView (buttons too) under {@code view}, one a line. */
	static String texts(View view) {
		// A hidden view ends the walk, so nothing under a hidden group is listed.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
