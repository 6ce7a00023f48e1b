/*
 * The constructor first finds the paired printer and opens a GATT connection. It then blocks for
 * up to ten seconds until service discovery has chosen a writable characteristic or the link
 * drops. If no characteristic was chosen, it closes the connection and throws. GATT callbacks
 * arrive asynchronously and report back through a latch (setup) and a semaphore (each finished
 * write). The stream that replaces the inherited one splits every write into 20-byte packets and
 * waits for each write to be acknowledged before sending the next.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.melrinia.cashdesk.mobile.application.App;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Belnerix printer, reached over Bluetooth Low Energy. It is the first paired LE device of the
 * imaging class; the BluetoothPrinter command stream is written to its first writable GATT
 * characteristic in packets of at most 20 bytes.
 */
public class BelnerixPrinter extends BluetoothPrinter {

    private static final long TIMEOUT_SECONDS = 10;
    private static final int PACKET_SIZE = 20;

    /**
     * Counted down once by either discovery or disconnect, so the constructor wakes in both cases;
     * the characteristic field then tells which one happened.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Gains one permit per completed write callback, and each packet sent consumes one.
     */
    private final Semaphore written = new Semaphore(0);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before discovery releases the constructor early with characteristic still
                // null, so it throws.
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // The null check keeps the first characteristic found that allows either kind
                    // of write, and skips later ones.
                    if (characteristic == null && (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        characteristic = c;
                    }
                }
            }
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The status is not checked, so any completed write lets the next packet go.
            written.release();
        }
    };

    public BelnerixPrinter() {
        super(new PrinterSettings());

        gatt = findPairedPrinter().connectGatt(App.getInstance(), false, callback);
        try {
            // The await result is ignored; on a timeout the characteristic is normally still null,
            // and the check below throws.
            ready.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (characteristic == null) {
            gatt.close();
            throw new RuntimeException("Нет соединения с принтером");
        }

        // close() of BluetoothPrinter closes this stream, which releases the GATT connection.
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // For example, length 45 at offset 0 gives packets [0,20), [20,40) and [40,45).
                for (int start = offset; start < offset + length; start += PACKET_SIZE) {
                    characteristic.setValue(Arrays.copyOfRange(data, start, Math.min(start + PACKET_SIZE, offset + length)));
                    try {
                        // If the write is refused or no callback comes within ten seconds, the
                        // stream fails; waiting here keeps only one packet in flight.
                        if (!gatt.writeCharacteristic(characteristic)
                                || !written.tryAcquire(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            throw new IOException("Нет соединения с принтером");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException(e);
                    }
                }
            }

            @Override
            public void close() {
                gatt.disconnect();
                gatt.close();
            }
        };
    }

    private static BluetoothDevice findPairedPrinter() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                return device;
            }
        }
        // Thrown before any connection is attempted.
        throw new RuntimeException("Принтер не найден");
    }
}
