// Stand-in for Google Play services' GoogleApiClient: a local client that connects at once and
// never fails (so the OnConnectionFailedListener is never called). Nothing leaves the machine.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    GoogleApiClient() {
    }

    /** Connects and tells every registered callback; does nothing when already connected. */
    public void connect() {
        if (connected) {
            return;
        }
        // Callbacks run inside this call, where Play services connects in the background and calls
        // them later.
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onConnected(null);
        }
    }

    /** Keeps the callback for later connects; when already connected it is told right away. */
    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
        if (connected) {
            callback.onConnected(null);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The activity, listener, API and options change nothing for the local client. */
    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity,
                                        OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
