/*
 * Holds app-wide constants: a debug flag, the log tag, the User-Agent string that Results sends
 * with each HTTP request, shared-preference keys and screen-mode codes.
 */
package selririo.topspeed;

import android.os.Build;

public final class C {
	public static final boolean D = false;
	public static final String TAG = "SR";

	public static final String VER = "2.0.24";
	public static final String USER_AGENT = "Street Race/" + VER + " (Android "
			+ Build.VERSION.RELEASE + " " + Build.MODEL + ")";

	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * This is not final because it changes at run time: the application class sets it to false
	 * when the app starts.
	 */
	public static boolean PAID = false;

	public static final String PREF_NAME = "name";
	public static final String PREF_SENSITIVITY = "SENSE";
	public static final String PREF_UNIT = "unit";
	public static final String PREF_AUTORADID = "selririoID";
	public static final String PREF_CAR = "CAR";

	public static byte MODE_PORTRAIT = 0;
	public static byte MODE_LANDSCAPE = 1;

}
