/*
 * Exercises the share screen with the user logged in through the stub server: photos taken from
 * the gallery and the camera, a video recorded with the camera, deletion of a preview, and upload
 * until the post reaches the server and the refreshed feed. Camera pictures are faked by writing a
 * file to the output path in the capture intent and then delivering that request's result by hand.
 * MediaScanner is registered before each test so that the scan the app asks for after a capture
 * returns the file URI itself. The helpers choose and picture click an entry in the latest picker
 * dialog and write a solid-colour JPEG, so that the colour of the uploaded image shows which photo
 * survived.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.utils.ImageUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.VideoPicker;
import calrorel.spt.fm995.views.AttachView;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() throws Exception {
		// Every test posts as the logged-in stub user, and the photo test checks that this user is
		// the author of the new server item.
		stub.logIn();
		// Android hands a camera's file:// output to the media scanner (targetSdk below 30)
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** Stands in for the device's media scanner: a scanned file keeps its file URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The scanned path is handed back as a file URI under the stream extra, so the app
			// keeps pointing at the very file the test wrote.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photosFromGalleryAndCameraOneDeletedUploadedWithProgressThenInTheFeed() throws Exception {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Lets the main screen's delayed start-up run before the test waits for the news list
		// adapter to exist.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter != null);

		NewsListController.instance().getView().findViewById(R.id.sharePic).performClick();
		ShadowActivity.IntentForResult pick = choose(main, 0);
		assertEquals(PhotoPicker.SELECT_PICTURE_REQUEST_CODE, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery returns a red picture, so a red pixel in the upload would mean the deleted
		// photo was sent.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(new File(context.getCacheDir(), "gallery.jpg"), Color.RED))));
		Intent shareIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareController.class.getName(), shareIntent.getComponent().getClassName());

		final ShareController share = Robolectric.buildActivity(ShareController.class, shareIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final AttachView attach = (AttachView) share.findViewById(R.id.view_container_attach);
		// The add button stays last in the preview row, which is why it is child 1 here and child
		// 0 after the video in the other test is deleted.
		assertEquals(2, attach.previewContainer.getChildCount()); // the photo and the add button

		attach.previewContainer.getChildAt(1).performClick();
		ShadowActivity.IntentForResult take = choose(share, 1);
		assertEquals(PhotoPicker.TAKE_PICTURE_REQUEST_CODE, take.requestCode);
		// The camera intent names the file to write; the test writes a blue picture there and
		// returns a null data intent, as a camera that saves to the given output does.
		Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), Color.BLUE);
		shadowOf(share).receiveResult(take.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, attach.previewContainer.getChildCount());

		// the gallery photo is deleted: the camera photo and the add button are left
		attach.previewContainer.getChildAt(0).findViewById(R.id.attach_preview_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, attach.previewContainer.getChildCount());

		((EditText) share.findViewById(R.id.editTextMessage)).setText("ฝนตกหนัก น้ำท่วมขังแยกอโศก");
		share.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_send));
		// The upload row is hidden once the upload finishes, so waiting for GONE waits for the
		// whole send.
		StubServerRule.waitFor(() -> share.upload_ll.getVisibility() == View.GONE);
		// Progress above half shows that the bar was moved during the upload and not only reset.
		assertTrue(((ProgressBar) share.findViewById(R.id.upload_pgb)).getProgress() > 50);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.fm_share_message_ok), shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(share.isFinishing());

		// the feed, refreshed, starts with the share and its one picture, which is the blue one
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
		NewsListController.instance().swipeRefeLayout.setRefreshing(false);
		// SwipeRefreshLayout starts a refresh only from a user gesture, so its private listener is
		// read by reflection and called directly, after setRefreshing(false) has cleared any
		// refresh still showing.
		Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(NewsListController.instance().swipeRefeLayout)).onRefresh();
		// Waits until the newest feed item is this share's message, since the list first shows the
		// items it held before.
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter.getCount() > 0
				&& "ฝนตกหนัก น้ำท่วมขังแยกอโศก".equals(NewsController.instance().newsListAdapter.getItem(0).getText()));
		assertEquals(1, NewsController.instance().newsListAdapter.getItem(0).getImages().size());
		// The stub appends new posts, so the last server item is the one just shared.
		StubServer.NewsItem shared = stub.server().news().get(stub.server().news().size() - 1);
		assertEquals("somchai", shared.author);
		assertEquals(1, shared.images.size());
		Bitmap uploaded = ((BitmapDrawable) ImageUtils.ImageOperations(context, shared.images.get(0))).getBitmap();
		// Reads a pixel near the corner: mostly blue with little red means the camera photo was
		// kept and the gallery photo was dropped after its deletion.
		assertTrue(Color.blue(uploaded.getPixel(10, 10)) > 200 && Color.red(uploaded.getPixel(10, 10)) < 50);
	}

	@Test
	public void videoPreviewDeletedThenAnotherFromTheCameraIsUploaded() throws Exception {
		// 48 KiB of zeros is enough for a file at the given path; the test checks the preview row
		// and the upload, not real video content.
		File clip = new File(context.getCacheDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(new byte[48 * 1024]);
		out.close();
		Intent shareIntent = new Intent(context, ShareController.class)
				.putExtra(ShareController.SHARE_TYPE_KEY, ShareController.SHARE_TYPE_VIDEO)
				.putExtra(ShareController.SHARE_VIDEO_PATH, clip.getPath());
		final ShareController share = Robolectric.buildActivity(ShareController.class, shareIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AttachView attach = (AttachView) share.findViewById(R.id.view_container_attach);
		// A video share starts with just one preview child, the clip.
		assertEquals(1, attach.previewContainer.getChildCount());

		attach.previewContainer.getChildAt(0).findViewById(R.id.attach_preview_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		attach.previewContainer.getChildAt(0).performClick(); // now the add button
		ShadowActivity.IntentForResult take = choose(share, 1);
		assertEquals(VideoPicker.TAKE_VIDEO_REQUEST_CODE, take.requestCode);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, take.intent.getAction());
		File recorded = new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out = new FileOutputStream(recorded);
		out.write(new byte[96 * 1024]);
		out.close();
		shadowOf(share).receiveResult(take.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A visible play icon marks the new child as a video preview rather than a photo.
		assertEquals(View.VISIBLE, attach.previewContainer.getChildAt(0).findViewById(R.id.attach_preview_play).getVisibility());

		share.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_send));
		StubServerRule.waitFor(() -> share.upload_ll.getVisibility() == View.GONE);
		assertEquals(share.getString(R.string.fm_share_message_ok),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		StubServer.NewsItem shared = stub.server().news().get(stub.server().news().size() - 1);
		assertTrue(shared.vdo.endsWith(".mp4"));
		// The server item must carry an mp4 video path and a thumbnail, so the clip was uploaded
		// as a video with its own preview image.
		assertTrue(shared.vdoThumb != null);
	}

	/** Picks item which (0 gallery, 1 camera) in the picker dialog and returns the request made. */
	private static ShadowActivity.IntentForResult choose(Activity activity, int which) {
		// The picker is whichever alert dialog was shown last, so this must be called right after
		// the click that opens it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Writes a 640 by 480 JPEG of one flat colour at quality 90, so any sampled pixel keeps that
	 * colour within JPEG error.
	 */
	private static File picture(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
