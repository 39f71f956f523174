/*
 * Adjusts the platform ActionBar. Two methods find the framework's own title TextView by the id
 * name "action_bar_title", stretch it to the full screen width and centre its text, one with a
 * caller-supplied left margin. Two setup methods set display flags and replace the icon with a
 * transparent drawable. The centring methods cast the context to Activity, so they need an
 * Activity context.
 */
package calrorel.spt.fm995.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm995.g95route.R;

public class ActionBarUtils {
	static String TAG = "ActionBarUtils";

	/**
	 * Below Honeycomb, or when the framework has no such id, titleId stays 0 and nothing changes.
	 * The title's layout params are cast to LinearLayout.LayoutParams, so a different parent
	 * layout throws ClassCastException.
	 */
	public static void centerActionBarTitle(Context context) {

		int titleId = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			titleId = context.getResources().getIdentifier("action_bar_title",
					"id", "android");
		}
		
		if(titleId > 0) {
			 TextView titleTextView = (TextView) ((Activity) context).getWindow().getDecorView().findViewById(titleId);
			    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			    LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
			    txvPars.gravity = Gravity.CENTER_HORIZONTAL;
			    
			    // The width is the whole screen width in pixels, so the text centres on the screen
			    // rather than on the space left beside any action items.
			    txvPars.width = metrics.widthPixels;
			    txvPars.leftMargin = 0;	
			    titleTextView.setLayoutParams(txvPars);
			    titleTextView.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Same as centerActionBarTitle, except the left margin is menuWidth pixels: on a
	 * 1080-pixel-wide screen with menuWidth 120, the title view starts 120 pixels in while still
	 * being 1080 pixels wide.
	 */
	public static void centerActionBarTitleWithLeftMargin(Context context, int menuWidth) {

		int titleId = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			titleId = context.getResources().getIdentifier("action_bar_title",
					"id", "android");
		}
		
		if(titleId > 0) {
			 TextView titleTextView = (TextView) ((Activity) context).getWindow().getDecorView().findViewById(titleId);
			    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			    LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
			    txvPars.gravity = Gravity.CENTER_HORIZONTAL;
			    
			    txvPars.width = metrics.widthPixels;
			    txvPars.leftMargin = menuWidth;	
			    titleTextView.setLayoutParams(txvPars);
			    titleTextView.setGravity(Gravity.CENTER);			    
		}
	}

	/**
	 * Shows the title and custom views, and turns off both the up affordance and the home button.
	 */
	public static void setupActionBar(String activityname, ActionBar ab) {
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setIcon(new ColorDrawable(Color.TRANSPARENT));
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(false);
	}
	
	/**
	 * Like setupActionBar, but it turns the up affordance on and leaves the home-button enabled
	 * state as it was.
	 */
	public static void setupActionBarCanBack(String activityname, ActionBar ab) {
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setIcon(new ColorDrawable(Color.TRANSPARENT));
		ab.setDisplayHomeAsUpEnabled(true);
	}
}
