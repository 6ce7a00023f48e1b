/*
 * Payment calculation methods, each with a label, an app-side code and a second code returned by
 * getKktCode.
 */
package com.melrinia.cashdesk.mobile.models;

public enum CalculationMethod {

  PREPAY_FULL("Предоплата 100%", 1, 1),
  PREPAY_PARTIAL("Частичная предоплата", 2, 2),
  AVANS("Аванс", 3, 3),
  FULL_PAY("Полный расчет", 0, 4),
  PARTIAL_SETTLEMENT_AND_CREDIT("Частичный расчет и кредит", 4, 5),
  TRANSFER_ON_CREDIT("Передача в кредит", 5, 6),
  CREDIT_PAYMENT("Оплата кредита", 6, 7);

  private final String description;
  /**
   * The two codes differ: FULL_PAY has code 0 but kktCode 4, while PREPAY_FULL has 1 for both, so
   * each conversion must pick the right one.
   */
  private final int code;
  private final int kktCode;

  CalculationMethod(String description, int code, int kktCode) {
    this.description = description;
    this.code = code;
    this.kktCode = kktCode;
  }

  /**
   * Matches on code, not kktCode, so fromCode(0) gives FULL_PAY; the Integer is unboxed for the
   * comparison, so null throws NullPointerException, and an unmatched code throws
   * RuntimeException.
   */
  public static CalculationMethod fromCode(Integer code) {
    for (CalculationMethod value : CalculationMethod.values()) {
      if (value.getCode() == code) {
        return value;
      }
    }
    throw new RuntimeException("Неизвестный код");
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public int getKktCode() {
    return kktCode;
  }
}
