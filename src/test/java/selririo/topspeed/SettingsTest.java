/*
 * Tests the settings screen opened from the main activity's menu and the profile it registers on
 * the local server. openSettings builds the settings activity from the intent the main screen
 * started for a result; leave finishes it, hands its result code back to the main screen and waits
 * for the toast that reports the profile outcome. Tests then read the shared preferences and the
 * server's profiles.
 */
package selririo.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import selririo.topspeed.widget.ComboBox;
import selririo.topspeed.widget.gauge.GaugeType;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithServer {
	TopSpeedDisplay display = Robolectric.buildActivity(TopSpeedDisplay.class).setup().get();
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(display);

	private StreetRacePreferences openSettings() {
		Drive.choose(display, 7);
		// peek leaves the intent queued, so leave can still take it with
		// getNextStartedActivityForResult and match the result to it.
		Intent intent = shadowOf(display).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(StreetRacePreferences.class, intent).setup().get();
	}

	/** Leaves the settings screen and hands its result back to the main screen. */
	private void leave(StreetRacePreferences screen) {
		screen.finish();
		Intent intent = shadowOf(display).getNextStartedActivityForResult().intent;
		// The wait covers both outcomes the tests expect: a saved profile toast or the server's
		// name-taken message.
		shadowOf(display).receiveResult(intent, shadowOf(screen).getResultCode(), null);
		Drive.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Profile ")
				|| ShadowToast.getTextOfLatestToast().contains("taken"));
	}

	private static AlertDialog pick(StreetRacePreferences screen, String key) {
		Preference preference = screen.findPreference(key);
		// Calls the preference's click listener directly, so the latest dialog is the one that
		// listener opened.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Depth-first search that returns the view itself if it matches, else the first match among
	 * its descendants, or null when none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void settingsAreStoredAsTheAppReadsThemAndTheProfileGetsItsId() {
		StreetRacePreferences screen = openSettings();
		((EditTextPreference) screen.findPreference(C.PREF_NAME)).setText("Ann");
		AlertDialog cars = pick(screen, C.PREF_CAR);
		ComboBox combo = find(cars.getWindow().getDecorView(), ComboBox.class);
		for (String car : new String[] { "Ford Focus", "VW Golf" }) {
			// Each car typed and added through the combo's second child ends up in the preference
			// joined by ';', as asserted below.
			combo.setText(car);
			combo.getChildAt(1).performClick();
		}
		cars.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Drive.idle(0);
		((ListPreference) screen.findPreference(C.PREF_UNIT)).setValue("1");
		AlertDialog sense = pick(screen, C.PREF_SENSITIVITY);
		find(sense.getWindow().getDecorView(), SeekBar.class).setProgress(35);
		sense.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Drive.idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Ford Focus;VW Golf", settings.getString(C.PREF_CAR, null));
		assertEquals(35, settings.getInt(C.PREF_SENSITIVITY, 0));

		// Leaving triggers the profile post; the server answers with a fresh five-character id,
		// which the app stores and reports in the toast.
		leave(screen);
		String id = settings.getString(C.PREF_AUTORADID, null);
		assertNotNull(server.profiles.get(id));
		assertEquals("Profile " + id + " saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", server.profiles.get(id).get("name"));
		assertEquals("Ford Focus;VW Golf", server.profiles.get(id).get("cars"));
		assertEquals(GaugeType.SPEED_KPH, display.speedometer.getSettings().getGaugeType());
	}

	@Test
	public void aNameAnotherProfileHoldsShowsTheServersFailMessage() throws Exception {
		// The server compares names case-insensitively against every profile except the request's
		// own aid, so a new profile named Bob gets its FAIL answer and no id is stored.
		profile("Bob");
		StreetRacePreferences screen = openSettings();
		((EditTextPreference) screen.findPreference(C.PREF_NAME)).setText("Bob");
		leave(screen);
		assertEquals("The name Bob is taken by another profile", ShadowToast.getTextOfLatestToast());
		assertEquals(null, settings.getString(C.PREF_AUTORADID, null));
	}
}
