// Stand-in for the Facebook SDK's LoginManager: local Facebook login.
// logInWithReadPermissions starts an activity for result (action ACTION_LOGIN, request code
// REQUEST_CODE, the permissions in EXTRA_PERMISSIONS); the host or a test answers it through the
// activity's onActivityResult, which hands it to the CallbackManager. RESULT_OK with EXTRA_TOKEN
// logs in: the token, with EXTRA_USER_ID, EXTRA_NAME and EXTRA_EMAIL (each optional), becomes the
// current AccessToken and the callback gets onSuccess. RESULT_CANCELED gets onCancel; anything
// else (no token, or EXTRA_ERROR set) gets onError. Nothing leaves the machine.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        finishLogin(resultCode, data, callback);
                        return true;
                    }
                });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        if (resultCode != Activity.RESULT_OK || token == null || error != null) {
            callback.onError(new FacebookException(error != null ? error : "No access token"));
            return;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
