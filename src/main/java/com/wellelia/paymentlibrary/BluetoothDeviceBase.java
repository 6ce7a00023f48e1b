/*
 * Base card channel over Bluetooth that keeps the adapter and remote device it was built with; two
 * instances are equal exactly when they wrap equal devices.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

abstract class BluetoothDeviceBase extends CardChannel {
  private BluetoothAdapter adapter;
  private BluetoothDevice device;

  BluetoothDeviceBase(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
    super(context);
    this.adapter = adapter;
    this.device = device;
  }

  BluetoothDevice getDevice() {
    return device;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof BluetoothDeviceBase)) {
      return false;
    }
    BluetoothDeviceBase dev = (BluetoothDeviceBase)o;
    // The adapters are not compared, so channels built on different adapters for the same device
    // are still equal.
    return device.equals(dev.device);
  }
}
