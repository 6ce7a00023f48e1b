/*
 * Mutable holder pairing a nomenclature id with a trade object and organization and the selling
 * price set for it there; every field starts null and the setters store values without checks.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigDecimal;

public class TradeObjectNomenclature {

    private Long nomenclatureId;
    private String organizationId;
    /**
     * BigDecimal keeps the price exact in decimal; compare prices with compareTo rather than
     * equals, because equals also compares scale, so 2.0 and 2.00 are not equal.
     */
    private BigDecimal sellingPrice;
    private String tradeObjectId;

    public Long getNomenclatureId() {
        return nomenclatureId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public BigDecimal getSellingPrice() {
        return sellingPrice;
    }

    public String getTradeObjectId() {
        return tradeObjectId;
    }

    public void setNomenclatureId(Long nomenclatureId) {
        this.nomenclatureId = nomenclatureId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setSellingPrice(BigDecimal sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public void setTradeObjectId(String tradeObjectId) {
        this.tradeObjectId = tradeObjectId;
    }
}
