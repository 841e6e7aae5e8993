/*
 * Builds the preference screen from XML and replaces clicks on the car and sensitivity entries
 * with dialogs. Those dialogs write their results straight into the screen's shared preferences.
 * The result is set to OK at creation, so every way out of the screen returns it.
 */
package selririo.topspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.SeekBar;

import selririo.topspeed.widget.ComboBox;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The settings screen: name, cars, units and launch sensitivity. Leaving it returns RESULT_OK.
 */
public class StreetRacePreferences extends PreferenceActivity {
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		settings = getPreferenceManager().getSharedPreferences();
		setResult(Activity.RESULT_OK);

		// Returning true from these listeners marks the click as handled, so the dialogs replace
		// any default handling of those entries.
		findPreference(C.PREF_CAR).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						showCarsDialog();
						return true;
					}
				});
		findPreference(C.PREF_SENSITIVITY).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						showSensitivityDialog();
						return true;
					}
				});
	}

	private void showCarsDialog() {
		final ComboBox cars = new ComboBox(this, true);
		ArrayList<String> known = new ArrayList<String>();
		String stored = settings.getString(C.PREF_CAR, "");
		// The empty check matters because split would turn an empty string into one blank
		// suggestion.
		if (stored.length() > 0) {
			known.addAll(Arrays.asList(stored.split(";")));
		}
		cars.setSuggestionSource(known);
		new AlertDialog.Builder(this).setTitle("Cars").setView(cars)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button writes; dismissing the dialog keeps the stored list.
						settings.edit().putString(C.PREF_CAR, cars.getSourceString()).commit();
					}
				}).show();
	}

	private void showSensitivityDialog() {
		// tenths of m/s², 2.5 m/s² unless set
		final SeekBar sensitivity = new SeekBar(this);
		// A range of 0 to 100 tenths spans 0 to 10.0 m/s². For example, progress 60 is stored as
		// 60 and means 6.0 m/s².
		sensitivity.setMax(100);
		sensitivity.setProgress(settings.getInt(C.PREF_SENSITIVITY, 25));
		new AlertDialog.Builder(this).setTitle(R.string.MENU_SET_SENSE).setView(sensitivity)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stored as the raw progress int; commit() writes synchronously.
						settings.edit().putInt(C.PREF_SENSITIVITY, sensitivity.getProgress()).commit();
					}
				}).show();
	}
}
