/*
 * Turns GATT callbacks into the input and output streams that BluetoothDeviceBase expects. open
 * creates a pipe, starts connectGatt and waits up to ten seconds on the connected latch; the
 * callback releases that latch once services are found and notification setup is done. Notified
 * bytes are pushed into the pipe's writer, so a reader of openInput's stream receives them in
 * order. openOutput returns a stream that splits each write into 20-byte chunks and blocks on the
 * written latch until the write callback fires. The callbacks run on a different thread from open
 * and write, and the latches are how the two sides hand off.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Link to a pinpad over Bluetooth Low Energy: the pinpad's serial service offers one
 * characteristic to write to and one that notifies the bytes it sends. Writes go in chunks of 20
 * bytes, each waiting for the previous one to complete.
 */
class BluetoothLeConnection extends BluetoothDeviceBase {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23 once the 3-byte header is
     * taken off; no larger MTU is requested here.
     */
    private static final int CHUNK = 20;
    /**
     * Bounds both the connect wait in open and the wait for each chunk's write.
     */
    private static final long TIMEOUT_SECONDS = 10;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private PipedOutputStream received;
    private PipedInputStream input;
    /**
     * Volatile because open and write replace these latches on the caller's thread, while GATT
     * callbacks count them down on another.
     */
    private volatile CountDownLatch connected;
    private volatile CountDownLatch written;

    BluetoothLeConnection(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery is the next step, and its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing the pipe's writer lets a blocked reader reach end of stream instead of
                // waiting forever on a dropped link.
                closeInput();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Scans every service and takes the first writable characteristic and the first
            // notifying one, in service order; both can be the same characteristic.
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = characteristic;
                    }
                }
            }
            if (notify != null) {
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Once the descriptor write has started, connected is released later, in
                    // onDescriptorWrite, so notifications are on before open returns.
                    if (g.writeDescriptor(descriptor)) {
                        return;
                    }
                }
            }
            // If there is no descriptor or its write could not start, open is released here only
            // when both characteristics were found; otherwise open times out.
            if (writeCharacteristic != null && notify != null && connected != null) {
                connected.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Released whatever the write status is, as long as a write characteristic was found.
            if (writeCharacteristic != null && connected != null) {
                connected.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            try {
                // Both fields are null before the first open, and bytes that arrive then are
                // dropped.
                if (received != null && value != null) {
                    // Writing blocks while the pipe's 4096-byte buffer is full, until the reader
                    // drains it; if the write throws, the writer is closed and the reader sees end
                    // of stream.
                    received.write(value);
                    received.flush();
                }
            } catch (IOException e) {
                closeInput();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Releases the write loop that is waiting on the current chunk.
            if (written != null) {
                written.countDown();
            }
        }
    };

    @Override
    void open() throws IOException {
        received = new PipedOutputStream();
        // The 4096-byte buffer holds notified bytes until a reader of openInput's stream takes
        // them.
        input = new PipedInputStream(received, 4096);
        connected = new CountDownLatch(1);
        gatt = getDevice().connectGatt(getContext(), false, callback);
        try {
            // A null gatt means the connection could not be started; in that case and on timeout,
            // partial state is torn down before the exception is thrown.
            if (gatt == null || !connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                close();
                throw new IOException("Нет соединения с пинпадом по Bluetooth LE");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            close();
            throw new IOException(e);
        }
    }

    @Override
    InputStream openInput() throws IOException {
        if (input == null) {
            throw new IOException("Соединение не открыто");
        }
        // The same stream is returned on every call until the next open replaces it.
        return input;
    }

    @Override
    OutputStream openOutput() throws IOException {
        if (gatt == null || writeCharacteristic == null) {
            throw new IOException("Соединение не открыто");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array path, so each one becomes its own chunk and
                // costs one full write round trip.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // For example, 45 bytes from offset 0 go as chunks covering 0 to 20, 20 to 40 and
                // 40 to 45: 20, 20 and 5 bytes.
                for (int pos = offset; pos < offset + length; pos += CHUNK) {
                    byte[] chunk = Arrays.copyOfRange(data, pos, Math.min(pos + CHUNK, offset + length));
                    // A fresh latch is set for each chunk before the write starts, so a callback
                    // that arrives quickly counts down this chunk's latch and not an older one.
                    written = new CountDownLatch(1);
                    writeCharacteristic.setValue(chunk);
                    // writeCharacteristic returns false when the stack could not start the write,
                    // which ends the whole call with IOException.
                    if (gatt == null || !gatt.writeCharacteristic(writeCharacteristic)) {
                        throw new IOException("Не удалось передать данные пинпаду");
                    }
                    try {
                        if (!written.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            throw new IOException("Пинпад не принял данные");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException(e);
                    }
                }
            }
        };
    }

    @Override
    void close() throws IOException {
        if (gatt != null) {
            // disconnect and then close release the GATT client; clearing gatt makes openOutput
            // and any further write fail.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Cleared so that the next onServicesDiscovered picks the write characteristic again.
        writeCharacteristic = null;
        closeInput();
    }

    /**
     * Only the writer side is closed; the reader still gets the bytes already buffered and then
     * reaches end of stream.
     */
    private void closeInput() {
        try {
            if (received != null) {
                received.close();
            }
        } catch (IOException ignored) {
        }
    }
}
