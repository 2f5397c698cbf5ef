/*
 * Keeps a static reference to the running application for app-wide access, prepares the database
 * file and the analytics tracker at startup, and sends screen views to Google Analytics.
 */
package com.telsarix.obd;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telsarix.obd.db.DatabaseFileHelper;

public class ZeoObdApplication extends Application {
    private static ZeoObdApplication instance;


    /**
     * Returns null until onCreate has run.
     */
    public static synchronized ZeoObdApplication getInstance() {
        return instance;
    }

    /**
     * Sets the screen name on the app tracker, sends a screen view, and dispatches queued hits at
     * once instead of waiting.
     */
    public void trackScreen(String title) {
        Tracker tracker = getTracker();
        tracker.setScreenName(title);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    synchronized public Tracker getTracker() {
        return AnalyticsTracker.getInstance(this).getTracker(AnalyticsTracker.TrackerName.APP);
    }

    @Override
    public void onCreate() {
        // Set first, so the database helper and analytics setup below can use the instance.
        instance = this;
        DatabaseFileHelper dbHelper = new DatabaseFileHelper(instance);
        // A failure to set up the database is only logged inside ensureDatabase; startup carries on.
        dbHelper.ensureDatabase();
        AnalyticsTracker.initialize(instance);
        AnalyticsTracker.getInstance(instance).getTracker(AnalyticsTracker.TrackerName.APP);
        super.onCreate();
    }
}
