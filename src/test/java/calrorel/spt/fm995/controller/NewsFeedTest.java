/*
 * Checks the news feed in MainController: the first page of ten rows, how rows are drawn,
 * pull-to-refresh, and paging when the list is scrolled to its last row. Shares are posted through
 * ApiClient before or during a test. Each share moves the Android clock forward so the feed's
 * time-bounded query includes it. Feed state is read through NewsController.instance() and
 * NewsListController.instance() and is filled by background requests, so checks on it wait with
 * StubServerRule.waitFor. The second test makes sure that a ListView rebuilt after a tab switch
 * still loads more.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.ShareForm;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.views.ImageFromInternetView;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void firstLoadRefreshAndLoadMoreUntilTheEndFooter() throws Exception {
		stub.server().addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678");
		// Seven lines are more than a row shows, so this row must offer read more.
		share("รถติดยาวบนถนนวิภาวดีรังสิต\nขาเข้าตั้งแต่ดอนเมือง\nถึงดินแดง\nแนะนำใช้ทางด่วน\nหรือถนนพหลโยธิน\nเจ้าหน้าที่กำลังระบายรถ\nคาดว่าจะคลี่คลายในหนึ่งชั่วโมง");

		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter != null);
		final NewsListController list = NewsListController.instance();
		ListView listView = (ListView) list.getView().findViewById(R.id.listViewNews);
		// The first page holds ten items, the share plus nine seeded ones.
		assertEquals(10, NewsController.instance().newsListAdapter.getCount());

		// newest first: the seven-line share is cut to five lines with "read more"
		View first = NewsController.instance().newsListAdapter.getView(0, null, listView);
		assertEquals(View.VISIBLE, first.findViewById(R.id.textviewReadmore).getVisibility());
		// The time label of a fresh share uses the relative form that starts with this prefix.
		assertTrue(((TextView) first.findViewById(R.id.textViewTime)).getText().toString().startsWith("เมื่อ "));
		// the first seeded item carries a picture
		View picture = NewsController.instance().newsListAdapter.getView(1, null, listView);
		assertEquals(View.GONE, picture.findViewById(R.id.textviewReadmore).getVisibility());
		ViewGroup images = (ViewGroup) picture.findViewById(R.id.newsImageContainer);
		assertEquals(1, images.getChildCount());
		assertTrue(images.getChildAt(0) instanceof ImageFromInternetView);

		// pull to refresh shows what was shared since
		share("ถนนพระราม 4 โล่ง");
		// The listener sits in SwipeRefreshLayout's private mListener field, so it is read by
		// reflection and onRefresh is called as a pull gesture would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list.swipeRefeLayout)).onRefresh();
		StubServerRule.waitFor(() -> "ถนนพระราม 4 โล่ง".equals(NewsController.instance().newsListAdapter.getItem(0).getText()));
		// The refresh puts the new share first, and the page still holds ten rows.
		assertEquals(10, NewsController.instance().newsListAdapter.getCount());

		// scrolling to the end loads the last four and then shows the end footer
		listView.setSelection(9);
		StubServerRule.waitFor(() -> NewsController.instance().isEndOfQuery);
		// The server holds twelve seeded items plus the two shares, so after the first ten, four
		// remain: 14 in all.
		StubServerRule.waitFor(() -> list.swipeRefeLayout != null && NewsController.instance().newsListAdapter.getCount() == 14);
		HeaderViewListAdapter withFooter = (HeaderViewListAdapter) listView.getAdapter();
		// The footer makes ListView wrap its adapter in HeaderViewListAdapter, so it counts 14
		// rows plus 1 footer, and position 14 is list.endView itself.
		assertEquals(15, withFooter.getCount());
		assertSame(list.endView, withFooter.getView(14, null, listView));
	}

	@Test
	public void aListRebuiltAfterATabSwitchStillLoadsMore() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter != null);
		// the pager moves to the call tab and back: the news page is rebuilt, its new list reusing the adapter
		main.mViewPager.setCurrentItem(3, false);
		main.mViewPager.setCurrentItem(0, false);
		// Idling runs the pending fragment recreation, so NewsListController.instance() now refers
		// to the rebuilt page.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = (ListView) NewsListController.instance().getView().findViewById(R.id.listViewNews);
		assertEquals(10, listView.getCount());
		listView.setSelection(9);
		// No shares here, so the twelve seeded items give ten on the first page and twelve after
		// loading more.
		StubServerRule.waitFor(() -> NewsController.instance().newsListAdapter.getCount() == 12);
	}

	/**
	 * Shares a text-only message with no task, requires an OK status, then advances the clock for
	 * the next fetch.
	 */
	private void share(String message) throws Exception {
		ShareForm form = new ShareForm();
		form.setShareAuthor("somchai");
		form.setShareMessage(message);
		form.setShareImagePaths(new ArrayList<String>());
		assertTrue(ServiceLocator.getInstance().getService("apiClient", ApiClient.class).share(form, null).isOK());
		// the feed asks for news up to "now" (whole seconds) on the Android clock, which stands still here
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
	}
}
