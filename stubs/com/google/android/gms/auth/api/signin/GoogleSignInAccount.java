// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user.
// A test hands an account back by answering the sign-in Intent (GoogleSignInApi.ACTION_SIGN_IN)
// with an Intent carrying EXTRA_DISPLAY_NAME and/or EXTRA_EMAIL, and optionally EXTRA_PHOTO_URL
// (a String); an Intent with neither name nor email carries no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public final class GoogleSignInAccount {

    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.PHOTO_URL";

    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    private GoogleSignInAccount(String displayName, String email, Uri photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    /** The account the Intent's extras carry, or null when it carries none. */
    static GoogleSignInAccount fromIntent(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_DISPLAY_NAME) || data.hasExtra(EXTRA_EMAIL))) {
            return null;
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL), photo != null ? Uri.parse(photo) : null);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Null when the account has no photo. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
