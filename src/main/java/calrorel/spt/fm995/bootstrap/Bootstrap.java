/*
 * Runs once when the process starts, before any activity, so the service locator and the image
 * loader are ready by the time a controller or an image view needs them. It also keeps one
 * analytics tracker per TrackerName, created on the first request for it.
 */
package calrorel.spt.fm995.bootstrap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.service.ServiceLocatorImpl;

/**
 * Application: registers the service locator that every controller asks for "apiClient",
 * initialises the image loader and hands out the analytics trackers.
 */
public class Bootstrap extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceLocator.getInstance().registerLocator(new ServiceLocatorImpl());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Synchronized, so two threads asking at once cannot create two trackers for the same name;
     * the new tracker is keyed on the package name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
        }
        return mTrackers.get(trackerId);
    }
}
