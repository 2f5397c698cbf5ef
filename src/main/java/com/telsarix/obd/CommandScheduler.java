package com.telsarix.obd;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Polls the adapter for the screens on show: each run sends every registered fragment's requests
 * through that fragment. NavHomeActivity runs the current scheduler on a Timer.
 */
public class CommandScheduler extends TimerTask {

    /**
     * The task NavHomeActivity's Timer runs. getInstance(owner) always replaces it and never
     * reuses it.
     */
    private static CommandScheduler current;
    /** Shared by all schedulers, so a new one carries the registrations over. */
    private static final Map<BaseObdFragment, String[]> registrations = new LinkedHashMap<>();

    /**
     * For an owner, makes a new scheduler (a TimerTask can be scheduled only once) that replaces
     * and cancels the current one; for null, returns the current one, possibly null.
     */
    public static synchronized CommandScheduler getInstance(Context owner) {
        if (owner != null) {
            // Cancelling stops the old task's later runs. Registrations stay in the shared map for
            // the new one.
            if (current != null) current.cancel();
            current = new CommandScheduler();
        }
        return current;
    }

    /** Replaces the fragment's requests; null slots are skipped. */
    public void register(BaseObdFragment fragment, String[] commands) {
        ArrayList<String> kept = new ArrayList<>();
        for (String command : commands) {
            if (command != null) kept.add(command);
        }
        synchronized (registrations) {
            // Registering a fragment again keeps only its latest list.
            registrations.put(fragment, kept.toArray(new String[kept.size()]));
        }
    }

    public void unregister(BaseObdFragment fragment) {
        synchronized (registrations) {
            registrations.remove(fragment);
        }
    }

    @Override
    public void run() {
        Map<BaseObdFragment, String[]> snapshot;
        synchronized (registrations) {
            // The copy lets sendCommand run outside the lock, so register and unregister during a
            // run leave the loop alone. The copy keeps registration order.
            snapshot = new LinkedHashMap<>(registrations);
        }
        for (Map.Entry<BaseObdFragment, String[]> entry : snapshot.entrySet()) {
            for (String command : entry.getValue()) {
                entry.getKey().sendCommand(command);
            }
        }
    }
}
