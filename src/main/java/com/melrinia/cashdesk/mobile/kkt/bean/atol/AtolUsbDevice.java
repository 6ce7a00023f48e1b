/*
 * Recognises ATOL registers among attached USB devices by exact vendor and product id pairs.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

/**
 * USB vendor and product id pairs under which ATOL registers appear.
 */
public enum AtolUsbDevice {

    ATOL(0x2912, 0x0005),
    ATOL_FTDI(0x0403, 0x6001);

    private int vendorId;

    private int productId;

    AtolUsbDevice(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * Both ids must match the same constant, so 0x0403 with 0x0005 mixes two entries and gives
     * false.
     */
    public static boolean isExist(int vendorId, int productId) {
        for (AtolUsbDevice item : values()) {
            if (item.vendorId == vendorId && item.productId == productId)
                return true;
        }
        return false;
    }
}
