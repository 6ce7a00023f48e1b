package com.melrinia.cashdesk.mobile.kkt.bean;

import java.io.Serializable;

/**
 * Identification and counters of a fiscal register as read by its driver. Serializable so the
 * info screen can keep it across recreation; vendor subclasses add their own status fields.
 */
public class KktInfo implements Serializable {

    private String factoryNumber;

    private Long documentNumber;

    private Long sessionNumber;

    private String registartionNumber;

    private String inn;

    private String model;

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public void setFactoryNumber(String factoryNumber) {
        this.factoryNumber = factoryNumber;
    }

    public Long getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(long documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Long getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(long sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public String getRegistartionNumber() {
        return registartionNumber;
    }

    public void setRegistartionNumber(String registartionNumber) {
        this.registartionNumber = registartionNumber;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
