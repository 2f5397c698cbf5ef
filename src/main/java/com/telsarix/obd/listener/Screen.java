/*
 * Contract for a display that reports its status, refreshes, shows titles and details, and takes
 * connection-state changes, per-pid results and values.
 */
package com.telsarix.obd.listener;

import com.telsarix.obd.connection.ObdConnection;

public interface Screen {

  public int getStatus();

  public void refresh();

  public void showDetails(String title, String details);

  public void showTitle(String title);

  public void onStateChanged(ObdConnection.State state);

  public void onResult(int mode, int pid, int[] data, int status);

  public void onReceive(int pid, int[] values);
}
