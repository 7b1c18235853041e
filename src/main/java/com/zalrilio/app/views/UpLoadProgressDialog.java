package com.zalrilio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog that shows a progress spinner while a request runs. */
public class UpLoadProgressDialog extends Dialog {
	public UpLoadProgressDialog(Context context, int theme) {
		super(context, theme);
		// A ProgressBar with no style is an indeterminate spinner, and it is the whole content,
		// with no text.
		setContentView(new ProgressBar(context));
	}
}
