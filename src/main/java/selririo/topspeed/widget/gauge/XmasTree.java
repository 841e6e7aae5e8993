/*
 * Runs a drag-strip style start light and times runs over a quarter mile, an eighth mile, 0-100
 * km/h or 0-60 mph, using GPS location, accuracy and g-force samples. unpassivate builds the three
 * light images and the status panel, resets the run, and marks it STARTED and then PRESTAGED.
 * onData sends each sample to the location, accuracy or g-force handler. A good accuracy reading
 * stages the run, and a stationary location fix captures the start point and starts a ten-second
 * XmasTimer countdown that ends by setting GREENLIGHT. A launch, found either by movement or by a
 * g-force jump past the ambient baseline, is checked by launch; later location samples decide
 * completion and pass results to the display, with progress kept as bit flags in currentState and
 * each step appended to auditLog.
 */
package selririo.topspeed.widget.gauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import selririo.topspeed.C;
import selririo.topspeed.R;
import selririo.topspeed.TopSpeedDisplay;
import selririo.topspeed.sensor.DataType;
import selririo.topspeed.util.Convert;
import selririo.topspeed.util.Distance;
import selririo.topspeed.widget.AbsoluteLayout;
import selririo.topspeed.widget.gauge.state.Conditions;

import java.util.HashMap;

/**
 * Holds all run state in its own fields, so one instance drives one run at a time; passivate and
 * unpassivate tear down and rebuild the visible parts, and destroy ends its use.
 */
public class XmasTree extends AbstractGauge
{
	/**
	 * Builds only the container layout and the sound pool; the lights and status panel are made
	 * later by unpassivate. sprint_type must be one of the SPRINT_ constants, and only the two
	 * distance types set SPRINT_DISTANCE, which stays 0 for the speed types.
	 */
	public XmasTree(TopSpeedDisplay ctx, GaugeSettings gaugeSettings, int sprint_type)
	{
		super(ctx);
		
		this.ctx = ctx;
		
		SCALE = ctx.SCALE;
		
		this.sprint_type = sprint_type;
		
		// Save reference to the gauge settings:
		this.gaugeSettings = gaugeSettings;
		
		// Get the gauge type from the settings:
		gaugeType = gaugeSettings.getGaugeType();

		details =            gaugeType.getGaugeDetails();
		dataTypes =          details.getDataTypes();
		TAG                = gaugeType.name();
		
		if(this.sprint_type == SPRINT_QUARTERMILE)
			SPRINT_DISTANCE = this.QUARTERMILE_METRES;
		else if(this.sprint_type == SPRINT_EIGHTHMILE)
			SPRINT_DISTANCE = this.EIGHTHMILE_METRES;
		
		SPEED_60MPH = 60;
		SPEED_100KPH = 100;
		
		setPadding(0,0,0,0);
        
		layout = new RelativeLayout(ctx);
		
		layout.setPadding(0,0,0,0);
		
		this.addView(layout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);

		initSounds();
		
		setTag(gaugeSettings);
		
		// Starts inactive: unpassivate builds the lights only while this flag is set, and onData
		// ignores every sample while it is true.
		passivated= true;
		
		SharedPreferences gPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The stored preference is an int in tenths, so the float division gives m/s²: a stored 25
		// becomes 2.5. Without the preference the sensitivity field keeps its 2.5 default and only
		// the label is set.
		if(gPrefs.contains(C.PREF_SENSITIVITY)){
			sensitivity = gPrefs.getInt(C.PREF_SENSITIVITY, 25);
			sensitivity = sensitivity/10;
			sensitivityStatus = "Launch Sensitivity: "+sensitivity+" m/s\u00B2";
		}
		else{
			// Same default as the sensitivity field.
			sensitivityStatus = "Launch Sensitivity: "+2.5f+" m/s\u00B2";
		}
	}
	
	@Override
	public void passivate()
	{
		// Guarded so a second call does nothing; cancelling the timer stops further ticks from
		// reaching the light images, which are dropped below.
		if(!passivated){
			passivated=true;
			Log.d(TAG, "passivate " + getSettings().getGaugeType());
			
			if(timer != null)
				timer.cancel();
		
			// Each light is removed, its drawable cleared and its field nulled, so initImageViews
			// can create fresh ones; the status views are kept and reused.
			if(lightBtmImg != null){
				layout.removeView(lightBtmImg);
				lightBtmImg.setImageDrawable(null);
				lightBtmImg = null;
			}           
			if(lightMidImg != null){
				layout.removeView(lightMidImg);
				lightMidImg.setImageDrawable(null);
				lightMidImg = null;
			}           
			if(lightTopImg != null){
				layout.removeView(lightTopImg);
				lightTopImg.setImageDrawable(null);
				lightTopImg = null;
			}
			// the next unpassivate adds it again
			layout.removeView(statusLayout);
		}
	}
	
	@Override
	public void unpassivate()
	{
		Log.d(TAG, "unpassivate " + getSettings().getGaugeType());
		// Runs only from the passivated state, so repeated calls don't stack extra light images in
		// the layout.
		if(passivated){
			initImageViews();
						
			applySettings();
			
			// statusLayout is placed against the light ids set in initImageViews, so the lights
			// must exist first: above the top light in portrait, to the right of the middle light
			// otherwise.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT
			);
			if(this.ctx.MODE==C.MODE_PORTRAIT)
				p.addRule(RelativeLayout.ABOVE, lightTopImg.getId());
			else
				p.addRule(RelativeLayout.RIGHT_OF, lightMidImg.getId());
				
			p.setMargins(0, 0, 0, 0);
			layout.addView(statusLayout, p);
			
			// reset clears currentState to 0, so it must come before STARTED is set below, or it
			// would wipe that flag.
			reset();
			
			passivated=false;
			
			Log.d(TAG, "unpassivated " + getSettings().getGaugeType());
			
			if(sprint_type == SPRINT_QUARTERMILE || sprint_type == SPRINT_EIGHTHMILE){
				ctx.showToast("Time starts ON Green light");
			}
			else{
				ctx.showToast("Time starts when you launch AFTER Green light");
			}
			
			// STARTED lets location and g-force samples through; PRESTAGED is set in the posted
			// runnable together with a fresh screenLoadTime, from which the g-force launch check
			// measures its 1500 ms delay.
			setState(Conditions.STARTED);	
			
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					screenLoadTime = System.currentTimeMillis();
					setState(Conditions.PRESTAGED);	
				}
			});
		}
	}
	
	/**
	 * Ends the gauge by cancelling the countdown, releasing the sound pool and dropping
	 * references, so nothing that plays sound or uses ctx may be called afterwards.
	 */
	@Override
	public void destroy()
	{
		if(timer != null){
			timer.cancel();
		}
		soundPool.release();
		ctx = null;
		gaugeType = null;
		dataTypes = null;
		gaugeSettings = null;
		details = null;
	}
	
	/**
	 * Has no settings to apply, though unpassivate still calls it.
	 */
	@Override
	public void applySettings() 
	{
		
	}
	
	@Override
	public String getToastString()
	{
		return null;
	}
	
	/**
	 * Status panel views, created once by initImageViews while status is null and kept across
	 * passivate so later unpassivate calls reuse them.
	 */
	TextView status;
	/**
	 * Label text for the sensitivity row; the constructor fills it before initImageViews reads it.
	 */
	String sensitivityStatus = "";
	TextView statusAccuracy;
	TextView statusLocation;
	TextView statusDebug;
	TextView statusSensitivity;
	
	ImageView statusImg;
	ImageView statusAccuracyImg;
	ImageView statusLocationImg;
	ImageView statusDebugImg;
	ImageView statusSensitivityImg;
	ImageView satelliteStatusImg;
	TextView statusAmbientG;
	ImageView statusAmbientGImg;
	SeekBar sensitivityBar;
	
	RelativeLayout statusLayout;
	TextView satelliteStatus;
	

	RelativeLayout layout;
	
	/**
	 * Recreated on each unpassivate and lit by XmasTimer; null while passivated.
	 */
	ImageView lightBtmImg, lightMidImg, lightTopImg;
	private final double QUARTERMILE_METRES = 402.336; // Lat/Long Lib works in metres
	private final double EIGHTHMILE_METRES = 201.168; // Lat/Long Lib works in metres
	/**
	 * Run types passed to the constructor; quarter and eighth mile finish on distance, the other
	 * two on speed.
	 */
	public static final int SPRINT_QUARTERMILE = 0;
	public static final int SPRINT_0TO100_KPH = 1;
	public static final int SPRINT_0TO60_MPH = 2;
	public static final int SPRINT_EIGHTHMILE = 3;
	
	float SCALE = 1f;
	float sensitivity = 2.5f;
	
	/**
	 * Largest accuracy reading, in metres as the status text shows, that still counts as a fix and
	 * stages the run; readings above it but no more than 48 keep an existing fix.
	 */
	int MINIMUM_ACCURACY = 18;
	boolean errMsg=false, gotGPSFix=false;
	/**
	 * Baseline readings captured before the green light; a launch is a jump of more than
	 * sensitivity away from them.
	 */
	float ambientG =0.0f, ambientLatG = 0.0f;
	
	/**
	 * Bit set of Conditions values, changed only through setState and removeState; 0 means no
	 * condition.
	 */
	int currentState=0;

	
	/**
	 * Each log line starts with the currentState value and a timestamp, followed by sample data or
	 * a tagged event.
	 */
	public String getAuditLog(){
    	return auditLog.toString();
    }
	
	StringBuilder auditLog = new StringBuilder();
	int treeW, treeH;
	/**
	 * In the speed sprints this holds a raw timestamp while SPRINT_PRE_COMPLETE is pending, then
	 * the elapsed time from greenLightTime once the run completes.
	 */
	long finishTime;
	float accuracy, finishSpeed;
	/**
	 * Milliseconds from green light to launch, set only for the quarter mile and 0 for the other
	 * types.
	 */
	long reactionTime;
	private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Keys into soundPoolMap for playSound.
	 */
	public static final int SOUND_BEEP = 1;
	public static final int SOUND_BEEP_STOP = 2;
	public static final int SOUND_BEEP_GO = 3;
	
	/**
	 * Until reset runs, greenLightTime sits far in the future; reset sets it to 0 and gogogo sets
	 * it to the expected green time.
	 */
	long timerStart = System.currentTimeMillis();
	long greenLightTime = timerStart + 9999999;
	
	boolean passivated;
	/**
	 * Last sample below the target speed and its timestamp in the speed sprints, used as the lower
	 * point of the interpolation.
	 */
	float prevSpeed;
	long prevSpeedTime;
	
	/**
	 * Start fix in scaled integer coordinates, null until the stationary staging fix; distances
	 * are measured from it.
	 */
	Point startPoint;
	
	XmasTimer timer;
	long screenLoadTime ;
	
	int sprint_type;
	

	/**
	 * Countdown flags that make each light change in onTick happen once; golight also freezes the
	 * ambient g baselines.
	 */
	boolean stage = false, stage1=false, stage2=false, stage3=false, golight=false;
	
	String TAG;
	
	/**
	 * Finish distance in metres for the distance sprints; it stays 0 for the speed sprints, which
	 * don't read it.
	 */
	private double SPRINT_DISTANCE;
	private int SPEED_60MPH;
	private int SPEED_100KPH;
	
	/**
	 * Returns every run field to its start value so a new run begins clean; greenLightTime 0 keeps
	 * the distance and speed checks in onLocationData off until gogogo sets it. The audit log is
	 * emptied in place rather than replaced.
	 */
	private void reset() {
		greenLightTime = 0;
		stage = false;
		stage1=false; stage2=false; stage3=false; golight=false;
		errMsg=false; gotGPSFix=false;
		accuracy = -1f;
		finishTime = 0;
		currentState = 0;
		reactionTime=0;
		finishSpeed = 0f;
		prevSpeed =0;
		prevSpeedTime = 0;
		ambientG =0.0f;
		ambientLatG = 0.0f;
		startPoint = null;
		screenLoadTime = System.currentTimeMillis();
		
		
		if(auditLog == null)
			auditLog = new StringBuilder();
		if(auditLog.length() > 0)
			auditLog.delete(0,auditLog.length());
	}
	/**
	 * Adds the flag's bits only when they are not all present already, so setting a flag twice
	 * leaves currentState unchanged: starting from 0 with a flag worth 4, two calls give 4, not 8.
	 */
	public void setState(Conditions state){
		if((currentState & state.val()) != state.val()){
			currentState += state.val();
		}
	}
	/**
	 * Subtracts only when all the flag's bits are present, so removing an absent flag changes
	 * nothing.
	 */
	public void removeState(Conditions state){
		if((currentState & state.val()) == state.val()){
			currentState -= state.val();
		}
	}
	public boolean hasState(Conditions state){
		return (currentState & state.val()) == state.val();
	}
	/**
	 * With a combined mask every bit must be set: hasState(A|B) needs both A and B.
	 */
	public boolean hasState(int state){
		return (currentState & state) == state;
	}
	/**
	 * True when at least one bit of the mask is set, unlike hasState, which needs them all.
	 */
	public boolean hasAnyOfState(int state){
		return (currentState & state) > 0;
	}
	public boolean notInState(Conditions state){
		return (currentState & state.val()) != state.val();
	}
	/**
	 * Negation of hasState; for a combined mask it is true when any one of its bits is missing.
	 */
	public boolean notInState(int state){
		return (currentState & state) != state;
	}
	/**
	 * Creates the three light images in their dim state, stacked bottom, middle and top, with
	 * fixed ids that the layout rules and unpassivate refer to, and builds the status panel only
	 * on the first call. Each panel row pairs an 18-pixel icon with a label aligned to the icon's
	 * bottom and right, and each row sits BELOW the previous icon, so inserting a row means
	 * rewiring the next row's BELOW rule.
	 */
	private void initImageViews() {
		
		lightTopImg = new ImageView(ctx);
		lightTopImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_top_dim));
		lightTopImg.setId(11000);
		lightTopImg.setPadding(0,0,0,0);
		lightMidImg = new ImageView(ctx);
		lightMidImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_mid_dim));
		lightMidImg.setId(11001);
		lightMidImg.setPadding(0,0,0,0);
		lightBtmImg = new ImageView(ctx);
		lightBtmImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_btm_dim));
		lightBtmImg.setId(11002);
		lightBtmImg.setPadding(0,0,0,0);
		
		layout.setPadding(0,0,0,0);
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// The bottom light anchors to the parent bottom and the others stack ABOVE it by id, so
		// the ids must be set before these rules are built.
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.setMargins(0, 0, 0, 0);
		layout.addView(lightBtmImg,p);
		
		
		p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
		);
		p.addRule(RelativeLayout.ABOVE, lightBtmImg.getId());
		p.setMargins(0, 0, 0, 0);
		layout.addView(lightMidImg,p);
		
		p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
		);
		p.addRule(RelativeLayout.ABOVE, lightMidImg.getId());
		p.setMargins(0, 0, 0, 0);
		layout.addView(lightTopImg,p);
		
		
		
		
		// status doubles as the marker that the panel exists; passivate keeps these views, so
		// later calls skip this block.
		if(status == null)
		{

			this.statusLayout = new RelativeLayout(ctx);
			
			statusImg = new ImageView(ctx);
			statusImg.setId(9999);
			statusImg.setImageResource(R.drawable.greytick);
			int ts = 18;
			p = new RelativeLayout.LayoutParams(ts,ts);
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			statusLayout.addView(statusImg, p);
			
			status = new TextView(ctx);
			status.setId(10000);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,statusImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,statusImg.getId());
			statusLayout.addView(status, p);
			
			satelliteStatusImg = new ImageView(ctx);
			satelliteStatusImg.setId(10006);
			satelliteStatusImg.setImageResource(R.drawable.greytick);
			p = new RelativeLayout.LayoutParams(ts,ts);
			p.addRule(RelativeLayout.BELOW, statusImg.getId());
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			statusLayout.addView(satelliteStatusImg, p);
			
			satelliteStatus = new TextView(ctx);
			satelliteStatus.setText("Satellite count 0");
			satelliteStatus.setTextSize(10f);
			satelliteStatus.setTextColor(Color.WHITE);
			satelliteStatus.setId(10007);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,satelliteStatusImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,satelliteStatusImg.getId());
			statusLayout.addView(satelliteStatus, p);
			
			statusAccuracyImg = new ImageView(ctx);
			statusAccuracyImg.setId(10002);
			statusAccuracyImg.setImageResource(R.drawable.greytick);
			p = new RelativeLayout.LayoutParams(ts, ts);
			p.addRule(RelativeLayout.BELOW, satelliteStatusImg.getId());
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			statusLayout.addView(statusAccuracyImg, p);
		
			statusAccuracy = new TextView(ctx);
			statusAccuracy.setTextColor(Color.WHITE);
			statusAccuracy.setText("GPS Accuracy");
			statusAccuracy.setTextSize(10f);
			statusAccuracy.setId(10001);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,statusAccuracyImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,statusAccuracyImg.getId());
			statusLayout.addView(statusAccuracy, p);
			
			statusLocationImg = new ImageView(ctx);
			statusLocationImg.setId(10003);
			statusLocationImg.setImageResource(R.drawable.greytick);
			p = new RelativeLayout.LayoutParams(ts,ts);
			p.addRule(RelativeLayout.BELOW, statusAccuracyImg.getId());
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			statusLayout.addView(statusLocationImg, p);
			
			statusLocation = new TextView(ctx);
			statusLocation.setText("Waiting for start position co-ordinates");
			statusLocation.setTextSize(10f);
			statusLocation.setTextColor(Color.WHITE);
			statusLocation.setId(10004);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,statusLocationImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,statusLocationImg.getId());
			statusLayout.addView(statusLocation, p);
			
			statusSensitivityImg = new ImageView(ctx);
			statusSensitivityImg.setId(10010);
			statusSensitivityImg.setImageResource(android.R.drawable.ic_menu_info_details);
			p = new RelativeLayout.LayoutParams(ts,ts);
			p.addRule(RelativeLayout.BELOW, statusLocationImg.getId());
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			statusLayout.addView(statusSensitivityImg, p);
			
			statusSensitivity = new TextView(ctx);
			statusSensitivity.setTextColor(Color.WHITE);
			statusSensitivity.setText(sensitivityStatus);
			statusSensitivity.setTextSize(10f);
			statusSensitivity.setId(10011);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,statusSensitivityImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,statusSensitivityImg.getId());
			statusLayout.addView(statusSensitivity, p);
			
			statusDebugImg = new ImageView(ctx);
			statusDebugImg.setId(10008);
			statusDebugImg.setImageResource(android.R.drawable.ic_menu_info_details);
			p = new RelativeLayout.LayoutParams(ts, ts);
			p.addRule(RelativeLayout.BELOW, statusSensitivityImg.getId());
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			statusLayout.addView(statusDebugImg, p);
			
			statusDebug = new TextView(ctx);
			statusDebug.setTextColor(Color.GREEN);
			statusDebug.setText("");
			statusDebug.setTextSize(10f);
			statusDebug.setId(10009);
			p = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_BOTTOM,statusDebugImg.getId());
			p.addRule(RelativeLayout.RIGHT_OF,statusDebugImg.getId());
			statusLayout.addView(statusDebug, p);
			
			status.setText("Waiting for GPS");
			status.setTextSize(10f);
			status.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Checks a launch at the GPS clock time minus adjustTime, the milliseconds the car was already
	 * moving before it was detected. LAUNCHED is set before the checks, so a failed launch can't
	 * be retried within the same run. An early launch is reported first, then a missing start fix,
	 * then a missing green light.
	 */
	private void launch(long adjustTime)
	{
		if(hasState(Conditions.LAUNCHED)){
			return;
		}

		long launchTime = ctx.gps.currentTimeMillis() - adjustTime;
		setState(Conditions.LAUNCHED);
		
		// During the countdown greenLightTime holds the expected time set by gogogo, so a launch
		// before the green lands here.
		if(launchTime < greenLightTime){
			Log.d(C.TAG, "Launch too early");
			if(notInState(Conditions.SPRINT_COMPLETE))
				stop("Cancelled - Launched before green light!");
			return;
		}
		else if(notInState(Conditions.STABLE_START_LOCATION)){
			stop("Cancelled - Did not get fix on start location!");
			return;
		}
		else if(notInState(Conditions.GREENLIGHT)){
			stop("Cancelled - Did not get green light!");
			return;
		}
		else{
			Log.d(C.TAG, "Launch Success");
			
			// Example: green at 20000 and launch at 20080 gives 80 ms, rated Good; the bands are
			// below 25, 100, 300 and 500 ms.
			if(sprint_type == SPRINT_QUARTERMILE){
				reactionTime = launchTime-greenLightTime;
				String rating ;
				
				if(reactionTime < 25){
					rating = "Excellent";
				}
				else if(reactionTime < 100){
					rating = "Good";
				}
				else if(reactionTime < 300){
					rating = "OK";
				}
				else if(reactionTime < 500){
					rating = "Slow";
				}
				else{
					rating = "Terribad";
				}
				
				ctx.showToast("Reaction Time: "+reactionTime+"ms ("+rating+")");
			}
			else{
				// Every other type, eighth mile included, times from the launch itself:
				// greenLightTime moves to the current GPS time, not the adjusted launch time, and
				// reaction time is 0.
				reactionTime = 0;
				greenLightTime =  ctx.gps.currentTimeMillis();
			}
			
			ctx.hideTree();	
			ctx.startTimer(greenLightTime);
		}
	}
	/**
	 * Ends the run as failed by setting both SPRINT_COMPLETE and ERROR, which stop accuracy
	 * handling and countdown ticks, then logs, sounds and shows the reason. It writes to
	 * statusDebug, so it requires initImageViews to have run.
	 */
	private void stop(String reason) {
		Log.d(C.TAG, "Add stop light");
		
		statusDebug.setTextColor(Color.YELLOW);
		statusDebug.setText(reason);
		
		setState(Conditions.SPRINT_COMPLETE);
		setState(Conditions.ERROR);
		
		auditLog.append(currentState).append(",").append(ctx.gps.currentTimeMillis()).append(",").append(":STOP ").append(reason).append("\n");
		
		playSound(SOUND_BEEP_STOP);
		
		ctx.showToast(reason);
	}
	/**
	 * 
	 * @param drawable
	 * @param x is percent of tree.getMeasuredWidth()
	 * @param y is percent of tree.getMeasuredHeight()
	 * @return the added light image
	 */
	public ImageView showLight(int drawable, float x, float y)
	{
		ImageView img = new ImageView(ctx);
		img.setImageDrawable(ctx.getResources().getDrawable(drawable));
		// x and y are fractions of treeW and treeH, not percents: with treeW 200 and x 0.5 the
		// image sits at 100 px.
		AbsoluteLayout.LayoutParams imgLayoutParams = new AbsoluteLayout.LayoutParams( 
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (treeW*x),
				(int) (treeH*y));
		layout.addView(img, imgLayoutParams);
		return img;
	}
	
	/**
	 * Sets greenLightTime to the expected green time ten seconds ahead on the GPS clock, so any
	 * launch before then counts as early; XmasTimer.onFinish later replaces it with the actual
	 * time, and the ticks arrive every second.
	 */
	private void gogogo() 
	{
		Log.d(C.TAG, "Start countdown");
		greenLightTime = ctx.gps.currentTimeMillis()+10000;
		statusDebug.setTextColor(Color.GREEN);
		statusDebug.setText("Countdown started");
		timer = new XmasTimer(10000, 1000);
		timer.start();
		
	}

	@Override
	public void onData(DataType type, long timestamp, float... data)
	{
		// data[0] is read before the switch, so every sample must carry at least one value; data
		// types not listed are ignored.
		if(!passivated){
			float d = data[0];
			
			switch(type){
				case LOCATION:
					onLocationData(timestamp,data);
					break;
				case SATELLITE_COUNT:
					satelliteStatus.setText("Satellite count "+(int)d);
					// More than 6 satellites shows the green tick; this count feeds no Conditions
					// flag.
					if(d>6){
						satelliteStatusImg.setImageResource(R.drawable.greentick);
					}
					else{
						satelliteStatusImg.setImageResource(R.drawable.greytick);
					}
					break;
				case SATELLITE_ACCURACY:
					onAccuracyData(timestamp,data);
					break;
				case GFORCES:
					onGForcesData(timestamp,data);
					break;
			}
		}
	}
	
	private void onLocationData(long timestamp,float... data)
	{
		
		// This logic will handle a drag from a 0mph start, but NOT a rolling start.
		
		if(notInState(Conditions.STARTED)){
			return;
		}
		
		// data[0] and data[1] are scaled by a million into the Point, data[2] is reported as the
		// accuracy in metres and data[3] as the speed in m/s.
		int longE6 = (int)(data[0]* 1E6);
		int latE6 = (int)(data[1]* 1E6);
		
		Point currentPoint = new Point(longE6,latE6);
		
		// startPoint is null until the staging fix; every use of dist below also requires
		// STABLE_START_LOCATION.
		double dist = Distance.between(startPoint, currentPoint);
		
		// The first zero-speed sample only sets ZERO_SPEED and returns, and staging happens on a
		// later stationary sample, so a start needs at least two stopped readings.
		if(data[3]<=0){
			if(this.notInState(Conditions.ZERO_SPEED)){
				this.setState(Conditions.ZERO_SPEED);
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(":ZERO SPEED ").append("\n");
				return;
			}
		}
		else{
			this.removeState(Conditions.ZERO_SPEED);
			// Movement after the start fix counts as a launch, backdated by the time needed to
			// cover dist at this speed: 3 m at 6 m/s gives 500 ms.
			if(hasState(Conditions.STABLE_START_LOCATION) && notInState(Conditions.LAUNCHED)){
				
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(":LAUNCH ON MOVE ").append(data[3]).append("\n");
				
				// metres / (m/s) gives seconds; launch() expects milliseconds
				long timeElapsedSinceRealStart = (long) (( 1000 * dist / data[3] ));
				
				launch(timeElapsedSinceRealStart);
			}
			else if(notInState(Conditions.LAUNCHED)){
				// Moving with no start fix yet, so the run waits until the car stops.
				statusDebug.setTextColor(Color.YELLOW);
				statusDebug.setText("GPS reporting speed as "+data[3]+"m/s. Need to come to stop.");
				
				return;
			}
		}
		
		// Needs both STAGED and MIN_SATELITE_ACCURACY; losing the accuracy flag after launch falls
		// through to the error branch at the end.
		if(hasState(Conditions.STAGED.val() | Conditions.MIN_SATELITE_ACCURACY.val())){
			
			// Raw sample line of speed, data[0], data[1], data[2] and data[4], so location samples
			// must carry at least five values.
			if(notInState(Conditions.SPRINT_COMPLETE))
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(data[3]).append(",").append(data[0]).append(",").append(data[1]).append(",").append(data[2]).append(",").append(data[4]).append("\n");
			
			// Stationary with a good fix: take the start point and begin the countdown
			if(hasState(Conditions.ZERO_SPEED) && !hasState(Conditions.STABLE_START_LOCATION)){
				setState(Conditions.STABLE_START_LOCATION);
				statusLocationImg.setImageResource(R.drawable.greentick);
				
				startPoint = currentPoint;
				
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(":GOT START POINT ").append("\n");
					
				
				gogogo();
			}
				
			else if(sprint_type == SPRINT_QUARTERMILE || sprint_type == SPRINT_EIGHTHMILE)
			{
				// greenLightTime above 0 means gogogo has run.
				if(hasState(Conditions.STABLE_START_LOCATION) && greenLightTime>0 && notInState(Conditions.SPRINT_COMPLETE)){
				
					
					// The finish is the first sample past SPRINT_DISTANCE; the time is then
					// reduced by the time needed to cover the overshoot at the final speed.
					if(dist > SPRINT_DISTANCE){
						
						setState(Conditions.SPRINT_COMPLETE);
					
						finishTime = timestamp;
						
						playSound(SOUND_BEEP);
						playSound(SOUND_BEEP);
						
						if(sprint_type == SPRINT_QUARTERMILE)
							ctx.showDistanceTravelled(0.25f,0);
						else
							ctx.showDistanceTravelled(0.125f,0);
						
						long streetRaceTime = finishTime-greenLightTime;
						
						
						float metresPastQuarter = (float) (dist - SPRINT_DISTANCE);
						
						auditLog.append(currentState).append(",").append(timestamp).append(",").append(":PROVISIONAL TIME ").append(streetRaceTime).append("\n");
						auditLog.append(currentState).append(",").append(timestamp).append(",").append(":METRES PAST END ").append(metresPastQuarter).append("\n");
						auditLog.append(currentState).append(",").append(timestamp).append(",").append(":FINAL SPEED ").append(data[3]).append("m/s\n");
						
						// Example: 15200 ms after green and 8 m past the line at 40 m/s removes
						// 200 ms, giving 15000 ms.
						streetRaceTime = streetRaceTime - (long)(1000f * metresPastQuarter / data[3]);
						
						auditLog.append(currentState).append(",").append(timestamp).append(",").append(":ADJUSTED TIME ").append(streetRaceTime).append("\n");
						
						float speed = Convert.mps_to_mph(data[3]);
						auditLog.append(currentState).append(",").append(streetRaceTime).append(",").append(dist).append(",").append(speed).append(",").append("DONE").append("\n");
						
						ctx.showStreetRaceDragResult((sprint_type == SPRINT_QUARTERMILE), reactionTime,streetRaceTime,speed,auditLog.toString(),accuracy);
	
					}
					else{
						// Not finished yet, so only the progress in miles is shown.
						ctx.showDistanceTravelled(Convert.metres_to_miles((float)dist),0);
					}
				}
			}
			else if(sprint_type == SPRINT_0TO100_KPH)
			{
				// A finish needs two samples in a row at or over the target: the first sets
				// SPRINT_PRE_COMPLETE and records its timestamp and speed, the second completes,
				// and a dip below the target clears the flag.
				if(hasState(Conditions.STABLE_START_LOCATION) && greenLightTime>0 && notInState(Conditions.SPRINT_COMPLETE)){
					
					float kph = Convert.mps_to_kmph(data[3]);
					if(kph  >= SPEED_100KPH){
						if(hasState(Conditions.SPRINT_PRE_COMPLETE)){
							setState(Conditions.SPRINT_COMPLETE);
							
							playSound(SOUND_BEEP);
							playSound(SOUND_BEEP);
							
							// finishTime becomes elapsed time from green; when the current sample
							// is strictly over the target, the first over-target point is then
							// pulled back toward the last under-target point.
							finishTime = finishTime-greenLightTime;
							if(kph  > SPEED_100KPH){
								prevSpeedTime = prevSpeedTime-greenLightTime;
								
								// Example: prevSpeed 96 at 5000 ms and finishSpeed 104 at 6000 ms
								// give (104-100)/(104-96) = 0.5 of the 1000 ms gap removed, so the
								// time is 5500 ms. prevSpeedTime is made relative to green first
								// so both ends share one base.
								auditLog.append(currentState).append(",").append(timestamp).append(",").append(":PROVISIONAL TIME ").append(finishTime).append("\n");

								// interpolate linearly back to the moment the target speed was crossed
								finishTime = (long) (finishTime-(((finishSpeed-SPEED_100KPH)/(finishSpeed-prevSpeed))*(finishTime-prevSpeedTime)));
								
								auditLog.append(currentState).append(",").append(timestamp).append(",").append(":ADJUSTED TIME ").append(finishTime).append("\n");
							}
							auditLog.append(currentState).append(",").append(finishTime).append(",").append("DONE").append("\n");
							
							ctx.show0to100Result(reactionTime,finishTime,auditLog.toString(),accuracy);
						}
						else{
							setState(Conditions.SPRINT_PRE_COMPLETE);
							finishTime = timestamp;
							finishSpeed = kph;
						}
					}
					else{
						removeState(Conditions.SPRINT_PRE_COMPLETE);
						prevSpeed = kph;
						prevSpeedTime = timestamp;
					}
				}
			}
			else if(sprint_type == SPRINT_0TO60_MPH)
			{
				if(hasState(Conditions.STABLE_START_LOCATION) && greenLightTime>0 && notInState(Conditions.SPRINT_COMPLETE)){
					
					float mph = Convert.mps_to_mph(data[3]);
					if(mph  >= SPEED_60MPH){
						if(hasState(Conditions.SPRINT_PRE_COMPLETE)){
							setState(Conditions.SPRINT_COMPLETE);
							
							
							playSound(SOUND_BEEP);
							playSound(SOUND_BEEP);
							
							// Uses the same two-sample rule and interpolation as the 0-100 km/h
							// branch, with mph and SPEED_60MPH.
							finishTime = finishTime-greenLightTime;
							
							if(mph  > SPEED_60MPH){
								prevSpeedTime = prevSpeedTime-greenLightTime;
								
								auditLog.append(currentState).append(",").append(timestamp).append(",").append(":PROVISIONAL TIME ").append(finishTime).append("\n");
								
								// interpolate linearly back to the moment the target speed was crossed
								finishTime = (long) (finishTime-(((finishSpeed-SPEED_60MPH)/(finishSpeed-prevSpeed))*(finishTime-prevSpeedTime)));
									
								auditLog.append(currentState).append(",").append(timestamp).append(",").append(":ADJUSTED TIME ").append(finishTime).append("\n");
								
							}
							
							auditLog.append(currentState).append(",").append(finishTime).append(",").append("DONE").append("\n");
							
							ctx.show0to60Result(reactionTime,finishTime,auditLog.toString(),accuracy);
						}
						else{
							setState(Conditions.SPRINT_PRE_COMPLETE);
							finishTime = timestamp;
							finishSpeed = mph;
						}
					}
					else{
						removeState(Conditions.SPRINT_PRE_COMPLETE);
						prevSpeed = mph;
						prevSpeedTime = timestamp;
					}
				}
			}
		
		}
		else if(hasState(Conditions.LAUNCHED) && notInState(Conditions.ERROR))
		{
			// ERROR is set before stop so later samples don't enter this branch again; stop
			// setting it a second time changes nothing.
			setState(Conditions.ERROR);
			auditLog.append(currentState).append(",").append(timestamp).append(",").append(":LOST SAT ACCURACY ").append("\n");
			stop("Satellite accuracy not good enuf for timed run ("+data[2]+"m)");
		}
	}
	
	private void onAccuracyData(long timestamp,float... data)
	{
		// A reading in (0, MINIMUM_ACCURACY] gives a fix and, once PRESTAGED, sets
		// MIN_SATELITE_ACCURACY and STAGED; a reading of 0 or below or over 48 drops the fix, and
		// readings between 18 and 48 keep the previous fix state.
		if(hasState(Conditions.SPRINT_COMPLETE) || hasState(Conditions.ERROR))
			return;
				
		float d = data[0];
		if(d > 0 && d <= MINIMUM_ACCURACY)
		{
			gotGPSFix = true;
		
			// STAGED stays set once reached; only MIN_SATELITE_ACCURACY is removed below when
			// accuracy gets worse than the minimum.
			if(hasState(Conditions.PRESTAGED)){
				setState(Conditions.MIN_SATELITE_ACCURACY);
				setState(Conditions.STAGED);

				if(d != accuracy){
					auditLog.append(currentState).append(",").append(timestamp).append(",").append(":SAT ACCURACY ").append(d).append("\n");
				}
			}
		}
		else if (d <= 0 || d > 48)
		{
			gotGPSFix = false;
		}
		
		// Labels and the accuracy icon refresh only when the reading changes; reset leaves
		// accuracy at -1, so any first reading other than -1 refreshes them.
		if(d != accuracy){
			
			// no accuracy known is no fix
			if(d <= 0)
				status.setText("Waiting for GPS Fix");
			else if(d <= 4)
				status.setText("GPS Fix (excellent)");
			else if(d <= 8)
				status.setText("GPS Fix (good)");
			else if(d <= 12)
				status.setText("GPS Fix (fair)");
			else if(d <= 16)
				status.setText("GPS Fix (marginal)");
			else if(d <= MINIMUM_ACCURACY)
				status.setText("GPS Fix (poor)");
			else{
				status.setText("Waiting for GPS Fix");
				statusImg.setImageResource(R.drawable.greytick);
				
				removeState(Conditions.MIN_SATELITE_ACCURACY);
			}
			
			statusAccuracy.setText("GPS Fix Accuracy: "+d+"m");
			
			if(d>0 && d <= MINIMUM_ACCURACY)
				statusAccuracyImg.setImageResource(R.drawable.greentick);
			else
				statusAccuracyImg.setImageResource(R.drawable.greytick);
		}
		
		if(gotGPSFix){
			statusImg.setImageResource(R.drawable.greentick);
		}
		else{
			statusImg.setImageResource(R.drawable.greytick);
		}
		
		// Kept for change detection on the next call and passed to the result screens.
		accuracy=d;
	}
	private void onGForcesData(long timestamp,float... data)
	{
		// Acts only between the start fix and the launch; data[0] is compared with ambientG and
		// data[1] with ambientLatG.
		if(notInState(Conditions.STARTED)){
			return;
		}
		
		if(hasState(Conditions.LAUNCHED)){
			return;
		}
		
		if(notInState(Conditions.STABLE_START_LOCATION)){
			return;
		}
		
		float dG = data[0];
		float dL = data[1];
		
		// G-Force launch
		if(hasState(Conditions.PRESTAGED.val() | Conditions.AMBIENTLATG.val() | Conditions.AMBIENTG.val())){
			
			// Check for lateral G	
			if(Math.abs(dL - ambientLatG) > sensitivity){
				
				// The 1500 ms gap from screenLoadTime ignores jolts just after the screen is
				// shown; a trigger during the countdown still calls launch, which cancels the run
				// as too early.
				if(hasState(Conditions.STAGED) && hasState(Conditions.STABLE_START_LOCATION) && notInState(Conditions.LAUNCHED) && timestamp - screenLoadTime > 1500)
				{
					Log.d(C.TAG, "xmastree launching onData: "+dL+" AmbientLatG:"+ambientLatG+" sensivity:"+sensitivity);
					
					auditLog.append(currentState).append(",").append(timestamp).append(",").append(":LAUNCH ON ACCL LateralG ").append(dL).append("\n");
					
					launch(0);
				}
			}
			else
			{
				if(Math.abs(dG - ambientG) > sensitivity)
				{
					// check if car is ready to launch
					if(hasState(Conditions.STAGED) && hasState(Conditions.STABLE_START_LOCATION) && notInState(Conditions.LAUNCHED) && timestamp - screenLoadTime > 1500)
					{
						Log.d(C.TAG, "xmastree launching onData: "+dG+" AmbientG:"+ambientG+" sensivity:"+sensitivity);	
						
						auditLog.append(currentState).append(",").append(timestamp).append(",").append(":LAUNCH ON ACCL ").append(dG).append("\n");
						
						launch(0);
					}
				}
			}
		}
		
		// Until the green light the baselines follow the readings and are re-captured whenever
		// they drift by more than 1; after golight they stay fixed. They update after the launch
		// check, so each sample is compared against the previous baseline.
		if(!golight)
		{
			if(notInState(Conditions.AMBIENTLATG) || Math.abs(dL - ambientLatG) > 1)
			{
				Log.d(C.TAG, "NotPreStaged - AmbientG onData: "+dL);
			
				ambientLatG = dL;
				setState(Conditions.AMBIENTLATG);
				
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(":GOT AMBIENT LateralG ").append(dL).append("\n");
				
			}	
		}
		
		if(!golight)
		{
			if(notInState(Conditions.AMBIENTG) || Math.abs(dG - ambientG) > 1)
			{
				Log.d(C.TAG, "NotPreStaged - AmbientG onData: "+dG);
			
				ambientG = dG;
				setState(Conditions.AMBIENTG);
				
				auditLog.append(currentState).append(",").append(timestamp).append(",").append(":GOT AMBIENT G ").append(dG).append("\n");
				
			}	
		}
		
	}

	

	
	protected void onGaugeMotionEvent(MotionEvent event)
	{
		// Touches on the gauge are passed on to the display.
		ctx.onGaugeMotionEvent(this, event);
	}
	
	/**
	 * Ten one-second ticks started by gogogo; as an inner class it changes the outer light images
	 * and flags directly.
	 */
	public class XmasTimer extends CountDownTimer 
	{

		public XmasTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() 
		{
	   	 // golight makes the green happen once and stops the baseline updates in onGForcesData.
	   	 // greenLightTime is reset to the actual GPS time, replacing gogogo's estimate, so
	   	 // reaction time is measured from the real green.
	   	 if(!golight)
			{
				Log.d(C.TAG, "Add go light");
				golight=true;
				
				setState(Conditions.GREENLIGHT);
				
				playSound(SOUND_BEEP_GO);
				
				lightBtmImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_btm_lit));
				lightMidImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_mid_dim));
				lightTopImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_top_dim));
				greenLightTime = ctx.gps.currentTimeMillis();
				auditLog.append(currentState).append(",").append(greenLightTime).append(",").append("GO").append("\n");
				
			}
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
			try
			{
				// No beeps or light changes once the run is launched, complete or failed; any
				// exception is logged rather than left to escape the timer callback.
				if(!hasAnyOfState(Conditions.LAUNCHED.val() | Conditions.SPRINT_COMPLETE.val() | Conditions.ERROR.val())){
							
					Log.d(C.TAG, "Millis until finished: "+millisUntilFinished);
					playSound(SOUND_BEEP);
					
					// Under 5000 ms left lights the middle image once; the first tick, just under
					// 10000 ms, lights the top image once with an extra beep.
					if(millisUntilFinished < 5000){
						if(!stage3)
						{
							Log.d(C.TAG, "Add amber3 light");
							
							stage1 =stage2=stage3=true;
								
							lightMidImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_mid_lit));
						}					
					}
					else if(millisUntilFinished < 10000){
						if(!stage)
						{
							Log.d(C.TAG, "Add stage light");
							
							stage=true;
							playSound(SOUND_BEEP);
							lightTopImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tl_top_lit));
							
						}
					}
				}
			}
			catch(Exception ex){
				Log.e(C.TAG, "Error in Timer onTick", ex);
			}
		}
   	}
	
	private void initSounds() {
		// The pool allows up to four streams at once; SoundPool.load runs asynchronously, so a
		// sound played before loading finishes may be silent.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		
		// Maps each SOUND_ key to the sample id returned by load.
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_BEEP, soundPool.load(getContext(), R.raw.tick, 1));
		soundPoolMap.put(SOUND_BEEP_STOP, soundPool.load(getContext(), R.raw.clockticking, 1));
		soundPoolMap.put(SOUND_BEEP_GO, soundPool.load(getContext(), R.raw.beepgo, 1));
    }
	/**
	 * sound must be a key put in initSounds, since the map value is unboxed. The current music
	 * stream volume is passed as both the left and right volume, with priority 1, no loop and
	 * normal rate.
	 */
	public void playSound(int sound) {
	    AudioManager mgr = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
	    int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}
}
