/*
 * Dial art is added as child 0 and the needle as child 1, and the tests read them by those
 * indices. The gauge starts passivated and ignores samples until unpassivate(). After that, each
 * LOCATION sample converts data[3] from m/s to mph or km/h and turns the needle.
 */
package selririo.topspeed.widget.gauge;

import android.view.MotionEvent;
import android.widget.ImageView;

import selririo.topspeed.R;
import selririo.topspeed.TopSpeedDisplay;
import selririo.topspeed.sensor.DataType;
import selririo.topspeed.util.Convert;

/**
 * The DIAL speedometer: the GPS speed, in its type's unit, turns a needle over the dial art.
 */
public class Gauge extends AbstractGauge {
	/**
	 * The needle turns from -135 degrees at 0 to +135 degrees at the top of the scale.
	 */
	private static final float SWEEP = 270f;
	private final float maxSpeed;
	private final ImageView needle;
	private float speed;
	private boolean passivated = true;

	public Gauge(TopSpeedDisplay ctx, GaugeSettings gaugeSettings) {
		super(ctx);
		this.ctx = ctx;
		this.gaugeSettings = gaugeSettings;
		gaugeType = gaugeSettings.getGaugeType();
		details = gaugeType.getGaugeDetails();
		dataTypes = details.getDataTypes();
		boolean mph = gaugeType == GaugeType.SPEED_MPH;
		// Every type but SPEED_MPH, SPEED_KPH included, gets the 260 scale and the km/h art.
		maxSpeed = mph ? 160f : 260f;

		ImageView dial = new ImageView(ctx);
		dial.setImageResource(mph ? R.drawable.mph400 : R.drawable.kmph400);
		addView(dial);
		needle = new ImageView(ctx);
		needle.setImageResource(R.drawable.needle400);
		addView(needle);
		showSpeed(0f);
	}

	private void showSpeed(float value) {
		// Speeds above the top are pinned to +135 degrees. For example, 60 on the 160 mph scale
		// gives 270 × (0.375 − 0.5) = −33.75 degrees.
		needle.setRotation(SWEEP * (Math.min(value, maxSpeed) / maxSpeed - 0.5f));
	}

	@Override
	public void onData(DataType type, long timestamp, float... data) {
		if (!passivated && type == DataType.LOCATION) {
			speed = gaugeType == GaugeType.SPEED_MPH ? Convert.mps_to_mph(data[3])
					: Convert.mps_to_kmph(data[3]);
			showSpeed(speed);
		}
	}

	@Override
	public void fullSweepReset() {
		// Shows the top of the scale at once, then after 1000 ms the speed taken last, so a fix
		// that arrives during the sweep is where the needle settles.
		showSpeed(maxSpeed);
		postDelayed(new Runnable() {
			public void run() {
				showSpeed(speed);
			}
		}, 1000);
	}

	@Override
	public void passivate() {
		passivated = true;
	}

	@Override
	public void unpassivate() {
		passivated = false;
	}

	@Override
	public void destroy() {
		passivated = true;
	}

	@Override
	public void applySettings() {
	}

	@Override
	public String getToastString() {
		// Rounds to a whole number and adds the unit: 20 m/s gives "45 mph".
		return Math.round(speed) + (gaugeType == GaugeType.SPEED_MPH ? " mph" : " km/h");
	}

	@Override
	protected void onGaugeMotionEvent(MotionEvent event) {
		ctx.onGaugeMotionEvent(this, event);
	}
}
