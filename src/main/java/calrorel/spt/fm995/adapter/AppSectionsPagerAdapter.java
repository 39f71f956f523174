/*
 * Supplies the five main tabs of a view pager: each position from 0 to 4 maps to one fragment, one
 * title string, a normal and a selected icon, and a screen name. All five lookups share one tab
 * order (news, around-info map, radio, call center, profile), so adding or moving a tab means
 * changing every switch and getCount together. getItem builds a new fragment on each call and
 * leaves the reuse of created fragments to FragmentPagerAdapter.
 */
package calrorel.spt.fm995.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fm995.g95route.R;

import calrorel.spt.fm995.controller.CallController;
import calrorel.spt.fm995.controller.MapInfoController;
import calrorel.spt.fm995.controller.NewsController;
import calrorel.spt.fm995.controller.ProfileController;
import calrorel.spt.fm995.controller.RadioController;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Held only to read title strings from resources in getPageTitle.
	 */
	Context mContext;

    public AppSectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int i) {
    	// A position outside 0 to 4 returns null; the pager asks only for positions below
    	// getCount, which is 5 to match the cases here.
    	Fragment fragment = null;
        switch (i) {
            case 0:
            	fragment = new NewsController();
            	break;
            case 1:
            	fragment = new MapInfoController();
            	break;
            case 2:
            	fragment = new RadioController();
            	break;
            case 3:
            	fragment = new CallController();
            	break;
            case 4:
            	fragment = new ProfileController();
            	break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in getItem and getPageTitle.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	// Unmatched positions give a null title.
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
    	// The profile icon is the default rather than a case, so position 4, and any unmatched
    	// value such as 7, returns it.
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
    	// Same defaulting as getPageIcon: position 4, or any unmatched value, gets the selected
    	// profile icon.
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
    	// Unmatched positions give the generic name screen; positions 0 to 4 follow the tab order.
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
