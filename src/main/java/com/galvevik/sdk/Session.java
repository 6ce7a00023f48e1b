/*
 * Holds the SDK's login state: two tokens, a reference id with a secure flag, and an expiry taken
 * from the primary token. It is Serializable and mutable. copyFrom overwrites every field from
 * another session and returns this, and clear nulls them all and resets secure to false.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.entities.AbstractEntity;

import java.io.Serializable;

final class Session implements Serializable {
    private String expiry;
    private boolean secure;
    
    private String primaryToken;
    private String secondaryToken;
    private String referenceId;

    Session copyFrom(Session session) {
        this.primaryToken = session.primaryToken;
        this.secondaryToken = session.secondaryToken;
        this.referenceId = session.referenceId;
        this.expiry = session.expiry;
        this.secure = session.secure;
        return this;
    }
    
    void clear() {
        primaryToken = null;
        secondaryToken = null;
        referenceId = null;
        expiry = null;
        secure = false;
    }

    AbstractEntity getCardEntity() {
        return null;
    }

    String getPrimaryToken() {
        return primaryToken;
    }
    
    String getExpiry() {
        return expiry;
    }

    String getSecondaryToken() {
        return secondaryToken;
    }

    String getReferenceId() {
        return referenceId;
    }

    /**
     * Both tokens must be non-null and non-empty; a session with only one token counts as having
     * none.
     */
    boolean hasTokens() {
        return primaryToken != null && primaryToken.length() > 0 && secondaryToken != null && secondaryToken.length() > 0;
    }

    void setPrimaryToken(String token) {
        primaryToken = token;
        // A token with a colon is split there: "abc:123" stores "abc" as the token and "123" as
        // the expiry. Text after a second colon is dropped, and a token without a colon clears the
        // expiry.
        if (token != null && token.contains(":")) {
            String[] parts = token.split(":", -1);
            primaryToken = parts[0];
            expiry = parts[1];
        } else {
            expiry = null;
        }
    }

    void setSecondaryToken(String token) {
        secondaryToken = token;
    }

    void setReferenceId(String referenceId, boolean secure) {
        this.referenceId = referenceId;
        this.secure = secure;
    }
}
