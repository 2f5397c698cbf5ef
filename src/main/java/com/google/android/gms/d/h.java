/*
 * A task that completes once, with either a result or an exception, under lock a. Listeners wait
 * in queue g, which is drained after each completion and after each listener is added, so a
 * listener added late still runs. Completion state is read under the same lock.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class h<TResult> extends b<TResult> {
    private boolean c_3;
    private TResult d;
    private Exception e;
    private final Object a = new Object();
    private final g<TResult> b = new g<>();

    private void c() {
        com.google.android.gms.common.internal.c.a(!this.c_3, "Task is already complete");
    }

    // Notifies queued listeners if the task has already completed.
    private void d() {
        synchronized (this.a) {
            if (!this.c_3) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public b<TResult> a(Executor executor, a_2<TResult> listener) {
        this.b.a(new e<TResult>(executor, listener));
        // Without this drain, a listener added after completion would stay queued, because the
        // drains in the completion methods have already run.
        d();
        return this;
    }

    public void a(Exception exc) {
        com.google.android.gms.common.internal.c.a(exc, "Exception must not be null");
        synchronized (this.a) {
            c();
            this.c_3 = true;
            this.e = exc;
        }
        this.b.a(this);
    }

    public void a(TResult tresult) {
        synchronized (this.a) {
            c();
            this.c_3 = true;
            this.d = tresult;
        }
        this.b.a(this);
    }

    @Override
    public boolean a() {
        synchronized (this.a) {
            // A task completed with a result, even a null one, counts as successful; a failed or
            // unfinished task does not.
            return this.c_3 && this.e == null;
        }
    }

    @Override
    public Exception b() {
        synchronized (this.a) {
            return this.e;
        }
    }

    // Fails the task unless it has already completed.
    public boolean b(Exception exc) {
        com.google.android.gms.common.internal.c.a(exc, "Exception must not be null");
        synchronized (this.a) {
            if (this.c_3) {
                return false;
            }
            this.c_3 = true;
            this.e = exc;
        }
        this.b.a(this);
        return true;
    }
}
