package com.melrinia.cashdesk.mobile.kkt.bean;

/**
 * One cashier slot of a fiscal register: the slot position, counted from 0, and the name stored
 * there. A null name means the slot holds no user-given name.
 */
public class CashierInfo {

    private String name;

    private int position;

    public CashierInfo() {
    }

    public CashierInfo(String name, int position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
