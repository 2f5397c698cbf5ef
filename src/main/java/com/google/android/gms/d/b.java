package com.google.android.gms.d;

import java.util.concurrent.Executor;

// A task that completes once, with a result or an exception; h is the implementation.
public abstract class b<TResult> {

    // Calls the listener on the executor when the task completes (at once if it already has).
    public abstract b<TResult> a(Executor executor, a_2<TResult> listener);

    // True when the task has completed without an exception.
    public abstract boolean a();

    // The exception the task failed with, or null.
    public abstract Exception b();
}
