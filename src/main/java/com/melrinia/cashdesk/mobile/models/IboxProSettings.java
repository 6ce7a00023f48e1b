/*
 * Connection settings holding a Bluetooth name, company name, device, login, password, PIN code
 * and reader type, converted to and from JSON through JsonUtils: fromJson builds an instance from
 * a JSON string and toJson writes this one back. The fields are plain values with getters and
 * setters and no validation.
 */
package com.melrinia.cashdesk.mobile.models;

import com.galvevik.sdk.PaymentController;

import json.JsonUtils;

public class IboxProSettings {

  private String bluetoothName;
  private String companyName;
  private String device;
  private String login;
  private String password;
  private String pinCode;
  /**
   * Instances created with new start with reader type P17 until setReaderType changes it.
   */
  private PaymentController.ReaderType readerType = PaymentController.ReaderType.P17;

  /**
   * The whole string is handed to JsonUtils, so it must hold one JSON object shaped like this
   * class.
   */
  public static IboxProSettings fromJson(String splittedData) {
    return JsonUtils.fromJson(splittedData, IboxProSettings.class);
  }

  public String getBluetoothName() {
    return bluetoothName;
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getDevice() {
    return device;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public String getPinCode() {
    return pinCode;
  }

  public PaymentController.ReaderType getReaderType() {
    return readerType;
  }

  public void setBluetoothName(String bluetoothName) {
    this.bluetoothName = bluetoothName;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public void setDevice(String device) {
    this.device = device;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setPinCode(String pinCode) {
    this.pinCode = pinCode;
  }

  public void setReaderType(PaymentController.ReaderType readerType) {
    this.readerType = readerType;
  }

  public String toJson() {
    return JsonUtils.toJson(this);
  }
}
