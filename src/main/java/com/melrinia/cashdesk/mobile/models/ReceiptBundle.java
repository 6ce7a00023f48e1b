/*
 * Pairs one Receipt with its list of ReceiptItem objects so both travel as a single value. The
 * list reference is stored and returned as given, and both fields start null.
 */
package com.melrinia.cashdesk.mobile.models;

import java.util.List;

public class ReceiptBundle {

	private Receipt receipt;
	private List<ReceiptItem> receiptItems;

	public ReceiptBundle() {
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public List<ReceiptItem> getReceiptItems() {
		return receiptItems;
	}

	public void setReceipt( Receipt receipt ) {
		this.receipt = receipt;
	}

	public void setReceiptItems( List<ReceiptItem> receiptItems ) {
		this.receiptItems = receiptItems;
	}

}
