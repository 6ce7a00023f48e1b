/*
 * A shorter set of VAT options with its own index numbering, looked up by index or label; there is
 * no lookup by rate here.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigDecimal;

public enum EnumVatFromPref {
  VAT_NOT("НДС не облагается", null, "1"),
  VAT_0("НДС 0%", BigDecimal.ZERO, "2"),
  VAT_10("НДС 10%", new BigDecimal(10), "3"),
  VAT_20("НДС 20%", new BigDecimal(20), "4"),
  VAT_118("НДС 10/110", new BigDecimal(110), "5"),
  VAT_120("НДС 20/120", new BigDecimal(120), "6");

  String name;
  BigDecimal value;
  /**
   * Indexes differ from EnumVat: "2" here is VAT_0 but VAT_NOT there, so a stored index must be
   * resolved with the enum it came from.
   */
  String arrayIndex;

  EnumVatFromPref(String name, BigDecimal value, String arrayIndex) {
    this.name = name;
    this.value = value;
    this.arrayIndex = arrayIndex;
  }

  public static EnumVatFromPref findFromIndex(String arrIndex) {
    for (EnumVatFromPref ev : values()) {
      if (ev.arrayIndex.equals(arrIndex)) {
        return ev;
      }
    }

    return null;
  }

  /**
   * Null gives null; otherwise an exact label match, or null when absent.
   */
  public static EnumVatFromPref findFromName(String fromName) {
    if (fromName == null) {
      return null;
    }
    for (EnumVatFromPref ev : values()) {
      if (ev.name.equals(fromName)) {
        return ev;
      }
    }
    return null;
  }

  public String getArrayIndex() {
    return arrayIndex;
  }

  public String getName() {
    return name;
  }

  public BigDecimal getValue() {
    return value;
  }
}
