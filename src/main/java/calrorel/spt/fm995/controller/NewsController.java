/*
 * Hosts the news tab. Each view creation puts a fresh list fragment in the news container and,
 * depending on the size of MainController's newsFragmentStack, stacks a viewer and a map for the
 * selected news on top. selectedNews is supplied through setSelectedNews and lives on the fragment
 * instance, so it outlasts view recreation. A static instance is set in onCreateView, and
 * instance() throws until a view has been created.
 */
package calrorel.spt.fm995.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm995.g95route.R;

import calrorel.spt.fm995.adapter.NewsAdapter;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.utils.LogUtils;

public class NewsController extends BaseController {
    static NewsController instance;
    /**
     * Scroll position read from the list fragment when this view is destroyed.
     */
    int mListviewFirstVisiblePosition;
    NewsAdapter newsListAdapter;
    News selectedNews;

    String TAG = NewsController.class.getSimpleName();

    /**
     * Throws instead of returning null, so callers fail at once when no view has been created yet.
     */
    public static NewsController instance() {
        if (instance == null) {
            throw new RuntimeException("NewsController not instantiated yet");
        }
        return instance;
    }

    boolean isEndOfQuery = false;

    @SuppressLint("NewApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        instance = this;
        View rootView = inflater.inflate(R.layout.view_controller_news, container, false);

        // replace drops whatever sat in the container before and is not added to the back stack,
        // so Back does not bring back an older list.
        Fragment newListController = new NewsListController();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.news_root_view, newListController);
        ft.commit();

        LogUtils.d(TAG, "onCreateView NewsFragmentStack.size()=" + MainController.getInstance().newsFragmentStack.size());
        // With one or more stack entries, one back-stack entry is popped (popBackStack is
        // asynchronous) and a viewer for selectedNews is added with its toString as the back-stack
        // name. Stack size 0 shows only the list.
        if (MainController.getInstance().newsFragmentStack.size() >= 1) {
            getActivity().getSupportFragmentManager().popBackStack();
            NewsViewerController newsViewerController = new NewsViewerController();
            Bundle bundle = new Bundle();
            bundle.putSerializable(NewsViewerController.EXTRA_TAG_NEWS, selectedNews);
            newsViewerController.setArguments(bundle);
            FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
            ft1.add(R.id.news_root_view, newsViewerController);
            ft1.addToBackStack(newsViewerController.toString());
            ft1.commit();
        }

        // With more than one entry, a map in news-viewer mode is added over the viewer for the
        // same news. For example, size 2 gives list, then viewer, then map; size 1 gives only list
        // and viewer.
        if (MainController.getInstance().newsFragmentStack.size() > 1) {
            MapInfoController mapInfoController = new MapInfoController();
            Bundle bundle = new Bundle();
            bundle.putSerializable(NewsViewerController.EXTRA_TAG_NEWS, selectedNews);
            bundle.putBoolean("isFromNewsViewer", true);
            mapInfoController.setArguments(bundle);
            FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
            ft2.add(R.id.news_root_view, mapInfoController);
            ft2.addToBackStack(mapInfoController.toString());
            ft2.commit();
        }
        return rootView;
    }

    public void setSelectedNews(News news) {
        selectedNews = news;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Relies on NewsListController.instance() returning the list fragment created in
        // onCreateView.
        mListviewFirstVisiblePosition = NewsListController.instance().getmListviewFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
