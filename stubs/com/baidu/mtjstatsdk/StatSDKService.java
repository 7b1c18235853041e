// Stand-in for the statistics SDK: sends nothing, only logs each page report.
package com.baidu.mtjstatsdk;

import android.content.Context;
import android.util.Log;

public class StatSDKService {
	public static void onResume(Context context, String appKey) {
		Log.i("StatSDKService", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context, String appKey) {
		Log.i("StatSDKService", "onPause " + context.getClass().getSimpleName());
	}
}
