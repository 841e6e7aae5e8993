/*
 * Runs whole drag races through the app under Robolectric. Drive feeds GPS fixes and accelerometer
 * readings and moves the looper clock. Each test then reads back toasts, button visibility, the
 * best time stored in a preferences file, and the result dialog. Expected times are rebuilt from
 * the fixes' own timestamps, so they hold to the millisecond.
 */
package selririo.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selririo.topspeed.Drive.accelerate;
import static selririo.topspeed.Drive.fix;
import static selririo.topspeed.Drive.idle;

import android.app.Dialog;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selririo.topspeed.util.Convert;
import selririo.topspeed.util.Distance;

@RunWith(RobolectricTestRunner.class)
public class DragRunTest {
	TopSpeedDisplay display;

	/**
	 * The accelerometer must exist before the activity is built, because GeoLocator.resume
	 * registers for GFORCES only when getDefaultSensor returns a sensor.
	 */
	@Before
	public void start() {
		Drive.addAccelerometer();
		display = Robolectric.buildActivity(TopSpeedDisplay.class).setup().get();
	}

	/** Stands still on a good fix, takes the ambient G and waits out the tree. */
	private void stageAndWaitForGreen() {
		stageAndWaitForGreen(0, 0);
	}

	private void stageAndWaitForGreen(double latitude, double longitude) {
		// The real wait in letTreeSettle is needed on top of idle(10000), because the tree's 1.5 s
		// guard runs on the wall clock.
		fix(latitude, longitude, 0, 0f, 5f);
		fix(latitude, longitude, 0, 0f, 5f);
		accelerate(0f);
		idle(10000);
		Drive.letTreeSettle();
	}

	private long best(String prefs) {
		// Returns -1 when the file holds no "TM" time, which the tests read as no run recorded.
		return display.getSharedPreferences(prefs, 0).getLong("TM", -1);
	}

	private static String seconds(long millis) {
		// Pads the milliseconds to three digits: 5007 gives "5.007" and 12345 gives "12.345".
		return String.format("%d.%03d", millis / 1000, millis % 1000);
	}

	private String shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty string when no dialog is showing, so the startsWith checks fail instead
		// of throwing.
		return dialog == null || !dialog.isShowing() ? ""
				: Drive.texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void quarterMileLaunchesPastTheSetSensitivityAndTakesTheOvershootOff() {
		// 60 tenths means 6.0 m/s², so the 5 m/s² reading stays under it and leaves Cancel hidden,
		// while the 7 m/s² one launches.
		PreferenceManager.getDefaultSharedPreferences(display).edit()
				.putInt(C.PREF_SENSITIVITY, 60).commit();
		display.btnQuarterMile.performClick();
		stageAndWaitForGreen();
		idle(200);
		accelerate(5f);
		assertEquals(View.GONE, display.btnCancel.getVisibility());
		// accelerate() does not move the clock, so staging ended 200 ms before now; that gap is
		// the reaction time the toast shows.
		long green = Drive.now() - 200;
		accelerate(7f);
		assertEquals("Reaction Time: 200ms (OK)", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, display.btnCancel.getVisibility());

		idle(6000);
		fix(250, 40f, 5f);
		idle(6000);
		long finish = fix(412, 45f, 5f);
		// dist is measured between microdegree Points built from the 412 m offset, so it carries
		// their int rounding rather than being exactly 412 m.
		double dist = Distance.between(new Point(0, 0),
				new Point(0, (int) ((float) (412 / Drive.METRES_PER_DEGREE) * 1E6)));
		// The overshoot past 402.336 m is taken off at 45 m/s. About 9.64 m ÷ 45 m/s removes
		// roughly 214 ms.
		long expected = finish - green - (long) (1000f * (float) (dist - 402.336) / 45f);
		assertEquals(expected, best("TIME_QM"));
		assertTrue(shownDialog().startsWith("1/4 Mile Result\n" + seconds(expected) + " secs @ "));
		assertTrue(shownDialog().contains("@ " + Convert.mps_to_mph(45f) + " mph"));
	}

	/** The time of crossing {@code target}, between the last sample under it and the first over. */
	private static long crossing(long start, long under, float underSpeed, long over, float overSpeed,
			int target) {
		// Interpolates linearly back from the first sample over the target. For example, 50 then
		// 62 mph 1000 ms apart puts 60 at (62 − 60) ÷ 12 of the gap. With launch 4000 ms before
		// the over sample, 4000 − 166.7 truncates to 3833.
		return (long) ((over - start) - ((overSpeed - target) / (overSpeed - underSpeed)) * (over - under));
	}

	@Test
	public void zeroTo60LaunchesOnMovementAndInterpolatesTheCrossing() {
		display.btnSprint0to60.performClick();
		stageAndWaitForGreen();
		idle(500);
		// No G-force reading here, so the run starts at this first moving fix, whose time is the
		// launch.
		long launch = fix(2, 5f, 5f);
		idle(3000);
		long under = fix(40, 50 / Convert.mps_to_mph(1f), 5f);
		idle(1000);
		long over = fix(70, 62 / Convert.mps_to_mph(1f), 5f);
		idle(1000);
		// A second sample above the target, which the 0-100 test's name says a result needs.
		fix(100, 65 / Convert.mps_to_mph(1f), 5f);
		long expected = crossing(launch, under, Convert.mps_to_mph(50 / Convert.mps_to_mph(1f)), over,
				Convert.mps_to_mph(62 / Convert.mps_to_mph(1f)), 60);
		assertEquals(expected, best("TIME_Z60"));
		assertTrue(shownDialog().startsWith("0-60 mph Result\n0-60 time: " + seconds(expected) + " s\n"));
	}

	private long run0to100() {
		display.btnSprint0to100.performClick();
		stageAndWaitForGreen();
		idle(300);
		// The launch is the 5 m/s² reading, which is over the default 2.5 m/s², so its time is
		// now() taken before accelerate.
		long launch = Drive.now();
		accelerate(5f);
		idle(3000);
		long under = fix(40, 90 / 3.6f, 5f);
		idle(1000);
		long over = fix(70, 110 / 3.6f, 5f);
		idle(1000);
		fix(100, 115 / 3.6f, 5f);
		// 90 and 110 km/h 1000 ms apart put 100 halfway, giving 4000 − 500 = 3500 ms.
		return crossing(launch, under, Convert.mps_to_kmph(90 / 3.6f), over,
				Convert.mps_to_kmph(110 / 3.6f), 100);
	}

	@Test
	public void zeroTo100NeedsTwoSamplesOverTarget() {
		long expected = run0to100();
		assertEquals(expected, best("TIME_Z100"));
		assertTrue(shownDialog().startsWith("0-100 kph Result\n0-100 time: " + seconds(expected) + " s\n"));
	}

	@Test
	public void launchBeforeGreenCancels() {
		display.btnQuarterMile.performClick();
		fix(0, 0f, 5f);
		fix(0, 0f, 5f);
		// Only 3 s of looper time and no wall-clock wait, so the tree is not yet green when the
		// car moves.
		idle(3000);
		fix(3, 4f, 5f);
		assertEquals("Cancelled - Launched before green light!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lostAccuracyStopsTheRun() {
		display.btnQuarterMile.performClick();
		stageAndWaitForGreen();
		accelerate(5f);
		idle(2000);
		// Accuracy of 30 m, against 5 m on every earlier fix, makes the app stop the run.
		fix(60, 30f, 30f);
		assertEquals("Satellite accuracy not good enuf for timed run (30.0m)",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelBringsTheButtonsBackAndEndsTheRun() {
		display.btnQuarterMile.performClick();
		stageAndWaitForGreen();
		accelerate(5f);
		display.btnCancel.performClick();
		assertEquals(View.VISIBLE, display.btnQuarterMile.getVisibility());
		assertEquals(View.GONE, display.btnCancel.getVisibility());
		idle(12000);
		fix(420, 45f, 5f);
		assertEquals(-1, best("TIME_QM"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aNewSprintEndsTheLastRunAndCancelDuringItsCountdownHidesTheTree() {
		display.btnQuarterMile.performClick();
		stageAndWaitForGreen();
		accelerate(5f);
		display.btnQuarterMile.performClick();
		Drive.click(display.layout, "  Cancel  ");
		assertNull(display.xmasTree.getParent());
		fix(0, 20f, 5f);
		// The speedometer still follows fixes after the cancel: 20 m/s rounds to 45 mph.
		assertEquals(Math.round(Convert.mps_to_mph(20f)) + " mph", display.speedometer.getToastString());
		idle(12000);
		fix(420, 45f, 5f);
		assertEquals(-1, best("TIME_QM"));
	}

	@Test
	public void backKeyHidesTheTreeAndItsRun() {
		display.btnQuarterMile.performClick();
		display.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(display.xmasTree.getParent());
		// The tree's first child holds the lights; it is emptied when the tree is hidden and holds
		// four again after unpassivate().
		ViewGroup lights = (ViewGroup) display.xmasTree.getChildAt(0);
		assertEquals(0, lights.getChildCount());
		assertEquals(View.VISIBLE, display.btnQuarterMile.getVisibility());
		stageAndWaitForGreen();
		accelerate(5f);
		assertEquals(View.GONE, display.btnCancel.getVisibility());
		display.xmasTree.unpassivate();
		assertEquals(4, lights.getChildCount());
	}

	@Test
	public void auditLogShowsTheLastRunRewritten() {
		Drive.choose(display, 5);
		assertEquals("No data to show", ShadowToast.getTextOfLatestToast());
		display.btnQuarterMile.performClick();
		stageAndWaitForGreen(37.7749, -122.4194);
		long green = Drive.now();
		accelerate(5f);
		// Idles up to exactly green + 1005 ms however long staging took, which gives the 1.005s in
		// the log.
		idle(green + 1005 - Drive.now());
		fix(37.7749, -122.4194, 400, 20f, 5f);
		Drive.choose(display, 5);
		String log = shownDialog();
		assertTrue(log, log.startsWith("Log from last run\nP--S-----  "));
		assertTrue(log, log.contains(":SAT ACCURACY 5.0\nP-ZS-----  "));
		// 20 m/s reads as 44.74 mph and 72.0 kph; the miles figure is parsed and checked to 0.001
		// against 400 m.
		Matcher line = Pattern.compile("  1\\.005s  44\\.74mph 72\\.0kph (\\S+) miles\n").matcher(log);
		assertTrue(log, line.find());
		assertEquals(400 / 1609.344, Float.parseFloat(line.group(1)), 0.001);
	}
}
