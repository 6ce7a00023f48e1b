/*
 * Plain holder for a card payment system record: numeric id, owning organization id, a type and a
 * settings string that this class keeps as raw text without parsing it.
 */
package com.melrinia.cashdesk.mobile.models;

public class CardPaySystem {

  private Integer id;
  private String organizationId;
  private String settings;
  private CardPaySystemType type;

  public Integer getId() {
    return id;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getSettings() {
    return settings;
  }

  public CardPaySystemType getType() {
    return type;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public void setSettings(String settings) {
    this.settings = settings;
  }

  public void setType(CardPaySystemType type) {
    this.type = type;
  }
}
