/*
 * Callback contract for a control that reports value changes by id, clicks and resets.
 */
package com.telsarix.obd.listener;

import android.view.View;

public interface ButtonListener {

    public void onValueChanged(int id);

    public void onClick(View view);

    public void onReset();
}
