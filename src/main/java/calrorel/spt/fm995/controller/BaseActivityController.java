/*
 * Provides activities with shared helpers: action-bar styling (overlay, transparent, default
 * colour, hidden), lookup of the ApiClient registered as "apiClient" in the ServiceLocator
 * singleton, and screen-view analytics through the application's tracker. The action-bar helpers
 * call getActionBar(), so they need a theme that supplies an action bar.
 */
package calrorel.spt.fm995.controller;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm995.g95route.R;

import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.service.ServiceLocator;

public class BaseActivityController extends FragmentActivity {

    /**
     * The window accepts requestFeature only before content is added, so call this in onCreate
     * ahead of setContentView or Android throws.
     */
    protected void requestActionBarOverlay() {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    /**
     * Paints both the main and the stacked bar with the same colour; with the overlay feature the
     * content is drawn beneath the bar.
     */
    protected void getActionBarTransparent() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_transparent)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_transparent)));
    }

    /**
     * Restores the actionbar colour on both bars; the title is switched on and then off, so it
     * ends up hidden.
     */
    protected void getActionBarDefaultColor() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    protected void getActionBarHidden(){
        getActionBar().hide();
    }
    protected ApiClient getService() {
        return ServiceLocator.getInstance().getService("apiClient", ApiClient.class);
    }


    /**
     * The name gets an "-android" suffix, e.g. "Roadlist-screen" is sent as
     * "Roadlist-screen-android". Any exception, including a failed cast when the application is
     * not a Bootstrap, is printed and swallowed, so analytics never stops the screen.
     */
    protected void sendDatatoAnalytic(String screenName) {

        try {
            Tracker t = ((Bootstrap) getApplication()).getTracker(
                    Bootstrap.TrackerName.APP_TRACKER);
            t.setScreenName(screenName + "-android");
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
