package com.telsarix.obd.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a position into a postal address with the Geocoder, off the main thread.
 */
public class AddressLookup {

    /**
     * Sends the handler what 1 with the address lines under "address" in its data, or what 0 when
     * there is no address or the lookup fails.
     */
    public void getAddressFromLocation(final double latitude, final double longitude,
                                       final Context context, final Handler handler) {
        // A separate thread because getFromLocation blocks on network I/O, which the main thread
        // must not do.
        new Thread() {
            @Override
            public void run() {
                // The message starts as what 0, so every path that skips the success branch, an
                // IOException included, still sends the failure answer.
                Message message = Message.obtain(handler, 0);
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        StringBuilder lines = new StringBuilder();
                        // The max index is inclusive, so three lines give "a, b, c"; with no lines
                        // it is -1, the loop never runs, and what 1 comes with an empty string.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0) lines.append(", ");
                            lines.append(address.getAddressLine(i));
                        }
                        Bundle data = new Bundle();
                        data.putString("address", lines.toString());
                        message.setData(data);
                        message.what = 1;
                    }
                } catch (IOException e) {
                    Log.e("AddressLookup", "Geocoder failed", e);
                }
                // The handler receives this on its own looper's thread, not on this worker thread.
                message.sendToTarget();
            }
        }.start();
    }
}
