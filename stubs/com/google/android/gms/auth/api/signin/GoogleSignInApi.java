// Stand-in for Google Play services' GoogleSignInApi (Auth.GoogleSignInApi): local sign-in.
// getSignInIntent asks for the sign-in screen (action ACTION_SIGN_IN); the host or a test answers
// through the activity's onActivityResult with the account extras of GoogleSignInAccount.
// getSignInResultFromIntent turns them into a result and remembers the account, which silentSignIn
// then returns (done) until signOut forgets it; without one silentSignIn is not done and its
// callback gets a failed result, posted on the main thread. The remembered account is
// process-wide, like the real service's: signOut clears it. Nothing leaves the machine.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Status codes of a failed sign-in: none cached (silent), none handed back (Intent). */
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_FAILED = 12500;

    private GoogleSignInAccount signedIn;

    /**
     * Every call gets the same intent, whatever options the client was built with; Play services
     * builds the intent from the client's sign-in options.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        signedIn = account;
        return new GoogleSignInResult(account, Status.SUCCESS);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        if (signedIn != null) {
            return new Local<>(new GoogleSignInResult(signedIn, Status.SUCCESS), true);
        }
        return new Local<>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)), false);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new Local<>(Status.SUCCESS, true);
    }

    /** An outcome known when made; done says whether isDone reports it as at hand. */
    private static final class Local<R extends Result> extends OptionalPendingResult<R> {

        private final R result;
        private final boolean done;

        Local(R result, boolean done) {
            this.result = result;
            this.done = done;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public R get() {
            // Returns the result even when isDone is false, where Play services' get() throws when
            // no result is ready.
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
