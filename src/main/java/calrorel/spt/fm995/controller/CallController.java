/*
 * Runs the call-centre screen. A road-list button stacks CallRoadListController over it, and the
 * emergency, call-centre and voicemail buttons stop the radio service if it is running, then pass
 * the user's last known location and a dial string to RequestLISManager. The emergency call
 * requires a login per PrefManager and otherwise opens MobileNumberController. It shares state
 * with MainController through callFragmentStack and currentfragment, so a road list that was open
 * is re-added when this view is rebuilt.
 */
package calrorel.spt.fm995.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fm995.g95route.R;

import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.RequestLISManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.service.RadioService;
import calrorel.spt.fm995.utils.ServiceUtils;
import calrorel.spt.fm995.views.AttachView;

public class CallController extends BaseController {

    String TAG = "Callcenter-screen";
    AttachView attachView;
    /**
     * Static handle reassigned on every onCreateView, so it points to the most recently built
     * view.
     */
    public static CallController instance;
    /**
     * Captured once when the view is created; the buttons and the location label use this
     * snapshot.
     */
    LocationImpl location;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.view_controller_call, container, false);
        instance = this;
        location = UserLocation.getInstance(getActivity()).getLastKnownLocation();

        LinearLayout btn_roadlist = (LinearLayout) rootView.findViewById(R.id.call_roadlist);
        btn_roadlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addcallRoadListFragment(true);
                // Runs the commit at once instead of on a later pass of the main thread.
                getActivity().getSupportFragmentManager().executePendingTransactions();
            }
        });

        LinearLayout btn_emergency = (LinearLayout) rootView.findViewById(R.id.call_emergency);
        btn_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops radio playback before a call is requested.
                stopRadioStream();
                if (PrefManager.isLogin(getActivity())) {
                    // The dial string is fm_tel_number with "81" appended; the call-centre and
                    // voicemail buttons use "82" and "83".
                    RequestLISManager.requestLIS(getActivity(), RequestLISManager.RequestLISType.kRequestLISTypeEmergency, location
                            , getString(R.string.fm_tel_number) + "81");
                } else {

                    // Without a login no call is requested on this tap; the user is sent to enter
                    // a mobile number.
                    startActivity(new Intent(getActivity(), MobileNumberController.class));
                }
            }
        });


        LinearLayout btn_callcenter = (LinearLayout) rootView.findViewById(R.id.call_callcenter);
        btn_callcenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRadioStream();
                RequestLISManager.requestLIS(getActivity(), RequestLISManager.RequestLISType.kRequestLISTypeOperator, location
                        , getString(R.string.fm_tel_number) + "82");
            }
        });


        LinearLayout btn_voicemail = (LinearLayout) rootView.findViewById(R.id.call_voicemail);
        btn_voicemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRadioStream();
                RequestLISManager.requestLIS(getActivity(), RequestLISManager.RequestLISType.kRequestLISTypeVoicemail, location
                        , getString(R.string.fm_tel_number) + "83");
            }
        });


        attachView = (AttachView) rootView.findViewById(R.id.view_container_attach);
        // Only the location name from this view is used; its preview area is hidden.
        attachView.previewContainer.setVisibility(View.GONE);
        refreshLocationName();


        // Restore the road list if it was open before
        if (MainController.getInstance().callFragmentStack.size() > 0) {
            // Passes false because the stack already holds an entry; pushing again would grow it
            // on each rebuild.
            addcallRoadListFragment(false);
        }

        return rootView;
    }

    /**
     * Adds the road list on top of call_rootview (add, not replace) and records it on the back
     * stack; only user taps push onto callFragmentStack, but currentfragment is updated in both
     * cases.
     */
    void addcallRoadListFragment(boolean isPushToFragmentStack) {

        CallRoadListController callRoadListController = new CallRoadListController();
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        ft.add(R.id.call_rootview, callRoadListController);
        ft.addToBackStack(null);
        ft.commit();
        if (isPushToFragmentStack) {
            MainController.getInstance().callFragmentStack.push(callRoadListController);
        }
        MainController.instance.currentfragment = callRoadListController;
    }

    /**
     * Checks whether a RadioService is running, matched by class name.
     */
    public boolean isStreaming() {
        return ServiceUtils.isServiceRunning(getActivity(), RadioService.class.getName());
    }

    public void stopRadioStream() {
        if (isStreaming()) {
            getActivity().stopService(new Intent(getActivity(), RadioService.class));
        }
    }

    public void refreshLocationName() {
        attachView.getLocationName(location);
    }

    /**
     * Dials fm_tel_number plus rId with ACTION_CALL, which needs the CALL_PHONE permission;
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    public void onCallPressed(Context context, String rId) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        String dialString = getString(R.string.fm_tel_number) + rId;
        callIntent.setData(Uri.parse(dialString));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }
}
