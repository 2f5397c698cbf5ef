package com.telsarix.obd;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.telsarix.obd.db.DatabaseFileHelper;

import java.io.IOException;

public class ZeoObdApplication extends Application {
    private static ZeoObdApplication instance;


    public static synchronized ZeoObdApplication getInstance() {
        return instance;
    }

    public void trackScreen(String title) {
        g tracker = getTracker();
        tracker.a(title);
        tracker.a(new d.c().a());
        c.a((Context) this).h();
    }

    synchronized public g getTracker() {
        g t = AnalyticsTracker.getInstance(this).getTracker(AnalyticsTracker.TrackerName.APP);
        return t;
    }

    @Override
    public void onCreate() {
        // The static instance is set first so getInstance works for code run during startup.
        instance = this;
        DatabaseFileHelper dbHelper = new DatabaseFileHelper(instance);
        try {
            // A failure to set up the database is only logged; startup carries on.
            dbHelper.ensureDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Analytics is set up and the APP tracker made here, so trackScreen can rely on it later.
        AnalyticsTracker.initialize(instance);
        AnalyticsTracker.getInstance(instance).getTracker(AnalyticsTracker.TrackerName.APP);
        super.onCreate();
    }
}
