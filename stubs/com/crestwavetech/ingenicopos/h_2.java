// Stand-in for com.crestwavetech.ingenicopos.h_2, the response object of the CrestWave Ingenico
// USB terminal library (its obfuscated accessor names are kept, since the driver calls them).
package com.crestwavetech.ingenicopos;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Terminal response: a() amount, b() reference number (RRN), c() date, d() authorization code,
 * e() numeric response code ("00" approved), f() transaction id, h() whether it succeeded.
 */
public class h_2 {

    private final boolean success;
    private final String responseCode;
    private final String authCode;
    private final String transactionId;
    private final String referenceNumber;
    private final BigDecimal amount;
    private final Date date;

    h_2(boolean success, String responseCode, String authCode, String transactionId,
        String referenceNumber, BigDecimal amount, Date date) {
        this.success = success;
        this.responseCode = responseCode;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.referenceNumber = referenceNumber;
        this.amount = amount;
        this.date = date;
    }

    public BigDecimal a() {
        return amount;
    }

    public String b() {
        return referenceNumber;
    }

    public Date c() {
        return date;
    }

    public String d() {
        return authCode;
    }

    public String e() {
        return responseCode;
    }

    public String f() {
        return transactionId;
    }

    public boolean h() {
        return success;
    }
}
