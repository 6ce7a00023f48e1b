package com.melrinia.cashdesk.client.bean;

/**
 * One configuration parameter of a backend plugin, a key with its text value.
 */
public class ParamInfo {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
