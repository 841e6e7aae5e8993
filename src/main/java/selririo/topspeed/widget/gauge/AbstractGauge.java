/*
 * This constructor only calls super, so subclasses must fill the protected fields in their own
 * constructors. dataTypes is what a source's dispatch checks, so a gauge that leaves it null
 * receives no samples.
 */
package selririo.topspeed.widget.gauge;

import android.view.MotionEvent;
import android.widget.RelativeLayout;

import selririo.topspeed.TopSpeedDisplay;
import selririo.topspeed.sensor.DataType;
import selririo.topspeed.sensor.SensorDataListener;

/**
 * The view every gauge is: it reads the data types of its gauge type from the GPS source, and
 * hands touches to onGaugeMotionEvent.
 */
public abstract class AbstractGauge extends RelativeLayout implements SensorDataListener {
	protected TopSpeedDisplay ctx;
	protected GaugeSettings gaugeSettings;
	protected GaugeType gaugeType;
	protected GaugeType details;
	protected DataType[] dataTypes;

	public AbstractGauge(TopSpeedDisplay ctx) {
		super(ctx);
	}

	public GaugeSettings getSettings() {
		return gaugeSettings;
	}

	public DataType[] getDataTypes() {
		return dataTypes;
	}

	/**
	 * Moves the gauge over its whole range and back; gauges without a range keep still.
	 */
	public void fullSweepReset() {
	}

	public abstract void passivate();

	public abstract void unpassivate();

	public abstract void destroy();

	public abstract void applySettings();

	public abstract String getToastString();

	protected abstract void onGaugeMotionEvent(MotionEvent event);

	/**
	 * Returning true consumes every touch, so the gauge keeps receiving the rest of a gesture
	 * after ACTION_DOWN and no view below it handles the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onGaugeMotionEvent(event);
		return true;
	}
}
