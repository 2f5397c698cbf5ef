package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Jobs 7-10: the Gen, Fuel, Engine and trouble-code tabs opened from the home page's buttons.
 */
public class TabsTest extends AppTest {

    @Test
    public void performanceTabShowsSpeedRpmAndPower() throws Exception {
        View tab = openTab(R.id.prfrmnc_btn, PerformanceFragment.class);
        waitForText(tab, R.id.speedTxt, "50");
        waitForText(tab, R.id.rpmTxt, "1500");
        waitForText(tab, R.id.powerTxt, "15");
    }

    @Test
    public void fuelTabShowsLevelFlowPressureMileageAndRailPressure() throws Exception {
        View tab = openTab(R.id.fuel_btn, FuelFragment.class);
        waitForText(cell(tab, R.id.included_fuel_val_layout, 0), R.id.valTxt, "60.0");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 1), R.id.valTxt, "1.80");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 2), R.id.valTxt, "300");
        waitForText(cell(tab, R.id.first_row, 1), R.id.valTxt, "32.2");
        waitForText(cell(tab, R.id.first_row, 2), R.id.valTxt, "349.97");
    }

    @Test
    public void engineTabShowsCoolantAirflowPressureRuntimeLoadAndThrottle() throws Exception {
        View tab = openTab(R.id.engine_btn, EngineFragment.class);
        waitForText(cell(tab, R.id.included_fuel_val_layout, 0), R.id.valTxt, "90");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 1), R.id.valTxt, "12");
        waitForText(cell(tab, R.id.included_fuel_val_layout, 2), R.id.valTxt, "45");
        waitForText(cell(tab, R.id.first_row, 0), R.id.valTxt, "00:10:00");
        waitForText(cell(tab, R.id.first_row, 1), R.id.valTxt, "30.2");
        waitForText(cell(tab, R.id.second_row, 0), R.id.valTxt, "18");
    }

    @Test
    public void troubleCodeTabListsCodesAndClearsThemAfterYes() throws Exception {
        View tab = openTab(R.id.dtc_btn, DtcFragment.class);
        final RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 2;
            }
        });
        View current = list.getChildAt(0);
        assertEquals("P0133", text(current, R.id.id));
        assertEquals("O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", text(current, R.id.content));
        assertEquals(tab.getResources().getColor(R.color.current_dtc),
                ((android.graphics.drawable.ColorDrawable) current.getBackground()).getColor());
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

    /** Connects, taps the home page's button and returns the tab's view once it is selected. */
    private View openTab(int button, Class<? extends Fragment> page) throws Exception {
        NavHomeActivity home = connectedHome();
        home.findViewById(button).performClick();
        idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private static View cell(View tab, int row, int index) {
        return ((ViewGroup) tab.findViewById(row)).getChildAt(index);
    }
}
