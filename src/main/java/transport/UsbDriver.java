/*
 * Manages a bulk USB link to one device chosen by setDevice. start registers this receiver for
 * attach, detach and permission broadcasts and asks for access; openConnection opens the device,
 * picks an interface with bulk IN and OUT endpoints, and a background thread claims it, moving
 * state to READY. Subclasses then exchange data through readBytes and writeBytes, which share one
 * buffer and refuse to run while stopped or inactive. Detach closes the connection and sets
 * STOPPED; a later attach of a device with the same vendor and product IDs reopens it. Each state
 * change is pushed to the stream from getStateStream.
 */
package transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.crestwavetech.usbpos.State;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import static logging.ConsoleLogger.forTag;

public abstract class UsbDriver extends BroadcastReceiver {

    /**
     * Shared by readBytes and writeBytesWithTimeout, so the two must not overlap; its length caps
     * one read and one write at 16384 bytes.
     */
    protected final byte[] buffer = new byte[16384];
    /**
     * Built from the concrete subclass name, so each driver class receives only its own permission
     * replies.
     */
    private final String permissionAction;
    private final UsbManager usbManager;
    /**
     * PublishSubject: subscribers see only states emitted after they subscribe; getState gives the
     * current one.
     */
    private final Subject stateSubject = PublishSubject.create();
    /**
     * Starts true; start and stop flip it, and it also ends the claim loop and blocks reads and
     * writes.
     */
    protected boolean stopped = true;
    /**
     * Held weakly; once the context is gone, start returns early with stopped already false and
     * stop skips unregistering.
     */
    protected WeakReference<Context> contextRef;
    private State state = State.STOPPED;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDevice device;
    private Thread ioThread;

    public UsbDriver(Context context) {
        permissionAction = this.getClass().getName() + ".USB_PERMISSION";
        contextRef = new WeakReference<>(context.getApplicationContext());
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private void requestAccess(Context context, UsbDevice device) {
        // With permission already held the connection opens at once; otherwise the answer arrives
        // later in onReceive as a permissionAction broadcast.
        if (usbManager.hasPermission(device)) {
            openConnection(device);
        } else {
            forTag("UsbDriver").debug("permission needed");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0);
            usbManager.requestPermission(device, pendingIntent);
        }
    }

    private void clearBuffer() {
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * Nulling connection makes a still-running claimInterface loop see a changed connection and
     * exit; the usbInterface field is left as it was.
     */
    private void closeConnection() {
        forTag("UsbDriver").debug("closeConnection");
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        outEndpoint = null;
        inEndpoint = null;
        setState(State.STOPPED);
    }

    /**
     * Returns the first interface with at least one bulk OUT and one bulk IN endpoint, where the
     * last matching endpoint of each direction wins; interfaces with fewer than two endpoints are
     * skipped. Sets the endpoint fields as a side effect and returns null when none qualifies.
     */
    private UsbInterface findInterface(UsbDevice device) {
        for (int j = 0; j < device.getInterfaceCount(); j++) {
            UsbInterface usbInterface = device.getInterface(j);
            int i;
            if (usbInterface.getEndpointCount() >= 2) {
                UsbEndpoint endpointOUT = null;
                UsbEndpoint endpointIN = null;
                // bulk endpoints only; direction 0 is OUT, 128 is IN
                for (i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    if (endpoint.getType() == 2) {
                        if (endpoint.getDirection() == 0) {
                            endpointOUT = endpoint;
                        } else if (endpoint.getDirection() == 128) {
                            endpointIN = endpoint;
                        }
                    }
                }
                if (!(endpointOUT == null || endpointIN == null)) {
                    forTag("UsbDriver").debug("UsbInterface found: %s\nEndpoint OUT: %s\nEndpoint IN: %s", usbInterface, endpointOUT, endpointIN);
                    this.outEndpoint = endpointOUT;
                    this.inEndpoint = endpointIN;
                    return usbInterface;
                }
            }
        }

        forTag("UsbDriver").error("No suitable interface found!");
        return null;
    }

    /**
     * Runs on ioThread and retries every 50 ms until the claim succeeds, the driver stops, the
     * state becomes active or the connection is closed or replaced; the second argument forces
     * the kernel driver off the interface.
     */
    private void claimInterface() {
        // Snapshots of the fields this thread was started for; comparing the snapshot with
        // this.connection is how the loop notices a replacement by openConnection or clearing by
        // closeConnection.
        UsbDeviceConnection connection = this.connection;
        UsbInterface usbInterface = this.usbInterface;
        while (!stopped && !isActive() && connection != null && connection == this.connection) {
            boolean claimed = connection.claimInterface(usbInterface, true);
            if (claimed) {
                setState(State.READY);
                forTag("UsbDriver").debug("interface claimed successfully");
                break;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    forTag("UsbDriver").warn("interface claiming interrupted: %s", ex.toString());
                    break;
                }
            }
        }
    }

    private void openConnection(UsbDevice device) {
        forTag("UsbDriver").debug("startConnection");
        // openDevice returns null when the device cannot be opened.
        connection = usbManager.openDevice(device);
        usbInterface = findInterface(device);
        // Either failure leaves the state unchanged and starts no claim thread.
        if (connection == null || usbInterface == null) {
            forTag("UsbDriver").error("startConnection failed: no connection");
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return;
        }
        // Interrupting the previous claim thread cuts its 50 ms sleep short so it exits; its loop
        // would also stop once it sees the new connection.
        if (ioThread != null && ioThread.isAlive()) {
            ioThread.interrupt();
        }
        ioThread = new Thread(this::claimInterface);
        ioThread.start();
    }

    public Observable getStateStream() {
        return stateSubject;
    }

    public State getState() {
        return state;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Any state other than STOPPED and PERMISSION_DENIED counts, so once READY is set the claim
     * loop stops retrying.
     */
    protected boolean isActive() {
        return state != State.STOPPED && state != State.PERMISSION_DENIED;
    }

    protected byte[] readBytes(int timeout) throws IOException {
        if (stopped || !isActive() || connection == null) {
            throw new IOException("Connection to pos is not ready");
        }
        clearBuffer();
        // Asks for up to the whole buffer; the transfer may return fewer bytes, and a negative
        // result means failure or timeout, given in milliseconds.
        int size = connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
        if (size < 0) {
            throw new IOException("Read error by timeout");
        }
        // Copies only the received bytes: a 7-byte transfer returns a 7-byte array although the
        // buffer holds 16384.
        byte[] result = Arrays.copyOf(buffer, size);
        forTag("UsbDriver").debug("readBytes %s", ByteHex.toHexString(result));
        return result;
    }

    protected void setState(State state) {
        forTag("UsbDriver").info("State: %s", state);
        this.state = state;
        // Emits even when the state has not changed, so subscribers may see repeats.
        stateSubject.onNext(state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Ignored until setDevice has chosen a device, and for broadcasts that carry no device.
        if (this.device == null || device == null) {
            return;
        }
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Matched by vendor and product ID because a re-plugged device arrives as a new
            // UsbDevice object, which then replaces the stored one.
            if (!stopped
                    && device.getVendorId() == this.device.getVendorId()
                    && device.getProductId() == this.device.getProductId()) {
                forTag("UsbDriver").debug("device reconnected");
                this.device = device;
                requestAccess(context, device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (!stopped
                    && device.getVendorId() == this.device.getVendorId()
                    && device.getProductId() == this.device.getProductId()) {
                forTag("UsbDriver").error("device disconnected");
                closeConnection();
            }
        } else if (permissionAction.equals(action)) {
            // A missing extra counts as denied.
            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // Uses equals, stricter than the ID match above; any failed condition, including a
            // stopped driver, ends in PERMISSION_DENIED.
            if (!stopped && permissionGranted && device.equals(this.device)) {
                forTag("UsbDriver").debug("USB permission granted for device: %s", device);
                openConnection(device);
            } else {
                forTag("UsbDriver").error("USB permission denied for device: %s", device);
                setState(State.PERMISSION_DENIED);
            }
        }
    }

    protected int writeBytes(byte[] data) throws IOException {
        return writeBytesWithTimeout(data, 10000);
    }

    /**
     * timeout is in milliseconds.
     */
    protected int writeBytesWithTimeout(byte[] data, int timeout) throws IOException {
        if (stopped || !isActive() || connection == null) {
            throw new IOException("Connection to pos is not ready");
        }
        clearBuffer();
        forTag("UsbDriver").debug("writeBytes %s bytes", data.length);
        // data is staged in the shared buffer; data longer than the buffer makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(data, 0, buffer, 0, data.length);
        forTag("UsbDriver").debug("write out %s", ByteHex.toHexString(data));
        int size = connection.bulkTransfer(outEndpoint, buffer, data.length, timeout);
        // A short or negative transfer counts as failure: sending 10 bytes with 6 transferred
        // throws.
        if (size < data.length) {
            forTag("UsbDriver").error("writeBytes failed, transferred %s bytes of %s", size, data.length);
            throw new IOException("writeBytes failed");
        }
        return size;
    }

    /**
     * A second call while already running does nothing.
     */
    public void start() {
        forTag("UsbDriver").debug("start");
        if (!stopped) {
            return;
        }
        stopped = false;
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (device != null) {
            requestAccess(context, device);
        }
        // The receiver is registered only when the context is still alive; the permission reply
        // requested above is delivered through this registration.
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(this, filter);
    }

    public void stop() {
        forTag("UsbDriver").debug("stop");
        if (stopped) {
            return;
        }
        stopped = true;
        // Closes the connection and emits STOPPED before the receiver is unregistered.
        closeConnection();
        Context context = contextRef.get();
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }
}
