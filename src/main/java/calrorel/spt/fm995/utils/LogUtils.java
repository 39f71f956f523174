/*
 * Wraps android.util.Log at four levels, forwarding a message only when Config.isDebug() returns
 * true; the flag is checked again on every call.
 */
package calrorel.spt.fm995.utils;

import android.util.Log;

import calrorel.spt.fm995.internal.Config;

public class LogUtils {
	public static void d(String TAG, String log) {
		if (Config.isDebug()) {
			Log.d(TAG, log);
		}
	}

	public static void w(String TAG, String log) {
		if (Config.isDebug()) {
			Log.w(TAG, log);
		}
	}

	public static void e(String TAG, String log) {
		if (Config.isDebug()) {
			Log.e(TAG, log);
		}
	}

	public static void i(String TAG, String log) {
		if (Config.isDebug()) {
			Log.i(TAG, log);
		}
	}
}
