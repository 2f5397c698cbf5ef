/*
 * Lets the user sign in with Google or Facebook, or skip, and sends each success through
 * onLoginSuccess. That method opens NavHomeActivity with a Bundle of name, email and optional
 * photo URL plus a login type, stores the type in this activity's preferences and finishes. Each
 * onStart shows a progress dialog and tries a silent Google sign-in. A cached result is handled at
 * once; otherwise the activity waits for the callback and also tries any current Facebook access
 * token. Google results return through onActivityResult under RC_SIGN_IN, and all other results go
 * to the Facebook callbackManager.
 */
package com.telsarix.obd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.telsarix.obd.auth.GoogleSignInHelper;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private LoginButton loginButton;
    /**
     * Created in initFacebookSdk, which onCreate calls before registering the button callback;
     * onActivityResult forwards non-Google results to it.
     */
    CallbackManager callbackManager;
    private ProgressDialog progressDialog;


    /**
     * Fetches the profile for a Facebook token with an asynchronous Graph "me" request. The
     * callback runs later and, when the profile parses, logs the user in.
     */
    private void requestUserInfo(AccessToken accessToken) {


        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        Log.i(TAG, response.toString());
                        // A failed request (no network, say) gives no object: no login follows,
                        // and the user picks a sign-in method.
                        if (object == null) {
                            hideProgress();
                            return;
                        }
                        // Get facebook data from login
                        try {
                            // getString throws JSONException when a key is absent, so a profile
                            // without id, name or email goes to the catch below and no login
                            // happens.
                            String id = object.getString("id");
                            // The photo URL is built from the user id alone, with no further
                            // request.
                            String profile_pic = "http://graph.facebook.com/" + id + "/picture?type=large";
                            Log.i("profile_pic", "" + profile_pic);
                            String name = object.getString("name");
                            String email = object.getString("email");
                            onLoginSuccess(name,
                                    email,
                                    profile_pic,
                                    LOGIN_TYPE_FACEBOOK);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // More fields are requested than are read; only id, name and email are used.
        parameters.putString("fields", "id,name,email,gender, birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        Log.d("SignInActivity", "handleSignInResult:" + result.isSuccess());
        // A failed result does nothing here; each caller decides whether to hide the progress
        // dialog.
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            String personName = acct.getDisplayName();
            String personEmail = acct.getEmail();
            Uri personPhoto = acct.getPhotoUrl();
            // A Google account with no photo passes null, and onLoginSuccess then leaves out the
            // url key.
            onLoginSuccess(personName, personEmail,
                    personPhoto != null ? personPhoto.toString() : null,
                    LOGIN_TYPE_GOOGLE);
        }
    }

    private static final String TAG = "LoginActivity";
    /**
     * These values are saved with the user data and passed to NavHomeActivity as loginType; skip
     * passes 3, which matches neither constant.
     */
    private static final int LOGIN_TYPE_FACEBOOK = 2;
    private static final int LOGIN_TYPE_GOOGLE = 1;
    /**
     * Request code for the Google sign-in screen; onActivityResult compares against it to tell
     * that result apart from Facebook's.
     */
    private static final int RC_SIGN_IN = 9001;

    private void onLoginSuccess(String name, String email, String url, int loginType) {
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("email", email);
        // Only a non-null URL is stored, so NavHomeActivity sees either a url string or no url key
        // at all.
        if (url != null)
            data.putString("url", url.toString());
        Intent intent = new Intent(LoginActivity.this, NavHomeActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("loginType", loginType);
        startActivity(intent);

        // getPreferences is private to this activity, so only code reading this activity's
        // preference file sees the stored type; commit writes it before returning.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("loginType", loginType);
        editor.commit();
        // finish only schedules the close, so hiding the dialog afterwards still runs.
        finish();
        hideProgress();
    }

    /**
     * The account picker returns through onActivityResult with RC_SIGN_IN, where
     * handleSignInResult takes over.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(GoogleSignInHelper.
                getInstance(this).getClient());
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void showProgress() {
        // One dialog is created lazily and reused; hideProgress only hides it, and onStop
        // dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this,
                    R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
    }

    /**
     * Attaches the callback to the loginButton field, which onCreate has already set to the same
     * button passed in. Only onSuccess goes on to request the profile; cancel and error are just
     * logged.
     */
    protected void registerFacebookCallback(LoginButton loginButton) {
        Arrays.asList("user_photos",
                "email",
                "user_birthday",
                "public_profile",
                "AccessToken");

        this.loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    public void handleLoginResult(LoginResult loginResult) {
                        System.out.println("onSuccess");

                        Log.i("accessToken", "Access token received");

                        LoginActivity.this.requestUserInfo(loginResult.getAccessToken());
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);

                    }

                    @Override
                    public void onCancel() {
                        System.out.println("onCancel");

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        System.out.println("onError");

                        Log.v("LoginActivity", exception.toString());
                    }
                });
    }

    protected void initFacebookSdk() {
        // Runs before setContentView in onCreate, so the SDK is set up before the layout's
        // LoginButton is created.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are read from the returned Intent; everything else, including the
        // Facebook login screen's result, goes to callbackManager.
        if (requestCode == RC_SIGN_IN) {
            com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                startGoogleSignIn();
                break;
            case R.id.fb:
                // The fb view clicks loginButton, so both start the same Facebook flow and reach
                // the registered callback.
                loginButton.performClick();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.telsarix.obd",
                    PackageManager.GET_SIGNATURES);
            // Hashes each signing certificate of the package with SHA and logs the Base64 digest;
            // any failure is printed and onCreate carries on.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("FACEBOOK APP SIGNATURE", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initFacebookSdk();
        setContentView(R.layout.activity_login);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Only the email read permission is requested from the button.
        loginButton.setReadPermissions("email");
        registerFacebookCallback(loginButton);
        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is shown on every start; the branches below and onLoginSuccess hide it.
        showProgress();
        // Silently sign in.
        OptionalPendingResult<com.google.android.gms.auth.api.signin.GoogleSignInResult> pendingResult =
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.silentSignIn(GoogleSignInHelper.
                        getInstance(this).getClient());
        // isDone means a cached result is available at once, so get does not wait.
        if (pendingResult.isDone()) {
            Log.d("SignInActivity", "Got cached sign-in");
            com.google.android.gms.auth.api.signin.GoogleSignInResult result = pendingResult.get();
            handleSignInResult(result);
            // A cached result that is not a sign-in leaves the user on this screen.
            hideProgress();
        } else {
            // No cached Google sign-in: wait for the asynchronous result and
            // meanwhile try an existing Facebook token.
            pendingResult.setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.auth.api.signin.GoogleSignInResult>() {
                @Override
                public void onResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
                    // This callback runs after the silent sign-in finishes; a failed result only
                    // hides the dialog.
                    hideProgress();
                    handleSignInResult(result);
                }
            });

            // This check runs while the Google result is still pending, so a stored Facebook token
            // can log the user in without any action. With no token, the dialog is hidden and the
            // user chooses a method.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                requestUserInfo(accessToken);
            } else {
                hideProgress();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing frees the dialog's window while the activity is stopped; showProgress shows
        // the same instance again on the next onStart.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public void skip(View view) {
        // Enters the home screen with no profile: name and email are null in the bundle, and there
        // is no url key.
        onLoginSuccess(null, null, null, 3);
    }
}
