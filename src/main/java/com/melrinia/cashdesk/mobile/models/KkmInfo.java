/*
 * Plain data holder for one cash register: its identifiers and registration numbers, its fiscal
 * storage and OFD details, the owning organization, its connection type and its status. Every
 * field has a getter and a setter and nothing is checked, so any field may be null until it is
 * set.
 */
package com.melrinia.cashdesk.mobile.models;

public class KkmInfo {
    private String id;
    private String fiscalStorageNumber;
    /**
     * connectionType and status use the enums KkmConnectionType and KkmStatus from this package. A
     * status that arrives as a number can be mapped with KkmStatus.fromCode, which throws on any
     * code other than 0 or 1.
     */
    private KkmConnectionType connectionType;
    private String kkmNumber;
    private String macAddress;
    private String model;
    private String ofdAddress;
    private String ofdName;
    private String organizationId;
    private String platform;
    private String profile;
    private String regNumber;
    private KkmStatus status;
    private String vendor;
    /**
     * Marked transient, so Java serialization, and any serializer that honours the modifier, skips
     * it. It starts false and holds only what setDefault last put on this object.
     */
    private transient boolean isDefault;

    public KkmConnectionType getConnectionType() {
        return connectionType;
    }

    public String getFiscalStorageNumber() {
        return fiscalStorageNumber;
    }

    public String getId() {
        return id;
    }

    public String getKkmNumber() {
        return kkmNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getOfdAddress() {
        return ofdAddress;
    }

    public String getOfdName() {
        return ofdName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getProfile() {
        return profile;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public KkmStatus getStatus() {
        return status;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setConnectionType(KkmConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * This is the only writer of the transient flag, so the value does not survive Java
     * serialization of the object.
     */
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setFiscalStorageNumber(String fiscalStorageNumber) {
        this.fiscalStorageNumber = fiscalStorageNumber;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKkmNumber(String kkmNumber) {
        this.kkmNumber = kkmNumber;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOfdAddress(String ofdAddress) {
        this.ofdAddress = ofdAddress;
    }

    public void setOfdName(String ofdName) {
        this.ofdName = ofdName;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    public void setStatus(KkmStatus status) {
        this.status = status;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
