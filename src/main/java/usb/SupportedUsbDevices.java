/*
 * Lists the attached USB devices whose vendor and product IDs appear in any of four lookup tables
 * and, from those, the ones without permission. getDevicesWithoutPermission builds on
 * getSupportedDevices, so both use the same tables.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.melrinia.cashdesk.mobile.kkt.bean.atol.AtolUsbDevice;

import app.device.tables.ComPortIds;
import app.device.tables.UsbDeviceIds;
import app.device.tables.VendorProductFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SupportedUsbDevices {

    public static List<UsbDevice> getSupportedDevices(UsbManager manager) {
        Map<String, UsbDevice> devices = manager.getDeviceList();
        List<UsbDevice> supportedDevices = new ArrayList<>();
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            int vendorId = entry.getValue().getVendorId();
            int productId = entry.getValue().getProductId();
            // A device is kept if any one table accepts its vendor and product pair. The order
            // follows the device map's iteration, and no attached devices gives an empty list.
            if (VendorProductFilter.isAllowed(vendorId, productId)
                    || AtolUsbDevice.isExist(vendorId, productId)
                    || ComPortIds.isPairAllowed(vendorId, productId)
                    || UsbDeviceIds.isPairAllowed(vendorId, productId)) {
                supportedDevices.add(entry.getValue());
            }
        }
        return supportedDevices;
    }

    public static List<UsbDevice> getDevicesWithoutPermission(UsbManager manager) {
        List<UsbDevice> supportedDevices = getSupportedDevices(manager);
        List<UsbDevice> devicesWithoutPermission = new ArrayList<>();
        for (UsbDevice device : supportedDevices) {
            // These are the supported devices that still need UsbManager.requestPermission before
            // they can be opened.
            if (!manager.hasPermission(device)) {
                devicesWithoutPermission.add(device);
            }
        }
        return devicesWithoutPermission;
    }
}
