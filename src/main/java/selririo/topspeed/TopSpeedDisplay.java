/*
 * Runs a drag-timing screen built entirely in code on one RelativeLayout: a speed gauge, a GPS
 * status icon, four sprint buttons, a cancel button and, when ads apply, a banner. A sprint button
 * hides the controls and adds an XmasTree gauge, which takes sensor data from the shared
 * GeoLocator and reports through showStreetRaceDragResult, show0to60Result or show0to100Result.
 * Those methods keep each sprint's best run in its own private preferences file and offer an HTTP
 * upload on a background thread. MileTimer shows elapsed time against startTime until a result
 * arrives. Settings edits are flagged by onSharedPreferenceChanged and applied in
 * onActivityResult.
 */
package selririo.topspeed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import selririo.topspeed.transport.DataStatus;
import selririo.topspeed.transport.DataStatusChangeListener;
import selririo.topspeed.transport.SourceType;
import selririo.topspeed.util.Convert;
import selririo.topspeed.widget.gauge.AbstractGauge;
import selririo.topspeed.widget.gauge.Gauge;
import selririo.topspeed.widget.gauge.GaugeSettings;
import selririo.topspeed.widget.gauge.GaugeSize;
import selririo.topspeed.widget.gauge.GaugeStyle;
import selririo.topspeed.widget.gauge.GaugeType;
import selririo.topspeed.widget.gauge.XmasTree;
import selririo.topspeed.widget.gauge.state.Conditions;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import gps.GeoLocator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listens for data status changes so the GPS icon can mirror the locator's state, and for shared
 * preference changes so it can note which settings were edited while the settings screen was open.
 */
public class TopSpeedDisplay extends Activity implements DataStatusChangeListener,
		OnSharedPreferenceChangeListener {
	/**
	 * Options menu item ids. onOptionsItemSelected switches on these values, so each one must stay
	 * distinct.
	 */
	private static final int MENU_RESULT = 1;
	private static final int MENU_BUY = 2;
	private static final int MENU_ABOUT = 3;
	private static final int MENU_SELRIRIO = 4;
	private static final int MENU_SHOW_LOG = 5;
	private static final int MENU_HELP = 6;
	private static final int MENU_SETUP = 7;

	/**
	 * Counter behind getNewId. RelativeLayout rules such as ABOVE and RIGHT_OF find views by id,
	 * so every view placed by id needs its own value. The first id handed out is 100001.
	 */
	public int id = 100000;

	RelativeLayout layout;
	SharedPreferences settings;

	AbstractGauge speedometer;
	/**
	 * Set once in onCreate from the window's aspect ratio. It then chooses between the portrait
	 * and landscape layout rules for the buttons, text readouts and gauges.
	 */
	public int MODE;
	public boolean DEBUG_MODE = false;
	/**
	 * Ratio of the window width to 480 px, used to scale gauge positions. For example, a 720 px
	 * wide window gives 1.5, so the tree's treePosX of 35 becomes x = 52.
	 */
	public float SCALE = 1.0f;
	private int WRAP = WindowManager.LayoutParams.WRAP_CONTENT;

	Handler handler = new Handler();
	/**
	 * Last GPS status reported. Only a change posts a UI update. Because this starts as UNKNOWN, a
	 * first UNKNOWN report changes nothing on screen.
	 */
	DataStatus lastGpsStatus = DataStatus.UNKNOWN;

	XmasTree xmasTree;
	/**
	 * Chosen by a sprint button just before addNewGauge. addGauge reads it when it constructs the
	 * XmasTree, so it must be set first.
	 */
	int sprintType;
	ImageView loggingImg, gpsStatusImg;

	Button btnSprint0to100, btnSprint0to60, btnQuarterMile, btnEighthMile;

	public GeoLocator gps;

	int preferredUnitType;

	Button btnCancel;
	TextView textLabel, timerText, distText, adLabel;
	AdView adView;
	ImageView selririoLabel;

	/**
	 * bg is the normal background. fadedBg is a mutated copy drawn at alpha 70 while a tree is on
	 * screen. Calling mutate keeps the alpha change from reaching drawables that share the
	 * resource's state.
	 */
	Drawable bg;
	Drawable fadedBg;
	/**
	 * Start of the current run, on the GPS clock. MileTimer.onTick subtracts it from
	 * gps.currentTimeMillis().
	 */
	long startTime;
	MileTimer timer;
	/**
	 * Set once a sprint result arrives, so later timer ticks no longer overwrite the final time
	 * shown in timerText.
	 */
	boolean hasResults;
	boolean helloSent;
	int treePosX;
	int treePosY;

	boolean gaugesLocked = true;
	boolean loggingEnabled = false;
	boolean showAd = false;
	/**
	 * False while a sprint tree is showing. onKeyDown uses it to choose between cancelling the run
	 * and leaving the app.
	 */
	boolean speedoShowing = true;
	/**
	 * Set by onSharedPreferenceChanged and read in onActivityResult after the settings screen
	 * returns.
	 */
	boolean profilePrefsHaveChanged = false;
	boolean gaugePrefsHaveChanged = false;
	boolean contextClickHandled = false;

	/**
	 * Pre-increments the shared counter, so each call returns a value never handed out before by
	 * this instance.
	 */
	private int getNewId() {
		return ++id;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, which is called only at the
		// end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Registering before migrateOldPreferences means migrated writes to the default
		// preferences also reach onSharedPreferenceChanged. A migrated unit, for example, sets
		// gaugePrefsHaveChanged.
		settings.registerOnSharedPreferenceChangeListener(this);

		// Legacy keys are moved into the default preferences before anything below reads the units
		// or the profile id.
		migrateOldPreferences();
		
		// make anon hit
		if(!helloSent) {
			// Sends one anonymous ping per activity instance on a background thread. Any failure
			// is logged inside the runnable itself.
			try {
				helloSent = true;
				new Thread(hello).start();
			} catch (Exception ex) {
			}
		}

		layout = new RelativeLayout(this);
		layout.setPadding(0, 0, 0, 0);
		// The faded drawable is mutated before its alpha is lowered, so the unfaded bg loaded next
		// keeps full opacity.
		fadedBg = getResources().getDrawable(R.drawable.bg).mutate();
		fadedBg.setAlpha(70);
		bg = getResources().getDrawable(R.drawable.bg);
		layout.setBackgroundDrawable(bg);
		layout.setKeepScreenOn(true);
		int windowHeight = this.getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		int windowWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// A window wider than it is tall counts as landscape. The tree offset also changes: y is
		// 30 in landscape and 50 in portrait, both before scaling by SCALE.
		if (windowWidth > windowHeight) {
			MODE = C.MODE_LANDSCAPE;
			treePosX = 35;
			treePosY = 30;
		} else{
			MODE = C.MODE_PORTRAIT;
			treePosX = 35;
			treePosY = 50;
		}

		// SCALE is computed from width only, whatever the orientation. A 800×480 landscape window
		// gives 800 / 480 ≈ 1.67.
		SCALE = windowWidth / 480.0f;
		Log.d(C.TAG, "Window width=" + windowWidth + ", height="
				+ windowHeight);

		selririoLabel = new ImageView(this);
		selririoLabel.setId(getNewId());
		// A fixed 68×36 px image at the top-left. In landscape, addGauge places gauges RIGHT_OF
		// this view, so it has to be added before any gauge.
		RelativeLayout.LayoutParams selririoTextLayout = new RelativeLayout.LayoutParams(
				68, 36);
		selririoTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		selririoTextLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		selririoLabel.setImageResource(R.drawable.radoutline);
		layout.addView(selririoLabel, selririoTextLayout);

		gpsStatusImg = new ImageView(this);
		gpsStatusImg.setId(getNewId());
		RelativeLayout.LayoutParams gpsStatusImgLayout = new RelativeLayout.LayoutParams(
				WRAP, WRAP);
		gpsStatusImgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		gpsStatusImgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gpsStatusImg.setImageDrawable( getResources().getDrawable(
				R.drawable.stat_sys_gps_acquiring));
		layout.addView(gpsStatusImg, gpsStatusImgLayout);

		 // When C.PAID is true, no ads are shown. Otherwise ads are hidden only if the STREET_RACE
		 // preferences file holds a "code" entry. onResume also checks "code" in the default
		 // settings, which is where updateProfile writes it.
		 if (C.PAID) {
			 showAd = false;
		 } else {
			 SharedPreferences gPrefs = this.getSharedPreferences("STREET_RACE", Context.MODE_PRIVATE);
			 if (gPrefs.contains("code")) {
				 showAd = false;
			 } else {
				 showAd = true;
			 }
		 }
		
		if (showAd) {
			adLabel = new TextView(this);
			adLabel.setId(getNewId());

			RelativeLayout.LayoutParams adLabelLayout = new RelativeLayout.LayoutParams(WRAP, WRAP);
			adView = new AdView(this, AdSize.BANNER, C.ADMOB_PUBLISHER_ID);
			adView.setId(getNewId());
			// The label's rules refer to the banner's id, so the banner id must be assigned before
			// these rules are added.
			adLabelLayout.addRule(RelativeLayout.ABOVE, adView.getId());
			adLabelLayout.addRule(RelativeLayout.ALIGN_LEFT, adView.getId());
			adLabel.setLayoutParams(adLabelLayout);

			adLabel.setText(R.string.HIDE_BANNER);
			adLabel.setTextSize(10);

			adView.loadAd(new AdRequest());
			RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
					WRAP, WRAP);
			if (MODE == C.MODE_LANDSCAPE)
				adLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			adLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adView.setLayoutParams(adLayout);

			// Ad views become visible on receipt only while showAd is still true, so a banner the
			// user tapped away or hideAds removed does not come back. A failed load hides both the
			// banner and its label.
			adView.setAdListener(new AdListener() {
				@Override
				public void onReceiveAd(Ad arg0) {
					if (showAd) {
						adView.setVisibility(View.VISIBLE);
						adLabel.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
					Log.d("EVDASH", "onFailedToReceiveAd:" + err.name());
					if (adView != null) {
						adView.setVisibility(View.GONE);
						adLabel.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPresentScreen(Ad ad) {
					if (showAd) {
						adView.setVisibility(View.VISIBLE);
						adLabel.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}
			});
			// Tapping the banner hides it and its label and clears showAd for the rest of this
			// activity's life.
			adView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adView.setVisibility(View.GONE);
					adLabel.setVisibility(View.GONE);
					showAd = false;
				}
			});
			layout.addView(adLabel);
			layout.addView(adView, adLayout);
		}

		// The speedometer is created here. Its first addGauge call also starts GPS. Its layout
		// rules refer to gpsStatusImg and selririoLabel, which is why both are added above.
		loadGauges();

		btnQuarterMile = new Button(this);
		btnQuarterMile.setBackgroundResource(R.drawable.radbuttonsmall);

		btnQuarterMile.setPadding(2, 16, 2, 16);
		btnQuarterMile.setId(getNewId());
		btnQuarterMile.setText("1/4 Mile");
		btnQuarterMile.setTextSize(12);
		// Sprint start sequence: passivate the speedometer, record the sprint type before the tree
		// is built, drop any earlier result and timer, blank the readouts, fade the background,
		// add the tree at its scaled position, then hide the controls. The other sprint buttons
		// repeat this with their own type.
		btnQuarterMile.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (speedometer != null) {
					speedometer.passivate();
				}
				sprintType = XmasTree.SPRINT_QUARTERMILE;
				hasResults = false;
				if (timer != null)
					timer.cancel();
				timerText.setText("--:--");
				distText.setText("--");
				layout.setBackgroundDrawable(fadedBg);
				xmasTree = (XmasTree)addNewGauge(GaugeType.XMASTREE, (int)(treePosX * SCALE), (int)(treePosY * SCALE), null);
				hideButtons();
			}
		});

		// Each button is a quarter of the window width minus 5; a 480 px window gives 115 px. In
		// portrait the buttons form a bottom row, above the ad label when one exists. In landscape
		// they stack in a column on the right, starting under the GPS icon.
		LayoutParams btnLayout = new LayoutParams((windowWidth / 4) - 5, WRAP);
		btnLayout.setMargins(4, 4, 4, 8);
		if (MODE == C.MODE_PORTRAIT) {
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (adLabel != null) {
				btnLayout.addRule(RelativeLayout.ABOVE, adLabel.getId());
			} else {
				btnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else {
			btnLayout.addRule(RelativeLayout.BELOW, gpsStatusImg.getId());
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		layout.addView(btnQuarterMile, btnLayout);

		btnEighthMile = new Button(this);
		btnEighthMile.setBackgroundResource(R.drawable.radbuttonsmall);

		btnEighthMile.setPadding(2, 16, 2, 16);
		btnEighthMile.setId(getNewId());
		// When C.PAID is true, the 1/8 mile button starts a sprint like the others. Otherwise it
		// opens the store listing of the paid package.
		if (C.PAID) {
			btnEighthMile.setText("1/8 Mile");
			btnEighthMile.setEnabled(true);
			btnEighthMile.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (speedometer != null) {
						speedometer.passivate();
					}
					sprintType = XmasTree.SPRINT_EIGHTHMILE;
					hasResults = false;
					if (timer != null)
						timer.cancel();
					timerText.setText("--:--");
					distText.setText("--");
					layout.setBackgroundDrawable(fadedBg);
					xmasTree =(XmasTree)addNewGauge(GaugeType.XMASTREE, (int)(treePosX * SCALE), (int)(treePosY * SCALE), null);
					hideButtons();

				}
			});
		} else {
			btnEighthMile.setText("1/8 Mile");
			btnEighthMile.setTextSize(8);

			btnEighthMile.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
			    	intent.setData(Uri.parse("market://details?id=selririo.topspeedpaid"));
			    	startActivity(intent);
				}
			});
		}
		// Applied after both branches, so the 8 set in the unpaid branch is replaced and every
		// build shows this button at size 12.
		btnEighthMile.setTextSize(12);

		LayoutParams btnEmLayout = new LayoutParams((windowWidth / 4) - 5, WRAP);
		btnEmLayout.setMargins(4, 4, 4, 8);
		if (MODE == C.MODE_PORTRAIT) {
			// Portrait chains each button RIGHT_OF the previous one by id, so the creation order
			// fixes the left-to-right order. Landscape uses BELOW to make a vertical chain
			// instead.
			btnEmLayout.addRule(RelativeLayout.RIGHT_OF, btnQuarterMile.getId());
			if (adLabel != null) {
				btnEmLayout.addRule(RelativeLayout.ABOVE, adLabel.getId());
			} else {
				btnEmLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else {
			btnEmLayout.addRule(RelativeLayout.BELOW, btnQuarterMile.getId());
			btnEmLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		layout.addView(btnEighthMile, btnEmLayout);

		btnSprint0to60 = new Button(this);
		btnSprint0to60.setBackgroundResource(R.drawable.radbuttonsmall);

		btnSprint0to60.setPadding(2, 16, 2, 16);
		btnSprint0to60.setId(getNewId());
		btnSprint0to60.setText("0-60 mph");
		btnSprint0to60.setTextSize(12);
		btnSprint0to60.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (speedometer != null) {
					speedometer.passivate();
				}
				sprintType = XmasTree.SPRINT_0TO60_MPH;
				hasResults = false;
				if (timer != null)
					timer.cancel();
				timerText.setText("--:--");
				distText.setText("--");
				layout.setBackgroundDrawable(fadedBg);
				xmasTree = (XmasTree)addNewGauge(GaugeType.XMASTREE, (int)(treePosX * SCALE), (int)(treePosY * SCALE), null);
				hideButtons();
			}
		});

		LayoutParams btn60Layout = new LayoutParams((windowWidth / 4) - 5, WRAP);
		btn60Layout.setMargins(4, 4, 4, 8);
		if (MODE == C.MODE_PORTRAIT) {
			btn60Layout.addRule(RelativeLayout.RIGHT_OF, btnEighthMile.getId());
			if (adLabel != null) {
				btn60Layout.addRule(RelativeLayout.ABOVE, adLabel.getId());
			} else {
				btn60Layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else {
			btn60Layout.addRule(RelativeLayout.BELOW, btnEighthMile.getId());
			btn60Layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		layout.addView(btnSprint0to60, btn60Layout);

		btnSprint0to100 = new Button(this);
		btnSprint0to100.setBackgroundResource(R.drawable.radbuttonsmall);

		btnSprint0to100.setPadding(2, 16, 2, 16);
		btnSprint0to100.setId(getNewId());
		btnSprint0to100.setText("0-100 kph");
		btnSprint0to100.setTextSize(12);
		btnSprint0to100.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (speedometer != null) {
					speedometer.passivate();
				}
				sprintType = XmasTree.SPRINT_0TO100_KPH;
				hasResults = false;
				if (timer != null)
					timer.cancel();
				timerText.setText("--:--");
				distText.setText("--");
				layout.setBackgroundDrawable(fadedBg);
				xmasTree = (XmasTree)addNewGauge(GaugeType.XMASTREE, (int)(treePosX * SCALE), (int)(treePosY * SCALE), null);
				hideButtons();
			}
		});

		LayoutParams btn100Layout = new LayoutParams((windowWidth / 4) - 5, WRAP);
		btn100Layout.setMargins(4, 4, 4, 8);
		if (MODE == C.MODE_PORTRAIT) {
			btn100Layout.addRule(RelativeLayout.RIGHT_OF, btnSprint0to60.getId());
			if (adLabel != null) {
				btn100Layout.addRule(RelativeLayout.ABOVE, adLabel.getId());
			} else {
				btn100Layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else {
			btn100Layout.addRule(RelativeLayout.BELOW, btnSprint0to60.getId());
			btn100Layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		layout.addView(btnSprint0to100, btn100Layout);

		// cancel button
		btnCancel = new Button(this);
		btnCancel.setBackgroundResource(R.drawable.radbutton);

		btnCancel.setId(getNewId());
		btnCancel.setText("  Cancel  ");
		btnCancel.setTextSize(18);
		// Abandons the run in progress: stops the timer, blanks the readouts, hides itself,
		// passivates the tree through cancel(), then hideTree removes the tree view and
		// unpassivates the speedometer.
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				hasResults = false;
				if (timer != null)
					timer.cancel();
				timerText.setText("--:--");
				distText.setText("--");
				btnCancel.setVisibility(View.GONE);
				showButtons();
				cancel();
				hideTree();
			}
		});

		// The cancel button sits above the 0-60 button in portrait, or below the last sprint
		// button in landscape. It stays hidden until startTimer shows it, and MileTimer.onFinish
		// hides it again.
		RelativeLayout.LayoutParams btnCancelLayout = new RelativeLayout.LayoutParams(WRAP, WRAP);
		if (MODE == C.MODE_PORTRAIT) {
			btnCancelLayout.addRule(RelativeLayout.ABOVE, btnSprint0to60.getId());
			btnCancelLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			btnCancelLayout.addRule(RelativeLayout.BELOW, btnSprint0to100.getId());
			btnCancelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		btnCancel.setVisibility(View.GONE);

		layout.addView(btnCancel, btnCancelLayout);

		setContentView(layout);
		// Read after migration, so a unit moved from the legacy file is what gets cached here.
		preferredUnitType = getDefaultUnits(0);

		// With no profile id stored yet, the user is prompted to create one in the settings
		// screen.
		if (getPreference(C.PREF_AUTORADID, null) == null) {
			showToast("Please create a profile name/car from settings menu.");
		}

		speedometer.fullSweepReset();
	}
	
	/**
	 * Also hides the time and distance readouts, and clears speedoShowing, which onKeyDown relies
	 * on.
	 */
	public void hideButtons() {
		btnSprint0to100.setVisibility(View.GONE);
		btnSprint0to60.setVisibility(View.GONE);
		btnQuarterMile.setVisibility(View.GONE);
		btnEighthMile.setVisibility(View.GONE);
		timerText.setVisibility(View.GONE);
		distText.setVisibility(View.GONE);
		speedoShowing = false;
	}

	/**
	 * Restores the unfaded background along with every control that hideButtons hid.
	 */
	public void showButtons() {
		layout.setBackgroundDrawable(bg);
		btnSprint0to100.setVisibility(View.VISIBLE);
		btnSprint0to60.setVisibility(View.VISIBLE);
		btnQuarterMile.setVisibility(View.VISIBLE);
		btnEighthMile.setVisibility(View.VISIBLE);
		timerText.setVisibility(View.VISIBLE);
		distText.setVisibility(View.VISIBLE);
		speedoShowing = true;
	}

	/**
	 * Besides hiding the banner and label, this removes both views and nulls the fields. Later
	 * null checks such as the one in onFailedToReceiveAd then treat the ads as gone.
	 */
	private void hideAds() {
		Log.w(C.TAG, "HIDE ADS");
		showAd = false;
		if(adView != null) {
			adView.setVisibility(View.GONE);
			layout.removeView(adView);
			adView = null;
		}
		if(adLabel != null) {
			adLabel.setVisibility(View.GONE);
			layout.removeView(adLabel);
			adLabel = null;
		}
		
		
	}
	public int getPreferredUnitType() {
		return preferredUnitType;
	}

	public void setText(String txt) {
		textLabel.setText(txt);
	}

	/**
	 * Does nothing when either the layout or the gauge is null. Otherwise the gauge is taken off
	 * the layout first and then destroyed.
	 */
	private void removeGaugeFromView(AbstractGauge g) {
		if (layout != null && g != null) {
			layout.removeView(g);
			g.destroy();
		}
	}

	/**
	 * Passivates the tree if one exists and restores the controls. The tree view itself stays in
	 * the layout until hideTree removes it.
	 */
	public void cancel() {
		if (xmasTree != null)
			xmasTree.passivate();

		showButtons();
		timerText.setText("--:--");
		distText.setText("--");
	}

	@Override
	protected void onStop() {
		// gps stays null until the first gauge is added, so every lifecycle hook checks for null
		// before stopping, starting, pausing or resuming it.
		if(gps != null) {
			gps.stop();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(gps != null) {
			gps.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (speedometer != null)
			speedometer.passivate();

		if(gps != null) {
			gps.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(gps != null) {
			gps.resume();
		}
		
		if (speedometer != null) {
			// The first resume creates the readouts in the digital-7 font. Later resumes remove
			// them before re-adding, because adding a view that already has a parent throws
			// IllegalStateException.
			if (distText == null) {
				distText = new TextView(this);
				distText.setId(getNewId());
				distText.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/digital-7.ttf"));
				distText.setText("--");
				distText.setTextSize(24);
				distText.setTextColor(Color.GREEN);
			} else {
				layout.removeView(distText);
			}
			// Bottom-aligned with the speedometer, with a fixed left margin in pixels (200 in
			// portrait, 225 in landscape) that SCALE does not adjust.
			LayoutParams distTextLayout = new LayoutParams(WRAP, WRAP);
			distTextLayout.addRule(RelativeLayout.ALIGN_BOTTOM, speedometer
					.getId());
			if (MODE == C.MODE_PORTRAIT) {
				distTextLayout.setMargins(200, 0, 0, 50);
			} else {
				distTextLayout.setMargins(225, 0, 0, 50);
			}
			layout.addView(distText, distTextLayout);
			if (timerText == null) {
				timerText = new TextView(this);
				timerText.setId(getNewId());
				timerText.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/digital-7.ttf"));
				timerText.setText("--:--");
				timerText.setTextSize(24);
				timerText.setTextColor(Color.GREEN);
			} else {
				layout.removeView(timerText);
			}

			// The time readout stacks directly above the distance readout, sharing its left edge.
			LayoutParams timerTextLayout = new LayoutParams(WRAP, WRAP);
			timerTextLayout.addRule(RelativeLayout.ALIGN_LEFT, distText.getId());
			timerTextLayout.addRule(RelativeLayout.ABOVE, distText.getId());
			if (MODE == C.MODE_PORTRAIT) {
				timerTextLayout.setMargins(0, 0, 0, 5);
			} else {
				timerTextLayout.setMargins(0, 0, 0, 5);
			}
			layout.addView(timerText, timerTextLayout);

			speedometer.unpassivate();
		}
		// A tree that is still present when the activity resumes is removed and the speedometer
		// comes back, so a sprint does not carry over a trip away from the screen.
		if (xmasTree != null) {
			hideTree();
		}
		if(showAd) {
			// updateProfile stores "code" in the default settings after a donation is found. Its
			// presence here removes the banner on the next resume.
			if(getPreference("code", null) != null) {
				showAd = false;
				hideAds();
			}
		}
	
	}

	@Override
	protected void onDestroy() {
		// Order of teardown: stop the timer, release GPS, then remove both gauges.
		// removeGaugeFromView tolerates a null tree.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(gps != null) {
			gps.destroy();
			gps = null;
		}
		removeGaugeFromView(speedometer);
		removeGaugeFromView(xmasTree);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home while a tree is showing cancels the run and reports the key as unhandled.
		// With the speedometer showing, the activity finishes and the process exits.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			contextClickHandled = false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			if (!speedoShowing) {
				cancel();
				hideTree();
				return false;
			}
			finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showToast(String toastString) {
		Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
	}

	/**
	 * The handler was created along with the activity on the main thread, so posting runs the
	 * toast there whichever thread calls this.
	 */
	public void showToastFromUnsafeThread(final String toastString) {
		handler.post(new Runnable() {
			public void run() {
				showToast(toastString);
			}
		});
	}

	public void showDistanceTravelled(float distance, int unit) {
		// Rounds to two decimals: 402.3456 becomes 40234.56, rounds to 40235, then gives 402.35.
		// Unit 0 shows metres and 1 shows kilometres; any other value leaves the text unchanged.
		float f = Math.round(distance * 100f) / 100f;
		switch (unit) {
		case 0:
			distText.setText(f + " m");
			break;
		case 1:
			distText.setText(f + " km");
			break;
		}
	}

	/**
	 * Builds one row per sprint. Each row has a Top 50 button that opens Results with that
	 * sprint's query code, and an upload button only when that sprint's preferences file holds a
	 * stored best time under "TM".
	 */
	private void showResultsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("View or Upload Results");
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		LinearLayout layoutQM = new LinearLayout(this);
		layoutQM.setOrientation(LinearLayout.HORIZONTAL);
		Button qmButton = new Button(this);
		qmButton.setText("View Top 50\n1/4 Mile");
		qmButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				dialog.hide();

				final Intent intent = new Intent(TopSpeedDisplay.this,
						Results.class);
				intent.putExtra("QUERY", "lq");
				showToastFromUnsafeThread("Loading...");
				startActivity(intent);
			}
		});
		layoutQM.addView(qmButton);

		final SharedPreferences qmTimePrefs = getSharedPreferences("TIME_QM", Context.MODE_PRIVATE);
		if (qmTimePrefs.contains("TM")) {
			long previousBestTime = qmTimePrefs.getLong("TM", 99999999);
			Button qmUploadButton = new Button(this);
			// Stored times are in milliseconds, so a best time of 12345 is shown as 12.345secs.
			qmUploadButton.setText("Upload 1/4 Mile\nBest Time: "
					+ previousBestTime / 1000f + "secs");
			qmUploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// Uploads the stored best run. Speed was saved as hundredths of mph; the 0-60
					// and 0-100 rows send 0 because their results store no speed.
					uploadData("Q", qmTimePrefs.getLong("RT", 0),
							qmTimePrefs.getLong("TM", 0),
							qmTimePrefs.getLong("SPD", 0),
							qmTimePrefs.getString("LOG", ""),
							qmTimePrefs.getString("UID", ""),
							qmTimePrefs.getFloat("ACC", -1f));
				}
			});
			layoutQM.addView(qmUploadButton);
		}
		layout.addView(layoutQM);

		LinearLayout layoutEM = new LinearLayout(this);
		layoutEM.setOrientation(LinearLayout.HORIZONTAL);
		Button emButton = new Button(this);
		emButton.setText("View Top 50\n1/8 Mile");
		emButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.hide();

				final Intent intent = new Intent(TopSpeedDisplay.this,
						Results.class);
				intent.putExtra("QUERY", "le");
				showToastFromUnsafeThread("Loading...");
				startActivity(intent);
			}
		});
		layoutEM.addView(emButton);

		final SharedPreferences emTimePrefs = getSharedPreferences("TIME_EM", Context.MODE_PRIVATE);
		if (emTimePrefs.contains("TM")) {
			long previousBestTime = emTimePrefs.getLong("TM", 99999999);
			Button emUploadButton = new Button(this);
			emUploadButton.setText("Upload 1/8 Mile\nBest Time: "
					+ previousBestTime / 1000f + "secs");
			emUploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					uploadData("E", emTimePrefs.getLong("RT", 0),
							emTimePrefs.getLong("TM", 0),
							emTimePrefs.getLong("SPD", 0),
							emTimePrefs.getString("LOG", ""),
							emTimePrefs.getString("UID", ""),
							emTimePrefs.getFloat("ACC", -1f));
				}
			});
			layoutEM.addView(emUploadButton);
		}
		layout.addView(layoutEM);

		LinearLayout layoutZ60 = new LinearLayout(this);
		layoutZ60.setOrientation(LinearLayout.HORIZONTAL);
		Button z60Button = new Button(this);
		z60Button.setText("View Top 50\n0-60 mph");
		z60Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.hide();

				final Intent intent = new Intent(TopSpeedDisplay.this,
						Results.class);
				intent.putExtra("QUERY", "lm");
				showToastFromUnsafeThread("Loading...");
				startActivity(intent);
			}
		});
		layoutZ60.addView(z60Button);

		final SharedPreferences z60TimePrefs = getSharedPreferences("TIME_Z60", Context.MODE_PRIVATE);
		if (z60TimePrefs.contains("TM")) {
			long previousBestZ60Time = z60TimePrefs.getLong("TM", 99999999);
			Button z60UploadButton = new Button(this);
			z60UploadButton.setText("Upload 0-60mph\nBest Time: "
					+ previousBestZ60Time / 1000f + "secs");
			z60UploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					uploadData("M", z60TimePrefs.getLong("RT", 0),
							z60TimePrefs.getLong("TM", 0), 0,
							z60TimePrefs.getString("LOG", ""),
							z60TimePrefs.getString("UID", ""),
							z60TimePrefs.getFloat("ACC", -1f));
				}
			});
			layoutZ60.addView(z60UploadButton);
		}
		layout.addView(layoutZ60);

		LinearLayout layoutZ100 = new LinearLayout(this);
		layoutZ100.setOrientation(LinearLayout.HORIZONTAL);
		Button z100Button = new Button(this);
		z100Button.setText("View Top 50\n0-100 kph");
		z100Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.hide();

				final Intent intent = new Intent(TopSpeedDisplay.this, Results.class);
				intent.putExtra("QUERY", "lk");
				showToastFromUnsafeThread("Loading...");
				startActivity(intent);
			}
		});
		layoutZ100.addView(z100Button);

		final SharedPreferences z100TimePrefs = getSharedPreferences("TIME_Z100", Context.MODE_PRIVATE);
		if (z100TimePrefs.contains("TM")) {
			long previousBestZ100Time = z100TimePrefs.getLong("TM", 99999999);
			Button z100UploadButton = new Button(this);
			z100UploadButton.setText("Upload 0-100kph\nBest Time: "
					+ previousBestZ100Time / 1000f + "secs");
			z100UploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					uploadData("K", z100TimePrefs.getLong("RT", 0),
							z100TimePrefs.getLong("TM", 0), 
							0,
							z100TimePrefs.getString("LOG", ""), 
							z100TimePrefs.getString("UID", ""),
							z100TimePrefs.getFloat("ACC", -1f));
				}
			});
			layoutZ100.addView(z100UploadButton);
		}
		layout.addView(layoutZ100);

		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));

		dialog.show();
	}

	/**
	 * Splits on ';' and returns the longest entry, keeping the first on a tie because the
	 * comparison is strict. For example, "a;bmw;audi" gives "audi", and an empty string gives "".
	 * A null argument throws.
	 */
	private String getSaneCar(String carPref) {
		String car = "";
		String[] cars = carPref.split(";");
		for(String s : cars) {
			if(s.length() > car.length()) {
				car = s;
			}
		}
		return car;
	}
	/**
	 * Lets the user confirm the car label, then posts the result as a form on a background thread.
	 * Results reach the user only as toasts posted back to the main thread. A failed upload leaves
	 * the stored best untouched, so it can be sent again from the results dialog.
	 */
	private void uploadData(final String type, final long reactionTime,
			final long time, final long speed, final String log,
			final String uid, final float accuracy) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Upload Results");
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text2 = new TextView(this);
		text2.setText("Car make/model:");
		layout.addView(text2);
		final EditText editCar = new EditText(this);
		editCar.setSingleLine();
		editCar.setWidth(280);
		layout.addView(editCar);
		// Prefilled with the longest of the ';' separated car entries in the profile, or left
		// empty when none is stored.
		editCar.setText(getSaneCar(getPreference(C.PREF_CAR)));

		TextView text3 = new TextView(this);
		text3.setText("\nNB. Uploads without a name or car label may be purged occasionally.\n");
		text3.setTextSize(12);
		layout.addView(text3);

		Button uploadButton = new Button(this);
		uploadButton.setText("OK");
		uploadButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				dialog.hide();

				Toast.makeText(TopSpeedDisplay.this, "Uploading...",
						Toast.LENGTH_LONG).show();

				new Thread(new Runnable() {
					public void run() {
						HttpClient httpclient = new DefaultHttpClient();
						String uri = "http://www.speedapp.example/app/topspeed";
						try {
							HttpPost httppost = new HttpPost(uri);
							httppost.setHeader("User-Agent", C.USER_AGENT);
							Log.d(C.TAG, "executing request "
									+ httppost.getURI());
							// Name, car and uid pass through Uri.encode before the form entity
							// encodes every field again. The log and the profile id are added as
							// they are.
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("action",
									"s"));
							nameValuePairs.add(new BasicNameValuePair("type",
									type));
							nameValuePairs.add(new BasicNameValuePair("name",
									Uri
											.encode(getPreference(C.PREF_NAME))));
							nameValuePairs.add(new BasicNameValuePair("car",
									Uri.encode(editCar.getText().toString())));
							nameValuePairs
									.add(new BasicNameValuePair("rt", Long
											.toString(reactionTime)));
							nameValuePairs.add(new BasicNameValuePair("t", Long
									.toString(time)));
							nameValuePairs.add(new BasicNameValuePair("speed",
									Long.toString(speed)));
							nameValuePairs.add(new BasicNameValuePair("uid", Uri
									.encode(uid)));
							nameValuePairs.add(new BasicNameValuePair("acc",
									Float.toString(accuracy)));
							nameValuePairs
									.add(new BasicNameValuePair("log", log));
							nameValuePairs.add(new BasicNameValuePair("aid",
									getPreference(C.PREF_AUTORADID)));
							httppost.setEntity(new UrlEncodedFormEntity(
									nameValuePairs));
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							String responseBody = httpclient.execute(httppost,
									responseHandler);
							Log.d(C.TAG, "Upload: " + responseBody);
							// A body containing "DUPE" is reported as already uploaded. Any other
							// successful body counts as complete.
							if (responseBody.contains("DUPE")) {
								showToastFromUnsafeThread("Already uploaded");
							} else {
								showToastFromUnsafeThread("Upload complete. Thank You!");
							}
						} catch (Exception ex) {
							Log.e(C.TAG, "Upload exception "
									+ ex.getLocalizedMessage(), ex);
							showToastFromUnsafeThread("Upload failed. Previous bests are stored and can be uploaded later."); 
						} finally {
							// Runs on success and on failure alike, releasing the client's
							// connections once the request is over.
							httpclient.getConnectionManager().shutdown();
						}

					}
				}).start();

			}
		});

		layout.addView(uploadButton);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));

		dialog.show();
	}

	private void showAuditLog() {
		// The tree reference outlives hideTree, so the log of the last run stays readable until a
		// new sprint replaces the tree.
		if (xmasTree == null) {
			showToast("No data to show");
		} else {
			final String log = xmasTree.getAuditLog();
			if(log == null || log.length() == 0) {
				showToast("No data to show");
			} else {
				Dialog dialog = new Dialog(this);
				dialog.setTitle("Log from last run");
				dialog.setCancelable(true);
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(4, 4, 4, 6);
				ScrollView sView = new ScrollView(this);
				sView.setHorizontalScrollBarEnabled(true);
				sView.setVerticalScrollBarEnabled(true);
				sView.setVerticalFadingEdgeEnabled(true);
				TextView text = new TextView(this);
				text.setTextSize(12);
				text.setText(rewriteAuditLog(xmasTree.getAuditLog()));
				sView.addView(text);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				layout.addView(sView, p);

				dialog.addContentView(layout, new ViewGroup.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

				dialog.show();
			}
		}
	}

	public void showStreetRaceDragResult(boolean isQuarterMile,
			long reactionTime, long resultTime, float speed, String log,
			float accuracy) {
		// Runs slower than 40000 ms are dropped silently, without setting hasResults or storing
		// anything.
		if(resultTime > 40000L) {
			return;
		}
		hasResults = true;
		setTimeText(resultTime);

		// A fresh id per result. When this run becomes the stored best, the same uid is saved with
		// it, so uploading from this dialog and later from the results dialog sends the same uid.
		final String uid = UUID.randomUUID().toString();

		String prefKey;
		if (isQuarterMile) {
			prefKey = "TIME_QM";
		} else {
			prefKey = "TIME_EM";
		}

		final SharedPreferences timePrefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		long previousBestTime = 99999999;
		if (timePrefs.contains("TM")) {
			previousBestTime = timePrefs.getLong("TM", 99999999);
		}
		// Strictly better only: an equal time keeps the older record. Speed is stored in
		// hundredths, so 101.237 mph is saved as 10123.
		if (previousBestTime > resultTime) {
			SharedPreferences.Editor editor = timePrefs.edit();
			editor.putLong("TM", resultTime);
			editor.putLong("RT", reactionTime);
			editor.putLong("SPD", (long) (100 * speed));
			editor.putString("LOG", log);
			editor.putString("UID", uid);
			editor.putFloat("ACC", accuracy);
			editor.commit();
		}

		final Dialog dialog = new Dialog(this);
		if (isQuarterMile) {
			dialog.setTitle("1/4 Mile Result");
		} else {
			dialog.setTitle("1/8 Mile Result");
		}
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text = new TextView(this);
		text.setTextSize(20);
		long seconds = resultTime / 1000;
		// Splits milliseconds for display: 12045 gives 12 and 45, and %03d prints "12.045".
		long millis = (resultTime - (1000 * seconds));
		text.setText(String.format("%d.%03d", seconds, millis) + " secs @ " + speed
				+ " mph\n");
		layout.addView(text);

		TextView text2 = new TextView(this);
		text2.setText("Reaction Time: " + reactionTime + " ms\n");
		layout.addView(text2);

		TextView text3 = new TextView(this);
		// Counts eight bits per character and uses integer division. A 3000-character log gives
		// 24000 / 1024 = 23.
		text3.setText("Audit Log File: " + (log.length() * 8) / 1024 + "kb\n\n");
		layout.addView(text3);

		Button uploadButton = new Button(this);
		final String name = getPreference(C.PREF_NAME);
		// Without a nickname, the only button just closes the dialog and nothing is uploaded.
		if (name == null || name.length() == 0) {
			TextView text4 = new TextView(this);
			text4
					.setText("To enable uploading your result to the online result database please enter a nick name in the settings menu");
			layout.addView(text4);
			uploadButton.setText("OK");
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();
				}
			});

		} else {
			uploadButton.setText("Upload");
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();

					uploadData(isQuarterMile ? "Q" : "E", reactionTime,
							resultTime, (long) (speed * 100), log, uid,
							accuracy);
				}
			});
		}
		layout.addView(uploadButton);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));

		dialog.show();

	}

	/**
	 * Same best-time handling as the drag result, but in the TIME_Z100 file and with no speed or
	 * 40-second cutoff. The upload uses type "K".
	 */
	public void show0to100Result(long reactionTime, long timeResult, String log,
			float accuracy) {
		hasResults = true;
		setTimeText(timeResult);

		final String uid = UUID.randomUUID().toString();
		final SharedPreferences timePrefs = getSharedPreferences("TIME_Z100", Context.MODE_PRIVATE);
		long previousBestTime = 99999999;
		if (timePrefs.contains("TM")) {
			previousBestTime = timePrefs.getLong("TM", 99999999);
		}
		if (previousBestTime > timeResult) {
			SharedPreferences.Editor editor = timePrefs.edit();
			editor.putLong("TM", timeResult);
			editor.putLong("RT", reactionTime);
			editor.putString("LOG", log);
			editor.putString("UID", uid);
			editor.putFloat("ACC", accuracy);
			editor.commit();
		}

		final Dialog dialog = new Dialog(this);
		dialog.setTitle("0-100 kph Result");
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text = new TextView(this);
		text.setTextSize(20);
		long seconds = timeResult / 1000;
		long millis = (timeResult - (1000 * seconds));
		text.setText("0-100 time: " + String.format("%d.%03d", seconds, millis) + " s\n");
		layout.addView(text);

		Button uploadButton = new Button(this);
		final String name = getPreference(C.PREF_NAME);
		if (name == null || name.length() == 0) {
			TextView text4 = new TextView(this);
			text4
					.setText("To enable uploading your result to the online result database please enter a nick name in the settings menu");
			layout.addView(text4);
			uploadButton.setText("OK");
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();
				}
			});

		} else {

			uploadButton.setText("Upload");
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();

					uploadData("K", reactionTime,
							timeResult, 0, log, uid, accuracy);
				}
			});
		}
		layout.addView(uploadButton);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));

		dialog.show();
	}

	/**
	 * Mirrors show0to100Result, using the TIME_Z60 file and upload type "M".
	 */
	public void show0to60Result(long reactionTime, long timeResult, String log, 
			float accuracy) {
		hasResults = true;
		setTimeText(timeResult);

		final String uid = UUID.randomUUID().toString();
		final SharedPreferences timePrefs = getSharedPreferences("TIME_Z60", Context.MODE_PRIVATE);
		long previousBestTime = 99999999;
		if (timePrefs.contains("TM")) {
			previousBestTime = timePrefs.getLong("TM", 99999999);
		}
		if (previousBestTime > timeResult) {
			SharedPreferences.Editor editor = timePrefs.edit();
			editor.putLong("TM", timeResult);
			editor.putLong("RT", reactionTime);
			editor.putString("LOG", log);
			editor.putString("UID", uid);
			editor.putFloat("ACC", accuracy);
			editor.commit();
		}

		final Dialog dialog = new Dialog(this);
		dialog.setTitle("0-60 mph Result");
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text = new TextView(this);
		text.setTextSize(20);
		long seconds = timeResult / 1000;
		long millis = (timeResult - (1000 * seconds));
		text.setText("0-60 time: " + String.format("%d.%03d", seconds, millis) + " s\n");
		layout.addView(text);

		Button uploadButton = new Button(this);
		// This label is replaced with "OK" in the branch where no nickname is set.
		uploadButton.setText("Upload");
		final String name = getPreference(C.PREF_NAME);
		if (name == null || name.length() == 0) {
			TextView text4 = new TextView(this);
			text4
					.setText("To enable uploading your result to the online result database please enter a nick name in the settings menu");
			layout.addView(text4);
			uploadButton.setText("OK");
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();
				}
			});

		} else {
			uploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View arg0) {
					dialog.hide();
					uploadData("M", reactionTime,
							timeResult, 0, log, uid, accuracy);
				}
			});
		}
		layout.addView(uploadButton);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));

		dialog.show();
	}

	public void showAboutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("About Street Race v" + C.VER);
		dialog.setCancelable(true);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text1 = new TextView(this);
		text1.setTextSize(18);
		// Shows the stored profile id, or "not assigned" when the preference is absent.
		text1.setText(" Your SelririoID: " + getPreference(C.PREF_AUTORADID, "not assigned\n"));
		layout.addView(text1);

		TextView text0 = new TextView(this);
		text0.setTextSize(14);
		text0
				.setText(" Follow us on twitter: @SpeedAppNews\n Web site: www.speedapp.example\n\n Check out our other app, Sub Speedo.\n");
		layout.addView(text0);

		TextView text = new TextView(this);
		text.setTextSize(14);
		text.setText(" Copyright (C) 2010-2012 Speedapp Labs Ltd \n\n");
		layout.addView(text);

		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));
		dialog.show();

	}

	public void showHelpDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Street Race v" + C.VER + " Help");
		dialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(4, 4, 4, 6);

		TextView text0 = new TextView(this);
		text0.setTextSize(12);
		text0
				.setText("This app is not a game.  It is an utility app that is used to time how fast your actual car goes in a straight line.\n\n"
						+ "Its works using the GPS to detect speed and distance, and the accelerometers to detect take off. \n\n"
						+ "To make a timed run, select between 1/4 mile, 1/8 mile, 0-60mph or 0-100kph, you may need to wait for the GPS to lock on to the required accuracy.\n\n"
						+ "For 1/4 and 1/8 mile times, the timer starts with the light goes green, its important to anticipate the light going green to get a good take off.\n"
						+ "For 0-60 and 0-100, the timer starts when you start moving after the light goes green. To get an accurate run it is very important to ensure take off is detected with the accelerometer - adjust the sensitivity if required - note that because GPS info from satellites is updated once per second, a take off without accelerometer detection means the app will need to make estimation and your result may not be accurate.\n\n"
						+ "Take care and have fun.");
		layout.addView(text0);

		dialog.addContentView(layout, new ViewGroup.LayoutParams(WRAP, WRAP));
		dialog.show();
	}

	/**
	 * Counts down for 60 seconds, ticking every 50 ms. The startTime passed in must be on the same
	 * clock as gps.currentTimeMillis(), since each tick subtracts it from that value.
	 */
	public void startTimer(long startTime) {
		this.startTime = startTime;
		timer = new MileTimer(60000, 50);
		btnCancel.setVisibility(View.VISIBLE);
		timer.start();
	}

	public void setTimeText(long time) {
		// Only times strictly between 0 and 60000 ms are shown. Anything else leaves the previous
		// text in place.
		if (time < 60000 && time > 0) {
			long seconds = time / 1000;
			long millis = (time - (seconds * 1000));
			timerText
					.setText(String.format("%d.%03d", seconds, millis) + " s");
		}
	}

	/***********************************************************************************************
	 * TIMER class for elpased dragrace time
	 */
	public class MileTimer extends CountDownTimer {

		/**
		 * CountDownTimer is used here only as a ticking source for the elapsed-time display; the
		 * remaining time it reports is never used.
		 */
		public MileTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the 60-second window ends, the tree stops and the cancel button disappears, but
			// the tree stays on screen.
			if (xmasTree != null)
				xmasTree.passivate();
			btnCancel.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks stop updating the display once a result is in, and are skipped while GPS has
			// not been created.
			if (hasResults == false) {
				if(gps != null) {
					setTimeText(gps.currentTimeMillis() - startTime);
				}
			}

		}
	}

	public void hideTree() {
		// Removes only the view. xmasTree keeps pointing at the tree so that showAuditLog can
		// still read its log.
		layout.removeView(xmasTree);

		if (speedometer != null)
			speedometer.unpassivate();
		showButtons();
	}

	private void initGPS() {
		// The activity is registered for status changes before start, so the first status the
		// locator reports can reach the GPS icon.
		gps = new GeoLocator(this);
		gps.registerDataStatusChangeListener(this);
		gps.start();
	}

	/* ------------------------------------------------------------------------ */
	private AbstractGauge addNewGauge(GaugeType gType, int x, int y, GaugeSize size) {
		// Builds settings for the given type at the given pixel position. A null size keeps
		// whatever size GaugeSettings chooses by default.
		GaugeSettings settings = new GaugeSettings(gType);
		settings.setPosition(x, y);
		if(size != null) {
			settings.setSize(size);
		}
		return addGauge(settings);
	}

	/**
	 * The gauge's style selects the class to build; an unknown style returns null before anything
	 * is added. The gauge is placed under the GPS icon in portrait, or right of the corner image
	 * in landscape. GPS is created on first use, then the gauge is registered for sensor data and
	 * the context menu and unpassivated.
	 */
	private AbstractGauge addGauge(GaugeSettings settings) {
		AbstractGauge g = null;
		GaugeStyle style = settings.getGaugeType().getGaugeDetails()
				.getGaugeStyle();
		switch (style) {
		case DIAL:
			g = new Gauge(this, settings);
			break;
		case XMASTREE:
			// a new tree replaces the last one, which stops taking data
			removeGauge(xmasTree);
			g = new XmasTree(this, settings, sprintType);
			break;
		default:
			return null;
		}
		g.setId(getNewId());
		RelativeLayout.LayoutParams gLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (MODE == C.MODE_PORTRAIT) {
			gLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			gLayoutParams.addRule(RelativeLayout.BELOW, gpsStatusImg.getId());
		} else {
			gLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			gLayoutParams.addRule(RelativeLayout.RIGHT_OF, selririoLabel.getId());
		}
		layout.addView(g, gLayoutParams);
		
		if (gps == null) {
			initGPS();
		}
		
		// Every gauge added registers as a sensor listener. removeGauge must unregister it, or the
		// locator would keep feeding gauges that are no longer shown.
		gps.registerSensorDataListener(g);
		this.registerForContextMenu(g);
		g.unpassivate();
		return g;
	}

	private void removeGauge(AbstractGauge g) {
		// Unregistering is skipped when GPS was never created. The gauge is still removed from the
		// layout and destroyed.
		if(gps != null)  {
		gps.unregisterSensorDataListener(g);
		}
		removeGaugeFromView(g);
		System.gc();
	}

	private void loadGauges() {
		// Called again after a unit change, so the old speedometer is unregistered and destroyed
		// before its replacement is built.
		if(speedometer != null) {
			removeGauge(speedometer);
		}
		
		// Unit 0 selects the mph gauge. Any other value selects kph. Both are placed at (25, 50)
		// scaled by SCALE.
		if (getDefaultUnits(0) == 0) {
			speedometer = addNewGauge(GaugeType.SPEED_MPH, (int) (25 * SCALE), (int) (50 * SCALE), null);
		} else {
			speedometer = addNewGauge(GaugeType.SPEED_KPH, (int) (25 * SCALE), (int) (50 * SCALE), null);
		}
	}

	private String getPreference(String key) {
		return getPreference(key, "");
	}

	private String getPreference(String key, String defaultValue) {
		// The default is returned only when the key is absent. A stored value is returned as it
		// is, even if empty.
		return (settings.contains(key)) ? settings.getString(key, defaultValue)
				: defaultValue;
	}

	/**
	 * Stored as a string because getDefaultUnits parses the preference as text. The cached
	 * preferredUnitType is updated alongside.
	 */
	private void setDefaultUnits(int unitType) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(C.PREF_UNIT, Integer.toString(unitType));
		preferredUnitType = unitType;
		editor.commit();
	}

	private int getDefaultUnits(int defaultUnitType) {
		// Parses the stored unit string, for example "1" gives 1. The parameter is not consulted;
		// the fallback when the key is absent is always "0". A non-numeric stored value throws
		// NumberFormatException.
		return Integer.valueOf(getPreference(C.PREF_UNIT, "0"));
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean onGaugeMotionEvent(AbstractGauge gauge, MotionEvent event) {
		// Shows the gauge's toast text when a touch ends, if there is any. Returning true consumes
		// every touch event the gauge passes here.
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_UP:
			String t = gauge.getToastString();
			if(t != null) {
				Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	@Override
	public void onDataStatusChange(SourceType source, DataStatus status) {
		switch (source) {
		case GPS:
			if (gpsStatusImg != null) {
				// Only a real change of status posts an update. The view work goes through the
				// handler so it runs on the main thread whichever thread reports the status.
				if (status != lastGpsStatus) {
					lastGpsStatus = status;
					handler.post(new Runnable() {
						public void run() {
							switch (status) {
							case UNKNOWN:
								gpsStatusImg.setVisibility(View.INVISIBLE);
								break;
							case WAITING:
								gpsStatusImg.setVisibility(View.VISIBLE);
								gpsStatusImg.setImageDrawable(getResources().getDrawable(
								R.drawable.stat_sys_gps_acquiring));
								break;
							case RECEIVING:
								gpsStatusImg.setVisibility(View.VISIBLE);
								gpsStatusImg.setImageDrawable(getResources().getDrawable(
										R.drawable.stat_sys_gps_on));
								break;
							case STOPPED:
								gpsStatusImg.setVisibility(View.INVISIBLE);
								break;
							}
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_RESULT, 0, R.string.MENU_RESULTS);
		menu.add(0, MENU_HELP, 0, "Help");
		menu.add(0, MENU_ABOUT, 0, "About");
		// The Buy item is offered only when C.PAID is false.
		if(!C.PAID) {
			menu.add(0, MENU_BUY, 0, "Buy");
		}
		menu.add(0, MENU_SETUP, 0, R.string.MENU_SETUP);
		menu.add(0, MENU_SHOW_LOG, 0, R.string.MENU_LOG);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RESULT:
				showResultsDialog();
				break;
		case MENU_ABOUT:
				showAboutDialog();
				break;
		case MENU_HELP:
				showHelpDialog();
				break;
		case MENU_BUY:
			Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse("market://details?id=selririo.topspeedpaid"));
	    	startActivity(intent);
				break;
		case MENU_SETUP:
			final Intent iPrefs = new Intent(this, StreetRacePreferences.class);
			// Request code 1 is the value onActivityResult checks before applying settings
			// changes.
			startActivityForResult(iPrefs, 1);
			break;
		case MENU_SHOW_LOG:
			showAuditLog();
			// Only the log item reports the selection as handled. Every other branch falls through
			// to return false.
			return true;
		}
		return false;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		contextClickHandled = false;
		super.onContextMenuClosed(menu);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(C.TAG, "Pref changed:"+key);
		// A change to the unit marks the gauges for rebuilding. Changes to the name or the profile
		// id mark the profile for a server update. Other keys are only logged.
		if (C.PREF_UNIT.equals(key)) {
			gaugePrefsHaveChanged = true;
		} else if (C.PREF_NAME.equals(key)) {
			Log.d(C.TAG, "Setting Pref change flag");
			profilePrefsHaveChanged = true;
		} else if(C.PREF_AUTORADID.equals(key)){
			Log.d(C.TAG, "Setting Pref change flag");
			profilePrefsHaveChanged = true;
		}

	}

	/**
	 * Turns the raw audit log into readable lines. Each line is comma-separated: field 0 is a
	 * state bitmask and field 1 a millisecond timestamp. A field 2 starting ':' is printed as a
	 * marker, the first 'G' sets the time origin, and a 'D' in field 2 or 4 ends the output. Any
	 * other line prints elapsed seconds, or wall-clock time before the origin is set. On a parse
	 * error, the text built so far is returned.
	 */
	private String rewriteAuditLog(String log) {
		String[] resultLines = log.split("\\n");
			boolean gotStart = false;
			boolean gotEnd = false;
			StringBuilder outLog = new StringBuilder();
			long timeZero = 0;
			float startX = 0f;
			float startY = 0f;

			Calendar cal = new GregorianCalendar();
			cal.setTimeZone(TimeZone.getDefault());
			try {
				for (String line : resultLines) {
				if(!gotEnd) {
					String[] split = line.split(",");
					if(split.length >= 3) {
						// Marker lines always show wall-clock time, even after the time origin is
						// set, and they carry field 2 through unchanged.
						if(split[2].startsWith(":")) {// marker
							outLog.append(parseState(Integer.parseInt(split[0]))).append("  ");
							cal.setTimeInMillis(Long.parseLong(split[1]));
							outLog.append(formatter.format(cal.getTime())).append("  ");
							outLog.append(split[2]).append("\n");
						} else if (!gotStart && split[2].startsWith("G")) {
							timeZero = Long.parseLong(split[1]);
							gotStart = true;
						} else if(split[2].startsWith("D") || (split.length > 4 && split[4].startsWith("D"))) {
							gotEnd = true;
							break;
						} else {
							outLog.append(parseState(Integer.parseInt(split[0]))).append("  ");
							if(timeZero > 0) {
								long time = Long.parseLong(split[1]) - timeZero;
								long seconds = time / 1000;
								long millis = (time - (1000 * seconds));
								outLog.append(String.format("%d.%03d", seconds, millis)).append("s  ");
							} else {
								cal.setTimeInMillis(Long.parseLong(split[1]));
								outLog.append(formatter.format(cal.getTime())).append("  ");
							}
							if (split.length < 5) {
								outLog.append("\n");
							} else {
								// Before the origin, each position line overwrites the start
								// point, so the last one before 'G' wins. After it, field 2 is
								// read as metres per second and printed in mph and kph, both
								// rounded to two decimals, followed by the distance from the start
								// in miles.
								if (!gotStart) {
									startX = Float.parseFloat(split[3]);
									startY = Float.parseFloat(split[4]);
									outLog.append("\n");
								} else {
									outLog.append(
										Math.round(Convert.mps_to_mph(Float.parseFloat(split[2])) * 100f) / 100f)
										.append("mph ");
									outLog.append(
										Math.round(Convert.mps_to_kmph(Float.parseFloat(split[2])) * 100f) / 100f)
										.append("kph ");
									float curX = Float.parseFloat(split[3]);
									float curY = Float.parseFloat(split[4]);
									// Arguments are given Y first, so field 4 is used as latitude
									// and field 3 as longitude in between.
									double dist = between(startY, startX, curY, curX);
									outLog.append(Convert.metres_to_miles((float)dist)).append(" miles\n");
								}
							}
						}
					}
				}
				}
			} catch (Exception ex) {
				Log.e(C.TAG, "Error in wtieAuditLog", ex);
			}
			return outLog.toString();
	}

	/**
	 * Formats the wall-clock times in the audit log as hours, minutes and seconds, using the
	 * calendar's default time zone.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

	private static double radius = 6371000; // meters
	/**
	 * Haversine great-circle distance in metres between two points given as latitude and longitude
	 * in degrees, with the latitude first in each pair. For example, a difference of 0.001 degrees
	 * of latitude gives about 111.2 m.
	 */
	public double between(float sX, float sY, float eX, float eY) {
		double lat1 = sX, lat2 = eX;
		double lon1 = sY, lon2 = eY; 

		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1); 
		double a = 
			Math.sin(dLat/2) * Math.sin(dLat/2) +
			Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
			Math.sin(dLon/2) * Math.sin(dLon/2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		return radius * c;
	}

	/**
	 * Produces a nine-character flag string in a fixed order, with '-' for each condition that is
	 * not fully set. A state holding only PRESTAGED and GREENLIGHT gives "P----G---".
	 */
	private String parseState(int state) {
		StringBuilder stateStr = new StringBuilder();
		if (hasState(state, Conditions.PRESTAGED)) stateStr.append("P");
		else stateStr.append("-");
		if (hasState(state, Conditions.AMBIENTG)) stateStr.append("A");
		else stateStr.append("-");
		if (hasState(state, Conditions.ZERO_SPEED)) stateStr.append("Z");
		else stateStr.append("-");
		if (hasState(state, Conditions.MIN_SATELITE_ACCURACY)) stateStr.append("S");
		else stateStr.append("-");
		if (hasState(state, Conditions.STABLE_START_LOCATION)) stateStr.append("L");
		else stateStr.append("-");
		if (hasState(state, Conditions.GREENLIGHT)) stateStr.append("G");
		else stateStr.append("-");
		if (hasState(state, Conditions.LAUNCHED)) stateStr.append("!");
		else stateStr.append("-");
		if (hasState(state, Conditions.SPRINT_COMPLETE)) stateStr.append("C");
		else stateStr.append("-");
		if (hasState(state, Conditions.ERROR)) stateStr.append("E");
		else stateStr.append("-");
		return stateStr.toString();
	}

	private boolean hasState(int state, Conditions condition) {
		// True only when every bit of the condition's value is present in the state. A condition
		// whose value is zero therefore always matches.
		return (condition.val() & state) == condition.val() ;
	}
	
	/**
	 * Each legacy value is removed from its old file and then written under its new key in the
	 * default preferences. Every move has its own try block, so one failure does not stop the
	 * others. Car lists are cut down to their longest entry by getSaneCar on the way.
	 */
	private void migrateOldPreferences() {
		try {
			SharedPreferences gPrefs = this.getSharedPreferences("C", Context.MODE_PRIVATE);
			if(gPrefs.contains("unit")) {
				int unit = gPrefs.getInt("unit",0);
				SharedPreferences.Editor editor = gPrefs.edit();
				editor.remove("unit");
				editor.commit();
				setDefaultUnits(unit);
			}
		} catch (Exception ex) {
			Log.w(C.TAG, "Error migrating units due to " + ex.getMessage(), ex);
		}
		SharedPreferences srPrefs = this.getSharedPreferences("STREET_RACE",
				Context.MODE_PRIVATE);
		try {
			if (srPrefs.contains("SENSE")) {
				int sensitivity = srPrefs.getInt("SENSE", 25);
				SharedPreferences.Editor edit = srPrefs.edit();
				edit.remove("SENSE");
				edit.commit();
				SharedPreferences dPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				edit = dPrefs.edit();
				edit.putInt(C.PREF_SENSITIVITY, sensitivity);
				edit.commit();
			}
		} catch (Exception ex) {
			Log.w(C.TAG, "Error migrating sensitivity due to " + ex.getMessage(),
					ex);
		}

		try {
			if (srPrefs.contains("name")) {
				String name = srPrefs.getString("name", null);
				SharedPreferences.Editor edit = srPrefs.edit();
				edit.remove("name");
				edit.commit();
				SharedPreferences dPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				edit = dPrefs.edit();
				edit.putString(C.PREF_NAME, name);
				edit.commit();
			}
		} catch (Exception ex) {
			Log.w(C.TAG, "Error migrating sensitivity due to " + ex.getMessage(),
					ex);
		}
		
		try {
			if (srPrefs.contains("CAR")) {
				String cars = srPrefs.getString("CAR", null);
				SharedPreferences.Editor edit = srPrefs.edit();
				edit.remove("CAR");
				edit.commit();
				SharedPreferences dPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				edit = dPrefs.edit();
				edit.putString(C.PREF_CAR, getSaneCar(cars));
				edit.commit();
			}
		} catch (Exception ex) {
			Log.w(C.TAG, "Error migrating sensitivity due to " + ex.getMessage(),
					ex);
		}
		
		
		try {
			SharedPreferences selriRioSettings = getSharedPreferences("SELRIRIO", Context.MODE_WORLD_WRITEABLE);
			if(selriRioSettings.contains("selririoID")) {
				String id = selriRioSettings.getString("selririoID", null);
				SharedPreferences.Editor selririoEditor =  selriRioSettings.edit();
				selririoEditor.remove("selririoID");
				selririoEditor.commit();
				 
				SharedPreferences newPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				selririoEditor = newPrefs.edit();
				selririoEditor.putString(C.PREF_AUTORADID, id);
				selririoEditor.commit();
			}
		} catch(Exception ex) {
			Log.w(C.TAG, "Error migrating autoradid due to " + ex.getMessage(),
					ex);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(C.TAG, "Activity Result request=" + requestCode + " result="
				+ resultCode);
		// Only the settings screen launched with request code 1 and closed with RESULT_OK triggers
		// updates. The profile is pushed only when the name is longer than one character, and the
		// network call runs off the main thread.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				if (profilePrefsHaveChanged) {
					profilePrefsHaveChanged = false;

					String name = getPreference(C.PREF_NAME);
					if (name != null && name.length() > 1) {
						new Thread(new Runnable() {
							public void run() {
								updateProfile();
							}
						}).start();
					}
				}

				// A unit change rebuilds the speedometer. The flag is not cleared here, so every
				// later OK return from settings rebuilds it again.
				if (gaugePrefsHaveChanged) {
					loadGauges();
				}
			}
		}

	}

	/**
	 * Posts the profile and interprets the reply by its prefix. "DONATED" stores the code
	 * "DONATION", ends ads, and, when no car preference exists, takes cars from index 8. "FAIL"
	 * toasts the text after its first 5 characters. Any other reply is read as a 5-character
	 * profile id followed by cars from index 6; for example, "ABCDE civic" stores "ABCDE" and
	 * "civic".
	 */
	private void updateProfile() {
		Log.d(C.TAG, "Updating Profile");
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.speedapp.example/app/profileserver";
		try {
			HttpPost httppost = new HttpPost(uri);
			httppost.setHeader("User-Agent", C.USER_AGENT);
			Log.d(C.TAG, "executing request " + httppost.getURI());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("action", "profile"));
			nameValuePairs.add(new BasicNameValuePair("name", Uri
					.encode(getPreference(C.PREF_NAME))));
			// The profile id is sent in upper case. When no id is stored yet, it is sent as an
			// empty string.
			nameValuePairs.add(new BasicNameValuePair("aid", getPreference(C.PREF_AUTORADID).toUpperCase()));
			nameValuePairs
					.add(new BasicNameValuePair("app", "STREET_RACE"));
			if (C.PAID)
				nameValuePairs.add(new BasicNameValuePair("paid", "true"));
			nameValuePairs.add(new BasicNameValuePair("cars", Uri
					.encode(getPreference(C.PREF_CAR))));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.d(C.TAG, "ProfileServer Query: " + responseBody);
			if (responseBody.startsWith("DONATED")) {
				SharedPreferences.Editor selririoEditor = settings.edit();
				selririoEditor.putString("code", "DONATION");
				if(showAd) {
					showToastFromUnsafeThread("Your donation record was found, Thank You! Adverts will disabled.");
					this.showAd = false;
					// views may only be changed on the UI thread
					handler.post(new Runnable() {
						public void run() {
							hideAds();
						}
					});
				}
				// Car entries from the server are taken only when the user has no car preference
				// stored, so local entries are never overwritten.
				if (responseBody.length() > 8 && !settings.contains(C.PREF_CAR)) {
					String cars = responseBody.substring(8);
					selririoEditor.putString(C.PREF_CAR, cars);
				}
				selririoEditor.commit();
			} else if (responseBody.startsWith("FAIL")) {
				String msg = responseBody.substring(5);
				showToastFromUnsafeThread(msg);
			} else {
				SharedPreferences.Editor selririoEditor = settings.edit();
				String autoradid = responseBody.substring(0, 5);
				selririoEditor.putString(C.PREF_AUTORADID, autoradid);
				if (!settings.contains(C.PREF_CAR) && responseBody.length() > 5) {
					String cars = responseBody.substring(6);
					selririoEditor.putString(C.PREF_CAR, cars);
				}
				selririoEditor.commit();
				showToastFromUnsafeThread("Profile " + autoradid + " saved");
			}
		} catch (Exception ex) {
			Log.e(C.TAG, "Upload exception " + ex.getLocalizedMessage(), ex);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * A fire-and-forget GET carrying the stored profile id, or "anon" when there is none. The
	 * response is only logged, and failures are logged and otherwise ignored.
	 */
	Runnable hello = new Runnable() {
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();
			try {
		        String aid = getPreference(C.PREF_AUTORADID, "anon");
		        String uri = "http://www.speedapp.example/app/topspeed?action=hello&aid=" + aid;
		        HttpGet httpget = new HttpGet(uri);
		    	httpget.setHeader("User-Agent", C.USER_AGENT);
		    	Log.d(C.TAG, "executing request " + httpget.getURI());
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httpget, responseHandler);
				Log.d(C.TAG, "Upload: " + responseBody);
			} catch (Exception ex) {
				Log.e(C.TAG, "Hello exception " + ex.getLocalizedMessage(), ex);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	};
}
