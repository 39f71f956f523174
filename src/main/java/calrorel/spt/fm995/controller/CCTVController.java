/*
 * Shows one traffic camera as pages in a ViewPager, chosen through a TabHost strip above it. The
 * arguments must hold a TrafficCamera under EXTRA_TAG_CAMERA, and the same bundle goes to
 * CCTVPagerAdapter. The first tab is always added; a second is added only when the camera's
 * refresh-jpg string is non-empty, otherwise the tab row is collapsed. Choosing a tab moves the
 * pager to the same index, and creating the view sends a screen hit and a CCTV view event.
 */
package calrorel.spt.fm995.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm995.g95route.R;


import calrorel.spt.fm995.adapter.CCTVPagerAdapter;
import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.model.TrafficCamera;

public class CCTVController extends BaseController implements TabHost.OnTabChangeListener {

    /**
     * Argument key for the serialized TrafficCamera.
     */
    public static String EXTRA_TAG_CAMERA = "extra_tag_camera";
    /**
     * Screen name used for analytics.
     */
    String TAG = "CCTV-screen";
    TabHost tabHost;
    ViewPager mViewPager;
    CCTVPagerAdapter pageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_controller_cctv, container, false);
        // The child fragment manager nests the pages inside this fragment rather than in the
        // activity.
        pageAdapter = new CCTVPagerAdapter(getActivity(), getChildFragmentManager(), getArguments());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(pageAdapter);

        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        // A TabHost found by id rather than through a TabActivity needs setup() before any tab is
        // added.
        tabHost.setup();

        // getArguments() must be non-null and hold the camera, and getRefreshjpg() must not return
        // null for the check below.
        TrafficCamera camera = (TrafficCamera) getArguments().getSerializable(EXTRA_TAG_CAMERA);

        addTab(this, this.tabHost, this.tabHost.newTabSpec("Gif").setIndicator("ภาพเคลื่อนไหวจากแฟ้ม"),
                new TabInfo("Gif", pageAdapter.getItem(0).getClass(), savedInstanceState));
        if (!camera.getRefreshjpg().equals("")) {
            addTab(this, this.tabHost, this.tabHost.newTabSpec("Stream").setIndicator("ภาพเคลื่อนไหวถ่ายทอดสด"),
                    new TabInfo("Stream", pageAdapter.getItem(0).getClass(), savedInstanceState));


        } else {
            // Only one tab: collapse the tab bar
            tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 0;

        }

        tabHost.setOnTabChangedListener(this);

        sendDatatoAnalytic(TAG);
        // An event with category "CCTV", action "view" and the camera's location name as its
        // label.
        sendDatatoAnalyticCCTV(camera.getCameraLocation().getLocationName());
        return rootView;
    }

    /**
     * The first parameter is this fragment; it must not be null.
     */
    private static void addTab(CCTVController fragment, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // TabFactory is an inner class, so it needs the enclosing fragment instance; the tab's
        // content is a blank view because the pages live in the ViewPager.
        tabSpec.setContent(fragment.new TabFactory(fragment.getActivity()));
        tabHost.addTab(tabSpec);
    }

    /**
     * The tab index maps to the pager index: tab 0 shows page 0, tab 1 shows page 1.
     */
    @Override
    public void onTabChanged(String tabId) {
        Log.d(getClass().getSimpleName(), "onTabChanged");
        int pos = this.tabHost.getCurrentTab();
        this.mViewPager.setCurrentItem(pos);
    }

    private class TabInfo {
        private String tag;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }
    }

    /**
     * Returns a new zero-sized empty view for any tag, so the TabHost content area takes no room.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * Exceptions are printed and swallowed, as with the screen hits.
     */
    protected void sendDatatoAnalyticCCTV(String cameraName) {

        try {
            Tracker t = ((Bootstrap) getActivity().getApplication()).getTracker(
                    Bootstrap.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("CCTV")
                    .setAction("view")
                    .setLabel(cameraName)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
