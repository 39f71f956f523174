/*
 * Answers whether a service is running by scanning every running service the system reports and
 * comparing class names.
 */
package calrorel.spt.fm995.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

	/**
	 * True when a service of the given class name is running.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// The match is exact on the fully qualified class name, so a short name never matches.
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
