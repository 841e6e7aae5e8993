/*
 * Each sample arrives as a type, a timestamp and a float array laid out per type.
 */
package selririo.topspeed.sensor;

/**
 * The kinds of sensor data a source reports.
 */
public enum DataType {
	/**
	 * longitude, latitude, accuracy (m), speed (m/s), bearing
	 */
	LOCATION,
	SATELLITE_COUNT,
	/**
	 * accuracy (m) of the fix
	 */
	SATELLITE_ACCURACY,
	/**
	 * longitudinal, lateral (m/s²)
	 */
	GFORCES
}
