/*
 * Shows the paired Bluetooth devices as "name, line break, address" rows, with the addresses kept
 * in a separate list at the same indexes. When nothing is paired, a single placeholder row is
 * shown instead. Tapping a device row returns its address to the caller under
 * EXTRA_DEVICE_ADDRESS, then closes the screen.
 */
package com.telsarix.obd;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices; a tap returns the device's address to the caller.
 */
public class DeviceListActivity extends Activity {

    /**
     * The extra key under which the chosen device's address is returned.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        final ArrayList<String> addresses = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            addresses.add(device.getAddress());
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        // This placeholder row has no entry in addresses, so it is at position 0 while addresses
        // is empty.
        if (rows.isEmpty()) rows.add(getString(R.string.none_paired));
        ListView list = (ListView) findViewById(R.id.paired_devices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a tap on the placeholder row, since addresses has no entry to return for
                // it.
                if (position >= addresses.size()) return;
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
                finish();
            }
        });
    }
}
