/*
 * Drives the Results list screen under Robolectric against the local server. Helpers upload sprint
 * results through the form the server's /app/topspeed handler stores, open the screen with a QUERY
 * extra, and then wait and scroll until the list stops growing, since the server hands out at most
 * 25 results per request. Each test seeds the server before opening the screen, and the tests
 * cover ordering, paging, menu queries kept across a pause, a server that never answers, and the
 * details page.
 */
package selririo.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends WithServer {
	static final String UPLOAD = "http://www.speedapp.example/app/topspeed";

	/**
	 * Uploads a quarter-mile result, type Q, which is what the server lists for the "lq" query the
	 * tests open.
	 */
	private static void upload(String name, String aid, long time, String uid) throws Exception {
		upload("Q", name, aid, time, uid);
	}

	private static void upload(String type, String name, String aid, long time, String uid) throws Exception {
		// Name and car are given already percent-encoded because post encodes once more and the
		// server decodes once, so they stay stored encoded. Speed 10150 shows as 101.50 mph and t
		// 10000 as 10.000 s, and a repeated uid gets DUPE with nothing stored, so every call needs
		// its own uid.
		post(UPLOAD, "action", "s", "type", type, "name", name, "car", "Ford%20Focus", "rt", "120",
				"t", Long.toString(time), "speed", "10150", "uid", uid, "acc", "4.0", "log", "", "aid", aid);
	}

	private static ActivityController<Results> screen(String query) {
		return Robolectric.buildActivity(Results.class, new Intent().putExtra("QUERY", query)).setup();
	}

	private static Results open(String query) {
		return loaded(screen(query).get());
	}

	/** Waits until the list has taken every page that it asks the server for. */
	private static Results loaded(Results results) {
		// Idling may let the screen ask for another page and show its bar again, so the wait
		// repeats until the bar is still gone after an idle.
		do {
			Drive.await(() -> results.progressBar == null);
			Drive.idle(100);
		} while (results.progressBar != null);
		return results;
	}

	/** Scrolls to the end of the list until no more pages come. */
	private static void scrollToTheEnd(Results results) {
		ListView list = results.getListView();
		int count;
		do {
			count = list.getCount();
			// Selecting the last row is what makes the list ask for its next page; the loop ends
			// on the first round that adds no rows.
			list.setSelection(count - 1);
			loaded(results);
		} while (list.getCount() != count);
	}

	private static String row(ListView list, int position) {
		return Drive.texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void listShowsUploadsFastestFirstOverPagesAndMyResultsNarrowsToTheProfile() throws Exception {
		String aid = profile("Ann");
		// Times run from 20000 down to 17100 ms for Bob 29, all slower than Ann's 10000, so 31
		// rows sorted by t need two pages.
		for (int i = 0; i < 30; i++) {
			upload("Bob%20" + i, "", 20000 - i * 100, "uid" + i);
		}
		// Ann's upload carries the profile's aid, so the server marks it verified and can later
		// match it by aid.
		upload("Ann", aid, 10000, "mine");
		PreferenceManager.getDefaultSharedPreferences(Drive.app()).edit().putString(C.PREF_AUTORADID, aid).commit();

		Results results = open("lq");
		ListView list = results.getListView();
		scrollToTheEnd(results);
		assertEquals(31, list.getAdapter().getCount());
		assertEquals("  1\n10.000 s @ 101.50 mph\nAnn    \nFord Focus\n", row(list, 0));
		assertEquals("  2\n17.100 s @ 101.50 mph\nBob 29    \nFord Focus\n", row(list, 1));
		assertEquals("31\n20.000 s @ 101.50 mph\nBob 0    \nFord Focus\n", row(list, 30));
		TextView first = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(2);
		assertEquals(Color.WHITE, first.getCurrentTextColor());
		TextView second = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
		assertEquals(Color.rgb(163, 53, 238), second.getCurrentTextColor());

		// Choice 1 narrows the query to the aid saved above, and the server keeps only rows with
		// that aid, leaving Ann's one.
		Drive.choose(results, 1);
		loaded(results);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("Ann"));
	}

	@Test
	public void aMenuSwitchStillLoadsTheNextPagesOnScroll() throws Exception {
		for (int i = 0; i < 51; i++) {
			upload("Bob%20" + i, "", 20000 + i, "uid" + i);
		}
		Results results = open("lq");
		ListView list = results.getListView();
		scrollToTheEnd(results);
		assertEquals(51, list.getAdapter().getCount());
		// Choice 4 lists type M, empty here, and choice 3 brings back the 51 Q results, whose
		// pages of 25, 25 and 1 must still load on scroll.
		Drive.choose(results, 4);
		loaded(results);
		Drive.choose(results, 3);
		loaded(results);
		scrollToTheEnd(results);
		assertEquals(51, list.getAdapter().getCount());
	}

	@Test
	public void aQueryChosenFromTheMenuStaysWhenTheScreenComesBack() throws Exception {
		for (int i = 0; i < 60; i++) {
			upload("M", "Mia", "", 5000 + i, "m" + i);
			upload("Q", "Bob", "", 15000 + i, "q" + i);
		}
		ActivityController<Results> screen = screen("lq");
		Results results = loaded(screen.get());
		Drive.choose(results, 4);
		loaded(results);
		// The pause and resume must keep the chosen M query rather than fall back to the intent's
		// "lq", so every row shows Mia.
		screen.pause().resume();
		loaded(results);
		ListView list = results.getListView();
		scrollToTheEnd(results);
		assertEquals(60, list.getAdapter().getCount());
		for (int i = 0; i < 60; i++) {
			assertTrue(row(list, i), row(list, i).contains("Mia"));
		}
	}

	@Test
	public void aSlowServerLeavesTheScreenLiveWhileTheListLoads() throws Exception {
		serverDown();
		// takes the request and never answers; closed after 3 s at the latest
		ServerSocket silent = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
		Results results = screen("lq").get();
		Drive.idle(0);
		boolean showing = results.progressBar != null && results.progressBar.isShowing();
		// showing is read before the close so it reflects the hanging request; the close then
		// makes the request fail and the list end empty.
		silent.close();
		assertTrue(showing);
		loaded(results);
		assertEquals(0, results.getListView().getAdapter().getCount());
		// A new server is started so the @After serverDown has a running one to stop.
		serverUp();
	}

	@Test
	public void tappingAnEntryOpensItsDetailsPageWhoseAlertsShowAsDialogs() throws Exception {
		// The only upload gets id 1 from the server's count, which is why the details URL carries
		// id=1 and type=Q.
		upload("Ann", "", 12345, "one");
		Results results = open("lq");
		ListView list = results.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = shadowOf(results).getNextStartedActivity();
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, details).setup().get();
		String url = shadowOf(viewer.webview).getLastLoadedUrl();
		assertEquals("http://www.streetrace.example/results/topspeed?action=gr&id=1&type=Q", url);
		assertTrue(get((HttpURLConnection) new URL(url).openConnection()).contains("<h1>Ann</h1>"));

		boolean[] confirmed = { false };
		// The receiver sets the flag only when the JsResult is confirmed, which the dialog's
		// positive button must trigger.
		shadowOf(viewer.webview).getWebChromeClient().onJsAlert(viewer.webview, url, "Best run!",
				new JsResult(result -> confirmed[0] = true));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Best run!", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Drive.idle(0);
		assertTrue(confirmed[0]);
	}
}
