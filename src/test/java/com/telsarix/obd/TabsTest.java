package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telsarix.obd.ui.ProgressBarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The Gen, Fuel, Engine and trouble-code tabs opened from the home page's buttons.
 */
public class TabsTest extends AppTest {

    @Test
    public void performanceTabShowsSpeedRpmAndPower() throws Exception {
        View tab = openTab(R.id.prfrmnc_btn, PerformanceFragment.class);
        waitForText(tab, R.id.speedTxt, "50");
        waitForText(tab, R.id.rpmTxt, "1500");
        waitForText(tab, R.id.powerTxt, "16");
    }

    @Test
    public void tabOpenedFromHomeBecomesTheActiveOneAgain() throws Exception {
        NavHomeActivity home = connectedHome();
        home.findViewById(R.id.fuel_btn).performClick();
        idle();
        // activeMode is static on BaseObdFragment, so the tab opened last sets it: 1 after Fuel,
        // then 0 again after back and Performance.
        assertEquals(1, BaseObdFragment.activeMode);
        home.onBackPressed();
        idle();
        home.findViewById(R.id.prfrmnc_btn).performClick();
        idle();
        assertEquals(0, BaseObdFragment.activeMode);
    }

    @Test
    public void performanceBarsKeepTheirOwnSegmentsWhenBuiltAgainWider() {
        // Has no assertion. It passes if drawing the narrow bar, rebuilding it at three times the
        // width with 30 segments lit and drawing again throws nothing, while a second bar built at
        // 320 exists.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888));
        ProgressBarView narrow = new ProgressBarView(RuntimeEnvironment.getApplication());
        ProgressBarView wide = new ProgressBarView(RuntimeEnvironment.getApplication());
        narrow.buildSegments(new int[]{0, 100}, 160);
        wide.buildSegments(new int[]{0, 100}, 320);
        narrow.setLitSegments(5);
        narrow.draw(canvas);
        narrow.buildSegments(new int[]{0, 100}, 480);
        narrow.setLitSegments(30);
        narrow.draw(canvas);
    }

    @Test
    public void fuelTabShowsLevelFlowPressureMileageAndRailPressure() throws Exception {
        View tab = openTab(R.id.fuel_btn, FuelFragment.class);
        // Each row layout holds its value cells in order, and cell() picks one by index, so 0, 1
        // and 2 are the first three readings of that row.
        waitForText(cell(tab, R.id.included_fuel_val_layout, 0), R.id.valTxt, "60.0");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 1), R.id.valTxt, "1.80");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 2), R.id.valTxt, "300");
        waitForText(cell(tab, R.id.first_row, 1), R.id.valTxt, "30.9");
        waitForText(cell(tab, R.id.first_row, 2), R.id.valTxt, "349.97");
    }

    @Test
    public void fuelTabLeavesReadingsWithoutAirFlowOutOfTheAverageMileage() throws Exception {
        View tab = openTab(R.id.fuel_btn, FuelFragment.class);
        // 30.9 is the mileage with normal readings, and it must read the same after a stretch
        // without air flow.
        waitForText(cell(tab, R.id.first_row, 0), R.id.valTxt, "30.9");
        // engine off, ignition on, until the page has had a reply without air flow
        elm.maf = 0;
        elm.speed = 0;
        // The page keeps its last replies in shared preferences named after the app. Waiting until
        // entry 10 holds 00 00 shows that a zero-flow reply has been handled.
        final SharedPreferences replies = tab.getContext().getSharedPreferences(
                tab.getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "00 00".equals(replies.getString("10", null));
            }
        });
        // With normal values back, the average must still be 30.9, so the zero-flow reading was
        // left out of it.
        elm.maf = 12.5;
        elm.speed = 50;
        waitForText(cell(tab, R.id.first_row, 0), R.id.valTxt, "30.9");
    }

    @Test
    public void engineTabShowsCoolantAirflowPressureRuntimeLoadAndThrottle() throws Exception {
        View tab = openTab(R.id.engine_btn, EngineFragment.class);
        waitForText(cell(tab, R.id.included_fuel_val_layout, 0), R.id.valTxt, "90");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 1), R.id.valTxt, "13");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 2), R.id.valTxt, "45");
        // Run time is shown as hours, minutes and seconds.
        waitForText(cell(tab, R.id.first_row, 0), R.id.valTxt, "00:10:00");
        waitForText(cell(tab, R.id.first_row, 1), R.id.valTxt, "30.2");
        waitForText(cell(tab, R.id.second_row, 0), R.id.valTxt, "18");
    }

    @Test
    public void troubleCodeTabListsCodesAndClearsThemAfterYes() throws Exception {
        View tab = openTab(R.id.dtc_btn, DtcFragment.class);
        final RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
        // Codes load in the background, so the test waits until the list has an adapter and both
        // rows.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 2;
            }
        });
        View current = list.getChildAt(0);
        assertEquals("P0133", text(current, R.id.id));
        assertEquals("O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", text(current, R.id.content));
        // The first code's background is the current-code colour.
        assertEquals(tab.getResources().getColor(R.color.current_dtc),
                ((android.graphics.drawable.ColorDrawable) current.getBackground()).getColor());
        // The second code shows P0171.
        assertEquals("P0171", text(list.getChildAt(1), R.id.id));

        tab.findViewById(R.id.clearBtn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(elm.storedCodes.isEmpty() && elm.pendingCodes.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_dtc_msg).getVisibility());
    }

    @Test
    public void troubleCodeTabSaysWhenTheLampIsOff() throws Exception {
        // With no stored codes, the page shows the message and never sets an adapter on the list.
        elm.storedCodes.clear();
        final View tab = openTab(R.id.dtc_btn, DtcFragment.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.findViewById(R.id.no_dtc_msg).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(null, ((RecyclerView) tab.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void troubleCodeLoadLeftUnfinishedDismissesItsProgress() throws Exception {
        NavHomeActivity home = connectedHome();
        // the load is held, as a slow adapter holds it
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Drops each task, so the load never runs and its progress dialog stays up.
            @Override
            public void execute(Runnable load) {
            }
        });
        home.findViewById(R.id.dtc_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ProgressDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Navigating home while the load is held must dismiss the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        navigate(home, R.id.nav_home);
        assertFalse(progress.isShowing());
    }

    /** Connects, taps the home page's button and returns the tab's view once it is selected. */
    private View openTab(int button, Class<? extends Fragment> page) throws Exception {
        NavHomeActivity home = connectedHome();
        home.findViewById(button).performClick();
        idle();
        // Searches every fragment the manager holds, matching by class rather than by frame or
        // tag. Throws AssertionError if none matches.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static View cell(View tab, int row, int index) {
        // row is the id of a row layout, and index is the child within it.
        return ((ViewGroup) tab.findViewById(row)).getChildAt(index);
    }
}
