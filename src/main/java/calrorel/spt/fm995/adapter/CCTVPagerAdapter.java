/*
 * Backs a two-page pager that shows the same camera in two modes: both pages are
 * CameraViewerController fragments given a copy of the caller's bundle, page 0 with isStream false
 * and page 1 with isStream true. Each page copies the bundle before adding its flag, so the flag
 * never lands in the other page's arguments or in the caller's bundle. The title, icon and
 * screen-name lookups repeat the five-tab table of the main sections adapter, not the two camera
 * pages.
 */
package calrorel.spt.fm995.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import fm995.g95route.R;

import calrorel.spt.fm995.controller.CameraViewerController;

public class CCTVPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Used only to resolve title strings.
	 */
	Context mContext;
	/**
	 * Base arguments for both pages, copied with new Bundle(bundle) on each getItem call.
	 */
	Bundle bundle;

    public CCTVPagerAdapter(Context context, FragmentManager fm, Bundle bundle) {
        super(fm);
        mContext = context;
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int i) {
    	Fragment fragment = null;
    	// Logs each position the pager asks for, which shows when a page fragment is created.
    	Log.d("getItem",i+"");
        switch (i) {
            case 0:
            	fragment = new CameraViewerController();
            	// Copying first keeps the two pages' isStream values apart; writing into the
            	// shared bundle would give both fragments the same object and the flag of
            	// whichever page was built last.
            	Bundle args1 = new Bundle(bundle);
            	args1.putBoolean("isStream", false);
            	fragment.setArguments(args1);
            	break;
            case 1:
            		fragment = new CameraViewerController();
            		Bundle args = new Bundle(bundle);
            		args.putBoolean("isStream", true);
            		fragment.setArguments(args);
            	break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Only positions 0 and 1 have fragments in getItem.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	// Position 0 gets the news title and 1 the around-info title; positions without a case
    	// give null.
    	String title = null;
        switch (position) {
            case 0:
            	title = mContext.getResources().getString(R.string.fm_news);
            	break;
            case 1:
            	title = mContext.getResources().getString(R.string.fm_aroundinfo);
            	break;
            case 2:
            	title = mContext.getResources().getString(R.string.fm_listen_radio);
            	break;
            case 3:
            	title = mContext.getResources().getString(R.string.fm_callcenter);
            	break;
            case 4:
            	title = mContext.getResources().getString(R.string.fm_profile);
            	break;
        }
        return title;
    }

    public int getPageIcon(int position) {
    	// Unmatched positions, such as 4 or 9, fall back to the profile icon.
    	int icon = R.drawable.icon_nav_profile;
        switch (position) {
            case 0:
            	icon = R.drawable.icon_nav_news;
            	break;
            case 1:
            	icon = R.drawable.icon_nav_around_me;
            	break;
            case 2:
            	icon = R.drawable.icon_nav_radio;
            	break;
            case 3:
            	icon = R.drawable.icon_nav_call;
            	break;
        }
        return icon;
    }
    
    public int getSelectedPageIcon(int position) {
    	int icon = R.drawable.icon_nav_profile_selected;
        switch (position) {
            case 0:
            	icon = R.drawable.icon_nav_news_selected;
            	break;
            case 1:
            	icon = R.drawable.icon_nav_around_me_selected;
            	break;
            case 2:
            	icon = R.drawable.icon_nav_radio_selected;
            	break;
            case 3:
            	icon = R.drawable.icon_nav_call_selected;
            	break;
        }
        return icon;
    }
    
    public String getSelectedPageScreenName(int position){
    	// Returns the main-tab screen names by position, with screen for any unmatched value.
    	String screenName = "screen";
    	switch (position) {
        	case 0:
        		screenName = "Newsfeed-screen";
        		break;
        	case 1:
        		screenName = "Maps-screen";
        		break;
        	case 2:
        		screenName = "Radio-screen";
        		break;
        	case 3:
        		screenName = "Callcenter-screen";
        		break;
        	case 4:
        		screenName = "Profile-screen";
        		break;
    	}
    	return screenName;
    }
}
