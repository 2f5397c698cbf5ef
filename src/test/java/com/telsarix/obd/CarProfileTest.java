/*
 * Drives the My car page through the home drawer. One test fills the form and an advanced row,
 * saves and closes, then checks the car_info preferences, the home card and the reopened form. The
 * other seeds car_info directly and rebinds an advanced row to another position, to check that a
 * row carries no value over from the parameter it showed before.
 */
package com.telsarix.obd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * My car (AddCarFragment with its ParamAdapter rows) saved, shown again, and closed.
 */
public class CarProfileTest extends AppTest {

    @Test
    public void savedCarIsStoredShownOnTheNextVisitAndOnHome() {
        NavHomeActivity home = home(3);
        View form = myCar(home);
        ((EditText) form.findViewById(R.id.manufacture)).setText("Ford");
        ((EditText) form.findViewById(R.id.model)).setText("Focus");
        Spinner year = (Spinner) form.findViewById(R.id.year);
        year.setSelection(2);
        ((Spinner) form.findViewById(R.id.veh_type)).setSelection(2);
        // The toggle is clicked and the looper idled before any advanced row is read, because the
        // rows are taken as laid-out children of the list.
        form.findViewById(R.id.toggleBtn).performClick();
        idle();
        // The second row is the engine displacement, as the stored key checked below shows.
        View displacement = ((RecyclerView) form.findViewById(R.id.adv_sett)).getChildAt(1);
        ((EditText) displacement.findViewById(R.id.paramEditTxt)).setText("1600");
        ((Spinner) displacement.findViewById(R.id.paramSpinner)).setSelection(1);
        form.findViewById(R.id.saveBtn).performClick();
        form.findViewById(R.id.closeBtn).performClick();
        idle();

        SharedPreferences car = home.getSharedPreferences("car_info", Context.MODE_PRIVATE);
        assertEquals("Ford Focus", car.getString("car", null));
        // The year is stored as the spinner's item text at position 2, not as the position.
        assertEquals(year.getItemAtPosition(2), car.getString("year", null));
        assertEquals("1600", car.getString("Engine displacement", null));
        assertEquals("Ford Focus", text(home.findViewById(R.id.content_frame), R.id.add_car_txt));

        // Reopening reads everything back from car_info, so the unit picked at spinner position 1
        // shows as 1600 cc.
        form = myCar(home);
        assertEquals("Focus", text(form, R.id.model));
        assertEquals(2, ((Spinner) form.findViewById(R.id.year)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) form.findViewById(R.id.veh_type)).getSelectedItemPosition());
        displacement = ((RecyclerView) form.findViewById(R.id.adv_sett)).getChildAt(1);
        assertEquals("1600 cc", text(displacement, R.id.paramVal));
    }

    @Test
    public void advancedRowReboundToAParameterWithoutValueShowsNone() {
        RuntimeEnvironment.getApplication().getSharedPreferences("car_info", Context.MODE_PRIVATE).edit()
                .putBoolean("adv_sett", true).putString("Engine displacement", "1600").commit();
        RecyclerView params = (RecyclerView) myCar(home(3)).findViewById(R.id.adv_sett);
        RecyclerView.ViewHolder row = params.findViewHolderForAdapterPosition(1);
        // With only a value stored and no unit chosen, the row shows the value with L.
        assertEquals("1600 L", text(row.itemView, R.id.paramVal));
        // as when a scroll rebinds the row
        params.getAdapter().bindViewHolder(row, 2);
        // Both the shown value and the edit field must come back empty, or the displacement's 1600
        // would appear against the next parameter.
        assertEquals("", text(row.itemView, R.id.paramVal));
        assertEquals("", text(row.itemView, R.id.paramEditTxt));
    }

    private static View myCar(NavHomeActivity home) {
        return open(home, R.id.nav_my_car, "AddCarFragment");
    }
}
