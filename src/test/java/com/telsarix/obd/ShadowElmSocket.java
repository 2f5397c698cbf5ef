package com.telsarix.obd;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import elm327.Elm327;

/**
 * The host's Bluetooth socket in tests and the start: its far end is the ELM327 stand-in, or
 * nothing (the connect fails) when no adapter is set.
 */
@Implements(BluetoothSocket.class)
public class ShadowElmSocket {

    /**
     * null makes connect fail, as when nothing answers.
     */
    static Elm327 adapter;

    @Implementation
    protected void connect() throws IOException {
        if (adapter == null) throw new IOException("no adapter in range");
        adapter.connect();
    }

    @Implementation
    protected InputStream getInputStream() {
        // The host reads what the adapter replies and writes its requests to the adapter.
        return adapter.replies;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return adapter.requests;
    }

    /**
     * Closing leaves the adapter and its streams as they are.
     */
    @Implementation
    protected void close() {
    }
}
