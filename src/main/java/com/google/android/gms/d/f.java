package com.google.android.gms.d;

// Completion listener queued on a task (see g); e forwards to an a_2 on an executor.
interface f<TResult> {
    /**
     * Called with the task once it has completed.
     */
    void a(b<TResult> task);
}
