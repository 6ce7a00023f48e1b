/*
 * Carries one receipt's data: identifiers, type and status, fiscal data, cashier details, payment
 * amounts, content and notification addresses. Most members are plain getters and setters. Two
 * setters do more: setStatus also stamps statusTime with the current clock, and the tax system is
 * stored as an Integer code but read and written as a TaxSystemCode.
 */
package com.melrinia.cashdesk.mobile.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

public class Receipt {

	private String id;

	private ReceiptType receiptType;

	private ReceiptStatus status;

	/**
	 * Milliseconds since the epoch at which the status was last set through setStatus.
	 * setStatusTime can overwrite it with any value.
	 */
	private Long statusTime;

	private Long localReceiptNumber;

	private Long fiscalReceiptTime;

	private String tradeObjectId;

	private String cashierName;

	private String cashierInn;

	@JsonProperty
	private Integer taxSystemCode;

	private String kkmId;

	private String receiptNumber;

	private Long fiscalSign;

	/**
	 * A numeric identifier kept apart from the String id; neither is derived from the other here.
	 */
	private Long serverId;

	private Long fpId;

	private BigDecimal totalAmount;

	private BigDecimal cashAmount;

	private BigDecimal cardAmount;

	/**
	 * Per-key payment amounts kept beside cashAmount and cardAmount. Nothing in this class checks
	 * that they add up to totalAmount.
	 */
	private Map<String, BigDecimal> paymentAmountsInfo;

	private String receiptContent;

	private String slip;

	private String error;

	private String receiptCode;

	private Long fiscalDriveNumber;

	private Long fiscalDocumentNumber;

	private Long shiftNumber;

	private String phoneNotificationAddress;

	private String emailNotificationAddress;

	private CardPaySystemType cardReaderProvider;

	private String cardTransactionId;

	/**
	 * Holds a String of the same kind as id. This class does not check that it refers to an
	 * existing receipt, and the same holds for mainReceiptId.
	 */
	private String recreatedReceiptId;

	private String mainReceiptId;

	private String location;

	private String externalId;

	/**
	 * Marked transient, so Java serialization skips it. It holds a plain Integer rather than a
	 * SyncStatus, and its getter and setter pass it through unchanged.
	 */
	private transient Integer syncStatus;

	public Receipt() {
	}

	/**
	 * Converts the stored code on every call through TaxSystemCode.fromCode. The result depends on
	 * how that method treats the stored Integer, including null before any tax system has been
	 * set.
	 */
	public TaxSystemCode getTaxSystemCode() {
		return TaxSystemCode.fromCode( taxSystemCode );
	}

	/**
	 * Setting the status always refreshes statusTime to the current time. The order of calls
	 * matters: setStatus(OPEN) followed by setStatusTime(t) keeps t, while the reverse order
	 * replaces t with the current time.
	 */
	public void setStatus( ReceiptStatus status ) {
		this.status = status;
		setStatusTime( Calendar.getInstance().getTimeInMillis() );
	}

	/**
	 * Calls getCode on the argument, so passing null throws NullPointerException instead of
	 * clearing the field.
	 */
	public void setTaxSystemCode( TaxSystemCode taxSystemCode ) {
		this.taxSystemCode = taxSystemCode.getCode();
	}

	public BigDecimal getCardAmount() {
		return cardAmount;
	}

	public CardPaySystemType getCardReaderProvider() {
		return cardReaderProvider;
	}

	public String getCardTransactionId() {
		return cardTransactionId;
	}

	public BigDecimal getCashAmount() {
		return cashAmount;
	}

	public String getCashierInn() {
		return cashierInn;
	}

	public String getCashierName() {
		return cashierName;
	}

	public String getEmailNotificationAddress() {
		return emailNotificationAddress;
	}

	public String getError() {
		return error;
	}

	public String getExternalId() {
		return externalId;
	}

	public Long getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public Long getFiscalDriveNumber() {
		return fiscalDriveNumber;
	}

	public Long getFiscalReceiptTime() {
		return fiscalReceiptTime;
	}

	public Long getFiscalSign() {
		return fiscalSign;
	}

	public Long getFpId() {
		return fpId;
	}

	public String getId() {
		return id;
	}

	public String getKkmId() {
		return kkmId;
	}

	public Long getLocalReceiptNumber() {
		return localReceiptNumber;
	}

	public String getLocation() {
		return location;
	}

	public String getMainReceiptId() {
		return mainReceiptId;
	}

	public Map<String, BigDecimal> getPaymentAmountsInfo() {
		return paymentAmountsInfo;
	}

	public String getPhoneNotificationAddress() {
		return phoneNotificationAddress;
	}

	public String getReceiptCode() {
		return receiptCode;
	}

	public String getReceiptContent() {
		return receiptContent;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public ReceiptType getReceiptType() {
		return receiptType;
	}

	public String getRecreatedReceiptId() {
		return recreatedReceiptId;
	}

	public Long getServerId() {
		return serverId;
	}

	public Long getShiftNumber() {
		return shiftNumber;
	}

	public String getSlip() {
		return slip;
	}

	public ReceiptStatus getStatus() {
		return status;
	}

	public Long getStatusTime() {
		return statusTime;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public String getTradeObjectId() {
		return tradeObjectId;
	}

	public void setCardAmount( BigDecimal cardAmount ) {
		this.cardAmount = cardAmount;
	}

	public void setCardReaderProvider( CardPaySystemType cardReaderProvider ) {
		this.cardReaderProvider = cardReaderProvider;
	}

	public void setCardTransactionId( String cardTransactionId ) {
		this.cardTransactionId = cardTransactionId;
	}

	public void setCashAmount( BigDecimal cashAmount ) {
		this.cashAmount = cashAmount;
	}

	public void setCashierInn( String cashierInn ) {
		this.cashierInn = cashierInn;
	}

	public void setCashierName( String cashierName ) {
		this.cashierName = cashierName;
	}

	public void setEmailNotificationAddress( String emailNotificationAddress ) {
		this.emailNotificationAddress = emailNotificationAddress;
	}

	public void setError( String error ) {
		this.error = error;
	}

	public void setExternalId( String externalId ) {
		this.externalId = externalId;
	}

	public void setFiscalDocumentNumber( Long fiscalDocumentNumber ) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
	}

	public void setFiscalDriveNumber( Long fiscalDriveNumber ) {
		this.fiscalDriveNumber = fiscalDriveNumber;
	}

	public void setFiscalReceiptTime( Long fiscalReceiptTime ) {
		this.fiscalReceiptTime = fiscalReceiptTime;
	}

	public void setFiscalSign( Long fiscalSign ) {
		this.fiscalSign = fiscalSign;
	}

	public void setFpId( Long fpId ) {
		this.fpId = fpId;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public void setKkmId( String kkmId ) {
		this.kkmId = kkmId;
	}

	public void setLocalReceiptNumber( Long localReceiptNumber ) {
		this.localReceiptNumber = localReceiptNumber;
	}

	public void setLocation( String location ) {
		this.location = location;
	}

	public void setMainReceiptId( String mainReceiptId ) {
		this.mainReceiptId = mainReceiptId;
	}

	public void setPaymentAmountsInfo( Map<String, BigDecimal> paymentAmountsInfo ) {
		this.paymentAmountsInfo = paymentAmountsInfo;
	}

	public void setPhoneNotificationAddress( String phoneNotificationAddress ) {
		this.phoneNotificationAddress = phoneNotificationAddress;
	}

	public void setReceiptCode( String receiptCode ) {
		this.receiptCode = receiptCode;
	}

	public void setReceiptContent( String receiptContent ) {
		this.receiptContent = receiptContent;
	}

	public void setReceiptNumber( String receiptNumber ) {
		this.receiptNumber = receiptNumber;
	}

	public void setReceiptType( ReceiptType receiptType ) {
		this.receiptType = receiptType;
	}

	public void setRecreatedReceiptId( String recreatedReceiptId ) {
		this.recreatedReceiptId = recreatedReceiptId;
	}

	public void setServerId( Long serverId ) {
		this.serverId = serverId;
	}

	public void setShiftNumber( Long shiftNumber ) {
		this.shiftNumber = shiftNumber;
	}

	public void setSlip( String slip ) {
		this.slip = slip;
	}

	/**
	 * Writes the time without touching status. setStatus calls this method internally, so
	 * overriding it changes what setStatus records.
	 */
	public void setStatusTime( Long statusTime ) {
		this.statusTime = statusTime;
	}

	public void setSyncStatus( Integer synced ) {
		this.syncStatus = synced;
	}

	public void setTotalAmount( BigDecimal totalAmount ) {
		this.totalAmount = totalAmount;
	}

	public void setTradeObjectId( String tradeObjectId ) {
		this.tradeObjectId = tradeObjectId;
	}
}
