package driver;

import com.crestwavetech.multipos.Type;

import java.math.BigDecimal;
import java.util.Date;

public class SimpleTransactionResult extends TransactionResult {

    /**
     * Receipt text from the terminal. Only protocols that print on the terminal side fill it.
     */
    String slip;

    /**
     * Package-private, so result objects are created only inside this package.
     */
    SimpleTransactionResult(Type type) {
        super(type);
    }

    public String getSlip() {
        return slip;
    }

    public String getRrn() {
        return referenceNumber;
    }

    public BigDecimal getFullAmount() {
        return amount;
    }

    public Date getDateTime() {
        return date;
    }

    /**
     * The numeric status code; 0 means the host approved the operation.
     */
    public Integer getResultCode() {
        return statusCode;
    }
}
