/*
 * Card payment providers, each with a numeric code and a display name; several codes are taken
 * from CardProviderDtoType, so both enums share those values.
 */
package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.client.bean.CardProviderDtoType;

public enum CardPaySystemType {
  IBOX_PRO(1, "2CAN"),
  GALTATRA(2, "GALTATRA"),
  PAY_ME(3, "PayMe"),
  SBERBANK(5, "Сбербанк"),
  INGENICO(6, "INGENICO"),
  MERCURIUS(7, "Меркурий 105-Ф"),
  SKY_TECH(CardProviderDtoType.SKY_TECH.code, "SkyPos"),
  DATAPHONE(8, "Датафон"),
  AZUR(CardProviderDtoType.AZUR.code, "AzurPOS"),
  RAIFFEISEN(CardProviderDtoType.RAIFFEISEN.code, "Райффайзен"),
  IBANK_SBP(CardProviderDtoType.IBANK_SBP.code, "iBank СБП"),
  ;

  public final int code;
  public final String name;

  CardPaySystemType(int code, String name) {
    this.code = code;
    this.name = name;
  }

  /**
   * Null in gives null out; otherwise the first constant in declaration order whose code equals
   * the unboxed value is returned, and an unknown code also yields null.
   */
  public static CardPaySystemType fromCode(Integer code) {
    if (code == null) {
      return null;
    }
    for (CardPaySystemType value : values()) {
      if (value.code == code) {
        return value;
      }
    }
    return null;
  }
}
