/*
 * Drives the main activity under Robolectric with the WithServer setup. It covers start-up
 * contents, the speedometer, the GPS icon, menu items, carrying over older preference files, and
 * ads. Each start() builds and sets up a new activity, while preferences written in a test persist
 * for later starts in that test.
 */
package selririo.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selririo.topspeed.util.Convert;
import selririo.topspeed.widget.gauge.GaugeType;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithServer {
	private static TopSpeedDisplay start() {
		return Robolectric.buildActivity(TopSpeedDisplay.class).setup().get();
	}

	private static int art(View image) {
		// Returns the drawable resource an ImageView's art was created from; any other view fails
		// with a ClassCastException.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static String shownDialog() {
		// Fails with a NullPointerException when no dialog was made.
		return Drive.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void startShowsTheMainScreenSaysHelloAndSweepsTheSpeedometerOnce() {
		TopSpeedDisplay display = start();
		// The exact order follows the depth-first walk of Drive.texts, and views that are not
		// visible are left out.
		assertEquals("Tap the banner to hide it\nAdvertisement\n1/4 Mile\n1/8 Mile\n0-60 mph\n0-100 kph\n--\n--:--\n",
				Drive.texts(display.layout));
		assertEquals(R.drawable.mph400, art(display.speedometer.getChildAt(0)));
		assertEquals(R.drawable.stat_sys_gps_acquiring, art(display.gpsStatusImg));
		assertEquals(View.VISIBLE, display.gpsStatusImg.getVisibility());
		assertEquals("Please create a profile name/car from settings menu.", ShadowToast.getTextOfLatestToast());
		View needle = display.speedometer.getChildAt(1);
		// Start-up shows the top of the scale at +135 degrees; a second later the needle returns
		// to speed 0 at −135.
		assertEquals(135f, needle.getRotation(), 0.01f);
		Drive.idle(1000);
		assertEquals(-135f, needle.getRotation(), 0.01f);
		Drive.await(() -> !server.hellos.isEmpty());
		assertEquals(Arrays.asList("anon"), server.hellos);
	}

	@Test
	public void speedometerNeedleFollowsTheGpsSpeedAndATapToastsIt() {
		TopSpeedDisplay display = start();
		// The start-up sweep's delayed reset runs first, so afterwards only the fix moves the
		// needle.
		Drive.idle(1000);
		Drive.fix(0, 60 / Convert.mps_to_mph(1f), 5f);
		// 60 mph on the 160 mph scale gives 270 × (0.375 − 0.5) = −33.75 degrees.
		assertEquals(270f * (60f / 160f - 0.5f), display.speedometer.getChildAt(1).getRotation(), 0.01f);
		// The touch reaches onGaugeMotionEvent through the gauge's onTouchEvent, and the rounded
		// speed comes back as a toast.
		display.speedometer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("60 mph", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsIconAcquiresThenShowsFixesAndHidesWhenStopped() {
		ActivityController<TopSpeedDisplay> controller = Robolectric.buildActivity(TopSpeedDisplay.class).setup();
		ImageView icon = controller.get().gpsStatusImg;
		Drive.fix(0, 0f, 5f);
		assertEquals(R.drawable.stat_sys_gps_on, art(icon));
		controller.pause().stop();
		Drive.idle(0);
		// Once the activity is paused and stopped the icon hides; starting it again shows the
		// acquiring art.
		assertEquals(View.INVISIBLE, icon.getVisibility());
		controller.start();
		Drive.idle(0);
		assertEquals(R.drawable.stat_sys_gps_acquiring, art(icon));
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void eighthMileInTheFreeBuildOpensThePaidAppsStorePage() {
		TopSpeedDisplay display = start();
		display.btnEighthMile.performClick();
		Intent store = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=selririo.topspeedpaid", store.getDataString());
		assertNull(display.xmasTree);
	}

	@Test
	public void aboutHelpAndBuyMenuItems() {
		TopSpeedDisplay display = start();
		// Items are picked by id: 3 is About, 6 is Help and 2 is Buy, each checked by its dialog
		// or by the started intent.
		Drive.choose(display, 3);
		assertTrue(shownDialog().startsWith("About Street Race v2.0.24\n Your SelririoID: not assigned\n"));
		Drive.choose(display, 6);
		assertTrue(shownDialog().startsWith("Street Race v2.0.24 Help\nThis app is not a game."));
		Drive.choose(display, 2);
		assertEquals("market://details?id=selririo.topspeedpaid",
				shadowOf(display).getNextStartedActivity().getDataString());
	}

	@Test
	public void oldSettingsAreCarriedOverAtStart() {
		Context app = Drive.app();
		// Older values sit in three separate files under different keys, and start() must move
		// them into the default preferences.
		app.getSharedPreferences("C", 0).edit().putInt("unit", 1).commit();
		app.getSharedPreferences("STREET_RACE", 0).edit().putInt("SENSE", 40)
				.putString("name", "Ann").putString("CAR", "VW;Ford Focus").commit();
		app.getSharedPreferences("SELRIRIO", 0).edit().putString("selririoID", "AB12C").commit();
		TopSpeedDisplay display = start();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// The old int unit comes back as the string "1", which selects km/h for the speedometer
		// checked below.
		assertEquals("1", settings.getString(C.PREF_UNIT, null));
		assertEquals(40, settings.getInt(C.PREF_SENSITIVITY, 0));
		assertEquals("Ann", settings.getString(C.PREF_NAME, null));
		// Of the stored ';'-separated car list, only the entry after the separator is kept.
		assertEquals("Ford Focus", settings.getString(C.PREF_CAR, null));
		assertEquals("AB12C", settings.getString(C.PREF_AUTORADID, null));
		assertFalse(app.getSharedPreferences("STREET_RACE", 0).contains("SENSE"));
		assertFalse(app.getSharedPreferences("SELRIRIO", 0).contains("selririoID"));
		assertEquals(GaugeType.SPEED_KPH, display.speedometer.getSettings().getGaugeType());
	}

	@Test
	public void tappingTheBannerHidesItAndAStoredCodeHidesAds() {
		TopSpeedDisplay display = start();
		display.adView.performClick();
		assertEquals(View.GONE, display.adView.getVisibility());
		assertEquals(View.GONE, display.adLabel.getVisibility());

		PreferenceManager.getDefaultSharedPreferences(Drive.app()).edit().putString("code", "DONATION").commit();
		// A code stored in the default preferences means no ad view is made at all; a code in the
		// older file also keeps the banner text away.
		assertNull(start().adView);
		Drive.app().getSharedPreferences("STREET_RACE", 0).edit().putString("code", "X").commit();
		assertFalse(Drive.texts(start().layout).contains("Advertisement"));
	}
}
