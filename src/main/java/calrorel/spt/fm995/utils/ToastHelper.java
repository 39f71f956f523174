/*
 * Shows short toasts, either from text or from a string resource id that is resolved and then
 * passed to the text overload.
 */
package calrorel.spt.fm995.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, int resourceId) {
		show(context, context.getResources().getString(resourceId));
	}

}
