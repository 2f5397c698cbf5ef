// Stand-in for Google Play services' OptionalPendingResult: a PendingResult whose outcome may be
// at hand already.
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    /** True when the outcome was at hand when this was made; get() then returns it. */
    public abstract boolean isDone();

    public abstract R get();
}
