/*
 * Exercises the news detail flow on MainController. A tapped feed row opens NewsViewerController,
 * whose first image either starts VideoPlayer or opens ImageViewerController, and the pin menu
 * item switches to MapInfoController for the shown news. A video share is uploaded through
 * ApiClient before the activity is built, so it becomes the newest row, ahead of the server's
 * seeded news. Controllers are reached through static instance() accessors and are filled by
 * background requests, so each step waits with StubServerRule.waitFor before touching views. The
 * second test drives item clicks on the ListView itself, including a position past the loaded
 * rows.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvoto.videoplayer.VideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.ShareForm;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.views.TouchImageView;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsDetailTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void rowsOpenTheVideoPlayerTheImageViewerAndThePinnedMapAndAMapNewsFetchesItsBody() throws Exception {
		shareVideo();
		final MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Idling the main looper for 300 ms lets delayed posts from activity setup run, so the
		// news page can start its first fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter != null);
		ListView listView = (ListView) NewsListController.instance().getView().findViewById(R.id.listViewNews);

		// the newest row is the video share: its thumbnail plays the video
		NewsController.instance().newsListAdapter.getView(0, null, listView).performClick();
		imageOf(NewsViewerController.instance()).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// The video share was added last on the server, yet it shows as row 0 because the feed is
		// newest first.
		StubServer.NewsItem video = stub.server().news().get(stub.server().news().size() - 1);
		assertEquals(video.vdo, play.getData().toString());
		main.onBackPressed();

		// the next row has a picture: it opens in the zoomable viewer
		NewsController.instance().newsListAdapter.getView(1, null, listView).performClick();
		// Row 1 is the server's first seeded item, the one that carries a picture.
		StubServer.NewsItem pictured = stub.server().news().get(0);
		assertEquals(pictured.text, text(NewsViewerController.instance()));
		imageOf(NewsViewerController.instance()).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(pictured.images.get(0), view.getStringExtra("img_url"));
		final ImageViewerController viewer = Robolectric.buildActivity(ImageViewerController.class, view).setup().get();
		StubServerRule.waitFor(() -> ((TouchImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);
		assertEquals(View.GONE, viewer.findViewById(R.id.loading_pgb).getVisibility());
		// a picture that cannot be fetched: the viewer says so and closes, its worker not crashing
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// The default uncaught exception handler is swapped for one that collects errors, so an
		// exception on the viewer's loading thread fails the assertion below instead of passing
		// unnoticed; the old handler is restored before asserting.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		Intent missing = new Intent(view).putExtra("img_url", stub.server().url() + "/media/none.jpg");
		final ImageViewerController failed = Robolectric.buildActivity(ImageViewerController.class, missing).setup().get();
		StubServerRule.waitFor(failed::isFinishing);
		// The short sleep gives a late exception from the worker time to reach the collecting
		// handler after the activity has begun finishing.
		Thread.sleep(200);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(new ArrayList<Throwable>(), crashes);
		// The toast text shows that the viewer finished through its failed-download path and not
		// for another reason.
		assertEquals(main.getString(R.string.fm_error_please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());

		// pin: the map of this news
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pin));
		// Pin acts on the news open in the viewer, so the map fragment's argument must be the
		// pictured item's id.
		assertTrue(main.currentfragment instanceof MapInfoController);
		assertEquals(pictured.id, ((News) main.currentfragment.getArguments().getSerializable(NewsViewerController.EXTRA_TAG_NEWS)).getID());

		// a news from the map markers has no text: the viewer fetches its body
		News marker = ServiceLocator.getInstance().getService("apiClient", ApiClient.class).getNewsMarker().getResponseNews().get(2);
		assertNull(marker.getText());
		NewsViewerController fromMap = new NewsViewerController();
		Bundle args = new Bundle();
		args.putSerializable(NewsViewerController.EXTRA_TAG_NEWS, marker);
		args.putBoolean("isFromMap", true);
		fromMap.setArguments(args);
		// commitNow attaches the fragment at once, so its view exists when the test starts polling
		// the text view for the server's body.
		main.getSupportFragmentManager().beginTransaction().add(R.id.news_root_view, fromMap).commitNow();
		StubServerRule.waitFor(() -> stub.server().news().get(2).text.equals(text(fromMap)));
	}

	@Test
	public void theListsItemClickOpensThatRowAndAFooterOpensNothing() throws Exception {
		// Setting the Android clock to wall time gives the feed a current upper time bound, so the
		// seeded news falls inside the first request.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter != null);
		ListView listView = (ListView) NewsListController.instance().getView().findViewById(R.id.listViewNews);

		// the first row (e.g. chosen with the keypad) opens the first news
		listView.performItemClick(null, 0, 0);
		assertEquals(NewsController.instance().newsListAdapter.getItem(0).getText(), text(NewsViewerController.instance()));
		main.onBackPressed();
		// Position 10 lies past the ten loaded rows, and the empty newsFragmentStack shows that no
		// news page was opened for it.
		listView.performItemClick(null, 10, 0);
		assertEquals(0, main.newsFragmentStack.size());
	}

	/**
	 * Returns the first child of the image container, which is the video thumbnail or the first
	 * picture; the viewer's view must already exist.
	 */
	private static View imageOf(NewsViewerController viewer) {
		return ((ViewGroup) viewer.getView().findViewById(R.id.newsImageContainer)).getChildAt(0);
	}

	private static String text(NewsViewerController viewer) {
		return ((TextView) viewer.getView().findViewById(R.id.textViewText)).getText().toString();
	}

	/**
	 * Registers a member, writes a 32 KiB zero-filled clip into the cache directory, and shares it
	 * with no images through ApiClient. The task's callbacks do nothing, and the returned status
	 * must be OK.
	 */
	private void shareVideo() throws Exception {
		stub.server().addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678");
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(new byte[32 * 1024]);
		out.close();
		ShareForm form = new ShareForm();
		form.setShareAuthor("somchai");
		form.setShareImagePaths(new ArrayList<String>());
		form.setShareVideoPath(clip.getPath());
		AsyncTaskImpl<Void, Integer, StatusResponse> upload = new AsyncTaskImpl<Void, Integer, StatusResponse>() {
			@Override
			public StatusResponse doInBackgroundImpl(Void... params) {
				return null;
			}

			@Override
			public void onReceivedResult(StatusResponse result) {
			}
		};
		assertTrue(ServiceLocator.getInstance().getService("apiClient", ApiClient.class).share(form, upload).isOK());
		// the feed asks for news up to "now" (whole seconds) on the Android clock, which stands still here
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
	}
}
