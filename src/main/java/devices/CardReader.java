package devices;

import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.math.BigDecimal;

/**
 * A card terminal driven over the network (TTK): it is bound to an account, takes the data of
 * one transaction, then runs a sale, refund or void on it; settlement closes the terminal's day.
 */
public interface CardReader {

    void setListener(ReaderListener listener);

    boolean applySettings(Authorization settings);

    Authorization getSettings();

    void setTransactionData(String transactionId, int sequenceNo, String invoiceNo, String extraOne, String extraTwo, BigDecimal amount, String terminalId, String reference);

    ReaderResult sale();

    ReaderResult refund();

    ReaderResult voidTransaction();

    ReaderAccountInfo settlement(String terminalId);

    boolean isConnected();

    void start();

    void pause();

    void stop();

    /**
     * Outcome of a sale, refund or void. On success the terminal's reference of the transaction
     * is the external id and receipt holds the terminal's slip.
     */
    class ReaderResult {
        private boolean success;
        private int code;
        private String message;
        private String receipt;
        private String externalId;

        public ReaderResult setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public ReaderResult setCode(int code) {
            this.code = code;
            return this;
        }

        public ReaderResult setMessage(String message) {
            this.message = message;
            return this;
        }

        public ReaderResult setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public ReaderResult setExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getReceipt() {
            return receipt;
        }

        public String getExternalId() {
            return externalId;
        }
    }

    /**
     * Outcome of a settlement or account query, with the terminal and merchant ids when known.
     */
    class ReaderAccountInfo {
        private boolean success;
        private int code;
        private String message;
        private String terminalId;
        private String merchantId;

        public ReaderAccountInfo setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public ReaderAccountInfo setCode(int code) {
            this.code = code;
            return this;
        }

        public ReaderAccountInfo setMessage(String message) {
            this.message = message;
            return this;
        }

        public ReaderAccountInfo setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public ReaderAccountInfo setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        /**
         * True when the operation succeeded.
         */
        public boolean getStatus() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public String getMerchantId() {
            return merchantId;
        }
    }
}
