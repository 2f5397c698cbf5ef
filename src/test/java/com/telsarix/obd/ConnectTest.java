/*
 * Exercises the link from the home page to the paired ELM327: a full connect that detects the
 * protocol and fills the dashboard, the general info page, set-up refused for a non-ELM adapter or
 * for no protocol, a lost link followed by a reconnect, and the device list with nothing paired.
 * Connects go either through connectedHome's picker flow or through connect(), which hands the
 * home page the picker's result directly. waitFor and waitForToast poll the main looper because
 * the link answers on its own threads.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.protocol.CommandWorker;
import com.telsarix.obd.protocol.Protocol;
import com.telsarix.obd.ui.RpmImgView;
import com.telsarix.obd.ui.SpeedImgView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * The home dashboard, connecting to the adapter and the general info, and the link's failures: no
 * ELM327, no protocol, a lost link, no paired device.
 */
public class ConnectTest extends AppTest {

    @Test
    public void connectRunsSetUpAndHomeShowsLiveData() throws Exception {
        // Clearing the protocol first makes the connect detect it, so the assertion below proves
        // detection ran rather than reading an earlier test's value.
        CommandWorker.setProtocol(Protocol.NONE);
        NavHomeActivity home = connectedHome();
        // Connect stays disabled while the link is up; the lost-link test checks that it comes
        // back.
        assertFalse(home.findViewById(R.id.cnct_btn).isEnabled());
        assertEquals(Protocol.ISO_15765_11B_500, CommandWorker.getProtocol());
        LinearLayout bar = (LinearLayout) home.findViewById(R.id.bar_layout);
        // The four bar cells fill from polling after connect, so each waits for its text instead
        // of asserting at once.
        waitForText(bar.getChildAt(0), R.id.valTxt, "60.0%");
        waitForText(bar.getChildAt(1), R.id.valTxt, "90°C");
        waitForText(bar.getChildAt(2), R.id.valTxt, "12.6V");
        waitForText(bar.getChildAt(3), R.id.valTxt, "16hp");
    }

    @Test
    public void dashboardDialsDrawWhenMadeInCode() {
        // There is no assertion: dials built without XML attributes pass if layout and drawing
        // throw nothing, and the layout gives them the bitmap's 200 by 100 size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        for (View dial : new View[]{new RpmImgView(RuntimeEnvironment.getApplication()),
                new SpeedImgView(RuntimeEnvironment.getApplication())}) {
            dial.layout(0, 0, 200, 100);
            dial.draw(canvas);
        }
    }

    @Test
    public void homeShowsHeaderCarAndKeepsTimeByTheMinuteTick() {
        // The car name is seeded before the activity is built, since the header and home card
        // already show it right after setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("car_info", 0).edit()
                .putString("car", "Ford Focus").commit();
        Bundle data = new Bundle();
        data.putString("name", "Ada");
        NavHomeActivity home = Robolectric.buildActivity(NavHomeActivity.class,
                new Intent().putExtra("data", data).putExtra("loginType", 3)).setup().get();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ada", text(header, R.id.user));
        assertEquals("Ford Focus", text(header, R.id.car_name));
        assertEquals("Ford Focus", text(home.findViewById(R.id.content_frame), R.id.add_car_txt));

        ((TextView) home.findViewById(R.id.time)).setText("");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertFalse(text(home.findViewById(R.id.content_frame), R.id.time).isEmpty());
    }

    @Test
    public void generalInfoShowsWhatTheAdapterGave() throws Exception {
        NavHomeActivity home = connectedHome();
        navigate(home, R.id.nav_gen_info);
        View info = home.findViewById(R.id.content_frame);
        assertEquals("ISO 15765-4 (CAN 11/500)", text(info, R.id.protocol));
        assertEquals("1HGCM82633A004352", text(info, R.id.vin));
        assertEquals("CAL0A1B2C3", text(info, R.id.cal_id));
        assertEquals("1A2B3C4D", text(info, R.id.cvn));
        assertEquals("ELM327 v1.5", text(info, R.id.obd_info));
        // The DTC status is the only field awaited; the others are read as soon as the page opens.
        waitForText(info, R.id.dtc_sts, home.getString(R.string.avail));
    }

    @Test
    public void setUpFailsWithoutElm327OrProtocol() throws Exception {
        elm.identity = "OBDII v2.1";
        home(3);
        connect();
        waitForToast("OBD adapter is not ELM compatible...Connect failed");

        // The adapter now answers as an ELM327 but with ignition off, so set-up passes the
        // identity check and fails at protocol detection. The first attempt's link is stopped
        // before retrying.
        elm.identity = "ELM327 v1.5";
        elm.ignitionOn = false;
        ObdConnection.getInstance().stop();
        connect();
        waitForToast("Protocol detection failed.. Please keep the vehicle on key ON position");
        // A failed set-up leaves no VIN behind in HexUtils.
        assertNull(HexUtils.getVin());
    }

    @Test
    public void lostLinkResetsConnectButtonAndReconnectStopsTheOldPolling() throws Exception {
        final NavHomeActivity home = connectedHome();
        // This is the polling timer of the first connection, kept to check that reconnecting
        // cancels it.
        final Timer first = ReflectionHelpers.getField(home, "timer");
        elm.disconnect();
        waitForToast("Bluetooth Connection Lost");
        // After the loss, connect is enabled again and the link is back to STATE_NONE, so a second
        // connect is accepted.
        assertTrue(home.findViewById(R.id.cnct_btn).isEnabled());
        assertEquals(ObdConnection.State.STATE_NONE, ObdConnection.getInstance().getState());

        connect();
        // Waits until the reconnect has replaced the home page's timer.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(home, "timer") != first;
            }
        });
        try {
            // Scheduling a no-op task is the probe: reaching fail means the first timer was never
            // cancelled.
            first.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the first polling timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled Timer takes no more tasks
        }
    }

    @Test
    public void deviceListSaysWhenNothingIsPaired() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.paired_devices);
        // With no bonded devices, the list's first item is the none_paired message.
        assertEquals(list.getString(R.string.none_paired), devices.getItemAtPosition(0));
        // Tapping that message row must leave the list open.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertFalse(list.isFinishing());
    }

    /** Connects the home page's link to the paired adapter, as the device list's pick does. */
    private void connect() {
        // Request code 1 with RESULT_OK and the paired device's address is the result the home
        // page answers by connecting.
        homeController.get().onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Host.ADDRESS));
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so each wait needs text that the step before
                // it did not show.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
