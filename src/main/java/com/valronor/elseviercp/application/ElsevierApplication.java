/*
 * Application object, created once per process. onCreate stores the instance for static access,
 * installs LeakCanary, sets up analytics and registers a receiver that passes connectivity changes
 * to DownloadHelper. The getters create the tracker, the Volley queue, the bitmap cache and the
 * image loader lazily under the instance lock. The image loader wraps that same queue. Activities
 * must call activityStarted and activityStopped in pairs, or the count that AppStatus reads
 * drifts.
 */
package com.valronor.elseviercp.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.valronor.elseviercp.download.DownloadHelper;
import com.valronor.elseviercp.network.UrlConnectionNetwork;
import com.valronor.elseviercp.tasks.BitmapCache;
import com.valronor.elseviercp.util.AnalyticsTracker;

/**
 * Holds the app-wide singletons (analytics tracker, Volley queue, image loader, bitmap cache) and
 * counts started activities for {@link AppStatus}.
 */
public class ElsevierApplication extends Application {

    /**
     * Set in onCreate. Until then getInstance returns null and getAppContext throws
     * NullPointerException.
     */
    private static ElsevierApplication instance;
    /**
     * Package-visible so that AppStatus can read it. Only activityStarted and activityStopped
     * change it.
     */
    static int startedActivities;

    private Tracker tracker;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private BitmapCache bitmapCache;
    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        // The RefWatcher returned here is the one that getRefWatcher hands out.
        refWatcher = LeakCanary.install(this);
        AnalyticsTracker.initialize(this);
        // The system's connectivity change, registered at run time: a manifest receiver no longer gets it.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadHelper.handleConnectivityEvent(context, intent);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static ElsevierApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static RefWatcher getRefWatcher(Context context) {
        // The cast only works when the context's application object is this class.
        return ((ElsevierApplication) context.getApplicationContext()).refWatcher;
    }

    public static void onActivityCreate() {
    }

    public static void activityStarted(Activity activity) {
        startedActivities++;
    }

    public static void activityStopped(Activity activity) {
        startedActivities--;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built as Volley.newRequestQueue builds it, with a network that does not need the
            // Apache HttpClient classes (absent on the JVM under Robolectric).
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new UrlConnectionNetwork());
            // The queue is started right away so that requests run at once. ImageLoader's pause
            // and resume stop and restart this same queue.
            requestQueue.start();
        }
        return requestQueue;
    }

    public synchronized BitmapCache getBitmapCache() {
        if (bitmapCache == null) {
            bitmapCache = new BitmapCache();
        }
        return bitmapCache;
    }

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // getRequestQueue takes the same monitor again, which Java allows on the thread that
            // already holds it.
            imageLoader = new ImageLoader(getRequestQueue());
        }
        return imageLoader;
    }

    /**
     * Pauses and resumes the shared queue's photo requests, and cancels those tagged with a view.
     */
    public static class ImageLoader {
        private final RequestQueue queue;
        /**
         * Makes repeated pause or resume calls stop or start the queue only once.
         */
        private boolean paused;

        ImageLoader(RequestQueue queue) {
            this.queue = queue;
        }

        public synchronized void pause() {
            if (!paused) {
                // RequestQueue.stop halts the shared queue's dispatchers, so every queued request
                // waits until resume, photos or not.
                queue.stop();
                paused = true;
            }
        }

        public synchronized void resume() {
            if (paused) {
                queue.start();
                paused = false;
            }
        }

        public void cancelRequest(ImageView view) {
            // cancelAll with an object cancels requests whose tag equals it, so a photo request
            // only reaches this if it was tagged with its ImageView.
            queue.cancelAll(view);
        }
    }
}
