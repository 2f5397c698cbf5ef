package com.telsarix.obd.auth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Singleton holding the GoogleApiClient used for Google sign-in.
 */
public class GoogleSignInHelper implements GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient client;
    private AppCompatActivity activity;
    private static GoogleSignInHelper instance;

    /**
     * Gets the singleton instance.
     *
     * @param activity The activity the client is bound to.
     * @return The singleton GoogleSignInHelper instance.
     */
    public static GoogleSignInHelper getInstance(AppCompatActivity activity) {
        // The client is auto-managed by its activity and ends with it, so a call from another
        // activity binds a new client to that one. Not synchronized.
        if (instance == null) {
            instance = new GoogleSignInHelper();
            instance.connect(activity);
        } else if (instance.activity != activity) {
            instance.connect(activity);
        }
        return instance;
    }

    /**
     * Gets the GoogleApiClient instance used for Google login
     * handling.
     *
     * @return The GoogleApiClient instance.
     */
    public GoogleApiClient getClient() {
        return client;
    }

    /**
     * Logs a failed connection attempt.
     *
     * @param connectionResult The connection result details.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Google Login", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Waits for the client to connect and then signs out.
     *
     * @param statusCallback Receives the status of the sign-out request.
     */
    public void signOut(final ResultCallback<Status> statusCallback) {
        // Each callback unregisters itself once it has run, so a later connect does not sign out
        // again.
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            /**
             * Does nothing. Not needed for the logout operation.
             *
             * @param i Not used.
             */
            @Override
            public void onConnectionSuspended(int i) {
            }

            /**
             * Sends the sign-out request once the client is connected.
             *
             * @param bundle Not used.
             */
            @Override
            public void onConnected(Bundle bundle) {
                client.unregisterConnectionCallbacks(this);
                Auth.GoogleSignInApi.signOut(client).setResultCallback(statusCallback);
            }
        });
        // If the client is already connected, registering the callback makes it fire right away,
        // so sign-out still runs.
        client.connect();
    }

    /**
     * Builds and connects the GoogleApiClient for the given activity.
     *
     * @param activity The activity that manages the client.
     */
    public void connect(AppCompatActivity activity) {
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestId().requestProfile()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options above.
        client = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        client.connect();
    }
}
