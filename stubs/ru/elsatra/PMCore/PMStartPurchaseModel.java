// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): parameters of a purchase.
package ru.elsatra.PMCore;

import android.bluetooth.BluetoothDevice;

/**
 * Amount in roubles and the reader to take the card on.
 */
public class PMStartPurchaseModel {
    public double amount;
    public BluetoothDevice device;
}
