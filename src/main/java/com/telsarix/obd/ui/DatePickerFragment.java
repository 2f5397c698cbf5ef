/*
 * Shows a date picker dialog, styled with R.style.datepicker, that opens at the year, month and
 * day read from the arguments bundle. The chosen date goes to the listener that was set
 * beforehand.
 */
package com.telsarix.obd.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telsarix.obd.R;

public class DatePickerFragment extends DialogFragment {
    DatePickerDialog.OnDateSetListener listener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    private int year, month, day;

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new DatePickerDialog(
                getActivity(), R.style.datepicker, listener, year, month, day);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null. Missing keys read as 0.
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }
}
