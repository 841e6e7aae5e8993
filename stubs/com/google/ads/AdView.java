// Stand-in for the legacy ad SDK (see README): a plain banner that serves no ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	AdListener listener;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.width * density));
		setMinimumHeight((int) (size.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Advertisement");
	}

	/**
	 * Stored but never called, whereas the SDK reports each ad load to this listener.
	 */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * No ad is served: the banner stays as it is.
	 */
	public void loadAd(AdRequest request) {
	}
}
