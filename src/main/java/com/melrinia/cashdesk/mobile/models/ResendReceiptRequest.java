/*
 * Names a receipt by id, together with an organization id, and carries a phone and an email.
 * Nothing here requires either contact to be filled, so both can stay null.
 */
package com.melrinia.cashdesk.mobile.models;

public class ResendReceiptRequest {

	private String receiptId;
	private String organizationId;
	private String phone;
	private String email;

	public ResendReceiptRequest() {
	}

	public String getEmail() {
		return email;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getPhone() {
		return phone;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setEmail( String email ) {
		this.email = email;
	}

	public void setOrganizationId( String organizationId ) {
		this.organizationId = organizationId;
	}

	public void setPhone( String phone ) {
		this.phone = phone;
	}

	public void setReceiptId( String receiptId ) {
		this.receiptId = receiptId;
	}

}
