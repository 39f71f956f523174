/*
 * Holds a single static helper, so it needs no instance; the dialog's settings button sends the
 * user to the system location source settings, and cancel only closes the dialog.
 */
package calrorel.spt.fm995.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import fm995.g95route.R;

public class BHAlert {

	/**
	 * Tells the user location is off and offers to open the location settings. A context that
	 * cannot show a dialog (not a live activity) gets a toast instead.
	 */
	public static void requestLocationEnable(final Context context) {
		// A dialog needs an activity's window, and an activity that is finishing is being torn
		// down, so both cases fall back to the toast.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context)
					.setMessage(R.string.fm_views_location_disabled)
					.setPositiveButton(R.string.fm_views_location_settings, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(R.string.fm_cancel, null)
					.show();
		} else {
			ToastHelper.show(context, R.string.fm_views_location_disabled);
		}
	}
}
