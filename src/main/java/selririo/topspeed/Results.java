/*
 * Shows a paged leaderboard as a list built from JSON that a results server returns. onResume
 * takes the QUERY extra into baseParam and param, then posts resultFetcher. The fetcher requests
 * one page on a worker thread, and on the main thread it adds that page's objects to the shared
 * results list and tells JsonListAdapter to redraw. onScroll posts more fetches as the list nears
 * its end, passing along the server's cursor. The options menu empties the list and switches param
 * between leaderboards or the user's own entries. progressBar also acts as the in-flight flag, and
 * noFurtherResultsAvailable stops paging once a short page comes back.
 */
package selririo.topspeed;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selririo.topspeed.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Results extends ListActivity implements AbsListView.OnScrollListener {
	private final static int MENU_MYRESULT = Menu.FIRST;
	private final static int MENU_ALLRESULT = Menu.FIRST + 1;
	private final static int MENU_QUARTERMILE = Menu.FIRST + 2;
	private final static int MENU_ZEROTO60 = Menu.FIRST + 3;
	private final static int MENU_ZEROTO100 = Menu.FIRST + 4;

	/**
	 * Static, so the hint toast shows once per process rather than once per activity instance.
	 */
	private static boolean shownHint = false;

	// -- Class data
	CustomProgressDialog progressBar;
	Handler handler;
	String selririoId;
	boolean myResults = false;
	/**
	 * baseParam is the leaderboard action from the intent or the menu; param is what gets sent,
	 * which is baseParam plus an optional aid filter.
	 */
	String baseParam;
	String param;
	Bundle extras;
	/**
	 * The list backing the adapter; each row's list position is its index here.
	 */
	List<JSONObject> results;
	/**
	 * The paging token from the last page; it is only sent while at least one item is loaded.
	 */
	String cursor;
	int loadedItemCount;
	/**
	 * Once true, the fetcher returns at once and onScroll detaches itself; any menu choice sets it
	 * back to false.
	 */
	boolean noFurtherResultsAvailable;
	JsonListAdapter adapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadedItemCount = 0;
		noFurtherResultsAvailable = false;

		extras = getIntent().getExtras();
		handler = new Handler();
		// Null when no id is stored, and onPrepareOptionsMenu then hides both the My and All
		// toggles.
		selririoId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(C.PREF_AUTORADID, null);
		Log.d(C.TAG, "Results selririo Id from prefs = " + selririoId);
		results = new ArrayList<JSONObject>();
		getListView().setOnScrollListener(this);
		if (!shownHint) {
			showToast("Click entry to view details and map");
			shownHint = true;
		}
	}

	@Override
	protected void onResume() {
		// A new adapter is set on every resume, but it reads the same results list. The fetch
		// posted below therefore appends the next page to what is already loaded.
		adapter = new JsonListAdapter(this);
		setListAdapter(adapter);
		if (extras != null) {
			// a query chosen from the menu stays when the screen comes back
			if (baseParam == null) {
				baseParam = extras.getString("QUERY");
				param = baseParam;
			}
			handler.post(resultFetcher);
		} else {
			// Without extras there is no query to run, so the screen closes.
			finish();
		}
		super.onResume();
	}

	/**
	 * Show a transient popup style toast at end user
	 */
	protected void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Rows map one-to-one onto results, so position indexes the list directly; entries
			// without an id open nothing.
			JSONObject result = results.get(position);
			if (result.has("id")) {
				Intent i = new Intent(this, WebViewer.class);
				i.putExtra("ID", result.getLong("id"));
				// getString throws when "type" is missing; the catch below logs it and no viewer
				// starts.
				i.putExtra("TYPE", result.getString("type"));
				startActivity(i);
			}
		} catch (Exception ex) {
			Log.e(C.TAG, ex.getLocalizedMessage(), ex);
		}
		super.onListItemClick(l, v, position, id);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Removing the listener ends later scroll callbacks; onOptionsItemSelected attaches it
		// again.
		if (noFurtherResultsAvailable) {
			getListView().setOnScrollListener(null);
		}
		// fetch the next page when within two screens of the end
		if ((totalItemCount - (firstVisibleItem + visibleItemCount)) <= (visibleItemCount * 2)) {
			Log.d(C.TAG, "Load more results on scroll");
			handler.post(resultFetcher);
		}
	}

	Runnable resultFetcher = new Runnable() {
		public void run() {
			try {
				// a page still loading is not asked for again
				if (noFurtherResultsAvailable || progressBar != null)
					return;
				// Set on the main thread before the worker starts and cleared only in the
				// main-thread finally below, so posts that arrive in between return at the guard.
				progressBar = CustomProgressDialog.show(Results.this, null,
						null, true);
				String uri = "http://www.streetrace.example/results/topspeed?action="
						+ param;
				// No cursor goes with the first page, so a list that was just reset starts from
				// the top even if an old cursor is still held.
				if (loadedItemCount > 0 && cursor != null && cursor.length() > 0) {
					uri += "&cur=" + cursor;
				}
				final String request = uri;
				// the request waits off the main thread; its page is shown on it
				new Thread(new Runnable() {
					public void run() {
						// A new client for each request; its connection manager is shut down in
						// finally whether or not execute succeeded.
						HttpClient httpclient = new DefaultHttpClient();
						String serverResponse = null;
						try {
							HttpGet httpget = new HttpGet(request);
							httpget.setHeader("User-Agent", C.USER_AGENT);
							Log.d(C.TAG, "executing request " + httpget.getURI());
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// BasicResponseHandler returns the body as a string and throws for
							// status codes of 300 or more. That, or a network error, leaves
							// serverResponse null.
							serverResponse = httpclient.execute(httpget,
									responseHandler);
							Log.d(C.TAG, "Upload: " + serverResponse);
						} catch (Exception ex) {
							Log.e(C.TAG, "Upload exception " + ex.getLocalizedMessage(), ex);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
						final String page = serverResponse;
						// Results, the adapter and progressBar are only touched in this posted
						// runnable, on the thread that created the handler in onCreate.
						handler.post(new Runnable() {
							public void run() {
								try {
									// A null page adds nothing, but the finally still dismisses
									// the dialog so the next fetch can run.
									if (page == null)
										return;
									JSONObject jsonObj = new JSONObject(page);
									// optString gives an empty string when the key is missing, and
									// the fetcher's length check treats that as no cursor.
									cursor = jsonObj.optString("cursor");
									JSONArray jsonObjs = jsonObj.getJSONArray("results");
									// a short page means the server has no more results
									if (jsonObjs.length() < 25) {
										noFurtherResultsAvailable = true;
									}
									for (int i = 0; i < jsonObjs.length(); i++) {
										results.add(jsonObjs.getJSONObject(i));
									}
									loadedItemCount = results.size();
									adapter.notifyDataSetChanged();
								} catch (Exception ex) {
									Log.e(C.TAG, "Upload exception " + ex.getLocalizedMessage(), ex);
								} finally {
									// Clearing the field reopens the fetcher's guard for the next
									// page.
									if (progressBar != null) {
										progressBar.dismiss();
										progressBar = null;
									}
								}
							}
						});
					}
				}).start();
			} catch (Exception ex) {
				Log.e(C.TAG, "Upload exception " + ex.getLocalizedMessage(), ex);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ALLRESULT, 0, "View All Results");
		menu.add(0, MENU_MYRESULT, 0, "View My Results");
		menu.add(0, MENU_QUARTERMILE, 0, "1/4 Mile Results");
		menu.add(0, MENU_ZEROTO60, 0, "0-60mph Results");
		menu.add(0, MENU_ZEROTO100, 0, "0-100kph Results");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Without a stored id there is nothing to filter by, so both toggles are hidden.
		if (selririoId == null) {
			menu.findItem(MENU_ALLRESULT).setVisible(false);
			menu.findItem(MENU_MYRESULT).setVisible(false);
		} else {
			// Only the toggle leading away from the current view is shown.
			menu.findItem(MENU_ALLRESULT).setVisible(myResults);
			menu.findItem(MENU_MYRESULT).setVisible(!myResults);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every choice resets the list, the count and paging before the switch. The cursor field
		// is kept, but it is not sent while loadedItemCount is 0.
		results.clear();
		loadedItemCount = 0;
		adapter.notifyDataSetChanged();
		if (noFurtherResultsAvailable) {
			noFurtherResultsAvailable = false;
			// Reattached because onScroll removed the listener once paging ended.
			getListView().setOnScrollListener(this);
		}

		switch (item.getItemId()) {
		case MENU_MYRESULT:
			if (myResults) {
				param = baseParam;
			} else {
				// Adds the stored id as an aid filter to the current leaderboard action.
				param = baseParam + "&aid=" + selririoId;
			}
			myResults = true;
			break;
		case MENU_ALLRESULT:
			param = baseParam;
			myResults = false;
			break;
		case MENU_QUARTERMILE:
			// Leaderboard choices replace baseParam, so a later My or All toggle builds on the new
			// leaderboard.
			baseParam = "lq";
			param = baseParam;
			myResults = false;
			break;
		case MENU_ZEROTO60:
			baseParam = "lm";
			param = baseParam;
			myResults = false;
			break;
		case MENU_ZEROTO100:
			baseParam = "lk";
			param = baseParam;
			myResults = false;
			break;
		}
		// Refills the emptied list, starting without a cursor.
		handler.post(resultFetcher);
		getListView().postInvalidate();
		return false;
	}

	/**
	 * One list row: the rank sits on the left, the result to its right, and the name and car below
	 * the result. Ids 1 to 4 only serve as RelativeLayout anchors inside this row.
	 */
	private class ResultsView extends RelativeLayout {
		private TextView mName;
		private TextView mResult;
		private TextView mPosition;
		private TextView mCar;

		public ResultsView(Context context, int position, String result,
				String name, String car, boolean verified) {
			super(context);

			mPosition = new TextView(context);
			mPosition.setId(1);
			mPosition.setTextSize(32);
			LayoutParams lp1 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp1.setMargins(2, 5, 4, 5);
			addView(mPosition, lp1);
			setPosition(position);

			mResult = new TextView(context);
			mResult.setTextSize(18);
			mResult.setId(2);
			LayoutParams lp2 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.RIGHT_OF, mPosition.getId());
			lp2.setMargins(4, 2, 2, 1);
			setResult(result);
			addView(mResult, lp2);

			mName = new TextView(context);
			mName.setId(3);
			LayoutParams lp3 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.BELOW, mResult.getId());
			lp3.addRule(RelativeLayout.RIGHT_OF, mPosition.getId());
			lp3.setMargins(10, 1, 10, 2);
			setName(name);
			addView(mName, lp3);

			mCar = new TextView(context);
			mCar.setId(4);
			LayoutParams lp4 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp4.addRule(RelativeLayout.BELOW, mResult.getId());
			lp4.addRule(RelativeLayout.RIGHT_OF, mName.getId());
			lp4.setMargins(0, 1, 0, 2);
			mCar.setText(car);
			addView(mCar, lp4);

			setVerified(verified);
		}

		/**
		 * Rank and result share a color by band: index 0, 1 to 9, 10 to 49, 50 to 199, then the
		 * rest. In my-results mode everything is white. Index 12, for example, falls in the
		 * under-50 band.
		 */
		public void setColor(int position) {
			int c;
			if (myResults) {
				c = Color.WHITE;
			} else if (position < 1) {
				c = Color.rgb(255, 128, 0);
			} else if (position < 10) {
				c = Color.rgb(163, 53, 238);
			} else if (position < 50) {
				c = Color.rgb(0, 112, 221);
			} else if (position < 200) {
				c = Color.rgb(30, 255, 0);
			} else {
				c = Color.rgb(157, 157, 157);
			}
			mPosition.setTextColor(c);
			mResult.setTextColor(c);
		}

		public void setResult(String res) {
			mResult.setText(res);
		}

		public void setCar(String car) {
			mCar.setText(car);
		}

		public void setName(String name) {
			// The trailing spaces separate the name from the car, which is placed to the right of
			// the name.
			mName.setText(name + "    ");
		}

		public void setPosition(int position) {
			// Positions are zero-based, so index 8 shows "  9" and index 9 shows "10"; the two
			// spaces pad ranks 1 to 9.
			if (position < 9) {
				mPosition.setText("  " + Integer.toString(position + 1));
			} else {
				mPosition.setText(Integer.toString(position + 1));
			}
		}

		public void setVerified(boolean verified) {
			// Verified entries show name and car in white, others in gray.
			if (verified) {
				mCar.setTextColor( Color.WHITE);
				mName.setTextColor( Color.WHITE);
			} else {
				mCar.setTextColor( Color.GRAY);
				mName.setTextColor( Color.GRAY);
			}
		}
	}

	private class JsonListAdapter extends BaseAdapter {
		private Context mContext;

		public JsonListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// getCount follows results, so notifyDataSetChanged after each append is what makes
			// new rows appear.
			return results == null ? 0 : results.size();
		}

		/**
		 * Returns the position, not the JSON object; onListItemClick reads results itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ResultsView sv;
			try {

				JSONObject result = results.get(position);
				// A new row is built only when nothing is recycled; a recycled row is cast back to
				// ResultsView and updated through its setters.
				if (convertView == null) {
					sv = new ResultsView(mContext, position,
							result.getString("result"),
							Uri.decode(result.getString("name")),
							Uri.decode(result.getString("car")), result.getString("verified").startsWith("OK"));
				} else {
					sv = (ResultsView) convertView;
					sv.setPosition(position);
					sv.setResult(result.getString("result"));
					sv.setName(Uri.decode(result.getString("name")));
					sv.setCar(Uri.decode(result.getString("car")));
					String verified = result.getString("verified");
					sv.setVerified(verified!=null && verified.startsWith("OK"));
				}
				sv.setColor(position);
			} catch (Exception e) {
				// A missing result, name, car or verified key lands here.
				sv = null;
			}
			return sv;
		}
	}
}
