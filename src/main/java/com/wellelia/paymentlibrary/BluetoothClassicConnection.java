/*
 * Carries out BluetoothDeviceBase's open, stream and close steps over an RFCOMM socket. open
 * creates and connects the socket, the two stream methods hand out its streams, and close releases
 * it. The streams are available only between open and close.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Link to a pinpad over a classic Bluetooth serial port (SPP).
 */
class BluetoothClassicConnection extends BluetoothDeviceBase {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

    BluetoothClassicConnection(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
        this.adapter = adapter;
    }

    @Override
    void open() throws IOException {
        // A discovery scan that is still running slows a connection attempt, so it is cancelled
        // first.
        adapter.cancelDiscovery();
        socket = getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT);
        // Blocks until the link is up and throws IOException if it cannot be made.
        socket.connect();
    }

    @Override
    InputStream openInput() throws IOException {
        if (socket == null) {
            throw new IOException("Соединение не открыто");
        }
        return socket.getInputStream();
    }

    @Override
    OutputStream openOutput() throws IOException {
        if (socket == null) {
            throw new IOException("Соединение не открыто");
        }
        return socket.getOutputStream();
    }

    @Override
    void close() throws IOException {
        if (socket != null) {
            try {
                socket.close();
            } finally {
                // Cleared in finally so that, even if close throws, the stream methods fail
                // afterwards and a later open starts from a null socket.
                socket = null;
            }
        }
    }
}
