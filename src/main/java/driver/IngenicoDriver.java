/*
 * Adapts an e_2 instance to PosDriver. Each transaction method maps the result of the matching e_2
 * call through ResponseConverter, stamping it with the operation Type. The state stream and
 * getState go through the same stateMapper. Lifecycle calls and cancel forward straight to the
 * wrapped object.
 */
package driver;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.ingenicopos.e_2;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Type;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.math.BigDecimal;

public class IngenicoDriver extends DefaultPosDriver {

    private final e_2 ingenicoDevice;

    IngenicoDriver(e_2 ingenicoDevice) {
        this.ingenicoDevice = ingenicoDevice;
    }

    /**
     * The three converters differ only in the Type set on the result, so a failed test and a
     * failed payment are told apart by getType.
     */
    private static SimpleTransactionResult toTestResult(com.crestwavetech.ingenicopos.h_2 response) {
        return ResponseConverter.convertResult(response, Type.TEST_CONNECTION);
    }

    private static SimpleTransactionResult toPaymentResult(com.crestwavetech.ingenicopos.h_2 response) {
        return ResponseConverter.convertResult(response, Type.PAYMENT);
    }

    private static SimpleTransactionResult toCloseDayResult(com.crestwavetech.ingenicopos.h_2 response) {
        return ResponseConverter.convertResult(response, Type.CLOSE_DAY);
    }

    @Override
    public Single closeDay() {
        return ingenicoDevice.d().map((Function<com.crestwavetech.ingenicopos.h_2, SimpleTransactionResult>) IngenicoDriver::toCloseDayResult);
    }

    @Override
    public void cancel() {
        ingenicoDevice.h();
    }

    @Override
    public Single pay(BigDecimal amount) {
        return ingenicoDevice.m(amount).map((Function<com.crestwavetech.ingenicopos.h_2, SimpleTransactionResult>) IngenicoDriver::toPaymentResult);
    }

    @Override
    public Single testConnection() {
        return ingenicoDevice.q().map((Function<com.crestwavetech.ingenicopos.h_2, SimpleTransactionResult>) IngenicoDriver::toTestResult);
    }

    @Override
    public boolean setUsbDevice(UsbDevice device) {
        ingenicoDevice.n(device);
        return true;
    }

    @Override
    public boolean setBluetoothDevice(BluetoothDevice device) {
        // Returning false tells callers that this driver takes no Bluetooth device;
        // ProtocolSelector ignores the value and starts the driver anyway.
        return false;
    }

    @Override
    public void start() {
        ingenicoDevice.o();
    }

    @Override
    public void stop() {
        ingenicoDevice.p();
    }

    @Override
    public Observable observeState() {
        // stateMapper casts each item to the usbpos State, so an item of any other type ends this
        // stream with ClassCastException.
        return ingenicoDevice.g().map(ResponseConverter.stateMapper());
    }

    @Override
    public State getState() {
        // Any mapper exception is reported as STOPPED instead of being thrown to the caller.
        try {
            return (State) ResponseConverter.stateMapper().apply(ingenicoDevice.f());
        } catch (Exception e) {
            return State.STOPPED;
        }
    }
}
