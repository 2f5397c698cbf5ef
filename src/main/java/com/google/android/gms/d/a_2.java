package com.google.android.gms.d;

// Listener told when a task completes.
public interface a_2<TResult> {
    /**
     * Called once the task has completed; a() tells success from failure.
     */
    void a(b<TResult> task);
}
