/*
 * Adapts a SkyPosDevice to PosDriver. Transaction methods wrap direct device calls in
 * Single.fromCallable, so each call runs only when subscribed, on the subscriber's thread. Each
 * SkyPosResult is then mapped through ResponseConverter with the operation Type. State changes
 * arrive through a listener set in the constructor and are converted and republished on a
 * PublishSubject.
 */
package driver;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.crestwavetech.multipos.Type;
import com.crestwavetech.usbpos.State;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.math.BigDecimal;

import skypos.SkyPosDevice;
import skypos.SkyPosResult;

class SkyPosDriver extends DefaultPosDriver {

    private final SkyPosDevice device;
    private final Subject stateSubject = PublishSubject.create();

    SkyPosDevice.StateListener stateListener = new SkyPosDevice.StateListener() {
        @Override
        public void onStateChanged(State state) {
            SkyPosDriver.this.onStateChanged(state);
        }
    };

    SkyPosDriver(SkyPosDevice device) {
        this.device = device;
        // DriverFactory reuses one device, so each new SkyPosDriver sets its listener on that same
        // device.
        this.device.setStateListener(stateListener);
    }

    private static SimpleTransactionResult toTestResult(SkyPosResult response) {
        return ResponseConverter.convertResult(response, Type.TEST_CONNECTION);
    }

    private static SimpleTransactionResult toPaymentResult(SkyPosResult response) {
        return ResponseConverter.convertResult(response, Type.PAYMENT);
    }

    private static SimpleTransactionResult toCloseDayResult(SkyPosResult response) {
        return ResponseConverter.convertResult(response, Type.CLOSE_DAY);
    }

    private SkyPosResult sendPayment(final BigDecimal amount) {
        return this.device.pay(amount);
    }

    private void onStateChanged(State state) {
        try {
            // Conversion errors are swallowed, so a state that cannot be mapped is dropped and the
            // stream stays open.
            stateSubject.onNext(ResponseConverter.stateMapper().apply(state));
        } catch (Exception e) {
        }
    }

    @Override
    public void cancel() {
        device.cancel();
    }

    @Override
    public Single closeDay() {
        return Single.fromCallable(device::closeDay).map(
                response -> toCloseDayResult((SkyPosResult) response));
    }

    @Override
    public com.crestwavetech.multipos.State getState() {
        try {
            // Reads the device state on demand and falls back to STOPPED if conversion fails.
            // observeState gives only later changes, since the subject does not replay.
            return (com.crestwavetech.multipos.State) ResponseConverter.stateMapper().apply(device.getState());
        } catch (Exception e) {
            return com.crestwavetech.multipos.State.STOPPED;
        }
    }

    @Override
    public Observable observeState() {
        return stateSubject;
    }

    @Override
    public Single pay(final BigDecimal amount) {
        return Single.fromCallable(() -> sendPayment(amount))
                .map(response -> toPaymentResult(response));
    }

    @Override
    public Single testConnection() {
        return Single.fromCallable(device::testConnection)
                .map(response -> toTestResult((SkyPosResult) response));
    }

    @Override
    public boolean setBluetoothDevice(BluetoothDevice device) {
        this.device.setBluetoothDevice(device);
        return true;
    }

    @Override
    public void setOptions(Bundle options) {
        if (options == null) {
            return;
        }
        // -1 marks a missing key. For example, a bundle with skypos_io_timeout set to 5000 leads
        // to setTimeout(5000), while a null bundle or a missing key leaves the device timeout
        // unchanged.
        int ioTimeout = options.getInt("skypos_io_timeout", -1);
        if (ioTimeout != -1) {
            device.setTimeout(ioTimeout);
        }
    }

    @Override
    public boolean setUsbDevice(UsbDevice device) {
        this.device.setUsbDevice(device);
        return true;
    }

    @Override
    public void start() {
        device.start();
    }

    @Override
    public void stop() {
        device.stop();
    }
}
