package com.melrinia.cashdesk.client.bean.fiscal_processing;

/**
 * Cashier named on a receipt, with the tax id when one is known.
 */
public class Cashier {

    private String name;

    private String inn;

    public void setName(String name) {
        this.name = name;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }
}
