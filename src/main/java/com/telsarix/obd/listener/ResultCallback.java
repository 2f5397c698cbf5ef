/*
 * Callback that receives results as mode, pid, int data, origin and status, plus Command
 * measurements.
 */
package com.telsarix.obd.listener;

import com.telsarix.obd.model.Command;

public interface ResultCallback {

    public void onResultReceived(int mode, int pid, int[] data, int origin, int status);

    public void onMeasurement(Command command);
}
