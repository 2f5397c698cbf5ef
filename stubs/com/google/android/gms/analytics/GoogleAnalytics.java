// Stand-in for Google Analytics' GoogleAnalytics: one per process. Hits its trackers send wait here
// until dispatchLocalHits moves them to the dispatched list (getDispatchedHits, oldest first, the
// live list: a test may read or clear it). Nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> pending = new ArrayList<>();
    private final List<Map<String, String>> dispatched = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource is not read: its settings do not matter locally. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public synchronized void dispatchLocalHits() {
        dispatched.addAll(pending);
        pending.clear();
    }

    /** Stand-in only: the hits dispatched so far. */
    public synchronized List<Map<String, String>> getDispatchedHits() {
        return dispatched;
    }

    synchronized void queue(Map<String, String> hit) {
        pending.add(hit);
    }
}
