package com.google.android.gms.d;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class d {

    // Returns a task that has already failed with the given exception.
    public static <TResult> b<TResult> a(Exception exc) {
        h<TResult> task = new h<>();
        task.a(exc);
        return task;
    }

    // Returns a task that has already completed with the given result.
    public static <TResult> b<TResult> a(TResult tResult) {
        h<TResult> task = new h<>();
        task.a(tResult);
        return task;
    }

    // Runs the callable on the executor and completes the returned task with its outcome.
    public static <TResult> b<TResult> a(Executor executor, final Callable<TResult> callable) {
        // The task is created before the argument checks and returned at once. The callable may
        // not have run yet when the caller receives it.
        final h<TResult> task = new h<>();
        com.google.android.gms.common.internal.c.a(executor, "Executor must not be null");
        com.google.android.gms.common.internal.c.a(callable, "Callback must not be null");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.a(callable.call());
                } catch (Exception e) {
                    // Any checked or runtime exception from call() fails the task. An Error is not
                    // caught here and leaves the task incomplete.
                    task.a(e);
                }
            }
        });
        // Listeners added through h after the task completes are still notified, because h drains
        // its queue again on registration.
        return task;
    }
}
