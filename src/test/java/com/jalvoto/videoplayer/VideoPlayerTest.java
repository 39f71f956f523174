/*
 * Drives the VideoPlayer activity through Robolectric's full setup lifecycle in two cases. Given a
 * data URI and a title extra, the VideoView's shadow must hold that URI in its started state, and
 * the title view must show the text. Given no data, the latest alert dialog must carry the
 * missing_uri message, and pressing its positive button must finish the activity.
 */
package com.jalvoto.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void playsTheGivenUriWithItsTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
				.setData(Uri.parse("http://127.0.0.1/media/clip.mp4"))
				.putExtra(VideoPlayerFlags.INTENT_VIDEO_TITLE, "ข่าวจราจร");
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();

		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		assertEquals("http://127.0.0.1/media/clip.mp4", shadowOf(video).getVideoURIString());
		// ShadowVideoView records start() as its state, so this shows playback began during setup.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals("ข่าวจราจร", ((TextView) player.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aMissingUriShowsTheDialogThatCloses() {
		// The intent carries no data, so the activity takes its missing-URI path.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.missing_uri), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect may be posted to the main looper, so pending tasks are run before the
		// finishing check.
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
	}
}
