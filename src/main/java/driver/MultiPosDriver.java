/*
 * Coordinates one shared terminal connection behind PosDriver proxies. Callers pick a USB or
 * Bluetooth device and a Mode while idle. start then either builds that mode's driver directly or,
 * for AUTO, hands off to ProtocolSelector, which reports back through the driver field,
 * observeDriverState and updateState. A missing USB permission is requested asynchronously, and
 * the broadcast receiver resumes startup when it is granted. stop undoes start's subscriptions,
 * receivers and selection, returns to idle and publishes STOPPED.
 */
package driver;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.crestwavetech.multipos.Mode;
import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Type;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MultiPosDriver {

    /**
     * state and idle are static, so every proxy sees the same values; ProtocolSelector also reads
     * idle directly to decide whether to keep probing.
     */
    private static State state = State.STOPPED;
    private static MultiPosDriver instance;
    private Disposable stateDisposable;
    private UsbDevice usbDevice;
    private BluetoothDevice bluetoothDevice;
    private ProtocolSelector selector;
    private final String usbPermissionAction = getClass().getName() + ".USB_PERMISSION";
    private final WeakReference<Context> contextRef;
    private final UsbManager usbManager;
    private final BluetoothAdapter bluetoothAdapter;
    private Bundle options;
    /**
     * A PublishSubject does not replay, so a subscriber gets only the changes made after it
     * subscribes; getState gives the value held now.
     */
    private final Subject stateSubject = PublishSubject.create();
    Mode mode = Mode.AUTO;
    static boolean idle = true;
    PosDriver driver;
    /**
     * start replaces this and stop disposes it, so it holds one running session's subscriptions,
     * including the polls and tests that ProtocolSelector adds.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter also admits USB attach and detach broadcasts, but only the permission
            // action is handled here.
            if (usbPermissionAction.equals(action)) {
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Startup resumes only when the driver is still running, permission was granted
                // and the broadcast names the device chosen before start; otherwise the event is
                // only logged. Passing null here drops any selection callback that was given to
                // start.
                if (!idle && device != null && permissionGranted && device.equals(usbDevice)) {
                    startDriver(null);
                } else {
                    logging.ConsoleLogger.tag("MultiPosDriver").error("USB permission denied for device: %s", device);
                }
            }
        }
    };

    private AtomicReference<BroadcastReceiver> bluetoothReceiver = new AtomicReference<>();

    private MultiPosDriver(Context context) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Every call wraps the same instance in a new proxy, and only the context from the first call
     * is kept.
     */
    public static PosDriver createDriver(Context context) {
        if (instance == null) {
            instance = new MultiPosDriver(context.getApplicationContext());
        }
        return new MultiPosDriverProxy(instance);
    }

    void updateState(State newState) {
        logging.ConsoleLogger.tag("MultiPosDriver").info("State: %s", newState);
        // The static field is set before emitting, so a subscriber that calls getState inside
        // onNext already reads the new value.
        state = newState;
        stateSubject.onNext(newState);
    }

    private void applyOptions(Bundle options) {
        if (driver != null) {
            driver.setOptions(options);
        }
    }

    private static void onOptionsApplied() {

    }

    public void setOptions(Bundle options) {
        // The bundle is stored before the asynchronous apply runs on an io thread. If no driver
        // exists yet, startDriver and ProtocolSelector still hand the stored copy to the next
        // driver they create.
        this.options = options;
        disposables.add(
                Completable.fromRunnable(() -> applyOptions(options))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(MultiPosDriver::onOptionsApplied, logging.ConsoleLogger::logError));
    }

    private void startDriver(SelectionCallback selectionCallback) {
        // A callback forces protocol selection, whatever mode was set.
        if (selectionCallback != null) {
            selector = new ProtocolSelector(this);
            selector.startSelectionWithCallback(selectionCallback);
            return;
        }

        switch (mode) {
            case AUTO:
                selector = new ProtocolSelector(this);
                selector.startSelection();
                break;
            default:
                // mode here is one that setMode accepted or that a selection chose, so the factory
                // returns a driver. Options and the state subscription are set up before start so
                // that early state changes are caught. A Bluetooth device is preferred, although
                // the setters keep only one of the two.
                driver = DriverFactory.create(contextRef.get(), mode);
                setOptions(this.options);
                observeDriverState(driver.observeState());
                if (bluetoothDevice != null) {
                    driver.setBluetoothDevice(bluetoothDevice);
                } else if (usbDevice != null) {
                    driver.setUsbDevice(usbDevice);
                }
                driver.start();
                break;
        }
    }

    private void stopDriver() {
        switch (mode) {
            // In AUTO the probing driver is stopped through the disposables and the selector
            // instead. After a successful selection, mode holds the chosen mode, so the default
            // branch stops that driver.
            case AUTO:
                break;
            default:
                if (driver != null) {
                    driver.stop();
                }
                break;
        }
    }

    /* Driver state observer */
    @SuppressWarnings("unchecked")
    private ObservableSource onStateSwitched(Observable observable, State state) {
        // Each state the driver emits is written to the shared state. switchMap re-subscribes to
        // the returned source, but its items reach only the empty subscriber.
        updateState(state);
        return observable;
    }

    @SuppressWarnings("unchecked")
    void observeDriverState(Observable observable) {
        // Disposing first means only the latest driver's states feed the shared state.
        if (stateDisposable != null) {
            stateDisposable.dispose();
        }
        stateDisposable = observable
                .switchMap((Function<State, ObservableSource>) state ->
                        onStateSwitched(observable, state))
        .subscribe();
    }

    boolean setUsbDevice(UsbDevice usbDevice) {
        logging.ConsoleLogger.tag("MultiPosDriver").debug("setDevice %s", usbDevice);
        // Devices can change only while idle. Setting one transport clears the other, so at most
        // one is selected.
        if (!idle) {
            logging.ConsoleLogger.tag("MultiPosDriver").debug("setDevice abort cause running");
            return false;
        }
        this.usbDevice = usbDevice;
        this.bluetoothDevice = null;
        return true;
    }

    void start(SelectionCallback selectionCallback) {
        logging.ConsoleLogger.tag("MultiPosDriver").debug("start");
        if (!idle) {
            return;
        }
        // A new composite is needed because stop disposed the last one, and a disposed
        // CompositeDisposable immediately disposes anything added to it.
        disposables = new CompositeDisposable();
        // idle is cleared before the permission request so that the receiver sees a running driver
        // when the grant arrives.
        idle = false;
        if (usbDevice != null) {
            IntentFilter usbFilter = new IntentFilter(usbPermissionAction);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            contextRef.get().registerReceiver(usbPermissionReceiver, usbFilter);

            // Without permission, start ends here and the receiver calls startDriver later.
            if (!usbManager.hasPermission(usbDevice)) {
                logging.ConsoleLogger.tag("MultiPosDriver").debug("permission needed");
                PendingIntent permissionIntent =
                        PendingIntent.getBroadcast(contextRef.get(), 0, new Intent(usbPermissionAction), 0);
                usbManager.requestPermission(usbDevice, permissionIntent);
                return;
            }
        }
        if (bluetoothDevice != null) {
            enableBluetooth();
        }
        startDriver(selectionCallback);
    }

    void stop() {
        logging.ConsoleLogger.tag("MultiPosDriver").debug("stop");
        if (idle) {
            return;
        }
        // Teardown runs in this order: the driver is stopped, pending polls and tests are
        // cancelled, the state subscription is dropped, receivers are unregistered and selection
        // is stopped. Only then is the instance marked idle and STOPPED published.
        stopDriver();
        if (disposables != null) {
            disposables.dispose();
        }
        if (stateDisposable != null) {
            stateDisposable.dispose();
        }
        // This mirrors the registration in start, which has the same condition; the device cannot
        // change while running, so both checks agree.
        if (usbDevice != null) {
            contextRef.get().unregisterReceiver(usbPermissionReceiver);
        }
        if (bluetoothDevice != null) {
            if (bluetoothReceiver.get() != null) {
                contextRef.get().unregisterReceiver(bluetoothReceiver.get());
            }
        }
        if (selector != null) {
            selector.stopSelection();
        }
        idle = true;
        updateState(State.STOPPED);
    }

    boolean canStart() {
        // True when idle, or when the last published state is STOPPED or PERMISSION_DENIED even
        // though stop was not called.
        return !isActive() || idle;
    }

    Context getContext() {
        return contextRef.get();
    }

    State getState() {
        return state;
    }

    Observable getStateObservable() {
        return stateSubject;
    }

    private boolean isActive() {
        return state != State.STOPPED && state != State.PERMISSION_DENIED;
    }

    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public Bundle getOptions() {
        return options;
    }

    public boolean setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        logging.ConsoleLogger.tag("MultiPosDriver").debug("setBluetoothDevice %s", bluetoothDevice);
        if (!idle) {
            logging.ConsoleLogger.tag("MultiPosDriver").debug("setBluetoothDevice abort cause running");
            return false;
        }
        this.bluetoothDevice = bluetoothDevice;
        this.usbDevice = null;
        return true;
    }

    boolean setMode(Mode mode) {
        logging.ConsoleLogger.tag("MultiPosDriver").debug("setMode %s", mode);
        if (!idle) {
            logging.ConsoleLogger.tag("MultiPosDriver").debug("setMode abort cause running");
            return false;
        }
        // AUTO passes this check and means protocol probing at start. A rejected mode leaves the
        // current one in place.
        if (!DriverFactory.isSupported(mode)) {
            return false;
        }
        this.mode = mode;
        return true;
    }

    List getUsbDevices() {
        return new ArrayList(usbManager.getDeviceList().values());
    }

    private void enableBluetooth() {
        // The adapter is turned on only if it exists and is currently off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            logging.ConsoleLogger.tag("MultiPosDriver").debug("enableBT");
            bluetoothAdapter.enable();
        }
    }

    /**
     * Only the type and a FAILED result are set; every other field stays null.
     */
    static SimpleTransactionResult createFailedResult(Type type) {
        logging.ConsoleLogger.tag("MultiPosDriver").warn("getFailedTransaction");
        SimpleTransactionResult result = new SimpleTransactionResult(type);
        result.result = Result.FAILED;
        return result;
    }
}
