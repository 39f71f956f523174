/*
 * Gives fragments the same helpers as the activity base, reaching the window, action bar and
 * application through getActivity(). Because every helper goes through the host activity, each one
 * works only while the fragment is attached, from onAttach to onDetach.
 */
package calrorel.spt.fm995.controller;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm995.g95route.R;

import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.service.ServiceLocator;

public class BaseController extends Fragment {


    /**
     * Affects the host window, and Android only allows feature requests before the activity's
     * content is set.
     */
    protected void requestActionBarOverlay() {
        getActivity().getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    protected void getActionBarTransparent() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_transparent)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_transparent)));
    }

    /**
     * Sets the actionbar colour on both bars of the host activity and leaves its title hidden.
     */
    protected void getActionBarDefaultColor() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }
    protected void getActionBarHidden(){
        getActivity().getActionBar().hide();
    }

    /**
     * Every call asks the ServiceLocator singleton for the service registered under "apiClient",
     * cast to ApiClient.
     */
    protected ApiClient getService() {
        return ServiceLocator.getInstance().getService("apiClient", ApiClient.class);
    }


    /**
     * Sends a screen view named screenName plus "-android"; a detached fragment or a non-Bootstrap
     * application raises an exception here, which is printed and ignored.
     */
    protected void sendDatatoAnalytic(String screenName) {

        try {
                Tracker t = ((Bootstrap) getActivity().getApplication()).getTracker(
                        Bootstrap.TrackerName.APP_TRACKER);
                t.setScreenName(screenName + "-android");
                t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
