/*
 * Covers how the app is entered: the launcher's LoginActivity, Google sign-in and its silent
 * repeat, Facebook login, skipping the account, and the home page's login button. Each is checked
 * through the intents the screens start and whether they finish. Each way into home sends a
 * loginType: 1 for Google, 2 for Facebook and 3 without an account. Google and Facebook also add a
 * data bundle that the home header reads. The first test also opens the DTC database and checks
 * analytics screen hits.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.telsarix.obd.db.DtcDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start, Google sign-in with silent sign-in, Facebook login and going on without an account,
 * and their error paths.
 */
public class LoginTest extends AppTest {

    @Test
    public void startCopiesDtcDatabaseLaunchesLoginAndTracksScreens() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent must resolve to LoginActivity as the app's entry screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        final List<Cursor> cursors = new ArrayList<>();
        // The subclass records every cursor that query hands out, so the test can see whether
        // findOne leaves its cursor open.
        DtcDatabase dtcs = new DtcDatabase(app) {
            @Override
            public Cursor query(String table, String[] columns, String where, String[] whereArgs) {
                Cursor cursor = super.query(table, columns, where, whereArgs);
                cursors.add(cursor);
                return cursor;
            }
        }.open();
        // A known code must resolve to its description, which needs the DTC database in place when
        // it is opened.
        assertEquals("O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)",
                dtcs.findOne("code = ?", new String[]{"P0133"}).getDescription());
        dtcs.close();
        // The first cursor that findOne obtained must be closed once the database is closed.
        assertTrue(cursors.get(0).isClosed());
        NavHomeActivity home = home(3);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getDispatchedHits();
        // Clearing the hits makes the last hit after navigation the gauge page's.
        hits.clear();
        navigate(home, R.id.nav_gauges);
        // The screen name sent under &cd is the fragment's tag, and the hit type is screenview.
        assertEquals("GaugeFragment", hits.get(hits.size() - 1).get("&cd"));
        assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
    }

    @Test
    public void googleSignInOpensHomeWithAccountAndSilentSignInGoesStraightOn() {
        LoginActivity login = login();
        login.findViewById(R.id.sign_in_button).performClick();
        // The sign-in result carries the name, email and photo URL. Home gets loginType 1 and the
        // email and URL in its data bundle.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ada Lovelace")
                        .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ada@example.com")
                        .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "http://localhost/ada.jpg"));
        Intent next = shadowOf(login).getNextStartedActivity();
        Bundle data = next.getBundleExtra("data");
        assertEquals(1, next.getIntExtra("loginType", 0));
        assertEquals("ada@example.com", data.getString("email"));
        assertEquals("http://localhost/ada.jpg", data.getString("url"));
        NavHomeActivity home = Robolectric.buildActivity(NavHomeActivity.class, next).setup().get();
        idle();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ada Lovelace", text(header, R.id.user));
        // A second start finds the account from the first sign-in and goes straight to home,
        // finishing itself. AppTest signs out before each test, so this account comes only from
        // this test.
        LoginActivity again = login();
        assertEquals(NavHomeActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void facebookLoginOpensHomeWithProfileAsType2() {
        LoginActivity login = login();
        login.findViewById(R.id.fb).performClick();
        // The Facebook result carries token, id, name and email. Home gets loginType 2 and the
        // name in its data bundle.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "EAAB-token")
                        .putExtra(LoginManager.EXTRA_USER_ID, "1001")
                        .putExtra(LoginManager.EXTRA_NAME, "Grace Hopper")
                        .putExtra(LoginManager.EXTRA_EMAIL, "grace@example.com"));
        idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NavHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Grace Hopper", next.getBundleExtra("data").getString("name"));
        assertEquals(2, next.getIntExtra("loginType", 0));
    }

    @Test
    public void continueWithoutAccountOpensHomeAsType3() {
        LoginActivity login = login();
        ArrayList<View> skip = new ArrayList<>();
        // The skip control is found by its shown text.
        login.getWindow().getDecorView().findViewsWithText(skip, "Continue without account", View.FIND_VIEWS_WITH_TEXT);
        skip.get(0).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NavHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("loginType", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedGoogleSignInAndCancelledFacebookLoginStayOnLogin() {
        LoginActivity login = login();
        login.findViewById(R.id.sign_in_button).performClick();
        // Google's cancelled result comes back with an empty intent and Facebook's with null data.
        // Neither may open home or finish the screen.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        login.findViewById(R.id.fb).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        // The two reads above took the sign-in intents, so null here means nothing else was
        // started.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void homeLoginButtonOpensLoginOnlyWithoutAccount() {
        // Without an account, the login button returns to LoginActivity and closes home. With
        // loginType 1 it only shows a toast.
        NavHomeActivity guest = home(3);
        guest.findViewById(R.id.button_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(guest));
        assertTrue(guest.isFinishing());
        NavHomeActivity member = home(1);
        member.findViewById(R.id.button_login).performClick();
        assertEquals("You are already logged in", ShadowToast.getTextOfLatestToast());
        assertFalse(member.isFinishing());
    }

    /** LoginActivity as the launcher starts it, its start (silent sign-in) answered. */
    private static LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }
}
