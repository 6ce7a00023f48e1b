/*
 * Sends a ResendReceiptRequest to protected/receipts/resend, with both ApiRequest constructor
 * flags set to true, and treats any parsed response as plain success.
 */
package receipt.request;

import com.melrinia.cashdesk.mobile.models.ResendReceiptRequest;

import app.request.ApiRequest;
import okhttp3.Response;

public class ResendReceiptTask extends ApiRequest {
    private ResendReceiptRequest request;

    public ResendReceiptTask(ResendReceiptRequest request) {
        super(true, true);
        this.request = request;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/receipts/resend";
    }

    @Override
    protected ResendResult parseResponse(Response response) throws Exception {
        // The response body is never read; every call returns the one shared ResendResult.
        return ResendResult.INSTANCE;
    }

    @Override
    protected ResendReceiptRequest getBody() {
        return request;
    }

    public static class ResendResult {
        public static final ResendResult INSTANCE = new ResendResult();

        /**
         * The constructor is private so INSTANCE stays the only ResendResult.
         */
        private ResendResult() {
        }
    }
}
