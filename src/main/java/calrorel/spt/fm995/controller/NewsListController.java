/*
 * Shows the paged news feed in a ListView and fetches its pages in the background. A swipe refresh
 * or the first view creation sets isRefresh and a new timestamp, then getNews starts GetNewsTask.
 * That task asks the service for a page at offset 0, or at the adapter's count for a load-more,
 * and prepareNews then replaces or extends the list. The adapter and the end-of-query flag live on
 * NewsController, so a recreated view reuses the loaded list and scroll position without fetching
 * again. Scrolling near the end arms one load-more at a time, footers show loading or end of news,
 * and tapping a row opens it in NewsViewerController on the back stack.
 */
package calrorel.spt.fm995.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.adapter.NewsAdapter;
import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.response.NewsResponse;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.ToastHelper;
import calrorel.spt.fm995.utils.VideoPicker;

@SuppressLint("InflateParams")
public class NewsListController extends BaseController implements AdapterView.OnItemClickListener {

    String TAG = "Newsfeed-screen";
    View endView;
    View moreView;
    /**
     * Request time sent with every page request; it is reset only when a refresh starts, so later
     * load-more pages are requested against the same time as their first page.
     */
    Long firstGetNewsTimestamp;
    /**
     * Static like the adapter kept on NewsController, so a recreated view appends to the same list.
     */
    static ArrayList<News> currentNewsList;
    boolean isRefresh = false;
    GetNewsTask getNewsTask;
    private ListView mListView;
    ProgressBar loading_pgb;
    SwipeRefreshLayout swipeRefeLayout;
    int mListviewFirstVisiblePosition = 0;
    /**
     * Set to the most recent controller whose view was created; instance() throws until
     * onCreateView has run once.
     */
    public static NewsListController instance;
    int NEWS_TEXT_MAXLINES = 5;
    /**
     * Image size passed to the adapter: 90% of the screen width, with a 4:3 height, both computed
     * in onCreateView.
     */
    int width, height;

    public NewsListController() {
    }

    public static NewsListController instance() {
        if (instance == null) {
            throw new RuntimeException("NewsListController not instantiated yet");
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");

        instance = this;
        View rootView = inflater.inflate(R.layout.view_controller_newslist, container, false);
        swipeRefeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefeLayout.setColorSchemeResources(R.color.font_blue, R.color.font_blue, R.color.font_blue);
        mListView = (ListView) rootView.findViewById(R.id.listViewNews);
        loading_pgb = (ProgressBar) rootView.findViewById(R.id.loading_pgb);
        loading_pgb.setVisibility(View.GONE);
        // Both footers are inflated without a parent because they are only attached later as list
        // footers.
        endView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_cell_end_news, null, false);
        moreView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_cell_loading_more_news, null, false);
        // Example: a 1080-pixel-wide screen gives width 972 and height 2916 / 4 = 729 by integer
        // division.
        width = (int) (PrefManager.getScreenWidth(getActivity()) * 0.90);
        height = (width * 3) / 4;

        swipeRefeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The timestamp and isRefresh must be set before getNews, because the background
                // task reads both. A load-more still running is cancelled so its older page is not
                // taken as the refresh.
                if (getNewsTask != null) {
                    getNewsTask.cancel(true);
                }
                setFirstGetNewsTimestamp();
                isRefresh = true;
                getNews();
            }
        });

        registerForContextMenu(mListView);

        // The first creation counts as a refresh, so the first page is requested from offset 0 and
        // replaces any list.
        setFirstGetNewsTimestamp();
        isRefresh = true;
        // No adapter yet means nothing was loaded, so after 300 ms the spinner is shown and the
        // first page is fetched. Otherwise the kept adapter is reattached at NewsController's
        // saved position and no request is made.
        if (NewsController.instance().newsListAdapter == null) {
            swipeRefeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefeLayout.setRefreshing(true);
                    getNews();
                }
            }, 300);
        } else {
            mListView.setAdapter(NewsController.instance().newsListAdapter);
            mListView.setSelection(NewsController.instance().mListviewFirstVisiblePosition);
            // Restores the end footer or the scroll trigger from the kept isEndOfQuery flag; the
            // loading footer is then dropped because no request is running.
            setLoadMore();
            if (moreView != null) {
                mListView.removeFooterView(moreView);
            }
            mListView.setOnItemClickListener(this);
        }

        // Each of the three share buttons needs a logged-in user; without one, MainController
        // shows its login prompt instead.
        LinearLayout shareText = (LinearLayout) rootView.findViewById(R.id.shareText);
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefManager.isLogin(NewsListController.this.getActivity())) {
                    Intent shareIntent = new Intent(NewsListController.this.getActivity(), ShareController.class);
                    Bundle b = new Bundle();
                    b.putString(ShareController.SHARE_TYPE_KEY, ShareController.SHARE_TYPE_TEXT);
                    shareIntent.putExtras(b);
                    NewsListController.this.startActivity(shareIntent);
                } else {
                    MainController.getInstance().showLoginFromShare();
                }
            }
        });

        LinearLayout shareImage = (LinearLayout) rootView.findViewById(R.id.sharePic);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefManager.isLogin(NewsListController.this.getActivity())) {
                    PhotoPicker.getInstance().showPickerDialog(NewsListController.this.getActivity());
                } else {
                    MainController.getInstance().showLoginFromShare();
                }
            }
        });

        LinearLayout shareVideo = (LinearLayout) rootView.findViewById(R.id.shareVideo);
        shareVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefManager.isLogin(NewsListController.this.getActivity())) {
                    VideoPicker.getInstance().showPickerDialog(NewsListController.this.getActivity());
                } else {
                    MainController.getInstance().showLoginFromShare();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Read before the list view goes away, so the position outlives the view.
        mListviewFirstVisiblePosition = mListView.getFirstVisiblePosition();
    }

    public int getmListviewFirstVisiblePosition() {
        return mListView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        // An unfinished task is cancelled, with interruption if it is running, so it does not keep
        // working after the controller is destroyed.
        if (getNewsTask != null && !getNewsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getNewsTask.cancel(true);
            getNewsTask = null;
        }
        super.onDestroy();
    }

    void setFirstGetNewsTimestamp() {
        Time time = new Time();
        time.setToNow();
        // Current time in milliseconds.
        firstGetNewsTimestamp = time.toMillis(false);
    }

    /**
     * On a refresh, the list and the adapter are replaced. Otherwise the page is appended to
     * currentNewsList, the list the adapter was built from, and the adapter is notified.
     */
    private void prepareNews(NewsResponse newsResponse) {
        LogUtils.d(TAG, "prepareNews isRefresh=" + isRefresh);
        // The end flag is stored first because setLoadMore reads it from NewsController to pick
        // the footer.
        NewsController.instance().isEndOfQuery = newsResponse.getIsEndofQuery();
        if (isRefresh) {
            currentNewsList = newsResponse.getResponseNews();
            
            // Without an attached activity no adapter can be built, so the list keeps its old
            // adapter while currentNewsList already holds the new page.
            if (getActivity() != null) {
                // Reload News adapter
                NewsController.instance().newsListAdapter = new NewsAdapter(getActivity(), currentNewsList, width, height);
                if (NewsController.instance().newsListAdapter != null)
                	mListView.setAdapter(NewsController.instance().newsListAdapter);
            }
            setLoadMore();
        } else {
            currentNewsList.addAll(newsResponse.getResponseNews());
            NewsController.instance().newsListAdapter.notifyDataSetChanged();
            setLoadMore();
        }

        // The loading footer that getNews added is dropped once the page has been handled.
        if (moreView != null) {
            mListView.removeFooterView(moreView);
        }

        // SetOnItemClickListener
        mListView.setOnItemClickListener(this);

    }

    /**
     * At the end of the query, the scroll trigger is disarmed and the end footer is shown. It is
     * removed first so it is never added twice. Otherwise the end footer is removed and the trigger
     * is armed for the next page.
     */
    void setLoadMore() {
        if (NewsController.instance().isEndOfQuery) {
            LogUtils.e(TAG, "newsResponse EndofQuery");
            setListViewOnLastItemVisible(false);
            if (endView != null) {
                mListView.removeFooterView(endView);
            }
            mListView.addFooterView(endView);
        } else {
            LogUtils.e(TAG, "newsResponse !EndofQuery");
            mListView.removeFooterView(endView);
            setListViewOnLastItemVisible(true);
        }
    }

    /**
     * Each call installs a new scroll listener that captures enable; passing false leaves an inert
     * listener in place rather than removing it.
     */
    void setListViewOnLastItemVisible(boolean enable) {
        LogUtils.d(TAG, "setListViewOnLastItemVisible = " + enable);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!enable) {
                    return;
                }
                // The total includes footers. Example: with 25 items the load fires once the first
                // visible row is 20 or later.
                if (firstVisibleItem >= totalItemCount - 5) {
                    Log.d(TAG, "mPullRefreshListView.setOnLastItemVisible");
                    // Disarmed at once because onScroll keeps firing while the page loads;
                    // setLoadMore re-arms it after the page is handled.
                    setListViewOnLastItemVisible(false);
                    // With isRefresh false, the task requests from the adapter's count and
                    // prepareNews appends.
                    isRefresh = false;
                    // getNews removes and re-adds this footer, so it ends up attached only once.
                    mListView.addFooterView(moreView);
                    getNews();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The list has no header, so the position is the adapter's. A footer (loading or end of
    	// news) opens nothing.
    	if (position < NewsController.instance().newsListAdapter.getCount()) {
    		viewNewsInfo(position);
    	}
    }

    public void viewNewsInfo(int position) {
    	// The position indexes the shared adapter, which holds the list currently shown.
    	News news = NewsController.instance().newsListAdapter.getItem(position);

        NewsViewerController newsViewerController = new NewsViewerController();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewsViewerController.EXTRA_TAG_NEWS, news);
        newsViewerController.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The viewer is added over the list inside news_root_view rather than replacing it, and
        // Back pops it to return to the list.
        ft.add(R.id.news_root_view, newsViewerController);
        ft.addToBackStack(null);
        ft.commit();
        // MainController records the viewer as the current fragment and pushes it onto its news
        // stack.
        MainController.instance.currentfragment = newsViewerController;
        MainController.getInstance().newsFragmentStack.push(newsViewerController);
        // commit is asynchronous; executing the pending transactions creates the viewer right
        // away.
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    private void getNews() {
        LogUtils.e(TAG, "getNews");
        // Removing before adding keeps a single loading footer when getNews runs again before the
        // footer was removed.
        if (moreView != null) {
            mListView.removeFooterView(moreView);
        }
        mListView.addFooterView(moreView);

        // A new task is created each time because an AsyncTask can run only once; the field lets a
        // refresh and onDestroy cancel it.
        getNewsTask = new GetNewsTask();
        getNewsTask.execute();
    }

    private class GetNewsTask extends AsyncTaskImpl<Void, Void, NewsResponse> {
        GetNewsTask() {
        }

        @Override
        public NewsResponse doInBackgroundImpl(Void... params) {
            LogUtils.d(TAG, "GetNewsTask doInBackgroundImpl");
            NewsResponse response = null;
            try {

                // Runs off the main thread; any exception is printed and leaves response null.
                LocationImpl location = UserLocation.getInstance(getActivity()).getLastKnownLocation();
                // A load-more uses the number of items already loaded as the offset, and a refresh
                // uses 0; both send the same firstGetNewsTimestamp. Example: after a 20-item first
                // page, the next request asks from 20.
                response = (!isRefresh) ? getService().getNews(Long.toString(firstGetNewsTimestamp), location,
                        NewsController.instance().newsListAdapter.getCount()) :
                        getService().getNews(Long.toString(firstGetNewsTimestamp), location, 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(NewsResponse result) {
            super.onPostExecute(result);
        }

        @Override
        public void onReceivedResult(NewsResponse result) {
            LogUtils.d(TAG, "GetNewsTask onReceivedResult");
            // A null result, which doInBackgroundImpl returns on failure, shows a connection toast
            // and drops the loading footer, and the list keeps its rows.
            if (result != null) {
                LogUtils.d(TAG, "onReceivedResult result != null");
                prepareNews(result);
            } else {
                LogUtils.d(TAG, "onReceivedResult result = null");
                ToastHelper.show(getActivity().getApplicationContext(),
                        R.string.fm_error_please_check_your_internet_connection);
                if (moreView != null) {
                    mListView.removeFooterView(moreView);
                }

                // SetOnItemClickListener
                mListView.setOnItemClickListener(NewsListController.this);
            }
            // Stops the pull-to-refresh spinner whatever the outcome.
            swipeRefeLayout.setRefreshing(false);
        }

    }

}
