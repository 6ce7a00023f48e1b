/*
 * Contract shared by terminal drivers. Transactions return Singles of SimpleTransactionResult
 * subtypes, and state can be both read and observed. The device and mode setters return whether
 * the driver accepted the setting.
 */
package driver;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.crestwavetech.multipos.Mode;
import com.crestwavetech.multipos.State;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.List;

public interface PosDriver {
    Single <? extends SimpleTransactionResult> closeDay();

    void cancel();

    Single <? extends SimpleTransactionResult> pay(BigDecimal amount);

    Single<? extends SimpleTransactionResult> testConnection();

    /**
     * Stream of State values.
     */
    Observable<State> observeState();

    State getState();

    List getDevices();

    void setOptions(Bundle options);

    boolean setUsbDevice(UsbDevice device);

    boolean setBluetoothDevice(BluetoothDevice device);

    boolean setMode(Mode mode);

    void start();

    void stop();
}
