/*
 * Lets the user start, pause and resume the radio stream played by RadioService, and set the music
 * volume. The first tap starts and binds the service; later taps call togglePlayback on the bound
 * service. The button follows the local taps, the service's broadcasts and the connection state.
 * Playback outlives this screen because the service is started, not only bound.
 */
package calrorel.spt.fm995.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import fm995.g95route.R;

import calrorel.spt.fm995.service.RadioService;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.utils.ServiceUtils;

/**
 * Radio tab: a play/pause button over RadioService and a volume bar over the music stream. The
 * last created view publishes itself through the static instance, which MainController uses to
 * pass the volume keys on.
 */
public class RadioController extends BaseController {

    String TAG = "Radio-screen";
    /**
     * Set in onCreateView. Nothing in this class clears it, so after onDestroy it still refers to
     * this controller.
     */
    public static RadioController instance;

    Button playButton;
    SeekBar volumeSeekBar;
    AudioManager audioManager;

    /**
     * Null until the connection arrives, and null again after the service disconnects. togglePlay
     * ignores taps while it is null.
     */
    RadioService radioService;
    /**
     * Guards against binding twice and against unbinding when no binding was made.
     */
    boolean isBound = false;
    /**
     * True once the service has been asked to play, until it reports an error. After an error the
     * service has dropped its player, so the next tap starts the stream again instead of resume().
     */
    boolean isStarted = false;
    /**
     * Kept so that setPlaying can restore the button when the view is built again.
     */
    boolean isPlaying = false;

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtils.d(TAG, "onServiceConnected");
            radioService = ((RadioService.ServiceBinder) binder).getService();
            // The stream may still be preparing right after a start, so only a playing service
            // changes the button here.
            if (radioService.isPlaying()) {
                setPlaying(true);
            }
        }

        /**
         * Called when the service goes away, e.g. the call centre stopped it. The binding stays
         * registered and connects again on the next start.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
            isStarted = false;
            setPlaying(false);
        }
    };

    /**
     * RadioService sends this with "isPlaying" false when its player fails.
     */
    final BroadcastReceiver playingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing = intent.getBooleanExtra("isPlaying", false);
            LogUtils.d(TAG, "playing state " + playing);
            if (!playing) {
                isStarted = false;
            }
            // A true broadcast only marks the button as playing and leaves isStarted as it is.
            setPlaying(playing);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so isStarted and isPlaying stay
        // current while the view is destroyed and rebuilt.
        getActivity().registerReceiver(playingStateReceiver, new IntentFilter(RadioService.BROADCAST_ACTION));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_controller_radio, container, false);
        // Published with each new view, so the volume keys reach the bar of the current screen.
        instance = this;
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        playButton = (Button) rootView.findViewById(R.id.radio_play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.radio_volume_seekbar);
        // The bar's range is the stream's own range, so one bar step is one volume step.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Flag 0 changes the volume without showing the system volume panel.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both a drag and the volume keys (setVolumeSeekBarProgress) move the stream.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A stream left running (e.g. after reopening from the notification) is picked up again.
        if (!isStarted && ServiceUtils.isServiceRunning(getActivity(), RadioService.class.getName())) {
            isStarted = true;
        }
        if (isStarted) {
            bindRadioService();
        }
        // Restores the button from the state the fields kept while the view was gone.
        setPlaying(isPlaying);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The volume may have been changed outside the app meanwhile.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(playingStateReceiver);
        // The service was also started, so it keeps playing after the unbind.
        if (isBound) {
            getActivity().unbindService(serviceConnection);
            isBound = false;
        }
    }

    void togglePlay() {
        if (!isStarted) {
            // onStartCommand prepares the stream and plays it once prepared.
            getActivity().startService(new Intent(getActivity(), RadioService.class));
            bindRadioService();
            isStarted = true;
            // The button switches to pause at once, before the stream is prepared. An error
            // broadcast turns it back.
            setPlaying(true);
        } else if (radioService != null) {
            radioService.togglePlayback();
            // The button follows what the service reports after the toggle, rather than assuming
            // the flip worked.
            setPlaying(radioService.isPlaying());
        }
    }

    /**
     * Binds without BIND_AUTO_CREATE: the binding must not keep the service alive, so that
     * stopService (CallController.stopRadioStream) really ends the stream.
     */
    void bindRadioService() {
        if (!isBound) {
            isBound = getActivity().bindService(new Intent(getActivity(), RadioService.class),
                    serviceConnection, 0);
        }
    }

    void setPlaying(boolean playing) {
        // isPlaying is stored even when there is no view, so a later onCreateView can apply it.
        isPlaying = playing;
        if (playButton != null) {
            playButton.setBackgroundResource(playing ? R.drawable.radio_btn_pause : R.drawable.radio_btn_play);
            playButton.setText(playing ? R.string.radio_pause : R.string.radio_play);
        }
    }

    /**
     * Moves the volume bar one step, and the music stream with it. Called for the volume keys.
     */
    public void setVolumeSeekBarProgress(boolean up) {
        // SeekBar keeps its progress between 0 and its max, so e.g. with max 15 an up press at 15
        // stays at 15. Each accepted change calls onProgressChanged, which sets the stream volume.
        // Callable only after onCreateView, because the bar is read without a null check.
        volumeSeekBar.setProgress(volumeSeekBar.getProgress() + (up ? 1 : -1));
    }
}
