/*
 * Tests the radio tab together with RadioService. setUp makes every MediaPlayer stream an hour
 * long and ready at once, and records each player's shadow. It also creates the service and
 * registers its binder, so binding from the app reaches that instance. The main test walks through
 * play, pause, the volume keys and a player error using the tab's button, seek bar and
 * notification. Other tests check volume keys outside the radio tab, the call centre button
 * stopping a running radio, and players being released on a repeated start and on destroy.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.service.RadioService;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class RadioControllerTest {

	@Rule
	public final StubServerRule server = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowMediaPlayer player;
	private ServiceController<RadioService> service;

	@Before
	public void setUp() {
		// any stream the service asks for: an hour long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// Holds the latest player's shadow, so the test can fire that player's error listener
		// later.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// the system's side of the service: created on bind, its binder handed to the caller
		service = Robolectric.buildService(RadioService.class).create();
		// Without this registration, binding from the app would not connect to the service created
		// here.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RadioService.class), service.get().onBind(null));
	}

	/**
	 * Builds MainController, selects the given navigation index and idles, so the tab's fragment
	 * is in place. The tests use 2 for the radio tab and 3 for the call tab.
	 */
	private MainController openTab(int tab) {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		main.getActionBar().setSelectedNavigationItem(tab);
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void radioTabPlaysPausesFollowsVolumeKeysAndResetsOnError() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at volume 5 leaves room for one step up and two steps down.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		MainController main = openTab(2);
		Button play = (Button) RadioController.instance.getView().findViewById(R.id.radio_play_btn);
		SeekBar volume = (SeekBar) RadioController.instance.getView().findViewById(R.id.radio_volume_seekbar);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// play: the service is started and bound, prepares the stream and plays it under "Now Playing"
		play.performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start, so startCommand delivers that intent to the service
		// from setUp, with flags 0 and start id 1.
		service.withIntent(started).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(service.get().isPlaying());
		assertEquals(1, notifications.size());
		Notification playing = notifications.getAllNotifications().get(0);
		assertEquals("Now Playing", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(main.getString(R.string.radio_pause), play.getText().toString());

		// pause goes through the bound service and removes the notification
		play.performClick();
		assertFalse(service.get().isPlaying());
		assertEquals(0, notifications.size());
		assertEquals(main.getString(R.string.radio_play), play.getText().toString());

		// the volume keys move the bar and the music stream one step
		assertEquals(5, volume.getProgress());
		// One up then two downs: 5 becomes 6, then 4, and both the seek bar and the music stream
		// follow.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, volume.getProgress());
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, volume.getProgress());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// resume, then the player fails: the service's broadcast resets the control
		play.performClick();
		assertTrue(service.get().isPlaying());
		assertEquals(main.getString(R.string.radio_pause), play.getText().toString());
		// The error listener fires with what 1 and extra 0; idling delivers the service's
		// broadcast to the tab.
		player.invokeErrorListener(1, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.radio_play), play.getText().toString());
		assertEquals(0, notifications.size());
		// the failed player is gone, so the next tap starts the stream again
		shadowOf(app).clearStartedServices();
		play.performClick();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void volumeKeysGoOnToTheSystemOutsideTheRadioTab() {
		MainController main = openTab(3);
		// not consumed by the app, so the system changes its volume
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}

	@Test
	public void callCentreButtonStopsARunningRadio() {
		// The ActivityManager shadow lists RadioService as running, so the call centre button
		// finds a radio to stop.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, RadioService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		MainController main = openTab(3);

		main.findViewById(R.id.call_emergency).performClick();

		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(RadioService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void aRepeatedStartAndTheServiceEndReleaseTheirPlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Replaces setUp's listener to collect every player in creation order.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		service.startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		// A second start, with start id 2, must end the first player while a new one plays.
		service.startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(service.get().isPlaying());

		// Destroying the service must end the second player too.
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}
}
