/*
 * VAT rate options, each with a label, a numeric rate and a string index, with lookups by index,
 * label and rate. UNDEFINED and VAT_NOT carry no rate, so the rate lookups never return UNDEFINED.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigDecimal;

public enum EnumVat {
  UNDEFINED("Из номенклатуры", null, "1"),
  VAT_NOT("НДС не облагается", null, "2"),
  VAT_0("НДС 0%", BigDecimal.ZERO, "3"),
  VAT_10("НДС 10%", new BigDecimal(10), "4"),
  VAT_18("НДС 18%", new BigDecimal(18), "5"),
  /**
   * Fraction entries store the denominator as their rate, so 10/110 holds 110 and is told apart
   * from the 10% entry.
   */
  VAT_110("НДС 10/110", new BigDecimal(110), "6"),
  VAT_118("НДС 18/118", new BigDecimal(118), "7"),
  VAT_20("НДС 20%", new BigDecimal(20), "8"),
  VAT_120("НДС 20/120", new BigDecimal(120), "9");

  String name;
  BigDecimal value;
  String arrayIndex;

  EnumVat(String name, BigDecimal value, String arrayIndex) {
    this.name = name;
    this.value = value;
    this.arrayIndex = arrayIndex;
  }

  /**
   * Compares the stored index with equals, so "3" gives VAT_0, while null or an unknown index
   * gives null.
   */
  public static EnumVat findFromIndex(String arrayIndex) {
    for (EnumVat ev : values()) {
      if (ev.arrayIndex.equals(arrayIndex)) {
        return ev;
      }
    }
    return null;
  }

  public static EnumVat findFromName(String fromName) {
    if (fromName == null) return null;
    for (EnumVat ev : values()) {
      if (ev.name.equals(fromName)) {
        return ev;
      }
    }
    return null;
  }

  /**
   * longValue drops any fraction, so 10.5 matches VAT_10; null maps to VAT_NOT rather than to
   * null.
   */
  public static EnumVat findFromValue(BigDecimal value) {
    if (value == null) {
      return VAT_NOT;
    }
    return findFromValue(value.longValue());
  }

  /**
   * Entries without a rate are skipped; 0 gives VAT_0, 118 gives VAT_118, and a rate such as 15
   * with no entry gives null.
   */
  public static EnumVat findFromValue(Long value) {
    if (value == null) {
      return VAT_NOT;
    }
    for (EnumVat ev : values()) {
      if (ev.value != null && ev.value.longValue() == value) {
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
