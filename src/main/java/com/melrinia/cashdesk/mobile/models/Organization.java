package com.melrinia.cashdesk.mobile.models;

import java.util.List;
import java.util.Map;

/**
 * An organization the user works for, as sent by the backend and kept in the organizations table.
 * Its properties are the name-to-value pairs stored in the property table.
 */
public class Organization {

    private String id;
    private String name;
    private String address;
    private String inn;
    private List<TaxSystemCode> taxSystemList;
    private Map<String, String> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public List<TaxSystemCode> getTaxSystemList() {
        return taxSystemList;
    }

    public void setTaxSystemList(List<TaxSystemCode> taxSystemList) {
        this.taxSystemList = taxSystemList;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Properties are keyed by the constant name. Null when the property is not set.
     */
    public String getPropertyValue(OrganizationPropertyName propertyName) {
        return properties.get(propertyName.name());
    }
}
