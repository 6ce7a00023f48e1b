/*
 * Hands a PosDriver's calls to a shared MultiPosDriver. Settings, device list, state and
 * start/stop always go to the shared object, while closeDay, pay, testConnection and cancel go to
 * the protocol driver held in its driver field. While that field is null, the three operations
 * return a failed result and cancel does nothing.
 */
package driver;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.crestwavetech.multipos.Mode;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Type;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.List;

/**
 * The PosDriver handed out by MultiPosDriver.createDriver. Settings and start/stop go to the
 * shared MultiPosDriver; operations go to the protocol driver it selected, and fail at once while
 * none is selected.
 */
class MultiPosDriverProxy implements PosDriver {

    /**
     * Its driver field is read anew on every operation, so the proxy follows whichever protocol
     * driver is set at call time.
     */
    private final MultiPosDriver multiPosDriver;

    MultiPosDriverProxy(MultiPosDriver multiPosDriver) {
        this.multiPosDriver = multiPosDriver;
    }

    @Override
    public Single<? extends SimpleTransactionResult> closeDay() {
        // Read once into a local so the null check and the call use the same driver even if the
        // field changes in between.
        PosDriver driver = multiPosDriver.driver;
        if (driver == null) {
            // The failure still comes as a Single, so callers handle "no driver" the same way as a
            // failed close-day.
            return Single.just(MultiPosDriver.createFailedResult(Type.CLOSE_DAY));
        }
        return driver.closeDay();
    }

    @Override
    public void cancel() {
        PosDriver driver = multiPosDriver.driver;
        // With no driver selected there is nothing to cancel, so the call is dropped.
        if (driver != null) {
            driver.cancel();
        }
    }

    @Override
    public Single<? extends SimpleTransactionResult> pay(BigDecimal amount) {
        PosDriver driver = multiPosDriver.driver;
        if (driver == null) {
            return Single.just(MultiPosDriver.createFailedResult(Type.PAYMENT));
        }
        return driver.pay(amount);
    }

    @Override
    public Single<? extends SimpleTransactionResult> testConnection() {
        PosDriver driver = multiPosDriver.driver;
        if (driver == null) {
            return Single.just(MultiPosDriver.createFailedResult(Type.TEST_CONNECTION));
        }
        return driver.testConnection();
    }

    @Override
    public Observable observeState() {
        // State comes from the shared driver, so it can be observed before any protocol driver is
        // selected.
        return multiPosDriver.getStateObservable();
    }

    @Override
    public State getState() {
        return multiPosDriver.getState();
    }

    @Override
    public List getDevices() {
        return multiPosDriver.getUsbDevices();
    }

    @Override
    public void setOptions(Bundle options) {
        multiPosDriver.setOptions(options);
    }

    @Override
    public boolean setUsbDevice(UsbDevice device) {
        return multiPosDriver.setUsbDevice(device);
    }

    @Override
    public boolean setBluetoothDevice(BluetoothDevice device) {
        return multiPosDriver.setBluetoothDevice(device);
    }

    @Override
    public boolean setMode(Mode mode) {
        return multiPosDriver.setMode(mode);
    }

    @Override
    public void start() {
        // The proxy always starts the shared driver without a SelectionCallback.
        multiPosDriver.start(null);
    }

    @Override
    public void stop() {
        multiPosDriver.stop();
    }
}
