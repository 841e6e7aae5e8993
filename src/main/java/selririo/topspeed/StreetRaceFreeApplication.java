/*
 * Starting the application sets C.PAID to false before any activity runs.
 */
package selririo.topspeed;

import android.app.Application;

public class StreetRaceFreeApplication extends Application {

    @Override
    public void onCreate() {
		C.PAID = false;
        super.onCreate();
    }

}
