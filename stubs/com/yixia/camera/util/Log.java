// Stand-in for the camera library's logger: hands on to android.util.Log.
package com.yixia.camera.util;

public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
