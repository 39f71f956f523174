/*
 * Android service that streams a live audio URL with a Vitamio MediaPlayer and shows an ongoing
 * notification while playing. Each start command tears down any current player and prepares a new
 * one asynchronously; playback begins in the prepared callback. Bound clients reach the instance
 * through ServiceBinder to toggle playback, seek and read the position. On a playback error the
 * service sends a broadcast with isPlaying false, using an Intent built in onCreate.
 */
package calrorel.spt.fm995.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fm995.g95route.R;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

import calrorel.spt.fm995.controller.MainController;
import calrorel.spt.fm995.utils.LogUtils;

public class RadioService extends Service {

	private static int mRequestId = 19920;
	private MediaPlayer mPlayer;
	private final IBinder mBinder = new ServiceBinder();
	private boolean isPrepared = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once and reused by the error listener in prepareStream; Android runs onCreate
		// before onStartCommand, so the intent exists by then.
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {

		// A repeated start replaces the player, so the old one is stopped and released first.
		destroyPlayer();
		prepareStream("http://stream.radio.example/live/playlist.m3u8");

		return START_NOT_STICKY; // not restart the service if has been killed
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyPlayer();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	private void prepareStream(final String streamUrl) {

		LogUtils.d("RadioService", "prepareStream");
		try {

			// Stays false until onPrepared fires, so seeking and the time queries do nothing or
			// return 0 while the stream buffers.
			isPrepared = false;

			mPlayer = new MediaPlayer(this);

			mPlayer.setDataSource(streamUrl);

			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					Log.i(RadioService.class.getName(), "prepare() "
							+ streamUrl);
					mPlayer.start();
					isPrepared = true;
				}
			});

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer mp) {
					Log.i(RadioService.class.getName(),"onCompletionListener()");
					destroyPlayer();
					removeNotification(RadioService.this);
				}
			});

			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(final MediaPlayer mp, final int what, final int extra) {
					Log.e(RadioService.class.getName(), what + " " + extra);
					intent.putExtra("isPlaying", false);
					// destroyPlayer also removes the notification and clears mPlayer before the
					// broadcast tells listeners that playback stopped.
					destroyPlayer();
					sendBroadcast(intent);
					return false;
				}
			});

			mPlayer.prepareAsync();
			// The notification is shown as soon as preparation starts, before any audio plays.
			addNotification(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void destroyPlayer() {
		if (mPlayer != null) {
			// Removes the notification, then stops, resets and releases the player; setting
			// mPlayer to null makes the public methods fall back to doing nothing, false or 0.
			removeNotification(this);
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void togglePlayback() {
		if (mPlayer != null) {
			// Pausing removes the notification and resuming shows it again, so the notification
			// follows the play state.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				removeNotification(this);
			} else {
				mPlayer.start();
				addNotification(this);
			}
		}
	}

	public void updateTime(int time) {
		if (mPlayer != null && isPrepared) {
			mPlayer.seekTo(time);
		}
	}

	public long getTimeDuration() {
		if (mPlayer != null && isPrepared) {
			return mPlayer.getDuration();
		} else {
			return 0;
		}

	}

	public long getTimeCurrent() {
		if (mPlayer != null && isPrepared) {
			return mPlayer.getCurrentPosition();
		} else {
			return 0;
		}

	}

	public boolean isPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * Returned from onBind so a bound client can call getService and use the service's public
	 * methods directly.
	 */
	public class ServiceBinder extends Binder {
		public RadioService getService() {
			return RadioService.this;
		}
	}

	/**
	 * mRequestId serves as both the notification id and the PendingIntent request code, so
	 * removeNotification cancels exactly this notification and repeated calls replace it instead
	 * of stacking.
	 */
	private static void addNotification(final Context context) {

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Now Playing").setOngoing(true)
				.setContentText(context.getString(R.string.fm_trs_slogan));

		final Intent notificationIntent = new Intent(context,
				MainController.class);

		// The tap intent stays usable for as long as the notification is shown.
		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				mRequestId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		final NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(mRequestId, builder.build());
	}

	/*
	 * Remove Notification
	 */
	public static void removeNotification(final Context context) {
		final NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(mRequestId);
	}

	/**
	 * Action of the broadcast sent on a playback error, carrying the boolean extra isPlaying.
	 */
	public static final String BROADCAST_ACTION = "calrorel.spt.fm995.isplaying";
	Intent intent;

}
