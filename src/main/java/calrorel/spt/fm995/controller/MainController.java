/*
 * Hosts the app's tabbed main screen: action bar tabs mirror the pages of a ViewPager fed by
 * AppSectionsPagerAdapter, and swipes and tab taps are kept in step through onPageSelected and
 * onTabSelected. Tabs 0, 1 and 3 each keep a Stack of fragments pushed over their page, and
 * setHomeButton and onBackPressed read these stacks to choose between a back arrow and the plain
 * bar, and between popping a fragment and finishing. currentfragment tracks what is on screen, and
 * the options menu, volume keys and activity results all branch on its class. Login, terms of
 * service, sharing of picked or captured media and place search are done by launching other
 * activities and routing their results back through onActivityResult.
 */
package calrorel.spt.fm995.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm995.g95route.R;

import io.vov.vitamio.LibsChecker;

import java.util.Stack;

import calrorel.spt.fm995.adapter.AppSectionsPagerAdapter;
import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.utils.ActionBarUtils;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.VideoPicker;
import calrorel.spt.fm995.views.AttachView;

public class MainController extends FragmentActivity implements
		ActionBar.TabListener {

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;

	static String TAG = MainController.class.getSimpleName();
	/**
	 * Fragments pushed over the news page on tab 0; the pin item pushes onto it and onBackPressed
	 * pops it. The other two stacks serve tabs 1 and 3 through getStackFragMent.
	 */
	public Stack<Fragment> newsFragmentStack;
	public Stack<Fragment> mapInfoFragmentStack;
	public Stack<Fragment> callFragmentStack;
	/**
	 * Set in onCreate so other screens can reach this activity; getInstance returns null until the
	 * first onCreate has run.
	 */
	public static MainController instance;

	/**
	 * Position of the tab most recently left; a cancelled login sends the pager back to it, and
	 * showLoginFromShare resets it to 0 so that cancelling lands on the first tab.
	 */
	public int lastTabSelected = 0;
	public int currentTabSelect = 0;
	/**
	 * Fragment treated as on screen; it is compared by simple class name throughout to choose menu
	 * items, key handling and where results go.
	 */
	public Fragment currentfragment;
	/**
	 * Shared by every login launch so onActivityResult can recognise the login result whichever
	 * path opened it.
	 */
	int LOGIN_REQUEST_CODE = 777;
	int menuWidth = 0;

	public static MainController getInstance() {
		LogUtils.d(TAG, "getInstance");
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_main);
		instance = this;
		// The stacks are created before setupActionBar because adding the first tab selects it,
		// and onTabSelected then calls setHomeButton, which reads them.
		newsFragmentStack = new Stack<Fragment>();
		mapInfoFragmentStack = new Stack<Fragment>();
		callFragmentStack = new Stack<Fragment>();

		setupActionBar();

		// Without a saved login the login screen opens over this one; its result comes back
		// through the LOGIN_REQUEST_CODE branches of onActivityResult.
		if (!PrefManager.isLogin(MainController.this)) {
			startActivityForResult(new Intent(MainController.this,
					LoginController.class), LOGIN_REQUEST_CODE);
		}

		getSupportFragmentManager().addOnBackStackChangedListener(getListener());

		// A stored width of 0 means none has been saved yet, so the display width in pixels is
		// measured once and kept for later runs.
		if (PrefManager.getScreenWidth(this) == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			PrefManager.setScreenWidth(this, width);
		}
		if (!LibsChecker.checkVitamioLibs(this))
			return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtils.d(TAG, "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_news_viewer, menu);
		if (currentfragment != null) {
			LogUtils.d(TAG,
					"currentfragment = "
							+ currentfragment.getClass().getSimpleName());
			// Items are toggled only when a current fragment is known; with none, each inflated
			// item keeps the visibility set in the menu resource.
			menu.findItem(R.id.menu_pin).setVisible(isShowPinMenu());
			menu.findItem(R.id.menu_logout).setVisible(isShowLogoutMenu());
			menu.findItem(R.id.menu_search).setVisible(isShowSearchMenu());
		}
		return true;
	}

	boolean isShowPinMenu() {
		boolean result = false;
		// Pin is offered only for a news viewer whose instance exists and that was not opened from
		// the map.
		if (currentfragment.getClass().getSimpleName()
				.equals(NewsViewerController.class.getSimpleName())) {
			if (NewsViewerController.isInstanciated()) {

				LogUtils.d(TAG,
						"NewsViewerController.instance().isFromMap = "
								+ NewsViewerController.instance().isFromMap);
				if (!NewsViewerController.instance().isFromMap) {
					result = true;
				}

			} else {
				result = false;
			}
		}
		return result;
	}

	boolean isShowSearchMenu() {
		boolean result = false;
		if (currentfragment.getClass().getSimpleName()
				.equals(MapInfoController.class.getSimpleName())) {
			// Search stays visible when no map instance exists yet, and hides only for a map
			// opened from the news viewer through the pin item.
			if (MapInfoController.instance == null
					|| !MapInfoController.instance.isFromNewsViewer) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	boolean isShowLogoutMenu() {
		boolean result = false;
		if (currentfragment.getClass().getSimpleName()
				.equals(ProfileController.class.getSimpleName())) {
			result = true;
		}
		return result;
	}

	private void setupActionBar() {
		final ActionBar ab = getActionBar();
		ActionBarUtils.setupActionBar(TAG, ab);

		// Specify that tabs should be displayed in the action bar.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ab.setStackedBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_gradient_background));

		// Create the adapter that will return a fragment for each primary
		// section of the app.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getApplicationContext(), getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between pages, select the
						// corresponding tab.
						ab.setSelectedNavigationItem(position);
					}
				});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			// Each tab gets the tag tab0, tab1 and so on and starts with its unselected icon;
			// onTabSelected and onTabUnselected swap the icon afterwards.
			final String tagName = "tab" + i;

			ab.addTab(ab.newTab()
					.setTag(tagName)
					.setCustomView(
							getTabCustomView(mAppSectionsPagerAdapter
									.getPageIcon(i))).setTabListener(this));
		}
		// Overwrites whatever onTabSelected stored while the tabs were added, so at start the menu
		// and Back see a NewsListController instance.
		currentfragment = new NewsListController();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_pin: {
			// Opens the map for the news being viewed, passing the news and an isFromNewsViewer
			// flag as fragment arguments.
			if (currentfragment.getClass().getSimpleName()
					.equals(NewsViewerController.class.getSimpleName())) {
				if (NewsViewerController.isInstanciated()) {
					News news = NewsViewerController.instance().news;
					MapInfoController mapInfoController = new MapInfoController();
					Bundle bundle = new Bundle();
					bundle.putSerializable(
							NewsViewerController.EXTRA_TAG_NEWS, news);
					bundle.putBoolean("isFromNewsViewer", true);
					mapInfoController.setArguments(bundle);

					android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.add(R.id.news_root_view, mapInfoController);
					ft.addToBackStack(null);
					ft.commit();
					// Pushing onto the news stack makes setHomeButton show the back arrow and lets
					// onBackPressed, while tab 0 is selected, pop this map and fall back to the
					// viewer below.
					newsFragmentStack.push(mapInfoController);
					currentfragment = mapInfoController;

					// Runs the commit now rather than on a later pass of the main loop, so the
					// back-stack listener updates the home button and menu straight away.
					getSupportFragmentManager().executePendingTransactions();
				}
			}

			break;
		}
		case R.id.menu_logout: {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(getString(R.string.fm_logout));
			ab.setPositiveButton(getString(R.string.fm_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout clears the login flag, user, picture path, mobile number,
							// saved location and terms acceptance, then starts a fresh copy of
							// this activity and finishes this one; the new onCreate finds no login
							// and opens the login screen.
							PrefManager.setIsLogin(MainController.this, false);
							PrefManager.saveUser(MainController.this, "");
							PrefManager.setProfilePicPath(MainController.this,
									"");
							PrefManager.setMobileNumber(MainController.this, "");
							PrefManager.clearSavedLocation(MainController.this);
							PrefManager.setIsAcceptTermsOfService(
									MainController.this, false);
							startActivity(new Intent(MainController.this,
									MainController.class));
							finish();
						}
					});
			ab.setNegativeButton(getString(R.string.fm_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			ab.create().show();

			break;
		}
		case R.id.menu_search: {
			// The chosen place returns through onActivityResult, which hands it to
			// MapInfoController.instance.
			startActivityForResult(new Intent(this,
					SearchLocationByNameController.class),
					MapInfoController.PLACE_SEARCH_REQUEST_CODE);
			break;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ActionBar ab = getActionBar();

		currentTabSelect = tab.getPosition();
		// Tab 4 needs a login: without one the pager is not moved and the login screen opens, and
		// onActivityResult then goes to tab 0 on success or back to lastTabSelected on cancel.
		if (currentTabSelect == 4 && !PrefManager.isLogin(this)) {
			showLogin();
		} else {
			mViewPager.setCurrentItem(currentTabSelect);

			ImageView tab_icon = (ImageView) tab.getCustomView().findViewById(
					R.id.tab_icon_imv);
			tab_icon.setImageResource(mAppSectionsPagerAdapter
					.getSelectedPageIcon(currentTabSelect));

			ab.setTitle(mAppSectionsPagerAdapter.getPageTitle(tab.getPosition()));
			currentfragment = mAppSectionsPagerAdapter.getItem(tab.getPosition());
			LogUtils.d(
					TAG,
					"onTabSelected "
							+ currentfragment.getClass().getSimpleName());

			// Each selected page is reported to analytics under the screen name the adapter gives
			// for it.
			sendDatatoAnalytic(mAppSectionsPagerAdapter
					.getSelectedPageScreenName(tab.getPosition()));
		}
		// Runs in both branches so the menu and home button follow the new tab even when login was
		// shown instead.
		invalidateOptionsMenu();
		setHomeButton();
	}

	protected void sendDatatoAnalytic(String screenName) {
		try {
			Tracker t = ((Bootstrap) getApplication())
					.getTracker(Bootstrap.TrackerName.APP_TRACKER);
			// The screen name gets an -android suffix; any failure, such as the application not
			// being a Bootstrap, is printed and the hit is dropped.
			t.setScreenName(screenName + "-android");
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLogin() {
		startActivityForResult(
				new Intent(MainController.this, LoginController.class),
				LOGIN_REQUEST_CODE);
	}

	public void showLoginFromShare() {
		lastTabSelected = 0;
		LogUtils.e(TAG, "showLoginFromShare " + lastTabSelected);
		startActivityForResult(
				new Intent(MainController.this, LoginController.class),
				LOGIN_REQUEST_CODE);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ImageView tab_icon = (ImageView) tab.getCustomView().findViewById(
				R.id.tab_icon_imv);
		tab_icon.setImageResource(mAppSectionsPagerAdapter.getPageIcon(tab
				.getPosition()));
		// Records the tab being left, which is where a cancelled login returns the pager.
		lastTabSelected = tab.getPosition();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@SuppressLint("InflateParams")
	View getTabCustomView(int iconResID) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		View v = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.view_custom_actionbar_tab, null, false);
		ImageView tab_icon = (ImageView) v.findViewById(R.id.tab_icon_imv);
		tab_icon.setImageResource(iconResID);

		// Padding is 0 dip and so converts to 0 pixels, leaving each icon exactly the screen width
		// divided by the tab count; for example 1080 pixels over five tabs gives 216.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				0, getResources().getDisplayMetrics());

		int iconWidth = (width / mAppSectionsPagerAdapter.getCount())- (padding *2);
		
		tab_icon.getLayoutParams().width = iconWidth;
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d(TAG, "onActivityResult");
		if (resultCode == Activity.RESULT_OK) { // RESULT_OK = -1
			LogUtils.d(TAG, "resultCode = ok");

			try {
				// Photo and video results each open ShareController with a share type and a file
				// path; picked items resolve the path from the returned data, while captured ones
				// read the picker's temporary path and need no data.
				if (requestCode == PhotoPicker.SELECT_PICTURE_REQUEST_CODE) {

					String photoPath = PhotoPicker.getInstance().getPhotoPath(
							this, data);

					Intent shareIntent = new Intent(this, ShareController.class);
					Bundle b = new Bundle();
					b.putString(ShareController.SHARE_TYPE_KEY,
							ShareController.SHARE_TYPE_PHOTO);
					b.putString(ShareController.SHARE_PHOTO_PATH, photoPath);
					shareIntent.putExtras(b);
					startActivity(shareIntent);

				} else if (requestCode == PhotoPicker.TAKE_PICTURE_REQUEST_CODE) {

					String photoPath = PhotoPicker.getInstance()
							.getTmpDataPath(this);

					Intent shareIntent = new Intent(this, ShareController.class);
					Bundle b = new Bundle();
					b.putString(ShareController.SHARE_TYPE_KEY,
							ShareController.SHARE_TYPE_PHOTO);
					b.putString(ShareController.SHARE_PHOTO_PATH, photoPath);
					shareIntent.putExtras(b);
					startActivity(shareIntent);

				} else if (requestCode == VideoPicker.SELECT_VIDEO_REQUEST_CODE) {

					String videoPath = VideoPicker.getInstance().getVideoPath(
							this, data);

					Intent shareIntent = new Intent(this, ShareController.class);
					Bundle b = new Bundle();
					b.putString(ShareController.SHARE_TYPE_KEY,
							ShareController.SHARE_TYPE_VIDEO);
					b.putString(ShareController.SHARE_VIDEO_PATH, videoPath);
					shareIntent.putExtras(b);
					startActivity(shareIntent);

				} else if (requestCode == VideoPicker.TAKE_VIDEO_REQUEST_CODE) {

					String videoPath = VideoPicker.getInstance().getTmpDataPath(
							this);

					Intent shareIntent = new Intent(this, ShareController.class);
					Bundle b = new Bundle();
					b.putString(ShareController.SHARE_TYPE_KEY,
							ShareController.SHARE_TYPE_VIDEO);
					b.putString(ShareController.SHARE_VIDEO_PATH, videoPath);
					shareIntent.putExtras(b);
					startActivity(shareIntent);

				} else if (requestCode == MapInfoController.PLACE_SEARCH_REQUEST_CODE) {
					try {
						LocationImpl location = (LocationImpl) data
								.getSerializableExtra(SearchLocationByNameController.PLACE_SEARCH_EXTRA);
						// A missing map instance or a null data intent raises here, and the error
						// is printed and ignored.
						MapInfoController.instance.fromSearchLocation(location);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (requestCode == AttachView.SELECT_LOCATION_REQUEST_CODE
						&& currentfragment.getClass().getSimpleName()
								.equals(CallController.class.getSimpleName())
						&& CallController.instance != null) {
					// A chosen location is applied only when the call screen is current and its
					// instance exists; otherwise the result is dropped.
					CallController.instance.location = (LocationImpl) data
							.getSerializableExtra(LocationChooserController.CHOOSE_LOCATION_KEY);
					CallController.instance.refreshLocationName();
				}

				// Checked apart from the chain above; a successful login always returns to the
				// first tab.
				if (requestCode == LOGIN_REQUEST_CODE) {
					LogUtils.e(TAG, "requestCode == LOGIN_REQUEST_CODE");
					mViewPager.setCurrentItem(0);
					ActionBar ab = getActionBar();
					ab.setSelectedNavigationItem(0);

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// A cancelled or failed login restores the tab left before login opened, undoing a tap
			// on tab 4.
			if (requestCode == LOGIN_REQUEST_CODE) {
				LogUtils.e(TAG, "requestCode == LOGIN_REQUEST_CODE "
						+ lastTabSelected);
				mViewPager.setCurrentItem(lastTabSelected);
				ActionBar ab = getActionBar();
				ab.setSelectedNavigationItem(lastTabSelected);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a logged-in user who has not accepted the terms gets that
		// screen each time this activity comes back to the front.
		if (PrefManager.isLogin(MainController.this)
				&& !PrefManager.isAcceptTermsOfService(this)) {

			startActivity(new Intent(this, TermOfServiceController.class));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			// Any push or pop of fragment transactions refreshes the back arrow and the menu to
			// match the new top fragment.
			public void onBackStackChanged() {
				LogUtils.d(TAG, "onBackStackChanged");
				setHomeButton();
				invalidateOptionsMenu();
			}
		};
	}

	void setHomeButton() {
		// Tabs 0, 1 and 3 fall through to the stack check below; every other tab gets the plain
		// action bar with no back arrow.
		switch (currentTabSelect) {
		case 0:
			break;
		case 1:
			break;
		case 3:

			break;

		default:
			ActionBarUtils.setupActionBar(TAG, getActionBar());
			return;
			
		}
		if (currentTabSelect == 0 || currentTabSelect == 1
				|| currentTabSelect == 3) {

			if (getStackFragMent(currentTabSelect) != null
					&& getStackFragMent(currentTabSelect).size() > 0) {
				ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
			} else {
				ActionBarUtils.setupActionBar(TAG, getActionBar());
			}
		}
	}

	/**
	 * Maps a tab position to its fragment stack; tabs 2 and 4, like any other position, have none
	 * and give null.
	 */
	Stack<Fragment> getStackFragMent(int position) {
		Stack<Fragment> resutl = null;
		switch (position) {
		case 0:
			resutl = newsFragmentStack;
			break;
		case 1:
			resutl = mapInfoFragmentStack;
			break;
		case 3:
			resutl = callFragmentStack;
			break;

		default:
			return null;
		}
		return resutl;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed "
				+ currentfragment.getClass().getSimpleName()
				+ " currentTabSelect=" + currentTabSelect);

		// On a stacked tab a non-empty stack is popped and currentfragment becomes the new top or,
		// once the stack is empty, the tab's own page, while super.onBackPressed pops the matching
		// transaction; an empty stack finishes the activity. Other tabs use only the default
		// handling.
		if (currentTabSelect == 0 || currentTabSelect == 1
				|| currentTabSelect == 3) {
			if (!getStackFragMent(currentTabSelect).isEmpty()) {
				getStackFragMent(currentTabSelect).pop();
				LogUtils.i(TAG, "getStackFragMent(currentTabSelect).size()="
						+ getStackFragMent(currentTabSelect).size());
				if (!getStackFragMent(currentTabSelect).isEmpty()) {
					// Reads the new top without removing it, so the stack and the fragment back
					// stack stay the same size.
					currentfragment = getStackFragMent(currentTabSelect)
							.elementAt(
									getStackFragMent(currentTabSelect).size() - 1);
				} else {
					currentfragment = mAppSectionsPagerAdapter
							.getItem(currentTabSelect);
				}
			} else {
				LogUtils.i(TAG, "getStackFragMent(currentTabSelect).isEmpty()");
				finish();
			}
			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
		// The menu is rebuilt because currentfragment may have changed.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as consumed, so on the radio screen the system volume is
		// not also changed.
		boolean result = true;
	    switch(keyCode) {        
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    case KeyEvent.KEYCODE_VOLUME_UP:
	        // volume keys drive the radio volume bar while the radio is shown; elsewhere they go on
	        // to the system
	    	if(currentfragment.getClass().getSimpleName()
					.equals(RadioController.class.getSimpleName()))
	    		RadioController.instance.setVolumeSeekBarProgress(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
	    	else
	    		result = super.onKeyDown(keyCode, event);
	        break;
	    default:
	    	result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}

}
