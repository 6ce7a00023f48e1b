/*
 * A plain holder of connection parameters: it has no logic, every field starts null, and each
 * private field is read and written only through its own getter and setter, so a JSON mapper or a
 * settings screen can fill it property by property. connectionType decides which address fields
 * carry meaning, and the others may stay null.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import com.melrinia.cashdesk.hardware.atol.AtolModel;

/**
 * How to reach an ATOL register, kept as JSON in the KKT profile: the model, the channel with its
 * address (Bluetooth, USB ids, TCP host and port, or UART path and speed), the channel to the OFD,
 * the protocol and the two device passwords. USB ids and the TCP port are decimal strings.
 */
public class AtolConnectionSettings {

    private AtolModel model;

    private AtolConnectionType connectionType;

    private String bluetoothAddress;

    private String bluetoothDeviceName;

    /**
     * Decimal text of the USB vendor id, which must be parsed before comparing with AtolUsbDevice;
     * for example the ATOL id 0x2912 is stored as "10514", and Integer.parseInt gives back 10514.
     */
    private String vendorId;

    /**
     * Decimal text of the USB product id; for example 0x6001 of the FTDI entry is stored as
     * "24577".
     */
    private String productId;

    private String ip;

    /**
     * Stored as text, so an empty or non-numeric value is not rejected here, and Integer.parseInt
     * on it throws NumberFormatException.
     */
    private String port;

    private String uartPath;

    /**
     * Goes with uartPath as the line speed of that channel.
     */
    private AtolBaudRate baudRate;

    /**
     * Channel by which the register forwards documents to the OFD, separate from connectionType,
     * which describes how the app reaches the register.
     */
    private AtolOfdConnectionType ofdConnectionType;

    private AtolProtocolType protocolType;

    private String userPassword;

    private String accessPassword;

    public AtolModel getModel() {
        return model;
    }

    public void setModel(AtolModel model) {
        this.model = model;
    }

    public AtolConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(AtolConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.bluetoothDeviceName = bluetoothDeviceName;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUartPath() {
        return uartPath;
    }

    public void setUartPath(String uartPath) {
        this.uartPath = uartPath;
    }

    public AtolBaudRate getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(AtolBaudRate baudRate) {
        this.baudRate = baudRate;
    }

    public AtolOfdConnectionType getOfdConnectionType() {
        return ofdConnectionType;
    }

    public void setOfdConnectionType(AtolOfdConnectionType ofdConnectionType) {
        this.ofdConnectionType = ofdConnectionType;
    }

    public AtolProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(AtolProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAccessPassword() {
        return accessPassword;
    }

    public void setAccessPassword(String accessPassword) {
        this.accessPassword = accessPassword;
    }
}
