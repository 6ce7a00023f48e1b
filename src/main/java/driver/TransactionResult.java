/*
 * Holds the fields that every terminal operation result shares; package code fills them in place
 * and callers read them through public getters.
 */
package driver;

import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.Type;

import java.math.BigDecimal;
import java.util.Date;

public abstract class TransactionResult {

    /**
     * Defaults to SUCCESS, so each builder must overwrite it on failure, as ResponseConverter and
     * createFailedResult do.
     */
    Result result = Result.SUCCESS;
    Integer statusCode;
    String responseCode;
    String message;
    String code;
    String authCode;
    String referenceNumber;
    String transactionId;
    BigDecimal amount;
    Date date;
    Type type;

    TransactionResult(Type type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public Result getResult() {
        return result;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints only result, responseCode, message and code; amount, date, authCode and the
        // identifiers are left out.
        return "{" +
                "result: " + result +
                ", responseCode: " + responseCode +
                ", message: " + message +
                ", code: " + code +
                '}';
    }
}
