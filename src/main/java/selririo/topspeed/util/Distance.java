/*
 * Applies the haversine formula on a sphere of radius 6,371,000 m. One degree of latitude, a y
 * difference of 1,000,000, comes to about 111,195 m.
 */
package selririo.topspeed.util;

import android.graphics.Point;

/**
 * Distances between points held as microdegrees, longitude in x and latitude in y.
 */
public final class Distance {
	private static final double RADIUS = 6371000; // metres

	/**
	 * Great-circle distance in metres; 0 while either point is missing.
	 */
	public static double between(Point start, Point end) {
		// Returning 0 lets callers pass a point that is not yet known.
		if (start == null || end == null) {
			return 0;
		}
		double lat1 = Math.toRadians(start.y / 1E6), lat2 = Math.toRadians(end.y / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((end.x - start.x) / 1E6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
