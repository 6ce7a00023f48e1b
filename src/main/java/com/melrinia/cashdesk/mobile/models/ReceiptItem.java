/*
 * Describes one line of a receipt: description, payment subject, calculation method, price,
 * quantity, VAT value and the owning receipt id. Derived totals multiply or subtract through
 * MoneyMath helpers. Each figure that accounts for a discount starts from getDiscountPerItem,
 * which here always returns zero.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigDecimal;

import app.util.MoneyMath;

public class ReceiptItem {

	private String id;

	private String description;
	private PaymentSubject paymentSubject;
	private CalculationMethod calculationMethod;

	private String nomenclatureId;

	private BigDecimal price;
	private BigDecimal quantity;
	private BigDecimal vatValue;

	private String receiptId;
	/**
	 * New items begin as OPEN, and only setStatus changes it.
	 */
	private ReceiptItemStatus status = ReceiptItemStatus.OPEN;

	public ReceiptItem() {
	}

	/**
	 * Per-item discount times quantity, through MoneyMath. With the zero discount below, this is
	 * the product of zero and the quantity.
	 */
	public BigDecimal getDiscountForAllItems() {
		return MoneyMath.productScaled2(getDiscountPerItem(), getQuantity());
	}

	/**
	 * Always zero, so every discounted figure in this class comes from price and quantity alone.
	 * For example, getPriceDiscounted for a price of 10.50 is the MoneyMath difference of 10.50
	 * and 0.
	 */
	public BigDecimal getDiscountPerItem() {
		return BigDecimal.ZERO;
	}

	public BigDecimal getPriceDiscounted() {
		return MoneyMath.differenceScaled2(getPrice(), getDiscountPerItem());
	}

	public BigDecimal getPriceForAll() {
		return MoneyMath.productScaled2(getPrice(), getQuantity());
	}

	/**
	 * Goes through getPriceDiscounted rather than getPrice, so a non-zero per-item discount would
	 * flow into this total. For example, price 10.50, discount 0 and quantity 3 give the MoneyMath
	 * product of the discounted price and 3.
	 */
	public BigDecimal getPriceForAllDiscounted() {
		return MoneyMath.productScaled2(getPriceDiscounted(), getQuantity());
	}

	public CalculationMethod getCalculationMethod() {
		return calculationMethod;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getNomenclatureId() {
		return nomenclatureId;
	}

	public PaymentSubject getPaymentSubject() {
		return paymentSubject;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public ReceiptItemStatus getStatus() {
		return status;
	}

	public BigDecimal getVatValue() {
		return vatValue;
	}

	public void setCalculationMethod( CalculationMethod calculationMethod ) {
		this.calculationMethod = calculationMethod;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public void setNomenclatureId( String nomenclatureId ) {
		this.nomenclatureId = nomenclatureId;
	}

	public void setPaymentSubject( PaymentSubject paymentSubject ) {
		this.paymentSubject = paymentSubject;
	}

	public void setPrice( BigDecimal price ) {
		this.price = price;
	}

	public void setQuantity( BigDecimal quantity ) {
		this.quantity = quantity;
	}

	public void setReceiptId( String receiptId ) {
		this.receiptId = receiptId;
	}

	public void setStatus( ReceiptItemStatus status ) {
		this.status = status;
	}

	public void setVatValue( BigDecimal vatValue ) {
		this.vatValue = vatValue;
	}

}
