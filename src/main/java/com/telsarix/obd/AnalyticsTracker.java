/*
 * Keeps one process-wide holder of Google Analytics trackers, created lazily from a context. It
 * hands out one Tracker per TrackerName, building each on first request and caching it after that.
 */
package com.telsarix.obd;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private final Context appContext;
    private final Map<TrackerName, Tracker> trackers = new HashMap<>();

    private AnalyticsTracker(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to the
        // caller's activity.
        appContext = context.getApplicationContext();
    }

    /**
     * A second call is ignored, so the first context passed in is the one used.
     */
    public static synchronized void initialize(Context context) {
        if (AnalyticsTracker.instance != null) {
            return;
        }

        AnalyticsTracker.instance = new AnalyticsTracker(context);
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (AnalyticsTracker.instance == null) {
            initialize(context);
        }
        return AnalyticsTracker.instance;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Synchronized, so concurrent first requests build at most one tracker per name. APP is
        // built from R.xml.app_tracker; any other name throws before anything is cached.
        if (!trackers.containsKey(trackerId)) {
            Tracker tracker;
            switch (trackerId) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
            trackers.put(trackerId, tracker);
        }

        return trackers.get(trackerId);
    }

    public enum TrackerName {
        APP
    }
}
