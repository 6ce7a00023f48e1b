package com.wellelia.paymentlibrary;

/**
* USB or Bluetooth.
*/
public enum PLPinpadConnectionType {

        Bluetooth,
        USB
}
