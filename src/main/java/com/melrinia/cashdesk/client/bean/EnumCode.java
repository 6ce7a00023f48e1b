package com.melrinia.cashdesk.client.bean;

/**
 * An enum constant identified by an integer code, as exchanged with the backend.
 */
public interface EnumCode {

    int getCode();
}
