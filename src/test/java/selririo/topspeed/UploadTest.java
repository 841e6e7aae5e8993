/*
 * Checks the upload paths of the result dialog and the Results dialog against the local server.
 * startAs stores a nick name and car list before building the main activity, and uploadAndAwait
 * presses an upload button, confirms OK in the dialog that follows and waits until the toast stops
 * saying "Uploading...". Assertions read what the server stored.
 */
package selririo.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends WithServer {
	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static void uploadAndAwait(View uploadButtonRoot, String button) {
		Drive.click(uploadButtonRoot, button);
		Drive.click(dialog(), "OK");
		// Returns as soon as any other toast text appears, which is the upload's outcome.
		Drive.await(() -> !"Uploading...".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static TopSpeedDisplay startAs(String name) {
		PreferenceManager.getDefaultSharedPreferences(Drive.app()).edit()
				.putString(C.PREF_NAME, name).putString(C.PREF_CAR, "VW;Ford Focus").commit();
		return Robolectric.buildActivity(TopSpeedDisplay.class).setup().get();
	}

	@Test
	public void resultDialogUploadsOnceThenSaysDuplicateAndFailsWithTheServerDown() throws Exception {
		TopSpeedDisplay display = startAs("Ann");
		// A 4321 ms 0-60 run, which the server stores as type M with t 4321, log LOG and acc 4.0.
		display.show0to60Result(0, 4321, "LOG", 4f);
		uploadAndAwait(dialog(), "Upload");
		assertEquals("Upload complete. Thank You!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.results.size());
		Map<String, String> stored = server.results.get(0);
		assertEquals("M 4321 Ann Ford%20Focus LOG 4.0", String.join(" ", stored.get("type"),
				stored.get("t"), stored.get("name"), stored.get("car"), stored.get("log"), stored.get("acc")));

		// the stored best, from the Results dialog, is the same result
		Drive.choose(display, 1);
		uploadAndAwait(dialog(), "Upload 0-60mph\nBest Time: 4.321secs");
		// The server answers DUPE only for a uid it already holds, so the stored best was sent
		// with the first upload's uid and nothing new is stored.
		assertEquals("Already uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.results.size());

		// With nothing listening, the upload fails and the best stays stored for later.
		serverDown();
		Drive.choose(display, 1);
		uploadAndAwait(dialog(), "Upload 0-60mph\nBest Time: 4.321secs");
		assertEquals("Upload failed. Previous bests are stored and can be uploaded later.",
				ShadowToast.getTextOfLatestToast());
		serverUp();
	}

	@Test
	public void withNoNameTheResultDialogOffersNoUpload() {
		TopSpeedDisplay display = startAs("");
		// 13005 ms shows as 13.005 s; with an empty name the dialog asks for one instead of
		// offering Upload.
		display.showStreetRaceDragResult(true, 120, 13005, 101.5f, "LOG", 4f);
		assertEquals("13.005 s", display.timerText.getText().toString());
		assertTrue(Drive.texts(dialog()).startsWith("1/4 Mile Result\n13.005 secs @ 101.5 mph\n"));
		assertTrue(Drive.texts(dialog()).contains("please enter a nick name in the settings menu\nOK\n"));
		assertNull(Drive.find(dialog(), "Upload"));
	}

	@Test
	public void resultsDialogOpensTheTop50OfEachSprintTypeAndOffersStoredBests() {
		TopSpeedDisplay display = startAs("Ann");
		// Only a quarter-mile best is stored, so the dialog offers that upload and not the 0-60
		// one.
		display.getSharedPreferences("TIME_QM", 0).edit().putLong("TM", 12345).commit();
		String[][] buttons = { { "View Top 50\n1/4 Mile", "lq" }, { "View Top 50\n1/8 Mile", "le" },
				{ "View Top 50\n0-60 mph", "lm" }, { "View Top 50\n0-100 kph", "lk" } };
		for (String[] button : buttons) {
			Drive.choose(display, 1);
			assertTrue(Drive.texts(dialog()).contains("Upload 1/4 Mile\nBest Time: 12.345secs"));
			assertFalse(Drive.texts(dialog()).contains("Upload 0-60mph"));
			Drive.click(dialog(), button[0]);
			Intent results = shadowOf(display).getNextStartedActivity();
			assertEquals(Results.class.getName(), results.getComponent().getClassName());
			// Each button's query matches a type the server lists: lq Q, le E, lm M, lk K.
			assertEquals(button[1], results.getStringExtra("QUERY"));
		}
	}
}
