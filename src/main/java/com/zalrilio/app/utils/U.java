package com.zalrilio.app.utils;

import android.widget.Toast;

import org.xutils.x;

public class U {
	/** Shows a short toast with the application's context. */
	public static void ShowToast(String text) {
		// The application context outlives any activity, so the toast can still show after its
		// caller has finished.
		Toast.makeText(x.app(), text, Toast.LENGTH_SHORT).show();
	}
}
