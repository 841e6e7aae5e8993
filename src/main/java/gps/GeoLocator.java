/*
 * Turns Android GPS fixes, satellite-status callbacks and accelerometer events into typed samples
 * for the registered data listeners, and reports the GPS state (UNKNOWN, WAITING, RECEIVING,
 * STOPPED) to the status listeners. start() and stop() add and remove the fix and satellite
 * callbacks. resume() and pause() add and remove only the accelerometer, so G-forces flow only
 * between those two calls. Each fix resets the offset that maps the monotonic clock onto the
 * fixes' time base, which currentTimeMillis() and the satellite-count timestamps use.
 */
package gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import selririo.topspeed.TopSpeedDisplay;
import selririo.topspeed.sensor.DataType;
import selririo.topspeed.sensor.SensorDataListener;
import selririo.topspeed.sensor.SensorDataSource;
import selririo.topspeed.transport.DataStatus;
import selririo.topspeed.transport.DataStatusChangeListener;
import selririo.topspeed.transport.SourceType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's sensor source: GPS fixes give LOCATION and SATELLITE_ACCURACY stamped with the fix's
 * time, the satellite status gives SATELLITE_COUNT and the accelerometer gives GFORCES stamped
 * with System.currentTimeMillis(). Status changes of the GPS go to the status listeners.
 */
public class GeoLocator implements SensorDataSource {
	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private final TopSpeedDisplay ctx;
	/**
	 * Copy-on-write lists let a listener register or unregister while dispatch or setStatus is
	 * iterating, without a ConcurrentModificationException.
	 */
	private final List<SensorDataListener> listeners = new CopyOnWriteArrayList<SensorDataListener>();
	private final List<DataStatusChangeListener> statusListeners = new CopyOnWriteArrayList<DataStatusChangeListener>();
	private DataStatus status = DataStatus.UNKNOWN;
	/**
	 * Guards start() and stop(), so repeated calls neither register the callbacks twice nor remove
	 * them twice.
	 */
	private boolean started;
	/**
	 * The fixes' clock less the phone's monotonic clock, as of the last fix.
	 */
	private long timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	public GeoLocator(TopSpeedDisplay ctx) {
		this.ctx = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	}

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location fix) {
			// Set before dispatching, so listeners calling currentTimeMillis() already see this
			// fix's time base. For example, a fix timed 1,000,000 at elapsed 5,000 gives an offset
			// of 995,000.
			timeOffset = fix.getTime() - SystemClock.elapsedRealtime();
			// setStatus fires only on a change, so only the first fix after WAITING reports
			// RECEIVING.
			setStatus(DataStatus.RECEIVING);
			// accuracy first: the tree stages on it before it reads the position
			dispatch(DataType.SATELLITE_ACCURACY, fix.getTime(), fix.getAccuracy());
			// Readers index this order (longitude, latitude, accuracy, speed, bearing); the
			// speedometer reads speed as data[3].
			dispatch(DataType.LOCATION, fix.getTime(), (float) fix.getLongitude(),
					(float) fix.getLatitude(), fix.getAccuracy(), fix.getSpeed(), fix.getBearing());
		}
	};

	private final GnssStatus.Callback satelliteListener = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus satellites) {
			dispatch(DataType.SATELLITE_COUNT, currentTimeMillis(), satellites.getSatelliteCount());
		}
	};

	private final SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// the phone stands facing the driver: z runs along the car, x across it
			dispatch(DataType.GFORCES, System.currentTimeMillis(), event.values[2], event.values[0]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The current time in the time base of the GPS fixes.
	 */
	public long currentTimeMillis() {
		// Between fixes the monotonic clock carries the time on: with an offset of 995,000,
		// elapsed 7,000 returns 1,002,000.
		return SystemClock.elapsedRealtime() + timeOffset;
	}

	public void start() {
		if (!started) {
			started = true;
			// A minimum time and distance of 0 asks for every fix the GPS provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListener);
			// Satellite callbacks arrive on the display's handler.
			locationManager.registerGnssStatusCallback(satelliteListener, ctx.getHandler());
			setStatus(DataStatus.WAITING);
		}
	}

	public void stop() {
		if (started) {
			started = false;
			locationManager.removeUpdates(locationListener);
			locationManager.unregisterGnssStatusCallback(satelliteListener);
			// pause() also drops the accelerometer, so after stop no callback of any kind stays
			// registered.
			pause();
			setStatus(DataStatus.STOPPED);
		}
	}

	public void pause() {
		sensorManager.unregisterListener(accelerometerListener);
	}

	public void resume() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and GFORCES is never dispatched.
		if (accelerometer != null) {
			sensorManager.registerListener(accelerometerListener, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void destroy() {
		stop();
		listeners.clear();
		statusListeners.clear();
	}

	public void registerSensorDataListener(SensorDataListener listener) {
		listeners.add(listener);
	}

	public void unregisterSensorDataListener(SensorDataListener listener) {
		listeners.remove(listener);
	}

	public void registerDataStatusChangeListener(DataStatusChangeListener listener) {
		statusListeners.add(listener);
	}

	private void setStatus(DataStatus newStatus) {
		if (newStatus != status) {
			status = newStatus;
			for (DataStatusChangeListener listener : statusListeners) {
				listener.onDataStatusChange(SourceType.GPS, newStatus);
			}
		}
	}

	private void dispatch(DataType type, long timestamp, float... values) {
		for (SensorDataListener listener : listeners) {
			DataType[] wanted = listener.getDataTypes();
			// A listener whose getDataTypes() is null or lacks the type is skipped; every listener
			// that wants the type gets the same values array.
			if (wanted != null && Arrays.asList(wanted).contains(type)) {
				listener.onData(type, timestamp, values);
			}
		}
	}
}
