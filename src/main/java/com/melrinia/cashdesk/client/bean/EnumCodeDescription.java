package com.melrinia.cashdesk.client.bean;

/**
 * A coded enum constant that also carries a human-readable description.
 */
public interface EnumCodeDescription extends EnumCode {

    String getDescription();
}
