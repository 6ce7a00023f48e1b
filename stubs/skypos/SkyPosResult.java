// Stand-in for skypos.SkyPosResult, the operation result of the SkyPos terminal library.
package skypos;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Result of one SkyPos operation. The response code is the host's two-digit code ("00" approved);
 * the slip is the receipt text the terminal prepared, when there is one.
 */
public class SkyPosResult {

    private final boolean success;
    private final String responseCode;
    private final String message;
    private final String authCode;
    private final String referenceNumber;
    private final String transactionId;
    private final BigDecimal amount;
    private final Date date;
    private final String slip;

    public SkyPosResult(boolean success, String responseCode, String message, String authCode,
                        String referenceNumber, String transactionId, BigDecimal amount, Date date,
                        String slip) {
        this.success = success;
        this.responseCode = responseCode;
        this.message = message;
        this.authCode = authCode;
        this.referenceNumber = referenceNumber;
        this.transactionId = transactionId;
        this.amount = amount;
        this.date = date;
        this.slip = slip;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }

    public String getSlip() {
        return slip;
    }
}
