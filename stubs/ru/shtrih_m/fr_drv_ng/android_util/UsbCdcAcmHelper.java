// Stands in for the fr_drv_ng helper that watches USB CDC-ACM registers. While registered it listens
// for USB attach and detach broadcasts and logs them.
package ru.shtrih_m.fr_drv_ng.android_util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbCdcAcmHelper {

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("fr_drv_ng", "USB: " + intent.getAction());
        }
    };

    public UsbCdcAcmHelper(Context context) {
        this.context = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
