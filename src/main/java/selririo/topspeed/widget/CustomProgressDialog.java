/*
 * A plain ProgressDialog plus one static call that sets title, message and indeterminate mode,
 * shows the dialog and returns it for the caller to dismiss.
 */
package selririo.topspeed.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a page or a list of results loads.
 */
public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.show();
		return dialog;
	}
}
