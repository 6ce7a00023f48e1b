/*
 * Reacts to the broadcast sent when a USB device is attached. Unless the build's manufacturer
 * string contains the marker checked below, it asks the USB service for the supported devices that
 * still lack permission. It then requests permission for each of them, with the answers coming
 * back as a "USB_PERMISSION" broadcast.
 */
package com.melrinia.cashdesk.mobile.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.List;

import usb.SupportedUsbDevices;

public class UsbReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            // The manufacturer string is lower-cased before the substring test, so the match
            // ignores case.
            if(!Build.MANUFACTURER.toLowerCase().contains("multipos")) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                List<UsbDevice> list = SupportedUsbDevices.getDevicesWithoutPermission(usbManager);
                if (!list.isEmpty()) {
                    for (UsbDevice device : list) {
                        // Every request reuses request code 0 and the same action, so one receiver
                        // gets the reply for every device.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("USB_PERMISSION"), 0);
                        usbManager.requestPermission(device, pendingIntent);
                    }
                }
            }
        }
    }

}
