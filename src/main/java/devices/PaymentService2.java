package devices;

import com.galvevik.sdk.PaymentState;
import com.galvevik.sdk.SerializableBase;
import com.galvevik.sdk.TransactionRequest2;
import com.galvevik.sdk.hardware.reader.ReaderListener;

/**
 * A payment application on the device (SOFTPOS) that takes the card itself: the SDK binds it to
 * the account, then hands it a payment, a return or a cancel and waits for the outcome.
 */
public interface PaymentService2 {

    void setListener(ReaderListener listener);

    boolean bindCredentials(Authorization credentials);

    PaymentResult attachNew(SerializableBase data);

    PaymentResult acceptPayment(TransactionRequest2 request);

    PaymentResult reverseReturn(PaymentState state);

    PaymentResult reverseCancel(PaymentState state);

    boolean isConnected();

    void start();

    void pause();

    void stop();

    /**
     * Outcome reported by the payment application: on success the external id is its
     * transaction id and the external data its card hash; on failure a code and message.
     */
    class PaymentResult {
        private boolean success;
        private int code;
        private String message;
        private String externalId;
        private String externalData;

        public PaymentResult setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public PaymentResult setCode(int code) {
            this.code = code;
            return this;
        }

        public PaymentResult setMessage(String message) {
            this.message = message;
            return this;
        }

        public PaymentResult setExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public PaymentResult setExternalData(String externalData) {
            this.externalData = externalData;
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

        public String getExternalId() {
            return externalId;
        }

        public String getExternalData() {
            return externalData;
        }
    }
}
