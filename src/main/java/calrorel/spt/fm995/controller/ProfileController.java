/*
 * Fragment showing the user's profile and four numbered location slots kept in PrefManager. initUI
 * rereads the user and slots 1 to 4 on every resume and every back stack change. For each slot it
 * picks name, colour, pin and add-or-delete icon by whether the name equals the default
 * placeholder string. Tapping a row, or the add icon of an empty slot, opens PersonalizeController
 * with that slot's location and number. The trash icon on a filled slot asks for confirmation,
 * deletes it, uploads the remaining list with PoiUpdateTask and redraws.
 */
package calrorel.spt.fm995.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.views.CircleImageView;

import org.json.JSONException;

public class ProfileController extends BaseController{
	String TAG = "Profile-screen";
	LinearLayout location1_ll, location2_ll, location3_ll, location4_ll;
	TextView location1_name_tv, location2_name_tv, location3_name_tv, location4_name_tv;
	ImageView location1_pin_imv, location2_pin_imv, location3_pin_imv, location4_pin_imv;
	ImageView location1_add_delete_imv, location2_add_delete_imv, location3_add_delete_imv, location4_add_delete_imv;
	CircleImageView profilePic_imv;
	PoiUpdateTask poiUpdateTask;
	View rootView;
	FragmentManager.OnBackStackChangedListener backStackListener;
	/**
	 * PersonalizeController reads the extras under these same two key names.
	 */
	public static String EXTRA_LOCATION_TAG = "extra_location";
	public static String EXTRA_LOCATION_POSITION = "extra_location_position";
	User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.view_controller_profile, container, false);
		
		location1_ll = (LinearLayout) rootView.findViewById(R.id.location1_ll);
		location2_ll = (LinearLayout) rootView.findViewById(R.id.location2_ll);
		location3_ll = (LinearLayout) rootView.findViewById(R.id.location3_ll);
		location4_ll = (LinearLayout) rootView.findViewById(R.id.location4_ll);
		
		location1_name_tv = (TextView) rootView.findViewById(R.id.location1_name_tv);
		location2_name_tv = (TextView) rootView.findViewById(R.id.location2_name_tv);
		location3_name_tv = (TextView) rootView.findViewById(R.id.location3_name_tv);
		location4_name_tv = (TextView) rootView.findViewById(R.id.location4_name_tv);
		
		location1_pin_imv = (ImageView) rootView.findViewById(R.id.location1_pin_imv);
		location2_pin_imv = (ImageView) rootView.findViewById(R.id.location2_pin_imv);
		location3_pin_imv = (ImageView) rootView.findViewById(R.id.location3_pin_imv);
		location4_pin_imv = (ImageView) rootView.findViewById(R.id.location4_pin_imv);
		
		 location1_add_delete_imv = (ImageView) rootView.findViewById(R.id.location1_add_delete_imv);
		 location2_add_delete_imv = (ImageView) rootView.findViewById(R.id.location2_add_delete_imv);
		 location3_add_delete_imv = (ImageView) rootView.findViewById(R.id.location3_add_delete_imv);
		 location4_add_delete_imv = (ImageView) rootView.findViewById(R.id.location4_add_delete_imv);
		 
		 TextView appVersion_tv = (TextView) rootView.findViewById(R.id.appVersion_tv);
		 try {
		    // Builds "(Version name(code))"; for versionName 1.2 and versionCode 5 the text is
		    // "(Version 1.2(5))". If the package is not found, the text is cleared.
		    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		    String version = pInfo.versionName;
		    int verCode = pInfo.versionCode;
	    	appVersion_tv.setText("(Version " + version + "("+ verCode+ ")" + ")");
		} catch (PackageManager.NameNotFoundException e) {
			appVersion_tv.setText("");
			e.printStackTrace();
		}
		 
		profilePic_imv = (CircleImageView) rootView.findViewById(R.id.profilePic);
		
		Button editProfile_btn = (Button) rootView.findViewById(R.id.editProfile_btn);
		editProfile_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), EditProfileController.class));
			}
		});
		
		// Rebuilds the slots whenever the fragment back stack changes, until the view is destroyed.
		backStackListener = getListener();
		// The same instance is kept in backStackListener so onDestroyView can remove exactly that
		// listener.
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		try {
			// Any exception from initUI is printed and swallowed, so bad stored data leaves a
			// partly filled screen instead of stopping onResume.
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	public void initUI() {
		user = PrefManager.getUser(getActivity());

        // With no stored user, the name and id views keep their layout text; a null TRS number
        // hides its whole row.
        if (user != null) {
        	((TextView)rootView.findViewById(R.id.name_tv)).setText(user.getUserFirstname() + " " + user.getUserLastname());
        	if (user.getUserTRSNumber()!=null) {
                ((TextView)rootView.findViewById(R.id.user_id_tv)).setText(user.getUserTRSNumber());
            } else {
                ((LinearLayout)rootView.findViewById(R.id.trsnumber_ll)).setVisibility(View.GONE);
            }
        }
        
        
        // Slot numbers are 1-based. Each listener below captures the location loaded in this call;
        // because initUI reruns on resume and back stack changes, new listeners replace the old
        // ones with fresh data.
        final LocationImpl location1 = PrefManager.getSavedLocation(getActivity(), 1);
        location1_name_tv.setText(getLocationName(location1));
        location1_name_tv.setTextColor(getLocationNameTextColor(location1));
        location1_pin_imv.setImageResource(getLocationPinIcon(location1));
        location1_add_delete_imv.setImageResource(getLocationAddDeleteIcon(location1));
		location1_add_delete_imv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A filled slot's icon deletes it, and an empty slot's icon opens the map to add
				// one, matching the icon chosen by getLocationAddDeleteIcon.
				if (!location1.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
					deleteLocation(1);
				}else{
					goToMap(1,location1);
				}
			}
		});
		
		 // Tapping the row always opens the map, so a filled slot can be edited in place.
		 location1_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						goToMap(1,location1);
				}
			});
        
        final LocationImpl location2 = PrefManager.getSavedLocation(getActivity(), 2);
        location2_name_tv.setText(getLocationName(location2));
        location2_name_tv.setTextColor(getLocationNameTextColor(location2));
        location2_pin_imv.setImageResource(getLocationPinIcon(location2));
        location2_add_delete_imv.setImageResource(getLocationAddDeleteIcon(location2));
		location2_add_delete_imv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!location2.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
					deleteLocation(2);
				}else{
					goToMap(2,location2);
				}
			}
		});
		
		location2_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					goToMap(2,location2);
			}
		});
		
        final LocationImpl location3 = PrefManager.getSavedLocation(getActivity(), 3);
        location3_name_tv.setText(getLocationName(location3));
        location3_name_tv.setTextColor(getLocationNameTextColor(location3));
        location3_pin_imv.setImageResource(getLocationPinIcon(location3));
        location3_add_delete_imv.setImageResource(getLocationAddDeleteIcon(location3));
		location3_add_delete_imv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!location3.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
					deleteLocation(3);
				}else{
					goToMap(3,location3);
				}
			}
		});
		
		location3_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					goToMap(3,location3);
			}
		});
		
        final LocationImpl location4 = PrefManager.getSavedLocation(getActivity(), 4);
        location4_name_tv.setText(getLocationName(location4));
        location4_name_tv.setTextColor(getLocationNameTextColor(location4));
        location4_pin_imv.setImageResource(getLocationPinIcon(location4));
        location4_add_delete_imv.setImageResource(getLocationAddDeleteIcon(location4));
		location4_add_delete_imv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!location4.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
					deleteLocation(4);
				}else{
					goToMap(4,location4);
				}
			}
		});
		
		location4_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					goToMap(4,location4);
			}
		});
		
        // An empty image string means no picture, and the view then keeps whatever it showed
        // before. The profile-update flag is cleared whenever it is set, and the thumbnail is
        // loaded either way.
        if(user != null && !user.getUserImage().equals("")){
            if(PrefManager.isProfileUpdate(getActivity())){
                PrefManager.setIsProfileUpdate(getActivity(), false);
            }
            ImageLoader.getInstance().displayImage(user.getUserImageThumbnail(), profilePic_imv, imageLoaderOptions());
        }
	}
	
	private DisplayImageOptions imageLoaderOptions() {
        // Memory and disk caching are both off, so every initUI downloads the thumbnail again.
        return new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
    }
	
	/**
	 * Returns the stored geocoder text, or "-" when it is null.
	 */
	String getLocationGeocoder(LocationImpl location){
		if (location.getGeocoder()!=null) {
			return location.getGeocoder();
		}else{
			return "-";
		}
	}
	
	/**
	 * Placeholder slots show the placeholder string; all others show their stored name.
	 */
	String getLocationName(LocationImpl location){
		if (location.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
			return getString(R.string.fm_profile_default_location_name);
		}
		return location.getLocationName();
	}
	
	/**
	 * Empty slots use black_transparent and filled ones use font_blue.
	 */
	int getLocationNameTextColor(LocationImpl location){
		if (location.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
			return getResources().getColor(R.color.black_transparent);
		}
		return getResources().getColor(R.color.font_blue);
	}

	/**
	 * Empty slots get icon_pin_favorite2 and filled ones get icon_pin_favorite.
	 */
	int getLocationPinIcon(LocationImpl location){
		if (location.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
			return R.drawable.icon_pin_favorite2;
		}
		return R.drawable.icon_pin_favorite;
	}
	
	/**
	 * Empty slots get the add icon and filled ones the trash icon; the click handlers in initUI
	 * follow the same test.
	 */
	int getLocationAddDeleteIcon(LocationImpl location){
		if (location.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
			return R.drawable.icon_add_location;
		}
		return R.drawable.icon_trash;
	}
	
    private FragmentManager.OnBackStackChangedListener getListener()
    {
        return new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {

                // Rebuilds every slot so changes made on other screens appear once the back stack
                // changes.
                initUI();
                
            }
        };
    }
	
	/**
	 * Shows a dialog with the fixed message text and OK and cancel buttons. OK removes the slot
	 * from preferences, starts the upload with the user field from the last initUI, and redraws at
	 * once without waiting for the server. Cancel only dismisses.
	 */
	void deleteLocation(final int position){
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage("ยืนยันการลบ");
        ab.setPositiveButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               PrefManager.deleteSavedLocation(getActivity(),position);
               poiUpdateTask = new PoiUpdateTask();
               poiUpdateTask.execute();
               initUI();
            }

        });
        ab.setNegativeButton(getString(R.string.fm_cancel),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        ab.create().show();
	}
	
	/**
	 * Sends the slot's current location and its number to PersonalizeController, which reads them
	 * in its onCreate.
	 */
	void goToMap(final int position, LocationImpl location){
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_LOCATION_TAG, location);
		bundle.putInt(EXTRA_LOCATION_POSITION, position);
		Intent personalizeIntent = new Intent(getActivity(),PersonalizeController.class);
		personalizeIntent.putExtras(bundle);
		startActivity(personalizeIntent);
	}
	
	/**
	 * Reads the saved list in the background and sends it with the user to the server. A
	 * JSONException yields null, and the result is only logged, never shown.
	 */
	private class PoiUpdateTask extends AsyncTaskImpl<Void, Void, StatusResponse > {

        @Override
        public StatusResponse doInBackgroundImpl(Void... params) {
        	StatusResponse response = null;
			ArrayList<LocationImpl> locationList = PrefManager.getSavedLocationList(ProfileController.this.getActivity());
			try {
				response = ServiceLocator.getInstance().getService("apiClient", ApiClient.class).poiUpdate(ProfileController.this.getActivity(), ProfileController.this.user, locationList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return response;
        }

        @Override
        public void onReceivedResult(StatusResponse result) {
			if (result!=null) {
				LogUtils.d(ProfileController.this.TAG, result.getMessage());
			}
        }
    }
}
