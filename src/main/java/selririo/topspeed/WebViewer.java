/*
 * Shows the detail page of one result in a WebView. onCreate sets the view up with JavaScript on
 * and a transparent background, then loads a server page built from the ID and TYPE extras that
 * Results passes, closing when there are no extras. A chrome client shows a progress dialog while
 * the page loads and turns JavaScript alerts into native dialogs. Links open inside the same view.
 */
package selririo.topspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import selririo.topspeed.widget.CustomProgressDialog;

public class WebViewer extends Activity {
	WebView webview;
	CustomProgressDialog progressBar;
	Handler handler = new Handler();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		webview = (WebView) findViewById(R.id.webview);
		// JavaScript is on so the page's scripts run; their alerts go to onJsAlert below.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setInitialScale(100);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// A null progressBar means no dialog is showing, so repeated progress updates
				// below 100 don't stack dialogs; reaching 100 dismisses the dialog and clears the
				// field.
				if (progressBar == null && progress < 100) {
					try {
						progressBar = CustomProgressDialog
								.show(WebViewer.this, null, null, true);
					} catch (Exception ex) {
						Log.e(C.TAG, ex.getLocalizedMessage(), ex);
					}
				} else if (progress >= 100 && progressBar != null) {
					try {
						progressBar.dismiss();
					} catch (Exception ex) {
						Log.e(C.TAG, ex.getLocalizedMessage(), ex);
					}
					progressBar = null;
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Returning true makes the page's script wait until OK calls result.confirm.
				// Because the dialog cannot be cancelled, confirm is always the way out.
				new AlertDialog.Builder(WebViewer.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			};
		});
		webview.setWebViewClient(new WarWebViewClient());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getLong returns 0 when ID is absent.
			long id = extras.getLong("ID");
			String type = extras.getString("TYPE");
			webview.loadUrl("http://www.streetrace.example/results/topspeed?action=gr&id="
					+ id + "&type=" + type);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen instead of stepping back through the page history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Home finishes the screen and still falls through to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Show a transient popup style toast at end user
	 */
	protected void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	private class WarWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView engine, String url) {
			// Every link loads in this same view rather than an outside browser; returning true
			// reports that the load was handled here.
			engine.loadUrl(url);
			return true;
		}
	}
}
