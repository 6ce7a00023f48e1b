/*
 * Mutable holder linking a user id to a trade object id under its own link id; fields start null
 * and the setters store values without checks.
 */
package com.melrinia.cashdesk.mobile.models;

public class TradeObjectMemberLink {

    private String id;
    private String tradeObjectId;
    private String userId;

    public String getId() {
        return id;
    }

    public String getTradeObjectId() {
        return tradeObjectId;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTradeObjectId(String tradeObjectId) {
        this.tradeObjectId = tradeObjectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
