/*
 * It has only the Context constructor, so it can be built in code but not inflated from XML.
 */
package selririo.topspeed.widget;

import android.content.Context;

/**
 * The platform's AbsoluteLayout, whose LayoutParams place a view at x, y.
 */
public class AbsoluteLayout extends android.widget.AbsoluteLayout {
	public AbsoluteLayout(Context context) {
		super(context);
	}
}
