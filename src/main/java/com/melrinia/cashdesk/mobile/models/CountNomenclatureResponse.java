/*
 * Holds a range given by two Long bounds and an int refSize; the bounds are boxed and stay null
 * until set, while refSize defaults to 0.
 */
package com.melrinia.cashdesk.mobile.models;

public class CountNomenclatureResponse {

  private Long beginDateRange;
  private Long endDateRange;
  private int refSize;

  public Long getBeginDateRange() {
    return beginDateRange;
  }

  public Long getEndDateRange() {
    return endDateRange;
  }

  public int getRefSize() {
    return refSize;
  }

  public void setBeginDateRange(Long beginDateRange) {
    this.beginDateRange = beginDateRange;
  }

  public void setEndDateRange(Long endDateRange) {
    this.endDateRange = endDateRange;
  }

  public void setRefSize(int refSize) {
    this.refSize = refSize;
  }
}
