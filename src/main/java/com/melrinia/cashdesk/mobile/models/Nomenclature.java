/*
 * Data holder for one catalogue item. It keeps the item's id and parent id, name, barcode, picture
 * and template, selling price and VAT value, payment subject, links to trade objects, and flags
 * for custom, grouped and visible state. Nothing is checked, and no logic runs beyond getters and
 * setters.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigDecimal;
import java.util.List;

public class Nomenclature {
    /**
     * custom is a primitive and starts false, while grouped and visible are boxed Booleans that
     * start at FALSE and TRUE. Because they are boxed, setGrouped and setVisible accept null, so a
     * caller that unboxes getGrouped or getVisible must allow for it.
     */
    private boolean custom;
    private Boolean grouped = Boolean.FALSE;
    private String id;
    private String barcode;
    private String name;
    private String parentId;
    private PaymentSubject paymentSubject;
    private String picture;
    /**
     * Price and VAT are BigDecimal, so decimal amounts keep exact values; both start null.
     */
    private BigDecimal sellingPrice;
    private String template;
    /**
     * Starts null, not as an empty list, so callers iterating getTradeObjectRelations must allow
     * for a missing list. The setter stores the caller's list without copying it.
     */
    private List<TradeObjectNomenclature> tradeObjectRelations;
    private BigDecimal vatValue;
    private Boolean visible = Boolean.TRUE;

    public String getBarcode() {
        return barcode;
    }

    public Boolean getGrouped() {
        return grouped;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public PaymentSubject getPaymentSubject() {
        return paymentSubject;
    }

    public String getPicture() {
        return picture;
    }

    public BigDecimal getSellingPrice() {
        return sellingPrice;
    }

    public String getTemplate() {
        return template;
    }

    public List<TradeObjectNomenclature> getTradeObjectRelations() {
        return tradeObjectRelations;
    }

    public BigDecimal getVatValue() {
        return vatValue;
    }

    public Boolean getVisible() {
        return visible;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setGrouped(Boolean grouped) {
        this.grouped = grouped;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPaymentSubject(PaymentSubject paymentSubject) {
        this.paymentSubject = paymentSubject;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setSellingPrice(BigDecimal sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setTradeObjectRelations(List<TradeObjectNomenclature> tradeObjectRelations) {
        this.tradeObjectRelations = tradeObjectRelations;
    }

    public void setVatValue(BigDecimal vatValue) {
        this.vatValue = vatValue;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
