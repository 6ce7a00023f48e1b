package com.melrinia.cashdesk.raiffeisen.bean;

/**
 * Kind of SBP QR code registered at the bank. A dynamic code is made for one payment of a fixed
 * amount.
 */
public enum QrType {
    QRDynamic
}
