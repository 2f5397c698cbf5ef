package com.telsarix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.HashSet;

import elm327.Elm327;

/**
 * The host's part in tests and the start: Bluetooth on and the ELM327 stand-in as the one paired
 * device.
 */
final class Host {

    static final String ADDRESS = "00:1D:A5:68:98:8B";

    private Host() {
    }

    static BluetoothDevice pair(Elm327 adapter) {
        // The socket shadow reads its adapter from this static field, so every socket opened after
        // pairing talks to it.
        ShadowElmSocket.adapter = adapter;
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        // The only bonded device, so the device list shows exactly one row.
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device;
    }
}
