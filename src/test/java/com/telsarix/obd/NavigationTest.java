/*
 * Drives the home activity through its drawer and back button and checks where each action lands.
 * Each test builds a home activity with home(n) from the shared base and acts on it. It then reads
 * the next started activity, whether the activity is finishing, or the fragment in the content
 * frame. The helpers tap a drawer item or press back and then idle the main looper, so every check
 * sees the state after queued work has run. The detail-page test first writes one service record
 * so the history list has a row to open.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.telsarix.obd.db.ServiceLogDao;
import com.telsarix.obd.model.ServiceLog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Log out for each login type, quit, and back.
 */
public class NavigationTest extends AppTest {

    @Test
    public void logOutSignsGoogleOutAndQuitFinishes() {
        // Feeds in a sign-in result that carries an email, so the Google session exists before the
        // home page is built.
        Auth.GoogleSignInApi.getSignInResultFromIntent(
                new Intent().putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ada@example.com"));
        NavHomeActivity home = home(1);
        logOut(home);
        // The test reads Google as signed out when a silent sign-in no longer reports done.
        assertFalse(Auth.GoogleSignInApi.silentSignIn(null).isDone());
        assertEquals(LoginActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
        // A second home activity is needed because the first one is already finishing after the
        // log out.
        NavHomeActivity other = home(3);
        navigate(other, R.id.nav_quit);
        assertTrue(other.isFinishing());
    }

    @Test
    public void logOutForgetsFacebookTokenAndWithoutAccountReturnsToLogin() {
        AccessToken.setCurrentAccessToken(new AccessToken("EAAB-token", "1001", "Grace Hopper", null));
        NavHomeActivity facebook = home(2);
        logOut(facebook);
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(LoginActivity.class.getName(), started(facebook));
        NavHomeActivity guest = home(3);
        // With neither a Google sign-in nor a Facebook token set up, log out must still go to the
        // login page and finish.
        logOut(guest);
        assertEquals(LoginActivity.class.getName(), started(guest));
        assertTrue(guest.isFinishing());
    }

    @Test
    public void backFromDetailPagesGoesToTheirListsThenHome() {
        // One record is written straight through the DAO so the service history list has a first
        // row to open.
        ServiceLog record = new ServiceLog();
        record.setDate(System.currentTimeMillis());
        record.setStationName("Shell, Main St");
        record.setServices("[]");
        ServiceLogDao dao = new ServiceLogDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insert(record);
        dao.close();
        NavHomeActivity home = home(3);
        navigate(home, R.id.nav_gauges);
        openFirstRow(home);
        // Back from a detail page returns to the list it was opened from. A second back from a
        // list returns to the landing page.
        assertTrue(back(home) instanceof GaugeFragment);
        navigate(home, R.id.service_history);
        openFirstRow(home);
        assertTrue(back(home) instanceof ServiceHistoryFragment);
        assertTrue(back(home) instanceof LandingFragment);
    }

    @Test
    public void homeExitsOnlyOnSecondBackWithinASecond() throws Exception {
        NavHomeActivity home = home(3);
        back(home);
        assertFalse(home.isFinishing());
        assertEquals("Tap back button twice to exit", text(home.getWindow().getDecorView(), R.id.snackbar_text));
        Thread.sleep(1100); // the app times the presses by the wall clock
        // After more than a second the earlier press no longer counts, so this press only warns
        // again. The next press, made at once, exits.
        back(home);
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    /** Taps Log out in the drawer and Yes in its confirmation. */
    private static void logOut(NavHomeActivity home) {
        // Log out asks first. The positive button of the latest dialog is its Yes, and the idle
        // runs whatever the click queued.
        navigate(home, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the first row of the list page on show. */
    private static void openFirstRow(NavHomeActivity home) {
        ListView list = ((ListFragment) page(home)).getListView();
        // Clicks position 0 using the child at index 0, which is the first row only while the list
        // sits at its top.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
    }

    /** Presses back and returns the page then on show. */
    private static Fragment back(NavHomeActivity home) {
        home.onBackPressed();
        // Idles first so the fragment transaction started by back has run before the page is read.
        idle();
        return page(home);
    }

    private static Fragment page(NavHomeActivity home) {
        // The page on show is whatever fragment occupies the content frame, or null if none does.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
