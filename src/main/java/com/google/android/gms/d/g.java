/*
 * Holds pending listeners and hands each one a finished task. Every listener is polled off the
 * queue before it is called, so it is notified once and then dropped.
 */
package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

// Queue of completion listeners that are notified once the task completes.
class g<TResult> {
    private Queue<f<TResult>> b;
    private boolean c;
    private final Object a = new Object();

    public void a(b<TResult> task) {
        synchronized (this.a) {
            // Flag c marks a drain that is already running, so a second caller returns and leaves
            // any new listeners to that loop.
            if (this.b == null || this.c) {
                return;
            }
            this.c = true;
        }
        while (true) {
            f<TResult> poll;
            synchronized (this.a) {
                poll = this.b.poll();
                if (poll == null) {
                    this.c = false;
                    return;
                }
            }
            poll.a(task);
        }
    }

    public void a(f<TResult> listener) {
        synchronized (this.a) {
            if (this.b == null) {
                this.b = new ArrayDeque<>();
            }
            this.b.add(listener);
        }
    }
}
