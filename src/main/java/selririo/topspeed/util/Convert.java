/*
 * Uses fixed factors of 1609.344 metres per mile and 3.6 km/h per m/s, so 20 m/s is about 44.74
 * mph.
 */
package selririo.topspeed.util;

/**
 * Unit conversions for GPS speeds (m/s) and distances (metres).
 */
public final class Convert {
	public static float mps_to_mph(float mps) {
		return mps * 3600f / 1609.344f;
	}

	public static float mps_to_kmph(float mps) {
		return mps * 3.6f;
	}

	public static float metres_to_miles(float metres) {
		return metres / 1609.344f;
	}
}
