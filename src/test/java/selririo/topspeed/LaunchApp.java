/*
 * Starts whichever activity the package manager names as the launcher and waits until the
 * WithServer server has taken a hello. It then lets a second of looper time pass and prints the
 * main screen's view tree and the latest toast to standard output. The print walk tags each view
 * with its visibility, and with its gauge type, its text or its image's resource name.
 */
package selririo.topspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selririo.topspeed.widget.gauge.AbstractGauge;

/**
 * The README's start command: launches the manifest's launcher activity, with the servers'
 * stand-in up, and prints what the main screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends WithServer {
	@Test
	public void launch() throws Exception {
		Context app = Drive.app();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		// The await polls the main looper in real time, because the hello is sent from another
		// thread.
		Drive.await(() -> !server.hellos.isEmpty());
		Drive.idle(1000);
		System.out.println("Launched " + launcher.getComponent().getClassName()
				+ "; hellos the server took: " + server.hellos);
		print(main.findViewById(android.R.id.content), "  ");
		System.out.println("Toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
	}

	private static void print(View view, String indent) {
		// Visible views get no tag; the others are marked gone or invisible.
		String shows = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE
				? " (gone)" : " (invisible)";
		if (view instanceof AbstractGauge) {
			// A gauge prints its type; as a ViewGroup, its children are still listed below it.
			shows = " " + ((AbstractGauge) view).getSettings().getGaugeType() + shows;
		} else if (view instanceof TextView) {
			shows = " \"" + ((TextView) view).getText() + "\"" + shows;
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int art = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			shows = " " + view.getResources().getResourceEntryName(art) + shows;
		}
		// Newlines become spaces so each view stays on one output line.
		System.out.println(indent + view.getClass().getSimpleName() + shows.replace("\n", " "));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
