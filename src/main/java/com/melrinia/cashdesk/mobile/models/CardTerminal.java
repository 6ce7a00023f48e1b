/*
 * Plain bean tying a device number to its payment system type, organization id and trade object
 * id; fields start as null and change only through the setters, with no validation.
 */
package com.melrinia.cashdesk.mobile.models;

public class CardTerminal {

  private CardPaySystemType cardPaySystemType;
  private String deviceNumber;
  private String organizationId;
  private String tradeObjectId;

  public CardPaySystemType getCardPaySystemType() {
    return cardPaySystemType;
  }

  public String getDeviceNumber() {
    return deviceNumber;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getTradeObjectId() {
    return tradeObjectId;
  }

  public void setCardPaySystemType(CardPaySystemType cardPaySystemType) {
    this.cardPaySystemType = cardPaySystemType;
  }

  public void setDeviceNumber(String deviceNumber) {
    this.deviceNumber = deviceNumber;
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public void setTradeObjectId(String tradeObjectId) {
    this.tradeObjectId = tradeObjectId;
  }
}
