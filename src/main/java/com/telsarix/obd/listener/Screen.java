package com.telsarix.obd.listener;

import com.telsarix.obd.connection.ObdConnection;

/**
 * Implemented by a screen that shows OBD status, details and results.
 */
public interface Screen {

  public int getStatus();

  public void refresh();

  public void showDetails(String title, String details);

  public void showTitle(String title);

  public void onStateChanged(ObdConnection.State state);

  public void onPermissionResult(int requestCode, int measurements, int[] values,
      int sentences);

  public void onReceive(int id, int[] obd);
}
