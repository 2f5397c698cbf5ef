/*
 * Shows a time picker dialog, styled with R.style.datepicker, that opens at the hour and minute
 * read from the arguments bundle. It uses 12-hour display because is24HourView is false, and the
 * result goes to the listener that was set beforehand.
 */
package com.telsarix.obd.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telsarix.obd.R;

public class TimePickerFragment extends DialogFragment {
    TimePickerDialog.OnTimeSetListener listener;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    int hour, minute;

    public TimePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        return new TimePickerDialog(
                getContext(), R.style.datepicker, listener, hour, minute, false);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null. Missing keys read as 0.
        hour = args.getInt("hour");
        minute = args.getInt("minute");
    }
}
