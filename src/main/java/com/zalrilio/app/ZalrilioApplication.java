package com.zalrilio.app;

import android.app.Application;

import org.xutils.x;

/** Starts xUtils, which the category request and the toasts use. */
public class ZalrilioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// U.ShowToast calls x.app(), which needs this init to have run first.
		x.Ext.init(this);
	}
}
