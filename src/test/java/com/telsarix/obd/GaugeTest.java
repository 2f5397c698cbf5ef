/*
 * Checks gauge readings through readingOf, which opens the gauge list from the drawer, taps a row
 * and waits for the first point on the opened page's chart. Readings come from the connected
 * ELM327, and one test raises its map value before connecting. The DialerActivity test instead
 * charts readings without connecting and checks that destroying the activity ends its update
 * thread.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.ListFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The gauge list opening one gauge (dial and chart), DialerActivity's simulated gauge, and the
 * derived gauges' rules (torque, mileage, boost).
 */
public class GaugeTest extends AppTest {

    @Test
    public void gaugeListOpensTheChosenGaugeAndChartsItsReadings() throws Exception {
        NavHomeActivity home = connectedHome();
        // Row 0 is the mass air flow gauge; 12.5 is the MAF that the torque and mileage formulas
        // below also use.
        assertEquals(12.5f, readingOf(home, 0), 0);
        assertEquals("Mass Air Flow", text(home.findViewById(R.id.content_frame), R.id.graphHeader));
    }

    @Test
    public void derivedGaugesCombineTheirReadings() throws Exception {
        // This is set before connecting so the polled MAP is 150; with the boost of 49 expected
        // below, the barometric reading is 101.
        elm.map = 150;
        NavHomeActivity home = connectedHome();
        // torque = 5252 * hp / rpm with hp = MAF / 0.8: 5252 * 15.625 / 1500
        assertEquals(54.708f, readingOf(home, 9), 0.001);
        // Back leaves the opened gauge before the next one is opened.
        home.onBackPressed();
        idle();
        // instant mileage = speed * 7.718 / MAF: 50 * 7.718 / 12.5
        assertEquals(30.872f, readingOf(home, 10), 0.001);
        home.onBackPressed();
        idle();
        // boost = MAP - barometric pressure
        assertEquals(49f, readingOf(home, 12), 0);
    }

    @Test
    public void dialerActivityChartsSimulatedReadingsForThePositionUntilItCloses() throws Exception {
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class,
                new Intent().putExtra("position", 2)).setup();
        DialerActivity dialer = controller.get();
        assertEquals("Intake Air Temperature", text(dialer.getWindow().getDecorView(), R.id.graphHeader));
        final LineData data = ((LineChart) dialer.findViewById(R.id.chart)).getData();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getEntryCount() >= 2;
            }
        });
        float reading = data.getDataSetByIndex(0).getEntryForIndex(1).getY();
        assertTrue(reading >= 80 && reading < 680);
        // The update thread is read before destroy so its end can be checked. join waits up to 2
        // seconds, and a thread still alive after that means destroy did not stop it.
        Thread updates = ReflectionHelpers.getField(dialer, "updateThread");
        controller.destroy();
        updates.join(2000);
        assertFalse(updates.isAlive());
    }

    /** Taps the gauge list's row and returns the first reading its chart shows. */
    private static float readingOf(NavHomeActivity home, int row) throws Exception {
        navigate(home, R.id.nav_gauges);
        ListFragment list = (ListFragment) home.getSupportFragmentManager().findFragmentByTag("GaugeFragment");
        // The list's listener gets row as both position and id, and a null view is enough for
        // performItemClick.
        list.getListView().performItemClick(null, row, row);
        idle();
        // Readings arrive from the link's threads, so the chart is polled until it has a point.
        final LineData data = ((LineChart) home.findViewById(R.id.chart)).getData();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getEntryCount() > 0;
            }
        });
        return data.getDataSetByIndex(0).getEntryForIndex(0).getY();
    }
}
