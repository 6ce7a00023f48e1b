/*
 * Bundles a receipt with its history entries and line items so they travel as one request object;
 * the constructor and setters store the given references without copying, and the getters return
 * them unchanged.
 */
package com.melrinia.cashdesk.mobile.models;

import java.util.List;

public class AddReceiptRequest {

  private Receipt receipt;
  private List<ReceiptHistory> historyList;
  private List<ReceiptItem> receiptItemList;

  /**
   * Null arguments are accepted and stored as they are.
   */
  public AddReceiptRequest(Receipt receipt, List<ReceiptHistory> historyList, List<ReceiptItem> receiptItemList) {
    this.receipt = receipt;
    this.historyList = historyList;
    this.receiptItemList = receiptItemList;
  }

  public List<ReceiptHistory> getHistoryList() {
    return historyList;
  }

  public Receipt getReceipt() {
    return receipt;
  }

  public List<ReceiptItem> getReceiptItemList() {
    return receiptItemList;
  }

  public void setHistoryList(List<ReceiptHistory> historyList) {
    this.historyList = historyList;
  }

  public void setReceipt(Receipt receipt) {
    this.receipt = receipt;
  }

  public void setReceiptItemList(List<ReceiptItem> receiptItemList) {
    this.receiptItemList = receiptItemList;
  }
}
