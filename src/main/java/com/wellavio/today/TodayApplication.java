/*
 * Holds one analytics Tracker for the whole app, built lazily by getGATracker.
 */
package com.wellavio.today;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TodayApplication extends Application {
    private Tracker mTracker;

    /**
     * The app's analytics tracker, made on first use.
     */
    public synchronized Tracker getGATracker() {
        // Because the method is synchronized, two first calls at the same time still build only
        // one tracker, and automatic activity tracking is switched on just once.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }
}
