// Stand-in for the Facebook SDK's AccessToken: a login's token, user id and the profile fields
// the login carried (answered by GraphRequest's me-request). The current token is process-wide:
// LoginManager sets it on a login and clears it on logOut.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    final String name;
    final String email;

    /** Any of userId, name and email may be null: the me-request then leaves that field out. */
    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // Kept only in memory here, unlike the SDK, which also persists the current token.
        current = token;
    }

    public String getUserId() {
        return userId;
    }
}
