package com.telsarix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

/**
 * Job 6 (connect to the adapter) and job 5 (the home readouts fed by live data).
 */
public class ConnectTest extends AppTest {

    @Test
    public void connectRunsSetUpAndHomeShowsLiveData() throws Exception {
        NavHomeActivity home = connectedHome();
        assertEquals("1HGCM82633A004352", HexUtils.getVin());
        assertFalse(home.findViewById(R.id.cnct_btn).isEnabled());
        LinearLayout bar = (LinearLayout) home.findViewById(R.id.bar_layout);
        waitForText(bar.getChildAt(0), R.id.valTxt, "60.0%");
        waitForText(bar.getChildAt(1), R.id.valTxt, "90°C");
        waitForText(bar.getChildAt(2), R.id.valTxt, "12.6V");
        waitForText(bar.getChildAt(3), R.id.valTxt, "15hp");
    }
}
