// Stand-in for Google Play services' PendingResult: an outcome delivered to a callback.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** The callback gets the outcome on the main thread, posted (never during this call). */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
