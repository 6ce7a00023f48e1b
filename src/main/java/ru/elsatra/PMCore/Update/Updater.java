/*
 * Declares one update operation taking a type, Bluetooth device, Android context and URL, which
 * may throw InterruptedException.
 */
package ru.elsatra.PMCore.Update;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface Updater {
    void update(@NotNull String type, @NotNull BluetoothDevice device, @NotNull Context context, @NotNull String url) throws InterruptedException;
}
