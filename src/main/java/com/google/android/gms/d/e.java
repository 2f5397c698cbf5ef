/*
 * Delivers a finished task to one listener by posting the call to the executor it was built with.
 * The listener c is checked under lock b, both before posting and again inside the posted
 * Runnable.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

// Forwards task completion to a listener on the given executor.
class e<TResult> implements f<TResult> {
    private final Object b = new Object();
    private final Executor a;
    private a_2<TResult> c;

    public e(Executor executor, a_2<TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public void a(final b<TResult> task) {
        synchronized (this.b) {
            if (this.c == null) {
                return;
            }
        }
        this.a.execute(new Runnable() {
            @Override
            public void run() {
                // This is checked again because the Runnable runs later on the executor, when c
                // may have changed.
                synchronized (e.this.b) {
                    if (e.this.c != null) {
                        e.this.c.a(task);
                    }
                }
            }
        });
    }
}
