package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;

/**
 * Printer of Mercurius SmartPOS terminals, reached over classic Bluetooth. It is the first paired
 * device of the imaging class and takes the same command stream as BluetoothPrinter.
 */
public class MercuriusPrinter extends BluetoothPrinter {

    public MercuriusPrinter() {
        super(pairedPrinterSettings());
    }

    private static PrinterSettings pairedPrinterSettings() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                PrinterSettings settings = new PrinterSettings();
                settings.setConnectionType(ConnectionType.BLUETOOTH);
                settings.setModelName(device.getAddress());
                return settings;
            }
        }
        throw new RuntimeException("Принтер не найден");
    }
}
