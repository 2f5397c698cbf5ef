package com.telsarix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.db.BaseDao;
import com.telsarix.obd.db.DtcDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import elm327.Elm327;

/**
 * Base of the tests: the ELM327 stand-in paired with Bluetooth on, the process-wide state of the
 * app and the stand-ins cleared, and helpers to drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElmSocket.class)
public abstract class AppTest {

    protected Elm327 elm;
    protected ActivityController<NavHomeActivity> homeController;

    @Before
    public void pairAdapter() {
        // Cleared so getInstance builds a new connection for this test instead of returning the
        // last test's one.
        ReflectionHelpers.setStaticField(ObdConnection.class, "instance", null);
        CommandScheduler scheduler = CommandScheduler.getInstance(null);
        // A scheduler left by an earlier test is cancelled before its static fields are dropped,
        // so its work cannot run into this test.
        if (scheduler != null) scheduler.cancel();
        ReflectionHelpers.setStaticField(CommandScheduler.class, "current", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(CommandScheduler.class, "registrations")).clear();
        // These adapter facts are kept statically after set-up. Left set, a test could pass on the
        // previous link's values; ConnectTest's null VIN check relies on this.
        for (String fact : new String[]{"protocol", "vin", "calibrationId", "cvn", "elmVersion", "supportedPids"}) {
            ReflectionHelpers.setStaticField(HexUtils.class, fact, null);
        }
        // The DAOs keep their helper and handle in static fields, which would point at the last
        // test's files.
        for (Class<?> dao : new Class<?>[]{BaseDao.class, DtcDatabase.class}) {
            ReflectionHelpers.setStaticField(dao, "helper", null);
            ReflectionHelpers.setStaticField(dao, "database", null);
            // Reset along with the handles, so the count starts at zero and a close cannot act on
            // the last test's count.
            ReflectionHelpers.setStaticField(dao, "openCount", 0);
        }
        // Both accounts are signed out, so a test starting LoginActivity is not sent straight on
        // to home.
        Auth.GoogleSignInApi.signOut(null);
        LoginManager.getInstance().logOut();
        // A new adapter per test, so changes to identity, ignitionOn or map do not carry over.
        elm = new Elm327();
        Host.pair(elm);
    }

    @After
    public void dropLink() {
        // Stops the link's threads so they do not keep working into the next test.
        ObdConnection.getInstance().stop();
        CommandScheduler scheduler = CommandScheduler.getInstance(null);
        if (scheduler != null) scheduler.cancel();
    }

    /** NavHomeActivity as the login screen starts it for the given login type. */
    protected NavHomeActivity home(int loginType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavHomeActivity.class)
                .putExtra("loginType", loginType);
        // setup() runs create, start and resume; idle() then runs the work the page posted.
        homeController = Robolectric.buildActivity(NavHomeActivity.class, intent).setup();
        idle();
        return homeController.get();
    }

    /** Taps connect, picks the paired adapter in the device list and waits for the set-up. */
    protected NavHomeActivity connectedHome() throws Exception {
        final NavHomeActivity home = home(3);
        home.findViewById(R.id.cnct_btn).performClick();
        // The connect button starts the device list for a result. The test builds that activity
        // from the same intent and hands its result back itself.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, picker).setup().get();
        android.widget.ListView devices = (android.widget.ListView) list.findViewById(R.id.paired_devices);
        // Row 0 is the only bonded device, the one Host.pair adds.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        shadowOf(home).receiveResult(picker, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // connected is set from the link's threads, so it is polled rather than checked once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.connected;
            }
        });
        return home;
    }

    /** Taps the drawer item. */
    protected static void navigate(NavHomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Taps the drawer item and returns the view of the page it opens, found by its tag. */
    protected static View open(NavHomeActivity home, int item, String tag) {
        navigate(home, item);
        // If the page was added under another tag, findFragmentByTag returns null and this throws.
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The class of the activity it started next. */
    protected static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected static void idle() {
        // Posted work on the main looper runs only when the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the link's threads work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, polling every 20 ms and idling each round, so messages from the
        // link's threads are handled.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            // The condition is checked before the deadline, so one that holds in the last round
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the view shows the text. */
    protected static void waitForText(final View root, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(root, id));
            }
        });
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
