package com.melrinia.cashdesk.client.bean.fiscal_processing;

/**
 * Buyer of a receipt: the phone number or email the electronic receipt goes to.
 */
public class Client {

    private String address;

    public void setAddress(String address) {
        this.address = address;
    }
}
